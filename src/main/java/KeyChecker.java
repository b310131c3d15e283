import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The purchase box (GameState.battleScene): a prompt paid for by SMS, then a success or failure page.
 * While it is open gameState is 1 and mapMode 4, so GameState hands it the keys and the paint.
 * The request code picks what a purchase does (see paid() and cancelled()).
 */
public class KeyChecker {

    static final String SMS_NUMBER = "106000000";
    static final String PRODUCT_ID = "PRODUCT_ID";

    static final String PAID_TEXT = "购买成功!请及时保存游戏!";
    static final String FAILED_TEXT = "购买失败!是否重试?";

    String text;
    int bgColor;
    /** 0 prompt, 1 paid, 2 failed. */
    byte page;
    /** mapMode after closing: 0 battle / game over, 1 pause menu, 2 status menu. */
    byte returnBusy;
    String ok;
    String cancel;
    byte code;
    /** gameState when the box was opened. */
    byte returnState;

    public KeyChecker() {
    }

    public void show(String text, int bgColor, byte page, byte returnBusy, String ok, String cancel, byte code) {
        this.text = text;
        this.bgColor = bgColor;
        this.page = page;
        this.returnBusy = returnBusy;
        this.ok = ok;
        this.cancel = cancel;
        this.code = code;
        returnState = GameState.gameState;
        GameState.gameState = 1;
        GameState.mapMode = 4;
    }

    /** FIRE / -6 on the prompt or failure page asks the billing; on the success page any of FIRE, -6, -7 closes. */
    public void handleKey(int key) {
        switch (key) {
            case Canvas.FIRE:
            case -6:
                if (page == 1) {
                    close();
                    paid();
                } else if (check(SMS_NUMBER, PRODUCT_ID, code)) {
                    page = 1;
                } else {
                    page = 2;
                }
                break;
            case -7:
                close();
                if (page == 1) {
                    paid();
                } else {
                    cancelled();
                }
                break;
            default:
                break;
        }
    }

    private void close() {
        GameState.gameState = returnState;
        GameState.mapMode = returnBusy;
    }

    private void paid() {
        switch (code) {
            case 4:
                GameState.saveByte((byte) 1, "double");
                GameState.bonusFlag = 1;
                break;
            case 5:
                GameState.saveByte((byte) 1, "limit");
                GameState.phase = 1;
                break;
            case 6:
                GameState.saveByte((byte) 2, "level");
                // script op 48 runs on the map: back to it (the caller's returnBusy 1 would open the pause menu)
                GameState.mapMode = 0;
                GameState.instance.runScript(0, true);
                break;
            case 7:
                Battle.startEscape();
                break;
            case 8:
                GameState.resetState();
                break;
            case 9:
                GameState.saveByte((byte) 1, "shui");
                GameState.slots[2].deployed = 1;
                break;
            case 10:
                GameState.saveByte((byte) 1, "tu");
                GameState.slots[1].deployed = 1;
                break;
            default:
                break;
        }
    }

    private void cancelled() {
        switch (code) {
            case 6:
                // the script would stay paused on op 48 with no key to leave it: end it
                GameState.mapMode = 0;
                GameState.instance.scriptIndex = -1;
                break;
            case 8:
                // closing back to the game-over screen would only reopen this box
                GameState.instance.restartGame();
                break;
            default:
                break;
        }
    }

    /** Prompt of page 0; callers that pass "" get a text for their request. */
    private String prompt() {
        if (text != null && text.length() > 0) {
            return text;
        }
        switch (code) {
            case 7:
                return "发短信,让敌人全灭";
            case 8:
                return "发短信,原地复活";
            default:
                return "是否购买?";
        }
    }

    /** Drawn in 176x208 panel coordinates (the caller translates). */
    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(bgColor);
        g.fillRect(0, 0, 176, 208);
        String s = page == 1 ? PAID_TEXT : page == 2 ? FAILED_TEXT : prompt();
        GameState.drawWrappedText(g, s, 4, 4, Graphics.TOP | Graphics.LEFT, 14794359, 3674113, 168);
        if (ok != null) {
            GameState.drawOutlinedText(g, ok, 2, 206, Graphics.BOTTOM | Graphics.LEFT, 14794359, 3674113);
        }
        if (cancel != null && page != 1) {
            GameState.drawOutlinedText(g, cancel, 174, 206, Graphics.BOTTOM | Graphics.RIGHT, 14794359, 3674113);
        }
    }

    /** Asks the SMS billing whether the purchase was paid. */
    static boolean check(String number, String productId, byte count) {
        return SmsBilling.pay(number, productId, count);
    }
}
