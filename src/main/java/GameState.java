/*
 * Runs a tile-map role-playing game on one full-screen Canvas. Its thread, started in the
 * constructor, plays an intro and then loops: each frame passes pendingKey to handleKey and
 * repaints through waitFrame. gameState picks what paint draws and how keys act, and on the map
 * mapMode also picks walking, pause menu, main menu, shop or a confirm box. checkScripts matches
 * the scripts of mapLayers[0] after tile steps, and runScript steps them, pausing on text, popups,
 * battles and scene changes until a key resumes it. Party, bag, crystal, spirit and switch state
 * is shared static data that saveSlot and loadSlot copy to and from record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主界面类
 */


public final class GameState extends Canvas implements Runnable, DigitFont, GameData {

    /**
     * Map objects searched by type in runObjectType and findObject, and by index in script op 42;
     * only those added to shownSprites are painted.
     */
    static Sprite[] sprites;

    static Unit[] enemyGroups;
    /**
     * Sprites painted by paintObjects. createObject and runObjectType add to it, removeObject and
     * stopObjectType take out, and reset stops then empties it.
     */
    static Vector shownSprites = new Vector();

    /**
     * Units painted by paintUnits. A unit the player steps on leaves this list for takenUnits, and
     * respawnUnits adds it back later.
     */
    static Vector shownUnits = new Vector();

    /**
     * Item definitions read from /item.bin by loadItems; itemBag ids, shopItems entries and
     * applyItem all index into it.
     */
    static Item[] items;
    /**
     * Equipment definitions read from /equip.bin by loadEquips. equipBag ids, shop ids, candidate
     * ids and equipId all index into it.
     */
    static Equip[] equipDefs;
    /**
     * Skill definitions read from /skill.bin. Hero skill ids and slot skill ids below 100 index
     * into it, and 100 marks an empty row.
     */
    static Skill[] skills;

    /**
     * Sprite sheet from /rightmenu.png behind every menu frame. createRightMenu builds it and
     * destroyRightMenu drops it, so every menu drawing method needs it to exist first.
     */
    static BattleMenu battleMenu;
    /**
     * Reloaded from the "double" record by loadSettings and handleSelect, and also kept in each
     * save slot next to phase.
     */
    static byte bonusFlag = 0;
    /**
     * Reloaded from the "limit" record in the same places as bonusFlag, and saved right after it.
     */
    static byte phase = 0;
    /**
     * slots, takenUnits and heroes each hold three entries, matching the three names in heroNames.
     */
    static Slot[] slots = new Slot[3];
    /**
     * Holds up to three units taken off the map by paintUnits. respawnUnits puts entries 0 through
     * lastTakenUnit back into shownUnits, then resets lastTakenUnit to -1.
     */
    static Unit[] takenUnits = new Unit[3];
    static byte lastTakenUnit = -1;

    /**
     * Consumables, created with capacity 14 by loadItems. Its ids index items, and each entry
     * keeps a count in amounts.
     */
    static Inventory itemBag;
    /**
     * Equipment bag, created with capacity 98 and equipMode set by loadEquips. Negative ids are
     * skipped when drawn or picked.
     */
    static Inventory equipBag;
    /**
     * Five crystals, one per element, created by initSkillSlots. owned, level and exp are saved;
     * screens 2 and 101 list the owned ones first through crystalOrder.
     */
    static Effect[] effects = new Effect[5];
    /**
     * Party members created by loadRoles; partySize says how many from index 0 are active in menus
     * and healing.
     */
    static Hero[] heroes = new Hero[3];
    public static final String[] heroNames = {"蕾莉", "鲁克", "亨特"};
    /**
     * classIds[i] is hero i's class. Weapons (Equip.slot 0) with a nonzero heroClass are limited
     * to the matching hero in buildCandidates, drawHeroDetails and handleSelect.
     */
    public static final int[] classIds = {1, 3, 2};
    /**
     * Animation data from /mainRole.anim, loaded in loadRoles along with the player image.
     */
    public static AnimData scene;
    /**
     * Player animation. Walk keys play clip 2 up, 1 left, 3 right and 0 down; idle frames play 6,
     * 4, 5 and 7 for facing 0, 2, 4 and 6.
     */
    public static AnimSprite animator;
    public static Image[] iconImages;
    /**
     * Entries 0 to 2 are loaded in enterScene from /r0.png to /r2.png. Script op 6 loads any
     * missing one, and handleCommand step 0 clears entry 3.
     */
    public static Image[] portraits = new Image[4];
    /**
     * Equipment ids the shop's buy screen lists; pause-menu entry 5, handleSelect option 5 and
     * script op 14 each set it together with shopItems.
     */
    public static byte[] shopEquips;
    public static byte[] shopItems;
    /**
     * One CharStats per record of /enemy.bin, each loaded and then init'ed by loadEnemies.
     */
    public static CharStats[] enemyTemplates;
    /**
     * Target frame length in ms for the main loop; run rewrites it every frame from gameState and
     * mapMode before calling waitFrame.
     */
    public static int frameDelay = 200;
    /**
     * Kept sorted by ascending Sprite.order by enqueue; queueSize counts the filled front entries
     * and reset nulls them and sets it to 0.
     */
    static Sprite[] spriteQueue = new Sprite[6];
    static byte queueSize = 0;
    /**
     * Set by FIRE on the map so the next checkScripts scans even though the player tile has not
     * changed; cleared again on every walking key press.
     */
    static boolean rescanScripts;
    public byte cursor;
    public boolean showHud = false;
    public boolean showHelp = false;

    public static byte charsPerLine;             // 每行文字数量
    public static String[] menuLabels = {"简介", "操作", "关于"};
    public static String[] helpTexts = {"欧亚大陆是一个剑于魔法的世界，在百年前，人类法师汇集自然的力量铸造成五色水晶，分别置于五大神殿之中，保证了大陆的风调雨顺，五大神殿也成为魔法师修习功课的地方，每年都有一些人前往神殿参拜。故事也就是由这五色水晶开始。",
        "方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n导航中键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
        "公司名称：示例公司  \n客服电话：000-0000000\n产品开发：样例工作室"};
    /**
     * Current help page wrapped to 121 px, drawn by drawHelp and scrolled by helpScroll. Leaving
     * help with -7 sets it to null.
     */
    public String[] helpLines;
    /**
     * Download-error message wrapped once in the constructor and drawn line by line by drawError.
     */
    public String[] errorLines;
    /**
     * Splash image /l0.png at start, /l1.png later in the intro, and the title picture /m.png
     * after restartGame. The first map key press sets it to null.
     */
    public Image background;
    /**
     * Title menu strip from /i.png; paint state 11 shows one 16-px row of it picked by
     * titleCursor.
     */
    public Image backgroundImg;
    public Image bgImage;
    public Image icon;

    /**
     * Only index 0 is ever built (handleCommand step 2). It holds the cells, scripts, texts and
     * the scroll position the player moves through.
     */
    public static MapLayer[] mapLayers;
    /**
     * Sheet from /man.png with all six layers loaded up front. drawPanels draws its frames 6 and 7
     * into the bottom corners.
     */
    static BattleMenu manSprite;
    /**
     * Tile under the player, or -1 before any map. updateMapState sets it only when both pixel
     * coordinates sit on a 16-px boundary.
     */
    static byte playerTileX = -1;
    static byte playerTileY = -1;
    /**
     * Tile at the last script scan. Setting both to -1, as handleCommand step 10 does for new
     * games and warps, forces the next checkScripts to scan.
     */
    static byte lastTileX;
    static byte lastTileY;
    /**
     * 0 up, 2 down, 4 left, 6 right, as the walk keys set it; the idle animation and condition
     * type 6 both rely on these four values.
     */
    static byte facing;
    /**
     * Player tile at the moment FIRE was pressed, or -1 when nothing is pending; condition types 3
     * and 6 compare against it.
     */
    public static byte actionTileX;
    public static byte actionTileY;
    /**
     * Set to -1 on map load and before each script runs; condition type 5 requires it to equal
     * condX.
     */
    public static byte targetId;
    /**
     * Quest text in "title-body" form taken from map text by op 19. It is saved as the second
     * record of a save slot and split again by loadSlot.
     */
    public static String questText;

    /**
     * Parts of questText before and after the first '-'; drawHeader shows nothing while questTitle
     * is null.
     */
    public static String questTitle;
    public static String questBody;
    static byte targetX;
    static byte targetY;
    static byte targetZ;
    /**
     * True right after a map finishes loading; condition type 1 requires it. checkScripts clears
     * it once a scan runs to the end without a pause, and op 45 sets it directly.
     */
    public static boolean mapEntered;
    /**
     * Map sub-mode: 0 walking, 1 pause menu, 2 main menu, 3 shop, 4 the battleScene box.
     * renderState and handleMapKey switch on it.
     */
    public static byte mapMode;
    /**
     * Index of the script being run, or -1 while walking freely; handleMapKey and checkScripts
     * both branch on its sign.
     */
    byte scriptIndex;
    /**
     * Current action within the running script; it stays on a pausing action so the key handler
     * can read that action's type.
     */
    static byte scriptStep;
    /**
     * Number of active heroes, counting from heroes[0]. resetGame sets 1, initHero sets 2 or 3,
     * initGame sets 3, and saves keep it.
     */
    public static byte partySize;
    /**
     * Page of the text shown by a type-6 action; runScript resets it to 0 on every step.
     */
    static byte textPage;
    /**
     * Script variables. updateLevelStats uses the ten entries from characterId * 10, with the
     * level first. Op 17 adds to any entry, and id 99 writes entry 31.
     */
    public static short[] scriptVars = new short[32];

    public static byte[] costs = {5, 125, 125, 120, 120, 20, 125, 11, 10, 5, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};
    /**
     * Highlighted row 0..6 of the pause menu drawn by paintMenu; UP and DOWN wrap it.
     */
    public static byte pauseCursor;
    /**
     * First help line shown; drawHelp still clamps it so the last page is full.
     */
    public static byte helpScroll;
    /**
     * Map id given to handleCommand step 0. rollEnemies and stageDifficulty read it, and saveSlot
     * stores it as the first byte.
     */
    public static byte stageNumber;
    /**
     * Title menu row 0..4: new game, load, sound, help, quit, wrapping both ways.
     */
    public static byte titleCursor;
    /**
     * Event flags, written by op 2 and tested by condition type 4, both at (row << 7) + column.
     * Saves store them as one byte each.
     */
    public static boolean[] switches = new boolean[200];
    public static byte[] inventory = new byte[32];
    public static byte[] partyIds = new byte[6];
    static boolean musicOn = true;
    /**
     * Money. Saved as gold / 100 and gold % 100 and rebuilt as hi * 100 + lo; 1234 is stored as 12
     * and 34.
     */
    public static short gold;
    /**
     * Flags that op 20 sets to 1 by index.
     */
    public static byte[] unlocked = new byte[14];
    /**
     * updateLevelStats reads entries level - 1 and level as growth factors. Levels are capped at
     * 20, so index 20 is the largest read.
     */
    public static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    /**
     * Popup position taken from ops 4 and 5 together with popupRequest or choiceRequest.
     */
    static byte popupX;
    static byte popupY;
    /**
     * Counts paints inside drawLoading; at 2 it advances loadProgress and restarts.
     */
    public byte loadTick;
    /**
     * Loading bar step 0..12; each step is 10 px of the 120-px bar, and 12 ends loading.
     */
    public byte loadProgress;

    /**
     * Toggled every 100 ms by the extra run thread while gameState is 14.
     */
    public boolean blinkOn;
    public boolean redrawNeeded = true;
    public int[] keyCodes = {24490, 34986, 24507, 35003};
    public final static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Text line height used by the help, error and message layouts.
     */
    public static int fontHeight = font.getHeight();
    public static int boxY = 122;
    public static int boxHeight = 150;
    /**
     * Music plays only while set. The state 20 prompt chooses it first, and pause-menu entry 3 and
     * state 16 flip it.
     */
    public static boolean soundOn;

    /**
     * Set by the first run call. A run call after that (from the encounter methods) only blinks
     * during loading and then returns.
     */
    public boolean mainLoopStarted;
    /**
     * Set by quitting from the title or the pause box; the main loop then ends and the MIDlet is
     * destroyed.
     */
    public boolean quitRequested;
    public static GameState instance;           // 单例引用
    /**
     * enterScene loads bags, tables, heroes and images only while this is true, then clears it
     * even if loading threw.
     */
    boolean firstRun = true;
    /**
     * Scene index given to every handleCommand step during loading.
     */
    byte loadingStage;
    /**
     * Chooses how handleCommand step 10 places the player: newGame runs initGame, pendingWarp uses
     * the warp target, saveLoaded uses the saved tile.
     */
    boolean newGame;
    boolean pendingWarp;
    boolean saveLoaded;
    /**
     * Tile and facing for step 10, written by script op 0 for a warp or by loadSlot from the first
     * record.
     */
    byte startX;
    byte startY;
    byte startFacing;
    /**
     * Frames spent walking; tickFrame advances animator on every fourth call and the idle branch
     * of handleKey sets it back to 0.
     */
    byte walkTick = 0;

