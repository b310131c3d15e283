import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主游戏类（巨型状态机）
public final class GameState extends Canvas implements Runnable, DigitFont, GameData {

	static Sprite[] items;

	static Unit[] enemyGroups;

	// 物品定义数组
	static Item[] panels;

	// 装备定义数组
	static Equip[] equipDefs;

	// 技能定义数组
	static Skill[] skills;

	// 界面精灵绘制器
	static BattleMenu sprites;

	// "double" 服务开通标志（1=已开通）
	static byte bonusFlag = 0;

	// "limit" 服务开通标志（1=已开通）
	static byte phase = 0;

	// 槽位数组
	static Slot[] slots = new Slot[3];

	static byte selectedIndex2 = -1;

	// 物品背包
	static Inventory bag;

	// 装备背包
	static Inventory board;

	// 效果标志数组
	static Effect[] effects = new Effect[5];

	// 队伍角色
	static Hero[] heroes = new Hero[3];

	// 角色职业ID，用于装备的职业限制
	public static final int[] classIds = { 1, 3, 2 };

	// 商店装备列表
	public static byte[] mapData;

	// 商店物品列表
	public static byte[] buffer;

	public byte cursor;

	public static byte busy;

	byte cursorRow;

	static byte tick2;

	public static byte count;

	public static byte actionCount;

	public static byte level2;

	static byte fadeLevel;

	static byte cursorLimit;

	public byte focusIndex;

	public static final Font font = Font
			.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight = font.getHeight();

	byte gridIndex;

	byte actionCode = 0;

	public byte menuCol = 0;

	static byte battleState = 0;

	/**
	 * 游戏运行模式
	 */
	public static byte gameMode;

	/**
	 * 当前界面状态
	 */
	static byte screenId = 1;

	/**
	 * 子模式：0=选标签，1=选内容
	 */
	static byte subMode = 0;

	static byte selectedIndex;

	byte[] offsets = { 0, 1, 2, 3, 4 };

	/**
	 * 物品/装备图标图片
	 */
	static Image itemIcons;

	/**
	 * 技能图标图片
	 */
	static Image skillIcons;

	byte currentHero;

	byte activeHero;

	byte marginT;

	byte activeRole;

	// 是否显示提示信息
	static boolean debug = false;

	// 提示信息文本
	static String lastPath;

	static Dialog dialog = new Dialog();

	static KeyChecker battleScene = new KeyChecker();

	void drawCell(Graphics g, byte idx, int x, int y) {

		byte col = (byte) (9 - idx);

		// Only an 8x11 window ending at (x, y) is visible. The strip is anchored bottom-right and
		// pushed right by (9 - idx) cells, so cell idx falls in the window; idx 9 needs no shift.
		g.setClip(x - 8, y - 11, 8, 11);

		sprites.drawSprite(g, 45, x + col * 8, y, 40, false);

	}

	// 计算数字显示宽度（用于金钱/数值右对齐）

	int numberWidth(int num) {

		// Each digit is 8 px wide, so 1234 gives 32. Zero still takes one digit, and a negative
		// number skips the loop and gives 0.
		byte cnt = 0;

		if (num == 0)
			return 8;

		while (num > 0) {

			num /= 10;

			cnt++;

		}

		return cnt * 8;

	}

	// 绘制物品/装备小图标（70及以上为特殊图标ID，其余按十位取图标）

	static void drawItemIcon(Graphics g, byte iconId, int x, int y) {

		// Ids 70 and above map to fixed sheet cells: 70-73 to 7, 74-77 to 8, 80-84 to 11-15 (id
		// minus 69), 87-88 to 18. Ids below 70 use their tens digit, so 53 draws cell 5.
		if (iconId >= 70) {

			switch (iconId) {

			case 70:

			case 71:

			case 72:

			case 73:

				iconId = 7;

				break;

			case 74:

			case 75:

			case 76:

			case 77:

				iconId = 8;

				break;

			case 78:

				iconId = 9;

				break;

			case 79:

				iconId = 10;

				break;

			case 80:

			case 81:

			case 82:

			case 83:

			case 84:

				iconId -= 69;

				break;

			case 85:

				iconId = 16;

				break;

			case 86:

				iconId = 17;

				break;

			case 87:

			case 88:

				iconId = 18;

				break;

			default:

				break;

			}

		} else {

			iconId /= 10;

		}

		// 设置 clip，绘制图标

		g.setClip(x, y, 12, 12);
		// The sheet is 20 cells of 12 px per row. The image is shifted so that cell lands in the
		// 12x12 clip, e.g. cell 23 is column 3, row 1, offset (-36, -12).
		g.drawImage(itemIcons, x - iconId % 20 * 12, y - iconId / 20 * 12, 20);

		// Clip goes back to the full 320x240 screen so later drawing is not cut to the icon cell.
		g.setClip(0, 0, 320, 240);

	}

