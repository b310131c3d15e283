/**
 * Text and table constants that GameState implements (plain game data).
 */
public interface DigitFont {

    /** Loading hints ("小提示："). */
    public static final String[] tips = {
            "左软键打开菜单",
            "靠近人物按确认键对话",
            "记得及时保存游戏"
    };

    /** Scene id -> name shown as "即将进入：". */
    public static final String[] destinations = {
            "场景0", "场景1", "场景2", "场景3", "场景4", "场景5", "场景6", "场景7",
            "场景8", "场景9", "场景10", "场景11", "场景12", "场景13", "场景14", "场景15",
            "场景16", "场景17", "场景18", "场景19", "场景20", "场景21", "场景22", "场景23",
            "场景24", "场景25", "场景26", "场景27", "场景28", "场景29", "场景30", "场景31",
            "场景32", "场景33", "场景34", "场景35", "场景36", "场景37", "场景38", "场景39",
            "场景40", "场景41", "场景42", "场景43", "场景44", "场景45", "场景46", "场景47"
    };

    /**
     * Purchase prompts: [0..4] the five services of the status menu, [1] also the pause-menu
     * purchase and the spirit unlocks, [6] the story gate of script op 48.
     */
    public static final String[] fonts = {
            "购买服务一？",
            "购买此项服务？",
            "购买服务三？",
            "购买双倍经验？",
            "购买特别服务？",
            "购买服务？",
            "购买后续剧情？"
    };

    /** Scene id -> enemy ids of its random battles. */
    public static final byte[][] enemyTable = {
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}
    };

    /** Map shop box: 0 buy, 1 sell. */
    public static final String[] tradeOptions = {"买入", "卖出"};

    /** Element of each crystal. */
    public static final String[] elementNames = {"火", "水", "风", "土", "雷"};

    /** Status screen rows: 0-4 services (3 double, 4 limit), 5 shop. */
    public static final String[] optionNames = {"服务一", "服务二", "服务三", "双倍经验", "特别服务", "商店"};

    public static final String[] optionTexts = {
            "服务一",
            "服务二",
            "服务三",
            "战斗获得双倍经验",
            "开通特别服务",
            "购买装备和物品"
    };

    /** Spirit names ("派出" + name + "精灵参与战斗"). */
    public static final String[] slotNames = {"火", "土", "水"};

    /** Filled equipment slot box: 0 replace, 1 remove. */
    public static final String[] slotFilledText = {"替换", "卸下"};

    /** Shop confirm box: 0 confirm, 1 cancel. */
    public static final String[] dialogStyle = {"确认", "取消"};

    /**
     * Glyph widths of /num.anim: [0..9] digits (frames 0-9, 10-19), [10] glyph 31, [11] glyphs 30/32.
     * Every digit and sign glyph is 7 pixels wide; /num.anim must use the same widths.
     */
    public static final int[] widths = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};

    /** Glyph widths of /num.anim: [0..9] frames 20-29, [10] glyph 33; all 7 pixels, as in /num.anim. */
    public static final int[] altWidths = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
}
