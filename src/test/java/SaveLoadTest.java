import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest extends Phone {

    // Save and load: pause menu "save" (state 18) writes slot 1 (store ShengYuRMS1, listed with the level); after moving and spending, "load" (state 17) brings back the scene, tile, facing and money.
    @Test
    public void saveToSlotThenLoadItBack() {
        newGameWalking();
        pressUntil(LEFT, () -> px() == 368, 10);
        set("GameState", "gold", 1234);
        openPauseRow(1);
        assertEquals(18, num("gameState"));
        press(FIRE);
        assertTrue((Boolean) call("GameState", "hasRecordStore", "ShengYuRMS1"));
        assertEquals(num(hero(0), "level"), ((Number) at(gs("saveLevels"), 0)).intValue());
        press(SOFT_RIGHT);
        assertEquals(1, num("gameState"));
        pressUntil(RIGHT, () -> px() == 384, 10);
        pressUntil(DOWN, () -> py() == 352, 10);
        set("GameState", "gold", 5);
        openPauseRow(2);
        assertEquals(17, num("gameState"));
        press(FIRE);
        awaitMap();
        assertEquals(47, num("stageNumber"));
        assertEquals(23, num("playerTileX"));
        assertEquals(21, num("playerTileY"));
        assertEquals(4, num("facing"));
        assertEquals(1234, num("gold"));
    }

    private static void openPauseRow(int row) {
        press(SOFT_LEFT);
        while (num("pauseCursor") != row) {
            press(DOWN);
        }
        press(FIRE);
    }
}
