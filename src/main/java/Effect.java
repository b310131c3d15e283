/**
 * One of the five crystals; equipped in Hero.equipment[5], it gives its skills.
 */
public class Effect {

    /** Proficiency needed at level 0..3 to reach the next level. */
    static final int[] expTable = {10, 20, 30, 40};
    /** Item-icon code of each crystal (goods cells 11..15). */
    static final byte[] icons = {80, 81, 82, 83, 84};

    private byte index;
    /** 1 = crystal owned. */
    byte owned;
    /** 0..4, 4 = full. */
    byte level;
    /** Proficiency toward expTable[level]. */
    short exp;
    /** Skills the crystal gives, 100 = none. */
    byte[] skillIds = new byte[4];

    public Effect(byte index) {
        this.index = index;
        level = 0;
        exp = 0;
        owned = 0;
        for (int i = 0; i < 4; i++) {
            skillIds[i] = 100;
        }
    }

    /** One skill per crystal: skill 12 + index from level 1 on. */
    void setLevel(byte lv) {
        level = lv;
        skillIds[0] = lv >= 1 ? (byte) (12 + index) : (byte) 100;
        for (int i = 1; i < 4; i++) {
            skillIds[i] = 100;
        }
    }

    /** One use of the crystal's skill in battle. */
    void gainExp() {
        if (level < 4) {
            exp++;
            if (exp >= expTable[level]) {
                exp = 0;
                setLevel((byte) (level + 1));
            }
        }
    }
}
