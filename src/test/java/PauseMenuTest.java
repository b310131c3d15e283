import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseMenuTest extends Phone {

    // Pause menu: -6 on the map opens it (busy 1) on row 0; UP/DOWN wrap over its 7 rows; FIRE on row 0 resumes walking.
    @Test
    public void pauseMenuOpensWrapsAndResumes() {
        newGameWalking();
        press(SOFT_LEFT);
        assertEquals(1, num("mapMode"));
        assertEquals(0, num("pauseCursor"));
        press(UP);
        assertEquals(6, num("pauseCursor"));
        press(DOWN);
        assertEquals(0, num("pauseCursor"));
        press(FIRE);
        assertEquals(0, num("mapMode"));
        assertNull(gs("battleMenu"));
        press(LEFT);
        await("a step left", () -> px() == 368, 1000);
    }
}
