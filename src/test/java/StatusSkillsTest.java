import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Status menu, continued in a JVM of its own: crystals and skills. */
public class StatusSkillsTest extends Phone {

    @Before
    public void before() {
        StatusMenuTest.openStatusMenu();
    }

    // Crystals: on member 1's equipment screen (11) the empty crystal slot opens the crystal list (101); FIRE puts crystal 0 in and teaches its skill (12); "remove" on the filled slot takes both away.
    @Test
    public void crystalEquipTeachesSkillRemoveForgetsIt() {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(11, num("screenId"));
        press(FIRE);
        pressTimes(DOWN, 5);
        press(FIRE);
        assertEquals(101, num("screenId"));
        press(FIRE);
        assertEquals(11, num("screenId"));
        assertEquals(0, elem(hero(1), "equipment", 5));
        assertTrue(knows(1, 12));
        press(FIRE);
        pressTimes(DOWN, 5);
        press(FIRE);
        assertTrue((Boolean) get(gs("dialog"), "visible"));
        press(DOWN);
        press(FIRE);
        assertEquals(-1, elem(hero(1), "equipment", 5));
        assertFalse(knows(1, 12));
    }

    // Skills: member 1 looks at his weapon list, goes to his skills (12) and casts 治疗术2 (+30 HP, 5 MP) on member 0: member 0 heals, member 1 pays the MP.
    @Test
    public void skillCastHealsTargetAndCostsCasterMp() {
        stats(0)[0] = 10;
        int mp = stats(1)[1];
        press(FIRE);
        press(DOWN);
        press(FIRE);
        pressTimes(FIRE, 2);
        assertEquals(111, num("screenId"));
        press(SOFT_RIGHT);
        assertEquals(11, num("screenId"));
        press(RIGHT);
        assertEquals(12, num("screenId"));
        press(FIRE);
        pressTimes(DOWN, 2);
        press(FIRE);
        assertEquals(112, num("screenId"));
        press(FIRE);
        assertEquals(40, stats(0)[0]);
        assertEquals("caster's MP", mp - 5, stats(1)[1]);
        assertEquals(12, num("screenId"));
    }
}
