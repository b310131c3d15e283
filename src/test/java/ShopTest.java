import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends Phone {

    // Shop: from the pause menu's shop, buying 弓1 (100) and 药草 (10) costs their price and adds them; then the merchant's "sell" takes 弓1 back for a fifth of its price.
    @Test
    public void buyFromMenuShopThenSellToMerchant() {
        newGameWalking();
        set("GameState", "gold", 1000);
        Object board = gs("equipBag");
        Object bag = gs("itemBag");
        int bows = elem(board, "amounts", 0);
        int herbs = elem(bag, "amounts", 0);
        press(SOFT_LEFT);
        while (num("pauseCursor") != 5) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(3, num("mapMode"));
        assertEquals(1, num("screenId"));
        buyFirst();
        assertEquals(900, num("gold"));
        assertEquals(bows + 1, elem(board, "amounts", 0));
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(2, num("screenId"));
        buyFirst();
        assertEquals(890, num("gold"));
        assertEquals(herbs + 1, elem(bag, "amounts", 0));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, num("mapMode"));
        press(SOFT_RIGHT);
        assertEquals(0, num("mapMode"));
        pressUntil(LEFT, () -> px() == 368, 10);
        press(FIRE);
        finishText();
        press(DOWN);
        press(FIRE);
        assertEquals(3, num("screenId"));
        buyFirst();
        assertEquals(910, num("gold"));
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
