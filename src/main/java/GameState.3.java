import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable, Constants, GameData {
    static Actor[] actors;
    static Vector entityList = new Vector<>();
    static MapObject[] mapObjects;
    static Portal[] portals;
    static byte selectedSlot = 0;
    static HeroSprite[] heroSprites = new HeroSprite[3];
    static HeroStatus[] heroStatus = new HeroStatus[3];
    static byte selection = -1;
    static SoundPlayer music;
    static SoundPlayer sound;
    static EventObject[] eventObjects = new EventObject[5];
    static Hero[] heroes = new Hero[3];
    /**
     * Parallel to heroTypes, one entry per hero slot.
     */
    public static final String[] heroNames = {"\u857e\u8389", "\u9c81\u514b", "\u4ea8\u7279"};
    public static final int[] heroTypes = {1, 3, 2};
    public static Image[] sceneImages = new Image[4];
    public static byte[] currentMapBytes;
    public static byte[] currentMapFlags;
    static boolean forceCheck;
    public byte mode;
    public static String[] helpTitles = {"\u7b80\u4ecb", "\u64cd\u4f5c", "\u5173\u4e8e"};
    public String[] helpLines;
    public String[] errorLines;
    public Image titleImage;
    public Image logoImage;
    public static MapLayer[] maps;
    static byte playerTileX = -1;
    static byte playerTileY = -1;
    static byte lastTileX;
    static byte lastTileY;
    static byte facing;
    public static byte targetX;
    public static byte targetY;
    public static byte targetId;
    public static String dialogText;
    public static String speakerName;
    public static String dialogBody;
    static byte refreshFlag;
    public static boolean actionPressed;
    public static byte subState;
    byte scriptIndex;
    static byte scriptStep;
    public static byte partySize;
    static byte waitCounter;
    public static short[] vars = new short[32];
    public static byte scrollOffset;
    public static byte stageNumber;
    /**
     * Indexed as (y << 7) + x by script actions and conditions.
     */
    public static boolean[] flags = new boolean[200];
    public static short gold;
    public static byte[] collected = new byte[14];
    static byte eventParamX;
    static byte eventParamY;
    public byte loadTick;
    public byte loadProgress;
    public int[] charCodes = {24490, 34986, 24507, 35003};
    /**
     * Proportional face, plain style, small size.
     */
    public static final Font font = Font.getFont(64, 0, 8);
    public static int fontHeight = font.getHeight();
    byte loadTarget;
    boolean loadingMap;
    boolean loadFinished;
    byte spawnX;
    byte spawnY;
    byte spawnDir;
    /**
     * Read with vars[10] as the index, so that level must stay within 0 to 22.
     */
    public static final short[] levelExp = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086,
            3996, 5303, 7240, 10184, 14745, 21910, 30000};
    static LoadTask loadTask;
    String loadTitle;
    String loadHint;
    public static byte loadStep;
    static byte focusMode;
    static byte focusDir;
    static Actor focusActor;
    public static byte state;
    static byte popupRequest = 0;
    static byte choiceRequest = 0;
    static byte screenEffect = 0;
    static byte overlayMode = 0;
    static byte cameraTarget = -1;
    static byte fadeLevel = -1;
    static byte fadeSpeed = 0;
    int[] menuYs = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] menuRects = {0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41};
    static ScreenBuffer screenBuffer = new ScreenBuffer();
    static Dialog dialog = new Dialog();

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
        // Thumb size is proportional to the visible share and its offset to the lines above;
        // height 125, before 4, after 6, visible 10 gives thumb 62 at offset 25. before + after
        // must be positive.
        int thumb = height * visible / (before + after + visible);
        graphics.setColor(10608633);
        graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int offset = (height - thumb) * before / (before + after);
        graphics.setColor(16494867);
        graphics.fillRect(x, y + offset, width, thumb);
    }

    /**
     * Draws four nested rounded outlines, each 1 pixel further in, plus highlight lines over the
     * middle half of the top and bottom edges.
     */
    static void drawBox(Graphics graphics, int left, int top, int right, int bottom, boolean clear) {
        if (clear) {
            graphics.setColor(0);
            graphics.fillRect(left, top, right - left + 1, bottom - top);
        }
        graphics.setColor(16314608);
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
        graphics.drawLine(left + (right - left >> 2), top + 1, right - (right - left >> 2), top + 1);
        graphics.drawLine(left + (right - left >> 2), bottom - 1, right - (right - left >> 2), bottom - 1);
    }

    public void drawError(Graphics graphics) {
        drawBox(graphics, 0, 0, 318, 238, true);
        graphics.setColor(7945493);
        graphics.drawString("\u51fa\u9519\u4e86", 160, 9, 17);
        for (int line = 0; line < errorLines.length; line++) {
            graphics.drawString(errorLines[line], 9, 26 + line * fontHeight, 20);
        }
        graphics.setColor(14833453);
        graphics.drawString("\u8fd4\u56de", 317, 237, 40);
    }

    public void drawLoading(Graphics graphics) {
        try {
            // One map part is loaded per frame; a failure is printed and the screen still draws so
            // the bar keeps moving.
            loadMapPart(loadTarget, loadStep);
            loadStep++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.drawString(loadTitle, 160, 10, 17);
        drawWrappedText(graphics, loadHint, 12, 40, 0, 0, 16777215, 296);
        graphics.setColor(8224125);
        graphics.fillRoundRect(100, 220, 120, 5, 6, 4);
        graphics.setColor(11908533);
        graphics.fillRoundRect(101, 221, 118, 3, 6, 4);
        graphics.setColor(15921906);
        graphics.fillRect(102, 222, 116, 1);
        graphics.setColor(3704831);
        // Bar width is loadProgress * 10, so the cap of 12 fills exactly the 120-pixel track.
        graphics.fillRoundRect(100, 220, loadProgress * 10, 5, 6, 4);
        graphics.setColor(9616895);
        graphics.fillRoundRect(101, 221, loadProgress * 10 - 2, 3, 6, 4);
        graphics.setColor(16448511);
        graphics.fillRect(102, 222, loadProgress * 10 - 4, 1);
        // Checked before the increment, so the switch to state 1 happens on the frame after the
        // bar first reaches 12.
        if (loadProgress == 12) {
            state = 1;
            loadTask = null;
        }
        // Starting from tick 0 the first step comes on the third frame, then one step every two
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

    static void drawMessage(Graphics graphics, String text) {
        // Centers a box 12 pixels wider and 10 pixels taller than the text on the 320 by 240
        // screen.
        drawBox(graphics, 320 - font.stringWidth(text) - 12 >> 1, 240 - fontHeight - 10 >> 1,
                320 + font.stringWidth(text) + 12 >> 1, 240 + fontHeight + 10 >> 1, false);
        graphics.setColor(7945493);
        graphics.drawString(text, 160, 240 - fontHeight >> 1, 17);
    }

    public void drawHelp(Graphics graphics) {
        // The translate must be undone at the end because the Graphics is shared with later
        // drawing.
        graphics.translate(72, 16);
        drawPanelBack(graphics);
        drawPanelBorder(graphics);
        Panel.drawBackground(graphics, true);
        int lineHeight = fontHeight + 4;
        int barX = 161;
        // Rows that fit, less two; with fontHeight 16 the line height is 20, so 182 / 20 - 2 = 7.
        byte visibleLines = (byte) (182 / lineHeight - 2);
        int top = 40;
        int barHeight = 125;
        int first = scrollOffset;
        // Clamps so the last page is full; the second clamp handles texts shorter than a page.
        if (first + visibleLines > helpLines.length) {
            first = helpLines.length - visibleLines;
        }
        if (first < 0) {
            first = 0;
        }
        // Draws rows 0 through visibleLines, one more than the scroll bar counts as visible.
        for (int row = 0; row <= visibleLines && first + row < helpLines.length; row++) {
            graphics.setColor(7945493);
            graphics.drawString(helpLines[first + row], 25, top + row * lineHeight, 20);
        }
        // Only called with more lines than fit, which keeps before + after positive for
        // drawScrollBar.
        if (helpLines.length > visibleLines) {
            drawScrollBar(graphics, barX, top + 2, 5, barHeight, first, helpLines.length - first - visibleLines,
                    visibleLines);
        }
        graphics.translate(-72, -16);
    }

    public void checkScripts() {
        // A non-negative index marks a script still in progress, so no new script may start until
        // runScript resets it to -1.
        if (scriptIndex >= 0) {
            return;
        }
        int mapIndex = 0;
        byte count = maps[mapIndex].scriptCount;
        // Scripts are rescanned only when the player moved to a new tile or forceCheck is set.
        if (lastTileX == playerTileX && lastTileY == playerTileY && !forceCheck) {
            return;
        }
        lastTileX = playerTileX;
        lastTileY = playerTileY;
        // Scripts are tried in index order; one that finishes lets the scan go on to later
        // scripts, one that pauses ends the scan and keeps its index.
        for (byte script = 0; script < count; script++) {
            if (conditionsMet(mapIndex, script)) {
                scriptIndex = script;
                scriptStep = 0;
                targetX = -1;
                targetY = -1;
                targetId = -1;
                if (!runScript(mapIndex, false)) {
                    return;
                }
            }
        }
        // The action press is consumed once after a full scan so it cannot fire scripts again next
        // frame.
        if (actionPressed) {
            actionPressed = false;
        }
    }

    public boolean conditionsMet(int mapIndex, byte script) {
        for (byte index = 0; index < maps[mapIndex].conditions[script].length; index++) {
            byte cond = maps[mapIndex].conditions[script][index];
            switch (maps[mapIndex].condType[cond]) {
                case 1:
                    if (!actionPressed) {
                        return false;
                    }
                    break;
                case 2:
                    if (playerTileX <= maps[mapIndex].condX2[cond] && playerTileX >= maps[mapIndex].condX[cond]
                            && playerTileY <= maps[mapIndex].condY2[cond] && playerTileY >= maps[mapIndex].condY[cond]) {
                        break;
                    }
                    return false;
                case 3:
                    if (targetX != maps[mapIndex].condX[cond]) {
                        return false;
                    }
                    if (targetY != maps[mapIndex].condY[cond]) {
                        return false;
                    }
                    break;
                case 4:
                    // Flag index is (condY << 7) + condX, so each condY row spans 128 flags; condY
                    // 1 and condX 5 reads flags[133]. The condition holds only when that flag
                    // equals (condX2 > 0).
                    if (flags[(maps[mapIndex].condY[cond] << 7) + maps[mapIndex].condX[cond]] != maps[mapIndex].condX2[cond] > 0) {
                        return false;
                    }
                    break;
                case 5:
                    if (targetId != maps[mapIndex].condX[cond]) {
                        return false;
                    }
                    break;
                case 6:
                    // True when the target tile is next to (condX, condY) and facing matches:
                    // above with facing 2, below with 0, left with 6, right with 4, or below-left
                    // with 0.
                    if (isTarget(maps[mapIndex].condX[cond], (byte) (maps[mapIndex].condY[cond] - 1), (byte) 2)
                            || isTarget(maps[mapIndex].condX[cond], (byte) (maps[mapIndex].condY[cond] + 1), (byte) 0)
                            || isTarget((byte) (maps[mapIndex].condX[cond] - 1), maps[mapIndex].condY[cond], (byte) 6)
                            || isTarget((byte) (maps[mapIndex].condX[cond] + 1), maps[mapIndex].condY[cond], (byte) 4)
                            || isTarget((byte) (maps[mapIndex].condX[cond] - 1), (byte) (maps[mapIndex].condY[cond] + 1), (byte) 0)) {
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
        if (targetX == x && targetY == y && facing == direction) {
            return true;
        }
        return false;
    }

    // Runs the current script from its current step; returns false when the script pauses.
    public boolean runScript(int mapIndex, boolean advance) {
        // When resuming, advance skips the step that caused the pause.
        if (advance) {
            scriptStep++;
        }
        while (scriptStep < maps[mapIndex].actions[scriptIndex].length) {
            byte action = maps[mapIndex].actions[scriptIndex][scriptStep];
            waitCounter = 0;
            switch (maps[mapIndex].actionType[action]) {
                case 0:
                    loadProgress = 0;
                    loadTick = 0;
                    state = 14;
                    // Scene state is dropped before the map load; spawn position and direction are
                    // stored first so loadMap can place the player.
                    resetScene();
                    releaseResources();
                    MapLayer.tileMap = null;
                    MapLayer.tiles = null;
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        spawnX = maps[mapIndex].secondArg[action];
                        spawnY = maps[mapIndex].thirdArg[action];
                        spawnDir = maps[mapIndex].fourthArg[action];
                        loadingMap = true;
                        loadMap(maps[mapIndex].firstArg[action]);
                    } catch (IOException ex) {
                        // State 15 is used when the map cannot be read; either way the script
                        // pauses here.
                        state = 15;
                    }
                    return false;
                case 2:
                    // Same flag layout as condition type 4: (secondArg << 7) + firstArg.
                    flags[(maps[mapIndex].secondArg[action] << 7) + maps[mapIndex].firstArg[action]] = maps[mapIndex].thirdArg[action] != 0;
                    break;
                case 4:
                    eventParamX = maps[mapIndex].firstArg[action];
                    eventParamY = maps[mapIndex].secondArg[action];
                    popupRequest = 1;
                    return false;
                case 5:
                    eventParamX = maps[mapIndex].firstArg[action];
                    eventParamY = maps[mapIndex].secondArg[action];
                    choiceRequest = 1;
                    return false;
                case 6:
                    waitCounter = 0;
                    maps[mapIndex].textPos = 0;
                    maps[mapIndex].textLine = 0;
                    if (maps[mapIndex].thirdArg[action] == 0) {
                        maps[mapIndex].frameStyle = 0;
                        maps[mapIndex].frameAlign = 0;
                    } else {
                        maps[mapIndex].frameStyle = 2;
                        maps[mapIndex].frameAlign = 2;
                    }
                    // A negative firstArg shows text without a picture; otherwise /r<n>.png is
                    // loaded once and cached in sceneImages, so n must be 0 to 3.
                    if (maps[mapIndex].firstArg[action] >= 0) {
                        try {
                            if (sceneImages[maps[mapIndex].firstArg[action]] == null) {
                                sceneImages[maps[mapIndex].firstArg[action]] = Image.createImage(new StringBuffer().append("/r")
                                        .append(maps[mapIndex].firstArg[action]).append(".png").toString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }
                    }
                    return false;
                case 7:
                    waitCounter = 0;
                    return false;
                case 8:
                    waitCounter = 0;
                    return false;
                case 9:
                    maps[mapIndex].cells[maps[mapIndex].firstArg[action]][maps[mapIndex].secondArg[action]] = maps[mapIndex].thirdArg[action];
                    break;
                case 10:
                    // Stores secondArg + 128 in a byte, so bit 7 ends up set; secondArg 5 gives
                    // 133, stored as -123. Case 11 sets or clears only bit 7 and keeps the rest.
                    maps[mapIndex].objectStates[maps[mapIndex].firstArg[action]] = (byte) (maps[mapIndex].secondArg[action] + 128);
                    // -1 requests an object refresh after this change.
                    refreshFlag = -1;
                    break;
                case 11:
                    if (maps[mapIndex].secondArg[action] > 0) {
                        maps[mapIndex].objectStates[maps[mapIndex].firstArg[action]] = (byte) (maps[mapIndex].objectStates[maps[mapIndex].firstArg[action]] | 0x80);
                    } else {
                        maps[mapIndex].objectStates[maps[mapIndex].firstArg[action]] = (byte) (maps[mapIndex].objectStates[maps[mapIndex].firstArg[action]] & 0x7f);
                    }
                    refreshFlag = -1;
                    break;
                case 12:
                    music.play(maps[mapIndex].firstArg[action]);
                    break;
                case 13:
                    // Only shop ids 1 to 11 open a shop; any other id does nothing.
                    if (maps[mapIndex].firstArg[action] == 1) {
                        byte[] goods = new byte[3];
                        goods[0] = 26;
                        goods[1] = 25;
                        goods[2] = 25;
                        openShop(goods, (byte) 10, (byte) 1);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 2) {
                        byte[] goods = new byte[3];
                        goods[0] = 0;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 0, (byte) 2);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 3) {
                        byte[] goods = new byte[3];
                        goods[0] = 1;
                        goods[1] = 0;
                        goods[2] = 0;
                        openShop(goods, (byte) 0, (byte) 3);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 4) {
                        byte[] goods = new byte[3];
                        goods[0] = 8;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 1, (byte) 4);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 5) {
                        byte[] goods = new byte[3];
                        goods[0] = 11;
                        goods[1] = 11;
                        goods[2] = 11;
                        openShop(goods, (byte) 0, (byte) 5);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 6) {
                        byte[] goods = new byte[3];
                        goods[0] = 9;
                        goods[1] = 9;
                        goods[2] = 9;
                        openShop(goods, (byte) 0, (byte) 6);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 7) {
                        byte[] goods = new byte[3];
                        goods[0] = 18;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 0, (byte) 7);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 8) {
                        byte[] goods = new byte[3];
                        goods[0] = 19;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 0, (byte) 8);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 9) {
                        byte[] goods = new byte[3];
                        goods[0] = 20;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 0, (byte) 9);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 10) {
                        byte[] goods = new byte[3];
                        goods[0] = 26;
                        goods[1] = -1;
                        goods[2] = -1;
                        openShop(goods, (byte) 0, (byte) 10);
                        break;
                    }
                    if (maps[mapIndex].firstArg[action] == 11) {
                        byte[] goods = new byte[3];
                        goods[0] = 24;
                        goods[1] = 23;
                        goods[2] = 23;
                        openShop(goods, (byte) 0, (byte) 11);
                    }
                    break;
                case 14:
                    screenBuffer.init(null, Constants.bufferSpec);
                    currentMapBytes = GameData.mapBytes[maps[mapIndex].firstArg[action]];
                    currentMapFlags = GameData.mapFlags[maps[mapIndex].firstArg[action]];
                    break;
                case 15:
                    return false;
                case 17:
                    // Id 99 is not a variable: it raises vars[10] by repeated level-ups until it
                    // reaches vars[0], then sets vars[31] to that level's levelExp entry, e.g.
                    // level 3 gives 62.
                    if (maps[mapIndex].firstArg[action] == 99) {
                        // level up until the target level is reached
                        while (vars[10] < vars[0]) {
                            levelUp((byte) 1);
                        }
                        vars[31] = levelExp[vars[10]];
                        break;
                    }
                    // Plain addition to a short, so large sums wrap around.
                    vars[maps[mapIndex].firstArg[action]] += maps[mapIndex].secondArg[action];
                    break;
                case 18:
                    facing = maps[mapIndex].firstArg[action];
                    break;
                case 19:
                    {
                        // textEnd is inclusive, hence the + 1.
                        dialogText = maps[mapIndex].text.substring(maps[mapIndex].textStart[maps[mapIndex].firstArg[action]],
                                maps[mapIndex].textEnd[maps[mapIndex].firstArg[action]] + 1);
                        // The entry must contain "-": the part before the first one becomes the
                        // speaker and the rest the body.
                        int dash = dialogText.indexOf("-");
                        speakerName = dialogText.substring(0, dash);
                        dialogBody = dialogText.substring(dash + 1);
                        break;
                    }
                case 20:
                    collected[maps[mapIndex].firstArg[action]] = 1;
                    break;
                case 21:
                    partySize = maps[mapIndex].firstArg[action];
                    break;
                case 22:
                    removeActor(maps[mapIndex].firstArg[action]);
                    break;
                case 23:
                    // A positive secondArg sets mode -10 and pauses the script; otherwise mode 0
                    // and the script continues.
                    setActorMode(maps[mapIndex].firstArg[action], (byte) (maps[mapIndex].secondArg[action] > 0 ? -10 : 0));
                    if (maps[mapIndex].secondArg[action] > 0) {
                        return false;
                    }
                    break;
                case 24:
                    setActorMode(maps[mapIndex].firstArg[action], (byte) (maps[mapIndex].secondArg[action] > 0 ? -20 : 0));
                    focusMode = maps[mapIndex].thirdArg[action];
                    focusDir = maps[mapIndex].fourthArg[action];
                    focusActor = findActor(maps[mapIndex].firstArg[action]);
                    if (maps[mapIndex].secondArg[action] > 0) {
                        return false;
                    }
                    break;
                case 25:
                    maps[mapIndex].scrollTo((short) maps[mapIndex].firstArg[action], (short) maps[mapIndex].secondArg[action],
                            maps[mapIndex].thirdArg[action], maps[mapIndex].fourthArg[action]);
                    // Pauses only for a nonzero duration; an instant scroll continues the script.
                    if (maps[mapIndex].thirdArg[action] > 0) {
                        return false;
                    }
                    break;
                case 26:
                    maps[mapIndex].setView(maps[mapIndex].firstArg[action], maps[mapIndex].secondArg[action]);
                    return false;
                case 27:
                    {
                        MapLayer.waitFrames = maps[mapIndex].firstArg[action];
                        return false;
                    }
                case 28:
                    // Inverted: a positive argument clears the choice request, zero or negative
                    // sets it.
                    choiceRequest = maps[mapIndex].firstArg[action] > 0 ? (byte) 0 : (byte) 1;
                    break;
                case 29:
                    cameraTarget = maps[mapIndex].firstArg[action];
                    break;
                case 30:
                    fadeLevel = maps[mapIndex].firstArg[action];
                    // Any negative level is normalized to -50.
                    if (fadeLevel < 0) {
                        fadeLevel = -50;
                    }
                    fadeSpeed = maps[mapIndex].secondArg[action];
                    break;
                case 31:
                    screenEffect = maps[mapIndex].firstArg[action];
                    break;
                case 32:
                    maps[mapIndex].scrollTo((short) 160, (short) 160, maps[mapIndex].firstArg[action], maps[mapIndex].secondArg[action]);
                    if (maps[mapIndex].firstArg[action] > 0) {
                        return false;
                    }
                    break;
                case 33:
                    // Net result is x = (firstArg - 3) * 16 and y = (secondArg + 3) * 16; firstArg
                    // 10 and secondArg 4 give 112 and 112.
                    maps[mapIndex].cameraX = maps[mapIndex].firstArg[action] + 7;
                    maps[mapIndex].cameraY = maps[mapIndex].secondArg[action] + 10;
                    maps[mapIndex].cameraX = maps[mapIndex].cameraX - 10;
                    maps[mapIndex].cameraY = maps[mapIndex].cameraY - 7;
                    maps[mapIndex].cameraX = maps[mapIndex].cameraX << 4;
                    maps[mapIndex].cameraY = maps[mapIndex].cameraY << 4;
                    break;
                case 34:
                    // Tile coordinates to pixels, 16 per tile.
                    maps[mapIndex].playerX = maps[mapIndex].firstArg[action] << 4;
                    maps[mapIndex].playerY = maps[mapIndex].secondArg[action] << 4;
                    facing = maps[mapIndex].thirdArg[action];
                    break;
                case 35:
                    joinParty(maps[mapIndex].firstArg[action]);
                    break;
                case 36:
                    eventObjects[maps[mapIndex].firstArg[action]].setState((byte) 1);
                    eventObjects[maps[mapIndex].firstArg[action]].active = 1;
                    break;
                case 37:
                    leaveParty(maps[mapIndex].firstArg[action]);
                    break;
                case 38:
                    // Clearing the animation first means load always runs, so the sprite is
                    // rebuilt each time.
                    heroSprites[maps[mapIndex].firstArg[action]].animation = null;
                    if (heroSprites[maps[mapIndex].firstArg[action]].animation == null) {
                        heroSprites[maps[mapIndex].firstArg[action]].load((byte) 2, maps[mapIndex].firstArg[action]);
                    }
                    heroSprites[maps[mapIndex].firstArg[action]].animation.setAction(3, true, true);
                    // Actor id is 100 + hero index; case 39 removes by the same formula, so both
                    // must change together.
                    addActor(new Actor((byte) (100 + maps[mapIndex].firstArg[action]), maps[mapIndex].secondArg[action],
                            maps[mapIndex].thirdArg[action], heroSprites[maps[mapIndex].firstArg[action]].animation,
                            (byte) -1));
                    break;
                case 39:
                    removeActor((byte) (100 + maps[mapIndex].firstArg[action]));
                    break;
                case 40:
                    setLeader(maps[mapIndex].firstArg[action]);
                    break;
                case 41:
                    overlayMode = maps[mapIndex].firstArg[action];
                    break;
                case 42:
                    actors[maps[mapIndex].firstArg[action]].reset();
                    refreshActor(actors[maps[mapIndex].firstArg[action]]);
                    break;
                case 43:
                    // Argument is in units of 10 gold; gold is a short and wraps on overflow.
                    gold += maps[mapIndex].firstArg[action] * 10;
                    break;
                case 44:
                    sound.play(maps[mapIndex].firstArg[action]);
                    break;
                case 45:
                    actionPressed = maps[mapIndex].firstArg[action] > 0;
                    break;
                case 46:
                    openSaveScreen();
                    break;
                case 47:
                    // Refills hp (points[0]) and mp (points[1]) for the first partySize heroes
                    // only.
                    for (int member = 0; member < partySize; member++) {
                        heroes[member].points[0] = heroes[member].maxHp;
                        heroes[member].points[1] = heroes[member].maxMp;
                    }
                    break;
                case 48:
                    // At a stored level of 2 or more the confirmation is skipped and the script
                    // continues; otherwise it pauses on the dialog.
                    if (readSetting("level") >= 2) {
                        break;
                    }
                    dialog.show(Constants.messages[6], 16246985, (byte) 0, (byte) 1, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 6);
                    return false;
                default:
                    break;
            }
            // Each completed step advances; a paused step returns before this, so it is rerun or
            // skipped on resume depending on advance.
            scriptStep++;
        }
        // -1 lets checkScripts start scripts again.
        scriptIndex = -1;
        return true;
    }
}
