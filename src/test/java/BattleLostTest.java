import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLostTest extends Phone {

    // Battle lost: a fast, deadly enemy downs one member per round while the others attack: game over (19); a key opens the purchase box (busy 4), FIRE answers unpaid (failure page), -7 goes back to the title (11).
    @Test
    public void battleLostGameOverUnpaidBoxThenTitle() {
        newGameWalking();
        enemy("hp", 10000, "attack", 1000, "speed", 100, "magicPower", 0);
        walkIntoBattle();
        for (int turn = 0; turn < 6 && num("gameState") != 19; turn++) {
            await("a command menu or game over", () -> num("gameState") == 19 || num("Battle", "phase") == 1
                    && num("Battle", "subPhase") == 3 && !(Boolean) get("Battle", "turnPending"), 15000);
            if (num("gameState") == 2) {
                press(FIRE);
                press(FIRE);
            }
        }
        await("game over", () -> num("gameState") == 19, 15000);
        Object box = gs("battleScene");
        press(FIRE);
        assertEquals(1, num("gameState"));
        assertEquals(4, num("mapMode"));
        assertEquals(0, num(box, "page"));
        press(FIRE);
        assertEquals(2, num(box, "page"));
        assertEquals(4, num("mapMode"));
        press(SOFT_RIGHT);
        assertEquals(11, num("gameState"));
    }
}
