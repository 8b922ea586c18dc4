package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a chat or history list: a header row (sender and time), the body wrapped into
 * rows of lineHeight pixels (face characters drawn from the emoticon sheet), and optional rows
 * under it (action, hint, button, coloured path line, note, status). kind says what FIRE does:
 * 0 text, 1 file, 2 notice or link, 3 unsupported message, 6 media tip, 7 VIP tip. type says how
 * the viewer shows it: 0 text, 1 file, 2 notice, 4 system notice (data holds
 * SUBTYPE/FROMUIN/MSG), 6 and 7 tips. side is 1 for the user's own messages, 2 for others', 0
 * for notices.
 */
public final class FileItem {
    public static final int KIND_TEXT = 0;
    public static final int KIND_FILE = 1;
    public static final int KIND_NOTICE = 2;
    public static final int KIND_UNSUPPORTED = 3;

    private static final int ROW_TEXT = 0;
    private static final int ROW_HEADER = 1;
    private static final int ROW_EXTRA = 2;

    public int kind;
    public int type;
    /** The raw message body (file items: the file descriptor). */
    public String content;
    public String data;
    /** The body text history entries are copied and opened from. */
    public String itemId;
    public String actionKey;
    public boolean expandable;
    public boolean downloadable;
    /** True when the body is wrapped whole, not cut to the list's row limit. */
    public boolean loaded;
    /** True for messages the viewer asks the user to read to the end. */
    public boolean scrollable;
    public int lineCount;
    public int lineHeight;
    /** Rows above the body (the header and, for files, the description). */
    public int rowCount;

    private MessageScreen owner;
    private String header;
    private String description;
    private Font font;
    private int width;
    private int side;
    private boolean bold;
    private int icon = -1;
    private int fileType;
    private long id;
    private long senderUin;
    private String link;
    private boolean clickable;
    private int fullLines;
    private int currentLimit;
    /** Extra rows: {String text, Integer colour}. */
    private Vector extras = new Vector();
    private String statusText;
    private Vector rows = new Vector();
    private Vector rowStyles = new Vector();

    /** A notice row without a sender (kind 2). */
    public FileItem(String header, String text, Font font, int width) {
        this(header, text, font, width, KIND_NOTICE);
    }

    /** A notice or tip of the given kind (2 notice, 6 media tip, 7 VIP tip). */
    public FileItem(String header, String text, Font font, int width, int kind) {
        init(header, text, font, width, -1, 0);
        this.kind = kind;
        this.type = kind == KIND_NOTICE ? 2 : kind;
        layout();
    }

    /**
     * A text message cut to maxLines body rows (-1 for no limit). unsupported marks a message
     * kind this client cannot show.
     */
    public FileItem(String header, String text, Font font, int width, int maxLines, int side, boolean bold, boolean unsupported) {
        init(header, text, font, width, maxLines, side);
        this.bold = bold;
        if (unsupported) {
            this.kind = KIND_UNSUPPORTED;
            this.type = 7;
        } else {
            this.kind = KIND_TEXT;
            this.type = 0;
        }
        layout();
    }

    /** A text message the user is asked to read to the end in the viewer. */
    public FileItem(MessageScreen owner, String header, String text, Font font, int width, int maxLines, int side, boolean bold, boolean unsupported) {
        this(header, text, font, width, maxLines, side, bold, unsupported);
        this.owner = owner;
        this.scrollable = true;
    }

    /** A received or sent file: description is size and state, descriptor the file's fields. */
    public FileItem(String header, String description, String descriptor, int icon, int fileType, Font font, int width, int side) {
        init(header, descriptor, font, width, 0, side);
        this.description = description;
        this.icon = icon;
        this.fileType = fileType;
        this.kind = KIND_FILE;
        this.type = 1;
        layout();
    }

    /** A system notice from history: body is shown, info holds SUBTYPE, FROMUIN and MSG. */
    public FileItem(String header, String body, String info, Font font, int width, boolean bold) {
        init(header, body, font, width, -1, 0);
        this.data = info;
        this.bold = bold;
        this.kind = KIND_TEXT;
        this.type = 4;
        layout();
    }

    /** A group picture: text is its placeholder, opened through its button and URL. */
    public FileItem(String text, Font font, int width, String header) {
        init(header, text, font, width, -1, 0);
        this.kind = KIND_NOTICE;
        this.type = 2;
        layout();
    }

