import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable, DigitFont, GameData {
    static Sprite[] sprites;
    static Item[] items;
    static Equip[] equipDefs;
    static byte phase = 0;
    static byte savedValue = -1;
    static Inventory bag;
    static Inventory board;
    static Hero[] heroes = new Hero[3];
    public static byte[] mapData;
    public static byte[] buffer;
    static Sprite[] activeSlots = new Sprite[6];
    static byte queueSize = 0;
    static BattleMenu manSprite;
    static byte cursorX = -1;
    public static byte busy;
    static byte tick2;
    public static byte count;
    public static short score;
    public byte enemyIndex;
    public static byte hintIndex;
    public static byte fadeLevel2;
    public static byte gameState;
    byte menuPage = 0;
    static byte screenId = 1;
    static byte selectedIndex;
    static Dialog dialog = new Dialog();
    // Pairs of colours per bar: the top stripe first, then the bottom line
    static final int[] colors = {3341920, 3713792, 15010563, 8454144, 43263, 1606845};

    void processTurn() {
        // A choice of 1 closes the dialog without buying or selling anything.
        if (dialog.choice == 1) {
            dialog.visible = false;
            return;
        }
        switch (screenId) {
            case 1:
                spend(equipDefs[mapData[selectedIndex]].price);
                board.add(mapData[selectedIndex]);
                break;
            case 2:
                spend(items[buffer[selectedIndex]].price);
                // Item ids 10 and 11 are never added themselves: each buys 30 units of item 3 or
                // item 7.
                if (buffer[selectedIndex] == 10) {
                    for (int i = 0; i < 30; i++) {
                        bag.add((byte) 3);
                    }
                } else if (buffer[selectedIndex] == 11) {
                    for (int i2 = 0; i2 < 30; i2++) {
                        bag.add((byte) 7);
                    }
                } else {
                    bag.add(buffer[selectedIndex]);
                }
                break;
            case 3:
                // Selling returns a fifth of the price
                addGold(equipDefs[board.slots[selectedIndex]].price / 5);
                board.remove(board.slots[selectedIndex]);
                break;
            case 4:
                // Integer division, so a price of 12 returns 2 and any price under 5 returns
                // nothing.
                addGold(items[bag.slots[selectedIndex]].price / 5);
                bag.remove(bag.slots[selectedIndex]);
                break;
        }
        dialog.visible = false;
    }

    static void addGold(int amount) {
        // score is a short, so the sum wraps: 32767 + 1 stores -32768.
        score = (short) (score + amount);
    }

    void spend(int amount) {
        // Nothing here checks canAfford, so the result can go negative.
        score = (short) (score - amount);
    }

    boolean canAfford(int amount) {
        return score >= amount;
    }

    // Inserts the sprite so that the slots stay sorted by ascending order value
    static void enqueue(Sprite sprite) {
        // Callers must keep queueSize below 6, the length of activeSlots.
        if (queueSize == 0) {
            activeSlots[queueSize] = sprite;
            queueSize = (byte) (queueSize + 1);
            return;
        }
        for (int i = 0; i < queueSize; i++) {
            // The comparison is strict, so a sprite goes after any that share its order value.
            if (activeSlots[i].order > sprite.order) {
                // Shifting from the end backwards moves each slot before it is overwritten.
                for (int j = queueSize; j > i; j--) {
                    activeSlots[j] = activeSlots[j - 1];
                }
                activeSlots[i] = sprite;
                queueSize = (byte) (queueSize + 1);
                return;
            }
        }
        activeSlots[queueSize] = sprite;
        queueSize = (byte) (queueSize + 1);
    }

    void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16769638);
        graphics.fillRect(x, y, 16, 16);
        graphics.setColor(12679230);
        // drawRect covers width + 1 pixels, so the outline reaches one pixel past the fill.
        graphics.drawRect(x, y, 16, 16);
    }

    void drawHighlight(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16769638);
        graphics.fillRect(x, y, 20, 20);
        graphics.setColor(0);
        graphics.drawRect(x, y, 20, 20);
    }

    void drawBar(Graphics graphics, int colorIndex, int x, int y) {
        // colorIndex must be 0 to 2, since there are three colour pairs.
        graphics.setColor(colors[colorIndex * 2]);
        graphics.fillRect(x, y, 72, 2);
        graphics.setColor(colors[(colorIndex * 2) + 1]);
        graphics.fillRect(x, y + 2, 72, 1);
    }

    static void resetState() {
        for (int i = 0; i < count; i++) {
            // count must not exceed 3, the length of heroes.
            heroes[i].stats[0] = heroes[i].baseValue;
        }
        gameState = (byte) 1;
        busy = (byte) 0;
    }

    public static void saveByte(byte value, String name) {
        try {
            byte[] data = {value};
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The single byte lives in record 1, the id the first addRecord gets in a new store.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte loadByte(String name) {
        byte value = 0;
        try {
            // Passing true creates an empty store, so a missing name or any failure yields 0.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                value = store.getRecord(1)[0];
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    static void drawPanels(Graphics graphics) {
        manSprite.draw(graphics, 6, 4, 232, 36, false);
        manSprite.draw(graphics, 7, 316, 232, 40, false);
    }

}
