/*
 * Intro page for enabling a token feature. Its header, soft key labels and two text blocks are
 * fixed when it is constructed. layoutContent wraps the blocks to the width left after the
 * margins, and drawContent paints them around a separator. The left key opens the inbox screen's
 * input prompt and the right key goes back.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 手机令牌开启页
public final class MobileTokenPage extends AbstractPanel {

	private TextBlock welcomeText = null;
	private TextBlock descriptionText = null;
	


	public MobileTokenPage(GameController parent) {
		super(parent);
		setHeader("手机令牌");
		softKeyLeft = "开始设置";
		softKeyRight = "返回";
		subtitle = "详情";
		welcomeText = new TextBlock("欢迎使用手机令牌");
		descriptionText = new TextBlock(
				"激活手机令牌后，您可以直接在手机QQ中修改密码。令牌产生的动态密码可以用在统一安全验证中，例如：修改帐号安全信息，消费Q币Q点及游戏保护等场景。");
	}

	public final void layoutContent(int x, int y, int width, int height) {
		// The 28 pixels match the 14-pixel margin on each side used in drawContent, so wrapping
		// and drawing agree on the width.
		int innerWidth = width - 28;
		welcomeText.wrap(innerWidth);
		descriptionText.wrap(innerWidth);
	}

	public final void onLeftKey() {
		parent.inboxScreen.showInputPrompt();
	}

	public final void onRightKey() {
		host.goBack();
	}

	public final void onOtherKey(int keyCode) {
		int gameAction = host.getGameAction(keyCode);
		// FIRE that does not come from the 5 key dispatches event 16, so only keys such as a
		// navigation centre key trigger it.
		if (gameAction == Canvas.FIRE
				&& keyCode != Canvas.KEY_NUM5) {
			parent.gameCanvas.getEngine().dispatch(16, 0L, "");
			return;
		}
		if (keyCode == Canvas.KEY_NUM0) {
			// Each press of 0 advances the parent's canvas state by one.
			parent.setCanvasState(parent.getCanvasState() + 1);
		}
	}

	public final void drawContent(Graphics g, int x, int y, int width,
			int height) {
		int currentY = 0;
		int margin = 14;
		x += margin;
		y += 14;
		int innerWidth = width - margin * 2;

		// 欢迎标题
		welcomeText.textColor = MainScreen.colors.textColor;
		welcomeText.draw(g, x, y);
		currentY += welcomeText.totalHeight + 9;

		// 分隔线
		g.setColor(MainScreen.colors.shadowColor);
		// A shadow line directly above a highlight line forms a two-pixel separator. The
		// description starts 11 pixels below it.
		g.drawLine(x, y + currentY - 1, x + innerWidth, y + currentY - 1);
		g.setColor(MainScreen.colors.highlightColor);
		g.drawLine(x, y + currentY, x + innerWidth, y + currentY);
		currentY += 11;

		// 描述文本
		descriptionText.textColor = MainScreen.colors.textColor;
		descriptionText.draw(g, x, y + currentY);
	}
}
