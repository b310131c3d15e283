import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that plays the actions of an AnimData with the given images.
 */
public class AnimSprite {

    // javax.microedition.lcdui.game.Sprite transforms (that name is taken by the game's Sprite)
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    AnimData data;
    Image[] images;
    /** Draw position; each frame adds its own offset. */
    int x;
    int y;
    int action;
    int frame;
    int tick;
    boolean done;
    boolean looping = true;

    public AnimSprite(AnimData data, Image[] images) {
        this.data = data;
        this.images = images;
    }

    /** The battle sprite /s<mode>_<id>.anim on its image /s<mode>_<id>.png; null when either cannot be read. */
    static AnimSprite load(int mode, int id) {
        String base = "/s" + mode + "_" + id;
        try {
            AnimData data = new AnimData();
            data.load(base + ".anim");
            return new AnimSprite(data, new Image[]{Image.createImage(base + ".png")});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Starts an action; with restart false an action already playing goes on undisturbed. */
    public void play(int action, boolean restart, boolean loop) {
        if (!restart && action == this.action) {
            return;
        }
        this.action = action;
        frame = 0;
        tick = 0;
        done = false;
        looping = loop;
    }

    /** Frames of the current action (0 when the data has no such action). */
    private int frameCount() {
        if (data.actionFrames == null || action < 0 || action >= data.actionFrames.length) {
            return 0;
        }
        return data.actionFrames[action].length;
    }

    /** One tick; past the last frame the action is done and starts over (looping) or stays on its last frame. */
    public void update() {
        int count = frameCount();
        if (count == 0) {
            done = true;
            return;
        }
        tick++;
        if (tick >= data.actionTicks[action][frame]) {
            tick = 0;
            frame++;
            if (frame >= count) {
                done = true;
                frame = looping ? 0 : count - 1;
            }
        }
    }

    /** True once the current action has shown its last frame. */
    public boolean isDone() {
        return done;
    }

    /** Current frame at (x, y) plus its offset; the clip is left as it is. */
    public void draw(Graphics g) {
        if (frameCount() == 0) {
            return;
        }
        drawAt(g, x, y, data.actionFrames[action][frame], TRANS_NONE);
    }

    /** Frame number frame of the data (not of an action) at (x, y) plus its offset. */
    public void drawFrame(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
        int transform = TRANS_NONE;
        if (flipX && flipY) {
            transform = TRANS_ROT180;
        } else if (flipX) {
            transform = TRANS_MIRROR;
        } else if (flipY) {
            transform = TRANS_MIRROR_ROT180;
        }
        drawAt(g, x, y, frame, transform);
    }

    private void drawAt(Graphics g, int x, int y, int f, int transform) {
        if (data.frameImage == null || f < 0 || f >= data.frameImage.length) {
            return;
        }
        int i = data.frameImage[f];
        if (i >= images.length || images[i] == null) {
            return;
        }
        g.drawRegion(images[i], data.frameX[f], data.frameY[f], data.frameW[f], data.frameH[f], transform,
                x + data.frameDx[f], y + data.frameDy[f], Graphics.TOP | Graphics.LEFT);
    }

    /** The current action (on the map: 0-3 walk down/left/up/right, 4-7 idle). */
    public int randomIndex() {
        return action;
    }
}
