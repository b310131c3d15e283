/**
 * Shop tables and UI frame ids that GameState implements (plain game data).
 */
public interface GameData {

    /** Equipment ids of the menu shop: one of each group (weapons of the three classes, armour slots 1-4). */
    public static final byte[] shopEquipIds = {0, 10, 20, 30, 40, 50, 60};

    /** Item ids of the menu shop (10, 11 = bundles of 30 of items 3, 7). */
    public static final byte[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    /** Map shop (script op 14) -> equipment ids. */
    public static final byte[][] mapShopEquipIds = {shopEquipIds};

    /** Map shop (script op 14) -> item ids. */
    public static final byte[][] mapShopItemIds = {shopItemIds};

    /** Purchase code of each service. */
    public static final byte[] iconIds = {1, 2, 3, 4, 5};

    /** /rightmenu.png frame of each spirit portrait. */
    public static final byte[] portraitFrames = {46, 47, 48};

    /** /rightmenu.png frame of each member's head. */
    public static final byte[] headFrames = {52, 53, 54};

    /** Colour pair of each bar. */
    public static final byte[] barFrames = {0, 1, 2};

    /** /rightmenu.png frames of the six status tabs. */
    public static final byte[] tabIcons = {17, 18, 19, 20, 21, 22};

    /** /rightmenu.png frames of the two shop tabs. */
    public static final byte[] tabSpriteIds = {23, 25};

    /** Pause menu rows (row 3 gets "开" / "关" appended). */
    public static final String[] menuItems = {"继续游戏", "保存游戏", "读取游戏", "声音", "购买", "商店", "返回标题"};
}
