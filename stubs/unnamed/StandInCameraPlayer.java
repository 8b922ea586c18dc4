/*
 * Stand-in for the handset camera (see CaptureStandIn). Its VideoControl shows nothing on the
 * screen; a snapshot is a 160x120 picture drawn here (sky, ground, a sun and the time it was
 * taken), encoded as PNG whatever encoding is asked for.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

final class StandInCameraPlayer extends StandInPlayer implements VideoControl {
    static final int WIDTH = 160;
    static final int HEIGHT = 120;

    private int shots = 0;

    String contentType() {
        return "video/raw";
    }

    Control[] controls() {
        return new Control[] {this};
    }

    Control controlNamed(String name) {
        return "VideoControl".equals(name) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new MediaException("bad display size");
        }
    }

    public void setVisible(boolean visible) {
    }

    public int getSourceWidth() {
        return WIDTH;
    }

    public int getSourceHeight() {
        return HEIGHT;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkOpen();
        if (getState() == UNREALIZED) {
            throw new MediaException("camera not realized");
        }
        this.shots++;
        Image picture = Image.createImage(WIDTH, HEIGHT);
        Graphics g = picture.getGraphics();
        for (int y = 0; y < HEIGHT * 2 / 3; y++) {
            int blue = 255 - y;
            g.setColor(80 + y / 2, 140 + y / 2, blue);
            g.drawLine(0, y, WIDTH - 1, y);
        }
        g.setColor(0x3c8c3c);
        g.fillRect(0, HEIGHT * 2 / 3, WIDTH, HEIGHT - HEIGHT * 2 / 3);
        g.setColor(0xffd200);
        int sun = 10 + (this.shots * 23) % (WIDTH - 40);
        g.fillArc(sun, 12, 24, 24, 0, 360);
        long now = System.currentTimeMillis() / 1000L;
        String stamp = (now / 3600L % 24L) + ":" + pad(now / 60L % 60L) + ":" + pad(now % 60L)
                + " #" + this.shots;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(stamp, WIDTH / 2, HEIGHT - 4, Graphics.BOTTOM | Graphics.HCENTER);
        byte[] png = PngEncoder.toPng(picture);
        if (png == null) {
            throw new MediaException("snapshot encoding failed");
        }
        return png;
    }

    private static String pad(long v) {
        return v < 10L ? "0" + v : String.valueOf(v);
    }
}
