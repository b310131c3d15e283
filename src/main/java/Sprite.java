import javax.microedition.lcdui.Graphics;

/**
 * An object on the map (GameState.sprites), shown while it is in GameState.shownSprites.
 */
public class Sprite {

    /** Id that scripts address; spirits on the map are 100 + index. */
    byte type;
    /** -10 / -20 = scripted action (play once / walk), other values idle. */
    byte state;
    /** Draw order key: tile y. */
    byte order;
    /** Tile position. */
    byte x;
    byte y;
    AnimSprite anim;
    /** False after stop() until start(): the animation is drawn but not advanced. */
    private boolean running = true;
    /** Pixels left of the current walk (state -20), -1 before it starts. */
    private int walkLeft = -1;
    private int walkDir;
    private int walkTiles;
    /** Pixels walked so far. */
    private int walked;

    public Sprite(byte type, byte x, byte y, AnimSprite anim, byte state) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.anim = anim;
        this.state = state;
        this.order = y;
    }

    /** Restarts the current animation (a scripted action starts now). */
    void start() {
        running = true;
        walkLeft = -1;
        walked = 0;
        if (anim != null) {
            anim.play(anim.randomIndex(), true, true);
        }
    }

    /** Ends any scripted action and freezes the animation until start(). */
    void stop() {
        state = 0;
        running = false;
        walkLeft = -1;
        walked = 0;
    }

    /**
     * Draws and advances the sprite; returns true on the one call that ends a scripted action
     * (state -10: its animation has played once; state -20: its walk is over).
     */
    boolean paint(Graphics g, int camX, int camY) {
        boolean finished = false;
        if (state == -20 && running) {
            if (walkLeft < 0) {
                // The walk is read when it starts: GameState.focusMode tiles toward GameState.focusDir.
                walkTiles = GameState.focusMode > 0 ? GameState.focusMode : 0;
                walkDir = GameState.focusDir;
                walkLeft = walkTiles * 16;
                walked = 0;
            }
            if (walkLeft > 0) {
                walkLeft -= 2;
                walked += 2;
            }
        }
        if (anim != null) {
            anim.x = x * 16 - camX + dx(walked);
            anim.y = y * 16 - camY + dy(walked);
            anim.draw(g);
            if (running) {
                anim.update();
            }
        }
        if (state == -10 && running) {
            if (anim == null || anim.isDone()) {
                state = 0;
                finished = true;
            }
        } else if (state == -20 && running && walkLeft <= 0) {
            x = (byte) (x + dx(walkTiles));
            y = (byte) (y + dy(walkTiles));
            order = y;
            walkLeft = -1;
            walked = 0;
            state = 0;
            finished = true;
        }
        return finished;
    }

    /** x part of n steps in the walk direction (0 up, 2 down, 4 left, 6 right). */
    private int dx(int n) {
        return walkDir == 4 ? -n : walkDir == 6 ? n : 0;
    }

    private int dy(int n) {
        return walkDir == 0 ? -n : walkDir == 2 ? n : 0;
    }

    /** Scene teardown: stops every map object and drops the table. */
    static void releaseAll() {
        if (GameState.sprites != null) {
            for (int i = 0; i < GameState.sprites.length; i++) {
                if (GameState.sprites[i] != null) {
                    GameState.sprites[i].stop();
                }
            }
        }
        GameState.sprites = null;
    }
}
