import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that keeps the game's shared state in static fields; paintScreen picks what to draw from
 * screenId, with subMode 1 meaning a selection is active.
 */
public final class GameState extends Canvas implements Runnable, DigitFont, GameData {
    static Sprite[] items;
    static Vector objects = new Vector();
    static Vector effects2 = new Vector();
    static Item[] panels;
    static Equip[] equipDefs;
    static Skill[] skills;
    static BattleMenu sprites;
    /**
     * Holds at most three units taken by updateEffects; bulletIndex is the last filled slot, so -1
     * means the array holds none.
     */
    static Unit[] bullets = new Unit[3];
    static byte bulletIndex = -1;
    static Inventory bag;
    static Inventory board;
    static Effect[] effects = new Effect[5];
    static Hero[] heroes = new Hero[3];
    public static byte[] data;
    /**
     * Only entries below queueSize count as in use; reset nulls just those and sets queueSize back
     * to 0.
     */
    static Sprite[] activeSlots = new Sprite[6];
    static byte queueSize = 0;
    public byte cursor;
    public static String[] menuLabels = {"简介", "操作", "关于"};
    public String[] labels2;
    public String[] descriptions;
    public Image background;
    static byte touchX = -1;
    static byte touchY = -1;
    static byte dirX;
    static byte animTick2;
    static byte dirFlag;
    public static byte busy;
    byte cursorRow;
    static byte tick2;
    public static byte count;
    public static boolean soundOn;
    static byte animTick;
    static Player[] players = new Player[2];
    static int currentPlayer = 0;
    static byte screenId = 1;
    static byte subMode = 0;
    static byte selectedIndex;
    /**
     * Display order of the five crystals, rebuilt on every paint of screens 2 and 101; values of
     * 10 or more are a temporary mark used while sorting.
     */
    byte[] offsets = {0, 1, 2, 3, 4};
    byte bankA;
    byte altCount;
    byte[] altIcons;
    byte[] altLevels;
    byte activeRole;
    static byte lastSlot;