	// 绘制技能图标（kind>=2 的技能使用第二个图标）

	static void drawSkillIcon(Graphics g, byte skillId, int x, int y) {

		int idx = 0;

		if (skills[skillId].kind >= 2) {

			idx = 1;

		}

		g.setClip(x, y, 20, 20);

		g.drawImage(skillIcons, x - idx % 11 * 20, y - idx / 11 * 20, 20);

		g.setClip(0, 0, 320, 240);

	}

	// 按键确认处理（Fire键：根据screenId执行不同逻辑）

	void handleSelect() {

		int ok = 1;

		switch (screenId) {

		case 5:

			if (selectedIndex < 5) {

				if (selectedIndex == 3) { // shuang bei

					bonusFlag = loadByte("double");

					if (bonusFlag == 1) {

						showMessage("此服务已经开通");

					} else {

						battleScene.showConfirm(icons[selectedIndex],
								0xf7e8c9, (byte) 0, (byte) 2, "确认",
								"取消", iconIds[selectedIndex]);

					}

				}

				else if (selectedIndex == 4) {

					phase = loadByte("limit");

					if (phase == 1) {

						showMessage("此服务已经开通");

					} else {

						battleScene.showConfirm(icons[selectedIndex],
								0xf7e8c9, (byte) 0, (byte) 2, "确认",
								"取消", iconIds[selectedIndex]);

					}

				}

				else {

					battleScene.showConfirm(icons[selectedIndex],
							0xf7e8c9, (byte) 0, (byte) 2, "确认", "取消",
							iconIds[selectedIndex]);

				}

			} else if (selectedIndex == 5) {

				// 进入商店

				gameMode = 2;

				// Entering the shop loads both stock lists and opens on screen 1 (buying
				// equipment), with tab selection active.
				mapData = shopEquipIds;

				buffer = shopItemIds;

				busy = 3;

				selectedIndex = 0;

				subMode = 0;

				screenId = 1;

			}

			break;

		case 12:

			// A fieldUsable value of 0 lets the skill run here. tryUse must succeed with the
			// skill's MP cost before the target screen 112 opens.
			if (skills[heroes[activeRole].skillIds[selectedIndex]].fieldUsable == 0) {

				if (heroes[activeRole]
						.tryUse(skills[heroes[activeRole].skillIds[selectedIndex]].mpCost)) {

					// The chosen skill id is kept in marginT because screen 112 only picks the
					// target and then casts it.
					marginT = heroes[activeRole].skillIds[selectedIndex];

					activeRole = activeHero;

					screenId = 112; // use technology

					subMode = 1;

					selectedIndex = 0;

				} else {

					showMessage("魔法值不够");

				}

			}

			else {

				showMessage("此技能无法这里使用");

			}

			break;

		case 21:

			if (equipDefs[currentHero].level > heroes[selectedIndex].level) {

				showMessage("等级不够");

				ok = 0;

			} else if (equipDefs[currentHero].kind == 0

			&& equipDefs[currentHero].classId != 0

			&& equipDefs[currentHero].classId != classIds[selectedIndex]) {

				showMessage("该装备此人物不能使用");

				ok = 0;

			}

			if (ok != 0) {

				heroes[selectedIndex].tryUse(currentHero);

				screenId = 1;

				subMode = 0;

				selectedIndex = 0;

			}

			break;

		case 31:

		case 51:

			// Indexes below bag.count select a bag item. Higher values are equipment slot numbers
			// starting at 21, mapped to slots 0-4 through offsets.
			if (activeHero < bag.count) {

				applyItem(selectedIndex, bag.itemIds[activeHero]);

			} else {

				heroes[selectedIndex].unequip(offsets[activeHero - 21]);

			}

			screenId = 2;

			subMode = 0;

			selectedIndex = 0;

			break;

		case 41:

			// All three slots are cleared first, so at most one is unlocked after this case.
			for (int i = 0; i < 3; i++) {

				slots[i].unlocked = 0;

			}

			if (activeHero == 1) {

				// Slots 1 and 2 need a stored flag. Without it a confirm dialog opens and the
				// screen still moves to 3.
				if (loadByte("tu") == 1) {

					slots[activeHero].unlocked = 1;

				} else {

					battleScene.showConfirm(icons[1], 0xf7e8c9,
							(byte) 0, (byte) 2, "确认", "取消", (byte) 10);

				}

			} else if (activeHero == 2) {

				if (loadByte("shui") == 1) {

					slots[activeHero].unlocked = 1;

				} else {

					battleScene.showConfirm(icons[1], 0xf7e8c9,
							(byte) 0, (byte) 2, "确认", "取消", (byte) 9);

				}

			}

			else {

				slots[activeHero].unlocked = 1;

			}

			screenId = 3;

			subMode = 0;

			break;

		case 101:

			heroes[activeRole].unequip(offsets[activeHero - 21]);

			screenId = 11;

			selectedIndex = 0;

			break;

		case 111:

			if (equipDefs[currentHero].level > heroes[activeRole].level) {

				showMessage("等级不够");

				ok = 0;

			}

			if (ok != 0) {

				heroes[activeRole].tryUse(currentHero);

				screenId = 11;

				selectedIndex = 0;

			}

			break;

		case 112:

			applySpell(activeRole, selectedIndex, marginT);

			screenId = 12;

			subMode = 0;

			selectedIndex = 0;

			break;

		default:

			break;

		}

	}

