/*
 * Shows the QQ accounts bound to the token, driven by a three-state machine held in scrollOffset.
 * onShow and reloadData ask the session for the account list. onShow also resets the frame
 * counters and enters the querying state, where each drawContent or paintBorder call draws a
 * message and wait bar and counts one frame in itemCount. When the count reaches maxItems,
 * drawTimeout switches to the error state with the timeout text. onUinListLoaded stores the list
 * size and switches to the list state, while showText and showMessage switch to the error state
 * with their own text.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 当前绑定QQ界面
 * 
 */
public final class QqBindPage extends AbstractPanel
{

    private String unboundText = "你的手机令牌没有绑定任何QQ账号";
    private String boundPrefix = "您当前绑定的QQ：";

    private String queryingText = "正在获取绑定QQ号码，请稍候";
    private String timeoutText = "获取绑定QQ号码超时，请稍后重试";

    private int itemCount2;
    /** Wait-bar frames before the query times out. */
    private int maxItems = 0;
    private int itemCount = 0;
    /** Page state: 0 querying, 1 list received, 2 error or timeout. */
    private int scrollOffset = 0;
    private boolean selected = false;
    private TextBlock title = new TextBlock("");
    private TextBlock subtitle2 = new TextBlock("");
    private Rect model = new Rect();
    private Font font = Fonts.defaultFont;
    /**
     * Two pixels of spacing are added below each line of the default font.
     */
    private int lineHeight = Fonts.defaultFont.getHeight() + 2;
    
    public QqBindPage(GameController main)
    {
        super(main);
        itemCount2 = 0;
        setHeader("已绑定QQ"); 
        
        setSoftKeys("",UiStrings.getString((short)1));
    }

    public final void onShow()
    {
        itemCount2 = 0;
        itemCount = 0;
        MbTokenSession session = parent.connection;
        session.getUinList();
        setState(0);
        host.showScreen(this,true);
    }

    public final void handleReply(Object obj)
    {
    }

    public final void handleEvent(Object obj)
    {
    }

    public final void handleData(Object obj)
    {
    }

    public final void layoutContent(int x, int y, int w, int h)
    {
        // A tick interval of 100 gives 300 frames. A zero interval throws here.
        maxItems = (30000 / (host.getTickInterval()));
    }

    public final void drawContent(Graphics g, int x, int y, int w, int h){
        // Insets the drawing area by 14 pixels on every side, so width and height each shrink by
        // 28.
        x += 14;
        y += 14;
        w -= 28;
        h -= 28;

        // Remembers the inset area so paintBorder can clear and redraw the wait bar without layout
        // arguments.
        model.set(x, y, w, h);
        
        switch(scrollOffset)
        {
            case 0: //querying
                drawTimeout(g, x, y, w, h);
            break;
            case 1: //show data
                // i numbers the accounts from 1, and y1 places the first line one line height
                // below the top.
                int i = 1;
                int y1 = lineHeight;
                
                if (itemCount2 > 0) {
                    //yes, we have QQ bound
                	
                	title.text=boundPrefix ;
                    title.textColor=MainScreen.colors.foreground;
                    title.wrap(w);
                    title.draw(g, x, y + y1);
                    y1 += lineHeight;

                	MbTokenSession session = parent.connection;
                	Vector devVector = session.uinList;
                	
                    Enumeration ee =  devVector.elements();
                    while (ee.hasMoreElements())
                    {
                    	// The session list must hold Long values, or this cast throws.
                    	Long uin = (Long)ee.nextElement();
                    	// For example, the first account shows as "1、" followed by its number.
                    	String text = i + "、" + uin.longValue();
                    	
                    	title.text = text;
                        title.wrap(w);
                        title.draw(g, x, y + y1);
                        y1 += lineHeight;
                        i++;
                    }
                    
                }else{
                    //not bonded
                	title.text = unboundText;
                    title.textColor=MainScreen.colors.foreground;
                    title.wrap(w);
                    title.draw(g, x, y + 2);
                }
                
            break;
            case 2: //error
                subtitle2.textColor=MainScreen.colors.foreground;
                subtitle2.wrap(w);
                // subtitle2 holds whatever text the last move into the error state supplied.
                subtitle2.draw(g, x, y + lineHeight);
            break;
        }
        
        
    }

    public final void onLeftKey(){
    }

    public final void onRightKey()
    {
        parent.display.goBack();
    }

    public final void onOtherKey(int keyCode)
    {
        switch (keyCode)
        {
            case '0':
                // Key '0' advances the parent's canvas state by one.
                parent.setCanvasState(parent.getCanvasState() + 1);
                break;
        }
    }
    /**
     * 重新获取绑定QQ
     */
    public final void reloadData(){
    	MbTokenSession session = parent.connection;
    	// Only re-requests the list; the page keeps its current state until onUinListLoaded or an
    	// error text arrives.
    	session.getUinList();
    	
    }
    
    /**
     * show text, when query gives an error
     * 
     * @param s
     */
    public final void showText(String s)
    {
        subtitle2.text=s;
        setState(2);
    }
    
    public final void onUinListLoaded(){
    	MbTokenSession session = parent.connection;
    	itemCount2 = session.uinList.size();
    	setState(1);
    }
    /**
     * show text, when query gives an error
     * 
     * @param s
     */
    public final void showMessage(String s)
    {
        subtitle2.text=s;
        setState(2);
    }
    public final void paintBorder(Graphics g){
        Font oldFont = g.getFont();
        g.setFont(Fonts.defaultFont);
        switch (scrollOffset)
        {
            case 0:
                g.setColor(MainScreen.colors.background);
                g.fillRect(model.x, model.y, model.width, model.height);
                // Clears the remembered area to the background first. This drawTimeout call also
                // counts a frame, just like the one in drawContent.
                drawTimeout(g, model.x, model.y, model.width, model.height);
                break;
            default:
                g.setFont(oldFont);
        }
    }

    public final boolean isAnimating()
    { 
        switch (scrollOffset)
        {
            case 0://querying
                // Reports animation while frames remain. At the limit it requests one more repaint
                // so drawTimeout can switch to the timeout state.
                if ((itemCount < maxItems))
                {
                    return true;
                }
                else
                {
                    host.requestRepaint();
                    return false;
                }
        }
        return false;
    }

    private void setState(int state)
    {
        scrollOffset = state;
        // Every state change resets the soft keys and requests a repaint so the new state is
        // drawn.
        setSoftKeys("",UiStrings.getString((short)1));
        host.requestRepaint();
    }

    private void drawTimeout(Graphics g, int winX, int winY, int winWidth, int winHeight)
    {
        g.setColor(MainScreen.colors.foreground);
        g.setFont(font);
        
        // Anchor 17 is the MIDP HCENTER plus TOP, which centres the text horizontally, one line
        // plus 11 pixels above the middle.
        g.drawString(queryingText, winX + winWidth / 2, winY + winHeight / 2 - lineHeight - 11, 17);
        // The bar is two thirds of the width and centred, e.g. a width of 240 gives a bar of 160
        // starting 40 pixels in.
        int barWidth = winWidth * 2 / 3;
        int barX = winX + (winWidth - barWidth) / 2;
        parent.drawWaitBar(g, barX, winY + winHeight / 2, barWidth, 10);
        if ((itemCount < maxItems))
        {
            itemCount++;
            return;
        }
        
        // Resetting the counter before the state change means a later return to the querying state
        // starts a fresh count.
        itemCount = 0;
        selected = true;
        subtitle2.text=timeoutText;
        
        setState(2);
    }
}
