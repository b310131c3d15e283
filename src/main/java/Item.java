import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of /item.bin.
 */
public class Item {

    String name;
    String description;
    /** 2 one ally, 3 whole party, 4 used on a spirit; other values are not usable. */
    byte type;
    /** type 2/3: 1 HP, 2 MP, 10 revive; type 4: 7 activate, 8 deactivate a spirit. */
    byte subtype;
    int value;
    byte icon;
    int price;

    public Item() {
    }

    /** Layout: UTF name, UTF description, byte type, byte subtype, short value, byte icon, short price. */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        type = in.readByte();
        subtype = in.readByte();
        value = in.readShort();
        icon = in.readByte();
        price = in.readShort();
    }
}
