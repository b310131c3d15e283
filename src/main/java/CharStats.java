import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy template (one record of /enemy.bin); Battle works on copies.
 */
public class CharStats {

    String name;
    /** Sprite kind for BattleSlot.init; 17 always uses its skill. */
    byte kindId;
    int hp;
    int attack;
    int defense;
    /** <= 0: plain attacks only. */
    int magicPower;
    int speed;
    /** Skill chance is 10 + 4 * skillRate percent. */
    int skillRate;
    byte skillId;
    int expReward;
    int goldReward;
    byte dropItem1;
    /** Per mille. */
    int dropRate1;
    byte dropItem2;
    int dropRate2;
    int iconOffsetX;
    int iconOffsetY;

    public CharStats() {
    }

    /**
     * Layout: UTF name, byte kindId, int hp, short attack, short defense, short magicPower,
     * short speed, byte skillRate, byte skillId, short expReward, short goldReward,
     * byte dropItem1, short dropRate1, byte dropItem2, short dropRate2, byte iconOffsetX,
     * byte iconOffsetY.
     */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        kindId = in.readByte();
        hp = in.readInt();
        attack = in.readShort();
        defense = in.readShort();
        magicPower = in.readShort();
        speed = in.readShort();
        skillRate = in.readByte();
        skillId = in.readByte();
        expReward = in.readShort();
        goldReward = in.readShort();
        dropItem1 = in.readByte();
        dropRate1 = in.readShort();
        dropItem2 = in.readByte();
        dropRate2 = in.readShort();
        iconOffsetX = in.readByte();
        iconOffsetY = in.readByte();
    }

    /** Called after each load; nothing needs setting up. */
    public void init() {
    }

    public void copyFrom(CharStats c) {
        name = c.name;
        kindId = c.kindId;
        hp = c.hp;
        attack = c.attack;
        defense = c.defense;
        magicPower = c.magicPower;
        speed = c.speed;
        skillRate = c.skillRate;
        skillId = c.skillId;
        expReward = c.expReward;
        goldReward = c.goldReward;
        dropItem1 = c.dropItem1;
        dropRate1 = c.dropRate1;
        dropItem2 = c.dropItem2;
        dropRate2 = c.dropRate2;
        iconOffsetX = c.iconOffsetX;
        iconOffsetY = c.iconOffsetY;
    }
}
