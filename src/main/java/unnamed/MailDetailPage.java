/*
 * Shows one received mail: subject, sender, time and a wrapped body under a fixed icon, with a
 * two-item menu on the left soft key. parseMailContent fills the fields and needs the rectangles
 * that onBoundsChanged sets up, because it truncates and wraps text to their widths. paint only
 * reads those fields and rectangles. Leaving through the right or clear key, or any menu command,
 * calls reset, which empties the fields before the next mail is parsed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 邮件阅读页
public final class MailDetailPage extends Widget implements ActionListener {

	private MenuList2 popupMenu;


	private Rect headerRect = null;
	private Rect avatarRect = null;
	private Rect subjectRect = null;
	private Rect senderRect = null;
	private Rect timeRect = null;
	private Rect bodyRect = null;
	private Rect footerRect = null;


	private String title = Strings.get(342);
	private MainScreen host3;
	private Vector bodyLines = null;
	/**
	 * Two pixels of spacing are added to the font height. Every row offset and rectangle size in
	 * this page is a multiple of this value.
	 */
	private int lineHeight = Fonts.defaultFont.getHeight() + 2;
	private String mailId = null;
	private short foldId = -1;
	private String subject = null;
	private String sender = null;
	private String time = null;
	private String body = null;
	private Image avatarImage = null;

	public MailDetailPage(MainScreen rootWidget) {
		super(rootWidget.gameCanvas);
		this.host3 = rootWidget;
		this.popupMenu = new MenuList2(host);
		onBoundsChanged();
	}

	public final void paint(Graphics g) {
		// 背景色
		g.setColor(MainScreen.colors.backgroundColor);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

		// 头部
		host3.drawHeaderText(title, MainScreen.ALIGN_CENTER, g);

		// 底部
		String softKeyLeft = Strings.get(30);
		String softKeyRight = Strings.get(1);

		// 头像
		if (this.avatarImage != null) {
			// The icon is centred on the assumption that it is 32 pixels square, whatever size
			// updateBounds actually cut it to.
			g.drawImage(avatarImage, avatarRect.x + (avatarRect.width - 32) / 2,
					avatarRect.y + (avatarRect.height - 32) / 2,
					Graphics.LEFT | Graphics.TOP);
		}

		// 主题
		String title = subject;
		Rect bounds2 = subjectRect;
		Graphics g2 = g;
		// 设置裁剪区域
		Rect oldClip = ImageUtil.saveClip(g2);
		// Each label block is clipped to its own rectangle, so a long value cannot spill into the
		// next block. The previous clip is restored afterwards.
		ImageUtil.setClip(bounds2, g2);

		// 第一行：标题
		String text = Strings.get(343);
		g2.setColor(MainScreen.colors.textColor);
		Fonts.drawString(text, bounds2.x, bounds2.y,
				Graphics.LEFT | Graphics.TOP, g2);

		// 第二行：内容
		g2.setColor(MainScreen.colors.textColor);
		if (title != null) {
			Fonts.drawString(title, bounds2.x,
					bounds2.y + lineHeight,
					Graphics.LEFT | Graphics.TOP, g2);
		}

		ImageUtil.setClip(oldClip, g2);

		// 发件人
		String title3 = sender;
		Rect bounds4 = senderRect;
		Graphics g4 = g;
		// 设置裁剪区域
		Rect oldClip3 = ImageUtil.saveClip(g4);
		ImageUtil.setClip(bounds4, g4);

		// 第一行：标题
		String text2 = Strings.get(344);
		g4.setColor(MainScreen.colors.textColor);
		Fonts.drawString(text2, bounds4.x, bounds4.y,
				Graphics.LEFT | Graphics.TOP, g4);

		// 第二行：内容
		g4.setColor(MainScreen.colors.textColor);
		if (title3 != null) {
			Fonts.drawString(title3, bounds4.x, bounds4.y + lineHeight,
					Graphics.LEFT | Graphics.TOP, g4);
		}

		ImageUtil.setClip(oldClip3, g4);

		g.setColor(MainScreen.colors.separatorColor);
		// The separator sits one pixel below the sender block, between the sender and the time
		// blocks.
		g.drawLine(bounds.x + 5, senderRect.y + senderRect.height + 1,
				bounds.x + bounds.width - 5, senderRect.y + senderRect.height + 1);

		// 时间
		String title2 = time;
		Rect bounds3 = timeRect;
		Graphics g3 = g;
		// 设置裁剪区域
		Rect oldClip2 = ImageUtil.saveClip(g3);
		ImageUtil.setClip(bounds3, g3);

		// 第一行：标题
		String text1 = Strings.get(345);
		g3.setColor(MainScreen.colors.textColor);
		Fonts.drawString(text1, bounds3.x, bounds3.y,
				Graphics.LEFT | Graphics.TOP, g3);

		// 第二行：内容
		g3.setColor(MainScreen.colors.textColor);
		if (title2 != null) {
			Fonts.drawString(title2, bounds3.x, bounds3.y + lineHeight,
					Graphics.LEFT | Graphics.TOP, g3);
		}

		ImageUtil.setClip(oldClip2, g3);

		// 正文
		String text3 = Strings.get(346);
		int y = bodyRect.y;

		// 第一行：标题
		g.setColor(MainScreen.colors.textColor);
		Fonts.drawString(text3, bodyRect.x, y, Graphics.LEFT | Graphics.TOP, g);
		y += lineHeight;
		g.setColor(MainScreen.colors.textColor);
		// The loop stops once the next line would cross the bottom of bodyRect, so overflowing
		// lines are simply not drawn; there is no scrolling.
		for (int i = 0; i < bodyLines.size(); i++) {
			Fonts.drawChars(((char[]) bodyLines.elementAt(i)), 0,
					((char[]) bodyLines.elementAt(i)).length, bodyRect.x, y,
					Graphics.LEFT | Graphics.TOP, g);
			y += lineHeight;
			if (y + lineHeight > bodyRect.y + bodyRect.height) {
				break;// 超过区域，停止绘制
			}
		}

		// 弹窗
		if (popupMenu.isOpen()) {
			// While the menu is open the soft keys are relabelled, and everything above the bottom
			// panel is dimmed beneath it.
			softKeyLeft = Strings.get(176);
			softKeyRight = Strings.get(191);
			ShapeDrawer.dimArea(g, 0, 0, bounds.width, bounds.height - MainScreen.panelHeight);
			popupMenu.paint(g);
		}
		host3.drawInfoBar(false, softKeyLeft, softKeyRight, g);
	}

	/*
	 * **解析收件箱到的邮件**
	 */
	// 格式: 每段为 "=长度=内容"，依次为 mailId、foldId（"=值="）、主题、发件人、时间、正文
	public final boolean parseMailContent(String mailRaw) {
		boolean success = false;

		if (mailRaw != null && mailRaw.length() > 0) {

			int cursor = 0;
			String[] values = new String[6];

			// Example: "=3=abc=2==4=Test..." gives mailId "abc", then foldId 2 from "=2=", then a
			// subject of 4 characters, "Test". Each search for the closing '=' starts one past
			// cursor, so the character at cursor is assumed to be '=' and is not checked.
			if (mailRaw.startsWith("=")) {
				for (int i = 0; i < 6; i++) {
					int nextStart = mailRaw.indexOf('=', cursor + 1);
					if (nextStart == -1) {
						return false;
					}

					int length;
					try {
						length = Integer.parseInt(mailRaw.substring(
								cursor + 1, nextStart));
					} catch (NumberFormatException e) {
						return false;
					}

					switch (i) {
					// The second segment carries its value in the length slot and has no body, so
					// values[1] stays null and is not checked below.
					case 1:
						foldId = (short) length;
						cursor = nextStart + 1;
						break;

					default:
						if (length < 0 || nextStart + 1 + length > mailRaw.length()) {
							return false;
						}
						values[i] = mailRaw.substring(nextStart + 1,
								nextStart + 1 + length);
						cursor = nextStart + 1 + length;
						break;
					}

				}

				mailId = values[0];
				subject = values[2];
				sender = values[3];
				time = values[4];
				body = values[5];

				if (mailId == null || subject == null || sender == null
						|| time == null || body == null) {
					return false;
				}

				subject = subject.trim();
				sender = sender.trim();
				time = time.trim();
				body = body.trim();

				// The loop drops characters until the text plus "…" fits, then appends the
				// ellipsis. Text that already fits is left whole.
				if (Fonts.defaultFont.stringWidth(subject) > subjectRect.width) {
					while (Fonts.defaultFont.stringWidth(subject + "…") > subjectRect.width) {
						subject = subject.substring(0, subject.length() - 1);
					}
					subject = subject + "…";
				}

				if (Fonts.defaultFont.stringWidth(sender) > senderRect.width) {
					while (Fonts.defaultFont.stringWidth(sender + "…") > senderRect.width) {
						sender = sender.substring(0, sender.length() - 1);
					}
					sender = sender + "…";
				}

				if (Fonts.defaultFont.stringWidth(time) > timeRect.width) {
					while (Fonts.defaultFont.stringWidth(time + "…") > timeRect.width) {
						time = time.substring(0, time.length() - 1);
					}
					time = time + "…";
				}

				// bodyLines is replaced only on success. A failed parse leaves earlier fields
				// partly overwritten, and foldId may already be changed.
				bodyLines = ImageUtil.wrapText(body.trim(), Fonts.defaultFont,
						bodyRect.width);
				success = true;

			}
		}

		if (success) {
			host.setDirty(this, true);
		}

		return success;
	}

	/**
	 * bodyLines becomes an empty vector rather than null, so paint draws only the body label after
	 * a reset.
	 */
	private void reset() {
		mailId = null;
		foldId = -1;
		subject = null;
		time = null;
		sender = null;
		body = null;
		bodyLines = new Vector();
		host.requestRepaint();
	}

	public final void onBoundsChanged() {
		headerRect = new Rect(bounds.x, bounds.y, bounds.width, 24);
		footerRect = new Rect(bounds.x,
				(bounds.y + bounds.height) - MainScreen.panelHeight, bounds.width,
				MainScreen.panelHeight);
		// Example: with bounds (0,0,240,320) and a 14-pixel font, lineHeight is 16. The avatar is
		// then 48 square at x 187, y 29, and the subject is 182 wide at y 29. The sender is at y
		// 61, the time at y 98, and the body at y 130, 190 minus panelHeight tall.
		avatarRect = new Rect(bounds.x + bounds.width - 5 - lineHeight * 3,
				headerRect.y + headerRect.height + 5, lineHeight * 3, lineHeight * 3);
		subjectRect = new Rect(bounds.x + 5, avatarRect.y, bounds.width
				- avatarRect.width - 10, lineHeight << 1);
		senderRect = new Rect(bounds.x + 5, subjectRect.y + subjectRect.height,
				bounds.width - 10, lineHeight << 1);
		timeRect = new Rect(bounds.x + 5, senderRect.y + senderRect.height + 5,
				bounds.width - 10, lineHeight << 1);
		// The body height subtracts timeRect.y, which is an absolute coordinate, from
		// bounds.height.
		bodyRect = new Rect(bounds.x + 5, timeRect.y + timeRect.height, bounds.width - 10,
				bounds.height - timeRect.y - timeRect.height - footerRect.height);
	}

	public final void updateBounds(boolean force) {
		super.updateBounds(force);

		try {
			// Cuts the eighth square icon from a horizontal strip whose icon size equals the image
			// height. Any failure is swallowed, so avatarImage keeps its previous value.
			Image image = ResourceLoader.load("/mainpage32.png");
			int iconSize = image.getHeight();
			// 获取ARGB数据
			int[] rgb = new int[iconSize * iconSize];

			// 截取第8个图标
			int iconIndex = 7;
			image.getRGB(rgb, 0, iconSize, iconIndex * iconSize, 0, iconSize,
					iconSize);

			// 创建带透明度的图标
			avatarImage = Image.createRGBImage(rgb, iconSize, iconSize, true);

		} catch (Exception e) {
		}
	}

	protected final void onCreate() {
		avatarImage = null;
	}

	protected final void onKeyEvent(int keyCode) {
		// An open menu takes every key, so the soft keys below act only when it is closed.
		if (popupMenu.isOpen()) {
			popupMenu.handleKey(keyCode);
			return;
		}
		// The menu is rebuilt on each press and placed so that its bottom edge meets the top of
		// the footer.
		if (keyCode == Settings.getLeftSoftKey()) {
			popupMenu.clearItems();
			popupMenu.addItem(new Tag(Strings.get(347),
					701, this, 0));
			popupMenu.addItem(new Tag(Strings.get(348),
					702, this, 0));

			popupMenu.setPosition(footerRect.x, footerRect.y
					- popupMenu.getHeight());
			popupMenu.setOpen(true);
			return;
		}
		if (keyCode == Settings.getRightSoftKey()
				|| keyCode == Settings.getClearKey()) {
			reset();
			host.goBack();
		}
	}

	public final void onCommand(int commandId) {
		switch (commandId) {
		case 701:
			// mailId and foldId are copied first because reset() clears them.
			String mailIdbak = mailId;
			short foldIdbak = foldId;
			reset();
			host3.openUrl(Config.buildUrl((byte) 24, 4,
					"&mailId="
							+ mailIdbak
							+ "&foldId="
							+ foldIdbak), 1, false);
			break;
		case 702:
			reset();
			// Command 702 opens the same page type without mail parameters. Command 703 only
			// clears the page.
			host3.openUrl(Config.buildUrl((byte) 24, 4, null), 1, false);
			break;
		case 703:
			reset();
			break;

		}
	}

}
