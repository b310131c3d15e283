import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of plain classes, on the test's own classes (no emulator). */
public class PlainRulesTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (byte) v[i];
        }
        return out;
    }

    // Bag: add stacks by id up to 99, takes a new entry otherwise, ignores a full bag; useItem takes by id (not index): the item bag closes the gap, the equipment bag (equipMode) leaves a hole that the next new id fills.
    @Test
    public void bagAddAndRemoveWithEquipModeHoles() {
        Inventory bag = new Inventory(3);
        bag.add((byte) 5);
        bag.add((byte) 7);
        bag.add((byte) 5);
        assertEquals(2, bag.count);
        assertArrayEquals(b(5, 7, -1), bag.ids);
        assertArrayEquals(b(2, 1, 0), bag.amounts);
        for (int i = 0; i < 120; i++) {
            bag.add((byte) 7);
        }
        assertEquals(99, bag.amounts[1]);
        bag.add((byte) 9);
        bag.add((byte) 11);
        assertArrayEquals("full bag", b(5, 7, 9), bag.ids);
        bag.useItem((byte) 4);
        bag.useItem((byte) 5);
        assertArrayEquals(b(1, 99, 1), bag.amounts);
        bag.useItem((byte) 5);
        assertEquals(2, bag.count);
        assertArrayEquals(b(7, 9, -1), bag.ids);
        assertArrayEquals(b(99, 1, 0), bag.amounts);

        Inventory board = new Inventory(3);
        board.equipMode = true;
        board.add((byte) 5);
        board.add((byte) 7);
        board.useItem((byte) 5);
        assertEquals(2, board.count);
        assertArrayEquals(b(-1, 7, -1), board.ids);
        board.add((byte) 7);
        board.add((byte) 9);
        assertEquals(2, board.count);
        assertArrayEquals(b(9, 7, -1), board.ids);
        assertArrayEquals(b(1, 2, 0), board.amounts);
    }
}
