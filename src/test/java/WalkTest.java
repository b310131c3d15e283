import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends Phone {

    // Walking: a short press walks on, 2 px a frame, to the next whole tile, which becomes the player's tile; the merchant's tile blocks; a walk key pressed between two tiles takes over only on the next tile; the portal at (24,18) leads to scene 46 at (16,16), the one at (16,19) back to (24,19) facing down, without the entry text again.
    @Test
    public void walkingAndPortalsBetweenScenes() {
        newGameWalking();
        press(LEFT);
        await("the step to end on the next tile", () -> px() == 368 && num("playerTileX") == 23, 1000);
        assertEquals(21, num("playerTileY"));
        press(LEFT);
        assertEquals(368, px());
        press(RIGHT);
        press(UP);
        await("a whole tile", () -> px() % 16 == 0 && py() % 16 == 0, 1000);
        assertEquals(384, px());
        pressUntil(UP, () -> num("gameState") != 1, 30);
        assertEquals(14, num("gameState"));
        awaitMap();
        assertEquals(46, num("stageNumber"));
        assertEquals(16, num("playerTileX"));
        assertEquals(16, num("playerTileY"));
        assertEquals(2, num("facing"));
        pressUntil(DOWN, () -> num("gameState") != 1, 30);
        awaitMap();
        assertEquals(47, num("stageNumber"));
        assertEquals(24, num("playerTileX"));
        assertEquals(19, num("playerTileY"));
        assertEquals(2, num("facing"));
        assertEquals(-1, num("scriptIndex"));
    }
}
