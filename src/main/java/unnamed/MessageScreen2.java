/*
 * Shows one reused scrolling text page with a header message, an icon beside its first line, a
 * scroll bar and an info bar, and passes keys to a listener. show creates the single instance on
 * first use and on every call rewraps the prompt and replaces the static title, footer, mode,
 * listener and message, so all callers share that state. paint draws the lines from scrollIndex,
 * and onKeyEvent moves scrollIndex and forwards confirm and cancel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen2 extends Widget {

    private MainScreen screen;
    private static final Font font = Fonts.regular;
    private static String title;
    private static String footer;
    private static final int fontHeight = font.getHeight();
    private static int margin = 5;
    private static Vector items = null;
    private static MessageScreen2 instance = null;
    private static int scrollIndex = 0;
    private static int visibleCount;
    private static int index;
    private static ScreenHost2 listener;
    private static String message;
    private static boolean flag;

    private MessageScreen2(MainScreen screen) {
        super(screen.gameCanvas);
        this.screen = screen;
    }

    /**
     * Returns the index value given to the most recent show call.
     */
    public static int getMode() {
        return index;
    }

    public static MessageScreen2 show(MainScreen screen, String message, String prompt, String title, String footer, int index, ScreenHost2 listener, boolean isWapdown, boolean b) {
        MainScreen screen2 = screen;
        String message1 = message;
        String prompt1 = prompt;
        String title1 = title;
        String footer1 = footer;
        int index1 = index;
        ScreenHost2 listener2 = listener;
        // both boolean arguments are ignored; the flag is always cleared
        boolean flag1 = false;
        if (instance == null) {
            instance = new MessageScreen2(screen2);
            new Vector();
          char []curr1 = null;
          Vector tobecurr1 = ImageUtil.wrapText(prompt1, font, screen2.gameCanvas.getWidth() - 16 - screen.barWidth - ResourceLoader.load("/energy.png").getWidth() - 1);
          if (tobecurr1 != null) {
              curr1 = (char[]) tobecurr1.firstElement();
          }      
          // Dropping the first line's character count from the prompt makes the second wrap start
          // where the first line ended.
          prompt1 = prompt1.substring(curr1.length);
          items = ImageUtil.wrapText(prompt1, font, screen2.gameCanvas.getWidth() - 16 - screen.barWidth );
          items.insertElementAt(curr1, 0);
          
          
            
            MessageScreen2.title = title1;
            MessageScreen2.footer = footer1;
            // Lines that fit between the 24-pixel header plus margin and the bottom panel, each
            // fontHeight + 2 high; e.g. height 320, panel 40, margin 5 and font 14 give
            // (320-24-40-5)/16 = 15.
            visibleCount = (screen2.gameCanvas.getHeight() - 24 - screen.panelHeight - margin) / (fontHeight + 2);
            MessageScreen2.index = index1;
            MessageScreen2.listener = listener2;
            MessageScreen2.message = message1;
            MessageScreen2.flag = flag1;
        } else {
            new Vector();
          char []curr = null;
          Vector tobecurr = ImageUtil.wrapText(prompt1, font, screen2.gameCanvas.getWidth() - 16 - screen.barWidth - ResourceLoader.load("/energy.png").getWidth() - 1);
          if (tobecurr != null) {
              curr = (char[]) tobecurr.firstElement();
          }      
          prompt1 = prompt1.substring(curr.length);
          items = ImageUtil.wrapText(prompt1, font, screen2.gameCanvas.getWidth() - 16 - screen.barWidth );
          items.insertElementAt(curr, 0);
          
            MessageScreen2.title = title1;
            MessageScreen2.footer = footer1;
            visibleCount = (screen2.gameCanvas.getHeight() - 24 - screen.panelHeight - margin) / (fontHeight + 2);
            MessageScreen2.index = index1;
            MessageScreen2.listener = listener2;
            MessageScreen2.message = message1;
            // Only a repeat call resets scrolling to the top; on the first call scrollIndex still
            // holds its initial 0.
            scrollIndex = 0;
            MessageScreen2.flag = flag1;
        }
        return instance;
    }

    public final void paint(Graphics g) {
        int k = this.screen.colors.background;
        int endLine = this.screen.colors.foreground;
        g.setColor(k);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        g.setFont(font);
        this.screen.drawHeaderText(message, this.screen.titleStyle, g);
        // Text starts below the 24-pixel header and the margin; x is the height left between that
        // header and the bottom panel, and is handed to drawScrollBar.
        int topY = this.bounds.y + 24 + margin;
        int x = this.bounds.height - this.screen.panelHeight - 24;
        g.setFont(font);
        g.setColor(endLine);
        for (int i = scrollIndex; i < items.size() && i < scrollIndex + visibleCount; i++) {
            char[] data = (char[]) items.elementAt(i);
            if (i == 0) {
             Fonts.drawChars(data, 0, data.length, 12+ResourceLoader.load("/energy.png").getWidth()+1, topY + 4, 20, g);
             g.drawImage(ResourceLoader.load("/energy.png"),12+ResourceLoader.load("/energy.png").getWidth()/2, topY + 4+ Fonts.getTopOffset() + (fontHeight + 2)/2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
            // Other lines go at their row counted from scrollIndex; 20 is the MIDP value of TOP |
            // LEFT.
            Fonts.drawChars(data, 0, data.length, 12, topY + 4+ (i - scrollIndex) * (fontHeight + 2), 20, g);
            }
        }
        // The range passed is the number of possible top positions when the text overflows; e.g.
        // 20 lines with 15 visible give 20-15+1 = 6.
        this.screen.drawScrollBar(scrollIndex, (items.size()-visibleCount+1), this.bounds.width - this.screen.barWidth, topY + 1, x, g);
        this.screen.drawInfoBar(flag, title, footer, g);
    }

    /**
     * Keys are handled in order: the consumed 53 case, then 48, then cancel or confirm, and last
     * the up and down scrolling, which still runs after confirm or cancel.
     */
    protected final void onKeyEvent(int keyCode) {
        int gameAction = this.host.getGameAction(keyCode);
        // When flag is set, key 53 goes to the screen first and is consumed if handleCurrentItem
        // returns true.
        if ((flag && keyCode == 53 && this.screen.handleCurrentItem())) {
            return;
        }
        if (keyCode == 48) {
            // Key code 48 is the MIDP code for the 0 key; it advances the theme by one, and any
            // wrap-around is left to setTheme.
            this.screen.setTheme(this.screen.getTheme()+1);
            return;
        }
        if (keyCode == Settings.getCancelKey()) {
            listener.onCancel(this);
        } else if (keyCode ==Settings.getConfirmKey()) {
            listener.onConfirm(this);
        }
        // Game actions 1 and 6 are MIDP UP and DOWN; scrolling stops at the top and once the last
        // line is visible, so 20 lines with 15 visible keep scrollIndex within 0 to 5.
        if (gameAction == 1) {
            if (scrollIndex > 0) {
                scrollIndex--;
            }
        } else if (gameAction == 6 && scrollIndex + visibleCount < items.size()) {
            scrollIndex++;
        }
    }
}
