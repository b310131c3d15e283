import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map (GameState.mapLayers[0]): tile grid, map objects, units, scripts and texts read
 * from /m<N>.map, the camera, and the map painting of the walking mode (mapMode 0).
 */
public class MapLayer {

    /** Size of the map buffer; every map is at most 32 x 32 tiles of 16 pixels. */
    static final int width = 512;
    static final int height = 512;
    /** The map buffer the two layer packs are drawn into, and its Graphics. */
    static Image layerImage;
    static Graphics layerGraphics;
    /** Background pack and foreground pack of the current map; null before a load. */
    static BattleMenu topLayer;
    static BattleMenu bottomLayer;
    /** Script wait (op 27): counted down by draw; reaching 0 resumes the script. */
    static byte waitFrames;

    String backgroundName;
    String foregroundName;
    /** Player position in pixels and tile. */
    int pixelX;
    int pixelY;
    byte tileX;
    byte tileY;
    /** Tile grid [x][y]; 0 = walkable. */
    byte[][] cells;
    byte[] objectStates;

    byte scriptCount;
    byte[][] conditions;
    byte[] condType;
    byte[] condX;
    byte[] condY;
    byte[] condX2;
    byte[] condY2;
    byte[][] actions;
    byte[] actionType;
    byte[] firstArg;
    byte[] secondArg;
    byte[] thirdArg;
    byte[] fourthArg;

    /** All texts one after another; text i is text.substring(textStart[i], textEnd[i] + 1). */
    String text;
    int[] textStart;
    int[] textEnd;
    /** 2 = page fully shown, 0 = typing; flag 0 = typed, 2 = shown at once. */
    byte textState;
    byte textFlag;
    /** Characters shown on the line being typed, and that line (0 or 1). */
    byte textPos;
    byte textLine;

    /** Top-left pixel of the view. */
    int cameraX;
    int cameraY;
    /** False until draw has placed the camera once after a load. */
    private boolean cameraPlaced;
    /** Camera pan of scrollTo: start, end, draws done and draws in all (0 = no pan). */
    private int panFromX;
    private int panFromY;
    private int panToX;
    private int panToY;
    private int panStep;
    private int panTime;
    /** setView was called: the next draw resumes the script. */
    private boolean viewPending;

    public MapLayer() {
    }

    /**
     * Reads a map: names of the two layer packs, the tile grid (x-major), object states, map
     * objects, units, conditions, actions, scripts and texts.
     */
    public void load(InputStream in, byte stage) throws IOException {
        DataInputStream data = new DataInputStream(in);
        backgroundName = data.readUTF();
        foregroundName = data.readUTF();

        int w = data.readByte();
        int h = data.readByte();
        cells = new byte[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                cells[x][y] = data.readByte();
            }
        }

        objectStates = new byte[data.readByte()];
        for (int i = 0; i < objectStates.length; i++) {
            objectStates[i] = data.readByte();
        }

