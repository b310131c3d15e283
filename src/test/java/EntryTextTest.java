import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntryTextTest extends Phone {

    // Entry text: each new game shows the entry script's text on arrival; read, it sets switch 0 and the quest text and stays done while walking on; a second new game (pause menu -> title) shows it again.
    @Test
    public void entryTextShowsOncePerNewGame() {
        newGame();
        assertEntryTextShown();
        finishText();
        assertTrue(((boolean[]) gs("switches"))[0]);
        assertEquals("试炼", gs("questTitle"));
        pressUntil(LEFT, () -> px() == 368, 10);
        pressUntil(RIGHT, () -> px() == 384, 10);
        assertEquals(-1, num("scriptIndex"));
        newGame();
        assertEntryTextShown();
    }

    private static void assertEntryTextShown() {
        assertEquals("entry script running", 0, num("scriptIndex"));
        assertEquals(6, op());
        assertTrue(shownText().startsWith("蕾莉："));
    }
}
