import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one GameState canvas and shows it.
 */
public class RPGMIDlet extends MIDlet {

    public static RPGMIDlet instance;

    public RPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The GameState constructor sets GameState.instance and starts the game thread: create it once.
        if (GameState.instance == null) {
            new GameState();
        }
        Display.getDisplay(this).setCurrent(GameState.instance);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