    private void init(String header, String text, Font font, int width, int maxLines, int side) {
        this.header = header == null ? "" : header;
        this.content = text == null ? "" : text;
        this.data = this.content;
        this.itemId = this.content;
        this.font = font == null ? Fonts.defaultFont : font;
        this.width = width;
        this.currentLimit = maxLines;
        this.side = side;
        int h = this.font.getHeight() + 3;
        this.lineHeight = h > Emoticons.CELL + 2 ? h : Emoticons.CELL + 2;
    }

    // ------------------------------------------------------------------ layout

    /** Wraps text into rows no wider than the item, keeping face pairs whole. */
    private Vector wrap(String text) {
        Vector out = new Vector();
        if (text == null || text.length() == 0) {
            return out;
        }
        int len = text.length();
        int start = 0;
        int lineWidth = 0;
        int i = 0;
        int avail = this.width - (this.icon >= 0 ? 18 : 0);
        while (i < len) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                out.addElement(text.substring(start, i));
                if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
                    i++;
                }
                i++;
                start = i;
                lineWidth = 0;
                continue;
            }
            int step = 1;
            int w;
            if (c == Emoticons.FACE && i + 1 < len) {
                step = 2;
                w = Emoticons.CELL;
            } else {
                w = this.font.charWidth(c);
            }
            if (lineWidth + w > avail && i > start) {
                out.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
            i += step;
        }
        if (start < len) {
            out.addElement(text.substring(start));
        }
        return out;
    }

    private void addRow(String text, int style, int color) {
        this.rows.addElement(text);
        this.rowStyles.addElement(new int[]{style, color});
    }

    private void layout() {
        layout(this.currentLimit);
    }

    private void layout(int limit) {
        this.currentLimit = limit;
        this.rows.removeAllElements();
        this.rowStyles.removeAllElements();
        if (this.header.length() > 0) {
            addRow(this.header, ROW_HEADER, headerColor());
        }
        if (this.kind == KIND_FILE) {
            Vector parts = wrap(this.description);
            for (int i = 0; i < parts.size(); i++) {
                addRow((String) parts.elementAt(i), ROW_TEXT, MainScreen.colors.text);
            }
            this.rowCount = this.rows.size();
            this.fullLines = 0;
            this.loaded = true;
        } else {
            this.rowCount = this.rows.size();
            Vector body = wrap(this.content);
            this.fullLines = body.size();
            int shown = body.size();
            if (limit > 0 && shown > limit) {
                shown = limit;
            }
            this.loaded = shown == body.size();
            for (int i = 0; i < shown; i++) {
                addRow((String) body.elementAt(i), ROW_TEXT, MainScreen.colors.text);
            }
        }
        for (int i = 0; i < this.extras.size(); i++) {
            Object[] extra = (Object[]) this.extras.elementAt(i);
            Vector parts = wrap((String) extra[0]);
            int color = ((Integer) extra[1]).intValue();
            for (int k = 0; k < parts.size(); k++) {
                addRow((String) parts.elementAt(k), ROW_EXTRA, color);
            }
        }
        if (this.statusText != null && this.statusText.length() > 0) {
            addRow(this.statusText, ROW_EXTRA, MainScreen.colors.hintColor);
        }
        this.lineCount = this.rows.size();
    }

    private int headerColor() {
        if (this.side == 1) {
            return MainScreen.colors.emphasisColor;
        }
        if (this.side == 2) {
            return MainScreen.colors.accentColor;
        }
        return MainScreen.colors.hintColor;
    }

    /** Wraps the whole text, without the list's row limit. */
    public final void load(String text) {
        load(text, -1);
    }

    /** Wraps text again, cut to limit rows in all (-1 for no limit). */
    public final void load(String text, int limit) {
        this.content = text == null ? "" : text;
        if (this.type != 4) {
            this.data = this.content;
        }
        int bodyLimit = limit;
        if (limit > 0) {
            bodyLimit = limit - (this.lineCount - shownBodyRows());
            if (bodyLimit < 1) {
                bodyLimit = 1;
            }
        }
        layout(bodyLimit);
        if (this.owner != null) {
            this.owner.invalidate();
        }
    }

    private int shownBodyRows() {
        int n = 0;
        for (int i = 0; i < this.rowStyles.size(); i++) {
            if (((int[]) this.rowStyles.elementAt(i))[0] == ROW_TEXT && i >= this.rowCount) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ extras

    public final void addExtra(String text, int color) {
        this.extras.addElement(new Object[]{text, new Integer(color)});
        layout();
    }

    /** Adds an action line; the item becomes clickable (a file: it can be opened). */
    public final void addAction(String label) {
        this.clickable = true;
        if (this.kind == KIND_FILE) {
            this.downloadable = true;
        }
        addExtra(label, MainScreen.colors.accentColor);
    }

    public final void setHint(String hint) {
        addExtra(hint, MainScreen.colors.hintColor);
    }

    /** Adds a button line; enabled makes the item clickable. */
    public final void setButton(String label, boolean enabled) {
        this.clickable = enabled;
        addExtra(new StringBuffer().append('[').append(label).append(']').toString(), enabled ? MainScreen.colors.accentColor : MainScreen.colors.hintColor);
    }

    public final void setStatusText(String text) {
        this.statusText = text;
        layout();
    }

    public final void setUrl(String url) {
        this.link = url;
    }

    public final String getLink() {
        return this.link;
    }

    public final boolean isClickable() {
        return this.clickable;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final long getId() {
        return this.id;
    }

    public final void setSenderUin(long uin) {
        this.senderUin = uin;
    }

    public final long getSenderUin() {
        return this.senderUin;
    }

    public final String getHeader() {
        return this.header;
    }

    public final String getName() {
        return this.header;
    }

    public final String getSummary() {
        return this.header;
    }

    public final int getFileType() {
        return this.fileType;
    }

    public final int getLines() {
        return this.lineCount;
    }

    /** Body rows of the whole text, whether or not they are all shown. */
    public final int getExpandCount() {
        return this.fullLines;
    }

    /** Pixel height of all rows. */
    public final int getHeight() {
        return this.lineCount * this.lineHeight;
    }

    // ------------------------------------------------------------------ painting

    /** Paints the rows above the body (header and description) from (x, y). */
    public final void paintLines(int x, int y, Graphics g) {
        int last = this.rowCount - 1;
        if (last < 0) {
            return;
        }
        paintLines(x, y, 0, last, false, g);
    }

    /** Paints rows from..to (inclusive) from (x, y), one lineHeight apart. */
    public final void paintLines(int x, int y, int from, int to, boolean selected, Graphics g) {
        if (from < 0) {
            from = 0;
        }
        if (to >= this.rows.size()) {
            to = this.rows.size() - 1;
        }
        Font old = g.getFont();
        int rowY = y;
        for (int i = from; i <= to; i++) {
            String text = (String) this.rows.elementAt(i);
            int[] style = (int[]) this.rowStyles.elementAt(i);
            int textX = x;
            if (i == 0 && this.icon >= 0) {
                drawIcon(x, rowY, g);
            }
            if (this.icon >= 0 && i > 0 && i < this.rowCount) {
                textX = x + 18;
            }
            Font f = this.font;
            if (style[0] == ROW_HEADER || (this.bold && style[0] == ROW_TEXT)) {
                f = Font.getFont(this.font.getFace(), Font.STYLE_BOLD, this.font.getSize());
            }
            g.setFont(f);
            g.setColor(selected && style[0] == ROW_TEXT ? MainScreen.colors.selectedText : style[1]);
            drawText(text, textX, rowY + (this.lineHeight - f.getHeight()) / 2, f, g);
            rowY += this.lineHeight;
        }
        g.setFont(old);
    }

    private void drawIcon(int x, int y, Graphics g) {
        Image sheet = ResourceLoader.load("/filetype.png");
        if (sheet != null) {
            ImageUtil.drawRegion(sheet, x + this.width - 16, y + (this.lineHeight - 16) / 2, this.icon * 16, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** Draws a row, face pairs as emoticon cells. */
    public static void drawText(String text, int x, int y, Font font, Graphics g) {
        int len = text.length();
        int start = 0;
        int cx = x;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == Emoticons.FACE && i + 1 < len) {
                if (i > start) {
                    String part = text.substring(start, i);
                    g.drawString(part, cx, y, Graphics.TOP | Graphics.LEFT);
                    cx += font.stringWidth(part);
                }
                Emoticons.draw(text.charAt(i + 1), cx, y + (font.getHeight() - Emoticons.CELL) / 2, g);
                cx += Emoticons.CELL;
                i++;
                start = i + 1;
            }
        }
        if (start < len) {
            g.drawString(text.substring(start), cx, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
