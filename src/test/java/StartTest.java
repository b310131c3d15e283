/*
 * Boots the game and polls gameState until the sound prompt appears, recording the sequence of
 * states it passes through. Only a change of value is appended, so repeated polls of one state
 * collapse: polls 12, 12, 20 give [12, 20].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends Phone {

    // Start: splash (12), then the sound prompt (20); FIRE there turns sound on and shows the title menu (11) on "new game".
    @Test
    public void startShowsSplashSoundPromptThenTitle() {
        boot();
        List<Integer> seen = new ArrayList<>();
        await("the sound prompt", () -> {
            int s = num("gameState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return s == 20;
        }, 15000);
        assertEquals(Arrays.asList(12, 20), seen);
        press(FIRE);
        assertEquals(11, num("gameState"));
        assertEquals(1, num("soundOn"));
        assertEquals(0, num("titleCursor"));
        // Each listed title image must already be loaded once the title menu shows.
        for (String image : new String[]{"background", "backgroundImg", "icon", "bgImage"}) {
            assertNotNull("title image " + image, gs(image));
        }
    }
}