    /**
     * Does nothing while sound is off. Any failure is printed and swallowed, so a broken player
     * never stops the game. index must be 0 or 1, the size of players.
     */
    public static void playMusic(int index) {
        if (!soundOn) {
            return;
        }
        try {
            // Must run before currentPlayer changes, because stopMusic acts on currentPlayer; the
            // new track then starts from zero.
            stopMusic();
            currentPlayer = index;
            players[index].setMediaTime(0L);
            VolumeControl volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
            if (volumeControl != null) {
                // VolumeControl levels run 0 to 100; some devices return no control, so the volume
                // is left unchanged there.
                volumeControl.setLevel(40);
            }
            players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 400 is Player.STARTED, so only a playing track is stopped. A null entry in players throws,
     * and the catch below absorbs it.
     */
    public static void stopMusic() {
        try {
            if (players == null) {
                return;
            }
            if (players[currentPlayer].getState() == 400) {
                players[currentPlayer].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void createObject(Sprite object) {
        objects.addElement(object);
    }

    /**
     * Starts and queues every item whose type equals i, not just the first. p overwrites state
     * only when negative. Nothing checks for duplicates, so calling it twice for one type adds
     * each sprite to objects twice.
     */
    static void runObjectType(byte i, byte p) {
        for (byte j = 0; j < items.length; j += (byte) 1) {
            if (items[j].type == i) {
                if (p < 0) {
                    items[j].state = p;
                }
                items[j].start();
                createObject(items[j]);
            }
        }
    }

    static void addUnit(Unit unit) {
        effects2.addElement(unit);
    }

    /**
     * Paints units in order until the first one hit by the touch point. That unit leaves effects2
     * and is stored in bullets if a slot is free; when all three are full it is dropped without
     * being kept. Units after it are not painted this frame.
     */
    void updateEffects(Graphics g, int x, int y) {
        if (effects2.size() > 0) {
            Enumeration e = effects2.elements();
            while (e.hasMoreElements()) {
                Unit unit = (Unit) e.nextElement();
                unit.paint(g, x, y);
                if (unit.isHit(touchX, touchY)) {
                    effects2.removeElement(unit);
                    // With bulletIndex starting at -1, this fills slots 0, 1 and 2 and no more.
                    if (bulletIndex < 3 - 1) {
                        bulletIndex += (byte) 1;
                        bullets[bulletIndex] = unit;
                    }
                    startGame();
                    // Returning right away is required: the Enumeration is over effects2, which
                    // was just changed.
                    return;
                }
            }
        }
    }

    /**
     * Returns the first item of that type, or null when none matches; objects is not searched.
     */
    static Sprite findObject(byte i) {
        for (byte j = 0; j < items.length; j += (byte) 1) {
            if (items[j].type == i) {
                return items[j];
            }
        }
        return null;
    }

    static void removeObject(Sprite object) {
        // Vector.removeElement drops only the first occurrence, so a sprite queued twice stays in
        // once.
        objects.removeElement(object);
    }

    /**
     * Removes matching sprites from objects without calling stop on them, unlike disposeObjects.
     */
    static void stopObjectType(byte i) {
        if (objects.size() > 0) {
            // walk backwards so that removing an element does not skip the next one
            for (int n = objects.size() - 1; n >= 0; n--) {
                Sprite object = (Sprite) objects.elementAt(n);
                if (object.type == i) {
                    objects.removeElementAt(n);
                }
            }
        }
    }

    /**
     * com keeps only the last sprite's result, so handleEvent fires only when the last sprite in
     * objects reports true.
     */
    void paintObjects(Graphics g, int dx, int dy) {
        boolean com = false;
        int m = 0;
        if (objects.size() > 0) {
            Enumeration e = objects.elements();
            while (e.hasMoreElements()) {
                com = ((Sprite) e.nextElement()).paint(g, dx, dy);
            }
        }
        if (com) {
            handleEvent(0, true);
        }
    }

    /**
     * Sprites are stopped and units released before their vectors are cleared; clearing first
     * would leave nothing to stop. Entries in bullets are not cleared, only written over from slot
     * 0 again.
     */
    void reset() {
        bulletIndex = -1;
        disposeObjects();
        objects.removeAllElements();
        disposeEffects();
        effects2.removeAllElements();
        Sprite.releaseAll();
        byte num = 0;
        while (num < queueSize) {
            activeSlots[num] = null;
            num++;
        }
        queueSize = 0;
        System.gc();
    }

    static void disposeObjects() {
        if (objects.size() > 0) {
            Enumeration e = objects.elements();
            while (e.hasMoreElements()) {
                ((Sprite) e.nextElement()).stop();
            }
        }
    }

    static void disposeEffects() {
        if (effects2.size() > 0) {
            Enumeration e = effects2.elements();
            while (e.hasMoreElements()) {
                ((Unit) e.nextElement()).release();
            }
        }
    }

    /**
     * Below 10, three tabs are drawn from the tab icons starting at lastSlot, and the current one
     * is marked with frame 28, or frame 29 while a selection is active. From 10 to 19 there are
     * two fixed tabs, and the mark sits at 23 + 45 * (screenId - 11): 23 for 11, 68 for 12.
     */
    void paintMenuTabs(Graphics g) {
        if (screenId < 10) {
            for (int i = 0; i < 3; i++) {
                sprites.drawFrame(g, GameData.tabIcons[i + lastSlot], 25 + (i * 45), 8, 0,
                        false);
                if (lastSlot + i == screenId) {
                    if (subMode == 0) {
                        sprites.drawFrame(g, 28, 23 + (i * 45), 5, 0, false);
                    } else {
                        sprites.drawFrame(g, 29, 23 + (i * 45), 5, 0, false);
                    }
                }
            }

            // A selection holds animTick at 0, so the two arrows stop bouncing.
            if (subMode == 1) {
                animTick = 0;
            }
            // On odd ticks the upper arrow moves up 3 and the lower arrow moves down 3.
            sprites.drawFrameTransformed(g, 34, 14 + ((animTick % 2 == 0) ? 0 : -3),
                    10, 0, 2);
            sprites.drawFrame(g, 34, 155
                    + ((animTick % 2 == 0) ? 0 : 3), 10, 0, false);
        } else if (screenId < 20) {
            sprites.drawFrame(g, 13, 25, 8, 0, false);
            sprites.drawFrame(g, 12, 70, 8, 0, false);
            if (subMode == 0) {
                sprites.drawFrame(g, 28, 23 + (45 * (screenId - 11)), 5, 0, false);
            } else {
                sprites.drawFrame(g, 29, 23 + (45 * (screenId - 11)), 5, 0, false);
            }
        } else if (screenId == 21 || screenId == 31
                || screenId == 41 || screenId == 112) {}
    }

    void paintScreen(Graphics g) {
        int lastY, lastX;

        switch (screenId) {
            case 0:
                g.setColor(12613951);
                g.fillRect(13, 80, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 81, 150, 1);
                g.setColor(12613951);
                g.fillRect(13, 134, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 135, 150, 1);
                drawPartyStats(g);
                if (subMode == 1) {
                    drawSlotFrame(g, selectedIndex);
                }
                break;
            case 1:
            case 111:
                // 7 by 5 grid of 20 by 18 cells; screen 111 uses the same layout.
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawCursor(g, 16 + (i * 20), 32 + (j * 18));
                    }
                }

                g.setColor(12613951);
                g.fillRect(13, 122, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 122 + 1, 150, 1);
                if (subMode == 1) {
                    drawGridSelection(g, selectedIndex, 15, 31);
                }

                lastY = 155;
                sprites.drawFrame(g, 15, lastY, 29, 0, false);
                int scrollRange = 77 - sprites.frameHeight(16);
                // Integer division: with a thumb 12 high, the range is 65 and the step is 5, so
                // row 12 sits at 37 + 60 = 97. The last row, 13, is pinned to 114 - 12 = 102 so
                // the thumb reaches the bottom despite the rounding.
                byte scrollStep = (byte) (scrollRange / 13);
                byte y = (byte) (selectedIndex / 7);
                if (y == 13) {
                    sprites.drawFrame(g, 16, lastY + 2, 114 - sprites.frameHeight(16), 0,
                            false);
                } else {
                    sprites.drawFrame(g, 16, lastY + 2, 37 + (scrollStep * y), 0,
                            false);
                }

                byte count = board.count;
                byte[] iconArray = board.ids;
                byte[] levelArray = board.amounts;
                // Screen 111 shows the alternate list in the same grid.
                if (screenId == 111) {
                    count = altCount;
                    iconArray = altIcons;
                    levelArray = altLevels;
                }

                // bankA is the first visible row. For example bankA 2 shows entries 14 to 48, cut
                // off at count.
                int start = 7 * bankA;
                int end = Math.min(count, start + 35);
                for (int i = start; i < end; i++) {
                    int j = i - start;
                    // A negative id marks an empty entry, and nothing is drawn for it.
                    if (iconArray[i] >= 0) {
                        drawItemIcon(g, iconArray[i], 16 + ((j % 7) * 20) + 2,
                                34 + ((j / 7) * 18));
                        drawByteNumber(g, levelArray[i],
                                16 + ((j % 7) * 20) + 2 + 12,
                                34 + ((j / 7) * 18) + 12);
                    }
                }

                if (subMode == 1) {
                    StringBuffer description;
                    // Past the end of the list, or on an empty entry, no description is shown.
                    // Stats that are zero or less are left out.
                    if (selectedIndex < count) {
                        if (iconArray[selectedIndex] >= 0) {
                            byte id = iconArray[selectedIndex];
                            description = new StringBuffer(
                                    new StringBuffer().append(equipDefs[id].name).append("  ").toString());
                            description.append(new StringBuffer("等级要求:")
                                    .append(equipDefs[id].level).append("^").toString());
                            if (equipDefs[id].hp > 0) {
                                description.append(new StringBuffer("血量: +")
                                        .append(equipDefs[id].hp).append(" ")
                                        .toString());
                            }
                            if (equipDefs[id].mp > 0) {
                                description.append(new StringBuffer("魔法: +")
                                        .append(equipDefs[id].mp).append(" ")
                                        .toString());
                            }
                            if (equipDefs[id].attack > 0) {
                                description.append(new StringBuffer("攻: +")
                                        .append(equipDefs[id].attack).append(" ")
                                        .toString());
                            }
                            if (equipDefs[id].defense > 0) {
                                description.append(new StringBuffer("防: +")
                                        .append(equipDefs[id].defense).append(" ")
                                        .toString());
                            }

                            if (equipDefs[id].agility > 0) {
                                description.append(new StringBuffer("敏: +")
                                        .append(equipDefs[id].agility).append(" ")
                                        .toString());
                            }

                            drawScrollText(g, description.toString(), 16,
                                    122 + 2, 0, 14794359, 3674113, 145, 60);
                        }
                    }
                }
                break;
            case 2:
            case 101:
                // Bag grid of 7 by 3 at the top, and one row of crystals at y 107.
                lastX = 19;
                lastY = 107;
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 3; j++) {
                        drawCursor(g, lastX + (i * 20), 32 + (j * 18));
                    }
                }

                sprites.drawFrame(g, 24, 88, lastY - 20, 17, false);
                for (int i = 0; i < 7; i++) {
                    drawCursor(g, lastX + (i * 20), lastY);
                }

                // move crystals that are not owned behind the owned ones
                offsets = new byte[]{0, 1, 2, 3, 4};
                // Moves owned crystals to the front. For counts {0,3,0,2,0} the result is
                // {1,3,2,0,4}: crystals 1 and 3 come first. An empty crystal that has been swapped
                // back carries +10, so it is not picked again, and % 10 recovers its index.
                for (int i = 0; i < offsets.length; i++) {
                    if (effects[i].count == 0
                            || offsets[i] >= 10) {
                        offsets[i] = (byte) (offsets[i] % 10);
                        int temp = offsets[i] + 10;
                        for (int j = i + 1; j < offsets.length; j++) {
                            if (effects[j].count > 0
                                    && offsets[j] < 10) {
                                offsets[i] = offsets[j];
                                offsets[j] = (byte) temp;
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < 5; i++) {
                    // Unowned crystals left at the end are skipped, so the row shows no gaps. i
                    // stays below 7, so every icon is in the first row.
                    if (effects[offsets[i]].count > 0) {
                        drawItemIcon(g, Effect.icons[offsets[i]], lastX
                                        + ((i % 7) * 20) + 2,
                                lastY + 2 + ((i / 7) * 18)
                        );
                    }
                }

                g.setColor(12613951);
                g.fillRect(13, 86, 151, 1);
                g.setColor(14794102);
                g.fillRect(13, 87, 151, 1);

                for (int i = 0; i < bag.count; i++) {
                    drawItemIcon(g, panels[bag.ids[i]].icon,
                            lastX + ((i % 7) * 20) + 2,
                            34 + ((i / 7) * 18));
                    drawByteNumber(g, bag.amounts[i],
                            lastX + ((i % 7) * 20) + 2 + 12,
                            34 + ((i / 7) * 18) + 12);
                }

                g.setColor(12613951);
                g.fillRect(13, 125, 151, 1);
                g.setColor(14794102);
                g.fillRect(13, 126, 151, 1);

                if (subMode == 1) {
                    // Clip is reset to the full 320 by 240 area so the selection frame is drawn
                    // whole.
                    g.setClip(0, 0, 320, 240);

                    // Indexes 0 to 20 select the bag grid and 21 to 25 select the crystal row.
                    if (selectedIndex < 21) {
                        drawGridSelection(g, selectedIndex, 18, 31);
                    } else {
                        drawGridSelection(g, (byte) (selectedIndex - 21), 18, lastY - 1);
                    }

                    StringBuffer description;
                    if (selectedIndex < bag.count) {
                        byte itemId = bag.ids[selectedIndex];

                        description = new StringBuffer(
                                new StringBuffer().append(panels[itemId].name
                                ).append("^").toString());
                        description.append(new StringBuffer().append("说明:"
                        ).append(panels[itemId].description).toString());
                        drawScrollText(g, description.toString(), 16, 128,
                                0, 14794359, 3674113, 145, 60);
                    } else {
                        if (selectedIndex >= 21 && selectedIndex < 26) {
                            byte effectIndex = (byte) (selectedIndex - 21);
                            // Goes through offsets so the description matches the sorted order
                            // shown on screen.
                            byte i = offsets[effectIndex];
                            if (effects[i].count > 0) {
                                description = new StringBuffer(
                                        new StringBuffer().append("魔法水晶之一，装备后获得").append(DigitFont.elementNames[i]
                                        ).append("系魔法").append("^").toString());
                                description.append(new StringBuffer().append("等级:"
                                ).append(effects[i].level).toString());
                                // Level 4 is the top level; below it, progress shows as exp over
                                // Effect.expTable[level].
                                if (effects[i].level < 4) {
                                    description.append(new StringBuffer().append(" 熟练度:"
                                    ).append(effects[i].exp).append("/").append(
                                            Effect.expTable[effects[i].level]).append("^").toString());
                                } else {
                                    description.append(" 熟练度已满^");
                                }
                                description.append("技能:");
                                for (int k = 0; k < 4; k++) {
                                    // Skill ids of 100 or more mean an empty skill slot.
                                    if (effects[i].skillIds[k] < 100) {
                                        description.append(new StringBuffer().append(" ").append(skills[effects[i].skillIds[k]].name
                                        ).toString());
                                    }
                                }
                                drawScrollText(g, description.toString(), 16, 128,
                                        0, 14794359, 3674113, 144, 60);
                            }

                        }
                    }
                }
                break;
            case 3:
            case 51:
                g.setColor(12613951);
                g.fillRect(13, 80, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 81, 150, 1);
                g.setColor(12613951);
                g.fillRect(13, 134, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 135, 150, 1);
                drawSlots(g);
                if (subMode == 1) {
                    drawSlotFrame(g, selectedIndex);
                }
                break;
            case 4:
                drawHeader(g);
                break;
            case 8:
                drawHeader(g);
                break;
            case 5:
                lastX = 20;
                lastY = 136;

                if (subMode == 1) {
                    g.setColor(10183994);
                    g.fillRect(lastX, 48 + (20 * selectedIndex) - 16, lastY, 16);
                }

                // Six option rows 20 apart; the highlight bar is the 16 pixels just above each
                // rule line.
                for (int i = 0; i < 6; i++) {
                    g.setColor(6040576);
                    g.fillRect(lastX, 48 + (20 * i), lastY, 1);
                    drawOutlinedText(g, DigitFont.optionNames[i],
                            lastX, 48 + (20 * i) - 2, lastX + 48, 14794359, 3674113);
                }
                g.setColor(14794102);
                g.fillRect(13, 155 - 4, 151, 1);

                if (subMode == 1) {
                    drawWrappedText(g, DigitFont.optionTexts[selectedIndex],
                            16, 155 - 3, 0, 14794359, 3674113, 145);
                }
                break;
            case 21:
                g.setColor(12613951);
                g.fillRect(13, 80, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 81, 150, 1);
                g.setColor(12613951);
                g.fillRect(13, 134, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 135, 150, 1);

                drawHeroDetails(g);
                if (subMode == 1) {
                    drawSlotFrame(g, selectedIndex);
                }
                break;
            case 41:
                drawHeroPanel(g);
                break;
            case 31:
            case 112:
                g.setColor(12613951);
                g.fillRect(13, 80, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 81, 150, 1);
                g.setColor(12613951);
                g.fillRect(13, 134, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 135, 150, 1);
                drawPartyStats(g);
                if (subMode == 1) {
                    drawSlotFrame(g, selectedIndex);
                }
                break;
            case 11:
                lastX = 42;
                lastY = 118;
                byte lastSlotIndex = 6;
                for (int i = 0; i < lastSlotIndex; i++) {
                    drawCursor(g, 18, 32 + (20 * i));
                    g.setColor(6040576);
                    g.fillRect(lastX, 48 + (20 * i), lastY, 1);
                }
                // Slots 0 to 4 index equipDefs and slot 5 indexes the crystals in effects; a
                // negative value means an empty slot.
                byte[] slots = heroes[activeRole].equipment;
                if (subMode == 1) {
                    g.setColor(10183994);
                    lastY = 150;
                    g.fillRect(lastX, 48 + (20 * selectedIndex) - 16, 118, 16);

                    StringBuffer props = new StringBuffer();
                    // The description is built only for a filled slot; an empty one shows nothing.
                    if (slots[selectedIndex] >= 0) {
                        if (selectedIndex == 5) {
                            props = new StringBuffer(new StringBuffer().append("等级:").append(effects[slots[selectedIndex]].level).toString());

                            if (effects[slots[selectedIndex]].level < 4) {
                                props.append(
                                        new StringBuffer().append(" 熟练度:").append(effects[slots[selectedIndex]].exp).append("/").append(Effect.expTable[effects[slots[selectedIndex]].level]).toString()
                                );
                            } else {
                                props.append(" 熟练度已满");
                            }
                            drawScrollText(g, props.toString(), 16, lastY,
                                    0, 14794359, 3674113, 145, 40);
                        } else {
                            if (equipDefs[slots[selectedIndex]].hp > 0) {
                                props.append(
                                        new StringBuffer().append("血量: +").append(equipDefs[slots[selectedIndex]].hp).append(" ").toString()
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].mp > 0) {
                                props.append(
                                        new StringBuffer().append("魔法: +").append(equipDefs[slots[selectedIndex]].mp).append(" ").toString()
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].attack > 0) {
                                props.append(
                                        new StringBuffer().append("攻: +").append(equipDefs[slots[selectedIndex]].attack).append(" ").toString()
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].defense > 0) {
                                props.append(
                                        new StringBuffer().append("防: +").append(equipDefs[slots[selectedIndex]].defense).append(" ").toString()
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].agility > 0) {
                                props.append(
                                        new StringBuffer().append("敏: +").append(equipDefs[slots[selectedIndex]].agility).append(" ").toString()
                                );
                            }
                            drawScrollText(g, props.toString(), 16, lastY,
                                    0, 14794359, 3674113, 145, 40);
                        }
                    }
                }
                int lastSlotIndex2 = slots.length;
                for (int i = 0; i < lastSlotIndex2; i++) {
                    if (slots[i] < 0) {
                        continue;
                    }
                    // Slot 5 holds a crystal, so its name comes from the element names and its
                    // icon from Effect.icons.
                    if (i == 5) {
                        drawOutlinedText(g,
                                new StringBuffer().append(DigitFont.elementNames[slots[i]]
                                ).append("水晶").toString(), 50, 48 + (20 * i) - 1,
                                68, 14794359, 3674113);
                        drawItemIcon(g, Effect.icons[slots[i]], 20, 32 + (20 * i) + 2
                        );
                    } else {
                        drawOutlinedText(g, equipDefs[slots[i]].name, 50,
                                48 + (20 * i) - 1, 68, 14794359, 3674113);
                        drawItemIcon(g, slots[i], 20, 32 + (20 * i) + 2);
                    }
                }
                break;
            case 12:
                // Five rows are visible, starting at lastSlot; selectedIndex is the absolute slot,
                // so the highlight is drawn only on the row whose lastSlot + i equals it.
                byte[] slotArray = heroes[activeRole].skillSlots;
                for (byte i = 0; i < 5; i++) {
                    if (subMode == 1 && lastSlot + i == selectedIndex) {
                        g.setColor(10183994);
                        g.fillRect(42, 48 + (20 * i) - 16, 103, 16);

                        StringBuffer skillInfo = new StringBuffer();
                        // Negative values and 100 both mean no skill, so no description is shown.
                        if (!(slotArray[selectedIndex] < 0
                                || slotArray[selectedIndex] == 100)) {
                            skillInfo.append(skills[slotArray[selectedIndex]].description);
                            drawScrollText(g, skillInfo.toString(), 16, 132,
                                    0, 14794359, 3674113, 144, 50);
                        }

                    }
                    drawHighlight(g, 18, 30 + (20 * i));
                    g.setColor(6040576);
                    g.fillRect(42, 48 + (20 * i), 103, 1);

                    if (slotArray[lastSlot + i] < 100) {
                        drawSkillIcon(g, slotArray[lastSlot + i], 18, 30 + (20 * i)
                        );
                        drawOutlinedText(g, skills[slotArray[lastSlot + i]].name, 53, 48 + (20 * i) - 1,
                                68, 14794359, 3674113);
                    }

                }

                sprites.drawFrame(g, 15, 151, 32, 0, false);
                scrollRange = 77 - sprites.frameHeight(16);
                // Nine steps cover indexes 0 to 9; index 9 is pinned to the bottom so integer
                // division cannot leave the thumb short.
                scrollStep = (byte) (scrollRange / 9);

                if (selectedIndex == 9) {
                    sprites.drawFrame(g, 16, 155 - 2, 117 - sprites.frameHeight(16), 0, false);
                } else {
                    sprites.drawFrame(g, 16, 155 - 2, 32 + 8 + (scrollStep * selectedIndex), 0, false);
                }
                break;
            default:
                break;
        }

    }

}
