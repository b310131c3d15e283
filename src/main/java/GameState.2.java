import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable, DigitFont, GameData {
    static EnemyGroup[] enemyGroups;
    static Unit[] units;
    static Vector dataset = new Vector<>();
    static MapObject[] mapObjects;
    static BattleMenu battleMenu;
    static Slot[] slots = new Slot[3];
    static Unit[] bullets = new Unit[3];
    static byte selectedSlot = -1;
    static Hero[] heroes = new Hero[3];
    public static final String[] heroNames = {"蕾莉", "鲁克", "亨特"};
    /**
     * 地图主角
     */
    public static AnimSprite animator;
    public static byte[] mapData;
    public static byte[] buffer;
    static boolean paused;
    public byte cursor;
    public boolean showHelp = false;
    public static byte charsPerLine;
    public static String[] menuLabels = {"简介", "操作", "关于"};
    public Image icon;
    public Image bgImage;
    public static MapLayer[] layouts;
    static byte cursorX = -1;
    static byte cursorY = -1;
    static byte animTick;
    /**
     * dirFlag is set by the map key handler to 0 for up, 2 for down, 4 for left and 6 for right,
     * and is passed to the map layer's draw.
     */
    static byte dirFlag;
    public static byte menuIndex;
    public static byte itemIndex;
    /**
     * 界面模式（0 为大地图）
     */
    public static byte mode;
    byte cursorRow;
    static byte column;
    public static byte storyId;
    static byte level;
    /**
     * Ten shorts per character, with slot characterId*10 holding the level. Character 2 uses
     * indices 20 to 29, so 32 entries cover three characters.
     */
    public static short[] flags = new short[32];
    public static byte gold;
    public static byte actionCount;
    public static byte mapId;
    /**
     * 斐波纳契数
     */
    public static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
            6765, 10946, 17711};
    public int[] colorCodes = {0x5faa, 0x88aa, 0x5fbb, 0x88bb};
    public static boolean soundOn;
    byte actionCode;
    byte gridIndex = 0;
    private byte[][] gridCells;
    /**
     * 格子的宽度、高度（像素）
     */
    private byte cellWidth = 16;
    private byte cellHeight = 16;
    private short camX;
    private short camY;
    public boolean drawEnabled = true;
    private int tick = 0;
    private boolean hasFocus;
    private boolean fromLeft;
    public byte menuCol = 0;
    public boolean inBattle;
    static byte battleState = 0;
    public static byte eventId;
    static byte fxPhase;
    static byte animPhase;
    public static byte gameState;
    public static byte returnState;
    static long lastRenderTime;
    byte menuPage = 0;
    int[] menuWidths = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] menuHeights = {0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41};
    static byte screenId = 1;
    static byte subMode = 0;
    static byte selectedIndex;
    byte bankA;
    byte activeHero;
    byte activeRole;
    static boolean debug = false;
    static byte lastSlot;
    static Dialog dialog = new Dialog();
    static KeyChecker battleScene = new KeyChecker();

    /**
     * Arrow cases compare against Canvas game-action constants. -6 and -7 are raw soft-key codes,
     * and 8 has the same value as Canvas.FIRE, so it is handled alongside -6 as confirm.
     */
    public void handleKey2(int keyCode) {
        switch (mode) {
            case 0:
                // When this dialog is confirmed, mode 3 opens with returnState 0. Backing out of
                // mode 3 then returns to the map and destroys the right menu.
                if (dialog.active) {
                    if (dialog.handleKey(keyCode) == 1) {
                        mode = 3;
                        returnState = 0;
                        createRightMenu();
                        if (dialog.choice == 0) {
                            screenId = 1;
                        } else {
                            screenId = 3;
                        }
                    }

                    return;
                }
                // A negative cursorRow means free walking. Otherwise the player is on an event
                // tile and keys drive that tile's text.
                if (cursorRow < 0) {
                    paused = false;
                    switch (keyCode) {
                        // gold doubles as the pause-menu cursor, so it is reset to 0 whenever a
                        // menu opens.
                        case -7:
                            mode = 2;
                            screenId = 0;
                            subMode = 0;
                            selectedIndex = 0;
                            gold = 0;
                            createRightMenu();
                            break;
                        case -6:
                            if (battleMenu == null) {
                                createRightMenu();
                            }
                            mode = 1;
                            gold = 0;
                            break;
                        case Canvas.UP:
                            dirFlag = 0;
                            if (animator.randomIndex() != 2) {
                                animator.setDirection(2, true, true);
                            }
                            // Movement is 2 pixels a key press inside a 16-pixel tile. The next
                            // tile is only tested for passability when the position is exactly on
                            // a tile boundary. Once a step has started it always finishes, so the
                            // position never stops between tiles.
                            tickFrame();
                            if (layouts[0].posY % 16 != 0) {
                                layouts[0].posY -= 2;
                                break;
                            }
                            if (layouts[0].isFree(layouts[0].posX, layouts[0].posY - 16)) {
                                layouts[0].posY -= 2;
                            }
                            break;
                        case Canvas.LEFT:
                            dirFlag = 4;
                            if (animator.randomIndex() != 1) {
                                animator.setDirection(1, true, true);
                            }
                            tickFrame();
                            if (layouts[0].posX % 16 != 0) {
                                layouts[0].posX -= 2;
                                break;
                            }
                            if (layouts[0].isFree(layouts[0].posX - 16, layouts[0].posY)) {
                                layouts[0].posX -= 2;
                            }
                            break;
                        case Canvas.RIGHT:
                            dirFlag = 6;
                            if (animator.randomIndex() != 3) {
                                animator.setDirection(3, true, true);
                            }
                            tickFrame();
                            if (layouts[0].posX % 16 != 0) {
                                layouts[0].posX += 2;
                                break;
                            }
                            if (layouts[0].isFree(layouts[0].posX + 16, layouts[0].posY)) {
                                layouts[0].posX += 2;
                            }
                            break;
                        case Canvas.DOWN:
                            dirFlag = 2;
                            if (animator.randomIndex() != 0) {
                                animator.setDirection(0, true, true);
                            }
                            tickFrame();
                            if (layouts[0].posY % 16 != 0) {
                                layouts[0].posY += 2;
                                break;
                            }
                            if (layouts[0].isFree(layouts[0].posX, layouts[0].posY + 16)) {
                                layouts[0].posY += 2;
                            }
                            break;
                        // Pauses and copies the cursor into menuIndex and itemIndex before
                        // updateMapState runs.
                        case 8:
                            paused = true;
                            menuIndex = cursorX;
                            itemIndex = cursorY;
                            break;
                    }

                    updateMapState();
                } else {
                    // Tile types 6, 7 and 8 react only to -6 or 8. Any other type, or any other
                    // key, is ignored while on the tile.
                    switch (layouts[0].tileTypes[layouts[0].tileMap[cursorRow][column]]) {
                        case 6:
                            if (keyCode == -6 || keyCode == 8) {
                                byte id = layouts[0].tileValues[layouts[0].tileMap[cursorRow][column]];
                                String str = layouts[0].messages.substring(layouts[0].items[id], layouts[0].textEnds[id] + 1);
                                // 冒号之后的文字按每页字数分页
                                byte classId = (byte) ((str.substring(str.indexOf("：") + 1).length() - 1) / (charsPerLine << 1));
                                // level is the page shown and classId is the last page index. With
                                // charsPerLine 8 a page holds 16 characters, so 40 characters
                                // after the colon give (40 - 1) / 16 = 2, which is three pages. If
                                // the text has no "：", indexOf returns -1 and the whole string is
                                // counted. The first press only sets textState 2. Later presses
                                // advance a page, or end the event after the last page.
                                if (layouts[0].textState == 2) {
                                    if (level < classId) {
                                        level++;
                                        if (layouts[0].textFlag == 0) {
                                            layouts[0].textState = 0;
                                            layouts[0].scrollX = layouts[0].scrollY = 0;
                                        }
                                    } else {
                                        endEvent(0, true);
                                    }
                                } else if (layouts[0].textState != 2) {
                                    layouts[0].textState = 2;
                                }
                            }

                            break;
                        case 7:
                            if (keyCode == -6 || keyCode == 8) {
                                endEvent(0, true);
                            }
                            break;
                        case 8:
                            if (keyCode == -6 || keyCode == 8) {
                                endEvent(0, true);
                            }
                            break;
                    }

                    break;
                }
                break;

            case 1:
                switch (keyCode) {

                    case -7:
                        if (gold >= 0) {
                            resetState2();
                        }
                        break;
                    case -6:
                    case 8:
                        // gold is the menu cursor, kept in 0..6 by the UP and DOWN wrap below.
                        switch (gold) {
                            case 0:
                                resetState2();
                                break;
                            case 1:
                                loadSummary();
                                gameState = 18;
                                menuPage = 0;
                                mode = 0;
                                break;
                            case 2:
                                gameState = 17;
                                // returnState 1 makes the summary screen come back to this menu
                                // rather than the map.
                                returnState = 1;
                                menuPage = 0;
                                loadSummary();
                                break;
                            case 3:
                                soundOn = !soundOn;
                                // Music is started first and stopped straight after when the
                                // toggle turned sound off.
                                playMusic(0);
                                if (!soundOn) {
                                    stopMusic();
                                }
                                break;
                            case 4:
                                battleScene.show(DigitFont.fonts[1], 16246985, (byte) 0, (byte) 1, "确认", "取消", (byte) 2);
                                break;
                            case 5:
                                // Loads the default map data and buffer, then opens mode 3 with
                                // returnState 1 so that backing out returns here.
                                returnState = 1;
                                mode = 3;
                                lastSlot = 0;
                                mapData = GameData.defaultMapData;
                                buffer = GameData.defaultBuffer;
                                screenId = 1;
                                selectedIndex = 0;
                                subMode = 0;
                                break;
                            case 6:
                                restartGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.UP:
                        gold--;
                        if (gold == -1) {
                            gold = 6;
                        }
                        break;
                    case Canvas.DOWN:
                        gold++;
                        if (gold == 7) {
                            gold = 0;
                        }
                        break;
                }
                break;
            case 2:
                if (dialog.active) {
                    if (dialog.handleKey(keyCode) == 1) {
                        if (screenId == 11) {
                            // Equip slots below 5 are unequipped. Higher slots are discarded. In
                            // both cases the slot becomes -1, which marks it empty.
                            if (dialog.choice == 1) {// 卸下
                                if (activeHero < 5) {
                                    heroes[activeRole].unequip((heroes[activeRole]).equipSlots[activeHero]);
                                    heroes[activeRole].equipSlots[activeHero] = -1;
                                } else {
                                    heroes[activeRole].discard(heroes[activeRole].equipSlots[activeHero]);
                                    heroes[activeRole].equipSlots[activeHero] = -1;
                                }
                            } else if (dialog.choice == 0) {// 替换
                                // Replacing an equip slot opens candidate list 111. Other slots
                                // open screen 101 with the cursor at its first usable entry, 21.
                                if (activeHero < 5) {
                                    screenId = 111;
                                    buildCandidates(activeHero);
                                } else {
                                    screenId = 101;
                                    selectedIndex = 21;
                                }
                            }
                        }
                    }
                    return;
                }

                // While debug is set, any key except -1000 only clears it and is otherwise
                // swallowed.
                if (debug && keyCode != -1000) {
                    debug = false;
                    return;
                }
                byte itemCount = getHintCode();
                switch (keyCode) {
                    case -7:
                        // Back from the top level with no list open returns to the map. Back from
                        // an open list on a screen below 20 only closes the list. Anything else
                        // goes to the parent screen.
                        if (getScreenKind() == 0 && subMode == 0) {
                            selectedIndex = 0;
                            screenId = 0;
                            mode = 0;
                            destroyRightMenu();
                            screenId = 0;
                            selectedIndex = 0;
                            subMode = 0;
                            lastSlot = 0;
                        } else if (subMode == 1 && screenId < 20) {
                            subMode = 0;
                        } else {
                            if (screenId == 41) {
                                (slots[activeHero]).timer = 0;
                            }

                            returnToParent();
                            subMode = 0;
                        }
                        selectedIndex = 0;
                        adjustScrollUp();
                        break;
                    case -6:
                    case 8:
                        // These screens act on the selection directly while a list is open,
                        // instead of going through processTurn.
                        if (screenId == 21 || screenId == 31 || screenId == 112 || screenId == 12 || screenId == 5 || screenId == 41 || screenId == 51) {
                            if (subMode == 1) {
                                handleSelect();
                                adjustScrollUp();
                                break;
                            }
                        }

                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else if (subMode == 1) {
                            processTurn();
                            if (!dialog.active && screenId < 100) {
                                subMode = 0;
                                selectedIndex = 0;
                            }
                            // Screens above 20 keep their list open after the turn is processed.
                            if (screenId > 20) {
                                subMode = 1;
                            }
                            adjustScrollUp();
                        }
                        break;

                    case Canvas.UP:
                        if (subMode == 1) {
                            // Screens 1 and 2 lay items out in rows of 7. Going above the first
                            // row closes the list.
                            if (screenId == 1 || screenId == 2) {
                                selectedIndex -= 7;
                                if (selectedIndex < 0) {
                                    subMode = 0;
                                    selectedIndex = 0;
                                }
                                adjustScrollUp();
                            } else if (screenId == 111) {
                                if (selectedIndex >= 7) {
                                    selectedIndex -= 7;
                                    adjustScrollUp();
                                }
                            } else if (screenId == 101) {
                                // Screen 101 items start at index 21. UP is only allowed from 28
                                // upward, so the cursor never goes below 21.
                                if (selectedIndex >= 28) {
                                    selectedIndex -= 7;
                                }
                            } else {
                                // On screen 12, lastSlot is the first of 5 visible rows. Moving up
                                // from the top visible row scrolls one row up, never below 0.
                                if (screenId == 12 && selectedIndex == lastSlot) {
                                    if (lastSlot == 0) {
                                        lastSlot = 0;
                                    } else {
                                        lastSlot--;
                                    }
                                }
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    subMode = 0;
                                    selectedIndex = 0;
                                    if (screenId > 20) {
                                        subMode = 1;
                                    }
                                }
                            }
                        }
                        break;
                    case Canvas.LEFT:
                        if (subMode == 0) {
                            navigateUp();
                        } else if (screenId == 1 || screenId == 2 || screenId == 111) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = (byte) (itemCount - 1);
                            }
                            adjustScrollUp();
                            adjustScrollDown();
                        } else if (screenId == 101 && selectedIndex > 21) {
                            selectedIndex--;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (subMode == 0) {
                            navigateDown();
                        } else if (screenId == 1 || screenId == 2 || screenId == 111) {
                            selectedIndex++;
                            if (selectedIndex == itemCount) {
                                selectedIndex = 0;
                            }
                            adjustScrollDown();
                            adjustScrollUp();
                        } else if (screenId == 101 && selectedIndex < itemCount - 1) {
                            selectedIndex++;
                        }
                        break;
                    case Canvas.DOWN:
                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else {
                            if (screenId == 1 || screenId == 2) {
                                selectedIndex += 7;
                                // A move past the last item is undone, so the cursor stays in its
                                // row.
                                if (selectedIndex >= itemCount) {
                                    selectedIndex -= 7;
                                }
                                adjustScrollDown();
                            } else if (screenId == 111 || screenId == 101) {
                                selectedIndex += 7;
                                if (selectedIndex >= itemCount) {
                                    selectedIndex -= 7;
                                }
                                adjustScrollDown();
                            } else {
                                if (screenId == 12) {
                                    // Moving down from the bottom visible row, lastSlot + 4,
                                    // scrolls one row down. The scroll is capped at lastSlot 5.
                                    if (selectedIndex == lastSlot + 5 - 1) {
                                        if (lastSlot == 5) {
                                            lastSlot = 5;
                                        } else {
                                            lastSlot++;
                                        }
                                    }
                                }
                                selectedIndex++;
                                if (selectedIndex == itemCount) {
                                    selectedIndex--;
                                }
                            }
                        }
                        break;
                }
                break;
            case 3:
                if (dialog.active) {
                    if (dialog.handleKey(keyCode) == 1) {
                        confirmTrade();
                    }
                    return;
                }
                if (debug) {
                    debug = false;
                    return;
                }
                byte listSize = getListSize();
                switch (keyCode) {
                    case -7:
                        if (subMode == 1) {
                            subMode = 0;
                        } else {
                            selectedIndex = 0;
                            screenId = 0;
                            // Back from the top level returns to whichever mode opened this
                            // screen. The right menu is only destroyed when that mode is the map.
                            mode = returnState;
                            if (mode == 0) {
                                destroyRightMenu();
                            }
                            screenId = 0;
                            selectedIndex = 0;
                            subMode = 0;
                            lastSlot = 0;
                        }
                        break;
                    case -6:
                    case 8:
                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else {
                            switchPanel();
                        }
                        break;
                    case Canvas.UP:
                        if (subMode == 1) {
                            // 更新索引
                            selectedIndex -= 7;
                            if (selectedIndex < 0) {
                                subMode = 0;
                                selectedIndex = 0;
                            }
                        }
                        break;

                    case Canvas.LEFT:
                        if (subMode == 0) {
                            switchPage();
                        } else {
                            --selectedIndex;
                            if (selectedIndex < 0) {
                                selectedIndex = (byte) (listSize - 1);
                            }
                        }
                        break;

                    case Canvas.RIGHT:
                        if (subMode == 0) {
                            nextPage();
                        } else {
                            ++selectedIndex;
                            if (selectedIndex == listSize) {
                                selectedIndex = 0;
                            }
                        }
                        break;

                    case Canvas.DOWN:
                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else {
                            // 更新索引
                            selectedIndex += 7;
                            if (selectedIndex >= listSize) {
                                selectedIndex -= 7;
                            }
                        }
                        break;
                }
                break;
            case 4:
                battleScene.handleKey(keyCode);
                break;
        }
    }

    private void adjustScrollDown() {
        // At most 5 rows of 7 are visible, starting at row bankA. For example, with bankA 0, index
        // 38 is in row 5, and 38 >= 35 sets bankA to max(5 - 5 + 1, 0) = 1.
        if (screenId == 1 || screenId == 111) {//滚动显示光标
            if (selectedIndex >= (bankA + 5) * 7) {
                bankA = (byte) Math.max(selectedIndex / 7 - 5 + 1, 0);
            }
        }
    }

    private void adjustScrollUp() {
        if (screenId == 1 || screenId == 111) {
            // Index 0 always resets to the top. Otherwise the window scrolls one row up once the
            // cursor is above it.
            if (selectedIndex == 0) {
                bankA = 0;
            } else if (selectedIndex < bankA * 7) {
                --bankA;
            }
        }
    }

    public void updateLevelStats(byte characterId) {
        // 检查是否达到等级上限
        if (flags[characterId * 10] >= 20) {
            return;
        }

        // 等级提升
        flags[characterId * 10]++;

        int currentLevel = flags[characterId * 10];
        // 相邻两项斐波纳契数作为成长系数
        int previousFactor = fibonacci[currentLevel - 1];
        int currentFactor = fibonacci[currentLevel];

        if (characterId == 0) {
            // Integer arithmetic, truncated, then narrowed to short by +=. For example, at level 2
            // with max(+5, +6) = 40, +1 gains 1 * 40 * 13 / (2 * 2 * 10) = 13.
            flags[characterId * 10 + 1] += previousFactor * Math.max(flags[characterId * 10 + 5], flags[characterId * 10 + 6]) * 13 / (currentFactor * currentLevel * 10);
            flags[characterId * 10 + 3] += previousFactor * Math.max(flags[characterId * 10 + 7], flags[characterId * 10 + 8]) * 3 / (currentFactor * currentLevel * 2);
        } else {
            flags[characterId * 10 + 1] += previousFactor * Math.max(flags[characterId * 10 + 5], flags[characterId * 10 + 6]) * 3 / (currentFactor * currentLevel * 2);
            flags[characterId * 10 + 3] += previousFactor * Math.max(flags[characterId * 10 + 7], flags[characterId * 10 + 8]) * 6 / (currentFactor * currentLevel * 5);
        }

        // +2 and +4 are set equal to the newly raised +1 and +3.
        flags[characterId * 10 + 2] = flags[characterId * 10 + 1];
        flags[characterId * 10 + 4] = flags[characterId * 10 + 3];

        // This must run after +1 and +3 are raised, because it grows +5 to +8 from their new
        // values.
        flags[characterId * 10 + 5] += flags[characterId * 10 + 1] * previousFactor * 4 / (currentFactor * currentLevel * 3);
        flags[characterId * 10 + 6] += flags[characterId * 10 + 1] * previousFactor * 4 / (currentFactor * currentLevel * 3);
        flags[characterId * 10 + 7] += flags[characterId * 10 + 3] / currentLevel;
        flags[characterId * 10 + 8] += flags[characterId * 10 + 3] / currentLevel;
        flags[characterId * 10 + 9] += currentLevel;
    }

    public void renderState(Graphics g) {
        switch (mode) {
            case 0:
                layouts[0].draw(g, dirFlag, cursorX, cursorY);
                break;
            case 1:
                paintMenu(g);
                break;
            case 2:
                paintMain(g);
                break;
            case 3:
                drawScene(g);
                break;
            case 4:
                // The battle scene draws in its own coordinates. The translation is undone so
                // later drawing is not shifted.
                g.translate(72, 16);
                battleScene.paint(g);
                g.translate(-72, -16);
                break;
        }
        // The timestamp is only refreshed outside the map mode.
        if (mode != 0) {
            lastRenderTime = System.currentTimeMillis();
        }
    }

    /**
     * index 0 to 3 picks the wipe. An even index starts every cell full (16) and shrinks it; an
     * odd index starts from 0 and grows it. index below 2 sweeps from the left. to is the
     * gameState set once the wipe ends in battle.
     */
    public void initGrid(int index, int to) {

        hasFocus = (index % 2) == 0;
        fromLeft = index < 2;

        menuCol = (byte) to;
        drawEnabled = false;
        tick = 0;
        /** 初始化格子的X和Y轴数量 */
        camX = (short) ((320 / cellWidth) + 2);
        camY = (short) ((240 / cellHeight) + 1);

        gridCells = new byte[camX][camY];
        /** 每个格子的初始值：hasFocus 时为格子宽度，否则为 0 */
        for (int col = 0; col < gridCells.length; col++) {
            for (int row = 0; row < gridCells[col].length; row++) {
                if (hasFocus) {
                    gridCells[col][row] = cellWidth;
                } else {
                    gridCells[col][row] = 0;
                }
            }
        }
    }

    /**
     * 按大小等级在格子中央画出一个方块或圆形
     */
    private void drawCell(Graphics g, int x, int y, int size) {
        int offset = 0;
        switch (size) {
            case 1:
            case 2: {
                int side = 2;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillRect(x, y, 2, 2);
                break;
            }
            case 3:
            case 4: {
                int side = 4;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillRect(x + 1, y, 2, 4);
                g.fillRect(x, y + 1, 4, 2);
                break;
            }
            case 5:
            case 6: {
                int side = 6;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillRect(x + 2, y, 2, 6);
                g.fillRect(x, y + 2, 6, 2);
                g.fillRect(x + 1, y + 1, 4, 4);
                break;
            }
            case 7:
            case 8: {
                int side = 8;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillRect(x + 3, y, 2, 8);
                g.fillRect(x, y + 3, 8, 2);
                g.fillRect(x + 1, y + 1, 6, 6);
                break;
            }
            case 9:
            case 10: {
                int side = 10;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillRect(x + 3, y, 3, 9);
                g.fillRect(x, y + 3, 9, 3);
                g.fillRect(x + 1, y + 1, 7, 7);
                break;
            }
            case 11:
            case 12:
            case 13: {
                int side = 13;
                x += (cellWidth - side) / 2;
                y += (cellHeight - side) / 2;
                g.fillArc(x, y, 13, 13, 0, 360);
                break;
            }
            default:
                break;
        }
        if (size > 13) {
            g.fillRect(x, y, 16, 16);
        }
    }

    /**
     * 逐列推进的格子过场动画
     */
    public void paintTransition(Graphics g) {
        g.setColor(0);
        for (int col = 0; col < gridCells.length; col++) {
            for (int row = 0; row < gridCells[col].length; row++) {
                // When not sweeping from the left, columns are mirrored from x = 336.
                int x = fromLeft ? cellWidth * col : 336 - cellWidth * col;
                int y = cellHeight * row;
                if (tick > col) {
                    if (hasFocus) {
                        gridCells[col][row]--;
                        if (gridCells[col][row] == 0) {
                            continue;
                        }
                    } else {
                        gridCells[col][row]++;
                    }
                    // Each cell is drawn twice, half a cell up and one and a half cells left, to
                    // give a staggered pattern.
                    drawCell(g, x, y - cellWidth / 2, gridCells[col][row]);
                    drawCell(g, x - (cellWidth + cellWidth / 2), y, gridCells[col][row]);
                } else if (hasFocus) {
                    drawCell(g, x, y - cellWidth / 2, cellWidth);
                    drawCell(g, x - (cellWidth + cellWidth / 2), y, cellWidth);
                }
            }
        }
        if (!drawEnabled) {
            tick++;
            if (hasFocus) {
                // Only the last column's first cell is tested, since it is the last to start.
                if (gridCells[camX - 1][0] <= 0) {
                    drawEnabled = true;
                }
            } else if (gridCells[camX - 1][0] >= cellWidth) {
                drawEnabled = true;
            }
        }
        // The target state is applied and the grid released only when in battle, which is set
        // after battle setup returns.
        if (drawEnabled && inBattle) {
            gameState = menuCol;
            gridCells = null;
        }
    }

    public void startRandomEncounter() {
        // Order matters. inBattle is false and gameState is 30 before the thread starts, so the
        // wipe plays but cannot commit yet. repaint and serviceRepaints force a frame before the
        // blocking battle setup. inBattle is set true only afterwards, letting the wipe switch to
        // state 2.
        resetAll();
        playMusic(1);
        inBattle = false;
        gameState = 30;
        // index 1 gives a growing wipe from the left, ending in gameState 2.
        initGrid(1, 2);
        new Thread(this).start();
        repaint();
        serviceRepaints();
        Engine.startBattle(rollEnemies(), getEncounterMode(), (byte) 0);
        gameState = 30;
        inBattle = true;
    }

    void startEncounter(byte[] enemies, byte encounterMode, byte option) {
        resetAll();
        playMusic(1);
        inBattle = false;
        gameState = 30;
        initGrid(1, 2);
        new Thread(this).start();
        repaint();
        serviceRepaints();
        Engine.startBattle(enemies, encounterMode, option);
        gameState = 30;
        inBattle = true;
    }

    /**
     * 随机抽取最多三个敌人，-1 表示空位
     */
    byte[] rollEnemies() {
        byte[] enemies = new byte[3];
        // Up to rank 10, only one enemy is rolled. Later, cases 0, 1 and 2 fill one, two or three
        // slots from the current map's table.
        if (heroes[0].rank <= 10) {
            enemies[0] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
            enemies[1] = -1;
            enemies[2] = -1;
        } else {
            switch (Engine.random((byte) 3)) {
                case 0:
                    enemies[0] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    enemies[1] = -1;
                    enemies[2] = -1;
                    break;
                case 1:
                    enemies[0] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    enemies[1] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    enemies[2] = -1;
                    break;
                case 2:
                    enemies[0] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    enemies[1] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    enemies[2] = DigitFont.enemyTable[mapId][randomEnemyIndex()];
                    break;
                default:
                    break;
            }
        }
        return enemies;
    }

    byte randomEnemyIndex() {
        // The length is cast to byte, so each map's enemy table must hold at most 127 entries.
        return Engine.random((byte) DigitFont.enemyTable[mapId].length);
    }
}