	// 使用技能：对目标或全队生效，并扣除施法者的魔法
	void applySpell(byte caster, byte target, byte spell) {

		// Kind 2 hits one target and returns early, so MP is spent once. Kind 3 loops over the
		// party and then spends once at the end. Any other kind only spends MP.
		switch (skills[spell].kind) {

		case 2:

			switch (skills[spell].subKind) {

			case 1:

				heroes[target].addHp(skills[spell].power);

				heroes[caster].spendMp(skills[spell].mpCost);

				break;

			case 2:

				heroes[target].addMp(skills[spell].power);

				heroes[caster].spendMp(skills[spell].mpCost);

				break;

			default:

				heroes[caster].spendMp(skills[spell].mpCost);

				break;

			}

			return;

		// 全队生效

		case 3:

			for (int i = 0; i < count; i++) {

				switch (skills[spell].subKind) {

				case 1:

					heroes[i].addHp(skills[spell].power);

					break;

				case 2:

					heroes[i].addMp(skills[spell].power);

					break;

				default:

					break;

				}

			}

			break;

		default:

			break;

		}

		heroes[caster].spendMp(skills[spell].mpCost);

	}

	static void showMessage(String s) {

		lastPath = s;

		debug = true;

	}

	static void drawMessage(Graphics g) {

		// The box is centred with 6 px of padding on each side of the text and 5 px above and
		// below.
		drawFrame(g, (320 - font.stringWidth(lastPath) - 12) >> 1,
				(240 - fontHeight - 10) >> 1,

				(320 + font.stringWidth(lastPath) + 12) >> 1,
				(240 + fontHeight + 10) >> 1, false);

		g.setColor(0x793d15);

		// Anchor 17 is TOP|HCENTER, so the text is centred on x = 160.
		g.drawString(lastPath, 160, (240 - fontHeight) >> 1, 17);

	}

	static void drawLabelBox(Graphics g, String s) // 绘制居中标签

	{

		drawRoundBox(g, (320 - font.stringWidth(s) - 12) >> 1, 0,

		(320 + font.stringWidth(s) + 12) >> 1, fontHeight + 6);

		drawOutlinedText(g, s, (320 - font.stringWidth(s)) >> 1, 3, 0,

		0xe1be77, 0x381001);

	}

	static void drawRoundBox(Graphics g, int x1, int y1, int x2, int y2) {

		g.setColor(0xffbb48);

		// Three fills, each 1 px smaller on every side, give a two-layer border around the fill
		// colour.
		g.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);

		g.setColor(0xe2be78);

