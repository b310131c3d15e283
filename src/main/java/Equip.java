import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of /equip.bin.
 */
public class Equip {

    String name;
    /** Index into Hero.equipment (0 = weapon). */
    byte slot;
    /** 0 fits every member, else must equal GameState.classIds[member]. */
    byte heroClass;
    /** Required member level. */
    byte level;
    int price;
    short hpBonus;
    short mpBonus;
    short attackBonus;
    short defenseBonus;
    short agilityBonus;

    public Equip() {
    }

    /**
     * Layout: UTF name, byte slot, byte heroClass, byte level, short price, short hpBonus,
     * mpBonus, attackBonus, defenseBonus, agilityBonus.
     */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        slot = in.readByte();
        heroClass = in.readByte();
        level = in.readByte();
        price = in.readShort();
        hpBonus = in.readShort();
        mpBonus = in.readShort();
        attackBonus = in.readShort();
        defenseBonus = in.readShort();
        agilityBonus = in.readShort();
    }
}
