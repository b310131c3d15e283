import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of /skill.bin; script is filled from /yu_skill by Battle.
 */
public class Skill {

    String name;
    String description;
    /** 0 one enemy, 1 all enemies, 2 one ally, 3 whole party. */
    byte target;
    /** For target 2/3: 1 restores HP, 2 restores MP. */
    byte kind;
    int power;
    /** MP cost. */
    int cost;
    /** Hit chance in percent. */
    int hitRate;
    /** 0 = usable from the status menu. */
    byte fieldUsable;
    /** Action-table indices played in battle. */
    byte[] script;

    public Skill() {
    }

    /**
     * Layout: UTF name, UTF description, byte target, byte kind, short power, short cost,
     * byte hitRate, byte fieldUsable.
     */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        target = in.readByte();
        kind = in.readByte();
        power = in.readShort();
        cost = in.readShort();
        hitRate = in.readByte();
        fieldUsable = in.readByte();
    }
}
