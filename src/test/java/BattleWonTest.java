import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleWonTest extends Phone {

    // Random battle won: walking onto the unit starts a battle; attacking the (weakened) enemy wins it: its money, loot and 200 exp are given, levels follow GameState.expNeed (62, 124 <= 200 < 207), the level-up page comes first, then the map.
    @Test
    public void randomBattleWonGivesMoneyLootExpAndLevels() {
        newGameWalking();
        enemy("hp", 1, "expReward", 200, "goldReward", 30, "dropItem1", 2, "dropRate1", 1000, "dropRate2", 0);
        int score = num("gold");
        Object bag = gs("itemBag");
        int herbs = elem(bag, "amounts", 2);
        walkIntoBattle();
        awaitCommand();
        press(FIRE);
        press(FIRE);
        await("the result", () -> num("Battle", "phase") == 3, 10000);
        frames(2); // phase 3 is set just before the rewards are given, in the same frame
        assertEquals(score + 30, num("gold"));
        assertEquals(2, elem(bag, "ids", 2));
        assertEquals(herbs + 1, elem(bag, "amounts", 2));
        int[] levels = {4, 4, 4};
        for (int i = 0; i < 3; i++) {
            assertEquals("exp of member " + i, 200, num(hero(i), "exp"));
            assertEquals("level of member " + i, levels[i], num(hero(i), "level"));
        }
        press(FIRE);
        assertEquals(2, num("Battle", "resultPage"));
        press(FIRE);
        awaitMap();
        assertEquals(47, num("stageNumber"));
    }
}
