/*
 * Drives a new game from the pause menu into the shop and attempts a purchase that costs more than
 * the money held, then checks state before and after painting one frame. Gold, the bag's first
 * amount and the dialog's visibility are compared against values captured before the attempt, so
 * any partial purchase would show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopMoneyTest extends Phone {

    // Too little money: buying 弓1 (100) with 50 shows "金钱不够", drawn inside the clip that the equipment tab's description leaves, and opens no confirm box; money and equipment stay; a key closes the message.
    @Test
    public void buyingWithTooLittleMoneyShowsMessageOnly() {
        newGame();
        finishText();
        set("GameState", "gold", 50);
        Object board = gs("equipBag");
        // The count is read before buying so the unchanged-equipment check holds whatever amount a
        // new game starts with.
        int bows = elem(board, "amounts", 0);
        press(SOFT_LEFT);
        while (num("pauseCursor") != 5) {
            press(DOWN);
        }
        press(FIRE);
        // As in the menu shop's purchase flow, the second FIRE picks the list and the third its
        // first cell; here the third yields the message instead of the confirm dialog.
        press(FIRE);
        press(FIRE);
        assertEquals(1, num("messageShown"));
        assertEquals("金钱不够", gs("messageText"));
        assertFalse((Boolean) get(gs("dialog"), "visible"));
        assertEquals(50, num("gold"));
        assertEquals(bows, elem(board, "amounts", 0));
        Graphics g = Image.createImage(320, 240).getGraphics();
        betweenFrames(() -> call(game, "paint", g));
        // The box is assumed centred on the 320x240 screen at (160,120); with a text 64 px wide, w
        // is 76 and the box spans x 122 to 198.
        int w = ((Font) gs("font")).stringWidth("金钱不够") + 12;
        int h = num("fontHeight") + 10;
        assertTrue("the message box lies inside the clip", g.getClipX() <= 160 - w / 2
                && g.getClipX() + g.getClipWidth() >= 160 + w / 2
                && g.getClipY() <= 120 - h / 2 && g.getClipY() + g.getClipHeight() >= 120 + h / 2);
        // Advancing frames with no key pressed shows the message does not close on a timer.
        frames(3);
        assertEquals("the message waits for a key", 1, num("messageShown"));
        press(FIRE);
        assertEquals(0, num("messageShown"));
        assertEquals(50, num("gold"));
        assertFalse((Boolean) get(gs("dialog"), "visible"));
    }
}
