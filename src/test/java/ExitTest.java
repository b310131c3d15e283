import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {

    // Exit: title entry 4 ends the game loop and destroys the MIDlet (the emulator goes back to its launcher).
    @Test
    public void exitEntryDestroysMidlet() {
        toTitle();
        press(UP);
        assertEquals(4, num("titleCursor"));
        call(game, "keyPressed", FIRE);
        call(game, "keyReleased", FIRE);
        await("the MIDlet to be destroyed", () -> (Boolean) get(midlet, "destroyed")
                && MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue((Boolean) get(midlet, "destroyed"));
    }
}
