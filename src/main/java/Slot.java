/**
 * A spirit (support ally in battle).
 */
public class Slot {

    private byte index;
    /** 1 = spirit obtained. */
    byte owned;
    /** 1 = deployed in battle (at most one). */
    byte deployed;
    /** 1..10, 10 = evolved form. */
    byte level;
    /** Plain-attack power in battle. */
    short power;
    AnimSprite sprite;
    /** Skill ids, 100 = empty. */
    byte[] skillIds = new byte[4];
    byte timer;

    public Slot(byte index) {
        this.index = index;
        owned = 0;
        deployed = 0;
        level = 0;
        for (int i = 0; i < 4; i++) {
            skillIds[i] = 100;
        }
    }

    /** Plain game data: power 10 per level, one skill (the first skill of member index). */
    void setLevel(byte lv) {
        level = lv;
        power = (short) (10 * lv);
        skillIds[0] = (byte) (4 * index);
        for (int i = 1; i < 4; i++) {
            skillIds[i] = 100;
        }
    }

    /** Loads the sprite /s<mode>_<index>.anim + .png (mode 2 normal, 3 evolved). */
    void init(byte mode, byte index) {
        sprite = AnimSprite.load(mode, index);
    }

    /** Number of leading skill entries. */
    byte skillCount() {
        byte n = 0;
        while (n < skillIds.length && skillIds[n] < 100) {
            n++;
        }
        return n;
    }

    /** Item subtype 7 on this spirit. */
    void activate() {
        owned = 1;
        if (level < 1) {
            setLevel((byte) 1);
        }
    }

    /** Item subtype 8 on this spirit. */
    void deactivate() {
        owned = 0;
        deployed = 0;
    }
}
