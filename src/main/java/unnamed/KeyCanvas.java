package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Maps raw key codes of the browser to game actions. The keypad keys 2/4/6/8/5 and the usual
 * arrow/select codes are known; leftKey, rightKey and downKey can be set to the device's own
 * codes (WapBrowser.setKeyCodes).
 */
public final class KeyCanvas {
    public int leftKey = -3;
    public int rightKey = -4;
    public int downKey = -2;
    public int upKey = -1;
    public int fireKey = -5;

    public KeyCanvas() {
    }

    public static boolean isNumericKey(int keyCode) {
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
    }

    /**
     * The game action of the key (Canvas.UP ... Canvas.FIRE), or 0 when it has none.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode == this.upKey || keyCode == Canvas.KEY_NUM2) {
            return Canvas.UP;
        }
        if (keyCode == this.downKey || keyCode == Canvas.KEY_NUM8) {
            return Canvas.DOWN;
        }
        if (keyCode == this.leftKey || keyCode == Canvas.KEY_NUM4) {
            return Canvas.LEFT;
        }
        if (keyCode == this.rightKey || keyCode == Canvas.KEY_NUM6) {
            return Canvas.RIGHT;
        }
        if (keyCode == this.fireKey || keyCode == Canvas.KEY_NUM5) {
            return Canvas.FIRE;
        }
        return 0;
    }
}