    public static final byte[] skillKinds = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};

    public static final byte[] skillCosts = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};

    public static final byte[] skillBonus = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int[] expTable = {19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};


    public static final int[] codes = {252316175, 336531225, 270082846, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    public static final short[] maxHp = {4, 8, 12, 20, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
    public static final short[] maxMp = {620, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};


    /**
     * Indexed by level in script op 17: for level 3 it gives 62.
     */
    public static final short[] expNeed = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    public static byte[] choices = {0, 0, 0};

    public static final int[] palette = {13369344, 52224, 204};
    /**
     * Per-cell shape size for the wipe, gridColumns by gridRows, built by startWipe and stepped by
     * paintTransition.
     */
    private byte[][] gridCells;
    private byte cellWidth = 16;
    private byte cellHeight = 16;
    private short gridColumns;
    private short gridRows;
    /**
     * False while a wipe runs. paintTransition sets it when the last column reaches its end size.
     */
    public boolean wipeDone = true;
    /**
     * Number of wipe paints so far; columns with index below it are changing.
     */
    private int wipeTick = 0;
    /**
     * True when cells start full at cellWidth and shrink to 0, false when they grow from 0 to
     * cellWidth.
     */
    private boolean wipeShrinks;
    /**
     * Columns run left to right when true, right to left from x 336 otherwise.
     */
    private boolean wipeFromLeft;

    /**
     * gameState taken once the wipe has finished and inBattle is set.
     */
    public byte stateAfterWipe = 0;
    /**
     * Set only after Battle.startBattle returns, so paintTransition does not leave the wipe while
     * the battle is still being built.
     */
    public boolean inBattle;
    /**
     * Paints in state 1 or 2 since disableInput; the third one turns input back on.
     */
    static byte inactivePaints = 0;

    static BattleMenu battleImage;
    /**
     * Index into DigitFont.tips picked at random for the loading screen.
     */
    public static byte hintIndex;
    /**
     * Loading screen heading naming the destination; subtitleLine carries the tip wrapped at 296
     * px.
     */
    String titleLine;
    String subtitleLine;
    /**
     * handleCommand command number; drawLoading passes it and then increments it on every paint.
     */
    public static byte loadStep;

    /**
     * Set by op 24 with focusDir and focusSprite, the sprite found by type.
     */
    static byte focusMode;
    static byte focusDir;
    static Sprite focusSprite;
    /**
     * Filled only by writeSaveInfo to build the date label of a save.
     */
    public TimeZone timeZone;
    public Calendar calendar;
    /**
     * Three save slots; saveLevels and saveLabels are sized to match.
     */
    public static final String[] saveNames = {"ShengYuRMS1", "ShengYuRMS2", "ShengYuRMS3"};

    /**
     * Hero level per save slot, -1 for an empty slot in the store. The list screens show a slot as
     * saved only when its level is above 0.
     */
    byte[] saveLevels = new byte[3];
    /**
     * Date label per save slot, written with writeUTF after the level byte.
     */
    String[] saveLabels = new String[3];

    /**
     * Last key code from keyPressed, or -1000 for none. handleKey reads it every frame and clears
     * it once the key is handled.
     */
    public static int pendingKey = -1000;

    /**
     * True once the key has been handled or released. While false, handleKey leaves pendingKey as
     * it is, so a held walk key acts again next frame.
     */
    public static boolean keyHandled;

    /**
     * Screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16 sound, 17
     * load list, 18 save list, 19 fail, 20 sound prompt, 30 wipe.
     */
    public static byte gameState;

    /**
     * Intro counter 0..17 used only by the first run call.
     */
    public static byte introFrame;
    public static Random random = new Random();
    /**
     * Where backing out goes: gameState for the load list (11 or 1), mapMode for the shop (0, 1 or
     * 2).
     */
    public static byte returnState;
    byte maxLevel = 5;
    short[] rarity = {1, 3, 2, 2, 3};
    short bonusScore = 0;

    /**
     * Nulled by clearButtons on scene changes and when map input starts.
     */
    AnimSprite[] actions;
    /**
     * Time of the last respawn or of the last menu paint; respawnUnits waits 15 s after it.
     */
    static long respawnTime;
    public static int maxInventory = 15;
    public static int maxParty = 4;
    /**
     * Image for state 19, loaded lazily by drawFail and nulled by restartGame.
     */
    Image failImage;
    boolean dialogOpen = false;
    /**
     * Save slot row 0..2 on the load and save lists; UP and DOWN stop at the ends.
     */
    byte saveCursor = 0;
    /**
     * False from disableInput until three paints of state 1 or 2; meanwhile keyPressed stores
     * -1000 instead of the key.
     */
    static boolean inputEnabled = true;
    /**
     * Keys currently down, counted by keyPressed and keyReleased.
     */
    static byte keysHeld;
    /**
     * Set to 1 by op 4 (popupRequest) or op 5 (choiceRequest); FIRE or -6 on that action clears
     * both and resumes the script.
     */
    static byte popupRequest = 0;
    static byte choiceRequest = 0;
    static byte screenEffect = 0;
    static byte overlayMode = 0;
    static byte cameraTarget = -1;
    static byte fadeLevel = -1;
    static byte fadeSpeed = 0;
    /**
     * Frame count 0..99. Its parity bobs the title image, the menu arrows and the image
     * reflection.
     */
    static byte frameCounter;
    /**
     * System pause box shown by pauseGame. While visible it is drawn over every state and takes
     * all keys.
     */
    static Dialog pauseBox = new Dialog();
    static boolean pauseBoxOpen = false;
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
    /**
     * Two looping MIDI players from /0.mid and /1.mid. Index 0 is played on the title and on sound
     * toggles, index 1 when a battle starts.
     */
    static Player[] players = new Player[2];
    static InputStream dataStream;
    /**
     * Index of the player last started, so stopMusic and showNotify act on it.
     */
    static int currentPlayer = 0;

    /**
     * Menu screen: 0 to 5 are top-level tabs, 11 and 12 a member's equipment and skills, and
     * larger ids sub-screens that returnToParent maps back.
     */
    static byte screenId = 1;
    /**
     * 0 while focus is on the tab row, 1 while it is inside the screen's list or grid.
     */
    static byte subMode = 0;
    /**
     * Cursor within the current list; on grid screens it counts cells left to right, seven per
     * row.
     */
    static byte selectedIndex;
    byte zoneId = 0;
    /**
     * Crystal indexes in display order, rebuilt on each paint of screen 2 or 101 with owned
     * crystals first. Cell 21 + n maps to crystalOrder[n].
     */
    byte[] crystalOrder = {0, 1, 2, 3, 4};
    /**
     * First visible row of the 7-wide equipment grid on screens 1 and 111; drawCursor offsets by
     * it.
     */
    byte firstGridRow;
    /**
     * Equipment that fits the chosen slot for screen 111, rebuilt by buildCandidates as parallel
     * id and amount arrays.
     */
    byte candidateCount;
    byte[] candidateIds;
    byte[] candidateAmounts;
    /**
     * Icon sheet of 12-px cells, 20 per row, used by drawItemIcon.
     */
    static Image goodsImage;
    /**
     * Strip of ten digit cells drawn by drawDigit.
     */
    static Image digitImage;
    /**
     * Digit cell size in the strip: drawDigit clips to digitWidth by digitHeight and numbers step
     * left by digitWidth.
     */
    static byte digitWidth = 5;

    static byte digitHeight = 7;
    static Image skillImage;

    /**
     * Text drawScrollText last showed; another string restarts its scroll.
     */
    public static String lastText = "";
    public static int scrollY;
    public static int scrollTextHeight;
    public static byte scrollPause;
    /**
     * Clip that drawOutlinedText and drawWrappedText apply; setTextClip changes it and the
     * defaults cover the whole 320x240 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 320;
    public static int clipHeight = 240;
    /**
     * Equipment id being offered to a hero on screens 21 and 111, and the id drawHeroDetails
     * compares against.
     */
    byte equipId;
    /**
     * selectedIndex when the current sub-screen was entered (set by confirmSelection);
     * handleSelect and the dialogs read it.
     */
    byte parentIndex;
    /**
     * Skill chosen on screen 12, cast by screen 112 on the picked target.
     */
    byte castSkill;
    /**
     * Hero whose equipment or skills the sub-screens 11, 12, 101, 111 and 112 act on, picked on
     * screen 0.
     */
    byte selectedMember;
    /**
     * While set, paintMain and drawScene draw messageText in a centred box and the next key only
     * dismisses it.
     */
    static boolean messageShown = false;
    static String messageText;
    /**
     * First visible tab or row in several lists: the top-level tabs, screen 12's skill rows and
     * nextIndex/prevIndex windows.
     */
    static byte firstRow;
    /**
     * Confirm dialog of the main menu and shop; handleMapKey feeds it keys while it is visible.
     */
    static Dialog dialog = new Dialog();
    /**
     * Modal box shown for options and confirmations; in mapMode 4 it gets the keys and is painted
     * 72,16 in.
     */
    static KeyChecker battleScene = new KeyChecker();
    /**
     * Colour pairs for drawBar: entries 2n and 2n + 1 are the top two rows and the bottom row of
     * bar n.
     */
    static final int[] themeColors = {3341920, 3713792, 15010563, 8454144, 43263, 1606845};

    public GameState() {
        setFullScreenMode(true);
        loadManSprite();
        instance = this;
        loadMusic();

        // Lines fit 290 px, so charsPerLine is 290 over one CJK glyph's width: a 12-px glyph gives
        // 24. A font that reports 0 falls back to 12.
        if (font.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (290 / font.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }

        // 创建地图层的离屏缓冲
        MapLayer.layerImage = Image.createImage(MapLayer.width, MapLayer.height);
        // Every map layer draws into this shared offscreen image through the one Graphics kept
        // here.
        MapLayer.layerGraphics = MapLayer.layerImage.getGraphics();
        // State 12 is the splash, which paints background centred on white until a key moves to
        // the sound prompt.
        gameState = 12;
        // 296 is the wrap width in pixels used with font.
        errorLines = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 296, font, '\n');
        background = loadImage("/l0.png");
        // Creates the three empty save index records on first launch so loadSaveList has something
        // to read.
        createSaveList();
        // The thread runs run(): intro, then the main loop that drives handleKey and repaint.
        new Thread(this).start();
    }

    /**
     * Any IOException is swallowed, which leaves manSprite unset and drawPanels without its sheet.
     */
    public void loadManSprite() {
        try {
            manSprite = new BattleMenu(0, getClass().getResourceAsStream("/man.png"), 320, 240);
            for (int i = 0; i < 6; i++) {
                manSprite.loadLayer(i);
            }
        } catch (IOException ex) {
        }
    }

    public void enterScene(byte sceneIndex) {
        // Only state and texts change here; the map itself loads later, one handleCommand step per
        // paint from drawLoading.
        gameState = 14;
        loadingStage = sceneIndex;
        hintIndex = Battle.randomBelow((byte) DigitFont.tips.length);
        titleLine = "即将进入：" + DigitFont.destinations[loadingStage];
        subtitleLine = "小提示：" + DigitFont.tips[hintIndex];
        loadProgress = 0;
        loadTick = 0;
        loadStep = 0;
        // Load order matters: the bags come from loadItems and loadEquips, effects from
        // initSkillSlots, slots from initHeroes and heroes plus the player animation from
        // loadRoles, and initGame needs them all.
        if (firstRun) {
            try {
                goodsImage = Image.createImage("/goods.png");
                digitImage = Image.createImage("/number.png");
                skillImage = Image.createImage("/skill.png");
                for (int i = 0; i < 3; i++) {
                    portraits[i] = Image.createImage("/r" + i + ".png");
                }
                loadItems();
                loadEquips();
                loadSkills();
                initSkillSlots();
                loadEnemies();
                Battle.loadActionScript();
                loadRoles();
                initHeroes();
                questText = "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            firstRun = false;
        }
    }

    /**
     * drawLoading calls this with loadStep 0, 1, 2 and upward, one step per paint; the odd and
     * higher numbers fall into default and do nothing.
     */
    public void handleCommand(byte stage, byte command) {
        try {
            // Commands are handled one per call and are meant to run in ascending order. Case 2
            // builds mapLayers[0], which cases 4 and 6 read for the layer image names. Case 8 then
            // needs both layers from 4 and 6. Any other command value returns without effect.
            switch (command) {
                case 0: {
                    // Step 0 forgets the old map's layers, taken units and the op-6 portrait, and
                    // blocks input until three map paints have passed.
                    stageNumber = stage;
                    lastTakenUnit = -1;
                    MapLayer.topLayer = null;
                    MapLayer.bottomLayer = null;
                    portraits[3] = null;
                    disableInput();
                    return;
                }
                case 2: {
                    InputStream inputStream = getClass().getResourceAsStream("/m" + stage + ".map");
                    // The action tile and target are cleared so no FIRE press from the previous
                    // map matches a condition here.
                    actionTileX = -1;
                    actionTileY = -1;
                    targetId = -1;
                    mapLayers = new MapLayer[1];
                    mapLayers[0] = new MapLayer();
                    mapLayers[0].load(inputStream, stage);
                    // The map stream is closed right after load, so MapLayer.load must read
                    // everything it needs in that call.
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 4: {
                    InputStream inputStream = getClass().getResourceAsStream("/" + mapLayers[0].backgroundName + ".png");
                    MapLayer.topLayer = new BattleMenu(0, inputStream, 320, 240);
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 6: {
                    InputStream inputStream = getClass().getResourceAsStream("/" + mapLayers[0].foregroundName + ".png");
                    MapLayer.bottomLayer = new BattleMenu(0, inputStream, 320, 240);
                    inputStream.close();
                    inputStream = null;
                    return;
                }
                case 8: {
                    // Both layer images exist by now (steps 4 and 6); refreshMaps clears and
                    // flushes them before the first paint.
                    refreshMaps(0);
                    pauseCursor = 0;
                    helpScroll = 0;
                    mapMode = 0;
                    // scriptIndex -1 means free walking, so checkScripts will scan on the first
                    // map frame; mapEntered lets condition type 1 match then.
                    scriptIndex = -1;
                    scriptStep = -1;
                    textPage = -1;
                    targetX = -1;
                    targetY = -1;
                    targetZ = -1;
                    mapEntered = true;
                    cursor = 1;
                    scriptIndex = -1;
                    return;
                }
                // Three restore paths in priority order: newGame wins over pendingWarp, which wins
                // over saveLoaded. All three flags are cleared afterwards, so the next call with
                // command 10 does nothing unless one of them is set again.
                case 10: {
                    if (newGame) {
                        initGame();
                        lastTileX = -1;
                        lastTileY = -1;
                    } else if (pendingWarp) {
                        lastTileX = -1;
                        lastTileY = -1;
                        playerTileX = startX;
                        playerTileY = startY;
                        // Tile to pixels is << 4, 16 px per tile: start tile 12 puts the view at
                        // pixel 192.
                        mapLayers[0].pixelX = playerTileX << 4;
                        mapLayers[0].pixelY = playerTileY << 4;
                        facing = startFacing;
                    } else if (saveLoaded) {
                        // This path writes the same tile coordinates into the player tile,
                        // lastTileX/lastTileY and the layer's tile fields. The pendingWarp path above
                        // leaves tileX/tileY untouched and sets lastTileX/lastTileY to -1 instead.
                        mapLayers[0].tileX = lastTileX = playerTileX = startX;
                        mapLayers[0].tileY = lastTileY = playerTileY = startY;
                        mapLayers[0].pixelX = playerTileX << 4;
                        mapLayers[0].pixelY = playerTileY << 4;
                        facing = startFacing;
                    }
                    pendingKey = -1000;
                    newGame = false;
                    pendingWarp = false;
                    saveLoaded = false;
                    return;
                }
                default: {
                    return;
                }
            }
        } catch (Throwable ex) {
            // rethrow wraps checked exceptions so this method can pass them on without declaring
            // them; drawLoading catches them.
            throw rethrow(ex);
        }
    }

    public void refreshMaps(int index) {
        // Both layers are cleared and flushed together; the index argument is not read.
        MapLayer.topLayer.clear();
        MapLayer.bottomLayer.clear();
        MapLayer.topLayer.flush();
        MapLayer.bottomLayer.flush();
    }

    void tickFrame() {
        walkTick++;
        // The animator advances on every fourth call; with walkTick starting at 0 it updates on
        // calls 4, 8, 12 and so on.
        if (walkTick == 4) {
            animator.update();
            walkTick = 0;
        }
    }

    void closePauseMenu() {
        // Returning to mapMode 0 also unloads the right menu, so battleMenu is null while walking.
        mapMode = 0;
        destroyRightMenu();
    }


    /**
     * Cases compare against Canvas game-action constants. -6 and -7 are raw soft-key codes, and
     * Canvas.FIRE is handled alongside -6 as confirm.
     */
    public void handleMapKey(int keyCode) {
        // Each mapMode has its own key handling; the paint side is renderState, with the same
        // values.
        switch (mapMode) {
            case 0:
                // When this dialog is confirmed, mapMode 3 opens with returnState 0. Backing out of
                // mapMode 3 then returns to the map and destroys the right menu.
                if (dialog.visible) {
                    // handleKey returns 1 when the dialog is confirmed; the choice then picks
                    // which shop tab opens.
                    if (dialog.handleKey(keyCode) == 1) {
                        mapMode = 3;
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
                // A negative scriptIndex means free walking. Otherwise the player is on an event
                // tile and keys drive that tile's text.
                if (scriptIndex < 0) {
                    // Any key while walking ends a pending rescan request unless this very key is
                    // FIRE, which sets it again below.
                    rescanScripts = false;
                    // Between two tiles every walk key goes on with the step begun (facing 0 up,
                    // 2 down, 4 left, 6 right); another direction takes over on the next tile.
                    if (mapLayers[0].pixelX % 16 + mapLayers[0].pixelY % 16 != 0 && keyCode >= Canvas.UP && keyCode <= Canvas.DOWN) {
                        keyCode = facing == 0 ? Canvas.UP : facing == 2 ? Canvas.DOWN : facing == 4 ? Canvas.LEFT : Canvas.RIGHT;
                    }
                    switch (keyCode) {
                        // pauseCursor is reset to 0 whenever a
                        // menu opens.
                        case -7:
                            mapMode = 2;
                            screenId = 0;
                            subMode = 0;
                            selectedIndex = 0;
                            pauseCursor = 0;
                            createRightMenu();
                            break;
                        case -6:
                            if (battleMenu == null) {
                                createRightMenu();
                            }
                            mapMode = 1;
                            pauseCursor = 0;
                            break;
                        case Canvas.UP:
                            facing = 0;
                            // Clip 2 is restarted only when randomIndex reports something else, so
                            // a held key does not keep restarting the loop.
                            if (animator.randomIndex() != 2) {
                                animator.play(2, true, true);
                            }
                            tickFrame();
                            // Steps are 2 px, 8 per tile. Mid-step there is no collision test; the
                            // next tile is checked with isFree only when the step starts on a
                            // boundary.
                            if (mapLayers[0].pixelY % 16 != 0) {
                                mapLayers[0].pixelY -= 2;
                                break;
                            }
                            // isFree gets the pixel position one tile ahead, 16 px up here.
                            if (mapLayers[0].isFree(mapLayers[0].pixelX, mapLayers[0].pixelY - 16)) {
                                mapLayers[0].pixelY -= 2;
                            }
                            break;
                        case Canvas.LEFT:
                            facing = 4;
                            if (animator.randomIndex() != 1) {
                                animator.play(1, true, true);
                            }
                            tickFrame();
                            if (mapLayers[0].pixelX % 16 != 0) {
                                mapLayers[0].pixelX -= 2;
                                break;
                            }
                            if (mapLayers[0].isFree(mapLayers[0].pixelX - 16, mapLayers[0].pixelY)) {
                                mapLayers[0].pixelX -= 2;
                            }
                            break;
                        case Canvas.RIGHT:
                            facing = 6;
                            if (animator.randomIndex() != 3) {
                                animator.play(3, true, true);
                            }
                            tickFrame();
                            if (mapLayers[0].pixelX % 16 != 0) {
                                mapLayers[0].pixelX += 2;
                                break;
                            }
                            if (mapLayers[0].isFree(mapLayers[0].pixelX + 16, mapLayers[0].pixelY)) {
                                mapLayers[0].pixelX += 2;
                            }
                            break;
                        case Canvas.DOWN:
                            facing = 2;
                            if (animator.randomIndex() != 0) {
                                animator.play(0, true, true);
                            }
                            tickFrame();
                            if (mapLayers[0].pixelY % 16 != 0) {
                                mapLayers[0].pixelY += 2;
                                break;
                            }
                            if (mapLayers[0].isFree(mapLayers[0].pixelX, mapLayers[0].pixelY + 16)) {
                                mapLayers[0].pixelY += 2;
                            }
                            break;
                        // Pauses and copies the player tile into actionTileX and actionTileY before
                        // updateMapState runs.
                        case Canvas.FIRE:
                            rescanScripts = true;
                            actionTileX = playerTileX;
                            actionTileY = playerTileY;
                            break;
                    }

                    // Runs after every key, including the sentinel, so scripts are checked as soon
                    // as the player lands on a tile.
                    updateMapState();
                } else {
                    // Action types 4 to 8 react only to -6 or 8. Any other type, or any other
                    // key, is ignored while on the tile.
                    switch (mapLayers[0].actionType[mapLayers[0].actions[scriptIndex][scriptStep]]) {
                        // Ends the popup or choice request that ops 4 and 5 raise.
                        case 4:
                        case 5:
                            if (keyCode == -6 || keyCode == Canvas.FIRE) {
                                popupRequest = 0;
                                choiceRequest = 0;
                                runScript(0, true);
                            }
                            break;
                        case 6:
                            if (keyCode == -6 || keyCode == Canvas.FIRE) {
                                // secondArg picks a text entry; its range is inclusive of textEnd,
                                // hence the + 1.
                                byte id = mapLayers[0].secondArg[mapLayers[0].actions[scriptIndex][scriptStep]];
                                String str = mapLayers[0].text.substring(mapLayers[0].textStart[id], mapLayers[0].textEnd[id] + 1);
                                // 冒号之后的文字按每页字数分页
                                byte lastPage = (byte) ((str.substring(str.indexOf("：") + 1).length() - 1) / (charsPerLine << 1));
                                // textPage is the page shown and lastPage is the last page index. With
                                // charsPerLine 8 a page holds 16 characters, so 40 characters
                                // after the colon give (40 - 1) / 16 = 2, which is three pages. If
                                // the text has no "：", indexOf returns -1 and the whole string is
                                // counted. The first press only sets textState 2. Later presses
                                // advance a page, or end the event after the last page.
                                if (mapLayers[0].textState == 2) {
                                    if (textPage < lastPage) {
                                        textPage++;
                                        if (mapLayers[0].textFlag == 0) {
                                            mapLayers[0].textState = 0;
                                            mapLayers[0].textPos = mapLayers[0].textLine = 0;
                                        }
                                    } else {
                                        runScript(0, true);
                                    }
                                } else if (mapLayers[0].textState != 2) {
                                    mapLayers[0].textState = 2;
                                }
                            }

                            break;
                        case 7:
                            if (keyCode == -6 || keyCode == Canvas.FIRE) {
                                runScript(0, true);
                            }
                            break;
                        case 8:
                            if (keyCode == -6 || keyCode == Canvas.FIRE) {
                                runScript(0, true);
                            }
                            break;
                    }

                    break;
                }
                break;

            // Pause menu: rows 0 to 6 are resume, save, load, sound, confirm box, shop and title
            // screen.
            case 1:
                switch (keyCode) {

                    case -7:
                        if (pauseCursor >= 0) {
                            closePauseMenu();
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // pauseCursor is kept in 0..6 by the UP and DOWN wrap below.
                        switch (pauseCursor) {
                            case 0:
                                closePauseMenu();
                                break;
                            case 1:
                                // State 18 is the save list; mapMode goes back to 0 so the map is
                                // under it when -7 returns to state 1.
                                loadSaveList();
                                gameState = 18;
                                saveCursor = 0;
                                mapMode = 0;
                                break;
                            case 2:
                                gameState = 17;
                                // returnState 1 makes the load list come back to this menu
                                // rather than the map.
                                returnState = 1;
                                saveCursor = 0;
                                loadSaveList();
                                break;
                            case 3:
                                // The flag flips first: playMusic plays only when soundOn is now
                                // true, and when it is now false stopMusic silences the track.
                                soundOn = !soundOn;
                                playMusic(0);
                                if (!soundOn) {
                                    stopMusic();
                                }
                                break;
                            case 4:
                                battleScene.show(DigitFont.fonts[1], 16246985, (byte) 0, (byte) 1, "确认", "取消", (byte) 2);
                                break;
                            case 5:
                                // Loads the menu shop's equipment and item ids, then opens mapMode 3 with
                                // returnState 1 so that backing out returns here.
                                returnState = 1;
                                mapMode = 3;
                                firstRow = 0;
                                shopEquips = GameData.shopEquipIds;
                                shopItems = GameData.shopItemIds;
                                screenId = 1;
                                selectedIndex = 0;
                                subMode = 0;
                                break;
                            case 6:
                                // Back to the title screen with bags emptied and map objects
                                // reset.
                                restartGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.UP:
                        pauseCursor--;
                        if (pauseCursor == -1) {
                            pauseCursor = 6;
                        }
                        break;
                    case Canvas.DOWN:
                        pauseCursor++;
                        if (pauseCursor == 7) {
                            pauseCursor = 0;
                        }
                        break;
                }
                break;
            // Main menu: top tabs while subMode is 0, the screen's list while subMode is 1, and
            // dialog answers for filled equipment slots.
            case 2:
                if (dialog.visible) {
                    if (dialog.handleKey(keyCode) == 1) {
                        if (screenId == 11) {
                            if (dialog.choice == 1) {// 卸下
                                // Rows 0 to 4 hold equipment, which goes back through unequip; row
                                // 5 holds the crystal, which goes through discard.
                                if (parentIndex < 5) {
                                    heroes[selectedMember].unequip((heroes[selectedMember]).equipment[parentIndex]);
                                    heroes[selectedMember].equipment[parentIndex] = -1;
                                } else {
                                    heroes[selectedMember].discard(heroes[selectedMember].equipment[parentIndex]);
                                    heroes[selectedMember].equipment[parentIndex] = -1;
                                }
                            } else if (dialog.choice == 0) {// 替换
                                if (parentIndex < 5) {
                                    screenId = 111;
                                    buildCandidates(parentIndex);
                                    selectedIndex = 0;
                                } else {
                                    // Row 5 takes a crystal, so the crystal picker opens with the
                                    // cursor on crystal cell 21.
                                    screenId = 101;
                                    selectedIndex = 21;
                                }
                            }
                        }
                    }
                    return;
                }

                // While messageShown is set, any key except -1000 only clears it and is otherwise
                // swallowed.
                if (messageShown && keyCode != -1000) {
                    messageShown = false;
                    return;
                }
                // itemCount is the number of cells the cursor may visit on this screen, from
                // getHintCode.
                byte itemCount = getHintCode();
                switch (keyCode) {
                    case -7:
                        // On a top tab with no list focus, -7 leaves the menu for the map and
                        // unloads the menu sheet.
                        if (getScreenKind() == 0 && subMode == 0) {
                            selectedIndex = 0;
                            screenId = 0;
                            mapMode = 0;
                            destroyRightMenu();
                            screenId = 0;
                            selectedIndex = 0;
                            subMode = 0;
                            firstRow = 0;
                        } else if (subMode == 1 && screenId < 20) {
                            subMode = 0;
                        } else {
                            if (screenId == 41) {
                                (slots[parentIndex]).timer = 0;
                            }

                            returnToParent();
                            subMode = 0;
                        }
                        selectedIndex = 0;
                        adjustScrollUp();
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // These screens act on the selection directly while a list is open,
                        // instead of going through confirmSelection.
                        if (screenId == 21 || screenId == 31 || screenId == 112 || screenId == 12 || screenId == 5 || screenId == 41 || screenId == 51) {
                            if (subMode == 1) {
                                // handleSelect acts on the picked row at once, such as equipping
                                // or using an item on that hero.
                                handleSelect();
                                adjustScrollUp();
                                break;
                            }
                        }

                        // The first confirm moves focus into the list; the next one confirms the
                        // selection.
                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else if (subMode == 1) {
                            confirmSelection();
                            // Screens below 100 drop back to the tab row unless a dialog opened;
                            // screens above 20 keep list focus.
                            if (!dialog.visible && screenId < 100) {
                                subMode = 0;
                                selectedIndex = 0;
                            }
                            if (screenId > 20) {
                                subMode = 1;
                            }
                            adjustScrollUp();
                        }
                        break;

                    case Canvas.UP:
                        if (subMode == 1) {
                            if (screenId == 1 || screenId == 2) {
                                // Grid screens move a whole row of seven; leaving the top row
                                // hands focus back to the tab row.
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
                                // Screen 101 starts at cell 21, so only rows from 28 on can move
                                // up.
                                if (selectedIndex >= 28) {
                                    selectedIndex -= 7;
                                }
                            } else {
                                // On screen 12, firstRow is the first of 5 visible rows. Moving up
                                // from the top visible row scrolls one row up, never below 0.
                                if (screenId == 12 && selectedIndex == firstRow) {
                                    if (firstRow == 0) {
                                        firstRow = 0;
                                    } else {
                                        firstRow--;
                                    }
                                }
                                // Lists of single rows step by one; stepping above row 0 returns
                                // focus to the tabs except on screens above 20, which keep the
                                // list.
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
                            // With no list focus LEFT and RIGHT change tab, through navigateUp and
                            // navigateDown.
                            navigateUp();
                        } else if (screenId == 1 || screenId == 2 || screenId == 111) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                // On the grids LEFT wraps from cell 0 to the last navigable cell,
                                // itemCount - 1.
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
                                // DOWN moves a row of seven and is undone when that would pass
                                // itemCount, so the cursor stays on an existing cell.
                                selectedIndex += 7;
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
                                    // Moving down from the bottom visible row, firstRow + 4,
                                    // scrolls one row down. The scroll is capped at firstRow 5.
                                    if (selectedIndex == firstRow + 5 - 1) {
                                        if (firstRow == 5) {
                                            firstRow = 5;
                                        } else {
                                            firstRow++;
                                        }
                                    }
                                }
                                // Single-row lists stop at the last entry instead of wrapping.
                                selectedIndex++;
                                if (selectedIndex == itemCount) {
                                    selectedIndex--;
                                }
                            }
                        }
                        break;
                }
                break;
            // Shop: subMode 0 is the tab row, 1 the list; confirming asks the dialog and
            // processTurn carries out the trade.
            case 3:
                if (dialog.visible) {
                    if (dialog.handleKey(keyCode) == 1) {
                        processTurn();
                    }
                    return;
                }
                if (messageShown && keyCode != -1000) {
                    messageShown = false;
                    return;
                }
                // listSize comes from getListSize for the shop tab shown.
                byte listSize = getListSize();
                switch (keyCode) {
                    case -7:
                        if (subMode == 1) {
                            subMode = 0;
                        } else {
                            selectedIndex = 0;
                            screenId = 0;
                            // returnState says where the shop came from: 0 map, 1 pause menu, 2
                            // main menu. The menu sheet is unloaded only for the map.
                            mapMode = returnState;
                            if (mapMode == 0) {
                                destroyRightMenu();
                            }
                            screenId = 0;
                            selectedIndex = 0;
                            subMode = 0;
                            firstRow = 0;
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        if (subMode == 0) {
                            subMode = 1;
                            selectedIndex = 0;
                        } else {
                            confirmTrade();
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
                            // Without list focus LEFT or RIGHT flip between the two tabs of the
                            // buy or sell page.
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
                            switchPage();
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
                // mapMode 4 routes every key to the battleScene box.
                battleScene.handleKey(keyCode);
                break;
        }
    }

    private void adjustScrollDown() {
        // At most 5 rows of 7 are visible, starting at row firstGridRow. For example, with firstGridRow 0, index
        // 38 is in row 5, and 38 >= 35 sets firstGridRow to max(5 - 5 + 1, 0) = 1.
        if (screenId == 1 || screenId == 111) {//滚动显示光标
            if (selectedIndex >= (firstGridRow + 5) * 7) {
                firstGridRow = (byte) Math.max(selectedIndex / 7 - 5 + 1, 0);
            }
        }
    }

    /**
     * Moving to cell 0 resets the grid to the top; moving into the row above the first visible one
     * scrolls up a row.
     */
    private void adjustScrollUp() {
        if (screenId == 1 || screenId == 111) {
            if (selectedIndex == 0) {
                firstGridRow = 0;
            } else if (selectedIndex < firstGridRow * 7) {
                --firstGridRow;
            }
        }
    }

    public void updateLevelStats(byte characterId) {
        // 检查是否达到等级上限
        if (scriptVars[characterId * 10] >= 20) {
            return;
        }

        // 等级提升
        scriptVars[characterId * 10]++;

        int currentLevel = scriptVars[characterId * 10];
        // 相邻两项斐波纳契数作为成长系数
        int previousFactor = fibonacci[currentLevel - 1];
        int currentFactor = fibonacci[currentLevel];

        // Character 1 at level 1 to 2: factors fib[1] = 1 and fib[2] = 2, so with max(v15, v16) 40
        // entry 11 gains 40 * 3 / 8 = 15 by integer division.
        if (characterId == 0) {
            scriptVars[characterId * 10 + 1] += previousFactor * Math.max(scriptVars[characterId * 10 + 5], scriptVars[characterId * 10 + 6]) * 13 / (currentFactor * currentLevel * 10);
            scriptVars[characterId * 10 + 3] += previousFactor * Math.max(scriptVars[characterId * 10 + 7], scriptVars[characterId * 10 + 8]) * 3 / (currentFactor * currentLevel * 2);
        } else {
            scriptVars[characterId * 10 + 1] += previousFactor * Math.max(scriptVars[characterId * 10 + 5], scriptVars[characterId * 10 + 6]) * 3 / (currentFactor * currentLevel * 2);
            scriptVars[characterId * 10 + 3] += previousFactor * Math.max(scriptVars[characterId * 10 + 7], scriptVars[characterId * 10 + 8]) * 6 / (currentFactor * currentLevel * 5);
        }

        // Entries 2 and 4 are set equal to the new 1 and 3, so those pairs hold equal values after
        // a level-up.
        scriptVars[characterId * 10 + 2] = scriptVars[characterId * 10 + 1];
        scriptVars[characterId * 10 + 4] = scriptVars[characterId * 10 + 3];

        // Entries 5 and 6 grow from the new entry 1: with entry 1 at 30 and level 2 factors 1 and
        // 2, each gains 30 * 4 / 12 = 10.
        scriptVars[characterId * 10 + 5] += scriptVars[characterId * 10 + 1] * previousFactor * 4 / (currentFactor * currentLevel * 3);
        scriptVars[characterId * 10 + 6] += scriptVars[characterId * 10 + 1] * previousFactor * 4 / (currentFactor * currentLevel * 3);
        scriptVars[characterId * 10 + 7] += scriptVars[characterId * 10 + 3] / currentLevel;
        scriptVars[characterId * 10 + 8] += scriptVars[characterId * 10 + 3] / currentLevel;
        // Entry 9 gains the new level number, so going from 1 to 3 adds 2 then 3.
        scriptVars[characterId * 10 + 9] += currentLevel;
    }

    public void renderState(Graphics g) {
        switch (mapMode) {
            case 0:
                mapLayers[0].draw(g, facing, playerTileX, playerTileY);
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
                // The battleScene box is drawn 72,16 in, the same offset as the 176x208 menu
                // panels.
                g.translate(72, 16);
                battleScene.paint(g);
                g.translate(-72, -16);
                break;
        }
        if (mapMode != 0) {
            // While any menu is up, respawn time keeps moving, so units come back only 15 s after
            // the map was last covered.
            respawnTime = System.currentTimeMillis();
        }
    }

    public void startWipe(int index, int to) {

        // Even index shrinks cells (reveal) and odd index grows them (cover); index below 2 runs
        // from the left. startWipe(1, 2) grows from the left.
        wipeShrinks = (index % 2) == 0;
        wipeFromLeft = index < 2;

        stateAfterWipe = (byte) to;
        wipeDone = false;
        wipeTick = 0;
        /** 初始化格子的X和Y轴数量 */
        gridColumns = (short) ((320 / cellWidth) + 2);
        gridRows = (short) ((240 / cellHeight) + 1);

        gridCells = new byte[gridColumns][gridRows];
        /** 每个格子的初始值：wipeShrinks 时为格子宽度，否则为 0 */
        for (int col = 0; col < gridCells.length; col++) {
            for (int row = 0; row < gridCells[col].length; row++) {
                if (wipeShrinks) {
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
    private void drawWipeCell(Graphics g, int x, int y, int size) {
        // Sizes go in pairs from a 2x2 dot through plus shapes and a 13-px circle up to a full
        // 16-px square above 13; 0 and below draw nothing.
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
            // Sizes above 13 reach no case, so x and y are not centred and the square fills the
            // whole cell.
            g.fillRect(x, y, 16, 16);
        }
    }

    /**
     * 逐列推进的格子过场动画
     */
    public void paintTransition(Graphics g) {
        g.setColor(0);
        // Every cell is drawn twice, the second copy a cell and a half to the left and half a cell
        // lower, which staggers the pattern.
        for (int col = 0; col < gridCells.length; col++) {
            for (int row = 0; row < gridCells[col].length; row++) {
                int x = wipeFromLeft ? cellWidth * col : 336 - cellWidth * col;
                int y = cellHeight * row;
                // Column col starts changing once wipeTick passes col, so columns start one paint
                // apart.
                if (wipeTick > col) {
                    if (wipeShrinks) {
                        gridCells[col][row]--;
                        if (gridCells[col][row] == 0) {
                            continue;
                        }
                    } else {
                        gridCells[col][row]++;
                    }
                    drawWipeCell(g, x, y - cellWidth / 2, gridCells[col][row]);
                    drawWipeCell(g, x - (cellWidth + cellWidth / 2), y, gridCells[col][row]);
                } else if (wipeShrinks) {
                    // A shrinking wipe draws columns that have not started at full size so the
                    // screen stays covered.
                    drawWipeCell(g, x, y - cellWidth / 2, cellWidth);
                    drawWipeCell(g, x - (cellWidth + cellWidth / 2), y, cellWidth);
                }
            }
        }
        if (!wipeDone) {
            wipeTick++;
            if (wipeShrinks) {
                // Ends on column 21 of row 0. Growing: it starts at wipeTick 22 and reaches 16 on
                // the paint with wipeTick 37, so a wipe takes 38 paints.
                if (gridCells[gridColumns - 1][0] <= 0) {
                    wipeDone = true;
                }
            } else if (gridCells[gridColumns - 1][0] >= cellWidth) {
                wipeDone = true;
            }
        }
        // The state switch and the grid release wait for inBattle, so a wipe that ends early keeps
        // painting its last frame.
        if (wipeDone && inBattle) {
            gameState = stateAfterWipe;
            gridCells = null;
        }
    }

    public void startRandomEncounter() {
        // Order matters: state 30 and a forced paint come before Battle.startBattle, so the wipe
        // shows while the battle is being built.
        clearButtons();
        playMusic(1);
        inBattle = false;
        gameState = 30;
        startWipe(1, 2);
        // run() sees mainLoopStarted set, so this thread only blinks while gameState is 14 and
        // otherwise returns.
        new Thread(this).start();
        repaint();
        serviceRepaints();
        // Enemy ids come from the current stage's table; the second argument is 0, 1 or 10 from
        // stageDifficulty.
        Battle.startBattle(rollEnemies(), stageDifficulty(), (byte) 0);
        gameState = 30;
        inBattle = true;
    }

    void startEncounter(byte[] enemies, byte encounterMode, byte option) {
        // Same sequence as startRandomEncounter, but with the given enemy ids, mode and option
        // from a script.
        clearButtons();
        playMusic(1);
        inBattle = false;
        gameState = 30;
        startWipe(1, 2);
        new Thread(this).start();
        repaint();
        serviceRepaints();
        Battle.startBattle(enemies, encounterMode, option);
        gameState = 30;
        inBattle = true;
    }

    /**
     * 随机抽取最多三个敌人，-1 表示空位
     */
    byte[] rollEnemies() {
        byte[] enemies = new byte[3];
        // Up to level 10, only one enemy is rolled. Later, cases 0, 1 and 2 fill one, two or three
        // slots from the current map's table.
        if (heroes[0].level <= 10) {
            // Ids are drawn with replacement, so the same enemy can fill two or three places; -1
            // marks an empty place.
            enemies[0] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
            enemies[1] = -1;
            enemies[2] = -1;
        } else {
            switch (Battle.randomBelow((byte) 3)) {
                case 0:
                    enemies[0] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    enemies[1] = -1;
                    enemies[2] = -1;
                    break;
                case 1:
                    enemies[0] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    enemies[1] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    enemies[2] = -1;
                    break;
                case 2:
                    enemies[0] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    enemies[1] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    enemies[2] = DigitFont.enemyTable[stageNumber][randomEnemyIndex()];
                    break;
                default:
                    break;
            }
        }
        return enemies;
    }

    byte randomEnemyIndex() {
        // A uniform index below the length of the current stage's enemy table.
        return Battle.randomBelow((byte) DigitFont.enemyTable[stageNumber].length);
    }


    // 1 for stages 31-37, 10 for stages 46-50, else 0
    byte stageDifficulty() {
        int bonus;
        if (stageNumber >= 31 && stageNumber <= 37) {
            bonus = 1;
        } else if (stageNumber >= 46 && stageNumber <= 50) {
            bonus = 10;
        } else {
            bonus = 0;
        }
        return (byte) bonus;
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int before, int after,
            int visible) {
        // With height 125, before 3, after 7 and visible 10 the thumb is 62 px; before + after
        // must be above 0, as drawHelp ensures.
        int thumb = height * visible / (before + after + visible);
        graphics.setColor(10608633);
        graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        // The thumb moves over the free height in the before : after ratio: (125 - 62) * 3 / 10 =
        // 18 px down.
        int offset = (height - thumb) * before / (before + after);
        graphics.setColor(16494867);
        graphics.fillRect(x, y + offset, width, thumb);
    }

    static void drawBox(Graphics graphics, int left, int top, int right, int bottom, boolean clear) {
        if (clear) {
            graphics.setColor(0);
            // A clear box is first filled black one pixel wider than the rounded box so no old
            // pixels show at the corners.
            graphics.fillRect(left, top, right - left + 1, bottom - top);
        }
        graphics.setColor(16314608);
        // One rounded fill and four rounded outlines, each 1 px further in, make the bevelled
        // frame.
        graphics.fillRoundRect(left, top, right - left, bottom - top, 3, 3);
        graphics.setColor(550960);
        graphics.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
        graphics.setColor(15903242);
        graphics.drawRoundRect(left + 1, top + 1, right - left - 2, bottom - top - 2, 3, 3);
        graphics.setColor(11498064);
        graphics.drawRoundRect(left + 2, top + 2, right - left - 4, bottom - top - 4, 3, 3);
        graphics.setColor(1318981);
        graphics.drawRoundRect(left + 3, top + 3, right - left - 6, bottom - top - 6, 3, 3);
        graphics.setColor(16569940);
        // Two highlight lines span the middle half of the top and bottom edges.
        graphics.drawLine(left + (right - left >> 2), top + 1, right - (right - left >> 2), top + 1);
        graphics.drawLine(left + (right - left >> 2), bottom - 1, right - (right - left >> 2), bottom - 1);
    }

    public void drawError(Graphics graphics) {
        drawBox(graphics, 0, 0, 318, 238, true);
        graphics.setColor(7945493);
        // Anchor 17 is TOP | HCENTER, centring the heading at x 160.
        graphics.drawString("\u51fa\u9519\u4e86", 160, 9, 17);
        for (int line = 0; line < errorLines.length; line++) {
            graphics.drawString(errorLines[line], 9, 26 + line * fontHeight, 20);
        }
        graphics.setColor(14833453);
        // Anchor 40 is BOTTOM | RIGHT, putting the back label in the bottom-right corner over the
        // -7 soft key.
        graphics.drawString("\u8fd4\u56de", 317, 237, 40);
    }

    public void drawLoading(Graphics graphics) {
        try {
            // One load step per paint; progress still counts even when a step throws, since the
            // error is only printed.
            handleCommand(loadingStage, loadStep);
            loadStep++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.drawString(titleLine, 160, 10, 17);
        drawWrappedText(graphics, subtitleLine, 12, 40, 0, 0, 16777215, 296);
        graphics.setColor(8224125);
        graphics.fillRoundRect(100, 220, 120, 5, 6, 4);
        graphics.setColor(11908533);
        graphics.fillRoundRect(101, 221, 118, 3, 6, 4);
        graphics.setColor(15921906);
        graphics.fillRect(102, 222, 116, 1);
        graphics.setColor(3704831);
        // The blue overlay grows 10 px per progress step over the 120-px grey track.
        graphics.fillRoundRect(100, 220, loadProgress * 10, 5, 6, 4);
        graphics.setColor(9616895);
        graphics.fillRoundRect(101, 221, loadProgress * 10 - 2, 3, 6, 4);
        graphics.setColor(16448511);
        graphics.fillRect(102, 222, loadProgress * 10 - 4, 1);
        // Progress reaches 12 on paint 25 and this check sees it on paint 26, when loadStep is
        // past 10 and every step has run.
        if (loadProgress == 12) {
            gameState = 1;
            battleImage = null;
        }
        // Starting from loadTick 0 the first step comes on the third frame, then one step every two
        // frames.
        if (loadTick == 2) {
            loadProgress++;
            loadTick = 0;
            if (loadProgress > 12) {
                loadProgress = 12;
            }
        }
        loadTick++;
    }

    public void drawHelp(Graphics graphics) {
        graphics.translate(72, 16);
        drawBackground(graphics);
        drawPanel(graphics);
        TabBar.drawBackground(graphics, true);
        // With fontHeight 16 each line is 20 px, so 182 / 20 - 2 = 7 visible lines; the loop draws
        // one more.
        int lineHeight = fontHeight + 4;
        int barX = 161;
        byte visibleLines = (byte) (182 / lineHeight - 2);
        int top = 40;
        int barHeight = 125;
        int first = helpScroll;
        // The first line is pulled back so the last page is full, then floored at 0 for short
        // texts.
        if (first + visibleLines > helpLines.length) {
            first = helpLines.length - visibleLines;
        }
        if (first < 0) {
            first = 0;
        }
        for (int row = 0; row <= visibleLines && first + row < helpLines.length; row++) {
            graphics.setColor(7945493);
            graphics.drawString(helpLines[first + row], 25, top + row * lineHeight, 20);
        }
        // A scrollbar appears only when lines overflow, which also keeps drawScrollBar's divisor
        // above 0.
        if (helpLines.length > visibleLines) {
            drawScrollBar(graphics, barX, top + 2, 5, barHeight, first, helpLines.length - first - visibleLines,
                    visibleLines);
        }
        graphics.translate(-72, -16);
    }

    public void checkScripts() {
        // A paused script blocks scans until it finishes.
        if (scriptIndex >= 0) {
            return;
        }
        int mapIndex = 0;
        byte count = mapLayers[mapIndex].scriptCount;
        // Scripts are rescanned only when the player moved to a new tile or rescanScripts is set.
        if (lastTileX == playerTileX && lastTileY == playerTileY && !rescanScripts) {
            return;
        }
        lastTileX = playerTileX;
        lastTileY = playerTileY;
        // Every script whose conditions hold runs in index order during one scan; a pause returns
        // at once with that script kept in scriptIndex.
        for (byte script = 0; script < count; script++) {
            if (conditionsMet(mapIndex, script)) {
                scriptIndex = script;
                scriptStep = 0;
                // The FIRE tile and target are cleared before running, so later scripts of the
                // same scan no longer match them.
                actionTileX = -1;
                actionTileY = -1;
                targetId = -1;
                if (!runScript(mapIndex, false)) {
                    return;
                }
            }
        }
        // mapEntered ends only after a scan finishes without a pause, so entry scripts can chain
        // across pauses.
        if (mapEntered) {
            mapEntered = false;
        }
    }

    public boolean conditionsMet(int mapIndex, byte script) {
        // Conditions are ANDed and the first failure returns false; a script with no conditions
        // always passes.
        for (byte index = 0; index < mapLayers[mapIndex].conditions[script].length; index++) {
            byte cond = mapLayers[mapIndex].conditions[script][index];
            switch (mapLayers[mapIndex].condType[cond]) {
                case 1:
                    if (!mapEntered) {
                        return false;
                    }
                    break;
                case 2:
                    // Type 2 is an inclusive tile rectangle from condX,condY to condX2,condY2.
                    if (playerTileX <= mapLayers[mapIndex].condX2[cond] && playerTileX >= mapLayers[mapIndex].condX[cond]
                            && playerTileY <= mapLayers[mapIndex].condY2[cond] && playerTileY >= mapLayers[mapIndex].condY[cond]) {
                        break;
                    }
                    return false;
                case 3:
                    // Type 3 needs FIRE pressed while standing on tile condX,condY.
                    if (actionTileX != mapLayers[mapIndex].condX[cond]) {
                        return false;
                    }
                    if (actionTileY != mapLayers[mapIndex].condY[cond]) {
                        return false;
                    }
                    break;
                case 4:
                    // Switch index is (condY << 7) + condX, so each condY row spans 128 switches; condY
                    // 1 and condX 5 reads switches[133]. The condition holds only when that switch
                    // equals (condX2 > 0).
                    if (switches[(mapLayers[mapIndex].condY[cond] << 7) + mapLayers[mapIndex].condX[cond]] != mapLayers[mapIndex].condX2[cond] > 0) {
                        return false;
                    }
                    break;
                case 5:
                    if (targetId != mapLayers[mapIndex].condX[cond]) {
                        return false;
                    }
                    break;
                case 6:
                    // Type 6 needs FIRE next to the tile while facing it: above facing down, below
                    // facing up, left facing right, right facing left, or down-left facing up.
                    if (isTarget(mapLayers[mapIndex].condX[cond], (byte) (mapLayers[mapIndex].condY[cond] - 1), (byte) 2)
                            || isTarget(mapLayers[mapIndex].condX[cond], (byte) (mapLayers[mapIndex].condY[cond] + 1), (byte) 0)
                            || isTarget((byte) (mapLayers[mapIndex].condX[cond] - 1), mapLayers[mapIndex].condY[cond], (byte) 6)
                            || isTarget((byte) (mapLayers[mapIndex].condX[cond] + 1), mapLayers[mapIndex].condY[cond], (byte) 4)
                            || isTarget((byte) (mapLayers[mapIndex].condX[cond] - 1), (byte) (mapLayers[mapIndex].condY[cond] + 1), (byte) 0)) {
                        break;
                    }
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    boolean isTarget(byte x, byte y, byte direction) {
        // Matches only FIRE presses recorded in actionTileX/Y together with the current facing.
        if (actionTileX == x && actionTileY == y && facing == direction) {
            return true;
        }
        return false;
    }

    // Runs the current script from its current step; returns false when the script pauses.
    public boolean runScript(int mapIndex, boolean advance) {
        // With advance true the paused step is skipped first; key handlers and paintObjects resume
        // this way.
        if (advance) {
            scriptStep++;
        }
        // Each step either breaks to go on or returns false to pause with scriptStep on it;
        // running past the end clears scriptIndex and returns true.
        while (scriptStep < mapLayers[mapIndex].actions[scriptIndex].length) {
            byte action = mapLayers[mapIndex].actions[scriptIndex][scriptStep];
            // Every step starts text at page 0, so a text action always opens on its first page.
            textPage = 0;
            switch (mapLayers[mapIndex].actionType[action]) {
                case 0:
                    loadProgress = 0;
                    loadTick = 0;
                    // Op 0 warps: the loading screen takes over and scene firstArg loads with the
                    // player placed at secondArg, thirdArg facing fourthArg.
                    gameState = 14;
                    // Scene state is dropped before the map load; spawn position and direction are
                    // stored first so enterScene can place the player.
                    reset();
                    clearButtons();
                    MapLayer.topLayer = null;
                    MapLayer.bottomLayer = null;
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        startX = mapLayers[mapIndex].secondArg[action];
                        startY = mapLayers[mapIndex].thirdArg[action];
                        startFacing = mapLayers[mapIndex].fourthArg[action];
                        // pendingWarp makes handleCommand step 10 place the player at startX,
                        // startY with startFacing.
                        pendingWarp = true;
                        enterScene(mapLayers[mapIndex].firstArg[action]);
                    } catch (IOException ex) {
                        gameState = 15;
                    }
                    // Returns false, so checkScripts stops; the map reload then resets scriptIndex
                    // in step 8.
                    return false;
                case 2:
                    // Same switch layout as condition type 4: (secondArg << 7) + firstArg.
                    switches[(mapLayers[mapIndex].secondArg[action] << 7) + mapLayers[mapIndex].firstArg[action]] = mapLayers[mapIndex].thirdArg[action] != 0;
                    break;
                case 4:
                    // Ops 4 and 5 pause until FIRE or -6, which clears the request and resumes.
                    popupX = mapLayers[mapIndex].firstArg[action];
                    popupY = mapLayers[mapIndex].secondArg[action];
                    popupRequest = 1;
                    return false;
                case 5:
                    popupX = mapLayers[mapIndex].firstArg[action];
                    popupY = mapLayers[mapIndex].secondArg[action];
                    choiceRequest = 1;
                    return false;
                case 6:
                    textPage = 0;
                    mapLayers[mapIndex].textPos = 0;
                    mapLayers[mapIndex].textLine = 0;
                    // thirdArg 0 starts textState at 0, so the first key only sets it to 2;
                    // nonzero starts at 2, so keys page at once.
                    if (mapLayers[mapIndex].thirdArg[action] == 0) {
                        mapLayers[mapIndex].textState = 0;
                        mapLayers[mapIndex].textFlag = 0;
                    } else {
                        mapLayers[mapIndex].textState = 2;
                        mapLayers[mapIndex].textFlag = 2;
                    }
                    // A negative firstArg shows text without a picture; otherwise /r<n>.png is
                    // loaded once and cached in portraits, so n must be 0 to 3.
                    if (mapLayers[mapIndex].firstArg[action] >= 0) {
                        try {
                            if (portraits[mapLayers[mapIndex].firstArg[action]] == null) {
                                portraits[mapLayers[mapIndex].firstArg[action]] = Image.createImage("/r" + mapLayers[mapIndex].firstArg[action] + ".png");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }
                    }
                    // Text always pauses; handleMapKey pages it and resumes after the last page.
                    return false;
                case 7:
                    // Ops 7 and 8 just pause until FIRE or -6.
                    textPage = 0;
                    return false;
                case 8:
                    textPage = 0;
                    return false;
                case 9:
                    // Writes thirdArg into map cell firstArg, secondArg, so the map can change
                    // under the player.
                    mapLayers[mapIndex].cells[mapLayers[mapIndex].firstArg[action]][mapLayers[mapIndex].secondArg[action]] = mapLayers[mapIndex].thirdArg[action];
                    break;
                case 10:
                    // secondArg + 128 cast to byte sets the high bit: secondArg 3 stores 131,
                    // which reads back as -125.
                    mapLayers[mapIndex].objectStates[mapLayers[mapIndex].firstArg[action]] = (byte) (mapLayers[mapIndex].secondArg[action] + 128);
                    targetX = -1;
                    break;
                case 11:
                    // Op 11 only sets or clears the high bit 0x80 and keeps the low seven bits.
                    if (mapLayers[mapIndex].secondArg[action] > 0) {
                        mapLayers[mapIndex].objectStates[mapLayers[mapIndex].firstArg[action]] = (byte) (mapLayers[mapIndex].objectStates[mapLayers[mapIndex].firstArg[action]] | 0x80);
                    } else {
                        mapLayers[mapIndex].objectStates[mapLayers[mapIndex].firstArg[action]] = (byte) (mapLayers[mapIndex].objectStates[mapLayers[mapIndex].firstArg[action]] & 0x7f);
                    }
                    targetX = -1;
                    break;
                case 12:
                    // Adds one of item firstArg to the bag.
                    itemBag.add(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 13:
                    // Only ids 1 to 11 start a battle; any other id does nothing.
                    if (mapLayers[mapIndex].firstArg[action] == 1) {
                        byte[] goods = new byte[3];
                        goods[0] = 26;
                        goods[1] = 25;
                        goods[2] = 25;
                        startEncounter(goods, (byte) 10, (byte) 1);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 2) {
                        byte[] goods = new byte[3];
                        goods[0] = 0;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 0, (byte) 2);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 3) {
                        byte[] goods = new byte[3];
                        goods[0] = 1;
                        goods[1] = 0;
                        goods[2] = 0;
                        startEncounter(goods, (byte) 0, (byte) 3);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 4) {
                        byte[] goods = new byte[3];
                        goods[0] = 8;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 1, (byte) 4);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 5) {
                        byte[] goods = new byte[3];
                        goods[0] = 11;
                        goods[1] = 11;
                        goods[2] = 11;
                        startEncounter(goods, (byte) 0, (byte) 5);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 6) {
                        byte[] goods = new byte[3];
                        goods[0] = 9;
                        goods[1] = 9;
                        goods[2] = 9;
                        startEncounter(goods, (byte) 0, (byte) 6);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 7) {
                        byte[] goods = new byte[3];
                        goods[0] = 18;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 0, (byte) 7);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 8) {
                        byte[] goods = new byte[3];
                        goods[0] = 19;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 0, (byte) 8);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 9) {
                        byte[] goods = new byte[3];
                        goods[0] = 20;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 0, (byte) 9);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 10) {
                        byte[] goods = new byte[3];
                        goods[0] = 26;
                        goods[1] = -1;
                        goods[2] = -1;
                        startEncounter(goods, (byte) 0, (byte) 10);
                        break;
                    }
                    if (mapLayers[mapIndex].firstArg[action] == 11) {
                        byte[] goods = new byte[3];
                        goods[0] = 24;
                        goods[1] = 23;
                        goods[2] = 23;
                        startEncounter(goods, (byte) 0, (byte) 11);
                    }
                    break;
                case 14:
                    // Opens the trade dialog and picks the shop lists, then runs on; confirming
                    // the dialog on the map opens mapMode 3.
                    dialog.show(null, DigitFont.tradeOptions);
                    shopEquips = GameData.mapShopEquipIds[mapLayers[mapIndex].firstArg[action]];
                    shopItems = GameData.mapShopItemIds[mapLayers[mapIndex].firstArg[action]];
                    break;
                case 15:
                    // Pauses; handleMapKey has no case for type 15, so only runScript from
                    // paintObjects or advance can move on.
                    return false;
                case 17:
                    // Id 99 is not a variable: it raises scriptVars[10] by repeated level-ups until it
                    // reaches scriptVars[0], then sets scriptVars[31] to that level's expNeed entry, e.g.
                    // level 3 gives 62.
                    if (mapLayers[mapIndex].firstArg[action] == 99) {
                        // level up until the target level is reached
                        while (scriptVars[10] < scriptVars[0]) {
                            updateLevelStats((byte) 1);
                        }
                        scriptVars[31] = expNeed[scriptVars[10]];
                        break;
                    }
                    // Any other id adds secondArg to that script variable.
                    scriptVars[mapLayers[mapIndex].firstArg[action]] += mapLayers[mapIndex].secondArg[action];
                    break;
                case 18:
                    // Turns the player without moving; the value must be 0, 2, 4 or 6 for the idle
                    // animation to match.
                    facing = mapLayers[mapIndex].firstArg[action];
                    break;
                case 19:
                    {
                        // The text must contain '-': questTitle is the part before it, and with
                        // none substring(0, -1) throws.
                        questText = mapLayers[mapIndex].text.substring(mapLayers[mapIndex].textStart[mapLayers[mapIndex].firstArg[action]],
                                mapLayers[mapIndex].textEnd[mapLayers[mapIndex].firstArg[action]] + 1);
                        int dash = questText.indexOf("-");
                        questTitle = questText.substring(0, dash);
                        questBody = questText.substring(dash + 1);
                        break;
                    }
                case 20:
                    unlocked[mapLayers[mapIndex].firstArg[action]] = 1;
                    break;
                case 21:
                    // Sets the party size directly.
                    partySize = mapLayers[mapIndex].firstArg[action];
                    break;
                case 22:
                    // Removes every shown sprite of type firstArg without stopping it.
                    stopObjectType(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 23:
                    // With secondArg above 0 the sprites get state -10 and the script pauses;
                    // otherwise they start as they are and the script runs on.
                    runObjectType(mapLayers[mapIndex].firstArg[action], (byte) (mapLayers[mapIndex].secondArg[action] > 0 ? -10 : 0));
                    if (mapLayers[mapIndex].secondArg[action] > 0) {
                        return false;
                    }
                    break;
                case 24:
                    // Like op 23 with state -20, and also remembers the first sprite of that type
                    // for focusing.
                    runObjectType(mapLayers[mapIndex].firstArg[action], (byte) (mapLayers[mapIndex].secondArg[action] > 0 ? -20 : 0));
                    focusMode = mapLayers[mapIndex].thirdArg[action];
                    focusDir = mapLayers[mapIndex].fourthArg[action];
                    focusSprite = findObject(mapLayers[mapIndex].firstArg[action]);
                    if (mapLayers[mapIndex].secondArg[action] > 0) {
                        return false;
                    }
                    break;
                case 25:
                    // Scrolls the view; a positive thirdArg makes the script wait for it.
                    mapLayers[mapIndex].scrollTo(mapLayers[mapIndex].firstArg[action], mapLayers[mapIndex].secondArg[action],
                            mapLayers[mapIndex].thirdArg[action], mapLayers[mapIndex].fourthArg[action]);
                    if (mapLayers[mapIndex].thirdArg[action] > 0) {
                        return false;
                    }
                    break;
                case 26:
                    // Sets the view and always pauses.
                    mapLayers[mapIndex].setView(mapLayers[mapIndex].firstArg[action], mapLayers[mapIndex].secondArg[action]);
                    return false;
                case 27:
                    {
                        // Sets a frame wait shared through MapLayer and pauses.
                        MapLayer.waitFrames = mapLayers[mapIndex].firstArg[action];
                        return false;
                    }
                case 28:
                    // A positive argument sets choiceRequest 0, anything else 1.
                    choiceRequest = mapLayers[mapIndex].firstArg[action] > 0 ? (byte) 0 : (byte) 1;
                    break;
                case 29:
                    cameraTarget = mapLayers[mapIndex].firstArg[action];
                    break;
                case 30:
                    // A negative fade level is replaced with -50; fadeSpeed comes from secondArg.
                    fadeLevel = mapLayers[mapIndex].firstArg[action];
                    if (fadeLevel < 0) {
                        fadeLevel = -50;
                    }
                    fadeSpeed = mapLayers[mapIndex].secondArg[action];
                    break;
                case 31:
                    screenEffect = mapLayers[mapIndex].firstArg[action];
                    break;
                case 32:
                    // Scrolls towards the fixed point 160,160; a positive firstArg makes the
                    // script wait.
                    mapLayers[mapIndex].scrollTo((short) 160, (short) 160, mapLayers[mapIndex].firstArg[action], mapLayers[mapIndex].secondArg[action]);
                    if (mapLayers[mapIndex].firstArg[action] > 0) {
                        return false;
                    }
                    break;
                case 33:
                    // The result is ((x - 3) << 4, (y + 3) << 4): x 10, y 5 gives camera 112, 128.
                    mapLayers[mapIndex].cameraX = mapLayers[mapIndex].firstArg[action] + 7;
                    mapLayers[mapIndex].cameraY = mapLayers[mapIndex].secondArg[action] + 10;
                    mapLayers[mapIndex].cameraX = mapLayers[mapIndex].cameraX - 10;
                    mapLayers[mapIndex].cameraY = mapLayers[mapIndex].cameraY - 7;
                    mapLayers[mapIndex].cameraX = mapLayers[mapIndex].cameraX << 4;
                    mapLayers[mapIndex].cameraY = mapLayers[mapIndex].cameraY << 4;
                    break;
                case 34:
                    // Places the player directly at a tile and facing; the tile itself updates in
                    // updateMapState.
                    mapLayers[mapIndex].pixelX = mapLayers[mapIndex].firstArg[action] << 4;
                    mapLayers[mapIndex].pixelY = mapLayers[mapIndex].secondArg[action] << 4;
                    facing = mapLayers[mapIndex].thirdArg[action];
                    break;
                case 35:
                    initHero(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 36:
                    // Gives crystal firstArg at level 1.
                    effects[mapLayers[mapIndex].firstArg[action]].setLevel((byte) 1);
                    effects[mapLayers[mapIndex].firstArg[action]].owned = 1;
                    break;
                case 37:
                    // Mode 0 is a fresh start: empty bags, no crystals or spirits, one level-1
                    // hero with starting gear.
                    resetGame(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 38:
                    // Clearing the sprite first means init always runs, so the sprite is
                    // rebuilt each time.
                    slots[mapLayers[mapIndex].firstArg[action]].sprite = null;
                    if (slots[mapLayers[mapIndex].firstArg[action]].sprite == null) {
                        slots[mapLayers[mapIndex].firstArg[action]].init((byte) 2, mapLayers[mapIndex].firstArg[action]);
                    }
                    slots[mapLayers[mapIndex].firstArg[action]].sprite.play(3, true, true);
                    // Sprite id is 100 + slot index; case 39 removes by the same formula, so both
                    // must change together.
                    createObject(new Sprite((byte) (100 + mapLayers[mapIndex].firstArg[action]), mapLayers[mapIndex].secondArg[action],
                            mapLayers[mapIndex].thirdArg[action], slots[mapLayers[mapIndex].firstArg[action]].sprite,
                            (byte) -1));
                    break;
                case 39:
                    // Sprite ids from op 38 are 100 + slot, so this removes the one for slot
                    // firstArg.
                    stopObjectType((byte) (100 + mapLayers[mapIndex].firstArg[action]));
                    break;
                case 40:
                    // Grants spirit slot firstArg at level 1.
                    activateSlot(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 41:
                    overlayMode = mapLayers[mapIndex].firstArg[action];
                    break;
                case 42:
                    // The sprite at index firstArg is stopped and taken off the painted list.
                    sprites[mapLayers[mapIndex].firstArg[action]].stop();
                    removeObject(sprites[mapLayers[mapIndex].firstArg[action]]);
                    break;
                case 43:
                    // Money comes in tens: firstArg 5 adds 50.
                    gold += mapLayers[mapIndex].firstArg[action] * 10;
                    break;
                case 44:
                    equipBag.add(mapLayers[mapIndex].firstArg[action]);
                    break;
                case 45:
                    // Turns map-entry conditions on or off for the rest of the scan.
                    mapEntered = mapLayers[mapIndex].firstArg[action] > 0;
                    break;
                case 46:
                    // Opens the save list and runs on; gameState 18 covers the map until -7.
                    openSaveScreen();
                    break;
                case 47:
                    // Refills hp (stats[0]) and mp (stats[1]) for the first partySize heroes
                    // only.
                    for (int member = 0; member < partySize; member++) {
                        heroes[member].stats[0] = heroes[member].maxHp;
                        heroes[member].stats[1] = heroes[member].maxMp;
                    }
                    break;
                case 48:
                    // At a stored level of 2 or more the confirmation is skipped and the script
                    // continues; otherwise it pauses on the battleScene box.
                    if (loadByte("level") >= 2) {
                        break;
                    }
                    battleScene.show(DigitFont.fonts[6], 16246985, (byte) 0, (byte) 1, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 6);
                    return false;
                default:
                    break;
            }
            scriptStep++;
        }
        scriptIndex = -1;
        return true;
    }


  void activateSlot(byte slot) {
    if (slot == 0) {
      // Slot 0 is also deployed; slots 1 and 2 are only owned and levelled.
      slots[0].owned = 1;
      slots[0].setLevel((byte)1);
      slots[0].deployed = 1;
    } else if (slot == 1) {
      slots[1].owned = 1;
      slots[1].setLevel((byte)1);
    } else if (slot == 2) {
      slots[2].owned = 1;
      slots[2].setLevel((byte)1);
    }
  }

  void initHero(byte hero) {
    if (hero == 1) {
      heroes[1].resetStats();
      heroes[1].resetItems();
      // Hero 1 joins at level 1 and hero 2 at level 15, each with four starting equipment ids.
      heroes[1].setLevel((byte)1);
      heroes[1].exp = 0;
      // partySize follows the hero being set up: 2 for hero 1, 3 for hero 2. Other values change
      // nothing.
      partySize = 2;
      heroes[1].equip((byte)20);
      heroes[1].equip((byte)30);
      heroes[1].equip((byte)40);
      heroes[1].equip((byte)50);
    } else if (hero == 2) {
      heroes[2].resetStats();
      heroes[2].resetItems();
      heroes[2].setLevel((byte)15);
      heroes[2].exp = 0;
      partySize = 3;
      heroes[2].equip((byte)0);
      heroes[2].equip((byte)30);
      heroes[2].equip((byte)40);
      heroes[2].equip((byte)50);
    }
  }

  void resetGame(byte mode) {
    if (mode == 0) {
      if (equipBag != null) {
        equipBag.clear();
      }
      if (itemBag != null) {
        itemBag.clear();
      }
      // Only effects[0] is checked, so all five effects are expected to exist together.
      if (effects[0] != null) {
        // Crystals lose ownership but keep their level and exp.
        for (int i = 0; i < 5; i++) {
          effects[i].owned = 0;
        }
      }
      // itemBag, slots and heroes must already be created; unlike equipBag they are used without a null
      // check.
      slots[0].owned = 0;
      slots[1].owned = 0;
      slots[2].owned = 0;
      slots[0].deployed = 0;
      partySize = 1;
      heroes[0].resetStats();
      heroes[0].resetItems();
      heroes[0].setLevel((byte)1);
      heroes[0].exp = 0;
      // Starter bag: two each of items 0 and 4 plus one item 12.
      itemBag.add((byte)0);
      itemBag.add((byte)0);
      itemBag.add((byte)4);
      itemBag.add((byte)4);
      itemBag.add((byte)12);
      heroes[0].equip((byte)10);
      heroes[0].equip((byte)30);
      heroes[0].equip((byte)40);
      heroes[0].equip((byte)50);
    }
  }

  void loadSaveList()
  {
    // The index store holds one record per save slot: a level byte, followed by a writeUTF label
    // when the level is not -1.
    if (hasRecordStore("ShengYuRMS")) {
      try {
        RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);

        // More than three records would overrun saveLevels; the exception is caught and the remaining
        // entries keep their values.
        for (int i = 1; i <= store.getNumRecords(); i++) {
          byte[] record = store.getRecord(i);
          this.saveLevels[i - 1] = record[0];
          Debug.log("" + this.saveLevels[i - 1]);
          if (this.saveLevels[i - 1] != -1) {
            // the label follows the level byte
            System.arraycopy(record, 1, record, 0, record.length - 1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.saveLabels[i - 1] = in.readUTF();
          }
        }
        store.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  void createSaveList()
  {
    if (!hasRecordStore("ShengYuRMS")) {
      try {
        // Three one-byte records of -1 mark all three slots empty.
        RecordStore store = RecordStore.openRecordStore("ShengYuRMS", true);
        byte[] record = new byte[1];
        record[0] = -1;
        store.addRecord(record, 0, record.length);
        store.addRecord(record, 0, record.length);
        store.addRecord(record, 0, record.length);
        for (int i = 0; i < 3; i++) {
          this.saveLevels[i] = -1;
          this.saveLabels[i] = "";
        }
        store.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  void writeSaveInfo(byte slot)
  {
    // The level stored for the list is heroes[0].level % 100.
    this.saveLevels[slot] = (byte)(heroes[0].level % 100);
    this.timeZone = TimeZone.getDefault();
    this.calendar = Calendar.getInstance(this.timeZone);
    // Calendar.MONTH is zero-based, hence the +1.
    this.saveLabels[slot] = (this.calendar.get(Calendar.MONTH) + 1 + "月" + this.calendar.get(Calendar.DAY_OF_MONTH) + "日  " + this.calendar.get(Calendar.HOUR_OF_DAY)+ ":" + this.calendar.get(Calendar.MINUTE));
    try {
      // The index store is deleted and rebuilt so records 1 to 3 stay in slot order.
      RecordStore.deleteRecordStore("ShengYuRMS");
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      RecordStore store = RecordStore.openRecordStore("ShengYuRMS", true);

      for (int i = 0; i < 3; i++) {
        Debug.log(i + ": " + this.saveLevels[i] + "-" + this.saveLabels[i]);
        // Empty slots may still have a null label; writeUTF cannot take null, so it becomes "".
        if (this.saveLabels[i] == null) {
          this.saveLabels[i] = "";
        }
      }
      for (int i = 0; i < 3; i++) {
        byte[] record;
        if (this.saveLevels[i] != -1) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          out.writeUTF(this.saveLabels[i]);
          byte[] labelBytes = bytes.toByteArray();

          // The record is the level byte followed by the UTF bytes, which loadSaveList reads back
          // after shifting.
          record = new byte[labelBytes.length + 1];
          record[0] = this.saveLevels[i];
          System.arraycopy(labelBytes, 0, record, 1, labelBytes.length);
        } else {
          record = new byte[1];
          record[0] = this.saveLevels[i];
        }
        store.addRecord(record, 0, record.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void saveSlot(byte slot)
  {
    RecordStore store;
    byte[] data;
    try
    {
      // The old store goes first, so the new one holds exactly records 1 and 2.
      if (hasRecordStore(saveNames[slot])) {
        RecordStore.deleteRecordStore(saveNames[slot]);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      store = RecordStore.openRecordStore(saveNames[slot], true);
      // Size is 8 header bytes, two bytes per itemBag and equipBag entry plus a count byte for equipBag, 20
      // for five effects, 63 for three heroes (1+4+10+6 each), 2 flags, 9 for three slots and 200
      // switches. With 3 itemBag and 2 equipBag entries that is 313 bytes.
      int i = 7 + itemBag.count * 2 + 1 + equipBag.count * 2 + 20 + 63 + 2 + 9 + 200 + 1;
      Debug.log("" + i);
      data = new byte[i];
      data[0] = stageNumber;
      data[1] = playerTileX;
      data[2] = playerTileY;
      data[3] = facing;
      data[4] = partySize;
      // Two base-100 digits: gold 1234 becomes 12 and 34.
      data[5] = (byte)(gold / 100);
      data[6] = (byte)(gold % 100);
      data[7] = itemBag.count;
      for (int j = 0; j < itemBag.count; j++) {
        data[8 + j * 2] = itemBag.ids[j];
        data[8 + j * 2 + 1] = itemBag.amounts[j];
      }
      // The equipment block starts right after the item pairs: 8 + count * 2.
      int j = 8 + data[7] * 2;
      data[j] = equipBag.count;
      for (int k = 0; k < equipBag.count; k++) {
        data[j + 1 + k * 2] = equipBag.ids[k];
        data[j + 1 + k * 2 + 1] = equipBag.amounts[k];
      }
      int k = j + 1 + equipBag.count * 2;
      for (int m = 0; m < 5; m++) {
        data[k + m * 4] = effects[m].level;
        // Effect exp is stored low part first, hundreds second. loadSlot rebuilds it as
        // hundreds*100 + low, so exp values above 12799 do not fit.
        data[k + 1 + m * 4] = (byte)(effects[m].exp % 100);
        data[k + 2 + m * 4] = (byte)(effects[m].exp / 100);
        data[k + 3 + m * 4] = effects[m].owned;
      }
      // Hero blocks follow the 20 crystal bytes: level, four exp digits, 10 skills, 6 equipment
      // ids, 21 bytes each.
      int m = k + 20;
      for (int n = 0; n < 3; n++) {
        data[m++] = heroes[n].level;
        // experience is stored as base-100 digits, lowest first
        data[m++] = (byte)(heroes[n].exp % 100);
        data[m++] = (byte)(heroes[n].exp / 100 % 100);
        data[m++] = (byte)(heroes[n].exp / 10000 % 100);
        data[m++] = (byte)(heroes[n].exp / 1000000);
        for (int idx = 0; idx < 10; idx++) {
          data[m++] = heroes[n].skills[idx];
        }
        for (int idx = 0; idx < 6; idx++) {
          data[m++] = heroes[n].equipment[idx];
        }
      }
      data[m++] = bonusFlag;
      data[m++] = phase;
      for (int n = 0; n < 3; n++) {
        data[m++] = slots[n].level;
        data[m++] = slots[n].deployed;
        data[m++] = slots[n].owned;
      }
      Debug.log("" + m);
      for (int n = 0; n < 200; n++) {
        data[m + n] = (byte)(switches[n] ? 1 : 0);
      }
      // Record 1 holds every number; record 2 holds the quest text.
      store.addRecord(data, 0, data.length);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(questText);
      data = bytes.toByteArray();
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
  }

  public void loadSlot(byte slot) {
    if (hasRecordStore(saveNames[slot])) {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore(saveNames[slot], false);
        byte[] data = store.getRecord(1);
        // The first five bytes do not go back into the fields they were saved from. The cursor and
        // direction bytes feed startX, startY and startFacing, and saveLoaded marks that they came from a
        // save.
        enterScene((byte)(data[0] % 100));
        this.startX = data[1];
        this.startY = data[2];
        this.startFacing = data[3];
        this.saveLoaded = true;
        partySize = data[4];
        // Rebuilds gold as hi * 100 + lo, undoing saveSlot.
        gold = (short)(data[5] * 100 + data[6]);

        itemBag.count = data[7];
        // Starting at 7 and reading at j+1 lines up with saveSlot, whose itemBag pairs begin at byte
        // 8.
        int j = 7;
        for (int k = 0; k < itemBag.count; k++) {
          itemBag.ids[k] = data[j + 1 + k * 2];
          itemBag.amounts[k] = data[j + 1 + k * 2 + 1];
        }
        // Moves past the count byte and the item pairs to equipBag's count byte.
        j = j + 1 + data[7] * 2;

        equipBag.count = data[j];
        for (int k = 0; k < equipBag.count; k++) {
          equipBag.ids[k] = data[j + 1 + k * 2];
          equipBag.amounts[k] = data[j + 1 + k * 2 + 1];
        }
        j = j + 1 + equipBag.count * 2;

        for (int k = 0; k < 5; k++) {
          effects[k].level = data[j + k * 4];
          // Exp is high part * 100 + low part, the reverse of saveSlot's order.
          effects[k].exp = (short)(data[j + 2 + k * 4] * 100 + data[j + 1 + k * 4]);
          effects[k].owned = data[j + 3 + k * 4];
        }
        j = j + 20;

        for (int k = 0; k < 3; k++) {
          heroes[k].level = data[j++];
          // Base-100 digits low first: bytes 56, 34, 12, 0 give 12 * 10000 + 34 * 100 + 56 =
          // 123456.
          heroes[k].exp = (data[j + 3] * 1000000 + data[j + 2] * 10000 + data[j + 1] * 100 + data[j]);
          j += 4;
          for (int m = 0; m < 10; m++) {
            heroes[k].skills[m] = data[j++];
          }
          for (int m = 0; m < 6; m++) {
            heroes[k].equipment[m] = data[j++];
          }
        }
        bonusFlag = data[j++];
        phase = data[j++];
        for (int k = 0; k < 3; k++) {
          slots[k].level = data[j++];
          slots[k].deployed = data[j++];
          slots[k].owned = data[j++];
        }
        for (int k = 0; k < 200; k++) {
          switches[k] = (data[j + k] == 1);
        }
        // Record 2 is the writeUTF quest text.
        data = store.getRecord(2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        questText = in.readUTF();
        System.out.println(questText);
        int k = questText.indexOf("-");
        // With no '-' or a leading '-', questTitle and questBody keep their previous values.
        if (k > 0) {
          questTitle = questText.substring(0, k);
          questBody = questText.substring(k + 1);
        }
      } catch (IOException e) {
        // A read failure switches to screen 15, which paint draws with drawError.
        gameState = 15;
        repaint();
        if (keyHandled) {
          pendingKey = -1000;
        }
      } catch (RecordStoreException e) {
      } finally {
        try {
          if (store != null)
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
  }

  protected void paint(Graphics g)
  {
    // All text uses the small proportional font.
    g.setFont(font);

    switch (gameState)
    {
    case 12:
      g.setColor(16777215);
      g.fillRect(0, 0, 320, 240);

      // Anchor 3 is HCENTER | VCENTER, centring the splash on the 320x240 screen.
      g.drawImage(this.background, 160, 120, 3);
      break;
    case 11:
      g.drawImage(this.background, 0, 0, 20);
      g.drawImage(this.icon, 160, 225, 40);
      // The mirrored copy is anchored bottom-left at x 160 while the plain one is bottom-right
      // there, so they meet at the centre.
      g.drawRegion(this.icon, 0, 0, this.icon.getWidth(), this.icon.getHeight(), 2, 160, 225, 36);
      // Anchor 33 is BOTTOM | HCENTER; the image bobs 1 px with frameCounter's parity.
      g.drawImage(this.bgImage, 160, 225 - (frameCounter % 2 == 0 ? 28 : 29), 33);
      // Transform 1 flips the image vertically below the baseline. Both offsets step by one pixel
      // as frameCounter alternates parity.
      g.drawRegion(this.bgImage, 0, 0, this.bgImage.getWidth(), this.bgImage.getHeight(), 1, 160, 225 + (frameCounter % 2 == 0 ? 2 : 3), 17);

      g.setClip(130, 204, 60, 16);
      // The clip shows one 16-pixel row of the image, picked by titleCursor. With titleCursor = 2 the image
      // starts at y = 172, so its third row lies in the clip.
      g.drawImage(this.backgroundImg, 160, 204 - titleCursor * 16, 17);

      break;
    case 16:
      drawSoundMenu(g);
      break;
    case 13:
      drawHelp(g);
      break;
    case 14:
      drawLoading(g);
      break;
    case 17:
      drawSlotList(g);
      break;
    case 18:
      drawRecords(g);
      break;
    case 15:
      drawError(g);
      break;
    case 19:
      drawFail(g);
      break;
    case 20:
      drawSoundPrompt(g);
      break;
    case 1:
      // While inputEnabled is false, each paint in states 1 and 2 counts up inactivePaints. The third count
      // and every later one calls enableInput.
      if (!inputEnabled) {
        inactivePaints++;
        if (inactivePaints > 2) {
          enableInput();
        }
      }
      // Map modes paint first, then units may respawn.
      renderState(g);
      respawnUnits();
      break;
    case 2:
      if (!inputEnabled) {
        inactivePaints++;
        if (inactivePaints > 2) {
          enableInput();
        }
      }
      // Battle drawing is handled outside this class.
      Battle.paintBattle(g);
      break;
    case 30:
      paintTransition(g);
    }

    if (pauseBox.visible) {
      // Drawn last, so the pause box sits over every state.
      pauseBox.draw(g);
    }
  }

  public void clearButtons() {
    this.actions = null;
  }

  void respawnUnits() {
    // Runs at most once every 15 seconds. If mapMode is nonzero the timestamp is left alone, so
    // the queue is retried on the next paint.
    if (System.currentTimeMillis() - respawnTime <= 15000L) return;
    // Units return only while walking; the queue is kept until then.
    if (mapMode == 0) {
      respawnTime = System.currentTimeMillis();
      if (lastTakenUnit > -1) {
        // The loop is inclusive, so takenUnits 0 through lastTakenUnit each get one addUnit before
        // the index is reset to -1.
        for (int i = 0; i <= lastTakenUnit; i++) {
          addUnit(takenUnits[i]);
        }
        lastTakenUnit = -1;
      }
    }
  }

  void drawSoundPrompt(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);

    g.setColor(16777215);
    g.drawString("是否开启声音", 160, 100, 17);

    // Anchors 36 and 40 put the labels in the bottom-left and bottom-right corners, over -6 (yes)
    // and -7 (no) as state 20 handles them.
    g.drawString("是", 0, 240, 36);
    g.drawString("否", 320, 240, 40);
  }

  public void drawFail(Graphics g) {
    // The image is loaded once and kept. If loading throws, failImage stays null and loading is
    // tried again on the next paint.
    if (this.failImage == null) {
      try {
        this.failImage = Image.createImage("/fail.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    // A null failImage, when loading failed, is passed to drawImage as it is.
    g.drawImage(this.failImage, 160, 70, 17);
  }

  public void drawSoundMenu(Graphics g)
  {
    g.translate(72, 16);
    drawBackground(g);

    drawPanel(g);

    // The status text is drawn after translating back, so it is centred on the whole screen at x
    // 160.
    g.translate(-72, -16);

    g.setColor(7945493);
    g.drawString("音乐:    " + (soundOn ? "开" : "关"), 160, 110, 17);
  }

  void drawSlotList(Graphics g) {
    g.translate(72, 16);
    drawBackground(g);

    drawPanel(g);

    battleMenu.drawFrame(g, 10, 88, 6, 17, false);

    g.setColor(12613951);
    g.fillRect(13, 80, 150, 1);
    g.setColor(14794102);
    g.fillRect(13, 81, 150, 1);

    g.setColor(12613951);
    g.fillRect(13, 134, 150, 1);
    g.setColor(14794102);
    g.fillRect(13, 135, 150, 1);

    for (int i = 0; i < 3; i++) {
      // Levels of 0 or -1 show the empty label, a little lower to sit in the middle of the row.
      if (this.saveLevels[i] > 0) {
        drawOutlinedText(g, "主角等级 : " + this.saveLevels[i], 88, 32 + 54 * i, 17, 14794359, 3674113);

        drawOutlinedText(g, "时间 : " + this.saveLabels[i], 88, 52 + 54 * i, 17, 14794359, 3674113);
      } else {
        drawOutlinedText(g, "暂无记录", 88, 37 + 54 * i, 17, 14794359, 3674113);
      }

    }

    // The frame shows which of the three rows saveCursor points at.
    drawSlotFrame(g, this.saveCursor);

    g.translate(-72, -16);
  }

  void drawSlotFrame(Graphics g, byte row) {
    // Each row is 54 px below the last, matching the slot list spacing.
    g.translate(11, 27 + 54 * row);

    battleMenu.drawFrame(g, 31, 0, 0, 0, false);
    // Frame 31 is a corner drawn four times with transforms (ROT180, MIRROR_ROT180, MIRROR) into
    // the four corners of a 152x53 box.
    battleMenu.drawFrameTransformed(g, 31, 152, 53, 40, 3);
    battleMenu.drawFrameTransformed(g, 31, 0, 53, 36, 1);
    battleMenu.drawFrameTransformed(g, 31, 152, 0, 24, 2);

    // Frames 32 and 33 are the horizontal and vertical edges, mirrored for the far sides.
    battleMenu.drawFrame(g, 32, 7, 0, 0, false);
    battleMenu.drawFrameTransformed(g, 32, 7, 53, 36, 3);

    battleMenu.drawFrame(g, 33, 0, 7, 0, false);
    battleMenu.drawFrameTransformed(g, 33, 152, 7, 24, 2);

    g.translate(-11, -(27 + 54 * row));
  }

  void drawSlotDetails(Graphics g)
  {
    for (byte slot = 0; slot < 3; slot = (byte)(slot + 1)) {
      // Only slots with owned == 1 are listed. activateSlot is the only shown code that sets it.
      if (slots[slot].owned != 1) {
        continue;
      }
      // The portrait and sprite come first, then the three bars for level, power and the badge.
      drawSlotHeader(g, slot);

      int i = 60;
      int j = 39;

      int k = 103;
      int m = 7;
      for (int n = 0; n < 3; n++) {
        g.setColor(14794359);
        g.fillRect(i, j + n * 15 + 54 * slot, k, m);
      }
      drawLevelBadge(g, 1, i + 3, j - 3 + 0 + 54 * slot);
      drawStatLabel(g, 3, i + 3, j - 3 + 15 + 54 * slot);
      drawLevelBadge(g, 0, i + 3, j - 3 + 30 + 54 * slot);

      drawByteNumber(g, slots[slot].level, i + 45, j + 4 + 54 * slot);
      drawIntNumber(g, slots[slot].power, i + 52, j + 4 + 15 + 54 * slot);

      // The badge cell shows whether the slot has reached level 10.
      if (slots[slot].level < 10)
        drawLevelBadge(g, 3, i + 36, j - 6 + 30 + 54 * slot);
      else {
        drawLevelBadge(g, 2, i + 36, j - 6 + 30 + 54 * slot);
      }
      // Frame 51 marks the deployed spirit.
      if (slots[slot].deployed == 1)
        battleMenu.drawFrameAt(g, 51, 96, 29 + 54 * slot);
    }
  }

  void drawSlotHeader(Graphics g, byte slot)
  {
    battleMenu.drawFrameAt(g, GameData.portraitFrames[slot], 13, 32 + 54 * slot);
    battleMenu.drawFrameAt(g, 55, 13, 48 + 54 * slot);

    // The sprite is built once and cached, with mode 3 at level 10 and 2 below; op 38 nulls it to
    // force a rebuild.
    if (slots[slot].sprite == null)
    {
      if (slots[slot].level == 10)
        slots[slot].init((byte)3, slot);
      else
        slots[slot].init((byte)2, slot);
    }

    slots[slot].sprite.x = 45;
    slots[slot].sprite.y = (70 + 54 * slot);

    slots[slot].sprite.draw(g);
    // Drawn, then stepped, so it animates once per paint.
    slots[slot].sprite.update();
  }


    void drawPartyStats(Graphics g) {
        int w = 1;
        // Each hero gets a 54-px block: energy, hp and mp gauges 12 px apart, then a row of three
        // stats.
        for (int i = 0; i < partySize; ++i) {
            for (int j = 0; j < 4; ++j) {
                g.setColor(0xe1be77);
                if (j < 3) {
                    g.fillRect(52, 38 + j * 12 + 54 * i, 108, 3);
                }
                else {
                    g.fillRect(13, 38 + j * 12 + 54 * i, 151, 6);
                }

                if (j < 3) {
                    g.setColor(8288618);
                    g.fillRect(83, 38 + 54 * i + j * 12, 72, 3);

                    if (j == 0) { // 画能量条

                        // Fixed point with 24 fraction bits: 72 << 24 is 1207959552, which still
                        // fits in an int. For maxEnergy 100, energy 50: 1207959552 / 100 =
                        // 12079595, times 50 is 603979750, and >> 24 gives 35. maxEnergy must be
                        // non-zero or the division throws.
                        w = ((72 << 24) / heroes[i].maxEnergy * heroes[i].energy) >> 24;

                        // Truncation leaves a full bar 1 px short (maxEnergy 100, energy 100 gives
                        // 71), so a full gauge is forced to exactly 72.
                        if (heroes[i].maxEnergy == heroes[i].energy) {
                            w = 72;
                        }
                        if (w <= 0) {
                            w = 1;
                        }
                    }
                    else if (j == 1) { // 画血条

                        w = ((72 << 24) / heroes[i].maxHp * heroes[i].stats[0]) >> 24;

                        if (heroes[i].maxHp == heroes[i].stats[0]) {
                            w = 72;
                        }
                        if (w <= 0) {
                            w = 1;
                        }
                    }
                    else if (j == 2) { // 画蓝

                        w = ((72 << 24) / heroes[i].maxMp * heroes[i].stats[1]) >> 24;

                        if (heroes[i].maxMp == heroes[i].stats[1]) {
                            w = 72;
                        }
                        if (w <= 0) {
                            w = 1;
                        }
                    }

                    // The clip width w cuts the full 72-px bar drawn by drawBar to the gauge
                    // length.
                    g.setClip(83, 38 + 54 * i + j * 12, w, 3);
                    drawBar(g, GameData.barFrames[j], 83, 38 + 54 * i + j * 12);
                    g.setClip(0, 0, 320, 240);
                }
            }
            drawHeroHead(g, i);
            int cellW = 12;
            int offsetY = 30;

            drawStatLabel(g, 0, 54, offsetY + 54 * i);
            // Shown as value/max right-aligned at x 158.
            drawNumber(g, heroes[i].energy, heroes[i].maxEnergy, 158, offsetY + 54 * i + 10);
            drawStatLabel(g, 1, 54, offsetY + 54 * i + cellW);
            drawNumber(g, heroes[i].stats[0], heroes[i].maxHp, 158,
                    offsetY + 54 * i + 10 + cellW);

            drawStatLabel(g, 2, 54, offsetY + 54 * i + cellW * 2);
            drawNumber(g, heroes[i].stats[1], heroes[i].maxMp, 158,
                    offsetY + 54 * i + 10 + cellW * 2);
            int offsetX = 14;
            drawStatLabel(g, 3, offsetX, offsetY + 54 * i + cellW * 3);
            drawStatLabel(g, 4, offsetX + 50, offsetY + 54 * i + cellW * 3);
            drawStatLabel(g, 5, offsetX + 50 + 50, offsetY + 54 * i + cellW * 3);

            drawIntNumber(g, heroes[i].stats[2], offsetX + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
            drawIntNumber(g, heroes[i].stats[3], offsetX + 50 + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
            drawIntNumber(g, heroes[i].stats[4], offsetX + 50 + 50 + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
        }
    }

    void drawHeroHead(Graphics g, int i) {
        battleMenu.drawFrameAt(g, GameData.headFrames[i], 14, 52 + 54 * i);
        // The level number sits right-aligned under the head.
        drawByteNumber(g, heroes[i].level, 53, 63 + 54 * i);
    }

    void drawHeroDetails(Graphics g) {
        for (int i = 0; i < partySize; ++i) {

            for (int j = 0; j < 4; ++j) {
                g.setColor(0xe1be77);
                if (j < 3) {
                    g.fillRect(52, 38 + j * 12 + 54 * i, 108, 3);
                }
                else {
                    g.fillRect(13, 38 + j * 12 + 54 * i, 151, 6);
                }
            }

            drawHeroHead(g, i);
            boolean canEquip = true;

            // 职业不符的武器不显示属性差
            if (equipDefs[equipId].slot == 0
                    && equipDefs[equipId].heroClass != 0
                    && equipDefs[equipId].heroClass != classIds[i]) {
                canEquip = false;
            }
            // The equipped slot is indexed by the candidate's slot, so the comparison is always
            // against the item of the same kind.
            byte equippedId = heroes[i].equipment[equipDefs[equipId].slot];
            int cellW = 12;

            int offsetX = 112;
            int offsetY = 30;

            drawStatLabel(g, 1, 54, offsetY + 54 * i);
            drawIntNumber(g, heroes[i].stats[0], offsetX, offsetY + 54 * i + 11);

            if (canEquip) {

                // Differences are drawn only for heroes of a matching class.
                drawStatDiff(g, (byte) i, (byte) 0, equippedId, equipId, offsetX, offsetY
                        + 54 * i + 11);
            }

            drawStatLabel(g, 2, 54, offsetY + 54 * i + cellW);
            drawIntNumber(g, heroes[i].stats[1], offsetX,
                    offsetY + 54 * i + 11 + cellW);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 1, equippedId, equipId, offsetX, offsetY
                        + 54 * i + 11 + cellW);
            }

            drawStatLabel(g, 3, 54, offsetY + 54 * i + cellW * 2);
            drawIntNumber(g, heroes[i].stats[2], offsetX,
                    offsetY + 54 * i + 11 + cellW * 2);

            if (canEquip) {

                drawStatDiff(g, (byte) i, (byte) 2, equippedId, equipId, offsetX, offsetY
                        + 54 * i + 11 + cellW * 2);
            }

            offsetX = 14;
            // Stat 3's number goes at 14 + 41 = 55; the next line moves stat 4's to 122.
            offsetX += 68 - 27;

            drawStatLabel(g, 4, 14, offsetY + 54 * i + cellW * 3);
            drawIntNumber(g, heroes[i].stats[3], offsetX,
                    offsetY + 54 * i + 11 + cellW * 3);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 3, equippedId, equipId, offsetX, offsetY
                        + 54 * i + 11 + cellW * 3);
            }

            offsetX += 68 - 1;

            drawStatLabel(g, 5, 14 + 71, offsetY + 54 * i + cellW * 3);
            drawIntNumber(g, heroes[i].stats[4], offsetX,
                    offsetY + 54 * i + 11 + cellW * 3);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 4, equippedId, equipId, offsetX, offsetY
                        + 54 * i + 11 + cellW * 3);
            }

        }
    }

    void drawStatDiff(Graphics g, byte heroIndex, byte statIndex, byte itemId, byte equipIndex, int offsetX,
           int offsetY) {

        int w = 0;

        // left is the candidate's bonus. Nothing is drawn when it is 0, even if the equipped item
        // has that stat.
        short left = getHeroStat(equipIndex, statIndex);

        if (itemId < 0) {
            // An empty slot shows the full bonus as a gain.
            if (left != 0) {
                battleMenu.drawFrameTransformed(g, 42, offsetX + 7, offsetY, 40, 0);
                drawIntNumber(g, left, offsetX + 28, offsetY);

            }
        }
        else {
            if (left != 0) {

                int dif = getHeroStat(itemId, statIndex);

                // Frame 42 marks a gain and 43 a loss or no change: a candidate attack of 12 over
                // an equipped 8 shows 42 and 4.
                if (dif < left) {
                    battleMenu.drawFrameTransformed(g, 42, offsetX + 7, offsetY, 40, 0);
                    drawIntNumber(g, left - dif, offsetX + 28, offsetY);
                }
                else {
                    battleMenu.drawFrameTransformed(g, 43, offsetX + 7, offsetY, 40, 0);
                    drawIntNumber(g, dif - left, offsetX + 28, offsetY);
                }
            }
        }
    }

    short getHeroStat(byte itemId, byte statIndex) {
        // Equipment bonuses by statIndex 0 to 4: hp, mp, attack, defence, agility; any other index
        // gives 0.
        switch (statIndex) {
            case 0:
                return equipDefs[itemId].hpBonus;
            case 1:
                return equipDefs[itemId].mpBonus;
            case 2:
                return equipDefs[itemId].attackBonus;
            case 3:
                return equipDefs[itemId].defenseBonus;
            case 4:
                return equipDefs[itemId].agilityBonus;

        }
        return 0;
    }

    void drawStatLabel(Graphics g, int index, int x, int y) {
        // Frame 39 is a strip of 26-px labels; the 26x13 clip and a shift of 26 * index show one,
        // so index 2 draws at x - 52.
        g.setClip(x, y, 26, 13);
        battleMenu.drawFrameAt(g, 39, x - 26 * index, y);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Same cell trick as drawStatLabel on frame 56, so i selects the cell to show.
     */
    void drawLevelBadge(Graphics g, int i, int x, int y) {
        g.setClip(x, y, 26, 13);
        battleMenu.drawFrameAt(g, 56, x - 26 * i, y);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Same layout as drawSlotList, with frame 41 as the heading and brown colours.
     */
    void drawRecords(Graphics g) {
        g.translate(72, 16);
        drawBackground(g);
        drawPanel(g);
        battleMenu.drawFrame(g, 41, 88, 6, 17, false);

        g.setColor(0xc0793f);
        g.fillRect(13, 80, 150, 1);

        g.setColor(0xe1bd76);
        g.fillRect(13, 81, 150, 1);

        g.setColor(0xc0793f);
        g.fillRect(13, 134, 150, 1);

        g.setColor(0xe1bd76);
        g.fillRect(13, 135, 150, 1);

        for (int i = 0; i < 3; ++i) {
            if (saveLevels[i] > 0) {
                drawOutlinedText(g, "主角等级 : " + saveLevels[i], 88, 32 + 54 * i, 17,
                        0xe1be77, 0x381001);
                drawOutlinedText(g, "时间 : " + saveLabels[i], 88, 52 + 54 * i, 17,
                        0xe1be77, 0x381001);

            }
            else {
                drawOutlinedText(g, "暂无记录", 88, 37 + 54 * i, 17, 0xe1be77,
                        0x381001);
            }

        }

        // The frame is drawn around the row of the selected slot, which marks the current choice.
        drawSlotFrame(g, saveCursor);
        g.translate(-72, -16);
    }

    static void disableInput() {
        // inactivePaints starts at 0 so input returns on the third map or battle paint.
        inputEnabled = false;
        inactivePaints = 0;
    }

    static void enableInput() {
        inputEnabled = true;

    }

    /**
     * keysHeld counts keys currently held. While input is inactive the press is dropped and the
     * sentinel -1000 stored instead.
     */
    protected void keyPressed(int key) {
        ++keysHeld;

        if (!inputEnabled) {
            pendingKey = -1000;
            return;
        }
        pendingKey = key;
        keyHandled = false;
    }

    /**
     * keyHandled is only set once every held key is released. keysHeld is clamped at 0 in case
     * releases outnumber presses.
     */
    protected void keyReleased(int key) {
        --keysHeld;

        if (keysHeld <= 0) {
            keyHandled = true;
            keysHeld = 0;
        }
    }

    // 开启右边菜单
    void createRightMenu() {
        battleMenu = new BattleMenu(0, "/rightmenu.png", 320, 240);
        battleMenu.load();
    }

    void destroyRightMenu() {
        // battleMenu must be set; this unloads it and drops the reference.
        battleMenu.unload();
        battleMenu = null;
    }

    public boolean handleKey(int key) {

        // Keys are ignored while loading; returning false leaves pendingKey untouched.
        if (gameState == 14) {
            return false;
        }
        // Between two tiles in free walking an idle frame walks on as a walk key, which handleMapKey
        // turns into the step's own direction.
        if (key == -1000 && gameState == 1 && mapMode == 0 && scriptIndex < 0 && !dialog.visible && !pauseBox.visible
                && mapLayers[0].pixelX % 16 + mapLayers[0].pixelY % 16 != 0) {
            key = getKeyCode(Canvas.UP);
        }

        // With no key pressed in state 1 (unless popupRequest is 1), the idle animation for the
        // current even facing is replayed each frame and walkTick is reset.
        if (key == -1000 && gameState == 1
                && popupRequest != 1) {
            // walkTick restarts, so the next walk starts a full four-call animation cycle.
            walkTick = 0;
            switch (facing) {
                case 0:
                    animator.play(6, true, true);
                    break;
                case 2:
                    animator.play(4, true, true);
                    break;
                case 4:
                    animator.play(5, true, true);
                    break;
                case 6:
                    animator.play(7, true, true);
                    break;
            }
        }
        // No key while mapEntered is false means nothing to redraw, so false is returned before
        // redrawNeeded is set.
        if (key == -1000 && !mapEntered) {
            return false;
        }
        redrawNeeded = true;
        int gameAction = 0;
        // Soft keys and the sentinel pass through as they are; getGameAction throws
        // IllegalArgumentException for codes it cannot map.
        if (key == -1000 || key == -6 || key == -7) {
            gameAction = key;
        }
        else {
            try {
                gameAction = getGameAction(key);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // An open pause box swallows all input. Choice 0 resumes, 1 returns to the main menu and 2
        // sets quitRequested, which ends the main loop and exits.
        if (pauseBox.visible) {
            // handleKey returns 1 once a choice is made; the box then closes.
            if (pauseBox.handleKey(gameAction) == 1) {
                if (pauseBox.choice != 0) {
                    if (pauseBox.choice == 1) {
                        restartGame();
                    }
                    else if (pauseBox.choice == 2) {
                        quitRequested = true;
                    }
                }
                pauseBoxOpen = false;
            }

            pendingKey = -1000; // 清空
            return true;
        }

        // 战斗中的方向键保持按下状态
        if (gameState != 1 || mapMode != 0
                || gameAction != 2 && gameAction != 5 && gameAction != 1
                && gameAction != 6) {
            // On the map in mapMode 0, UP, LEFT, RIGHT and DOWN (1, 2, 5, 6) leave keyHandled
            // false, so holding one walks every frame until release.
            keyHandled = true;
        }
        // 游戏的按键消息处理！
        switch (gameState) {

            // Entering map input releases the menu images.
            case 1:
                background = null;
                backgroundImg = null;
                bgImage = null;
                icon = null;

                clearButtons();
                loadProgress = 0;
                loadTick = 0;
                cursor = 0;
                // The key itself goes to handleMapKey as a game action.
                handleMapKey(gameAction);
                break;
            case 2:
                // Battle takes real keys only; the sentinel is not passed on.
                if (gameAction != -1000) Battle.dispatchKey(gameAction);
                break;
            case 11:
                switch (gameAction) {

                    case -6:
                    case Canvas.FIRE:
                        switch (titleCursor) {
                            case 0:
                                backgroundImg = null;
                                clearButtons();
                                // Starts a new game: switches cleared, scene 47 loaded and newGame
                                // set.
                                loadSettings();
                                break;
                            case 1:
                                // The load list returns to the title (returnState 11) on -7.
                                gameState = 17;
                                returnState = 11;
                                saveCursor = 0;

                                loadSaveList();
                                createRightMenu();
                                break;
                            case 2:
                                gameState = 16;
                                createRightMenu();
                                break;
                            case 3:
                                // Help opens on its first tab, wrapped to 121 px.
                                gameState = 13;

                                createRightMenu();
                                TabBar.init(0, menuLabels, null, 80);
                                helpScroll = 0;
                                helpLines = wrapText(helpTexts[0], 121,
                                        font, '\n');
                                break;
                            case 4:

                                this.quitRequested = true;
                                break;
                        }
                        break;
                    case Canvas.UP:
                        titleCursor--;
                        if (titleCursor == -1) {
                            titleCursor = 4;
                        }
                        break;
                    case Canvas.DOWN:
                        titleCursor++;
                        if (titleCursor == 5) {
                            titleCursor = 0;
                        }
                        break;
                }
                break;
            case 12:
                // Any key on the splash moves to the sound prompt.
                gameState = 20;
                break;
            case 13: {

                // With fontHeight 16, 197 / 20 - 3 = 6 rows, so scrolling stops with six lines
                // left.
                byte rows = (byte) (197 / (fontHeight + 4) - 3);
                switch (gameAction) {

                    case Canvas.UP:
                        if (helpScroll > 0) {
                            --helpScroll;
                        }
                        break;
                    case Canvas.DOWN:
                        if (helpScroll < helpLines.length - rows) {
                            ++helpScroll;
                        }
                        break;
                    case -7:
                        gameState = 11;
                        helpLines = null;
                        break;
                    default:
                        // Other keys go to the tab bar; a tab change rewraps that tab's text from
                        // the top.
                        if (TabBar.handleKey(gameAction)) {
                            helpScroll = 0;
                            helpLines = wrapText(
                                    helpTexts[TabBar.selected], 121, font,
                                    '\n');

                        }
                        break;
                }
                break;
            }
            case 15:

                // From the error screen -7 goes back to the title.
                if (gameAction == -7) {
                    restartGame();
                }
                break;
            case 16:
                switch (gameAction) {
                    case -7:

                        gameState = 11;
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // The flag flips first, so playMusic starts music only when turning it on.
                        soundOn = !soundOn;
                        playMusic(0);
                        if (!soundOn) {
                            stopMusic();
                        }

                        break;
                }
                break;
            case 17:
                switch (gameAction) {
                    case Canvas.UP:
                        if (saveCursor > 0) {
                            --saveCursor;
                        }
                        break;
                    case Canvas.DOWN:
                        if (saveCursor < 2) {
                            ++saveCursor;
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // Only slots with a level above zero hold a save. After loadSlot, saveLevels,
                        // effects and slots are re-applied from their own stored values so derived
                        // data matches what was loaded.
                        if (saveLevels[saveCursor] > 0) {
                            // Map objects are cleared before loading so the saved scene starts
                            // clean.
                            reset();
                            loadSlot(saveCursor);
                            for (int i = 0; i < partySize; ++i) {
                                heroes[i].setLevel(heroes[i].level);
                            }

                            for (int i = 0; i < 5; ++i) {
                                effects[i].setLevel(effects[i].level);
                            }

                            for (int i = 0; i < 3; ++i) {
                                slots[i].setLevel(slots[i].level);
                            }
                        }
                        break;
                    case -7:
                        // -7 returns to the state the list was opened from, the title or the map.
                        gameState = returnState;
                        break;
                }
                break;
            case 18:
                switch (gameAction) {
                    case Canvas.UP:
                        if (saveCursor > 0) {
                            --saveCursor;
                        }
                        break;
                    case Canvas.DOWN:
                        if (saveCursor < 2) {
                            ++saveCursor;
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // The save list is reloaded after saving so the record list shows the new
                        // level and time.
                        saveSlot(saveCursor);
                        // The index record follows the save so the list shows the new level and
                        // time.
                        writeSaveInfo(saveCursor);
                        loadSaveList();
                        break;
                    case -7:
                        // Back to the map; mapMode was set to 0 when the list opened.
                        gameState = 1;
                        break;
                }
                break;

            case 19:


                // State 19 shows the battleScene box again on every handled frame.
                battleScene.show("", 0xF7E8C9,
                        (byte) 0, (byte) 0, "确认", "取消", (byte) 8);

                break;

            case 20:

                switch (gameAction) {
                    case -7:
                        // Either answer goes to the title; FIRE or -6 turns music on first.
                        soundOn = false;
                        restartGame();
                        break;
                    case -6:
                    case Canvas.FIRE:
                        soundOn = true;
                        playMusic(0);
                        restartGame();
                        break;
                }
                break;
        }

        // A handled key is consumed; a held walk key stays pending.
        if (keyHandled) {
            pendingKey = -1000;
        }

        return true;
    }

    public void restartGame() {

        // Title images are reloaded because map input releases them.
        background = loadImage("/m.png");
        backgroundImg = loadImage("/i.png");
        icon = loadImage("/i1.png");
        bgImage = loadImage("/i2.png");

        gameState = 11;
        playMusic(0);
        titleCursor = 0;

        // Bags empty and crystals unowned; heroes, slots and switches are not touched here.
        if (equipBag != null) equipBag.clear();
        if (itemBag != null) itemBag.clear();

        if (effects[0] != null) {
            for (int i = 0; i < 5; ++i) effects[i].owned = 0;
        }

        // Sprites and units from the last map are stopped and dropped.
        reset();

        if (battleMenu != null) {
            destroyRightMenu();
        }
        failImage = null;
    }

    public void loadSettings() {
        try {
            // All 200 switches are cleared before entering scene 47. An exception moves to state
            // 15, where -7 returns to the main menu.
            for (int i = 0; i < 200; ++i) {

                switches[i] = false;
            }

            enterScene((byte) 47);
            // newGame is set after enterScene; the load steps run on later paints, so step 10
            // still sees it and calls initGame.
            newGame = true;
            // The two stored service flags survive a new game because they come from their own
            // records.
            bonusFlag = loadByte("double");
            phase = loadByte("limit");

        }
        catch (Exception err) {
            err.printStackTrace();
            gameState = 15;
            repaint();
            return;
        }
    }

    /**
     * The first call plays the intro and then runs the main loop. On any later call mainLoopStarted is
     * already set, so it only toggles blinkOn every 100 ms while gameState is 14.
     */
    public void run() {
        try {
            if (mainLoopStarted) {
                while (gameState == 14) {
                    // 闪烁因子
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100);
                }

            }
            else {
                mainLoopStarted = true;

                // Each intro frame is two 100-ms waits; from frame 11 the second splash image is
                // shown.
                while (introFrame < 17) {
                    ++introFrame;

                    if (introFrame > 10
                            && introFrame <= 17) {
                        background = loadImage("/l1.png");
                    }
                    repaint();
                    Thread.sleep(100);

                    if (introFrame > 17) {
                        background = loadImage("/l2.png");
                    }

                    repaint();
                    Thread.sleep(100);

                    if (introFrame == 17) {

                        // Frame 17 ends the intro in the sound prompt.
                        gameState = 20;
                    }
                    // Keys pressed during the intro are dropped.
                    pendingKey = -1000;
                }
                // 主循环
                while (!quitRequested) {

                    ++frameCounter;
                    // Keeps frameCounter within 0..99 so the byte never overflows.
                    frameCounter %= 100;
                    // One key dispatch per frame, the sentinel included, so idle and walking logic
                    // run even without input.
                    handleKey(pendingKey);

                    // 30 ms frames for battle with mapMode at 0, 80 ms for state 30 and 150 ms
                    // otherwise.
                    if (gameState == 1 && mapMode == 0) {

                        frameDelay = 30;
                    }
                    else if (gameState == 30) {
                        frameDelay = 80;
                    }
                    else {
                        frameDelay = 150;
                    }
                    waitFrame(frameDelay);

                }
                // Quitting ends the MIDlet from this thread.
                RPGMIDlet.instance.destroyApp(true);
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void waitFrame(int wait) {
        try {

            // Frame pacing: the paint time is subtracted, so a 50-ms paint with wait 150 sleeps
            // 100 ms.
            long timeOfPaint = System.currentTimeMillis();
            repaint();
            // serviceRepaints waits for the paint to finish before measuring.
            serviceRepaints();
            timeOfPaint = System.currentTimeMillis() - timeOfPaint;
            if (timeOfPaint < wait) {
                Thread.sleep(wait - timeOfPaint);

            }
        }
        catch (Exception e) {
            // Ignore any errors here (whatever timing operation failed).
        }
    }

    public static boolean hasRecordStore(String name) {
        // listRecordStores returns null when the MIDlet has no stores, hence the check.
        String[] rms = RecordStore.listRecordStores();
        if (rms != null) {
            for (byte i = 0; i < rms.length; i++) {
                if (rms[i].equals(name)) return true;
            }
        }
        return false;
    }

    public Image loadImage(String url) {
        try {
            // A missing image gives null instead of an exception, so callers draw or test null.
            return Image.createImage(url);

        }
        catch (IOException ioe) {
            return null;
        }
    }

    public static String[] wrapText(String s, int length, Font font, char newLineChar) {
        int index = 0;
        Vector vector = new Vector();
        int len = s.length();

        // Breaks at newLineChar or before the character that would pass length pixels; "ab\ncd"
        // with room gives "ab" and "cd".
        while (index < len) {
            if (s.charAt(index) == newLineChar) {
                // A newline at the start of a line adds an empty line, so blank lines in the text
                // are kept.
                vector.addElement("");
                index++;
                continue;
            }

            boolean flag = false;
            // last starts at 1, so each line gets at least one character even if that character is
            // wider than length.
            int last = 1;
            while ((index + last) < len) {
                if (s.charAt(index + last) == newLineChar) {
                    vector.addElement(s.substring(index, index + last));
                    index = index + last + 1;
                    flag = true;
                    break;
                }
                int width = font.charsWidth(s.toCharArray(), index, last + 1);
                if (width > length) {
                    vector.addElement(s.substring(index, index + last));
                    index += last;
                    flag = true;
                    break;
                }
                last++;
            }

            if (!flag) {
                // The rest fits, so it becomes the last line and the loop ends.
                vector.addElement(s.substring(index));
                break;
            }
        }
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    protected void hideNotify() {
        // Losing the screen pauses the game.
        pauseGame();
    }

    public static void pauseGame() {
        pauseBoxOpen = true;
        // Any pending key is dropped so it does not act after resuming.
        pendingKey = -1000;
        stopMusic();
        if (gameState == 1
                || gameState == 2) {
            // Map and battle get three choices; other states except the splash get a single pause
            // entry.
            pauseBox.show(null, new String[]{
                    "继续游戏", "返回主菜单", "退出游戏"});
        }
        else if (gameState != 12) {
            pauseBox.show(null, new String[]{"暂停"});
        }
    }

    protected void showNotify() {
        redrawNeeded = true;
        // Restarts the track that was playing when the screen was hidden, from the start, when
        // sound is on.
        playMusic(currentPlayer);
        repaint();
    }

    public void loadMusic() {
        try {
            for (int i = 0; i < 2; i++) {

                dataStream = "yu".getClass()
                        .getResourceAsStream("/" + i + ".mid");
                // Players are realised up front and loop without end (loop count -1).
                players[i] = Manager.createPlayer(dataStream, "audio/midi");
                players[i].realize();
                players[i].setLoopCount(-1);
                ((VolumeControl) players[i].getControl("VolumeControl"))
                        .setLevel(100);
                dataStream.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The shared stream field is cleared whether loading worked or not.
            dataStream = null;
        }
    }


    public static void playMusic(int index) {
        if (!soundOn) {
            return;
        }
        try {
            // The current track stops first, so only one plays.
            stopMusic();
            currentPlayer = index;
            // Tracks always restart from the beginning at volume 40.
            players[index].setMediaTime(0L);
            VolumeControl volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(40);
            }
            players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a playing track (Player.STARTED) is stopped. A null entry in players throws,
     * and the catch below absorbs it.
     */
    public static void stopMusic() {
        try {
            if (players == null) {
                return;
            }
            // players is a two-element array, so currentPlayer must be 0 or 1.
            if (players[currentPlayer].getState() == Player.STARTED) {
                players[currentPlayer].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void createObject(Sprite object) {
        // No duplicate check: adding a sprite twice paints it twice.
        shownSprites.addElement(object);
    }

    /**
     * Starts and queues every sprite whose type equals i, not just the first. p overwrites state
     * only when negative. Nothing checks for duplicates, so calling it twice for one type adds
     * each sprite to shownSprites twice.
     */
    static void runObjectType(byte i, byte p) {
        for (byte j = 0; j < sprites.length; j += 1) {
            if (sprites[j].type == i) {
                if (p < 0) {
                    sprites[j].state = p;
                }
                sprites[j].start();
                createObject(sprites[j]);
            }
        }
    }

    static void addUnit(Unit unit) {
        // Units are painted in insertion order.
        shownUnits.addElement(unit);
    }

    /**
     * Paints units in order until the first one on the player tile. That unit leaves shownUnits
     * and is stored in takenUnits if a slot is free; when all three are full it is dropped without
     * being kept. Units after it are not painted this frame.
     */
    void paintUnits(Graphics g, int x, int y) {
        if (shownUnits.size() > 0) {
            Enumeration e = shownUnits.elements();
            while (e.hasMoreElements()) {
                Unit unit = (Unit) e.nextElement();
                unit.paint(g, x, y);
                if (unit.isHit(playerTileX, playerTileY)) {
                    shownUnits.removeElement(unit);
                    // With lastTakenUnit starting at -1, this fills slots 0, 1 and 2 and no more.
                    if (lastTakenUnit < 3 - 1) {
                        lastTakenUnit += 1;
                        takenUnits[lastTakenUnit] = unit;
                    }
                    startRandomEncounter();
                    // Returning right away is required: the Enumeration is over shownUnits, which
                    // was just changed.
                    return;
                }
            }
        }
    }

    /**
     * Returns the first sprite of that type, or null when none matches; shownSprites is not searched.
     */
    static Sprite findObject(byte i) {
        for (byte j = 0; j < sprites.length; j += 1) {
            if (sprites[j].type == i) {
                return sprites[j];
            }
        }
        return null;
    }

    static void removeObject(Sprite object) {
        // Takes out the first matching entry only.
        shownSprites.removeElement(object);
    }

    /**
     * Removes matching sprites from shownSprites without calling stop on them, unlike disposeObjects.
     */
    static void stopObjectType(byte i) {
        if (shownSprites.size() > 0) {
            // walk backwards so that removing an element does not skip the next one
            for (int n = shownSprites.size() - 1; n >= 0; n--) {
                Sprite object = (Sprite) shownSprites.elementAt(n);
                if (object.type == i) {
                    shownSprites.removeElementAt(n);
                }
            }
        }
    }

    /**
     * com keeps only the last sprite's result, so runScript fires only when the last sprite in
     * shownSprites reports true.
     */
    void paintObjects(Graphics g, int dx, int dy) {
        boolean com = false;
        int m = 0;
        if (shownSprites.size() > 0) {
            Enumeration e = shownSprites.elements();
            while (e.hasMoreElements()) {
                com = ((Sprite) e.nextElement()).paint(g, dx, dy);
            }
        }
        if (com) {
            // Resumes the running script by skipping its paused step.
            runScript(0, true);
        }
    }

    /**
     * Sprites are stopped and units released before their vectors are cleared; clearing first
     * would leave nothing to stop. Entries in takenUnits are not cleared, only written over from slot
     * 0 again.
     */
    void reset() {
        lastTakenUnit = -1;
        // Sprites are stopped before the list empties.
        disposeObjects();
        shownSprites.removeAllElements();
        releaseUnits();
        shownUnits.removeAllElements();
        // Shared sprite data is released before the queue is cleared.
        Sprite.releaseAll();
        byte num = 0;
        while (num < queueSize) {
            spriteQueue[num] = null;
            num++;
        }
        queueSize = 0;
        // Requests collection after dropping the old map's objects.
        System.gc();
    }

    static void disposeObjects() {
        if (shownSprites.size() > 0) {
            Enumeration e = shownSprites.elements();
            while (e.hasMoreElements()) {
                ((Sprite) e.nextElement()).stop();
            }
        }
    }

    static void releaseUnits() {
        if (shownUnits.size() > 0) {
            Enumeration e = shownUnits.elements();
            while (e.hasMoreElements()) {
                ((Unit) e.nextElement()).release();
            }
        }
    }

    /**
     * Below 10, three tabs are drawn from the tab icons starting at firstRow, and the current one
     * is marked with frame 28, or frame 29 while a selection is active. From 10 to 19 there are
     * two fixed tabs, and the mark sits at 23 + 45 * (screenId - 11): 23 for 11, 68 for 12.
     */
    void paintMenuTabs(Graphics g) {
        if (screenId < 10) {
            for (int i = 0; i < 3; i++) {
                // Three tab icons 45 px apart, taken from tabIcons starting at firstRow, so the
                // row scrolls with nextIndex and prevIndex.
                battleMenu.drawFrame(g, GameData.tabIcons[i + firstRow], 25 + (i * 45), 8, 0,
                        false);
                if (firstRow + i == screenId) {
                    if (subMode == 0) {
                        battleMenu.drawFrame(g, 28, 23 + (i * 45), 5, 0, false);
                    } else {
                        battleMenu.drawFrame(g, 29, 23 + (i * 45), 5, 0, false);
                    }
                }
            }

            // A selection holds frameCounter at 0, so the two arrows stop bouncing.
            if (subMode == 1) {
                frameCounter = 0;
            }
            battleMenu.drawFrameTransformed(g, 34, 14 + ((frameCounter % 2 == 0) ? 0 : -3),
                    10, 0, 2);
            battleMenu.drawFrame(g, 34, 155
                    + ((frameCounter % 2 == 0) ? 0 : 3), 10, 0, false);
        } else if (screenId < 20) {
            battleMenu.drawFrame(g, 13, 25, 8, 0, false);
            battleMenu.drawFrame(g, 12, 70, 8, 0, false);
            if (subMode == 0) {
                battleMenu.drawFrame(g, 28, 23 + (45 * (screenId - 11)), 5, 0, false);
            } else {
                battleMenu.drawFrame(g, 29, 23 + (45 * (screenId - 11)), 5, 0, false);
            }
        } else if (screenId == 21 || screenId == 31
                || screenId == 41 || screenId == 112) {}
    }

    void paintScreen(Graphics g) {
        int lastY, lastX;

        // Each screen draws its own content over the panel; paintMenuTabs has already drawn the
        // tabs.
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
                // A 7x5 grid of 20x18 cells shows 35 equipment entries at a time.
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawSlot(g, 16 + (i * 20), 32 + (j * 18));
                    }
                }

                g.setColor(12613951);
                g.fillRect(13, 122, 150, 1);
                g.setColor(14794102);
                g.fillRect(13, 122 + 1, 150, 1);
                if (subMode == 1) {
                    drawCursor(g, selectedIndex, 15, 31);
                }

                lastY = 155;
                battleMenu.drawFrame(g, 15, lastY, 29, 0, false);
                // The knob moves in 13 steps over 77 px minus its height; with a 12-px knob the
                // step is 5, so row 4 puts it at y 57.
                int scrollRange = 77 - battleMenu.frameHeight(16);
                byte scrollStep = (byte) (scrollRange / 13);
                byte y = (byte) (selectedIndex / 7);
                // Row 13, the last, pins the knob to the bottom.
                if (y == 13) {
                    battleMenu.drawFrame(g, 16, lastY + 2, 114 - battleMenu.frameHeight(16), 0,
                            false);
                } else {
                    battleMenu.drawFrame(g, 16, lastY + 2, 37 + (scrollStep * y), 0,
                            false);
                }

                byte count = equipBag.count;
                byte[] iconArray = equipBag.ids;
                byte[] levelArray = equipBag.amounts;
                // Screen 111 shows only the candidates for the chosen slot.
                if (screenId == 111) {
                    count = candidateCount;
                    iconArray = candidateIds;
                    levelArray = candidateAmounts;
                }

                // firstGridRow is the first visible row. For example firstGridRow 2 shows entries 14 to 48, cut
                // off at count.
                int start = 7 * firstGridRow;
                // Drawing stops at count even when the visible rows could hold more.
                int end = Math.min(count, start + 35);
                for (int i = start; i < end; i++) {
                    int j = i - start;
                    // Negative ids are empty places and draw nothing.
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
                    // A description appears only for a filled cell; its text scrolls in a 145x60
                    // box.
                    if (selectedIndex < count) {
                        if (iconArray[selectedIndex] >= 0) {
                            byte id = iconArray[selectedIndex];
                            description = new StringBuffer(
                                    equipDefs[id].name + "  ");
                            description.append("等级要求:" + equipDefs[id].level + "^");
                            if (equipDefs[id].hpBonus > 0) {
                                description.append("血量: +" + equipDefs[id].hpBonus + " ");
                            }
                            if (equipDefs[id].mpBonus > 0) {
                                description.append("魔法: +" + equipDefs[id].mpBonus + " ");
                            }
                            if (equipDefs[id].attackBonus > 0) {
                                description.append("攻: +" + equipDefs[id].attackBonus + " ");
                            }
                            if (equipDefs[id].defenseBonus > 0) {
                                description.append("防: +" + equipDefs[id].defenseBonus + " ");
                            }

                            if (equipDefs[id].agilityBonus > 0) {
                                description.append("敏: +" + equipDefs[id].agilityBonus + " ");
                            }

                            drawScrollText(g, description.toString(), 16,
                                    122 + 2, 0, 14794359, 3674113, 145, 60);
                        }
                    }
                }
                break;
            case 2:
            case 101:
                // Items fill a 7x3 grid from y 32; the crystal row sits under heading frame 24 at
                // y 107.
                lastX = 19;
                lastY = 107;
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 3; j++) {
                        drawSlot(g, lastX + (i * 20), 32 + (j * 18));
                    }
                }

                battleMenu.drawFrame(g, 24, 88, lastY - 20, 17, false);
                for (int i = 0; i < 7; i++) {
                    drawSlot(g, lastX + (i * 20), lastY);
                }

                // move crystals that are not owned behind the owned ones
                crystalOrder = new byte[]{0, 1, 2, 3, 4};
                // Moves owned crystals to the front. For owned flags {0,1,0,1,0} the result is
                // {1,3,2,0,4}: crystals 1 and 3 come first. An empty crystal that has been swapped
                // back carries +10, so it is not picked again, and % 10 recovers its index.
                for (int i = 0; i < crystalOrder.length; i++) {
                    if (effects[i].owned == 0
                            || crystalOrder[i] >= 10) {
                        crystalOrder[i] = (byte) (crystalOrder[i] % 10);
                        int temp = crystalOrder[i] + 10;
                        for (int j = i + 1; j < crystalOrder.length; j++) {
                            if (effects[j].owned > 0
                                    && crystalOrder[j] < 10) {
                                crystalOrder[i] = crystalOrder[j];
                                crystalOrder[j] = (byte) temp;
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < 5; i++) {
                    // Cells show crystals in crystalOrder, so owned ones are packed to the left.
                    if (effects[crystalOrder[i]].owned > 0) {
                        drawItemIcon(g, Effect.icons[crystalOrder[i]], lastX
                                        + ((i % 7) * 20) + 2,
                                lastY + 2 + ((i / 7) * 18)
                        );
                    }
                }

                g.setColor(12613951);
                g.fillRect(13, 86, 151, 1);
                g.setColor(14794102);
                g.fillRect(13, 87, 151, 1);

                // Items are drawn with a count at the bottom right of each cell.
                for (int i = 0; i < itemBag.count; i++) {
                    drawItemIcon(g, items[itemBag.ids[i]].icon,
                            lastX + ((i % 7) * 20) + 2,
                            34 + ((i / 7) * 18));
                    drawByteNumber(g, itemBag.amounts[i],
                            lastX + ((i % 7) * 20) + 2 + 12,
                            34 + ((i / 7) * 18) + 12);
                }

                g.setColor(12613951);
                g.fillRect(13, 125, 151, 1);
                g.setColor(14794102);
                g.fillRect(13, 126, 151, 1);

                if (subMode == 1) {
                    g.setClip(0, 0, 320, 240);

                    // Cells 0 to 20 are item cells; 21 and up put the cursor in the crystal row.
                    if (selectedIndex < 21) {
                        drawCursor(g, selectedIndex, 18, 31);
                    } else {
                        drawCursor(g, (byte) (selectedIndex - 21), 18, lastY - 1);
                    }

                    StringBuffer description;
                    if (selectedIndex < itemBag.count) {
                        byte itemId = itemBag.ids[selectedIndex];

                        description = new StringBuffer(
                                items[itemId].name + "^");
                        description.append("说明:" + items[itemId].description);
                        drawScrollText(g, description.toString(), 16, 128,
                                0, 14794359, 3674113, 145, 60);
                    } else {
                        // Crystal cells 21 to 25 show the level, progress towards the next level
                        // up to 4, and skill names.
                        if (selectedIndex >= 21 && selectedIndex < 26) {
                            byte effectIndex = (byte) (selectedIndex - 21);
                            // Goes through crystalOrder so the description matches the sorted order
                            // shown on screen.
                            byte i = crystalOrder[effectIndex];
                            if (effects[i].owned > 0) {
                                description = new StringBuffer(
                                        "魔法水晶之一，装备后获得" + DigitFont.elementNames[i] + "系魔法" + "^");
                                description.append("等级:" + effects[i].level);
                                if (effects[i].level < 4) {
                                    description.append(" 熟练度:" + effects[i].exp + "/" + Effect.expTable[effects[i].level] + "^");
                                } else {
                                    description.append(" 熟练度已满^");
                                }
                                description.append("技能:");
                                for (int k = 0; k < 4; k++) {
                                    if (effects[i].skillIds[k] < 100) {
                                        description.append(" " + skills[effects[i].skillIds[k]].name);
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
                drawSlotDetails(g);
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

                // Six option rows 20 px apart, the selected one on a highlight band.
                if (subMode == 1) {
                    g.setColor(10183994);
                    g.fillRect(lastX, 48 + (20 * selectedIndex) - 16, lastY, 16);
                }

                for (int i = 0; i < 6; i++) {
                    g.setColor(6040576);
                    g.fillRect(lastX, 48 + (20 * i), lastY, 1);
                    drawOutlinedText(g, DigitFont.optionNames[i],
                            lastX, 48 + (20 * i) - 2, lastX + 48, 14794359, 3674113);
                }
                g.setColor(14794102);
                g.fillRect(13, 155 - 4, 151, 1);

                // The selected option's help text goes under the list.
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
            // Six equipment rows; row 5 holds a crystal index, the others equipment ids.
            case 11:
                lastX = 42;
                lastY = 118;
                byte lastSlotIndex = 6;
                for (int i = 0; i < lastSlotIndex; i++) {
                    drawSlot(g, 18, 32 + (20 * i));
                    g.setColor(6040576);
                    g.fillRect(lastX, 48 + (20 * i), lastY, 1);
                }
                // This local shadows the static slots field and holds the hero's equipment ids.
                byte[] slots = heroes[selectedMember].equipment;
                if (subMode == 1) {
                    g.setColor(10183994);
                    lastY = 150;
                    g.fillRect(lastX, 48 + (20 * selectedIndex) - 16, 118, 16);

                    StringBuffer props = new StringBuffer();
                    if (slots[selectedIndex] >= 0) {
                        // Row 5 describes the crystal by level and exp, other rows by their
                        // bonuses.
                        if (selectedIndex == 5) {
                            props = new StringBuffer("等级:" + effects[slots[selectedIndex]].level);

                            if (effects[slots[selectedIndex]].level < 4) {
                                props.append(
                                        " 熟练度:" + effects[slots[selectedIndex]].exp + "/" + Effect.expTable[effects[slots[selectedIndex]].level]
                                );
                            } else {
                                props.append(" 熟练度已满");
                            }
                            drawScrollText(g, props.toString(), 16, lastY,
                                    0, 14794359, 3674113, 145, 40);
                        } else {
                            if (equipDefs[slots[selectedIndex]].hpBonus > 0) {
                                props.append(
                                        "血量: +" + equipDefs[slots[selectedIndex]].hpBonus + " "
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].mpBonus > 0) {
                                props.append(
                                        "魔法: +" + equipDefs[slots[selectedIndex]].mpBonus + " "
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].attackBonus > 0) {
                                props.append(
                                        "攻: +" + equipDefs[slots[selectedIndex]].attackBonus + " "
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].defenseBonus > 0) {
                                props.append(
                                        "防: +" + equipDefs[slots[selectedIndex]].defenseBonus + " "
                                );
                            }
                            if (equipDefs[slots[selectedIndex]].agilityBonus > 0) {
                                props.append(
                                        "敏: +" + equipDefs[slots[selectedIndex]].agilityBonus + " "
                                );
                            }
                            drawScrollText(g, props.toString(), 16, lastY,
                                    0, 14794359, 3674113, 145, 40);
                        }
                    }
                }
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] < 0) {
                        continue;
                    }
                    // A crystal row shows its element name and crystal icon.
                    if (i == 5) {
                        drawOutlinedText(g,
                                DigitFont.elementNames[slots[i]] + "水晶", 50, 48 + (20 * i) - 1,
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
                // Five rows are visible, starting at firstRow; selectedIndex is the absolute slot,
                // so the highlight is drawn only on the row whose firstRow + i equals it.
                byte[] slotArray = heroes[selectedMember].skills;
                for (byte i = 0; i < 5; i++) {
                    if (subMode == 1 && firstRow + i == selectedIndex) {
                        g.setColor(10183994);
                        g.fillRect(42, 48 + (20 * i) - 16, 103, 16);

                        StringBuffer skillInfo = new StringBuffer();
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

                    if (slotArray[firstRow + i] >= 0 && slotArray[firstRow + i] < 100) {
                        drawSkillIcon(g, slotArray[firstRow + i], 18, 30 + (20 * i)
                        );
                        drawOutlinedText(g, skills[slotArray[firstRow + i]].name, 53, 48 + (20 * i) - 1,
                                68, 14794359, 3674113);
                    }

                }

                // Screen 12's knob moves in 9 steps for 10 skill rows, and row 9 pins it to the
                // bottom.
                battleMenu.drawFrame(g, 15, 151, 32, 0, false);
                scrollRange = 77 - battleMenu.frameHeight(16);
                scrollStep = (byte) (scrollRange / 9);

                if (selectedIndex == 9) {
                    battleMenu.drawFrame(g, 16, 155 - 2, 117 - battleMenu.frameHeight(16), 0, false);
                } else {
                    battleMenu.drawFrame(g, 16, 155 - 2, 32 + 8 + (scrollStep * selectedIndex), 0, false);
                }
                break;
            default:
                break;
        }

    }


  void drawHeader(Graphics g)
  {
    g.setColor(14794102);
    g.fillRect(13, 54, 151, 1);
    // A null questTitle hides both the title and questBody.
    if (questTitle != null) {
      drawOutlinedText(g, questTitle, 88, 50, 65, 14794359, 3674113);
      drawWrappedText(g, questBody, 16, 58, 0, 14794359, 3674113, 145);
    }
  }

  void drawHeroPanel(Graphics g) {
    StringBuffer title = new StringBuffer();
    // The heading names the spirit slot chosen by parentIndex.
    title.append("派出").append(DigitFont.slotNames[this.parentIndex]).append("精灵参与战斗");
    drawOutlinedText(g, title.toString(), 88, 23, 65, 14794359, 3674113);

    // Four rows 20 pixels apart. Row `row` is highlighted from y 32 + 20 * row to 48 + 20 * row, with its rule
    // at 48 + 20 * row.
    byte[] skillIds = slots[this.parentIndex].skillIds;
    for (byte row = 0; row < 4; row = (byte)(row + 1)) {
      if ((subMode == 1) && (row == selectedIndex)) {
        g.setColor(10183994);
        g.fillRect(42, 20 * row + 48 - 16, 118, 16);
        StringBuffer description = new StringBuffer();
        if ((skillIds[selectedIndex] >= 0) && (skillIds[selectedIndex] != 100)) {
          description.append(skills[skillIds[selectedIndex]].description);
          drawWrappedText(g, description.toString(), 16, 118, 0, 14794359, 3674113, 144);
        }
      }
      drawHighlight(g, 18, 20 * row + 32);

      g.setColor(6040576);
      g.fillRect(42, 20 * row + 48, 118, 1);

      // 100 marks an empty skill slot, and negative ids are empty too
      if (skillIds[row] >= 0 && skillIds[row] < 100) {
        drawSkillIcon(g, skillIds[row], 18, 20 * row + 32);
        drawOutlinedText(g, skills[skillIds[row]].name, 53, 20 * row + 48 - 1, 68, 14794359, 3674113);
      }
    }

    g.setColor(14794102);
    g.fillRect(13, 115, 151, 1);
  }

    void drawCursor(Graphics g, byte index, int x, int y){
        g.setColor(0x00FF0000);
        // Seven cells per row, 20 pixels apart, with rows 18 pixels apart and scrolled up by firstGridRow
        // rows. Index 15 with firstGridRow 1 sits at column 1, row 1: x + 20, y + 18.
        g.drawRect((x + (20 * (index % 7))), (y + (18 * ((index / 7) - firstGridRow))), 17, 17);
    }
      
      // Moves forward in a wrapping list, scrolling the three-line window kept in firstRow
      byte nextIndex(byte index, byte size){
        // Reaching the bottom row of the three-line window scrolls it. From the last item both the
        // index and the window wrap to 0. With 6 items, index 5 and firstRow 3 give index 0 and
        // firstRow 0.
        if (index == firstRow + 3 - 1){
          if (index == size - 1){
              firstRow = 0;
          }
          else{
              firstRow += 1;
          }
        }
        if (++index == size){
            index = 0;
        }
        return index;
      }
      
      // Moves backward in a wrapping list, scrolling the three-line window kept in firstRow
      byte prevIndex(byte index, byte size){
        // Wrapping back from index 0 moves the window to the last three items, so size must
        // be at least 3. With 6 items, index 0 becomes 5 and firstRow becomes 3.
        if (index == firstRow){
          if (firstRow == 0){
              firstRow = (byte) (size - 3);
          }
          else{
              firstRow -= 1;
          }
        }
        if (--index == -1){
            index = (byte) (size - 1);
        }
        return index;
      }
      
      void navigateDown(){
        // Kind 0 cycles the six top tabs through the three-tab window; kind 1 toggles 11 and 12;
        // other screens ignore LEFT and RIGHT.
        byte kind = getScreenKind();
        if (kind == 0)
            screenId = nextIndex(screenId, (byte) 6);
        else if (kind == 1){
          if (++screenId == 13){
              screenId = 11;
          }
        }
      }
      
      void navigateUp(){
        byte kind = getScreenKind();
        if (kind == 0)
            screenId = prevIndex(screenId, (byte) 6);
        else if (kind == 1){
          if (--screenId < 11){
              screenId = 12;
          }
        }
      }
      
      byte getScreenKind(){
        // Screens below 10 are kind 0 and 11 or 12 kind 1; everything else is kind 2, which
        // navigateUp and navigateDown ignore.
        if (screenId < 10){
            return 0;
        }
        if ((screenId == 11) || (screenId == 12) || (screenId == 3)){
            return 1;
        }
        return 2;
      }
      
      void returnToParent(){
        firstRow = 0;
        if ((screenId == 11) || (screenId == 12))
            screenId = 0;
        else if ((screenId == 111) || (screenId == 101))
            screenId = 11;
        else if (screenId == 112)
            screenId = 12;
        else if (screenId == 21)
            screenId = 1;
        else if ((screenId == 31) || (screenId == 51))
            screenId = 2;
        else if (screenId == 41)
            screenId = 3;
        // Puts the selected top-level entry on the last visible row. screenId 3 gives firstRow 1,
        // screenId 5 gives 3, and 0 to 2 give 0.
        if (screenId < 10)
            firstRow = (byte) Math.max(0, screenId - 3 + 1);
      }
      
      void confirmSelection(){
        // parentIndex is set from selectedIndex for every screen, so case 2 reads itemBag.ids at the
        // selected index.
        parentIndex = selectedIndex;
        firstRow = 0;
        switch (screenId){
          case 0:
              // Screen 0's row picks the hero for the equipment screen.
              screenId = 11;
              selectedMember = selectedIndex;
              break;
          case 1:
              // Only a filled cell opens screen 21 to choose who equips it.
              if ((selectedIndex < equipBag.count) && (equipBag.ids[selectedIndex] >= 0)){
                screenId = 21;
                equipId = equipBag.ids[selectedIndex];
              }
              break;
          case 2:
              if (selectedIndex < itemBag.count){
                // Items of type 4 act on spirits (screen 51), others on heroes (screen 31).
                if (items[itemBag.ids[parentIndex]].type == 4){
                    screenId = 51;
                }
                else
                    screenId = 31;
              }
              else if (isUnlocked(selectedIndex))
                screenId = 31;
              break;
          case 3:
              // An unowned spirit slot shows a message instead.
              if (slots[selectedIndex].owned == 1){
                screenId = 41;
              }
              else
                showMessage("并未获得此精灵！");
              break;
          case 11:
              // An empty slot opens a picker; a filled one asks through the dialog, where choice 0
              // replaces and 1 removes.
              if (heroes[selectedMember].equipment[selectedIndex] == -1){
                if (selectedIndex < 5){
                  screenId = 111;
                  buildCandidates(selectedIndex);
                  selectedIndex = 0;
                }
                else{
                  screenId = 101;
                  selectedIndex = 21;
                }
              }
              else{
                dialog.show(null, DigitFont.slotFilledText);
              }
              break;
          case 101:
              if (isUnlocked(selectedIndex)){
                handleSelect();
              }
              break;
          case 111:
              // Cells past the candidates do nothing.
              if (selectedIndex < candidateCount){
                equipId = candidateIds[selectedIndex];
                handleSelect();
              }
              break;
        }
      }
      
      /**
       * Keeps equipBag entries whose Equip.slot equals slot; for slot 0 the heroClass must also be
       * 0 or match selectedMember's class.
       */
      public void buildCandidates(int slot)
      {
        candidateCount = 0;
        candidateIds = new byte[0];
        candidateAmounts = new byte[0];
        if (equipBag.ids != null) {
          for (int i = 0; i < equipBag.count; i++) {
            byte id = equipBag.ids[i];
            if (id >= 0) {
              Equip equip = equipDefs[id];
              if ((equip.slot == slot) && ((slot != 0) || (equip.heroClass == 0) || (equip.heroClass == classIds[selectedMember]))) {
                // candidateIds and candidateAmounts grow by one entry per match and stay parallel, so index n
                // in both comes from the same equipBag entry. An empty equipBag leaves candidateCount 0 and
                // both arrays empty.
                byte[] newIcons = new byte[candidateIds.length + 1];
                System.arraycopy(candidateIds, 0, newIcons, 0, candidateIds.length);
                newIcons[newIcons.length - 1] = equipBag.ids[i];
                candidateIds = newIcons;

                byte[] newLevels = new byte[candidateAmounts.length + 1];
                System.arraycopy(candidateAmounts, 0, newLevels, 0, candidateAmounts.length);
                newLevels[newLevels.length - 1] = equipBag.amounts[i];
                candidateAmounts = newLevels;

                candidateCount = ((byte)(candidateCount + 1));
              }
            }
          }
        }
      }
      
      /**
       * Screens not listed give 0. 98 matches the equipBag's capacity, and 3 matches the length of
       * slots.
       */
      byte getHintCode(){
        // Counts cells the cursor may reach; 28 covers the 21 item cells and seven crystal cells.
        byte code = 0;
        switch (screenId){
          case 0:
          case 21:
          case 31:
              code = partySize;
              break;
          case 1:
          case 111:
              code = 98;
              break;
          case 2:
          case 101:
              code = 28;
              break;
          case 3:
          case 51:
              code = 3;
              break;
          case 5:
              code = 6;
              break;
          case 11:
              code = 6;
              break;
          case 12:
              code = 10;
              break;
          case 41:
              code = 4;
              break;
          case 112:
              code = partySize;
              break;
        }
        return code;
      }
      
      void loadItems(){
        try{
          // The first byte is the record count, read signed, so more than 127 records fail. Any
          // read error is printed and swallowed, which leaves items null and itemBag unset, and
          // initGame needs itemBag.
          InputStream inputStream = getClass().getResourceAsStream("/item.bin");
          DataInputStream data = new DataInputStream(inputStream);
          byte recordCount = data.readByte();
          items = new Item[recordCount];
          for (int i = 0; i < recordCount; i++){
            items[i] = new Item();
            items[i].load(data);
          }
          inputStream.close();
          // The bag is created after the table, so a read failure leaves it unset.
          itemBag = new Inventory(14);
        }
        catch (Exception ex){
          ex.printStackTrace();
        }
      }
      
      void loadEquips(){
        try{
          // Same layout as item.bin. The equipBag (98 entries, equip mode) is created only after a
          // full read.
          InputStream inputStream = getClass().getResourceAsStream("/equip.bin");
          DataInputStream data = new DataInputStream(inputStream);
          byte recordCount = data.readByte();
          equipDefs = new Equip[recordCount];
          for (int i = 0; i < recordCount; i++){
            equipDefs[i] = new Equip();
            equipDefs[i].load(data);
          }
          inputStream.close();
          equipBag = new Inventory(98);
          // equipMode is set on this bag only.
          equipBag.equipMode = true;
        }
        catch (Exception ex){
          ex.printStackTrace();
        }
      }
      
      void loadSkills(){
        try{
          // Same layout as item.bin: a signed count byte, then records.
          InputStream inputStream = getClass().getResourceAsStream("/skill.bin");
          DataInputStream data = new DataInputStream(inputStream);
          byte recordCount = data.readByte();
          skills = new Skill[recordCount];
          for (int i = 0; i < recordCount; i++){
            skills[i] = new Skill();
            skills[i].load(data);
          }
          inputStream.close();
        }
        catch (Exception ex){
          ex.printStackTrace();
        }
      }
      
      void initSkillSlots(){
        // Creates one Effect per crystal index 0 to 4.
        for (int i = 0; i < 5; i++)
            effects[i] = new Effect((byte) i);
      }
      
      void initHeroes(){
        // Creates the three spirit Slot objects with their indexes.
        for (int i = 0; i < 3; i++)
            slots[i] = new Slot((byte) i);
      }
      
      void loadEnemies(){
        try{
          InputStream inputStream = getClass().getResourceAsStream("/enemy.bin");
          DataInputStream data = new DataInputStream(inputStream);
          byte recordCount = data.readByte();
          enemyTemplates = new CharStats[recordCount];
          for (int i = 0; i < recordCount; i++){
            enemyTemplates[i] = new CharStats();
            enemyTemplates[i].load(data);
            // Each template is initialised straight after loading.
            enemyTemplates[i].init();
          }
          inputStream.close();
        }
        catch (Exception ex){
          ex.printStackTrace();
        }
      }
      
      void loadRoles() throws IOException {
        // An IOException here goes to enterScene's catch.
        for (int i = 0; i < 3; i++){
            heroes[i] = new Hero((byte) i);
        }
        iconImages = new Image[1];
        iconImages[0] = Image.createImage("/mainRole.png");
        scene = new AnimData();
        scene.load("/mainRole.anim");
        animator = new AnimSprite(scene, iconImages);
      }
      
      void drawBackground(Graphics g){
        // The panel is 176x208; drawn at 72,16 it sits centred, since 72 + 176 + 72 = 320 and 16 +
        // 208 + 16 = 240.
        g.setClip(0, 0, 176, 208);
        int i = 0;
        int j = 0;
        g.setColor(14994298);
        g.fillRect(0, 0, 176, 208);
        byte cornerWidth = (byte) battleMenu.frameWidth(9);
        byte cornerHeight = (byte) battleMenu.frameHeight(9);
        // Corner frame 9 sets where the top and bottom edges and the side pieces start.
        battleMenu.drawFrame(g, 5, cornerWidth, 0, 0, false);
        battleMenu.drawFrameTransformed(g, 5, cornerWidth, 208, 36, 3);
        battleMenu.drawFrame(g, 6, 0, cornerHeight, 0, false);
        battleMenu.drawFrame(g, 6, 0, cornerHeight + 109, 0, false);
        battleMenu.drawFrameTransformed(g, 6, 176, cornerHeight, 24, 2);
        battleMenu.drawFrameTransformed(g, 6, 176, cornerHeight + 109, 24, 2);
        battleMenu.drawFrame(g, 9, 0, 0, 0, false);
        battleMenu.drawFrameTransformed(g, 9, 176, 208, 40, 3);
        battleMenu.drawFrameTransformed(g, 9, 0, 208, 36, 1);
        battleMenu.drawFrameTransformed(g, 9, 176, 0, 24, 2);
        battleMenu.drawFrame(g, 1, 0, 208, 36, false);
        battleMenu.drawFrame(g, 2, 176, 208, 40, false);
      }
      
      void drawPanel(Graphics g){
        g.setColor(16246985);
        g.fillRect(11, 28, 155, 162);
        battleMenu.drawFrame(g, 8, 9, 26, 0, false);
        battleMenu.drawFrameTransformed(g, 8, 166, 190, 40, 3);
        battleMenu.drawFrameTransformed(g, 8, 9, 190, 36, 1);
        battleMenu.drawFrameTransformed(g, 8, 166, 26, 24, 2);
        g.translate(9, 26);
        byte cornerWidth = (byte) battleMenu.frameWidth(8);
        byte cornerHeight = (byte) battleMenu.frameHeight(8);
        // The panel's top and bottom edges are clipped between the corners.
        g.setClip(cornerWidth, 0, 157 - cornerWidth * 2, 164);
        battleMenu.drawFrame(g, 4, cornerWidth, 0, 0, false);
        battleMenu.drawFrameTransformed(g, 4, cornerWidth, 164, 36, 3);
        g.setClip(0, 0, 320, 240);
        battleMenu.drawFrame(g, 3, 0, cornerHeight, 0, false);
        battleMenu.drawFrameTransformed(g, 3, 9 + 135 + 13, cornerHeight, 24, 2);
        g.translate(-9, -26);
        g.setClip(0, 0, 320, 240);
        battleMenu.drawFrame(g, 1, 0, 208, 36, false);
        battleMenu.drawFrame(g, 2, 72 + 104, 208, 40, false);
      }
      
      void drawLabelBar(Graphics g){
        int i = numberWidth(gold);
        // With gold 250 the number is 24 px wide, so the coin frame ends at 88 - 17 = 71 and the
        // digits end at 105.
        battleMenu.drawFrame(g, 44, 88 - (i + 10 >> 1), 206, 36, false);
        drawSmallNumber(g, gold, 88 + (i + 10 >> 1), 207);
      }
      
      public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor){
        // The shared text clip applies, so text outside the scroll box is cut.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(outlineColor);
        // Four 1-px offset copies in the outline colour, then the text on top.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
      }
      
      public static void setTextClip(int x, int y, int width, int height){
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
      }
      
      // Draws wrapped text that scrolls upward once it is taller than the box
      public static void drawScrollText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor, int width, int height){
        // Only a different string restarts the scroll, so the same text redrawn each frame keeps
        // its position. scrollPause counts the first 10 calls as a pause before any movement.
        if (!lastText.equals(text)){
          // A new string starts at the top of the box and waits 10 calls.
          lastText = text;
          scrollY = y;
          scrollPause = 0;
        }
        // The wrapped text is clipped to the box while it is drawn at scrollY.
        setTextClip(x, y, width, height);
        drawWrappedText(g, text, x, scrollY, anchor, outlineColor, textColor, width);
        // The shared text clip and the Graphics clip go back to full screen so later text isn't cut to this box.
        setTextClip(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        if (scrollPause < 10){
            scrollPause += 1;
        }
        else if (scrollTextHeight > height){
          // 2 px per call; once the text has moved fully above the box it restarts just below it:
          // with y 124, height 60 and 100 px of text, from 24 to 188.
          scrollY -= 2;
          if (scrollY < y - scrollTextHeight){
              scrollY = y + height + 4;
          }
        }
      }
      
      // Breaks lines at '^' or when the line gets wider than the given width
      public static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor, int width){
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int i = 0;
        int j = 0;
        // scrollTextHeight ends as the total height drawn, 20 pixels per line. drawScrollText reads it
        // right after this call.
        scrollTextHeight = 0;
        // The added '^' flushes the last line.
        text = text + "^";
        for (int k = 0; k < text.length(); k++){
          boolean isMarker = text.charAt(k) == '^';
          if (isMarker) {
            j = k;
          }
          // A line breaks before the character that makes it wider than width, and that
          // character starts the next line. Width is measured with font.
          int tooWide = font.stringWidth(text.substring(i, k + 1)) > width ? 1 : 0;
          if ((tooWide != 0) || (isMarker)){
            if (tooWide != 0) {
              j = k;
            }
            drawOutlinedText(g, text.substring(i, j), x, y, anchor, outlineColor, textColor);
            y += 20;
            scrollTextHeight += 20;
            if (isMarker) {
              i = j + 1;
            } else{
              i = j;
            }
          }
        }
      }
      
      void paintMain(Graphics g){
        // Menu panels are drawn 72,16 in; the message and dialog are drawn in screen coordinates
        // after.
        g.translate(72, 16);
        drawBackground(g);
        drawPanel(g);
        drawLabelBar(g);
        paintMenuTabs(g);
        paintScreen(g);
        g.translate(-72, -16);
        if (messageShown){
            drawMessage(g);
        }
        if (dialog.visible){
            dialog.draw(g);
        }
      }
      
      void paintMenu(Graphics g){
        g.translate(72, 16);
        drawBackground(g);
        for (int i = 0; i < 7; i++) {
          // pauseCursor is the highlighted row among seven rows 23 pixels apart.
          if (i == pauseCursor) {
            g.setColor(10183994);
            g.fillRect(20, 23 * i + 46 - 20, 136, 20);
          }
          g.setColor(6040576);
          g.fillRect(20, 23 * i + 46, 136, 1);
          // Row 3 also shows whether sound is on.
          if (i == 3)
            if (!soundOn)
              drawOutlinedText(g, GameData.menuItems[i] + "关", 88, 23 * i + 46, 33, 14794359, 3674113);
            else
              drawOutlinedText(g, GameData.menuItems[i] + "开", 88, 23 * i + 46, 33, 14794359, 3674113);
          else {
            drawOutlinedText(g, GameData.menuItems[i], 88, 23 * i + 46, 33, 14794359, 3674113);
          }
        }
        g.translate(-72, -16);
      }
      
      void initGame(){
        // Expects itemBag, equipBag, effects, heroes, slots and mapLayers[0] to be created already. Items 0
        // to 7 are added twice each, then 12 and 13.
        for (int i = 0; i < 8; i++) {
          itemBag.add((byte)i);
          itemBag.add((byte)i);
        }

        itemBag.add((byte) 12);
        itemBag.add((byte) 13);

        // Adds equipBag ids 0 to 69, within its 98 capacity. buildCandidates indexes equipDefs by
        // these ids, so at least 70 equipment records are needed.
        for (int i = 0; i < 70; i++) {
          equipBag.add((byte)i);
        }

        // A new game owns all five crystals at level 4.
        effects[0].owned = 1;
        effects[1].owned = 1;
        effects[2].owned = 1;
        effects[3].owned = 1;
        effects[4].owned = 1;
        for (int i = 0; i < 5; i++) {
          effects[i].setLevel((byte)4);
        }

        heroes[0].setLevel((byte)3);
        heroes[1].setLevel((byte)4);
        heroes[2].setLevel((byte)2);

        heroes[0].setEnergy((byte)90);
        heroes[1].setEnergy((byte)90);
        heroes[2].setEnergy((byte)90);

        // Heroes 0, 1 and 2 learn skills 0-3, 4-7 and 8-11.
        for (int i = 0; i < 4; i++) {
          heroes[0].addSkill((byte)i);
        }

        for (int i = 0; i < 4; i++) {
          heroes[1].addSkill((byte)(4 + i));
        }

        for (int i = 0; i < 4; i++) {
          heroes[2].addSkill((byte)(8 + i));
        }

        // partySize is what getHintCode returns for screens 0, 21, 31 and 112.
        partySize = 3;
        slots[0].owned = 1;
        slots[1].owned = 1;
        slots[2].owned = 1;
        // All three spirits start at level 10, with spirit 0 deployed.
        slots[0].setLevel((byte) 10);
        slots[1].setLevel((byte) 10);
        slots[2].setLevel((byte) 10);
        slots[0].deployed = 1;

        facing = 4;
        // Pixel 384, 336 is tile 24, 21 facing left.
        mapLayers[0].pixelX = 384;
        mapLayers[0].pixelY = 336;
      }
      
      // Draws "value/max" right-aligned at x
      static void drawNumber(Graphics g, int value, int max, int x, int y){
        // pos counts digit positions leftward from the right edge at x, each digitWidth
        // wide. For 45 over 120 at x 100 with width 5: 0 at 100, 2 at 95, 1 at 90, frame 40 at 85,
        // then 5 at 80 and 4 at 75.
        byte pos = 0;
        if (max == 0){
          drawDigit(g, (byte) 0, x, y);
          pos++;
        }
        else{
          // The max's digits go first, from the right edge leftward.
          while (max > 0){
            drawDigit(g, (byte) (max % 10), x - pos * digitWidth, y);
            max /= 10;
            pos++;
          }
        }
        g.setClip(0, 0, 320, 240);
        battleMenu.drawFrameTransformed(g, 40, x - pos * digitWidth, y, 40, 0);
        pos++;
        if (value == 0){
          drawDigit(g, (byte) value, x - pos * digitWidth, y);
          pos++;
        }
        else{
          while (value > 0){
            drawDigit(g, (byte) (value % 10), x - pos * digitWidth, y);
            value /= 10;
            pos++;
          }
        }
        g.setClip(0, 0, 320, 240);
      }
      
      /**
       * Right-aligned at x; a byte holds at most three digits.
       */
      void drawByteNumber(Graphics g, byte value, int x, int y){
        // 0 draws a single digit; values below 0 draw none.
        if (value == 0){
          drawDigit(g, (byte) 0, x, y);
          g.setClip(0, 0, 320, 240);
          return;
        }
        byte pos = 0;
        while (value > 0){
          drawDigit(g, (byte) (value % 10), x - pos * digitWidth, y);
          value = (byte) (value / 10);
          pos++;
        }
        g.setClip(0, 0, 320, 240);
      }
      
      void drawIntNumber(Graphics g, int value, int x, int y){
        // 0 draws a single digit, values below 0 draw none, and larger values go right to left
        // from x.
        if (value == 0){
          drawDigit(g, (byte) 0, x, y);
          g.setClip(0, 0, 320, 240);
          return;
        }
        byte pos = 0;
        while (value > 0){
          drawDigit(g, (byte) (value % 10), x - pos * digitWidth, y);
          value /= 10;
          pos++;
        }
        g.setClip(0, 0, 320, 240);
      }
      
      // Clips one digit out of the digit strip image
      static void drawDigit(Graphics g, byte digit, int x, int y){
        // The strip's right edge is placed 9 - digit cells right of x so the window x -
        // digitWidth..x shows one cell: digit 3 puts the edge at x + 30.
        byte shift = (byte) (9 - digit);
        g.setClip(x - digitWidth, y - digitHeight, digitWidth, digitHeight);
        g.drawImage(digitImage, x + digitWidth * shift, y, 40);
      }

      void drawSmallNumber(Graphics g, int value, int x, int y){
        // Same as drawIntNumber, with 8-px cells from frame 45.
        if (value == 0){
          drawCell(g, (byte) 0, x, y);
          g.setClip(0, 0, 320, 240);
          return;
        }
        byte pos = 0;
        while (value > 0){
          drawCell(g, (byte) (value % 10), x - pos * 8, y);
          value /= 10;
          pos++;
        }
        g.setClip(0, 0, 320, 240);
      }


	void drawCell(Graphics g, byte idx, int x, int y) {

		// Same cell trick as drawDigit with 8x11 cells.
		byte col = (byte) (9 - idx);

		g.setClip(x - 8, y - 11, 8, 11);

		battleMenu.drawFrame(g, 45, x + col * 8, y, 40, false);

	}

	// 计算数字显示宽度（用于金钱/数值右对齐）

	int numberWidth(int num) {

		byte cnt = 0;

		// 8 px per digit, and 0 still takes one digit: 1234 gives 32.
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

		// Ids 70 and up map to their own icons, such as 82 to icon 13; lower ids share one icon
		// per ten, so 35 uses icon 3.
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
		// Icons are 12 px in rows of 20: icon 13 is column 13 of row 0, so the sheet is drawn 156
		// px left of x.
		g.drawImage(goodsImage, x - iconId % 20 * 12, y - iconId / 20 * 12, 20);

		g.setClip(0, 0, 320, 240);

	}

	// 绘制技能图标（target>=2 的技能使用第二个图标）

	static void drawSkillIcon(Graphics g, byte skillId, int x, int y) {

		int idx = 0;

		// The sheet has two icons: targets 2 and up use the second.
		if (skills[skillId].target >= 2) {

			idx = 1;

		}

		g.setClip(x, y, 20, 20);

		g.drawImage(skillImage, x - idx % 11 * 20, y - idx / 11 * 20, 20);

		g.setClip(0, 0, 320, 240);

	}

	// 按键确认处理（Fire键：根据screenId执行不同逻辑）

	void handleSelect() {

		int ok = 1;

		// Confirming on a list row runs the action for the screen shown.
		switch (screenId) {

		case 5:

			// Options 0 to 4 open a confirm box; 3 and 4 first check their stored flag and report
			// when it is already on.
			if (selectedIndex < 5) {

				if (selectedIndex == 3) { // shuang bei

					bonusFlag = loadByte("double");

					if (bonusFlag == 1) {

						showMessage("此服务已经开通");

					} else {

						battleScene.show(fonts[selectedIndex],
								0xf7e8c9, (byte) 0, (byte) 2, "确认",
								"取消", iconIds[selectedIndex]);

					}

				}

				else if (selectedIndex == 4) {

					phase = loadByte("limit");

					if (phase == 1) {

						showMessage("此服务已经开通");

					} else {

						battleScene.show(fonts[selectedIndex],
								0xf7e8c9, (byte) 0, (byte) 2, "确认",
								"取消", iconIds[selectedIndex]);

					}

				}

				else {

					battleScene.show(fonts[selectedIndex],
							0xf7e8c9, (byte) 0, (byte) 2, "确认", "取消",
							iconIds[selectedIndex]);

				}

			} else if (selectedIndex == 5) {

				// 进入商店

				returnState = 2;

				// Option 5 opens the menu shop; returnState 2 brings -7 back to the main menu.
				shopEquips = shopEquipIds;

				shopItems = shopItemIds;

				mapMode = 3;

				selectedIndex = 0;

				subMode = 0;

				screenId = 1;

			}

			break;

		case 12:

			if (heroes[selectedMember].skills[selectedIndex] == 100) break; // empty row
			// A fieldUsable value of 0 lets the skill run here. hasMp must succeed with the
			// skill's MP cost before the target screen 112 opens.
			if (skills[heroes[selectedMember].skills[selectedIndex]].fieldUsable == 0) {

				if (heroes[selectedMember]
						.hasMp(skills[heroes[selectedMember].skills[selectedIndex]].cost)) {

					// The chosen skill id is kept in castSkill because screen 112 only picks the
					// target and then casts it.
					castSkill = heroes[selectedMember].skills[selectedIndex];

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

			// The level check comes first; weapons must also fit the hero's class.
			if (equipDefs[equipId].level > heroes[selectedIndex].level) {

				showMessage("等级不够");

				ok = 0;

			} else if (equipDefs[equipId].slot == 0

			&& equipDefs[equipId].heroClass != 0

			&& equipDefs[equipId].heroClass != classIds[selectedIndex]) {

				showMessage("该装备此人物不能使用");

				ok = 0;

			}

			if (ok != 0) {

				// Equipping goes back to the equipment grid with list focus off.
				heroes[selectedIndex].equip(equipId);

				screenId = 1;

				subMode = 0;

				selectedIndex = 0;

			}

			break;

		case 31:

		case 51:

			// Indexes below itemBag.count select a bag item. Higher values are crystal cells
			// starting at 21, mapped to crystals 0-4 through crystalOrder.
			if (parentIndex < itemBag.count) {

				applyItem(selectedIndex, itemBag.ids[parentIndex]);

			} else {

				heroes[selectedIndex].equipCrystal(crystalOrder[parentIndex - 21]);

			}

			screenId = 2;

			subMode = 0;

			selectedIndex = 0;

			break;

		case 41:

			// All three slots are cleared first, so at most one is deployed after this case.
			for (int i = 0; i < 3; i++) {

				slots[i].deployed = 0;

			}

			// Spirits 1 and 2 deploy only when their stored "tu" or "shui" record is 1; otherwise
			// a confirm box shows and none stays deployed.
			if (parentIndex == 1) {

				if (loadByte("tu") == 1) {

					slots[parentIndex].deployed = 1;

				} else {

					battleScene.show(fonts[1], 0xf7e8c9,
							(byte) 0, (byte) 2, "确认", "取消", (byte) 10);

				}

			} else if (parentIndex == 2) {

				if (loadByte("shui") == 1) {

					slots[parentIndex].deployed = 1;

				} else {

					battleScene.show(fonts[1], 0xf7e8c9,
							(byte) 0, (byte) 2, "确认", "取消", (byte) 9);

				}

			}

			else {

				slots[parentIndex].deployed = 1;

			}

			screenId = 3;

			subMode = 0;

			break;

		case 101:

			// The crystal goes to the member chosen earlier, by the cell's crystalOrder position.
			heroes[selectedMember].equipCrystal(crystalOrder[parentIndex - 21]);

			screenId = 11;

			selectedIndex = 0;

			break;

		case 111:

			// Candidates were already filtered by class, so only the level is checked.
			if (equipDefs[equipId].level > heroes[selectedMember].level) {

				showMessage("等级不够");

				ok = 0;

			}

			if (ok != 0) {

				heroes[selectedMember].equip(equipId);

				screenId = 11;

				selectedIndex = 0;

			}

			break;

		case 112:

			// Casts the stored skill from selectedMember on the picked hero.
			applySpell(selectedMember, selectedIndex, castSkill);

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

		// Target 2 hits one ally and returns early, so MP is spent once. Target 3 loops over the
		// party and then spends once at the end. Any other target only spends MP.
		switch (skills[spell].target) {

		case 2:

			switch (skills[spell].kind) {

			case 1:

				heroes[target].adjustHp(skills[spell].power);

				heroes[caster].spendMp(skills[spell].cost);

				break;

			case 2:

				heroes[target].adjustMp(skills[spell].power);

				heroes[caster].spendMp(skills[spell].cost);

				break;

			default:

				heroes[caster].spendMp(skills[spell].cost);

				break;

			}

			return;

		// 全队生效

		case 3:

			for (int i = 0; i < partySize; i++) {

				switch (skills[spell].kind) {

				case 1:

					heroes[i].adjustHp(skills[spell].power);

					break;

				case 2:

					heroes[i].adjustMp(skills[spell].power);

					break;

				default:

					break;

				}

			}

			break;

		default:

			break;

		}

		heroes[caster].spendMp(skills[spell].cost);

	}

	static void showMessage(String s) {

		// Shown until the next key; paintMain and drawScene draw it.
		messageText = s;

		messageShown = true;

	}

	static void drawMessage(Graphics g) {

		// Centred box 12 px wider and 10 px taller than the text: 100 px of text gives left 104
		// and right 216.
		drawBox(g, (320 - font.stringWidth(messageText) - 12) >> 1,
				(240 - fontHeight - 10) >> 1,

				(320 + font.stringWidth(messageText) + 12) >> 1,
				(240 + fontHeight + 10) >> 1, false);

		g.setColor(0x793d15);

		g.drawString(messageText, 160, (240 - fontHeight) >> 1, 17);

	}

	static void drawLabelBox(Graphics g, String s) // 绘制居中标签

	{

		// A centred label at the top of the screen with 6 px of padding.
		drawRoundBox(g, (320 - font.stringWidth(s) - 12) >> 1, 0,

		(320 + font.stringWidth(s) + 12) >> 1, fontHeight + 6);

		drawOutlinedText(g, s, (320 - font.stringWidth(s)) >> 1, 3, 0,

		0xe1be77, 0x381001);

	}

	static void drawRoundBox(Graphics g, int x1, int y1, int x2, int y2) {

		// Three nested rounded fills each 1 px smaller make the border.
		g.setColor(0xffbb48);

		g.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);

		g.setColor(0xe2be78);

		g.fillRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3, 3);

		g.setColor(0xf7e8c9);

		g.fillRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3, 3);

	}

	void applyItem(byte roleIdx, byte itemId) {

		// Type 2 acts on one hero, 3 on the whole party, 4 on the spirit slot with the same index.
		switch (items[itemId].type) {

		case 2:

			switch (items[itemId].subtype) {

			case 1:

				heroes[roleIdx].adjustHp(items[itemId].value);

				break;

			case 2:

				heroes[roleIdx].adjustMp(items[itemId].value);

				break;

			case 10:

				// Subtype 10 raises stats[0] up to the item value and never lowers it.
				if (heroes[roleIdx].getHp() < items[itemId].value) {

					heroes[roleIdx].stats[0] = items[itemId].value;

				}

				break;

			default:

				break;

			}

			break;

		case 3: // hui fu quan dui

			for (int i = 0; i < partySize; i++) {

				switch (items[itemId].subtype) {

				case 1:

					heroes[i].adjustHp(items[itemId].value);

					break;

				case 2:

					heroes[i].adjustMp(items[itemId].value);

					break;

				default:

					break;

				}

			}

			break;

		case 4:

			switch (items[itemId].subtype) {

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

		itemBag.useItem(itemId);

	}

	boolean isUnlocked(byte slot) // 检查槽位是否已解锁

	{

		// Only crystal cells 21 to 25 with an owned crystal pass; any index below 21 gives false.
		if (slot - 21 < 5) {

			if (slot >= 21 && effects[crystalOrder[slot - 21]].owned == 1) {

				return true;

			}

			return false;

		}

		return false;

	}

	void switchPage() {

		// Switches between the two tabs of a page: 1 and 2 buy, 3 and 4 sell.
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

		// Shop list size by tab: buy lists by their arrays, sell lists by bag count; any other tab
		// gives 0.
		byte size = 0;

		switch (screenId) {

		case 1:

			size = (byte) shopEquips.length;

			break;

		case 2:

			size = (byte) shopItems.length;

			break;

		case 3:

			size = equipBag.count;

			break;

		case 4:

			size = itemBag.count;

			break;

		default:

			break;

		}

		return size;

	}

	// ==================== 绘制场景 ====================

	void drawScene(Graphics g) {

		g.translate(72, 16);

		drawBackground(g);

		drawPanel(g);

		drawLabelBar(g);

		// Two tabs, then the list for the active one.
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

		// Message and dialog go over the panel in screen coordinates.
		if (messageShown) {

			drawMessage(g);

		}

		// --- 确认对话框

		if (dialog.visible) {
			dialog.draw(g);
		}

	}

	void drawTabs(Graphics g) {

		for (int i = 0; i < 2; i++) {

			// Two tab icons 45 px apart from tabSpriteIds.
			battleMenu.drawFrame(g, tabSpriteIds[i], 25 + 45 * i, 8, 0, false);

		}

		// Screens 1 and 3 highlight the left tab (x 23), screens 2 and 4 the right one (x 68).
		// Frame 28 is used while choosing a tab, 29 while choosing content.
		if (screenId == 1 || screenId == 3) {

			if (subMode == 0) {

				battleMenu.drawFrame(g, 28, 23, 5, 0, false);

			}

			else {

				battleMenu.drawFrame(g, 29, 23, 5, 0, false);

			}

		}

		else if (screenId == 2 || screenId == 4) {

			if (subMode == 0) {

				battleMenu.drawFrame(g, 28, 68, 5, 0, false);

			}

			else {

				battleMenu.drawFrame(g, 29, 68, 5, 0, false);

			}

		}

	}

	void drawEquipList(Graphics g) {

		// 绘制槽位

		for (int r = 0; r < 7; r++) {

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

		// Buy lists use a 7-wide grid with the same cursor as the bag.
		if (subMode == 1)
			drawCursor(g, selectedIndex, 18, 31);

		// 绘制图标

		for (int i = 0; i < shopEquips.length; i++) {

			// Icons follow the grid: entry i sits in column i % 7 and row i / 7.
			drawItemIcon(g, shopEquips[i], 19 + i % 7 * 20 + 2, 34 + i / 7 * 18);

		}

		// 绘制描述文字

		if (subMode == 1) {

			// A cursor past the list shows no text.
			if (selectedIndex >= shopEquips.length)
				return;

			byte eqId = shopEquips[selectedIndex];

			StringBuffer sb = new StringBuffer(equipDefs[eqId].name + "  ");

			sb.append("等级要求:" + equipDefs[eqId].level + "^");

			// The full price is shown on the buy page.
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

		// Item icons come from items[id].icon, not from the id itself.
		for (int i = 0; i < shopItems.length; i++) {

			drawItemIcon(g, items[shopItems[i]].icon, 19 + i % 7 * 20 + 2,

			34 + i / 7 * 18);

		}

		int py = 86;

		g.setColor(0xc0793f);

		g.fillRect(13, py, 150, 1);

		g.setColor(0xe1bd76);

		g.fillRect(13, py + 1, 150, 1);

		if (subMode == 1) {

			g.setClip(0, 0, 320, 240);

			drawCursor(g, selectedIndex, 18, 31);

			if (selectedIndex < shopItems.length) {

				byte itId = shopItems[selectedIndex];

				StringBuffer sb = new StringBuffer(items[itId].name + "^");

				sb.append("说明:" + items[itId].description + "^");

				sb.append("价格:" + items[itId].price);

				// Item text is wrapped without scrolling.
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

		// The sell page shows each equipment entry with its count.
		for (int i = 0; i < equipBag.count; i++) {

			if (equipBag.ids[i] >= 0) {

				drawItemIcon(g, equipBag.ids[i], 19 + i % 7 * 20 + 2,
						34 + i / 7 * 18);

				// 绘制数量

				drawByteNumber(g, equipBag.amounts[i], 19 + i % 7 * 20 + 2
						+ 12, 46 + i / 7 * 18);

			}

		}

		if (subMode == 1) {

			if (selectedIndex >= equipBag.count
					|| equipBag.ids[selectedIndex] < 0)
				return;

			byte eqId = equipBag.ids[selectedIndex];

			StringBuffer sb = new StringBuffer(equipDefs[eqId].name + "  ");

			sb
					.append("等级要求:" + equipDefs[eqId].level + "^");

			// The sell price is a fifth of the buying price, the same amount processTurn pays.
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

		for (int i = 0; i < itemBag.count; i++) {

			drawItemIcon(g, items[itemBag.ids[i]].icon, 19 + i % 7 * 20 + 2,

			34 + i / 7 * 18);

			drawByteNumber(g, itemBag.amounts[i], 19 + i % 7 * 20 + 2 + 12,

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

			if (selectedIndex < itemBag.count) {

				byte itId = itemBag.ids[selectedIndex];

				StringBuffer sb = new StringBuffer(items[itId].name + "^");

				sb.append("说明:" + items[itId].description + "^");

				// 卖出价格为原价的 1/5

				sb.append("价格:" + (items[itId].price / 5));

				drawWrappedText(g, sb.toString(), 16, py + 6, 0, 0xe1be77,
						0x381001, 145);

			}

		}

	}

	void confirmTrade() {

		switch (screenId) {

		case 1: // 买入装备

			// The price of the selected shop entry must be covered by gold.
			int cost = equipDefs[shopEquips[selectedIndex]].price;

			// A purchase opens the confirm dialog only if the price is affordable. Selling asks only
			// for a filled cell of the list.
			if (canAfford(cost)) {

				dialog.show("确定买入", dialogStyle);

			} else {

				showMessage("金钱不够");

			}

			break;

		case 2: // 买入物品

			int oneYear = items[shopItems[selectedIndex]].price;

			if (canAfford(oneYear)) {

				dialog.show("确定买入", dialogStyle);

			} else {

				showMessage("金钱不够");

			}

			break;

		case 3: // 出售

		case 4:

			// Selling needs a cursor on a filled entry of the bag shown.
			if (selectedIndex < getListSize() && (screenId == 3 ? equipBag : itemBag).ids[selectedIndex] >= 0)
				dialog.show("确定卖出", dialogStyle);

			break;

		default:

			break;

		}

	}


    void processTurn() {
        // Choice 1 cancels and only hides the dialog.
        if (dialog.choice == 1) {
            dialog.visible = false;
            return;
        }
        switch (screenId) {
            case 1:
                // Buying takes the full price, then adds the piece.
                spend(equipDefs[shopEquips[selectedIndex]].price);
                equipBag.add(shopEquips[selectedIndex]);
                break;
            case 2:
                spend(items[shopItems[selectedIndex]].price);
                // Items 10 and 11 are packs of 30: item 10 adds 30 of item 3, 11 adds 30 of item
                // 7.
                if (shopItems[selectedIndex] == 10) {
                    for (int i = 0; i < 30; i++) {
                        itemBag.add((byte) 3);
                    }
                } else if (shopItems[selectedIndex] == 11) {
                    for (int j = 0; j < 30; j++) {
                        itemBag.add((byte) 7);
                    }
                } else {
                    itemBag.add(shopItems[selectedIndex]);
                }
                break;
            case 3:
                // Selling returns a fifth of the price
                addGold(equipDefs[equipBag.ids[selectedIndex]].price / 5);
                // The sold piece leaves through useItem with its id.
                equipBag.useItem(equipBag.ids[selectedIndex]);
                break;
            case 4:
                addGold(items[itemBag.ids[selectedIndex]].price / 5);
                itemBag.useItem(itemBag.ids[selectedIndex]);
                break;
        }
        // The dialog hides after a trade.
        dialog.visible = false;
    }

    static void addGold(int amount) {
        // gold is a short, so the sum wraps: 32767 + 1 stores -32768.
        gold = (short) (gold + amount);
    }

    void spend(int amount) {
        // Subtraction is stored into a short and wraps like addGold.
        gold = (short) (gold - amount);
    }

    boolean canAfford(int amount) {
        // Compares with the whole amount.
        return gold >= amount;
    }

    // Inserts the sprite so that the slots stay sorted by ascending order value
    static void enqueue(Sprite sprite) {
        // Callers must keep queueSize below 6, the length of spriteQueue.
        if (queueSize == 0) {
            spriteQueue[queueSize] = sprite;
            queueSize++;
            return;
        }
        for (int i = 0; i < queueSize; i++) {
            // Inserts before the first strictly larger order, so equal orders keep arrival order:
            // orders 1, 3, 5 with a new 3 put it at index 2.
            if (spriteQueue[i].order > sprite.order) {
                for (int j = queueSize; j > i; j--) {
                    spriteQueue[j] = spriteQueue[j - 1];
                }
                spriteQueue[i] = sprite;
                queueSize++;
                return;
            }
        }
        // The largest order goes last.
        spriteQueue[queueSize] = sprite;
        queueSize++;
    }

    void drawSlot(Graphics graphics, int x, int y) {
        // The full clip is restored first, since digit and icon drawing leave small clips.
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16769638);
        graphics.fillRect(x, y, 16, 16);
        graphics.setColor(12679230);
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
        // Bar n uses colour pair 2n and 2n + 1.
        graphics.setColor(themeColors[colorIndex * 2]);
        graphics.fillRect(x, y, 72, 2);
        graphics.setColor(themeColors[(colorIndex * 2) + 1]);
        graphics.fillRect(x, y + 2, 72, 1);
    }

    static void resetState() {
        for (int i = 0; i < partySize; i++) {
            // partySize must not exceed 3, the length of heroes.
            heroes[i].stats[0] = heroes[i].maxHp;
        }
        // Heals the party's hp and returns to the map.
        gameState = 1;
        mapMode = 0;
    }

    public static void saveByte(byte value, String name) {
        try {
            byte[] data = {value};
            // One-byte settings live in record 1 of their own store, written over when present.
            RecordStore store = RecordStore.openRecordStore(name, true);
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
            // Opening with create true makes the store if missing; missing or empty records give
            // 0.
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
        // Bottom-left and bottom-right corner pieces from manSprite.
        manSprite.drawFrame(graphics, 6, 4, 232, 36, false);
        manSprite.drawFrame(graphics, 7, 316, 232, 40, false);
    }

    void updateMapState() {
        // The player's tile follows the pixel position whenever it stands exactly on a tile.
        if (mapLayers[0].pixelX % 16 == 0 && mapLayers[0].pixelY % 16 == 0) {
            // Pixels to tile is >> 4: pixel 192 gives tile 12.
            playerTileX = (byte) (mapLayers[0].pixelX >> 4);
            playerTileY = (byte) (mapLayers[0].pixelY >> 4);
        }
        checkScripts();
    }

    void openSaveScreen() {
        // The save list draws from the right menu, which is not loaded while walking.
        if (battleMenu == null) {
            // Loads the menu sheet only if it is not there yet.
            createRightMenu();
        }
        loadSaveList();
        gameState = 18;
        saveCursor = 0;
    }

    void advance() {
        // Resumes the map script that started the battle; a battle started by a unit has none.
        if (scriptIndex >= 0) {
            runScript(0, true);
        }
    }

    static RuntimeException rethrow(Throwable t) {
        // Errors are thrown straight on.
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            // Runtime exceptions are returned for the caller's throw.
            return (RuntimeException) t;
        }
        // Checked exceptions are wrapped in a RuntimeException carrying t.toString() as its
        // message.
        return new RuntimeException(t.toString());
    }
}
