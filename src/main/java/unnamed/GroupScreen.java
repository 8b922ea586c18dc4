/*
 * Hosts a row of tabs in a 51-pixel header and shows the selected tab's content underneath, with
 * the account avatar, status text, clock, battery and signal icons drawn in the header. Painting,
 * key presses and actions go to the selected tab, and left and right keys move the selection
 * through a scrolling window of at most five tabs. The same object receives engine callbacks: a
 * finished login swaps homeItem for host5's three contact tabs, and a failure or stop puts
 * homeItem back. It also drives a group's member list, whose menu commands arrive through
 * onCommand. Dialog confirmations return through onLeftSoftKey and are matched against ids taken
 * from Flags.nextId() when the class loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements several listener interfaces so the engine, dialogs and menus can call back into it;
 * the items inherited from ItemContainer are the header tabs.
 */
public final class GroupScreen extends ItemContainer implements ActionListener, ConnectionListener, ChatListener, ViewActions, ActivateListener {

	/**
	 * 在群聊页面显示最多几个群.
	 */
	private static int maxVisibleSlots;
	/**
	 * 群聊页面显示时间的宽度.
	 */
	private static int timeWidth;
	
	/**
	 * Pixel width of four wide characters in Fonts.font, measured in the static block; slotWidth
	 * and slotTextWidth are derived from it.
	 */
	private static final int titleCharsWidth;
	/**
	 * 头部tab的大小(宽度)
	 */
	private static int slotWidth;
	/**
	 * 头部tab的显示大小(文本宽度)
	 */
	private static int slotTextWidth;
	
	/**
	 * This id and the ones that follow get successive Flags.nextId() values in the static block,
	 * so compare against these fields rather than fixed numbers.
	 */
	public static final int OPEN_ID;

	public static final int CLOSE_ID;
	
	public static final int BACK_ID;
	
	public static final int EXIT_ID;	

	public static final int SEND_ID;

	/**
	 * Action of the version dialog opened by addEntry; onLeftSoftKey opens pendingMessage when it
	 * is confirmed.
	 */
	private static int EDIT_ID;

	/**
	 * Action of the confirmation shown for command 235; onLeftSoftKey then removes the selected
	 * member from currentGroup.
	 */
	private static int REMOVE_ID;

	public static final int REFRESH_ID;
	
	/**
	 * Action of the dialog opened by expand; onLeftSoftKey only hides the dialog for it.
	 */
	private static int INVITE_ID;
	
	/**
	 * Address saved by addEntry for the EDIT_ID action; it starts empty.
	 */
	private String pendingMessage;

	/**
	 * Text that setStatus uses for status 7.
	 */
	private static final String defaultStatus = Strings.get(372);
	
	/**
	 * One row of slotWidth - 2 colors from buildGradient; paint draws it just above the selected
	 * tab, and only after it has been built.
	 */
	private static int[] gradientColors;
	
	/**
	 * For slot scrolling.
	 */
	private int firstVisibleIndex;
	
	/**
	 * Owner that provides the canvas, engine, tabs, dialog, splash and message screen used by
	 * almost every method here.
	 */
	private MainScreen host5;

	/**
	 * The height of the font.
	 */
	private int fontHeight;
	/**
	 * 群聊页面内容区域宽度及高度.
	 */
	private int contentWidth,	contentHeight;
	/**
	 * 选中群组信息
	 */
	private RecentItem currentGroup;	
	/**
	 * Option menu passed to memberList; openGroup creates it and showMemberMenu rebuilds it in
	 * place.
	 */
	private MenuList2 menu;

	/**
	 * While true, key and action events are dropped; close checks it before reloadPending and
	 * clears it.
	 */
	public boolean busy;
	
	/**
	 * Checked by close only when busy is false; that branch sets homeItem.switchPending so a later
	 * start can bring the contact tabs back.
	 */
	public boolean reloadPending;
	
	/**
	 * The avatar image type.
	 */
	private byte avatarType;
	/**
	 * Stores the user avatar image.
	 */
	private Image avatarImage,	/**
	 * Processed copy of the avatar image, shown for signal level 20.
	 */
	avatarScaledImage;
	/**
	 * The current status text.
	 */
	private String statusText;
	
	/**
	 * Static, so the last account passed to setAvatar is shared by every instance.
	 */
	public static long accountUin;

	/**
	 * Popup menu set through setOverlay; painted over the content while visible and closed
	 * whenever the tab changes.
	 */
	private MenuList2 overlay;
	
	/**
	 * Hit areas of the header tabs, indexed by item index and rewritten on each paint; there are
	 * seven, so tab indexes have to stay below 7.
	 */
	private Rect[] slotBounds;

	/**
	 * Area of the 48-pixel title bar, filled in during paint.
	 */
	private Rect headerBounds;
	/**
	 * Member list screen created by openGroup; it stays null until a group has been opened.
	 */
	private PluginListScreen memberList;
	
	
	// Constructor	
	/**
	 * Creates the chat screen.
	 */
	public GroupScreen(MainCanvas2 parent, MainScreen host) {
		super(parent);
		this.firstVisibleIndex = 0;
		this.pendingMessage = "";
		this.fontHeight = Fonts.font.getHeight();
		Fonts.altFont.getHeight(); 
		this.busy = false;
		this.reloadPending = false;
		this.avatarType = (byte) 0;
		this.avatarImage = null;
		this.avatarScaledImage = null;
		this.statusText = null;
		this.overlay = null;
		// The seven hit rectangles are allocated once here and reused by every paint.
		this.slotBounds = new Rect[7];
		for (int i = 0; i < 7; i++) {
			this.slotBounds[i] = new Rect();
		}
		this.headerBounds = new Rect();
		this.host5 = host;
		// Needs the bounds already set by the super constructor to compute the content size.
		this.onBoundsChanged();
	}

	// Methods
	public void onBoundsChanged() {
		this.contentWidth = this.bounds.width;
		// 51 is the 48-pixel title bar plus the 3-pixel separator, the same offset paint
		// translates by, and the footer is taken off the bottom; e.g. a 240x320 screen with a
		// 30-pixel footer gives a 240x239 content area.
		this.contentHeight = (this.bounds.height - 51) - MainScreen.footerHeight;
	}
	