		g.fillRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3, 3);

		g.setColor(0xf7e8c9);

		g.fillRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3, 3);

	}

	void applyItem(byte roleIdx, byte itemId) {

		switch (panels[itemId].kind) {

		case 2:

			switch (panels[itemId].effectKind) {

			case 1:

				heroes[roleIdx].addHp(panels[itemId].value);

				break;

			case 2:

				heroes[roleIdx].addMp(panels[itemId].value);

				break;

			case 10:

				// Effect 10 raises stats[0] up to the item value and never lowers it.
				if (heroes[roleIdx].getHp() < panels[itemId].value) {

					heroes[roleIdx].stats[0] = panels[itemId].value;

				}

				break;

			default:

				break;

			}

			break;

		case 3: // hui fu quan dui

			for (int i = 0; i < count; i++) {

				switch (panels[itemId].effectKind) {

				case 1:

					heroes[i].addHp(panels[itemId].value);

					break;

				case 2:

					heroes[i].addMp(panels[itemId].value);

					break;

				default:

					break;

				}

			}

			break;

		case 4:

			switch (panels[itemId].effectKind) {

			case 7:

				slots[roleIdx].activate();

				break;

			case 8:

				slots[roleIdx].deactivate();

				break;

			default:

				break;

			}

			break;

		default:

			break;

		}

		// remove item

		bag.removeAt(itemId);

	}

	boolean isUnlocked(byte slot) // 检查槽位是否已解锁

	{

		// Together with the check below, only slots 21-25 can report true.
		if (slot - 21 < 5) {

			if (slot >= 21 && effects[offsets[slot - 21]].active == 1) {

				return true;

			}

			return false;

		}

		return false;

	}

	void switchPage() {

		// Toggles between the two tabs of the same mode: 1 with 2, and 3 with 4. Other screens are
		// left unchanged.
		if (screenId == 1) {

			screenId = 2;

		} else if (screenId == 2) {

			screenId = 1;

		} else if (screenId == 3) {

			screenId = 4;

		} else if (screenId == 4) {

			screenId = 3;

		}

	}

	void switchPanel() {

		if (screenId == 1) {

			screenId = 2;

		} else if (screenId == 2) {

			screenId = 1;

		} else if (screenId == 3) {

			screenId = 4;

		} else if (screenId == 4) {

			screenId = 3;

		}

	}

	byte getListSize() // 当前列表的条目总数

	{

		// Sizes are cast to byte, so every list must stay under 128 entries.
		byte size = 0;

		switch (screenId) {

		case 1:

			size = (byte) mapData.length;

			break;

		case 2:

			size = (byte) buffer.length;

			break;

		case 3:

			size = board.count;

			break;

		case 4:

			size = bag.count;

			break;

		default:

			break;

		}

		return size;

	}

	// ==================== 绘制场景 ====================

	void drawScene(Graphics g) {

		// The panel is drawn in coordinates offset by (72, 16). The offset is undone before the
		// message and dialog, which are centred on the full 320x240 screen.
		g.translate(72, 16);

		drawBackground(g);

		drawPanel(g);

		drawLabelBar(g);

		drawTabs(g);

		// 绘制列表内容

		switch (screenId) {

		case 1: // 买入装备

			drawEquipList(g);

			break;

		case 2: // 买入物品

			drawItemList(g);

			break;

		case 3: // 卖出装备

			drawShopList(g);

			break;

		case 4: // 卖出物品

			drawSellList(g);

			break;

		default:

			break;

		}

		g.translate(-72, -16);

		if (debug) {

			drawMessage(g);

		}

		// --- 确认对话框

		if (dialog.visible) {
			dialog.draw(g);
		}

	}

	void drawTabs(Graphics g) {

		for (int i = 0; i < 2; i++) {

			sprites.drawSprite(g, tabSpriteIds[i], 25 + 45 * i, 8, 0, false);

		}

		// Screens 1 and 3 highlight the left tab (x 23), screens 2 and 4 the right one (x 68).
		// Sprite 28 is used while choosing a tab, 29 while choosing content.
		if (screenId == 1 || screenId == 3) {

			if (subMode == 0) {

				sprites.drawSprite(g, 28, 23, 5, 0, false);

			}

			else {

				sprites.drawSprite(g, 29, 23, 5, 0, false);

			}

		}

		else if (screenId == 2 || screenId == 4) {

			if (subMode == 0) {

				sprites.drawSprite(g, 28, 68, 5, 0, false);

			}

			else {

				sprites.drawSprite(g, 29, 68, 5, 0, false);

			}

		}

	}

	void drawEquipList(Graphics g) {

		// 绘制槽位

		for (int r = 0; r < 7; r++) {

			// r is the column and c is the row: 7 columns of 20 px by 5 rows of 18 px. The divider
			// at y 122 sits right under the grid (32 + 5*18).
			for (int c = 0; c < 5; c++) {

				drawSlot(g, 19 + r * 20, 32 + c * 18);

			}

		}

		// 绘制分隔线

		int py = 122;

		g.setColor(0xc0793f);

		g.fillRect(13, py, 150, 1);

		g.setColor(0xe1bd76);

		g.fillRect(13, py + 1, 150, 1);

		if (subMode == 1)
			drawCursor(g, selectedIndex, 18, 31);

		// 绘制图标

		for (int i = 0; i < mapData.length; i++) {

			// Entry i goes to column i % 7, row i / 7. For example i = 9 is drawn at (61, 52).
			drawItemIcon(g, mapData[i], 19 + i % 7 * 20 + 2, 34 + i / 7 * 18);

		}

		// 绘制描述文字

		if (subMode == 1) {

			// The cursor can rest on an empty cell past the end of the list, and then no
			// description is shown.
			if (selectedIndex >= mapData.length)
				return;

			byte eqId = mapData[selectedIndex];

			StringBuffer sb = new StringBuffer(equipDefs[eqId].name + "  ");

			sb.append("等级要求:" + equipDefs[eqId].level + "^");

			sb.append("价格:" + equipDefs[eqId].price + "^");

			if (equipDefs[eqId].hpBonus > 0)
				sb.append("血量: +" + equipDefs[eqId].hpBonus + " ");

			if (equipDefs[eqId].mpBonus > 0)
				sb.append("魔法: +" + equipDefs[eqId].mpBonus + " ");

			if (equipDefs[eqId].attackBonus > 0)
				sb.append("攻: +" + equipDefs[eqId].attackBonus + " ");

			if (equipDefs[eqId].defenseBonus > 0)
				sb.append("防: +" + equipDefs[eqId].defenseBonus + " ");

			if (equipDefs[eqId].agilityBonus > 0)
				sb.append("敏: +" + equipDefs[eqId].agilityBonus + " ");

			drawScrollText(g, sb.toString(), 16, py + 2, 0, 0xe1be77, 0x381001,
					145, 60);

		}

	}

	void drawItemList(Graphics g) {

		for (int r = 0; r < 7; r++) {

			for (int c = 0; c < 3; c++) {

				drawSlot(g, 19 + r * 20, 32 + c * 18);

			}

		}

		for (int i = 0; i < buffer.length; i++) {

			drawItemIcon(g, panels[buffer[i]].icon, 19 + i % 7 * 20 + 2,

			34 + i / 7 * 18);

		}

		// Item grids have 3 rows, so the divider sits at 32 + 3*18 = 86.
		int py = 86;

		g.setColor(0xc0793f);

		g.fillRect(13, py, 150, 1);

		g.setColor(0xe1bd76);

		g.fillRect(13, py + 1, 150, 1);

		if (subMode == 1) {

			g.setClip(0, 0, 320, 240);

			drawCursor(g, selectedIndex, 18, 31);

			if (selectedIndex < buffer.length) {

				byte itId = buffer[selectedIndex];

				StringBuffer sb = new StringBuffer(panels[itId].name + "^");

				sb.append("说明:" + panels[itId].description + "^");

				sb.append("价格:" + panels[itId].price);

				drawWrappedText(g, sb.toString(), 16, py + 6, 0, 0xe1be77,
						0x381001, 145);

			}

		}

	}

	void drawShopList(Graphics g) {

		for (int r = 0; r < 7; r++) {

			for (int c = 0; c < 5; c++) {

				drawSlot(g, 19 + r * 20, 32 + c * 18);

			}

		}

		// --- 分隔线

		int py = 122;

		g.setColor(0xc0793f);

		g.fillRect(13, py, 150, 1);

		g.setColor(0xe1bd76);

		g.fillRect(13, py + 1, 150, 1);

		if (subMode == 1)
			drawCursor(g, selectedIndex, 18, 31);

		for (int i = 0; i < board.count; i++) {

			// Negative ids mark empty entries, which get neither an icon nor a count.
			if (board.itemIds[i] >= 0) {

				drawItemIcon(g, board.itemIds[i], 19 + i % 7 * 20 + 2,
						34 + i / 7 * 18);

				// 绘制数量

				drawByteNumber(g, board.counts[i], 19 + i % 7 * 20 + 2
						+ 12, 46 + i / 7 * 18);

			}

		}

		if (subMode == 1) {

			if (selectedIndex >= board.count
					|| board.itemIds[selectedIndex] < 0)
				return;

			byte eqId = board.itemIds[selectedIndex];

			StringBuffer sb = new StringBuffer(equipDefs[eqId].name + "  ");

			sb
					.append("等级要求:" + equipDefs[eqId].level + "^");

			// The sell price is one fifth of the buy price, rounded down by integer division, so
			// 99 sells for 19.
			sb.append("价格:" + (equipDefs[eqId].price / 5) + "^");

			if (equipDefs[eqId].hpBonus > 0)
				sb.append("血量: +" + equipDefs[eqId].hpBonus + " ");

			if (equipDefs[eqId].mpBonus > 0)
				sb.append("魔法: +" + equipDefs[eqId].mpBonus + " ");

			if (equipDefs[eqId].attackBonus > 0)
				sb.append("攻: +" + equipDefs[eqId].attackBonus + " ");

			if (equipDefs[eqId].defenseBonus > 0)
				sb.append("防: +" + equipDefs[eqId].defenseBonus + " ");

			if (equipDefs[eqId].agilityBonus > 0)
				sb.append("敏: +" + equipDefs[eqId].agilityBonus + " ");

			drawScrollText(g, sb.toString(), 16, py + 2, 0, 0xe1be77, 0x381001,
					145, 60);

		}

	}

	void drawSellList(Graphics g) {

		// 绘制图标槽

		for (int r = 0; r < 7; r++) {

			for (int c = 0; c < 3; c++) {

				drawSlot(g, 19 + r * 20, 32 + c * 18);

			}

		}

		// 绘制物品图标和数量

		for (int i = 0; i < bag.count; i++) {

			drawItemIcon(g, panels[bag.itemIds[i]].icon, 19 + i % 7 * 20 + 2,

			34 + i / 7 * 18);

			drawByteNumber(g, bag.counts[i], 19 + i % 7 * 20 + 2 + 12,

			46 + i / 7 * 18);

		}

		// --- 分隔线

		int py = 86;

		g.setColor(0xc0793f);

		g.fillRect(13, py, 150, 1);

		g.setColor(0xe1bd76);

		g.fillRect(13, py + 1, 150, 1);

		// 绘制描述

		if (subMode == 1) {

			g.setClip(0, 0, 320, 240);

			drawCursor(g, selectedIndex, 18, 31);

			if (selectedIndex < bag.count) {

				byte itId = bag.itemIds[selectedIndex];

				StringBuffer sb = new StringBuffer(panels[itId].name + "^");

				sb.append("说明:" + panels[itId].description + "^");

				// 卖出价格为原价的 1/5

				sb.append("价格:" + (panels[itId].price / 5));

				drawWrappedText(g, sb.toString(), 16, py + 6, 0, 0xe1be77,
						0x381001, 145);

			}

		}

	}

	void confirmTrade() {

		switch (screenId) {

		case 1: // 买入装备

			// selectedIndex must point inside the current list here, because it is used without a
			// bounds check.
			int cost = equipDefs[mapData[selectedIndex]].price;

			// A purchase opens the confirm dialog only if the price is affordable. Selling always
			// asks for confirmation.
			if (canAfford(cost)) {

				dialog.show("确定买入", dialogStyle);

			} else {

				showMessage("金钱不够");

			}

			break;

		case 2: // 买入物品

			int oneYear = panels[buffer[selectedIndex]].price;

			if (canAfford(oneYear)) {

				dialog.show("确定买入", dialogStyle);

			} else {

				showMessage("金钱不够");

			}

			break;

		case 3: // 出售

		case 4:

			dialog.show("确定卖出", dialogStyle);

			break;

		default:

			break;

		}

	}

}
