import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable,
        DigitFont, GameData {
    static Sprite[] sprites;

    static Unit[] enemyGroups;

    static Vector messages = new Vector();

    // 战斗装备
    static Equip[] equipDefs;
    static BattleMenu battleMenu;

    static byte bonusFlag = 0;
    static byte phase = 0;

    static Slot[] slots = new Slot[3];
    static byte selection = -1;
    static Panel bag;
    static Panel board;
    static Effect[] effects = new Effect[5];
    static Hero[] heroes = new Hero[3];

    public static byte introFrame; // 启动画面帧

    public static final String[] labels = {"蕾莉", "鲁克", "亨特"};
    public static final int[] classIds = {1, 3, 2};

    public static AnimSprite animator;

    public static byte[] buffer;

    public static int frameDelay = 200;

    public byte cursor;

    public static String[] menuLabels = {"简介", "操作", "关于"};
    public String[] labels2;
    public String[] descriptions;
    public Image background;
    public Image backgroundImg;
    public Image bgImage;
    public Image icon;
    static byte cursorX = -1, cursorY = -1;

    static byte animTick2;

    static byte battleState;

    public static boolean inputEnabled;
    public static byte busy;
    byte cursorRow;
    static byte tick2;
    public static byte count;

    public static byte scrollLine;
    public static byte menuIndex;
    public static boolean[] flags2 = new boolean[200];

    public byte focusIndex;

    public byte enemyIndex;
    public boolean blinkOn;

    // 是否需要重绘
    public boolean redrawNeeded = true;

    public static final Font font = Font
            .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();

    public static boolean soundOn; // 是否开启全局声音

    public boolean keyFire;
    public boolean keyUp;

    boolean loaded;

    byte actionCode = 0;

    static byte keyLock = 0;

    byte[] levels = new byte[3];
    String saveLabels[] = new String[3];

    /**
     * -1000 is the "no key pending" sentinel. The main loop passes noValue to handleKey every
     * frame whether or not a key arrived.
     */
    public static int noValue = -1000;
    public static boolean keyHandled;  //按键是否已被处理。

    public static byte gameState;
    public static byte returnState;

    Image buttonImg;

    byte menuPage = 0;

    static boolean active = true;
    static byte keyDepth;

    static byte modeFlag = 0;
    static byte animTick;

    static Dialog dialog = new Dialog();
    static boolean isBusy = false;

    static Player[] players = new Player[2]; // 播放列表
    static InputStream dataStream;
    static int currentPlayer = 0; // 播放列表序号
    byte currentHero;

    static KeyChecker battleScene = new KeyChecker();

    void drawPartyStats(Graphics g) {
        int w = 1;
        for (int i = 0; i < count; ++i) {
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

                    if (j == 0) { // 画血条

                        // Fixed point with 24 fraction bits: 72 << 24 is 1207959552, which still
                        // fits in an int. For maxHp 100 and hp 50 this gives 1207959552 / 100 =
                        // 12079595, times 50 is 603979750, and >> 24 gives 35. maxHp must be
                        // non-zero or the division throws.
                        w = ((72 << 24) / heroes[i].maxHp * heroes[i].hp) >> 24;

                        // Truncation leaves a full bar one pixel short (maxHp 100, hp 100 gives
                        // 71), so full health is forced to exactly 72.
                        if (heroes[i].maxHp == heroes[i].hp) {
                            w = 72;
                        }
                        // Keeps at least a one pixel sliver, because setClip with width 0 would
                        // hide the bar entirely.
                        if (w <= 0) {
                            w = 1;
                        }
                    }
                    else if (j == 1) { // 画蓝

                        w = ((72 << 24) / heroes[i].maxMp * heroes[i].stats[0]) >> 24;

                        if (heroes[i].maxMp == heroes[i].stats[0]) {
                            w = 72;
                        }
                        if (w <= 0) {
                            w = 1;
                        }
                    }
                    else if (j == 2) { // 画怒

                        w = ((72 << 24) / heroes[i].maxRage * heroes[i].stats[1]) >> 24;

                        if (heroes[i].maxRage == heroes[i].stats[1]) {
                            w = 72;
                        }
                        if (w <= 0) {
                            w = 1;
                        }
                    }

                    // The whole bar graphic is drawn, but only its left w pixels fall inside the
                    // clip. The next step restores the full 320x240 clip so later drawing is not
                    // cut off.
                    g.setClip(83, 38 + 54 * i + j * 12, w, 3);
                    drawBarFill(g, (int) GameData.barFrames[j], 83, 38 + 54 * i + j * 12);
                    g.setClip(0, 0, 320, 240);
                }
            }
            drawHeroHead(g, i);
            int cellW = 12;
            int offsetY = 30;

            drawStatLabel(g, 0, 54, offsetY + 54 * i);
            drawFraction(g, heroes[i].hp, heroes[i].maxHp, 158, offsetY + 54 * i + 10);
            drawStatLabel(g, 1, 54, offsetY + 54 * i + cellW);
            drawFraction(g, heroes[i].stats[0], heroes[i].maxMp, 158,
                    offsetY + 54 * i + 10 + cellW);

            drawStatLabel(g, 2, 54, offsetY + 54 * i + cellW * 2);
            drawFraction(g, heroes[i].stats[1], heroes[i].maxRage, 158,
                    offsetY + 54 * i + 10 + cellW * 2);
            int offsetX = 14;
            drawStatLabel(g, 3, offsetX, offsetY + 54 * i + cellW * 3);
            drawStatLabel(g, 4, offsetX + 50, offsetY + 54 * i + cellW * 3);
            drawStatLabel(g, 5, offsetX + 50 + 50, offsetY + 54 * i + cellW * 3);

            drawNumber(g, heroes[i].stats[2], offsetX + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
            drawNumber(g, heroes[i].stats[3], offsetX + 50 + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
            drawNumber(g, heroes[i].stats[4], offsetX + 50 + 50 + 46,
                    offsetY + 54 * i + cellW * 3 + 11);
        }
    }

    void drawHeroHead(Graphics g, int i) {
        battleMenu.drawFrame(g, GameData.headFrames[i], 14, 52 + 54 * i);
        drawLevelBadge(g, heroes[i].level, 53, 63 + 54 * i);
    }

    void drawHeroDetails(Graphics g) {
        for (int i = 0; i < count; ++i) {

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
            if (equipDefs[currentHero].type == 0
                    && equipDefs[currentHero].heroClass != 0
                    && equipDefs[currentHero].heroClass != classIds[i]) {
                canEquip = false;
            }
            // The equipped slot is indexed by the candidate's type, so the comparison is always
            // against the item of the same kind.
            byte equippedId = heroes[i].equipped[equipDefs[currentHero].type];
            int cellW = 12;

            int offsetX = 112;
            int offsetY = 30;

            drawStatLabel(g, 1, 54, offsetY + 54 * i);
            drawNumber(g, heroes[i].stats[0], offsetX, offsetY + 54 * i + 11);

            if (canEquip) {

                drawStatDiff(g, (byte) i, (byte) 0, equippedId, currentHero, offsetX, offsetY
                        + 54 * i + 11);
            }

            drawStatLabel(g, 2, 54, offsetY + 54 * i + cellW);
            drawNumber(g, heroes[i].stats[1], offsetX,
                    offsetY + 54 * i + 11 + cellW);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 1, equippedId, currentHero, offsetX, offsetY
                        + 54 * i + 11 + cellW);
            }

            drawStatLabel(g, 3, 54, offsetY + 54 * i + cellW * 2);
            drawNumber(g, heroes[i].stats[2], offsetX,
                    offsetY + 54 * i + 11 + cellW * 2);

            if (canEquip) {

                drawStatDiff(g, (byte) i, (byte) 2, equippedId, currentHero, offsetX, offsetY
                        + 54 * i + 11 + cellW * 2);
            }

            offsetX = 14;
            offsetX += 68 - 27;

            drawStatLabel(g, 4, 14, offsetY + 54 * i + cellW * 3);
            drawNumber(g, heroes[i].stats[3], offsetX,
                    offsetY + 54 * i + 11 + cellW * 3);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 3, equippedId, currentHero, offsetX, offsetY
                        + 54 * i + 11 + cellW * 3);
            }

            offsetX += 68 - 1;

            drawStatLabel(g, 5, 14 + 71, offsetY + 54 * i + cellW * 3);
            drawNumber(g, heroes[i].stats[4], offsetX,
                    offsetY + 54 * i + 11 + cellW * 3);

            if (canEquip) {
                drawStatDiff(g, (byte) i, (byte) 4, equippedId, currentHero, offsetX, offsetY
                        + 54 * i + 11 + cellW * 3);
            }

        }
    }

    /**
     * left is the candidate item's bonus, and the comparison runs only when that bonus is
     * non-zero. With an empty slot (itemId below 0) the whole bonus is shown with frame 42.
     * Otherwise a candidate of 12 against an equipped 8 shows frame 42 and 4, while 5 against 8
     * shows frame 43 and 3. Equal values show frame 43 and 0.
     */
    void drawStatDiff(Graphics g, byte heroIndex, byte statIndex, byte itemId, byte equipIndex, int offsetX,
           int offsetY) {

        int w = 0;

        short left = getHeroStat(equipIndex, statIndex);

        if (itemId < 0) {
            if (left != 0) {
                battleMenu.drawFrameAnchored(g, 42, offsetX + 7, offsetY, 40, 0);
                drawNumber(g, left, offsetX + 28, offsetY);

            }
        }
        else {
            if (left != 0) {

                int dif = getHeroStat(itemId, statIndex);

                if (dif < left) {
                    battleMenu.drawFrameAnchored(g, 42, offsetX + 7, offsetY, 40, 0);
                    drawNumber(g, left - dif, offsetX + 28, offsetY);
                }
                else {
                    battleMenu.drawFrameAnchored(g, 43, offsetX + 7, offsetY, 40, 0);
                    drawNumber(g, dif - left, offsetX + 28, offsetY);
                }
            }
        }
    }

    /**
     * statIndex 0 to 4 selects one of the five bonus fields, and any other value yields 0. itemId
     * must be a valid equipDefs index.
     */
    short getHeroStat(byte itemId, byte statIndex) {
        switch (statIndex) {
            case (int) 0:
                return equipDefs[itemId].firstBonus;
            case (int) 1:
                return equipDefs[itemId].secondBonus;
            case (int) 2:
                return equipDefs[itemId].thirdBonus;
            case (int) 3:
                return equipDefs[itemId].fourthBonus;
            case (int) 4:
                return (short) equipDefs[itemId].fifthBonus;

        }
        return 0;
    }

    /**
     * Frame 39 is a strip of 26 pixel wide cells. Shifting left by 26 * index and clipping to one
     * 26x13 cell shows cell index alone. Index 2, for example, draws the strip 52 pixels left of
     * x.
     */
    void drawStatLabel(Graphics g, int index, int x, int y) {
        g.setClip(x, y, 26, 13);
        battleMenu.drawFrame(g, 39, x - 26 * index, y);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Same cell trick as drawStatLabel on frame 56, so the level selects the cell to show.
     */
    void drawLevelBadge(Graphics g, int i, int x, int y) {
        g.setClip(x, y, 26, 13);
        battleMenu.drawFrame(g, 56, x - 26 * i, y);
        g.setClip(0, 0, 320, 240);
    }

    void drawRecords(Graphics g) {
        // Everything below is drawn relative to (72, 16). The translation is undone at the end and
        // must stay paired with it.
        g.translate(72, 16);
        drawMenuBackground(g);
        drawMenuFrame(g);
        battleMenu.drawFrameFlipped(g, 41, 88, 6, 17, false);

        g.setColor(0xc0793f);
        g.fillRect(13, 80, 150, 1);

        g.setColor(0xe1bd76);
        g.fillRect(13, 81, 150, 1);

        g.setColor(0xc0793f);
        g.fillRect(13, 134, 150, 1);

        g.setColor(0xe1bd76);
        g.fillRect(13, 135, 150, 1);

        for (int i = 0; i < 3; ++i) {
            if (levels[i] > 0) {
                drawBorderedString(g, "主角等级 : " + levels[i], 88, 32 + 54 * i, 17,
                        0xe1be77, 0x381001);
                drawBorderedString(g, "时间 : " + saveLabels[i], 88, 52 + 54 * i, 17,
                        0xe1be77, 0x381001);

            }
            else {
                drawBorderedString(g, "暂无记录", 88, 37 + 54 * i, 17, 0xe1be77,
                        0x381001);
            }

        }

        // The head is drawn at the row of the selected slot, which marks the current choice.
        drawHeroHead(g, menuPage);
        g.translate(-72, -16);
    }

    static void disableInput() {
        active = false;
        keyLock = 0;
    }

    static void enableInput() {
        active = true;

    }

    /**
     * keyDepth counts keys currently held. While input is inactive the press is dropped and the
     * sentinel -1000 stored instead.
     */
    protected void keyPressed(int key) {
        ++keyDepth;

        if (!active) {
            noValue = -1000;
            return;
        }
        noValue = key;
        keyHandled = false;
    }

    /**
     * keyHandled is only set once every held key is released. keyDepth is clamped at 0 in case
     * releases outnumber presses.
     */
    protected void keyReleased(int key) {
        --keyDepth;

        if (keyDepth <= 0) {
            keyHandled = true;
            keyDepth = 0;
        }
    }

    // 开启右边菜单
    void createRightMenu() {
        battleMenu = new BattleMenu(0, "/rightmenu.png", 320, 240);
        battleMenu.load();
    }

    void destroyRightMenu() {
        battleMenu.unload();
        battleMenu = null;
    }

    public boolean handleKey(int key) {

        if (gameState == 14) {
            return false;
        }

        // With no key pressed in state 1 (unless modeFlag is 1), the idle animation for the
        // current even battleState is replayed each frame and actionCode is reset.
        if (key == -1000 && gameState == 1
                && modeFlag != 1) {
            actionCode = 0;
            switch (battleState) {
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
        // No key while input is disabled means nothing to redraw, so false is returned before
        // redrawNeeded is set.
        if (key == -1000 && !inputEnabled) {
            return false;
        }
        redrawNeeded = true;
        int gameAction = 0;
        // The sentinel and the soft key codes -6 and -7 pass through unchanged. Below, -6 acts
        // like FIRE and -7 backs out. All other codes go through getGameAction.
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
        // An open dialog swallows all input. Selection 0 resumes, 1 returns to the main menu and 2
        // sets keyUp, which ends the main loop and exits.
        if (dialog.visible) {
            if (dialog.handleKey(gameAction) == 1) {
                if (dialog.selection != 0) {
                    if (dialog.selection == 1) {
                        restartGame();
                    }
                    else if (dialog.selection == 2) {
                        keyUp = true;
                    }
                }
                isBusy = false;
            }

            noValue = -1000; // 清空
            return true;
        }

        // 战斗中的方向键保持按下状态
        if (gameState != 1 || busy != 0
                || gameAction != 2 && gameAction != 5 && gameAction != 1
                && gameAction != 6) {
            keyHandled = true;
        }
        // 游戏的按键消息处理！
        switch (gameState) {

            // Entering battle input releases the menu images.
            case 1:
                background = null;
                backgroundImg = null;
                bgImage = null;
                icon = null;

                clearButtons();
                enemyIndex = 0;
                focusIndex = 0;
                cursor = 0;
                handleBattleKey(gameAction);
                break;
            case 2:
                Battle.handleKey(gameAction);
                break;
            case 11:
                switch (gameAction) {

                    case -6:
                    case Canvas.FIRE:
                        switch (menuIndex) {
                            case 0:
                                backgroundImg = null;
                                clearButtons();
                                loadSettings();
                                break;
                            case 1:
                                gameState = 17;
                                returnState = 11;
                                menuPage = 0;

                                loadSummary();
                                createRightMenu();
                                break;
                            case 2:
                                gameState = 16;
                                createRightMenu();
                                break;
                            case 3:
                                gameState = 13;

                                createRightMenu();
                                TabBar.init(0, menuLabels, null, 80);
                                labels2 = wrapText(helpTexts[0], 121,
                                        font, '\n');
                                break;
                            case 4:

                                this.keyUp = true;
                                break;
                        }
                        break;
                    // The five main menu entries wrap around in both directions.
                    case Canvas.UP:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case Canvas.DOWN:
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                }
                break;
            case 12:
                gameState = 20;
                break;
            case 13: {

                // Visible line count: with fontHeight 14, 197 / 18 is 10, minus 3 gives 7 rows.
                // Scrolling down stops once the last line is shown and is impossible when the text
                // fits.
                byte rows = (byte) (197 / (fontHeight + 4) - 3);
                switch (gameAction) {

                    case Canvas.UP:
                        if (scrollLine > 0) {
                            --scrollLine;
                        }
                        break;
                    case Canvas.DOWN:
                        if (scrollLine < labels2.length - rows) {
                            ++scrollLine;
                        }
                        break;
                    case -7:
                        gameState = 11;
                        labels2 = null;
                        break;
                    default:
                        if (TabBar.handleKey(gameAction)) {
                            scrollLine = 0;
                            labels2 = wrapText(
                                    helpTexts[TabBar.selected], 320 - 55, font,
                                    '\n');

                        }
                        break;
                }
                break;
            }
            case 15:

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
                        // Switching sound on restarts track 0, and switching it off stops the
                        // music straight away.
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
                        if (menuPage > 0) {
                            --menuPage;
                        }
                        break;
                    case Canvas.DOWN:
                        if (menuPage < 2) {
                            ++menuPage;
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // Only slots with a level above zero hold a save. After loadSlot, levels,
                        // effects and slots are re-applied from their own stored values so derived
                        // data matches what was loaded.
                        if (levels[menuPage] > 0) {
                            reset();
                            loadSlot(menuPage);
                            for (int i = 0; i < count; ++i) {
                                heroes[i].setLevel(heroes[i].level);
                            }

                            for (int i = 0; i < 5; ++i) {
                                effects[i].applyState(effects[i].state);
                            }

                            for (int i = 0; i < 3; ++i) {
                                slots[i].applyState(slots[i].state);
                            }
                        }
                        break;
                    case -7:
                        gameState = returnState;
                        break;
                }
                break;
            case 18:
                switch (gameAction) {
                    case Canvas.UP:
                        if (menuPage > 0) {
                            --menuPage;
                        }
                        break;
                    case Canvas.DOWN:
                        if (menuPage < 2) {
                            ++menuPage;
                        }
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // The summary is reloaded after saving so the record list shows the new
                        // level and time.
                        saveSlot(menuPage);
                        stampSlot(menuPage);
                        loadSummary();
                        break;
                    case -7:
                        gameState = 1;
                        break;
                }
                break;

            case 19:


                battleScene.show("", 0xF7E8C9,
                        (byte) 0, (byte) 0, "确认", "取消", (byte) 8);

                break;

            case 20:

                switch (gameAction) {
                    case -7:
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

        // Clears the pending key once handled, so the main loop does not process it again on the
        // next frame.
        if (keyHandled) {
            noValue = -1000;
        }

        return true;
    }

    public void restartGame() {

        background = loadImage("/m.png");
        backgroundImg = loadImage("/i.png");
        icon = loadImage("/i1.png");
        bgImage = loadImage("/i2.png");

        gameState = 11;
        playMusic(0);
        menuIndex = 0;

        if (board != null) board.reset();
        if (bag != null) bag.reset();

        // effects are allocated together, so checking the first is taken as checking all five.
        if (effects[0] != null) {
            for (int i = 0; i < 5; ++i) effects[i].counter = 0;
        }

        reset();

        if (battleMenu != null) {
            destroyRightMenu();
        }
        buttonImg = null;
    }

    public void loadSettings() {
        try {
            // All 200 flags are cleared before entering scene 47. An IOException moves to state
            // 15, where -7 returns to the main menu.
            for (int i = 0; i < 200; ++i) {

                flags2[i] = false;
            }

            enterScene((byte) 47);
            loaded = true;
            bonusFlag = loadByte("double");
            phase = loadByte("limit");

        }
        catch (IOException err) {
            err.printStackTrace();
            gameState = 15;
            repaint();
            return;
        }
    }

    /**
     * The first call plays the intro and then runs the main loop. On any later call keyFire is
     * already set, so it only toggles blinkOn every 100 ms while gameState is 14.
     */
    public void run() {
        try {
            if (keyFire) {
                while (gameState == 14) {
                    // 闪烁因子
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100);
                }

            }
            else {
                keyFire = true;

                // Each intro frame sleeps twice, about 200 ms. Reaching frame 17 switches to state
                // 20, the sound prompt.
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

                        gameState = 20;
                    }
                    noValue = -1000;
                }
                // 主循环
                while (!keyUp) {

                    // Kept within 0 to 99 so the byte counter never overflows.
                    ++animTick;
                    animTick %= 100;
                    handleKey(noValue);

                    // 30 ms frames for battle with busy at 0, 80 ms for state 30 and 150 ms
                    // otherwise.
                    if (gameState == 1 && busy == 0) {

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
                RPGMIDlet.instance.destroyApp(true);
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps only the time the paint left over. A 150 ms frame whose paint took 40 ms sleeps 110
     * ms, and a paint longer than wait does not sleep at all.
     */
    public void waitFrame(int wait) {
        try {

            long timeOfPaint = System.currentTimeMillis();
            repaint();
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

    /**
     * listRecordStores returns null when the suite owns no record stores.
     */
    public static boolean hasRecordStore(String name) {
        String[] rms = RecordStore.listRecordStores();
        if (rms != null) {
            for (byte i = 0; i < rms.length; i++) {
                if (rms[i].equals(name)) return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the resource cannot be read, so callers must tolerate a null image.
     */
    public Image loadImage(String url) {
        try {
            return Image.createImage(url);

        }
        catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Lines grow one character at a time until the next character would exceed length pixels, so
     * every line holds at least one character and the loop always advances. A separator ends the
     * line and is consumed. A separator at the start of a line yields an empty line, so "ab\n\ncd"
     * becomes "ab", "", "cd". An empty string gives an empty array.
     */
    public static String[] wrapText(String s, int length, Font font, char newLineChar) {
        int index = 0;
        Vector vector = new Vector();
        int len = s.length();

        while (index < len) {
            if (s.charAt(index) == newLineChar) {
                vector.addElement("");
                index++;
                continue;
            }

            boolean flag = false;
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
        pauseGame();
    }

    /**
     * The pending key is dropped so it is not acted on while paused. Battle states 1 and 2 offer
     * the three-way dialog, state 12 shows none and every other state shows a plain pause notice.
     */
    public static void pauseGame() {
        isBusy = true;
        noValue = -1000;
        stopMusic();
        if (gameState == 1
                || gameState == 2) {
            dialog.show(null, new String[]{
                    "继续游戏", "返回主菜单", "退出游戏"});
        }
        else if (gameState != 12) {
            dialog.show(null, new String[]{"暂停"});
        }
    }

    /**
     * Resumes the track that was last selected.
     */
    protected void showNotify() {
        redrawNeeded = true;
        playMusic(currentPlayer);
        repaint();
    }

    /**
     * Loads /0.mid and /1.mid as endlessly looping players at volume 100. An exception stops
     * loading, leaving any later players null.
     */
    public void loadMusic() {
        try {
            for (int i = 0; i < 2; i++) {

                dataStream = "yu".getClass()
                        .getResourceAsStream("/" + i + ".mid");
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
            dataStream = null;
        }
    }
}
