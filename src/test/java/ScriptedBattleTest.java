import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptedBattleTest extends Phone {

    // Scripted battle: FIRE on the trial tile (24,23) shows the guard's text, then starts a battle and waits; winning it resumes the script with the guard's closing text, which ends it.
    @Test
    public void trialTileBattleResumesItsScriptWhenWon() {
        newGameWalking();
        enemy("hp", 1);
        pressUntil(DOWN, () -> py() == 368, 20);
        press(FIRE);
        assertEquals(3, num("scriptIndex"));
        assertTrue(shownText().startsWith("守卫：想"));
        for (int i = 0; i < 5 && num("gameState") == 1; i++) {
            press(FIRE);
        }
        await("the battle", () -> num("gameState") == 2, 10000);
        awaitCommand();
        press(FIRE);
        press(FIRE);
        await("the result", () -> num("Battle", "phase") == 3, 10000);
        while (num("gameState") == 2) {
            press(FIRE);
        }
        awaitMap();
        assertEquals(3, num("scriptIndex"));
        assertEquals(6, op());
        assertTrue(shownText().startsWith("守卫：不错"));
        finishText();
    }
}
