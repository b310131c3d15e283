import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StatusMenuTest extends Phone {

    @Before
    public void before() {
        openStatusMenu();
    }

    /** A new game's map, then -7: the status menu (busy 2) on screen 0 (party). */
    static void openStatusMenu() {
        newGame();
        finishText();
        press(SOFT_RIGHT);
        assertEquals(2, num("mapMode"));
        assertEquals(0, num("screenId"));
    }

    // Item use: on screen 2 (items) FIRE on the first item (药草, +50 HP), then on member 0, heals him by 50 and uses one up.
    @Test
    public void itemUseHealsMemberAndUsesItUp() {
        stats(0)[0] = 10;
        Object bag = gs("itemBag");
        int herbs = elem(bag, "amounts", 0);
        pressTimes(RIGHT, 2);
        assertEquals(2, num("screenId"));
        pressTimes(FIRE, 2);
        assertEquals(31, num("screenId"));
        press(FIRE);
        assertEquals(60, stats(0)[0]);
        assertEquals(herbs - 1, elem(bag, "amounts", 0));
        assertEquals(2, num("screenId"));
    }

    // Equipping: screen 1's first piece (弓1: weapon, class 2, +5 attack) is refused to member 0 (class 1) with a message, then goes on member 2 (class 2): weapon slot set, attack +5, a hole left in the bag.
    @Test
    public void equippingChecksClassThenEquips() {
        Object board = gs("equipBag");
        int count = num(board, "count");
        int attack = stats(2)[2];
        press(RIGHT);
        pressTimes(FIRE, 2);
        assertEquals(21, num("screenId"));
        press(FIRE);
        assertEquals("该装备此人物不能使用", gs("messageText"));
        assertEquals(1, num("messageShown"));
        assertEquals(-1, elem(hero(0), "equipment", 0));
        press(FIRE);
        pressTimes(DOWN, 2);
        press(FIRE);
        assertEquals(0, elem(hero(2), "equipment", 0));
        assertEquals(attack + 5, stats(2)[2]);
        assertEquals(-1, elem(board, "ids", 0));
        assertEquals(count, num(board, "count"));
        assertEquals(1, num("screenId"));
    }
}
