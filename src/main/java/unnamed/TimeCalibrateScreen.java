package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimeCalibrateScreen extends AbstractPanel{
	
	private int state;
    private String text;
    private TextBlock textBlock;
    private String time;
    private int maxTicks;
    private int currentTick;
    private boolean isCompleted;
    private Rect bounds;
    
    public TimeCalibrateScreen(final GameController gc) {
        super(gc);
        this.state = 1;
        this.text = "\u901a\u8fc7\u624b\u673a\u65e0\u7ebf\u7f51\u7edc\u8c03\u6574\u60a8\u7684\u4ee4\u724c\u65f6\u95f4\u4e0e\u670d\u52a1\u5668\u4e00\u81f4\u3002";
        this.textBlock = null;
        this.time = "";
        this.maxTicks = 0;
        this.currentTick = 0;
        this.isCompleted = false;
        this.bounds = null;
        this.setHeader("\u81ea\u52a8\u6821\u51c6\u65f6\u95f4");
        this.setState(1);
        this.textBlock = new TextBlock(this.text);
        this.bounds = new Rect();
    }
    
    @Override
    public final void layoutContent(final int n, final int n2, final int n3, final int n4) {
        this.textBlock.wrap(n3 - 14 - 14);
        this.maxTicks = 30000 / this.host.getTickInterval();
    }
    
    @Override
    public final void onLeftKey() {
        if (this.state == 1) {
            return;
        }
        if (this.state == 2) {
            return;
        }
        if (this.state == 3) {
            this.requestServerTime();
        }
    }
    
    @Override
    public final void onRightKey() {
        if (this.state == 1) {
            this.host.goBack();
            return;
        }
        if (this.state == 2) {
            this.host.goBack();
            return;
        }
        if (this.state == 3) {
            this.host.goBack();
        }
    }
    
    @Override
    public final void onOtherKey(final int n) {
        if (n == 48) {
            super.parent.setCanvasState(super.parent.getCanvasState() + 1);
        }
    }
    
    @Override
    public final void drawContent(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.bounds.set(n, n2, n3, n4);
        final int n5 = n + 14;
        final int n6 = n2 + 14;
        final int n7 = n3 - 14 - 14;
        final int n8 = n4 - 14 - 14;
        if (this.state == 1) {
            final TextBlock textBlock = this.textBlock;
            final int color = MainScreen.colors.textColor;
            final TextBlock textBlock2 = textBlock;
            textBlock.textColor = color;
            this.textBlock.draw(graphics, n5, n6);
            graphics.setColor(MainScreen.colors.textColor);
            graphics.drawString("\u6821\u51c6\u65f6\u95f4\u4e2d", n5 + n7 / 2, n6 + n8 / 2 - graphics.getFont().getHeight() - 11, 17);
            final int n9 = (n7 << 1) / 3;
            super.parent.drawWaitBar(graphics, n5 + (n7 - n9) / 2, n6 + n8 / 2, n9, 10);
            // no answer within the tick limit counts as a failure
            if (this.currentTick >= this.maxTicks) {
                this.currentTick = 0;
                this.isCompleted = true;
                this.setState(3);
            }
            else {
                ++this.currentTick;
            }
        }
        else if (this.state == 2) {
            graphics.setColor(MainScreen.colors.textColor);
            graphics.drawString("\u6821\u51c6\u65f6\u95f4\u6210\u529f", n5 + n7 / 2, n6 + n8 / 3 - graphics.getFont().getHeight() - 2, 17);
            graphics.drawString("\u60a8\u7684\u4ee4\u724c\u65f6\u95f4\u66f4\u65b0\u4e3a", n5 + n7 / 2, n6 + n8 / 3, 17);
            graphics.setColor(MainScreen.colors.textColor);
            graphics.drawString(this.time, n5 + n7 / 2, n6 + n8 / 3 + graphics.getFont().getHeight() + 2, 17);
        }
        else if (this.state == 3) {
            graphics.setColor(MainScreen.colors.textColor);
            graphics.drawString("\u6821\u51c6\u65f6\u95f4\u5931\u8d25\uff01", n5 + n7 / 2, n6 + n8 / 3 - graphics.getFont().getHeight() - 2, 17);
            graphics.drawString("\u8bf7\u68c0\u67e5\u60a8\u7684\u65e0\u7ebf\u7f51\u7edc\u540e\u91cd\u8bd5\u3002", n5 + n7 / 2, n6 + n8 / 3, 17);
        }
    }
    
    private void setState(final int state) {
        this.state = state;
        if (this.state == 1) {
            super.setSoftKeys("", "\u53d6\u6d88");
            this.currentTick = 0;
            this.isCompleted = false;
        }
        else if (this.state == 2) {
            super.setSoftKeys("", "\u8fd4\u56de");
        }
        else if (this.state == 3) {
            super.setSoftKeys("\u91cd\u8bd5", "\u8fd4\u56de");
        }
        this.host.requestRepaint();
    }
    
    public final void onTimeReceived(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        final long n2 = n * 1000L;
        final long n3 = n2 - currentTimeMillis;
        final long n4 = n2;
        this.time = GameController.formatTime(n4);
        super.parent.menuScreen.setTimeOffset(n3);
        super.parent.saveTimeOffset(n3);
        this.currentTick = 0;
        if (this.isCompleted) {
            return;
        }
        if (this.host.getCurrentScreen() instanceof TimeCalibrateScreen) {
            if (this.state == 1) {
                this.setState(2);
            }
        }
    }
    
    public final void requestServerTime() {
        this.setState(1);
        if (this.host.getCurrentScreen() != this) {
            this.host.showScreen(this, true);
        }
        final BindSession introScreen = super.parent.introScreen;
        final long n = 86630087L;
        final BindSession bindSession = introScreen;
        final int counter = bindSession.sequence;
        final PacketMessage packetMessage;
        (packetMessage = new PacketMessage()).setHeaderFields(n, counter, (int)(System.currentTimeMillis() / 1000L), (short)1);
        final byte[] serialize = packetMessage.serialize();
        final HttpRequest httpRequest2;
        final HttpRequest httpRequest;
        (httpRequest = httpRequest2 = new HttpRequest("http://service.example/cn/manage/token/gprs_get_svr_time_req", serialize, bindSession, true)).method = "POST";
        httpRequest2.httpVersion = 5;
        bindSession.queue.submit(httpRequest);
        bindSession.sequence++;
    }
    
    @Override
    public final boolean isAnimating() {
        return this.state == 1;
    }
    
    @Override
    public final void paintBorder(final Graphics graphics) {
        final Font font = graphics.getFont();
        graphics.setFont(Fonts.baseFont);
        graphics.setColor(MainScreen.colors.backgroundColor);
        graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        if (this.state == 1) {
            this.drawContent(graphics, this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        graphics.setFont(font);
    }
}