        // Map objects: the table scripts address, each one shown on the map.
        int count = data.readByte();
        GameState.sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            byte type = data.readByte();
            byte x = data.readByte();
            byte y = data.readByte();
            byte action = data.readByte();
            byte state = data.readByte();
            AnimSprite anim = new AnimSprite(GameState.scene, GameState.iconImages);
            anim.play(action, true, true);
            GameState.sprites[i] = new Sprite(type, x, y, anim, state);
            GameState.createObject(GameState.sprites[i]);
        }

        // Wandering units (touching one starts a random battle).
        count = data.readByte();
        for (int i = 0; i < count; i++) {
            byte x = data.readByte();
            byte y = data.readByte();
            GameState.addUnit(new Unit(x, y));
        }

        count = data.readByte();
        condType = new byte[count];
        condX = new byte[count];
        condY = new byte[count];
        condX2 = new byte[count];
        condY2 = new byte[count];
        for (int i = 0; i < count; i++) {
            condType[i] = data.readByte();
            condX[i] = data.readByte();
            condY[i] = data.readByte();
            condX2[i] = data.readByte();
            condY2[i] = data.readByte();
        }

        count = data.readByte();
        actionType = new byte[count];
        firstArg = new byte[count];
        secondArg = new byte[count];
        thirdArg = new byte[count];
        fourthArg = new byte[count];
        for (int i = 0; i < count; i++) {
            actionType[i] = data.readByte();
            firstArg[i] = data.readByte();
            secondArg[i] = data.readByte();
            thirdArg[i] = data.readByte();
            fourthArg[i] = data.readByte();
        }

        scriptCount = data.readByte();
        conditions = new byte[scriptCount][];
        actions = new byte[scriptCount][];
        for (int s = 0; s < scriptCount; s++) {
            conditions[s] = new byte[data.readByte()];
            for (int i = 0; i < conditions[s].length; i++) {
                conditions[s][i] = data.readByte();
            }
            actions[s] = new byte[data.readByte()];
            for (int i = 0; i < actions[s].length; i++) {
                actions[s][i] = data.readByte();
            }
        }

        count = data.readByte();
        textStart = new int[count];
        textEnd = new int[count];
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < count; i++) {
            String one = data.readUTF();
            textStart[i] = all.length();
            all.append(one);
            // inclusive end
            textEnd[i] = all.length() - 1;
        }
        text = all.toString();

        waitFrames = 0;
        cameraX = 0;
        cameraY = 0;
        cameraPlaced = false;
        panTime = 0;
        viewPending = false;
    }

    /** True when the tile holding pixel (px, py) lies inside the map and is walkable. */
    public boolean isFree(int px, int py) {
        if (px < 0 || py < 0) {
            return false;
        }
        int x = px >> 4;
        int y = py >> 4;
        if (x >= cells.length || y >= cells[x].length) {
            return false;
        }
        return cells[x][y] == 0;
    }

    /**
     * Pans the camera so that tile (x, y) is in the centre; (160, 160) means back to the player.
     * time > 0: over that many draws, then the script resumes; otherwise at once.
     */
    public void scrollTo(short x, short y, byte time, byte mode) {
        int toX;
        int toY;
        if (x == 160 && y == 160) {
            toX = clampX(pixelX + 8 - 160);
            toY = clampY(pixelY + 8 - 120);
        } else {
            toX = clampX((x << 4) + 8 - 160);
            toY = clampY((y << 4) + 8 - 120);
        }
        cameraPlaced = true;
        if (time <= 0) {
            cameraX = toX;
            cameraY = toY;
            panTime = 0;
            return;
        }
        panFromX = cameraX;
        panFromY = cameraY;
        panToX = toX;
        panToY = toY;
        panStep = 0;
        panTime = time;
    }

    /** Centres the camera on tile (x, y) at once; the next draw resumes the script. */
    public void setView(byte x, byte y) {
        cameraX = clampX((x << 4) + 8 - 160);
        cameraY = clampY((y << 4) + 8 - 120);
        cameraPlaced = true;
        panTime = 0;
        viewPending = true;
    }

    private int clampX(int x) {
        int max = (cells.length << 4) - 320;
        if (x > max) {
            x = max;
        }
        if (x < 0) {
            x = 0;
        }
        return x;
    }

    private int clampY(int y) {
        int max = (cells[0].length << 4) - 240;
        if (y > max) {
            y = max;
        }
        if (y < 0) {
            y = 0;
        }
        return y;
    }

    /** Action type of the running script step, -1 when no script runs. */
    private int currentAction(GameState game) {
        if (game.scriptIndex < 0 || game.scriptIndex >= scriptCount) {
            return -1;
        }
        if (GameState.scriptStep < 0 || GameState.scriptStep >= actions[game.scriptIndex].length) {
            return -1;
        }
        return actions[game.scriptIndex][GameState.scriptStep];
    }

    /** Paints the map screen (mapMode 0). */
    public void draw(Graphics g, byte facing, byte tileX, byte tileY) {
        GameState game = GameState.instance;
        this.tileX = tileX;
        this.tileY = tileY;
        g.setClip(0, 0, 320, 240);

        // 1. Camera: follows the player unless a script runs (then the script ops place it).
        boolean resume = false;
        if (panTime > 0) {
            panStep++;
            cameraX = panFromX + (panToX - panFromX) * panStep / panTime;
            cameraY = panFromY + (panToY - panFromY) * panStep / panTime;
            if (panStep >= panTime) {
                panTime = 0;
                resume = true;
            }
        } else if (game.scriptIndex < 0 || !cameraPlaced) {
            cameraX = clampX(pixelX + 8 - 160);
            cameraY = clampY(pixelY + 8 - 120);
            cameraPlaced = true;
        }

        // 2. Map, units, objects, player.
        g.drawImage(layerImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        game.paintUnits(g, cameraX, cameraY);
        game.paintObjects(g, cameraX, cameraY);
        GameState.animator.x = pixelX - cameraX;
        GameState.animator.y = pixelY - cameraY;
        GameState.animator.draw(g);
        g.setClip(0, 0, 320, 240);

        // 3. Text box while the running step is op 6.
        int action = currentAction(game);
        if (action >= 0 && actionType[action] == 6) {
            drawText(g, action);
        }

        // 4. Waits: op 27 frames, pans (ops 25, 32), setView (op 26).
        if (waitFrames > 0) {
            waitFrames--;
            if (waitFrames <= 0) {
                resume = true;
            }
        } else if (action >= 0 && actionType[action] == 27) {
            // a wait of 0 or less ends at once
            resume = true;
        }
        if (viewPending) {
            viewPending = false;
            resume = true;
        }
        if (resume && game.scriptIndex >= 0) {
            game.runScript(0, true);
        }

        // 5. Shop box (op 14) and soft-key labels.
        if (GameState.dialog.visible) {
            GameState.dialog.draw(g);
        }
        g.setClip(0, 0, 320, 240);
        GameState.drawPanels(g);

        // 6. Script requests of ops 4 and 5: a plain box until the map keys end them.
        if (GameState.popupRequest == 1 || GameState.choiceRequest == 1) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0x102040);
            g.fillRect(60, 90, 200, 60);
            g.setColor(0xffffff);
            g.drawRect(60, 90, 199, 59);
        }
    }

    /**
     * Text of op 6: "speaker：body"; page GameState.textPage shows two lines of
     * GameState.charsPerLine body characters. While typing, one more character per draw.
     */
    private void drawText(Graphics g, int action) {
        int id = secondArg[action];
        String str = text.substring(textStart[id], textEnd[id] + 1);
        int colon = str.indexOf("：");
        String speaker = colon >= 0 ? str.substring(0, colon) : "";
        String body = str.substring(colon + 1);

        int perLine = GameState.charsPerLine;
        if (perLine < 1) {
            perLine = 1;
        }
        int start = GameState.textPage * 2 * perLine;
        if (start < 0) {
            start = 0;
        }
        if (start > body.length()) {
            start = body.length();
        }
        int mid = Math.min(start + perLine, body.length());
        int end = Math.min(start + 2 * perLine, body.length());
        String line0 = body.substring(start, mid);
        String line1 = body.substring(mid, end);

        // typing: one more character per draw, line 0 then line 1
        if (textState != 2) {
            textPos++;
            int lineLength = textLine == 0 ? line0.length() : line1.length();
            if (textPos >= lineLength) {
                if (textLine == 0 && line1.length() > 0) {
                    textLine = 1;
                    textPos = 0;
                } else {
                    textState = 2;
                }
            }
        }
        if (textState != 2) {
            if (textLine == 0) {
                line0 = line0.substring(0, Math.min(textPos, line0.length()));
                line1 = "";
            } else {
                line1 = line1.substring(0, Math.min(textPos, line1.length()));
            }
        }

        int fh = GameState.fontHeight;
        int boxH = fh * 3 + 12;
        int boxY = 236 - boxH;
        byte portrait = firstArg[action];
        if (portrait >= 0 && portrait < GameState.portraits.length && GameState.portraits[portrait] != null) {
            g.drawImage(GameState.portraits[portrait], 8, boxY, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0x102040);
        g.fillRect(4, boxY, 312, boxH);
        g.setColor(0xffffff);
        g.drawRect(4, boxY, 311, boxH - 1);
        g.setFont(GameState.font);
        g.setColor(0xffe060);
        g.drawString(speaker, 12, boxY + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(line0, 12, boxY + 4 + fh, Graphics.TOP | Graphics.LEFT);
        g.drawString(line1, 12, boxY + 4 + fh * 2, Graphics.TOP | Graphics.LEFT);
    }
}