	/**
	 * Set the user avatar to the specified data.
	 * @param avatar_type the avatar type.
	 * @param avatar_img a byte array containing the binary image data.
	 * @param status The new status text to display.
	 */
	public void setAvatar(byte avatar_type, byte[] avatar_img, String status, long accountUin) {

		// Each break leaves the do/while(false) and skips the two resets after the try, so null
		// data or data of 4 bytes or fewer keeps the images already held; only an exception falls
		// through and clears both images.
		Image image;
		do {
			// check params
			if (avatar_img == null || avatar_img.length <= 4) {
				break;
			}
			// attempt to create the image
			try {
				// Frees memory before two image-sized allocations are made.
				System.gc();
				// Make our own copy of image data.
				byte[] imgdata = new byte[avatar_img.length];
				System.arraycopy(avatar_img, 0, imgdata, 0, imgdata.length);
				this.avatarImage =
					Image.createImage(imgdata, 0, imgdata.length);
				// avatarImage was decoded before filtering; when the encoded bytes can be filtered
				// directly, the second image is decoded from the filtered bytes.
				if(ImageUtil.canFilterBytes(imgdata)){
					ImageUtil.filterBytes(imgdata);
					image = Image.createImage(imgdata,0,imgdata.length);
					this.avatarScaledImage = image;
					break;
				}
				// Otherwise process the decoded pixels.
				int w = this.avatarImage.getWidth();
				int h = this.avatarImage.getHeight();
				int[] buf = new int[w*h];
				this.avatarImage.getRGB(buf, 0, w, 0, 0, w, h);
				ImageUtil.filterPixels(buf, w, h);
				image = Image.createRGBImage(buf, w, h, false);
				this.avatarScaledImage = image;
				break;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			this.avatarImage = null;
			this.avatarScaledImage = null;
		} while (false);
		// Type, status and account are stored whether or not an image could be built.
		this.avatarType = avatar_type;
		this.statusText = status;
		GroupScreen.accountUin = accountUin;
		this.host5.gameCanvas.requestRepaint();		
	}
	
	/**
	 * Update the container to match the device screen dimensions.
	 */
	public void updateBounds(boolean force) {
		super.updateBounds(force);
		// When the engine owns the selected tab it gets message 102 and the screen is repainted.
		if (this.host5.getEngine().owns(this.getSelectedItem())) {
			this.host5.getEngine().post(102, -1);	 
			this.host5.gameCanvas.requestRepaint();
		}
	}
	
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Lays out the selected tab again for the new size, so a tab has to be selected here.
		this.getSelectedItem().layout();
		this.host5.gameCanvas.requestRepaint();
	}
	
