/**
 * An enemy slot in battle.
 */
public class BattleSlot {

    /** -1 empty or defeated, 0 normal, 1..6 as Hero.state. */
    byte status;
    /** Rounds left for status. */
    byte statusTimer;
    /** Private copy of the enemy template. */
    CharStats stats;
    AnimSprite sprite;

    public BattleSlot() {
        status = 0;
    }

    /** Loads the sprite /s<mode>_<kindId>.anim + .png; slot is not needed (the caller places it). */
    void init(byte mode, byte kindId, byte slot) {
        sprite = AnimSprite.load(mode, kindId);
    }

    int speed() {
        return stats.speed;
    }
}
