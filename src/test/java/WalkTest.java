import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends Phone {

    // Walking: a press moves 2 px and a tile takes 8; the merchant's tile blocks; the portal at (24,18) leads to scene 46 at (16,16), the one at (16,19) back to (24,19) facing down, without the entry text again.
    @Test
    public void walkingAndPortalsBetweenScenes() {
        newGameWalking();
        press(LEFT);
        assertEquals(382, px());
        assertEquals(24, num("cursorX"));
        pressUntil(LEFT, () -> px() == 368, 10);
        assertEquals(23, num("cursorX"));
        press(LEFT);
        assertEquals(368, px());
        pressUntil(RIGHT, () -> px() == 384, 10);
        pressUntil(UP, () -> num("gameState") != 1, 30);
        assertEquals(14, num("gameState"));
        awaitMap();
        assertEquals(46, num("stageNumber"));
        assertEquals(16, num("cursorX"));
        assertEquals(16, num("cursorY"));
        assertEquals(2, num("dirFlag"));
        pressUntil(DOWN, () -> num("gameState") != 1, 30);
        awaitMap();
        assertEquals(47, num("stageNumber"));
        assertEquals(24, num("cursorX"));
        assertEquals(19, num("cursorY"));
        assertEquals(2, num("dirFlag"));
        assertEquals(-1, num("cursorRow"));
    }
}
