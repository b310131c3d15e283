import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends Phone {

    // New game: title entry 0 shows the loading screen (14), then the map (1) of scene 47 with the player on tile (24,21) facing left, party of three.
    @Test
    public void newGameLoadsSceneAtStartTile() {
        toTitle();
        select(0);
        assertEquals(14, num("gameState"));
        awaitMap();
        assertEquals(47, num("stageNumber"));
        assertEquals(24, num("playerTileX"));
        assertEquals(21, num("playerTileY"));
        assertEquals(4, num("facing"));
        assertEquals(3, num("partySize"));
    }
}
