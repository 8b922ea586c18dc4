package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width and drawn line by line. Line breaks in the text start a new
 * line; other lines break at the last character that fits. totalHeight is the height of the
 * wrapped block.
 */
public final class TextBlock {

    public String text;
    public int textColor = 0;
    public int totalHeight = 0;

    private Font font = Fonts.defaultFont;
    private Vector lines = new Vector();
    private String wrappedText = null;
    private int wrappedWidth = -1;

    public TextBlock(String text) {
        this.text = text == null ? "" : text;
    }

    private int lineHeight() {
        return this.font.getHeight() + 2;
    }

    /**
     * Breaks the text into lines no wider than width. Nothing is redone while text and width are
     * unchanged.
     */
    public final void wrap(int width) {
        String s = this.text == null ? "" : this.text;
        if (s.equals(this.wrappedText) && width == this.wrappedWidth) {
            return;
        }
        this.lines.removeAllElements();
        int start = 0;
        int len = s.length();
        while (start <= len) {
            int nl = s.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            this.breakParagraph(s.substring(start, end), width);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        this.wrappedText = s;
        this.wrappedWidth = width;
        this.totalHeight = this.lines.size() * this.lineHeight();
    }

    private void breakParagraph(String p, int width) {
        if (p.length() == 0) {
            this.lines.addElement("");
            return;
        }
        int start = 0;
        while (start < p.length()) {
            int end = start + 1;
            while (end < p.length() && this.font.substringWidth(p, start, end + 1 - start) <= width) {
                end++;
            }
            // A break inside a run of Latin letters or digits moves back to the last space.
            if (end < p.length() && isWordChar(p.charAt(end)) && isWordChar(p.charAt(end - 1))) {
                int space = p.lastIndexOf(' ', end - 1);
                if (space > start) {
                    end = space + 1;
                }
            }
            this.lines.addElement(p.substring(start, end));
            start = end;
        }
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Draws the wrapped lines with their top-left corner at x, y. Text that was never wrapped, or
     * changed since, is drawn unwrapped on one line per paragraph.
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.wrappedText == null || !this.wrappedText.equals(this.text)) {
            this.wrap(this.wrappedWidth < 0 ? Integer.MAX_VALUE / 2 : this.wrappedWidth);
        }
        g.setFont(this.font);
        g.setColor(this.textColor);
        int h = this.lineHeight();
        for (int i = 0; i < this.lines.size(); i++) {
            g.drawString((String) this.lines.elementAt(i), x, y + i * h, Graphics.LEFT | Graphics.TOP);
        }
    }
}
