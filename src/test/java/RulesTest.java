/*
 * Tests game rules by calling straight into the running game's classes through Phone's reflection
 * helpers, not by playing through them. Before each test, quiet makes sure the game sits on the
 * scene 47 map with the status menu open (busy 2). The tests cover Hero.addExp, wrapText, the
 * scene's script conditions, a save and load round trip through the record store, and the unpaid
 * purchase box. The tests share one game and write into its live GameState, so each one restores
 * that state or leaves the game back in the busy-2 status menu that quiet expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, on the running game's classes. */
public class RulesTest extends Phone {

    /** A quiet game to call into: a map of scene 47 behind the status menu (busy 2). */
    @Before
    public void quiet() {
        // A game already on the map in busy 2 is reused; any other state, such as a fresh JVM or a
        // test that left the status menu, costs a whole new game.
        if (num("gameState") != 1 || num("mapMode") != 2) {
            newGame();
            finishText();
            // SOFT_RIGHT on the walking map opens the status menu, which is the busy-2 state the
            // condition above checks for.
            press(SOFT_RIGHT);
        }
    }

    /**
     * The Boolean result is true only when the call raised the level, as the asserts below show.
     */
    private static boolean addExp(Object hero, int n) {
        return (Boolean) call(hero, "addExp", n);
    }

    private static void assertLevel(Object hero, int level, int exp) {
        assertEquals("level", level, num(hero, "level"));
        assertEquals("exp", exp, num(hero, "exp"));
    }

    // Level-up (Hero.addExp): the first call of a run adds the exp, the repeated calls Battle makes with the same total only re-check; one level per call, reached at exactly GameState.expNeed[level + 1], none past level 22.
    @Test
    public void addExpAddsOncePerRunAndLevelsByExpNeed() throws Exception {
        // A Hero is built straight from its byte constructor, so it starts at level 1 with 0 exp,
        // outside the party.
        Object h = cls("Hero").getDeclaredConstructor(byte.class).newInstance((byte) 0);
        assertLevel(h, 1, 0);
        // 21 exp is exactly the level-2 threshold, so this call both adds the exp and levels up.
        assertTrue(addExp(h, 21));
        assertLevel(h, 2, 21);
        // Repeating the same amount only re-checks: exp stays 21 and no level follows, which ends
        // the run.
        assertFalse(addExp(h, 21));
        assertLevel(h, 2, 21);
        assertTrue(addExp(h, 110));
        assertLevel(h, 3, 131);
        // This re-check adds nothing, yet 131 also passes the next threshold (124), so it gains
        // one more level; one call never gains two levels.
        assertTrue(addExp(h, 110));
        assertLevel(h, 4, 131);
        assertFalse(addExp(h, 110));
        assertLevel(h, 4, 131);
        // This call starts a new run and adds 5 (131 to 136) without a level; the next call
        // re-checks and adds nothing; the call after that adds again (141).
        assertFalse(addExp(h, 5));
        assertFalse(addExp(h, 5));
        assertLevel(h, 4, 136);
        assertFalse(addExp(h, 5));
        assertLevel(h, 4, 141);
        assertFalse(addExp(h, 5));
        set(h, "level", 22);
        // At level 22 the exp is still added (141 + 1000000) but no level follows, and the repeat
        // adds nothing.
        assertFalse(addExp(h, 1000000));
        assertFalse(addExp(h, 1000000));
        assertLevel(h, 22, 1000141);
    }

    /**
     * Wraps with the running game's font and '\n' as the separator, the same way the game lays out
     * its text.
     */
    private static String[] wrap(String s, int width) {
        return (String[]) call("GameState", "wrapText", s, width, gs("font"), '\n');
    }

    private static int width(String s) {
        return ((Font) gs("font")).charsWidth(s.toCharArray(), 0, s.length());
    }

