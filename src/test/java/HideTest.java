import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideTest extends Phone {

    // Pause on hide: another screen taking the display (hideNotify) opens the pause box (clock) on the map; back on the game (showNotify) it stays and swallows keys until FIRE on "continue", then walking resumes.
    @Test
    public void hidingPausesUntilContinueIsChosen() {
        newGameWalking();
        Object clock = gs("pauseBox");
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        await("the pause box", () -> (Boolean) get(clock, "visible"), 3000);
        assertArrayEquals(new String[]{"继续游戏", "返回主菜单", "退出游戏"}, (String[]) get(clock, "options"));
        display.setCurrent(game);
        await("the game to be shown again", () -> display.getCurrent() == game, 3000);
        frames(2);
        assertTrue((Boolean) get(clock, "visible"));
        press(LEFT);
        assertEquals(384, px());
        press(FIRE);
        assertFalse((Boolean) get(clock, "visible"));
        assertEquals(1, num("gameState"));
        press(LEFT);
        await("a step left", () -> px() == 368, 1000);
    }
}
