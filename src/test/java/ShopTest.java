import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends Phone {

    // Shop: from the pause menu's shop, buying 弓1 (100) and 药草 (10) costs their price and adds them; then the merchant's "sell" takes 弓1 back for a fifth of its price.
    @Test
    public void buyFromMenuShopThenSellToMerchant() {
        newGameWalking();
        set("GameState", "score", 1000);
        Object board = gs("board");
        Object bag = gs("bag");
        int bows = elem(board, "amounts", 0);
        int herbs = elem(bag, "amounts", 0);
        press(SOFT_LEFT);
        while (num("gold") != 5) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(3, num("busy"));
        assertEquals(1, num("screenId"));
        buyFirst();
        assertEquals(900, num("score"));
        assertEquals(bows + 1, elem(board, "amounts", 0));
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(2, num("screenId"));
        buyFirst();
        assertEquals(890, num("score"));
        assertEquals(herbs + 1, elem(bag, "amounts", 0));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, num("busy"));
        press(SOFT_RIGHT);
        assertEquals(0, num("busy"));
        pressUntil(LEFT, () -> px() == 368, 10);
        press(FIRE);
        finishText();
        press(DOWN);
        press(FIRE);
        assertEquals(3, num("screenId"));
        buyFirst();
        assertEquals(910, num("score"));
        assertEquals(bows, elem(board, "amounts", 0));
    }

    /** FIRE on the list, FIRE on its first cell, FIRE on "confirm". */
    private static void buyFirst() {
        press(FIRE);
        press(FIRE);
        assertEquals(true, get(gs("dialog"), "visible"));
        press(FIRE);
    }
}