    // wrapText: a separator ends a line (two make an empty line, a trailing one none); other lines take characters while they fit the width, at least one; "" gives no line.
    @Test
    public void wrapTextBreaksAtSeparatorsAndFillsLinesToWidth() {
        // The two separators give an empty middle line; a leading separator gives an empty first
        // line, a trailing one adds no line, and "" gives none.
        assertArrayEquals(new String[]{"ab", "", "cd"}, wrap("ab\n\ncd", 500));
        assertArrayEquals(new String[]{"", "ab"}, wrap("\nab", 500));
        assertArrayEquals(new String[]{"ab"}, wrap("ab\n", 500));
        assertArrayEquals(new String[0], wrap("", 500));
        // A width of 1 fits no character, yet each line still takes one, so "abc" becomes three
        // lines.
        assertArrayEquals(new String[]{"a", "b", "c"}, wrap("abc", 1));
        String text = ((String[]) gs("helpTexts"))[0];
        String[] lines = wrap(text, 121);
        // Joining the lines gives back the text, so wrapping drops or adds no character.
        assertEquals(text, String.join("", lines));
        for (int i = 0; i < lines.length; i++) {
            assertTrue("fits: " + lines[i], width(lines[i]) <= 121);
            if (i + 1 < lines.length) {
                // A line is full when adding the next line's first character would push it past
                // 121.
                assertTrue("filled: " + lines[i], width(lines[i] + lines[i + 1].charAt(0)) > 121);
            }
        }
    }

    /**
     * Checks the conditions of a scene 47 script against the current GameState statics.
     */
    private static boolean met(int script) {
        return (Boolean) call(game, "conditionsMet", 0, script);
    }

    /** Player at tile (x, y) facing dir, as the FIRE key leaves it for condition types 3 and 6. */
    private static boolean metAt(int script, int x, int y, int dir) {
        set("GameState", "actionTileX", x);
        set("GameState", "actionTileY", y);
        set("GameState", "facing", dir);
        return met(script);
    }

    private static boolean metOn(int script, int x, int y) {
        set("GameState", "playerTileX", x);
        set("GameState", "playerTileY", y);
        return met(script);
    }

    // Script conditions (conditionsMet) of scene 47: entry = map entered and switch 0 off; merchant = next to (22,21) facing it (four sides, and below-left facing up); portal = tile rectangle; trial = action tile.
    @Test
    public void scriptConditionsOfScene47() {
        // These statics are overwritten below and put back in finally, so later tests keep the
        // real position and facing.
        String[] saved = {"mapEntered", "playerTileX", "playerTileY", "actionTileX", "actionTileY", "facing"};
        Object[] values = new Object[saved.length];
        for (int i = 0; i < saved.length; i++) {
            values[i] = gs(saved[i]);
        }
        // This is the live switches array, so writes go straight into the game.
        boolean[] switches = (boolean[]) gs("switches");
        boolean switch0 = switches[0];
        try {
            set("GameState", "mapEntered", true);
            switches[0] = false;
            assertTrue("entry", met(0));
            switches[0] = true;
            assertFalse("entry with its switch on", met(0));
            switches[0] = false;
            set("GameState", "mapEntered", false);
            assertFalse("entry without map entry", met(0));
            // Facing codes, going by the labels: 0 up, 2 down, 4 left, 6 right; the merchant
            // stands on (22,21).
            assertTrue("above, facing down", metAt(1, 22, 20, 2));
            assertTrue("below, facing up", metAt(1, 22, 22, 0));
            assertTrue("left, facing right", metAt(1, 21, 21, 6));
            assertTrue("right, facing left", metAt(1, 23, 21, 4));
            assertTrue("below-left, facing up", metAt(1, 21, 22, 0));
            assertFalse("right, facing right", metAt(1, 23, 21, 6));
            assertFalse("two tiles away", metAt(1, 24, 21, 4));
            assertFalse("above, facing up", metAt(1, 22, 20, 0));
            // The portal covers (24,18), but not the tile below it or the tile to its left.
            assertTrue("portal tile", metOn(2, 24, 18));
            assertFalse("below the portal", metOn(2, 24, 19));
            assertFalse("left of the portal", metOn(2, 23, 18));
            // The trial condition uses the action tile, not the tile the player stands on.
            assertTrue("trial tile", metAt(3, 24, 23, 2));
            assertFalse("next to the trial tile", metAt(3, 24, 22, 2));
            assertFalse("left of the trial tile", metAt(3, 23, 23, 2));
        } finally {
            switches[0] = switch0;
            for (int i = 0; i < saved.length; i++) {
                set("GameState", saved[i], values[i]);
            }
        }
    }

