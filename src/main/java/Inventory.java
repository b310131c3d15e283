/**
 * A bag of ids with amounts: the item bag, or (equipMode) the equipment bag whose emptied
 * entries stay as holes (-1) so grid positions do not move.
 */
public class Inventory {

    /** Entries in use. */
    byte count;
    /** Id per entry, -1 = empty. */
    byte[] ids;
    byte[] amounts;
    boolean equipMode;

    public Inventory(int capacity) {
        ids = new byte[capacity];
        amounts = new byte[capacity];
        for (int i = 0; i < capacity; i++) {
            ids[i] = -1;
        }
        count = 0;
    }

    /** One more of id: stacks on an entry with that id (max 99), else takes a new entry. */
    void add(byte id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                if (amounts[i] < 99) {
                    amounts[i]++;
                }
                return;
            }
        }
        if (equipMode) {
            for (int i = 0; i < count; i++) {
                if (ids[i] == -1) {
                    ids[i] = id;
                    amounts[i] = 1;
                    return;
                }
            }
        }
        if (count < ids.length) {
            ids[count] = id;
            amounts[count] = 1;
            count++;
        }
    }

    /** One less of id (an id, not an index); an absent id changes nothing. */
    void useItem(byte id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                amounts[i]--;
                if (amounts[i] <= 0) {
                    amounts[i] = 0;
                    if (equipMode) {
                        ids[i] = -1;
                    } else {
                        for (int j = i; j < count - 1; j++) {
                            ids[j] = ids[j + 1];
                            amounts[j] = amounts[j + 1];
                        }
                        ids[count - 1] = -1;
                        amounts[count - 1] = 0;
                        count--;
                    }
                }
                return;
            }
        }
    }

    void clear() {
        count = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
            amounts[i] = 0;
        }
    }
}
