import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.Test;

public class TurnOrderTest extends Phone {

    // Turns: three fast enemies (rolled from level 11 on) act first. A member who fells an enemy whose entry lies before his own hands the turn to the unit after him; a 3-round state set in round 0 counts down once when round 1 begins with an enemy's wait, leaving 2.
    @Test
    public void felledEarlierEnemyKeepsNextTurnAndStatesCountOncePerRound() {
        newGameWalking();
        set(hero(0), "level", 11);
        enemy("hp", 100000, "attack", 1, "speed", 100, "magicPower", 0);
        DamageTest.Roll roll = new DamageTest.Roll();
        roll.value = 2; // three enemy slots
        set("Battle", "random", roll);
        walkIntoBattle();
        set("Battle", "random", new Random());
        awaitCommand();
        byte[] order = ((byte[]) get("Battle", "turnOrder")).clone();
        int next = order[num("Battle", "turnIndex") + 1];
        assertEquals(3, order[0]);
        betweenFrames(() -> {
            set(get(at(get("Battle", "slots"), 1), "stats"), "hp", 1); // the first target (slotOrder[0])
            Array.set(get("Battle", "unitSprites"), 0, call("AnimSprite", "load", 0, 0));
            set(hero(0), "stateTimer", 3);
            set(hero(0), "state", 3);
        });
        press(FIRE);
        press(FIRE);
        await("the felled enemy", () -> num("Battle", "slotCount") == 2, 10000);
        awaitCommand();
        assertEquals("the unit after the attacker", next, num("Battle", "activeSlot"));
        while (num("Battle", "turnCounter") == 0) {
            press(FIRE);
            press(FIRE);
            await("the next command", () -> num("Battle", "turnCounter") > 0 || num("Battle", "phase") == 1
                    && !(Boolean) get("Battle", "turnPending"), 15000);
        }
        awaitCommand();
        assertEquals(3, num(hero(0), "state"));
        assertEquals(2, num(hero(0), "stateTimer"));
    }
}