    private static Object inv(String name) {
        return gs(name);
    }

    /**
     * Clears the bag, then adds each id in order, so a repeated id stacks: (3, 3, 9) gives ids 3,
     * 9 with amounts 2, 1.
     */
    private static void fill(String name, int... ids) {
        Object inv = inv(name);
        call(inv, "clear");
        for (int id : ids) {
            call(inv, "add", id);
        }
    }

    // Record-store layout: saveSlot writes record 1 of 303 + 2*(bag + board entries) bytes (stage at 0, bag count at 7) and loadSlot reads every field back: position, money, bag, board holes, crystals, members, flags, spirits, switches, quest text.
    @Test
    public void saveSlotLoadSlotRoundTrip() throws Exception {
        set("GameState", "playerTileX", 5);
        set("GameState", "playerTileY", 7);
        set("GameState", "facing", 6);
        set("GameState", "partySize", 2);
        set("GameState", "gold", 4321);
        fill("itemBag", 3, 3, 9);
        fill("equipBag", 5, 6, 7);
        // Taking id 6 out of the equipment bag leaves a hole at index 1, and the round trip must
        // keep it.
        call(inv("equipBag"), "useItem", 6);
        Object crystal = at(gs("effects"), 2);
        set(crystal, "level", 3);
        set(crystal, "exp", 1234);
        set(crystal, "owned", 1);
        Object h = hero(1);
        // Clears the member's items first; after the load, unused skill slots read 100 and unused
        // equipment slots read -1.
        call(h, "resetItems");
        call(h, "addSkill", 4);
        call(h, "addSkill", 5);
        ((byte[]) get(h, "equipment"))[0] = 20;
        ((byte[]) get(h, "equipment"))[5] = 2;
        set(h, "level", 9);
        set(h, "exp", 1234567);
        set("GameState", "bonusFlag", 1);
        set("GameState", "phase", 1);
        Object spirit = at(gs("slots"), 2);
        set(spirit, "level", 7);
        set(spirit, "deployed", 1);
        set(spirit, "owned", 1);
        boolean[] switches = (boolean[]) gs("switches");
        java.util.Arrays.fill(switches, false);
        switches[0] = switches[133] = switches[199] = true;
        set("GameState", "questText", "标题-正文");
        // Saves slot 2; the asserts below find it in record 1 of the ShengYuRMS3 store.
        call(game, "saveSlot", 2);

        RecordStore store = RecordStore.openRecordStore("ShengYuRMS3", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 303 fixed bytes plus two bytes for each entry: 2 in the item bag and 3 in the equipment
        // bag, the hole included, which makes 313.
        assertEquals(303 + 2 * (2 + 3), record.length);
        assertEquals(47, record[0]);
        assertEquals(2, record[7]);

        set("GameState", "gold", 0);
        set("GameState", "partySize", 3);
        // Every field gets a different value here, so each assert below shows that loadSlot
        // restored it.
        fill("itemBag");
        fill("equipBag", 1);
        set(crystal, "level", 0);
        set(crystal, "exp", 0);
        set(crystal, "owned", 0);
        call(h, "resetItems");
        set(h, "level", 1);
        set(h, "exp", 0);
        set("GameState", "bonusFlag", 0);
        set("GameState", "phase", 0);
        set(spirit, "level", 0);
        set(spirit, "deployed", 0);
        set(spirit, "owned", 0);
        java.util.Arrays.fill(switches, false);
        set("GameState", "questText", "");
        call(game, "loadSlot", 2);

        // The saved tile and facing come back as the start position, not as playerTile.
        assertEquals(5, num("startX"));
        assertEquals(7, num("startY"));
        assertEquals(6, num("startFacing"));
        assertEquals(2, num("partySize"));
        assertEquals(4321, num("gold"));
        assertEquals(2, num(inv("itemBag"), "count"));
        assertArrayEquals(new byte[]{3, 9}, java.util.Arrays.copyOf((byte[]) get(inv("itemBag"), "ids"), 2));
        assertArrayEquals(new byte[]{2, 1}, java.util.Arrays.copyOf((byte[]) get(inv("itemBag"), "amounts"), 2));
        assertEquals(3, num(inv("equipBag"), "count"));
        assertArrayEquals(new byte[]{5, -1, 7}, java.util.Arrays.copyOf((byte[]) get(inv("equipBag"), "ids"), 3));
        assertArrayEquals(new byte[]{1, 0, 1}, java.util.Arrays.copyOf((byte[]) get(inv("equipBag"), "amounts"), 3));
        assertEquals(3, num(crystal, "level"));
        assertEquals(1234, num(crystal, "exp"));
        assertEquals(1, num(crystal, "owned"));
        assertEquals(9, num(h, "level"));
        assertEquals(1234567, num(h, "exp"));
        assertArrayEquals(new byte[]{4, 5, 100, 100, 100, 100, 100, 100, 100, 100}, (byte[]) get(h, "skills"));
        assertArrayEquals(new byte[]{20, -1, -1, -1, -1, 2}, (byte[]) get(h, "equipment"));
        assertEquals(1, num("bonusFlag"));
        assertEquals(1, num("phase"));
        assertEquals(7, num(spirit, "level"));
        assertEquals(1, num(spirit, "deployed"));
        assertEquals(1, num(spirit, "owned"));
        int on = 0;
        for (boolean s : switches) {
            on += s ? 1 : 0;
        }
        assertEquals(3, on);
        assertTrue(switches[0] && switches[133] && switches[199]);
        assertEquals("标题-正文", gs("questText"));
        // loadSlot splits the quest text at '-' into a title and a body.
        assertEquals("标题", gs("questTitle"));
        assertEquals("正文", gs("questBody"));
        // After the load the game returns to the map; SOFT_RIGHT reopens the status menu so the
        // next test's quiet can skip a new game.
        awaitMap();
        press(SOFT_RIGHT);
    }

    // Purchases answer unpaid: KeyChecker.check is false for every request; the status menu's "double exp" box shows its failure page on FIRE (and on retry); -7 closes it with nothing bought.
    @Test
    public void purchasesAnswerUnpaidAndShowTheFailurePage() {
        // Every request code from 0 to 10 answers false.
        for (int code = 0; code <= 10; code++) {
            assertFalse((Boolean) call("KeyChecker", "check", "106000000", "PRODUCT_ID", code));
        }
        // Backs out of any submenu, then steps to screen 5, entry 3, the "double exp" box, which
        // opens with code 4 (busy 4, page 0).
        while (num("subMode") != 0) {
            press(SOFT_RIGHT);
        }
        while (num("screenId") != 5) {
            press(LEFT);
        }
        press(FIRE);
        while (num("selectedIndex") != 3) {
            press(DOWN);
        }
        press(FIRE);
        Object box = gs("battleScene");
        assertEquals(4, num("mapMode"));
        assertEquals(0, num(box, "page"));
        assertEquals(4, num(box, "code"));
        // FIRE shows the failure page (2), and a retry stays on it.
        press(FIRE);
        assertEquals(2, num(box, "page"));
        press(FIRE);
        assertEquals(2, num(box, "page"));
        press(SOFT_RIGHT);
        assertEquals(1, num("gameState"));
        assertEquals(2, num("mapMode"));
        // Neither the flag nor the stored "double" byte changed, so nothing was bought.
        assertEquals(0, num("bonusFlag"));
        assertEquals(0, ((Number) call("GameState", "loadByte", "double")).intValue());
    }
}
