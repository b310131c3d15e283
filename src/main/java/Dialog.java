import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A centred box with an optional title and a list of options, one of them selected.
 */
public class Dialog {

    public boolean visible;
    public int choice;
    String title;
    String[] options;

    public Dialog() {
    }

    /** title may be null. */
    public void show(String title, String[] options) {
        this.title = title;
        this.options = options;
        choice = 0;
        visible = true;
    }

    /**
     * UP and DOWN move the choice (wrapping); FIRE or the left soft key (-6) closes the box and returns 1.
     * Every other key, -7 and the no-key value -1000 included, returns 0.
     */
    public int handleKey(int gameAction) {
        int count = options == null ? 0 : options.length;
        switch (gameAction) {
            case Canvas.UP:
                if (count > 0) {
                    choice = (choice + count - 1) % count;
                }
                return 0;
            case Canvas.DOWN:
                if (count > 0) {
                    choice = (choice + 1) % count;
                }
                return 0;
            case Canvas.FIRE:
            case -6:
                visible = false;
                return 1;
            default:
                return 0;
        }
    }

    public void draw(Graphics g) {
        // callers may leave a clip or a font of their own
        g.setClip(0, 0, 320, 240);
        Font font = GameState.font;
        g.setFont(font);
        int count = options == null ? 0 : options.length;
        int lineHeight = font.getHeight() + 4;
        int textWidth = title == null ? 0 : font.stringWidth(title);
        for (int i = 0; i < count; i++) {
            textWidth = Math.max(textWidth, font.stringWidth(options[i]));
        }
        int width = Math.min(300, Math.max(96, textWidth + 32));
        int rows = count + (title == null ? 0 : 1);
        int height = rows * lineHeight + 12;
        int left = (320 - width) >> 1;
        int top = (240 - height) >> 1;

        g.setColor(0xffbb48);
        g.fillRoundRect(left, top, width, height, 6, 6);
        g.setColor(0xe2be78);
        g.fillRoundRect(left + 1, top + 1, width - 2, height - 2, 6, 6);
        g.setColor(0xf7e8c9);
        g.fillRoundRect(left + 3, top + 3, width - 6, height - 6, 6, 6);

        int y = top + 6;
        if (title != null) {
            g.setColor(0x793d15);
            g.drawString(title, 160, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
            g.drawLine(left + 8, y - 2, left + width - 9, y - 2);
        }
        for (int i = 0; i < count; i++) {
            if (i == choice) {
                g.setColor(0x9b643a);
                g.fillRect(left + 6, y, width - 12, lineHeight);
                g.setColor(0xf7e8c9);
            } else {
                g.setColor(0x793d15);
            }
            g.drawString(options[i], 160, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }
}
