import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class TitleMenuTest extends Phone {

    @Before
    public void title() {
        toTitle();
    }

    // Help: entry 3 opens state 13 on tab 0; RIGHT/LEFT change TabBar.selected (wrapping) and rewrap that tab's text to fit the 121-px panel, from its first line; -7 returns to the title.
    @Test
    public void helpTabsChangeTextAndBackReturnsToTitle() {
        select(3);
        assertEquals(13, num("gameState"));
        assertTab(0);
        press(DOWN);
        assertEquals(1, num("helpScroll"));
        press(RIGHT);
        assertTab(1);
        press(LEFT);
        press(LEFT);
        assertTab(2);
        press(SOFT_RIGHT);
        assertEquals(11, num("gameState"));
        assertNull(gs("helpLines"));
    }

    private static void assertTab(int tab) {
        assertEquals(tab, num("TabBar", "selected"));
        assertEquals(0, num("helpScroll"));
        String[] lines = (String[]) gs("helpLines");
        StringBuilder joined = new StringBuilder();
        Font font = (Font) gs("font");
        for (String line : lines) {
            assertTrue("line wider than the help panel: " + line, line.length() <= 1 || font.stringWidth(line) <= 121);
            joined.append(line);
        }
        assertEquals(((String[]) gs("helpTexts"))[tab].replace("\n", ""), joined.toString());
    }

    // Sound setting: entry 2 opens state 16; each FIRE flips soundOn; -7 returns to the title.
    @Test
    public void soundSettingTogglesSound() {
        select(2);
        assertEquals(16, num("gameState"));
        int before = num("soundOn");
        press(FIRE);
        assertEquals(1 - before, num("soundOn"));
        press(FIRE);
        assertEquals(before, num("soundOn"));
        press(SOFT_RIGHT);
        assertEquals(11, num("gameState"));
    }
}