	/**
	 * Draws in layers: the selected tab's content below the header, then the header and tabs, then
	 * dimming around a modal popup, then the overlay or the soft-key bar, and last the global
	 * dialog.
	 */
	public void paint(Graphics graphics) {
		//draw content 
		Item item = this.getSelectedItem();
		if ( item != null)
		{
			// Content is drawn with its origin at y 51 and clipped to contentWidth by
			// contentHeight; the translation is undone before the header is drawn.
			graphics.translate(this.bounds.x, 51);			
			graphics.setClip(0, 0, this.contentWidth, this.contentHeight);
			item.paint(graphics);	
			graphics.translate(-this.bounds.x, -51);
			// Widens the clip to the whole screen again for the header.
			graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			
			// The header is left out only for a modal tab that has not asked for dimming.
			if ((item.hasDimRequest() && item.isModal()) || !item.isModal())			
			{
				Graphics g = graphics;
				GroupScreen self = this;
				
				//
				//draw title bar graph
				//
				g.setColor(MainScreen.theme.headerBackground);
				g.fillRect(0, 0, self.bounds.width, 48);
				/*
				 * header bound
				 */
				self.headerBounds.x = 0; 
				self.headerBounds.y = 0;
				self.headerBounds.width = self.bounds.width;
				self.headerBounds.height = 48;
				// A 13-pixel gradient band starting at y 1 covers the top of the title bar; the
				// lower 35 pixels get a flat color.
				ShapeDrawer.fillGradientBand(
					0, 1, self.bounds.width, 13, 
					MainScreen.theme.headerGradientStart,
					MainScreen.theme.headerGradientEnd,
					1, false, g);
				
				g.setColor(MainScreen.theme.headerLowerBackground);
				g.fillRect(0, 13, self.bounds.width, 35);

				/*
				 * draw user photo
				 */
				g.setColor(MainScreen.theme.avatarBorder);
				// A 41x41 frame at (3,3); the avatar or the default image is drawn inside it at
				// (4,4).
				g.drawRect(3, 3, 41, 41);				
				/*
				 * draw status signal graph
				 */
				short LevelOfSignal = PollTask2.buddyList.getProfileShort();
				if (self.avatarImage == null) {
					/* no photo, default photo */
					g.drawImage(
						ResourceLoader.load("/unknowface.png"), 4, 4, Graphics.TOP | Graphics.LEFT);
				} else {
					if (LevelOfSignal == 20) {
						g.drawImage(self.avatarScaledImage, 4, 4, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(self.avatarImage, 4, 4, Graphics.TOP | Graphics.LEFT);
					}
				}
				
				if (LevelOfSignal == 30) {
					ImageUtil.drawRegion(ResourceLoader.load("/sysico.png"),28, 28, 48, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
				} else if (LevelOfSignal == 40){
					ImageUtil.drawRegion(ResourceLoader.load("/sysico.png"),28, 28, 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
				}
		
				// Two small triangles at y 34-38 made of columns of 1, 3 and 5 pixels; the one at
				// x 50-52 points left and the one at the right edge points right.
				g.setColor(MainScreen.theme.arrowColor);						
				g.drawLine(50, 36, 50, 36);
				g.drawLine(51, 35, 51, 37);
				g.drawLine(52, 34, 52, 38);
				int xxxyy = self.bounds.width - 2 - 1;
				g.drawLine(xxxyy, 36, xxxyy, 36);
				g.drawLine(xxxyy-1, 35, xxxyy-1, 37);
				g.drawLine(xxxyy-2, 34, xxxyy-2, 38);
		
				// Draw the wireless connection status symbol.
				int indicatorxxx = self.bounds.width - 16 - 2;
				if (PlatformInfo.getPlatform() == 2) {
					indicatorxxx = indicatorxxx - 24;
				}
				// With both battery and status text, energy.png takes the indicator position and
				// the signal icon moves left by the image width plus 3.
				if (AppRuntime2.hasBattery() && AppRuntime2.hasStatusText()) {

					// 在最右边绘制电量
					g.drawImage(ResourceLoader.load("/energy.png"), indicatorxxx,
											(24 - ResourceLoader.load("/energy.png").getHeight()) / 2, Graphics.TOP
													| Graphics.LEFT);

					int batteryImgXx = indicatorxxx
													- (3 + ResourceLoader.load("/energy.png").getWidth());
					self.host5.drawSignalIcon(batteryImgXx, 4,
													Graphics.TOP | Graphics.LEFT, g);
				} else {
					self.host5.drawSignalIcon(indicatorxxx, 4, Graphics.TOP
											| Graphics.LEFT, g);
				}
		
				g.setColor(MainScreen.theme.headerTextColor);
				// draw time strings at the top bar.
				g.setFont(Fonts.font);
				// The clock is right-aligned (anchor 24 is TOP|RIGHT) 6 pixels left of the signal
				// icon in either layout and centered in the top 24 pixels.
				String time = ImageUtil.formatClock(System.currentTimeMillis());				
				if(AppRuntime2.hasBattery() && AppRuntime2.hasStatusText()){
					Fonts.drawString(time, indicatorxxx - 6 - 3 - ResourceLoader.load("/energy.png").getWidth(), (24 - self.fontHeight) / 2, 24, g);
				}else{
					Fonts.drawString(time, indicatorxxx - 6, (24 - self.fontHeight) / 2, 24, g);					
				}
				// display the status text
				String status = null;
				// Platform status text takes precedence over the text stored by setAvatar.
				if (AppRuntime2.hasStatusText()) {
					status = AppRuntime2.getStatusText();
				} else {
					status = self.statusText;
				}
				if (status != null && status.length() > 0) {
					int oldClipX = g.getClipX();
					int oldClipY = g.getClipY();
					int oldClipWidth = g.getClipWidth();
					int oldClipHeight= g.getClipHeight();
					// The clip ends where the clock begins, using timeWidth as the width of the
					// clock, so a long status is cut off instead of running under the clock.
					if (AppRuntime2.hasStatusText() && AppRuntime2.hasBattery()) {
						g.setClip(0, oldClipY, indicatorxxx - 6-timeWidth-3-ResourceLoader.load("/energy.png").getWidth(), oldClipHeight);
					}else {
						g.setClip(0, oldClipY, indicatorxxx - 6-timeWidth-3, oldClipHeight);
					}
					Fonts.drawString(status, 50, (24 - self.fontHeight) / 2, 20, g);				
					g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				}			

				// Draw the bottom border.
				g.setColor(MainScreen.theme.separatorColor);
				
				// The 3-pixel separator at y 48 completes the 51-pixel header that the content is
				// offset by.
				g.fillRect(
					0, 48, self.bounds.width, 3);
				
				//
				// draw Q slots.
				//
				int CurrentX = 55;
				
				// Width left for tabs after 55 on the left, 4 blank, 3 shadow and 1 more; width
				// 240 leaves 177.
				int paintableWidth = self.bounds.width
					
					- 55
					/* 留出4个像素的空白 */
					- 4
					/* 留出3的像素的阴影宽度 */
					- 3
					- 1;
				int slotCount = self.getCount();
				// The selected tab is slotWidth wide and every other tab is an 18-pixel icon;
				// interval spreads the gaps over paintableWidth. If slotWidth were 80 with five
				// tabs on width 240, interval is (177 - 80 - 72) / 4 = 6. With no tabs the loop
				// does not run, so the modulo below never divides by zero.
				int visibleSlots = Math.min(slotCount, GroupScreen.maxVisibleSlots);
				int interval = visibleSlots > 1? (paintableWidth - GroupScreen.slotWidth - (
					visibleSlots - 1) * 18) / (visibleSlots - 1) : 0;
				/* 获取起始索引 */
				for (int i = self.firstVisibleIndex; i < (visibleSlots +
					self.firstVisibleIndex); ++i) {
					// Indexes wrap modulo the count, so the visible run starts at
					// firstVisibleIndex and continues from index 0.
					int offset = i % slotCount;
					Item slot = null;
					if ((slot = self.getItem(offset)) == null) {
						continue;
					}
					// Only the selected tab gets the gradient box at y 25, the color row at y 24,
					// an icon and its title.
					if (offset == self.getSelectedIndex()) {
						int dc = MainScreen.theme.tabGradientStart;
						int color2 = MainScreen.theme.tabGradientEnd;
						ShapeDrawer.fillGradientBand(CurrentX, 25, GroupScreen.slotWidth, 23, dc, color2, 1, false, g);
						self.slotBounds[offset].x = CurrentX;
						self.slotBounds[offset].y = 25;
						self.slotBounds[offset].width = GroupScreen.slotWidth;
						self.slotBounds[offset].height = 23;
						if (GroupScreen.gradientColors != null) {
							g.drawRGB(
								GroupScreen.gradientColors, 0, GroupScreen.slotWidth - 2, CurrentX + 1, 24, GroupScreen.slotWidth - 2, 1, false);
						}
						IconDrawer.drawTabIcon(slot.type, false, CurrentX + 3, 27, Graphics.TOP | Graphics.LEFT, g);

						int oldClipX = g.getClipX();
						int oldClipY = g.getClipY();
						int oldClipWidth = g.getClipWidth();
						int oldClipHeight= g.getClipHeight();
	
						int imgWidth = 18;
						// The title starts after 3 pixels, the 18-pixel icon and 3 more;
						// slotTextWidth is slotWidth - 27, which leaves 3 pixels on the right, and
						// anchor 17 centers the text horizontally.
						int newClipX = CurrentX + 3 +imgWidth+3;
						int newClipWidth = GroupScreen.slotTextWidth;						
						g.setClip(newClipX, 0, newClipWidth, 48);
						g.setColor(MainScreen.theme.tabTextColor);
						Fonts.drawString(slot.getTitle(), newClipX + newClipWidth / 2, 24 + (24 - self.fontHeight) / 2, 17, g);
						g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

						CurrentX += interval + GroupScreen.slotWidth;
					} else {
						// An unselected tab's hit box starts half a step left of its icon and is
						// interval + 34 wide, from y 12 to 45; with interval 6 it spans 40 pixels
						// starting 12 left of the icon.
						self.slotBounds[offset].x = CurrentX - (interval + 18) / 2;
						self.slotBounds[offset].y = 12;
						self.slotBounds[offset].width = 18 + (interval + 18) - 2;
						self.slotBounds[offset].height = 33;
						IconDrawer.drawNetworkStatus(slot.type, MainScreen.theme.statusIconStyle, CurrentX, 27, Graphics.TOP | Graphics.LEFT, g);

						CurrentX += interval + 18;
					}
				} 			
			} 
			// Darkens everything outside the popup bounds, shifted down 51 into screen
			// coordinates, in four bands above, left, right and below; without popup bounds
			// everything above the footer is darkened. The request is cleared so it applies to
			// this paint only.
			if (item.isModal() && item.hasDimRequest())
			{
				Rect bound = null;
				if (item.getPopupBounds() != null) {
					bound = new Rect(item.getPopupBounds());
				}
				if (bound == null)
				{
					ShapeDrawer.dimArea(graphics, 0, 0, this.bounds.width, this.bounds.height - MainScreen.footerHeight);
				} else
				{
					bound.y += 51;
					/* 凸显显示分割区域 */
					ShapeDrawer.dimArea(graphics, 0, 0, this.bounds.width, bound.y);
					ShapeDrawer.dimArea(graphics, 0, bound.y, bound.x, bound.height);
					ShapeDrawer.dimArea(graphics, bound.x + bound.width, bound.y, this.bounds.width - bound.x - bound.width, bound.height);
					ShapeDrawer.dimArea(graphics, 0, bound.y + bound.height, this.bounds.width, (this.bounds.height - MainScreen.footerHeight - bound.y - bound.height));
				}
			
				item.setDimRequest(false);
			}
			// A visible overlay uses the plain soft-key bar, otherwise the bar with a hint is
			// drawn.
			if (this.overlay != null && this.overlay.isVisible())
			{
				this.overlay.paint(graphics);
				this.host5.drawInfoBar(false, item.getLeftCommand(), item.getRightCommand(), graphics);
			}
			else
			{
				this.host5.drawInfoBarWithHint(item.getLeftCommand(), item.getRightCommand(), graphics);
			}
		}				
		//draw bottom
		if (  this.host5.dialog != null && Flags.isActive()  )
		{
			this.host5.dialog.paint(super.bounds.y + super.bounds.height - MainScreen.footerHeight, graphics);
			this.host5.drawInfoBar(false, this.host5.dialog.getTitle(), this.host5.dialog.getHint(), graphics);
		}
	}
	
	/**
	 * This and the three paint methods below pass the call to the selected tab and do nothing when
	 * none is selected.
	 */
	public boolean isAnimating() {
		if (this.getSelectedItem() != null) {
			return this.getSelectedItem().isAnimating();
		}
		return false;
	}
	
	public void paintBorder(Graphics g) {
		if (this.getSelectedItem() != null) {
			this.getSelectedItem().paintBorder(g);
		}
	}
	
	public void paintContent(Graphics g) {
		if (this.getSelectedItem() != null) {
			this.getSelectedItem().paintContent(g);
		}
	}
	
	public void paintOverlay(Graphics g)
	{
		if (this.getSelectedItem() != null) {
			this.getSelectedItem().paintOverlay(g);
		}
	}
	
	/**
	 * Fills gradientColors from both ends: entry i is blendColor(m, n, i, half) and the mirrored
	 * entry from the right is blendColor(h, n, i, half). slotWidth is always even, so both halves
	 * meet exactly; e.g. slotWidth 76 gives 74 entries, 37 per side. Call this after the static
	 * block has set slotWidth.
	 */
	public static void buildGradient(int m, int n, int h) {
		GroupScreen.gradientColors = new int[slotWidth - 2];
		for (int i = 0; i < GroupScreen.gradientColors.length / 2; ++i) {
			int color = ShapeDrawer.blendColor(m, n, i, GroupScreen.gradientColors.length / 2);
			GroupScreen.gradientColors[i] = color;
			color = ShapeDrawer.blendColor(h, n, i, GroupScreen.gradientColors.length / 2);
			GroupScreen.gradientColors[GroupScreen.gradientColors.length - 1 - i] = color;
		}
	}

	/**
	 * Builds a menu with commands 1107, 53 and 301, opens a member list keyed by the group id and
	 * starts loading members; onItemsReady fills the list when they arrive.
	 */
	public final void openGroup(RecentItem group) {
		// 加载群成员截面
		this.menu = new MenuList2(host5.gameCanvas);
		this.menu.addItem(new Tag(Strings.get(595), 1107, this, 0));
		this.menu.addItem(new Tag(Strings.get(44), 53, this, 0));
		this.menu.addItem(new Tag(Strings.get(90), 301, this, 0));
		currentGroup = group;
		memberList = new PluginListScreen(this.host5, Strings.get(135), this.menu, new Vector());
		// onCommand reads this value back as the group id for commands 1107 and 1400.
		memberList.setTimestamp(group.getGroupId());
		// Paired with onConfirm(false) in onItemsReady once the members have arrived.
		memberList.onConfirm(true);
		this.host5.gameCanvas.showScreen(memberList, true);
		AppRuntime2.loadGroupMembers(group);
		this.host5.gameCanvas.requestRepaint();
	}
	
	/**
	 * Brings up the member info menu for the currently-selected member.
	 */
	public final void showMemberMenu(CacheRecord record) {
		if (this.menu == null) {
			this.menu = new MenuList2(host5.gameCanvas);
		}
		this.menu.clearItems();
		this.menu.addItem(new Tag(Strings.get(595), 1107, this, 0));
		this.menu.addItem(new Tag(Strings.get(44), 53, this, 0));
		long itf = record.getUin();
		// For the user's own uin only the first two entries remain, and the method returns without
		// repainting.
		if (AppRuntime2.getUin() == itf) {
			return;
		}
		// An open session offers command 1200; otherwise 301 and 1400 are offered, the latter with
		// flag 2 when blocking is not allowed.
		if (AppRuntime2.isSessionOpen(itf)) {
			this.menu.addItem(new Tag(Strings.get(634), 1200, this, 0));
		} else {
			this.menu.addItem(new Tag(Strings.get(90), 301, this, 0));
			this.menu.addItem(new Tag(Strings.get(662), 1400, this, AppRuntime2.isBlockAllowed() ? 0 : 2));
		}
		// Command 235 appears only when the user's uin equals currentGroup's timestamp.
		if (this.currentGroup != null && AppRuntime2.getUin() == this.currentGroup.getTimestamp()) {
			this.menu.addItem(new Tag(Strings.get(654), 235, this, 0));
		}
		this.host5.gameCanvas.requestRepaint();
	}
	
	/**
	 * Adds a tab to the end of the carousel; the first tab added becomes the selected one.
	 */
	public final void attachList(Item item) {
		this.addItem(item);
		if (this.getSelectedItem() == null) {
			this.selectItem(item);
		}
	}

	/**
	 * Selects the given tab (adding it at the end when it is not in the carousel yet).
	 */
	public final void showList(Item item) {
		// A false result from selectItem means the item is not in the carousel yet.
		if (!this.selectItem(item)) {
			this.addItem(item);
			this.selectItem(item);
		}
		this.onSelectionChanged();
	}

	/**
	 * Puts the home tab back at the engine's tab position (a tab already in the carousel is left
	 * where it is) and shows the engine's status text on it.
	 */
	public final void setSource(OptionsList home, String status) {
		// Clamps the engine's tab index into 0..count; e.g. index 5 with three tabs inserts at 3,
		// and -1 inserts at 0.
		int index = Math.min(Math.max(this.host5.getEngine().getTabIndex(), 0), this.getCount());
		this.insertItem(home, index);
		home.setStatusText(status == null ? "" : status);
	}

	/**
	 * After a tab switch the newly selected tab is laid out for the content area, a popup menu
	 * left open by the previous tab is hidden, and the screen is repainted.
	 */
	final void onSelectionChanged() {
		if (this.overlay != null) {
			this.overlay.setOpen(false);
		}
		Item item = this.getSelectedItem();
		if (item != null) {
			item.layout();
		}
		this.canvas.requestRepaint();
	}

	/**
	 * Checks run in a fixed order: busy drops the key, an active dialog takes it, a visible scroll
	 * label takes the soft keys, and only then does the selected tab or the tab switching see it.
	 */
	protected void onKeyEvent(int key) {

			int action = this.canvas.getGameAction(key);
			// Pass the key.
			if (this.busy){
				return;
			}
			if (Flags.isActive()) {
				this.host5.dialog.handleKey(key);
				return;
			}
			
			if (this.host5.scrollLabel.visible && (key == PlatformInfo.getLeftSoftKey()||key == PlatformInfo.getRightSoftKey())) {
				this.host5.scrollLabel.keyPressed(key);
				return;
			}

			Item item = this.getSelectedItem();
			/*
			 * Check for system keypresses.
			 */
			if (key == 48 && (item == null || !item.capturesKeys())){
				// Key code 48 is the 0 key; when the tab does not capture keys it advances the
				// theme by one.
				this.host5.setTheme(this.host5.getTheme() + 1);
				
				this.host5.onKey(key, false);
				return;
			}
			// Left and right switch tabs unless the tab captures keys; host5.onKey is called
			// first, then the selection moves and the new tab is laid out.
			if (action == Canvas.LEFT) {
			    if (item != null && item.capturesKeys()) {
			        item.handleKey(key);
			    } else {
    				this.host5.onKey(key, false);
    				this.selectPrevious();
    				this.onSelectionChanged();
			    }
			} else if (action == Canvas.RIGHT) {
			    if (item != null && item.capturesKeys()) {
			        item.handleKey(key);
			    } else {
    				this.host5.onKey(key, false);
    				this.selectNext();
    				this.onSelectionChanged();
			    }
			} else if (item != null) {
			    item.handleKey(key);
			}
			
			this.canvas.requestRepaint();	
	}
	
	protected void onAction(int action) {
			// Pass the event.	
			if (this.busy){
				return;
			}
			// Actions are ignored while busy or when no tab is selected.
			Item item = this.getSelectedItem();
			if (item != null) {
				item.handleAction(action);
			} 
	}
	
	/**
	 * Both sizes come from onBoundsChanged and describe the area below the header.
	 */
	public int getItemHeight() {
		return this.contentHeight;
	}

	public int getItemWidth() {
		return this.contentWidth;
	}

	public void onLeave() {
		this.host5.centerTab.refreshItemsWithTag(-6);		
			 this.host5.gameCanvas.requestRepaint();
	}

	/**
	 * A buddy came online: shows its name and number as a toast unless the splash is up.
	 */
	public void addRecent(CacheRecord source) {
		SplashScreen sp = this.host5.getSplash();
		if (sp.active) {
			return;
		}
		if(source.isLarge()){
			// Large records show the directory id and others the raw uin, appended to the display
			// name through string 139 as a 3000 ms toast.
			this.host5.showMessage(source.getDisplayName() + Strings.format(139,new String[]{String.valueOf(AppRuntime2.directory.getDisplayId(source.getUin()))}), 3000);
			return;
		}
		this.host5.showMessage(source.getDisplayName() + Strings.format(139,new String[]{""+source.getUin()}), 3000);
	}
	
	/**
	 * Reports a message from the engine. With success set it is only shown as a toast; otherwise
	 * the login failed and the home tab comes back with the message and reason.
	 */
	public void appendText(StringBuffer hints, boolean success, int reason) {
		// Only the failure path below changes any state.
		if (success) {
			this.host5.showMessage(hints.toString(), 3000);
			return;
		}
		// Remove the virtual conversation widgets.
		this.removeItem(this.host5.leftTab);
		this.removeItem(this.host5.centerTab);
		this.removeItem(this.host5.rightTab);
		this.host5.leftTab.onResumeTabs();
		this.host5.centerTab.onResumeTabs();
		this.host5.rightTab.onResumeTabs();
		this.busy = false;
		this.reloadPending = false;
		this.host5.homeItem.switchPending = false;
		RecordListScreen.resetPromptFlag();

		// Restore standard interface.
		this.insertItem(this.host5.homeItem, this.host5.getEngine().getTabIndex());
		this.selectItem(this.host5.homeItem);
		CameraCapture.release();
		this.host5.messageScreen.reset();
		this.host5.reconnecting = false;
		this.host5.getSplash().hide();
		if (this.overlay != null) {
			this.overlay.setOpen(false);
		}

		// The engine is set active before the layout is restored and the result is shown on
		// homeItem.
		this.host5.getEngine().setActive(true);
		this.host5.restoreLayout();
		this.host5.homeItem.showResult(hints.toString(), reason);
		this.host5.gameCanvas.showScreen(this, true);		
		System.gc();		
		this.host5.gameCanvas.requestRepaint();		
	}
	
	public void onIdle1() {
		this.host5.leftTab.refreshItemsWithTag(-4);
	}
	
	public void onPageDown() {
		this.host5.leftTab.refreshItemsWithTag(-5);
	}

	public void clearLists() {
		this.host5.centerTab.clear();
		this.host5.leftTab.clear();
	}
	
	/**
	 * Called by the engine once the login has finished.
	 */
	public void start() {
		// Runs only after close has set switchPending. The three tabs take the engine's tab
		// index and the next two, replacing homeItem, and centerTab becomes selected.
		if (this.host5.homeItem.switchPending) {
			this.host5.reconnecting = true;
			this.host5.centerTab.clear();
			this.host5.leftTab.clear();
			this.host5.rightTab.clear();
			this.removeItem(this.host5.homeItem);
			this.host5.homeItem.switchPending = false;
			this.insertItem(this.host5.leftTab, this.host5.getEngine().getTabIndex());
			this.insertItem(this.host5.centerTab, this.host5.getEngine().getTabIndex() + 1);
			this.insertItem(this.host5.rightTab, this.host5.getEngine().getTabIndex() + 2);
			this.showList(this.host5.centerTab);
			// The top screen is popped first; modes 0 and 2 then show this screen, and mode 2 also
			// resets itself to 0 and opens the pending item. Other modes show nothing new.
			this.host5.gameCanvas.popScreen();
			switch (this.host5.reloadMode) {
			case 0:
				 this.host5.gameCanvas.showScreen(this, true);
				break;
			case 2:
				 this.host5.gameCanvas.showScreen(this, true);
				
				this.host5.reloadMode = 0;
				this.host5.openPending();
				break;
			}
			// The timer receives the account uin before it starts.
			GameApp.timer.uin = AppRuntime2.getUin();
			GameApp.timer.start();
			this.host5.gameCanvas.requestRepaint();
		}
	}
	
	
	/**
	 * Indicate whether item can be sent right now.
	 */
	public boolean canSend(CacheRecord source,RequestBase rb) {
		// Busy state 1 with a 500 timeout is set on every call, as in handleMessage, trySend and
		// isSupported.
		this.host5.setBusyState(1);
		this.host5.setBusyTimeout(500);

		boolean shouldSend;
		// Type 5 always returns false and makes no sound.
		if(rb.type  == 5){
			shouldSend = false;
		}else{
			shouldSend = this.host5.messageScreen.onMessageAck(source,rb);		
			// A message not shown in the open chat is announced by sound and vibration.
			if (!shouldSend) {
				this.host5.playSound(0);
				this.host5.vibrateFeedback(500);
			}
		}
	
		this.host5.gameCanvas.requestRepaint();
		return shouldSend;
	}
	
	/**
	 * The recent contacts changed: the contact tabs are rebuilt when they are shown.
	 */
	public void showMenu() {
		// reconnecting is set by start and cleared by close, appendText, showMessage and
		// onReturn's callers of restoreLayout do not touch it.
		if (this.host5.reconnecting) {
			this.host5.leftTab.reloadList();
			this.host5.centerTab.reloadList();
			this.host5.rightTab.reloadList();
		}
		this.host5.gameCanvas.requestRepaint();
	}

	public void clearContactList() {
		this.host5.rightTab.clear();
		this.host5.rightTab.reloadList();
	}
	
	/**
	 * Fills the member list when it is open and a group is selected.
	 * @param offset unused
	 * @param list the members
	 */
	public void onItemsReady(int offset, Vector list) {
		// Needs memberList, which only openGroup creates; list is ignored while the list screen is
		// inactive.
		if (!this.memberList.isActive()) {
			return;
		}
		if (currentGroup!= null) {
			memberList.setItems(list);
			memberList.onConfirm(false);
		}
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void setStatusAt(short status, long timestamp) {
		this.host5.friendAdder.handleEvent(status, timestamp);
	}
	
	public void setItems(Vector list) {
		OptionsForm.showResults(list);
	}
	
	public boolean handleMessage(RecentItem recipient,RequestBase rb) {
		this.host5.setBusyState(1);
		this.host5.setBusyTimeout(500);
		this.host5.gameCanvas.requestRepaint();
		boolean shown = this.host5.messageScreen.onGroupMessageAck(recipient, rb);
		// A group set to 接收不提示 (state 0) gets neither sound nor vibration.
		if (!shown && recipient.getOnlineState() != 0) {
			this.host5.playSound(0);
			this.host5.vibrateFeedback(500);
		}
		return shown;
	}

	/**
	 * Dispatches the command ids from the Tags built in openGroup and showMemberMenu, plus 300,
	 * which closes the group.
	 */
	public void onCommand(int command) {
		if (command == 301) {
			ChatEntry ce;
			if ((ce = memberList.getSelectedItem()) == null) {
				return;
			}
			// Type 1 entries are refused with string 9 instead of being added.
			if (ce.getType() == 1) {
				this.memberList.showDialog(Strings.get(9));
				return;
			}
			this.host5.friendAdder.add(ce.getUin());
		} else if (command == 300) {
			AppRuntime2.closeGroup();
			this.memberList.close();
			currentGroup = null;
		} else if (command == 1107) {
			ChatEntry item = this.memberList.getSelectedItem();
			long orgId = this.memberList.getTimestamp();
			RecentItem group = AppRuntime2.getGroupInfo(orgId);
			// Member info needs the group's account id; 0, which is also used for an unknown
			// group, cancels the command.
			long gateways = group != null ? group.getAccountId() : 0;
			if (item == null || gateways == 0) {
				return;
			}
			this.host5.showMemberInfo(item.getUin(), gateways);
		} else if (command == 235) {
			// This only asks for confirmation; the REMOVE_ID action in onLeftSoftKey does the
			// removal.
			this.host5.showDialog(Strings.get(655), "确定", "取消", 2, GroupScreen.REMOVE_ID, this);
		} else if (command == 1200) {
			ChatEntry ci = this.memberList.getSelectedItem();
			if(ci != null){
				long uin = ci.getUin();

				ChatEntry item = PollTask2.getOrCreateRecord(uin);
				this.host5.messageScreen.addItem(item);
			}
		} else if (command == 53) {
			ChatEntry tag = this.memberList.getSelectedItem();
			if (tag != null) {
				this.host5.showContact(
					tag.getUin(), tag.getType());
			}
		} else if (command == 1400) {
			ChatEntry ce = this.memberList.getSelectedItem();
			long grpCode = this.memberList.getTimestamp();
			// Blocking goes ahead only with a selected member and when the group permits it; the
			// list's timer is started before the request.
			if (ce != null && AppRuntime2.canBlock(grpCode)) {
				memberList.startTimer();
				AppRuntime2.blockMember(grpCode, ce.getUin());
			}
		}
	}
	
	/**
	 * Called when the engine stops before it is ready: the contact tabs are replaced by the home
	 * tab again.
	 */
	public void close() {
			// busy takes precedence over reloadPending. Both branches restore homeItem, but only
			// the reloadPending branch sets switchPending, which lets a later start put
			// the tabs back.
			if(busy){
						// Hides the dialog, swaps the contact tabs for homeItem at the engine's
						// index and shows this screen.
						this.host5.dialog.hide();
						// Remove the virtual conversation widgets.
						this.removeItem(this.host5.leftTab);
						this.removeItem(this.host5.centerTab);
						this.removeItem(this.host5.rightTab);
						this.host5.leftTab.onResumeTabs();
						this.host5.centerTab.onResumeTabs();
						this.host5.rightTab.onResumeTabs();
						this.host5.messageScreen.reset();
			// Restore standard interface.
						this.host5.homeItem.switchPending = false;
						this.insertItem(this.host5.homeItem, this.host5.getEngine().getTabIndex());
						this.selectItem(this.host5.homeItem);
						this.host5.gameCanvas.showScreen(this, true);
				
						this.host5.reconnecting = false;
						busy = false;
		}else if(reloadPending) {
			long gname = AppRuntime2.getLoginUin();
			this.host5.dialog.hide();
			// Remove the virtual conversation widgets.
			this.removeItem(this.host5.leftTab);
			this.removeItem(this.host5.centerTab);
			this.removeItem(this.host5.rightTab);
			this.host5.leftTab.onResumeTabs();
			this.host5.centerTab.onResumeTabs();
			this.host5.rightTab.onResumeTabs();
			this.host5.reconnecting = false;
			this.host5.messageScreen.reset();
			// Restore standard interface.
			this.insertItem(this.host5.homeItem, this.host5.getEngine().getTabIndex());
			this.selectItem(this.host5.homeItem);
			// homeItem gets the login uin as text before switchPending is set.
			this.host5.homeItem.setAccount(String.valueOf(gname));
			this.host5.homeItem.switchPending = true;
			this.host5.gameCanvas.showScreen(this, true);
			reloadPending = false;
		}
			
		this.host5.gameCanvas.requestRepaint();		
		System.gc();		
	}
	
	/**
	 * Sets the busy indicator and returns false for every feature id, 9 included.
	 */
	public boolean isSupported(int featureId) {		
		this.host5.setBusyState(1);
		this.host5.setBusyTimeout(500);
		if (featureId == 9) {
			return false;
		}
		return false;
	}

	public void setStatus(short status) {
		String statusStr = "";
		// Status codes 0 to 7 map to fixed strings; any other code leaves the text empty. Only
		// status 1 also clears host5.suspended, which onSuspend sets.
		switch (status) {
		case 7:
			statusStr = GroupScreen.defaultStatus;
			break;
		case 2:
			statusStr = Strings.get(144);
			break;
		case 1:
			statusStr = Strings.get(140);
			this.host5.suspended = false;
			break;
		case 5:
			statusStr = Strings.get(146);
			break;
		case 3:
			statusStr = Strings.get(142);
			break;
		case 4:
			statusStr = Strings.get(143);
			break;
		case 6:
			statusStr = Strings.get(141);
			break;
		case 0:
			statusStr = Strings.get(145);
			break;
		}		
		this.host5.homeItem.setStatusText(statusStr);		
		this.host5.gameCanvas.requestRepaint();
	}

	public void onSuspend() {
		this.host5.suspended = true;
		this.host5.centerTab.clear();
		this.host5.gameCanvas.requestRepaint();
	}
	
	/**
	 * current is the selected tab's position in the visible run, counted modulo count; beyond
	 * paintCount - 2 the run scrolls by one. selectIndex recenters firstVisibleIndex on success,
	 * so the saved value is written back afterwards. Example: count 7, five visible, first 2,
	 * selected 6: position 4 > 3, so first becomes 3, tab 0 is selected and tabs 3, 4, 5, 6, 0 are
	 * shown.
	 */
	public boolean selectNext() {
		int slot = this.getCount();
		if (this.getSelectedIndex() < 0 ||
				this.getSelectedIndex() > slot - 1 ||
				slot == 0) {
			return false;
		}
		int paintCount = Math.min(this.getCount(), GroupScreen.maxVisibleSlots);
		boolean result;
		int current;
		if ((current = ((this.getSelectedIndex() - this.firstVisibleIndex + slot) % slot))
				> paintCount - 2) {
			int tmpFirstVisibleIndex = (this.firstVisibleIndex + 1) % slot;
			result = this.selectIndex((this.getSelectedIndex() + 1) % slot);
			this.firstVisibleIndex = tmpFirstVisibleIndex;
		} else {
			int tmpFirstVisibleIndex = this.firstVisibleIndex;
			result = this.selectIndex((this.getSelectedIndex() + 1) % slot);
			this.firstVisibleIndex = tmpFirstVisibleIndex;
		}
		return result;
	}

	/**
	 * When the selected tab is the first visible one, the selection and the window both move to
	 * the tab before it; otherwise only the selection steps back. Example: count 7, first 0,
	 * selected 0: tmp is 6, so tab 6 is selected and becomes the first visible tab.
	 */
	public boolean selectPrevious() {
		int count = this.getCount();
		if (this.getSelectedIndex() < 0 ||
				this.getSelectedIndex() > count - 1 ||
					count == 0) {
			return false;
		}
		boolean result;
		int offset;
		if ((offset = ((this.getSelectedIndex() - this.firstVisibleIndex + count) % count))
			<= 0) {
			int tmp = ((this.firstVisibleIndex + count - 1) % count);
			result = this.selectIndex(tmp);
			this.firstVisibleIndex = tmp;
		} else {
			int tmp = this.firstVisibleIndex;
			result = this.selectIndex(
				(this.getSelectedIndex() + -1 + count) % count);
			this.firstVisibleIndex = tmp;
		}
		return result;
	}
	
	/**
	 * On success the window centers on the new tab: first = (index + count - visible / 2) % count;
	 * e.g. index 1, count 7 and five visible gives 6. selectNext and selectPrevious overwrite this
	 * value afterwards.
	 */
	public boolean selectIndex(int index) {
		Item before = this.getSelectedItem();
		boolean success;
		if (success = super.selectIndex(index)) {
			int currentIndex = this.getSelectedIndex();
			int count = this.getCount();
			int visibleCount = Math.min(count, GroupScreen.maxVisibleSlots);
			this.firstVisibleIndex = (currentIndex + count - visibleCount / 2) % count;			
		}
		Item newSelection = this.getSelectedItem();
		// Leaving an engine tab for another tab activates the engine, moving between two engine
		// tabs deactivates it, and entering an engine tab from outside calls enterEngineView;
		// reselecting the same tab changes nothing.
		if (before != null && newSelection != null) {
			if(!before.equals(newSelection)){
				if (this.host5.getEngine().owns(before) && 
						!this.host5.getEngine().owns(newSelection)) {
					this.host5.getEngine().setActive(true);
				} else if(this.host5.getEngine().owns(before) && 
						this.host5.getEngine().owns(newSelection)){
					this.host5.getEngine().setActive(false);
				} else if(this.host5.getEngine().owns(newSelection) &&
						!this.host5.getEngine().owns(before)) {
					this.host5.enterEngineView();
				}
			}
		}
		return success;
	}
	
	public void refresh() {
		this.showMenu();
	}
	
	public void onConfirm(boolean opened) {
		// Shows string 190 for 5000 ms only when opened is true; the repaint always happens.
		if (opened) {
			this.host5.showMessage(Strings.get(190), 5000);
		}
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void clearMemberList() {
		this.host5.centerTab.clear();
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void onMenuRefresh() {
		this.host5.leftTab.refreshItemsWithTag(-8);
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void onRawMessage(
			byte msgType, byte status,String errorMsg, byte[] results) {
		Dialogs.handle(this.host5, msgType, status, errorMsg, results);
		this.host5.gameCanvas.requestRepaint();
	}
	
	/**
	 * Hides the dialog, scroll label, camera and splash and resets the engine; with no current
	 * screen it returns before the toast.
	 */
	public void onReturn() {
		if (Flags.isActive()) {
			this.host5.dialog.hide();
		}
		if (this.host5.scrollLabel.visible) {
			this.host5.scrollLabel.reset();
		}
		if (this.canvas.getCurrentScreen() != null &&
			this.canvas.getCurrentScreen() instanceof CameraCapture) {
			CameraCapture.close();
		}
			
		this.host5.getEngine().reset();
		RecordListScreen.resetPromptFlag();
		this.host5.getSplash().hide();
		Widget top = this.host5.gameCanvas.getCurrentScreen();
		if (top == null) {
			return;
		}
		CameraCapture.release();
		// While reconnecting, a top screen that is neither this screen nor engine-owned is
		// replaced by this screen with centerTab selected.
		if (this.host5.reconnecting) {
			if (!top.equals(this.host5.groupScreen)) {
				if (!this.host5.getEngine().owns(top)) {
					this.host5.restoreLayout();
					this.host5.gameCanvas.showScreen(
							this.host5.groupScreen, true);
					this.host5.groupScreen.selectItem(this.host5.centerTab);
				}
		}
		}
		this.host5.showMessage(Strings.get(432), 5000);
		this.host5.gameCanvas.requestRepaint();
		
	}

	/**
	 * Same teardown as appendText's failure path without the engine, splash and message screen
	 * steps; the message becomes homeItem's status only when error is false.
	 */
	public void showMessage(String message, boolean error) {	
		this.removeItem(this.host5.leftTab);
		this.removeItem(this.host5.centerTab);
		this.removeItem(this.host5.rightTab);
		this.host5.leftTab.onResumeTabs();
		this.host5.centerTab.onResumeTabs();
		this.host5.rightTab.onResumeTabs();
		this.busy = false;
		this.reloadPending = false;
		this.host5.homeItem.switchPending = false;
		this.insertItem(this.host5.homeItem, this.host5.getEngine().getTabIndex());
		this.selectItem(this.host5.homeItem);
		CameraCapture.release();
		this.host5.reconnecting = false;
		if( !error )
			this.host5.homeItem.setStatusText(message);
		this.host5.gameCanvas.showScreen(this, true);
	}
	
	public void reloadGroup() {
		// Reloads the avatar, status and account from AppRuntime2 through setAvatar.
		this.setAvatar(
				AppRuntime2.getAvatarType(), AppRuntime2.getAvatarBytes(), AppRuntime2.getStatusText(), 
				AppRuntime2.getUin());
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void onFire(Object sender) {
		this.onLeftSoftKey(sender);
	}

	public void onLeftSoftKey(Object sender) {
		// The action is read before the dialog is hidden and compared with the ids assigned in the
		// static block.
		int action = this.host5.dialog.getSelectedAction();
		this.host5.dialog.hide();
		if (action == EXIT_ID) {
			// The app is paused before host5 exits.
			GameApp.pause();
			this.host5.exit();
		} else if (action == BACK_ID) {
			this.host5.goBackScreen();
		}
		else if (action == EDIT_ID) {
			// pendingMessage is the address saved by addEntry; the platform opens it.
			this.host5.openUrl(this.pendingMessage, 0, false);
		}
		else if (action == REMOVE_ID) {
			// Needs a selected member and currentGroup; the array holds one uin, so the loop
			// removes it from the list and the message screen once after the request.
			int idx = 0;			
			ChatEntry target = this.memberList.getSelectedItem();
			long[] arr = {target.getUin()};
			long grpCode = this.currentGroup.getGroupId();
			AppRuntime2.removeMembers(grpCode, arr);
			for(;idx<arr.length;idx++){
				this.memberList.removeItemById(arr[idx]);
				this.host5.messageScreen.onMessageAcked(arr[idx]);
			}		
		} else if (action == INVITE_ID) {			
			this.host5.dialog.hide();
		}
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void onRightSoftKey(Object sender) {
		this.host5.dialog.hide();
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void onCleared() {
		// Posts message 100 with argument 0 to the engine.
		this.host5.getEngine().post(100, 0);
		this.host5.gameCanvas.requestRepaint();
	}
	
	public boolean trySend(CacheRecord recipient,RequestBase rb) {
		this.host5.setBusyState(1);
		this.host5.setBusyTimeout(500);
		return this.host5.messageScreen.onMessageFailed(recipient,rb);
	}
	
	public void onSelect(int index) {
		MessageScreen chats = this.host5.messageScreen;
		// Indexes outside 0..itemCount - 1 are ignored.
		if (index >= 0 && index < chats.getItemCount()) {
			chats.addItem(chats.getItems()[index]);
		}
		this.host5.gameCanvas.requestRepaint();
	}

	public void setOverlay(MenuList2 overlay) {
		this.overlay = overlay;
		if (this.overlay != null) {
			// Moves the overlay down 51 pixels from its current position into screen coordinates,
			// since paint draws it without translation; each call moves it again.
			this.overlay.setPosition(
					this.overlay.getBounds().x, 
			this.overlay.getBounds().y + 51);
		}
	}

	public void clearGroups() {
		this.host5.getSplash().hide();
		this.host5.gameCanvas.requestRepaint();
	}

	/**
	 * Mode flag sent by the server; only repaints.
	 */
	public void setMode(int page) {
		this.host5.gameCanvas.requestRepaint();
	}

	public void setStatusWithText(short status, long timestamp, String text) {
		this.host5.friendAdder.showInfo(status, timestamp, text);
		this.host5.gameCanvas.requestRepaint();
	}

	public void onExitApp() {
		((BrowserPage) this.host5.getEngine()).close();
		if (this.host5.scrollLabel.visible) {
			this.host5.scrollLabel.reset();
		}			
		if (this.canvas.getCurrentScreen() != null &&
			this.canvas.getCurrentScreen() instanceof CameraCapture) {
			CameraCapture.close();
		}
		
		RecordListScreen.resetPromptFlag();
		AppRuntime2.shutdown();
		this.host5.gameCanvas.requestRepaint();
	}
	
	public void showTip() {
		this.host5.showMessage(Strings.get(108), 3000);
		this.host5.gameCanvas.requestRepaint();
	}

	public void onIdleTick() {
		this.host5.gameCanvas.requestRepaint();
	}

	/**
	 * Offers a new client version: inviter is the client type, gate the running version and sum
	 * the newest version; msg is the download address and display the text shown.
	 */
	public void addEntry(String inviter, long gate, long sum, String display, String msg) {
		try {
			// Opens only for this client type, when gate equals the running version and sum is
			// newer; e.g. version 12, gate 12, sum 15 opens it. A version string that is not a
			// number throws and the catch drops it.
			if (AppRuntime2.clientType.equals(inviter) &&
				gate == Long.parseLong(AppRuntime2.clientVersion) &&
				gate < sum) {
				this.pendingMessage = msg;
				this.host5.dialog.open(
					display,
					"确定",
					"下一次",
					1,
					GroupScreen.EDIT_ID, this, true);
			}
		} catch (Exception e) {
		}
	}

	public void onGroupEvent(long groupNumber, long user, byte event) {
		RecentItem item = null;
		// Event 1, or any event for the user's own uin, closes that group's chat; for another user
		// the message screen is told through onMessageAcked.
		if (event == 1) {
			item = AppRuntime2.findGroup(groupNumber);
		} else if (user == AppRuntime2.getUin()) {
			item = AppRuntime2.findGroup(groupNumber);
		} else {
			this.host5.messageScreen.onMessageAcked(user);
		}
		if (item != null) {
			this.closeGroupChat(item);
		}
	}

	public void clearContactList2() {
		this.host5.rightTab.clear();
	}

	public void onMemberLeft(long timestamp, long user) {
		RecentItem item = AppRuntime2.findGroup(timestamp);
		if (item != null) {
			// The message is built but not shown.
			String removeMsg = "您已成功退出群：\n" + item.getName() + "(" + user + ")";
			this.showMenu();
		}
		// The chat is closed only when the group was found.
		if (item != null) {
			this.closeGroupChat(item);
		}
	}

	public void setOffset(long offset) {
		RecentItem item = AppRuntime2.findGroup(offset);
		// Marks the group found by this id with state 1, then clears and reloads rightTab.
		AppRuntime2.setGroupState(item, (byte) 1);
		this.clearContactList();
	}

	public void open(ChatEntry ce){
		// Closes the member list and leaves the message screen before the entry is opened.
		releaseResources();
		this.host5.messageScreen.addItem(ce);
	}

	public void flush() {
		this.host5.messageScreen.flushUnread();		
	}

	public void showText(String hintText) {
		this.host5.showMessage(hintText, 3000);
	}

	/**
	 * The account was signed in elsewhere: tells the user, who is now offline.
	 */
	public void expand() {
		releaseResources();
		// Dialog type 3 with INVITE_ID and an empty right label.
		this.host5.dialog.open(
			Strings.get(681), 
			Strings.get(0),
			"",
			3,
			GroupScreen.INVITE_ID, this, true);
	}

	/**
	 * Used by open and expand; closes the member list when one exists and leaves the message
	 * screen while it is visible.
	 */
	private void releaseResources() {
		if ( this.memberList != null)
		{
			this.memberList.close();
		}
		if (this.host5.messageScreen.isVisible()) {
			this.host5.messageScreen.leave();
		}
	}

	/**
	 * Closes the chat of a group the user is no longer in; the chat screen shows the next open
	 * chat, or goes back when none is left.
	 */
	private void closeGroupChat(RecentItem group) {
		MessageScreen chats = this.host5.messageScreen;
		chats.removeChat(group);
		if (chats.isVisible()) {
			chats.refreshAfterAction();
		}
		this.host5.gameCanvas.requestRepaint();
	}

	public ChatEntry create(long uin, int type) {
		// type is not used; the lookup always passes 10.
		return this.host5.messageScreen.findItem(uin, 10);
	}
    
	static
    {
		maxVisibleSlots = 5;
		// Width of "00:00", the space kept free for the clock when the status is clipped.
		timeWidth = Fonts.font.stringWidth("00:00");  
		/* 中文含4个字 */
		titleCharsWidth = Fonts.font.stringWidth("啊啊啊啊");   
		// Rounds (titleCharsWidth + 27) down to an even number; e.g. a title width of 50 gives 77
		// / 2 = 38, shifted to 76. slotTextWidth then takes the 27 back off for the icon and
		// margins, leaving 49.
		slotWidth = (titleCharsWidth+27) / 2 << 1;
		slotTextWidth = slotWidth - 9 - 18;
		// Popup action ids are taken from Flags.nextId() in this order when the class loads.
		// onAlertAction compares against them.
		OPEN_ID = Flags.nextId();
		CLOSE_ID = Flags.nextId();
		BACK_ID = Flags.nextId();
		EXIT_ID = Flags.nextId();
		SEND_ID = Flags.nextId();
		EDIT_ID = Flags.nextId();
		REMOVE_ID = Flags.nextId();
		REFRESH_ID = Flags.nextId();
		INVITE_ID = Flags.nextId();
    }
}
