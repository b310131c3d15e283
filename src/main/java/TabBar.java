import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tab row of the help screen, drawn inside the 176x208 panel.
 */
public class TabBar {

    /** Current tab, 0..labels.length-1. */
    static int selected;
    static String[] labels;
    static Image[] icons;
    /** Distance between the two arrows. */
    static int width;

    /** icons null = text tabs. */
    static void init(int selected, String[] labels, Image[] icons, int width) {
        TabBar.selected = selected;
        TabBar.labels = labels;
        TabBar.icons = icons;
        TabBar.width = width;
    }

    /** LEFT / RIGHT change the tab (wrapping) and return true; other keys return false. */
    static boolean handleKey(int gameAction) {
        int count = labels == null ? 0 : labels.length;
        if (count == 0) {
            return false;
        }
        if (gameAction == Canvas.LEFT) {
            selected = (selected + count - 1) % count;
            return true;
        }
        if (gameAction == Canvas.RIGHT) {
            selected = (selected + 1) % count;
            return true;
        }
        return false;
    }

    /** The current tab centred at (88, 8); with focus, arrows on both sides. */
    static void drawBackground(Graphics g, boolean focused) {
        int anchor = Graphics.TOP | Graphics.HCENTER;
        if (icons != null && selected < icons.length && icons[selected] != null) {
            g.drawImage(icons[selected], 88, 8, anchor);
        } else if (labels != null && selected < labels.length) {
            g.setColor(7945493);
            g.drawString(labels[selected], 88, 8, anchor);
        }
        if (focused) {
            g.setColor(7945493);
            g.drawString("<", 88 - width / 2, 8, anchor);
            g.drawString(">", 88 + width / 2, 8, anchor);
        }
    }
}
