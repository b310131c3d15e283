import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MerchantTest extends Phone {

    // Talking: FIRE facing the merchant runs his script: his text, then the buy/sell box, whose "buy" opens the shop (busy 3, screen 1) that returns to the map.
    @Test
    public void talkingToMerchantShowsTextThenShopBox() {
        newGameWalking();
        pressUntil(LEFT, () -> px() == 368, 10);
        press(FIRE);
        assertEquals(1, num("scriptIndex"));
        assertEquals(6, op());
        assertTrue(shownText().startsWith("商人："));
        finishText();
        Object box = gs("dialog");
        assertTrue((Boolean) get(box, "visible"));
        assertArrayEquals(new String[]{"买入", "卖出"}, (String[]) get(box, "options"));
        press(FIRE);
        assertEquals(3, num("mapMode"));
        assertEquals(1, num("screenId"));
        assertEquals(0, num("returnState"));
    }
}
