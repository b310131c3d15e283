import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏主界面类
 */


public final class GameState extends Canvas implements Runnable, DigitFont, GameData {

    static Sprite[] sprites;

    static Unit[] enemyGroups;
    static Vector messages = new Vector();

    static Vector effects2 = new Vector();

    static Item[] items;
    static Equip[] equipDefs;
    static Skill[] skills;

    static BattleMenu battleMenu;
    static byte menuIndex = 0;
    static byte menuOffset = 0;
    /**
     * heroes, heroUnits and gauges each hold three entries, matching the three names in heroNames.
     */
    static Hero[] heroes = new Hero[3];
    static Unit[] heroUnits = new Unit[3];
    static byte selectedIndex2 = -1;

    static Inventory sound;
    static Inventory menu;
    static Particle[] particles = new Particle[5];
    static Gauge[] gauges = new Gauge[3];
    public static final String[] heroNames = {"蕾莉", "鲁克", "亨特"};
    /**
     * Parallel to heroNames, one entry per hero.
     */
    public static final int[] heroOrder = {1, 3, 2};
    public static Scene scene;
    public static Animator animator;
    public static Image[] iconImages;
    public static Image[] images = new Image[4];
    public static byte[] mapFlags;
    public static byte[] eventFlags;
    public static Npc[] npcs;
    public static int capacity = 200;
    static Sprite[] activeSlots = new Sprite[6];
    static byte slotCount = 0;
    static boolean paused;
    public byte cursor;
    public boolean showHud = false;
    public boolean showHelp = false;

    public static byte charsPerLine;             // 每行文字数量
    public static String[] menuLabels = {"简介", "操作", "关于"};
    public static String[] helpTexts = {"欧亚大陆是一个剑于魔法的世界，在百年前，人类法师汇集自然的力量铸造成五色水晶，分别置于五大神殿之中，保证了大陆的风调雨顺，五大神殿也成为魔法师修习功课的地方，每年都有一些人前往神殿参拜。故事也就是由这五色水晶开始。",
        "方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n导航中键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
        "公司名称：示例公司  \n客服电话：000-0000000\n产品开发：样例工作室"};
    public String[] labels2;
    public String[] descriptions;
    public Image background;
    public Image backgroundImg;
    public Image bgImage;
    public Image overlayImage;

    public static MapLayer[] levels;
    static BattleMenu manSprite;
    static byte cursorX = -1;
    static byte cursorY = -1;
    static byte dirX;
    static byte animTick2;
    static byte dirFlag;
    public static byte playerX;
    public static byte playerY;
    public static byte targetId;
    public static String saveData;

    public static String infoText;
    public static String playerTitle;
    static byte targetX;
    static byte targetY;
    static byte targetZ;
    public static boolean pauseFlag;
    public static byte busy;
    byte cursorRow;
    static byte tick2;
    public static byte count;
    static byte level;
    public static short[] flags = new short[32];

    public static byte[] costs = {5, 125, 125, 120, 120, 20, 125, 11, 10, 5, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};
    public static byte gold;
    public static byte actionCount;
    public static byte stageNumber;
    public static byte level2;
    public static boolean[] switches = new boolean[200];
    public static byte[] inventory = new byte[32];
    public static byte[] partyIds = new byte[6];
    static boolean musicOn = true;
    public static short score;
    public static byte[] unlocked = new byte[14];
    public static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    static byte fadeLevel;
    static byte fontSize;
    public byte focusIndex;
    public byte enemyIndex;

    public boolean blinkOn;
    public boolean redrawNeeded = true;
    public int[] keyCodes = {24490, 34986, 24507, 35003};
    public final static Font bigFont = Font.getFont(64, 0, 8);
    public static int fontHeight = bigFont.getHeight();
    public static int boxY = 122;
    public static int boxHeight = 150;
    public static boolean soundOn;

    public boolean keyFire;
    public boolean keyUp;
    public static GameState instance;           // 单例引用
    boolean firstRun = true;
    byte chosenIndex;
    boolean loaded;
    boolean pendingWarp;
    boolean doneFlag;
    byte modeA;
    byte modeB;
    byte gridIndex;
    byte actionCode = 0;

