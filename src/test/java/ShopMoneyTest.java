import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShopMoneyTest extends Phone {

    // Too little money: buying 弓1 (100) with 50 shows "金钱不够" and opens no confirm box; money and equipment stay; a key closes the message.
    @Test
    public void buyingWithTooLittleMoneyShowsMessageOnly() {
        newGame();
        finishText();
        set("GameState", "score", 50);
        Object board = gs("board");
        int bows = elem(board, "amounts", 0);
        press(SOFT_LEFT);
        while (num("gold") != 5) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, num("debug"));
        assertEquals("金钱不够", gs("lastPath"));
        assertFalse((Boolean) get(gs("dialog"), "visible"));
        assertEquals(50, num("score"));
        assertEquals(bows, elem(board, "amounts", 0));
        frames(3);
        assertEquals("the message waits for a key", 1, num("debug"));
        press(FIRE);
        assertEquals(0, num("debug"));
        assertEquals(50, num("score"));
        assertFalse((Boolean) get(gs("dialog"), "visible"));
    }
}
