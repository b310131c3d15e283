import javax.microedition.lcdui.Graphics;

/**
 * A wandering unit on the map: touching it starts a random battle.
 */
public class Unit {

    /** Tile position. */
    byte x;
    byte y;
    AnimSprite anim;

    public Unit(byte x, byte y) {
        this.x = x;
        this.y = y;
        anim = new AnimSprite(GameState.scene, GameState.iconImages);
        anim.play(4, true, true);
    }

    void paint(Graphics g, int camX, int camY) {
        if (anim == null) {
            return;
        }
        anim.x = x * 16 - camX;
        anim.y = y * 16 - camY;
        anim.draw(g);
        anim.update();
    }

    /** True when (tileX, tileY) is this unit's tile. */
    boolean isHit(byte tileX, byte tileY) {
        return tileX == x && tileY == y;
    }

    void release() {
        anim = null;
    }
}
