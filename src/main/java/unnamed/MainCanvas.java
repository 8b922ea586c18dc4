/*
 * Canvas built for a VideoCapture that ignores its argument and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas {

    MainCanvas(VideoCapture vc) {
    }

    public final void paint(Graphics g) {
    }
}