    public static final byte[] skillKinds = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};

    public static final byte[] skillCosts = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};

    public static final byte[] skillBonus = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int[] expTable = {19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};


    public static final int[] codes = {252316175, 336531225, 270082846, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    public static final short[] maxHp = {4, 8, 12, 20, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
    public static final short[] maxMp = {620, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};


    public static final short[] expNeed = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    public static byte[] choices = {0, 0, 0};

    public static final int[] palette = {13369344, 52224, 204};
    private byte[][] gridCells;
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

    static BattleMenu battleImage;
    public static byte hintIndex;
    String titleLine;
    String subtitleLine;
    public static byte fadeLevel2;

    static byte fxPhase;
    static byte fxIndex;
    static Sprite focusSprite;
    public TimeZone timeZone;
    public Calendar calendar;
    /**
     * Three save slots; levelIds and saveLabels are sized to match.
     */
    public static final String[] saveNames = {"ShengYuRMS1", "ShengYuRMS2", "ShengYuRMS3"};

    byte[] levelIds = new byte[3];
    String[] saveLabels = new String[3];

    /**
     * -1000 marks "no value"; command 10 restores it on every call.
     */
    public static int noValue = -1000;

    public static boolean keyHandled;

    public static byte gameState;

    public static byte introFrame;
    public static Random random = new Random();
    public static byte rank;
    byte maxLevel = 5;
    short[] rarity = {1, 3, 2, 2, 3};
    short bonusScore = 0;

    Animator[] actions;
    static long lastRenderTime;
    public static int maxInventory = 15;
    public static int maxParty = 4;
    Image buttonImg;
    boolean dialogOpen = false;
    byte menuPage = 0;
    static boolean active = true;
    static byte keyDepth;
    static byte modeFlag = 0;
    static byte spriteDir = 0;
    static byte spriteFrame = 0;
    static byte spriteAnim = 0;
    static byte spriteLock = -1;
    static byte spriteAlt = -1;
    static byte spriteExtra = 0;
    static byte animTick;
    static TextBox dialog = new TextBox();
    static boolean isBusy = false;
    int scrollPos = 0;

    int[] frameIdsA = {211, 204, 161, 204, 138, 204, 138, 204, 138, 204, 138, 204, 163, 211, 138, 211, 138, 208, 138, 204, 222, 210, 222, 213, 222, 215, 222, 216};
    int[] frameRectsA = {2, 1, 72, 45, 73, 0, 82, 46, 155, 0, 98, 46, 257, 0, 102, 46, 149, 49, 104, 45, 259, 49, 91, 45, 0, 122, 82, 52, 82, 122, 88, 52, 175, 103, 97, 68, 276, 94, 88, 73, 1, 183, 75, 53, 79, 183, 80, 56, 159, 184, 115, 57, 274, 184, 116, 57};
    int[] frameIdsB = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] frameRectsB = {0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41};
    int[] frameIdsC = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] frameRectsC = {0, 2, 34, 44, 34, 0, 35, 46, 69, 1, 44, 45, 113, 7, 44, 39, 157, 7, 38, 39};
    int[] frameIdsD = {34, 204, 94, 204, 94, 204, 94, 204, 94, 204};
    int[] frameRectsD = {0, 17, 34, 49, 34, 10, 47, 56, 81, 0, 62, 66, 143, 22, 61, 44, 204, 22, 56, 44};
    int[] frameIdsE = {24, 204, 64, 204, 64, 204};
    int[] frameRectsE = {0, 3, 44, 34, 44, 1, 59, 32, 104, 1, 66, 31};
    int[] frameIdsF = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
    int[] frameRectsF = {0, 22, 43, 50, 43, 1, 45, 67, 88, 11, 62, 61, 150, 24, 61, 48, 211, 29, 58, 43};
    int[] frameIdsG = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
    int[] frameRectsG = {0, 13, 46, 46, 46, 5, 42, 54, 88, 1, 57, 64, 145, 4, 60, 61, 205, 10, 63, 55};
    Image[] frames = new Image[6];
    int frameIndex = 0;

    int[] barIds = {50, 206, 50, 206, 50, 206, 50, 206};
    int[] barRects = {0, 0, 71, 160, 71, 0, 82, 160, 153, 0, 63, 160, 216, 0, 55, 160};
    int lastFrame = -1;
    public static boolean hasInput = true;
    static Player[] players = new Player[2];
    static InputStream dataStream;
    static int currentPlayer = 0;

    static byte screenIdDefault = 1;
    static byte subMode = 0;
    static byte selectedIndex;
    byte zoneId = 0;
    byte[] offsets = {0, 1, 2, 3, 4};
    byte currentHero;
    byte activeHero;
    byte[] altIcons;
    byte[] altLevels;
    static Image goodsImage;
    static Image numberImage;
    static byte digitWidth = 5;

    static byte digitHeight = 7;
    static Image skillImage;

    public static String lastText = "";
    public static int screenX;
    public static int screenY;
    public static byte activeRole;
    public static int clipX = 0;
    public static int clipY = 0;
    /**
     * 320 by 240 matches the screen size passed to every BattleMenu here.
     */
    public static int clipWidth = 320;
    public static int clipHeight = 240;
    byte bankA;
    byte altCount;
    byte marginT;
    byte lastSlot;
    static boolean debug = false;
    static String lastPath;
    static byte pendingMode;
    static TextBox messageBox = new TextBox();
    static Overlay battleScene = new Overlay();
    static final int[] themeColors = {3341920, 3713792, 15010563, 8454144, 43263, 1606845};

    public GameState() {
        setFullScreenMode(true);
        loadManSprite();
        // instance is assigned before the thread is started at the end of the constructor.
        // Everything written here is therefore visible to run() when it begins.
        instance = this;
        loadMusic();

        // A CJK glyph width of 0 would divide by zero, so the fallback is 12 characters per line.
        // With a 16-pixel glyph, 290 / 16 gives 18.
        if (bigFont.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (290 / bigFont.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }

        // 创建地图层的离屏缓冲
        MapLayer.layerImage = Image.createImage(MapLayer.width, MapLayer.height);
        MapLayer.layerGraphics = MapLayer.layerImage.getGraphics();
        gameState = 12;
        // 296 is the wrap width in pixels used with bigFont.
        descriptions = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 296, bigFont, '\n');
        background = loadImage("/l0.png");
        createSummary();
        // The render thread starts last, after the map buffer, the wrapped text and the background
        // image exist.
        new Thread(this).start();
    }

    public void loadManSprite() {
        try {
            // An IOException here is ignored. manSprite then stays as it was, or keeps only the
            // layers loaded before the failure. Layers 0 to 5 are loaded in order.
            manSprite = new BattleMenu(0, getClass().getResourceAsStream("/man.png"), 320, 240);
            for (int i = 0; i < 6; i++) {
                manSprite.loadLayer(i);
            }
        } catch (IOException ex) {
        }
    }

    public void enterScene(byte sceneIndex) {
        gameState = 14;
        chosenIndex = sceneIndex;
        // tips.length must fit in a byte for this cast.
        hintIndex = Battle.randomBelow((byte) DigitFont.tips.length);
        titleLine = new StringBuffer().append("即将进入：").append(DigitFont.destinations[chosenIndex]).toString();
        subtitleLine = new StringBuffer().append("小提示：").append(DigitFont.tips[hintIndex]).toString();
        enemyIndex = 0;
        focusIndex = 0;
        fadeLevel2 = 0;
        // Shared resources load only once. firstRun is cleared even when loading threw, so a
        // failed load is not retried on later scene entries.
        if (firstRun) {
            try {
                goodsImage = Image.createImage("/goods.png");
                numberImage = Image.createImage("/number.png");
                skillImage = Image.createImage("/skill.png");
                // Fills images[0..2] only; images[3] is set elsewhere and cleared by command 0.
                for (int i = 0; i < 3; i++) {
                    images[i] = Image.createImage(new StringBuffer().append("/r").append(i).append(".png").toString());
                }
                loadItems();
                loadEquips();
                loadSkills();
                initSkillSlots();
                loadEnemies();
                Battle.loadActionScript();
                loadRoles();
                initHeroes();
                saveData = "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            firstRun = false;
        }
    }

    public void handleCommand(byte stage, byte command) {
        try {
            // Commands are handled one per call and are meant to run in ascending order. Case 2
            // builds levels[0], which cases 4 and 6 read for the layer image names. Case 8 then
            // needs both layers from 4 and 6. Any other command value returns without effect.
            switch (command) {
                case 0: {
                    // Drops both map layers and images[3] before the next stage's resources are
                    // loaded.
                    stageNumber = stage;
                    selectedIndex2 = -1;
                    MapLayer.topLayer = null;
                    MapLayer.bottomLayer = null;
                    images[3] = null;
                    disableInput();
                    return;
                }
                case 2: {
                    InputStream inputStream = getClass().getResourceAsStream(new StringBuffer().append("/m").append(stage).append(".map").toString());
                    // Position and target are reset to -1 before the new map is read.
                    playerX = (byte) -1;
                    playerY = (byte) -1;
                    targetId = (byte) -1;
                    levels = new MapLayer[1];
                    levels[0] = new MapLayer();
                    levels[0].load(inputStream, stage);
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 4: {
                    InputStream inputStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(levels[0].backgroundName).append(".png").toString());
                    MapLayer.topLayer = new BattleMenu(0, inputStream, 320, 240);
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 6: {
                    InputStream inputStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(levels[0].foregroundName).append(".png").toString());
                    MapLayer.bottomLayer = new BattleMenu(0, inputStream, 320, 240);
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 8: {
                    refreshMaps(0);
                    // Per-map counters and targets are reset once both layers are ready.
                    gold = 0;
                    actionCount = 0;
                    busy = 0;
                    cursorRow = -1;
                    tick2 = -1;
                    level = -1;
                    targetX = -1;
                    targetY = -1;
                    targetZ = -1;
                    pauseFlag = true;
                    cursor = 1;
                    cursorRow = -1;
                    return;
                }
                // Three restore paths in priority order: loaded wins over pendingWarp, which wins
                // over doneFlag. All three flags are cleared afterwards, so the next call with
                // command 10 does nothing unless one of them is set again.
                case 10: {
                    if (loaded) {
                        initGame();
                    } else if (pendingWarp) {
                        dirX = -1;
                        animTick2 = -1;
                        cursorX = modeA;
                        cursorY = modeB;
                        // Map tiles are 16 pixels square, so shifting the tile coordinate left by
                        // 4 gives its pixel position; tile 5 becomes pixel 80.
                        levels[0].pixelX = cursorX << 4;
                        levels[0].pixelY = cursorY << 4;
                        dirFlag = gridIndex;
                    } else if (doneFlag) {
                        // This path writes the same tile coordinates into the cursor,
                        // dirX/animTick2 and the layer's tile fields. The pendingWarp path above
                        // leaves tileX/tileY untouched and sets dirX/animTick2 to -1 instead.
                        MapLayer layer = (levels[0]);
                        byte mode = modeA;
                        cursorX = mode;
                        dirX = mode;
                        layer.tileX = mode;
                        MapLayer layer2 = (levels[0]);
                        byte mode2 = modeB;
                        cursorY = mode2;
                        animTick2 = mode2;
                        layer2.tileY = mode2;
                        levels[0].pixelX = cursorX << 4;
                        levels[0].pixelY = cursorY << 4;
                        dirFlag = gridIndex;
                    }
                    noValue = -1000;
                    loaded = false;
                    pendingWarp = false;
                    doneFlag = false;
                    return;
                }
                default: {
                    return;
                }
            }
        } catch (Throwable ex) {
            // Every failure inside a command, including a missing resource stream, leaves through
            // this rethrow rather than being swallowed.
            throw rethrow$(ex);
        }
    }

    public void refreshMaps(int index) {
        // Both layers are cleared before either is flushed. Both must already be loaded by
        // commands 4 and 6, or this throws a NullPointerException.
        MapLayer.topLayer.clear();
        MapLayer.bottomLayer.clear();
        MapLayer.topLayer.flush();
        MapLayer.bottomLayer.flush();
    }

    void tickFrame() {
        actionCode++;
        // The animator advances on every fourth call; with actionCode starting at 0 it updates on
        // calls 4, 8, 12 and so on.
        if (actionCode == 4) {
            animator.update();
            actionCode = 0;
        }
    }

    void resetState2() {
        busy = 0;
        destroyRightMenu();
    }
}
