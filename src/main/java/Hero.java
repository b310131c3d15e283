/**
 * A party member.
 */
public class Hero {

    /** 1..22 (GameState.expNeed has 23 entries). */
    byte level;
    /** Total experience. */
    int exp;
    /** [0] HP, [1] MP, [2] attack, [3] defense, [4] agility ([2..4] with equipment bonuses). */
    int[] stats = new int[5];
    int maxHp;
    int maxMp;
    /** Third gauge of the party screen. */
    int energy;
    int maxEnergy;
    /** [0..4] equipment ids by Equip.slot, [5] crystal index; -1 = empty. */
    byte[] equipment = new byte[6];
    /** Skill ids packed at the front, 100 = empty. */
    byte[] skills = new byte[10];
    /** -3 absent, -1 down, 0 normal, 1 poison, 2 stunned, 3/4 attack x1.5/x0.5, 5/6 defense x1.5/x0.5. */
    byte state;
    byte stateTimer;
    /** Battle sprite, null until init. */
    AnimSprite sprite;
    /** True between the adding call of addExp and the call that finds no more levels. */
    private boolean rechecking;

    public Hero(byte index) {
        resetItems();
        maxEnergy = 100;
        state = 0;
        setLevel((byte) 1);
    }

    /** Sets the level and refills HP and MP. */
    void setLevel(byte lv) {
        level = lv;
        recompute();
        stats[0] = maxHp;
        stats[1] = maxMp;
    }

    /** Base values of the level (plain game data) plus the bonuses of equipment[0..4]; HP and MP are clamped. */
    private void recompute() {
        maxHp = 40 + 10 * level;
        maxMp = 10 + 5 * level;
        stats[2] = 8 + 2 * level;
        stats[3] = 4 + level;
        stats[4] = 4 + level;
        if (GameState.equipDefs != null) {
            for (int i = 0; i < 5; i++) {
                byte id = equipment[i];
                if (id >= 0 && id < GameState.equipDefs.length) {
                    Equip e = GameState.equipDefs[id];
                    maxHp += e.hpBonus;
                    maxMp += e.mpBonus;
                    stats[2] += e.attackBonus;
                    stats[3] += e.defenseBonus;
                    stats[4] += e.agilityBonus;
                }
            }
        }
        if (stats[0] > maxHp) {
            stats[0] = maxHp;
        }
        if (stats[1] > maxMp) {
            stats[1] = maxMp;
        }
    }

    void setEnergy(byte value) {
        energy = value < maxEnergy ? value : maxEnergy;
    }

    void resetStats() {
        state = 0;
        stateTimer = 0;
        exp = 0;
        energy = 0;
        rechecking = false;
    }

    void resetItems() {
        for (int i = 0; i < 6; i++) {
            equipment[i] = -1;
        }
        for (int i = 0; i < 10; i++) {
            skills[i] = 100;
        }
    }

    /** Puts id into the first empty skill entry (nothing if present or full). */
    void addSkill(byte id) {
        for (int i = 0; i < 10; i++) {
            if (skills[i] == id) {
                return;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (skills[i] == 100) {
                skills[i] = id;
                return;
            }
        }
    }

    /** Takes equipment id out of GameState.equipBag into its slot; the old piece goes back to the equipBag. Callers check level and class. */
    void equip(byte id) {
        int s = GameState.equipDefs[id].slot;
        byte old = equipment[s];
        if (old >= 0) {
            GameState.equipBag.add(old);
        }
        GameState.equipBag.useItem(id);
        equipment[s] = id;
        recompute();
    }

    /** Puts equipment id back into GameState.equipBag. */
    void unequip(byte id) {
        equipment[GameState.equipDefs[id].slot] = -1;
        GameState.equipBag.add(id);
        recompute();
    }

    /** Equips crystal c (replacing the current one) and learns its skills. */
    void equipCrystal(byte c) {
        if (equipment[5] >= 0) {
            discard(equipment[5]);
        }
        equipment[5] = c;
        byte[] ids = GameState.effects[c].skillIds;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 100) {
                addSkill(ids[i]);
            }
        }
    }

    /** Removes crystal c: forgets its skills (the rest stay packed) and empties slot 5. */
    void discard(byte c) {
        byte[] ids = GameState.effects[c].skillIds;
        int n = 0;
        for (int i = 0; i < 10; i++) {
            byte id = skills[i];
            boolean fromCrystal = false;
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] < 100 && ids[j] == id) {
                    fromCrystal = true;
                }
            }
            if (id != 100 && !fromCrystal) {
                skills[n++] = id;
            }
        }
        while (n < 10) {
            skills[n++] = 100;
        }
        equipment[5] = -1;
    }

    boolean hasMp(int cost) {
        return stats[1] >= cost;
    }

    void spendMp(int cost) {
        stats[1] = stats[1] - cost > 0 ? stats[1] - cost : 0;
    }

    void adjustHp(int n) {
        stats[0] += n;
        if (stats[0] > maxHp) {
            stats[0] = maxHp;
        }
        if (stats[0] < 0) {
            stats[0] = 0;
        }
    }

    void adjustMp(int n) {
        stats[1] += n;
        if (stats[1] > maxMp) {
            stats[1] = maxMp;
        }
        if (stats[1] < 0) {
            stats[1] = 0;
        }
    }

    int getHp() {
        return stats[0];
    }

    void takeDamage(int n) {
        stats[0] = stats[0] - n > 0 ? stats[0] - n : 0;
    }

    boolean isAlive() {
        return stats[0] > 0;
    }

    int attack() {
        return stats[2];
    }

    int defense() {
        return stats[3];
    }

    int speed() {
        return stats[4];
    }

    /**
     * Battle calls this once, then again with the same amount while it returns true: only the
     * first call of such a run adds n, each call gains at most one level, and the call that
     * finds no level after the first ends the run.
     */
    boolean addExp(int n) {
        boolean first = !rechecking;
        if (first) {
            exp += n;
            rechecking = true;
        }
        if (level + 1 < GameState.expNeed.length && exp >= GameState.expNeed[level + 1]) {
            setLevel((byte) (level + 1));
            return true;
        }
        if (!first) {
            rechecking = false;
        }
        return false;
    }

    /** Skill learned on reaching level lv, -1 none (plain game data: none). */
    byte learnSkill(byte lv) {
        return -1;
    }

    /** Number of leading skill entries. */
    byte skillCount() {
        byte n = 0;
        while (n < 10 && skills[n] != 100) {
            n++;
        }
        return n;
    }

    /** Loads the battle sprite /s<mode>_<index>.anim + .png. */
    void init(byte mode, byte index) {
        sprite = AnimSprite.load(mode, index);
    }
}
