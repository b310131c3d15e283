import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class DamageTest extends Phone {

    /** Battle.random with a fixed roll. */
    static class Roll extends Random {
        volatile int value;

        @Override
        public int nextInt() {
            return value;
        }
    }

    // Damage: a hit takes calcDamage(attack, enemy attack, enemy defense) = attack^2*3/2/(a+d) HP; a roll of 20 + level/10 or less is critical and doubles it, one above is not.
    @Test
    public void hitsTakeCalcDamageAndCriticalRollsDoubleIt() {
        assertEquals(30, ((Number) call("Battle", "calcDamage", 20, 10, 10)).intValue());
        newGameWalking();
        enemy("hp", 10000, "attack", 12, "defense", 5, "speed", 1, "magicPower", 0);
        walkIntoBattle();
        Roll roll = new Roll();
        set("Battle", "random", roll);
        hit(roll, 0, true);
        hit(roll, 1, false);
    }

    /** The member whose command menu is open attacks with a roll at (over 0) or just above (over 1) the critical threshold. */
    private static void hit(Roll roll, int over, boolean critical) {
        awaitCommand();
        Object member = hero(num("Battle", "activeSlot"));
        int attack = elem(member, "stats", 2);
        roll.value = 20 + num(member, "level") / 10 + over;
        Object stats = get(at(get("Battle", "slots"), 0), "stats");
        int hp = num(stats, "hp");
        press(FIRE);
        press(FIRE);
        await("the hit", () -> num(stats, "hp") != hp, 5000);
        int damage = attack * attack * 3 / 2 / (12 + 5);
        assertEquals(critical, get("Battle", "critical"));
        assertEquals(critical ? 2 * damage : damage, hp - num(stats, "hp"));
    }
}
