/*
 * Provides a form for composing a post with a title, a category taken from a server-supplied list,
 * and a body that may hold smiley tags and up to five picture markers, each written as /pic
 * followed by one hex slot digit. paint draws the three fields from the rectangles in areas and
 * layers menus, the alert dialog and the loading view over them. onKeyEvent sends each key to
 * whichever of those layers is on top before it moves focus among the fields. Text is edited in
 * MIDP TextBox screens whose commands come back to commandAction, and pictures from the camera or
 * an album page go into slots of the shared Draft. Sending runs in steps: submitCheck validates,
 * uploadPicture sends stored pictures one at a time, a successful upload reply swaps the raw bytes
 * for the returned URL, and submitPost then posts a url-encoded form whose reply opens the new
 * topic or a retry dialog.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Keeps its own focus, scroll and request state, but reads and writes the post only through draft,
 * which it shares with the MainScreen host, so edits survive leaving and re-creating this screen.
 */
public final class ChatPostScreen extends Widget
        implements ActionListener, CommandListener, ActivateListener, DataListener, ScreenHost2 {
    /**
     * These ids tell callbacks apart. Dialog results and loadingView.code are compared against
     * them in paint, onCallback and onCancel.
     */
    private static final int ALERT_ID = Flags.nextId();
    private static final int SEND_ID = Flags.nextId();
    private static final int UPLOAD_ID = Flags.nextId();
    private static final int RETRY_ID = Flags.nextId();
    private static final int SUBMIT_OK_ID = Flags.nextId();
    private static final int DRAFT_SAVE_ID = Flags.nextId();
    private static final int BUSY_ID = Flags.nextId();
    private static final int CLEAR_ID = Flags.nextId();
    /**
     * H_PADDING is the margin right of the input fields, LABEL_GAP the space after the title
     * label, and RESERVED the height of the title and category rows.
     */
    private static final int H_PADDING = 2;
    private static final int LABEL_GAP = 4;
    private static final int RESERVED = 20;
    /**
     * Owning page that supplies the display, the alert dialog, the loading view and the http queue
     * used throughout.
     */
    private BrowserPage page;
    MainScreen theme;
    /**
     * Set when the album page is requested, and cleared when a picture comes back, on leaving, or
     * on submit; isUploading reports it.
     */
    private boolean uploading = false;
    private MenuList2 menu;
    private MenuList2 pictureMenu;
    Draft draft;
    private EmojiPicker smileyPicker;
    /**
     * 0 is the title field, 1 the category field and 2 the content box; the value also indexes
     * areas.
     */
    private int focusIndex = 0;
    /**
     * Whether keys act inside the focused field; on the category field it starts off, so up and
     * down move focus until fire turns it on.
     */
    private boolean editing = true;
    private Rect[] areas;
    /**
     * Category names from the tag reply, or the single default category once the wait for that
     * reply has timed out.
     */
    private String[] serverList;
    private int serverIndex = 0;
    /**
     * Counts paints while the category list is pending: 0 upward while waiting, -1 once the list
     * has arrived, -2 after falling back to the default.
     */
    private int idleTicks = 0;
    /**
     * Drawn and fed keys only while the category field is focused and editing is on.
     */
    private ListView smileyBar = new ListView(this);
    /**
     * Layout of the draft content into rows of text, smiley and picture items; its scroll state
     * drives both drawing and the up and down keys.
     */
    private TextLayout picturePanel;
    /**
     * Reused on each paint to build the picture counter label without a new buffer per frame.
     */
    private StringBuffer labelBuffer = new StringBuffer();
    private Command okCommand = new Command(Strings.get(0), Command.OK, 1);
    private Command backCommand = new Command(Strings.get(1), Command.BACK, 2);
    private Command checkCommand = new Command(Strings.get(33), Command.OK, 2);
    private Command insertCommand = new Command(Strings.get(38), Command.ITEM, 3);
    private Command lineBreakCommand = new Command(Strings.get(477), Command.ITEM, 3);
    private TextBox editor;
    /**
     * Ids returned by page.http.submit for the pending category, send and upload requests; -1
     * means none is pending, and onReply ignores a reply whose id no longer matches.
     */
    private int tagRequestId = -1;
    private int sendRequestId = -1;
    private int uploadRequestId = -1;
    /**
     * Slot of the picture being uploaded; the search for the next picture starts one slot after
     * it.
     */
    private int pendingPicIndex = -1;
    /**
     * Progress counters shown in the upload text and in the success message.
     */
    private int uploadedCount = 0;
    private int totalCount = 0;
    /**
     * Non-negative result code of a successful post, placed in the URL that opens the new topic.
     */
    private int bookId = 0;
    /**
     * Paints counted while the success dialog is open, reset to 0 when it opens.
     */
    private int waitTicks = 0;
    /**
     * URL the page showed before the album page was opened, so the back command can return there;
     * only the first one is kept.
     */
    private String pendingTarget = null;

    /**
     * Lays out the three field rectangles for the current bounds and must run before paint, which
     * reads areas. The fields start after the title label plus LABEL_GAP, and the content box
     * fills the height left above the footer and the 22 px counter row. For example, height 320
     * with a footer of 30 gives a content height of 320 - 30 - 22 - 84 = 184.
     */
    public final void onBoundsChanged() {
        int fieldLeft = LABEL_GAP + Fonts.body.stringWidth(Strings.get(233));
        areas = new Rect[3];
        areas[0] = new Rect(fieldLeft, 26, super.bounds.width - fieldLeft - H_PADDING, RESERVED);
        areas[1] = new Rect(fieldLeft, 55, super.bounds.width - fieldLeft - H_PADDING, RESERVED);
        areas[2] = new Rect(H_PADDING, 84, super.bounds.width - 4,
                super.bounds.height - MainScreen.footerHeight - 22 - 84);
        // The layout is 5 px narrower to leave room for the scroll bar drawn at the box's right
        // edge, and 4 px shorter for the inset border.
        picturePanel = new TextLayout(this, areas[2].width - 5, areas[2].height - 4);
    }

    /**
     * Creates the draft on the host only if none exists yet, so later screens on the same host
     * pick up the same one, then computes the layout from the initial bounds.
     */
    public ChatPostScreen(BrowserPage browserPage) {
        super(browserPage.display);
        page = browserPage;
        theme = browserPage.canvasHost;
        menu = new MenuList2(browserPage.display);
        pictureMenu = new MenuList2(browserPage.display, 1);
        if (theme.draft == null) {
            theme.draft = new Draft();
        }

        draft = theme.draft;
        smileyPicker = new EmojiPicker(1, theme);
        onBoundsChanged();
    }

    /**
     * Paints only the loading view, placed above the footer.
     */
    public final void paintContent(Graphics g) {
        page.loadingView.paint(super.bounds.height - MainScreen.footerHeight, g);
    }

    /**
     * The soft key labels start as the form defaults and are replaced when the category field is
     * being edited or the menu is open. The dialog and loading view draw their own labels over
     * these.
     */
    public final void paint(Graphics canvasG) {
        String leftLbl = Strings.get(30);
        String rightLbl = Strings.get(232);
        // While the category list is pending, each paint counts one tick. After 200 ticks with no
        // reply, the single default category from string 270 is used and counting stops at -2.
        if (idleTicks >= 0) {
            ++idleTicks;
            if (idleTicks >= 200) {
                idleTicks = -2;
                serverList = new String[]{Strings.get(270)};
                serverIndex = 0;
                draft.setBody(serverList[0]);
            }
        }

        // The form is redrawn when the menu is closed or some MenuList2 reports being shown.
        // clearAnyShown further down resets that report, so while the menu stays open, later
        // frames repaint only the menu and the info bar over the last image.
        if (!menu.isOpen() || MenuList2.isAnyShown()) {
            canvasG.setColor(MainScreen.colors.background);
            canvasG.fillRect(super.bounds.x, super.bounds.y, super.bounds.width,
                    super.bounds.height);
            theme.drawHeaderText(Strings.get(223), MainScreen.labelColor, canvasG);
            canvasG.setFont(Fonts.body);
            canvasG.setColor(MainScreen.colors.labelText);
            // Centers the labels in the 20 px rows; for example, a 14 px font gives an offset of
            // 3.
            int labelOffset = (areas[0].height - Fonts.body.getHeight()) / 2;
            Fonts.drawString(Strings.get(233), 2, areas[0].y + labelOffset, 20, canvasG);
            Fonts.drawString(Strings.get(234), 2, areas[1].y + labelOffset, 20, canvasG);
            // Builds the counter under the content box: a prefix, the value of draft.getCharCount,
            // then the stored size in whole kilobytes out of 100. For example, 23456 bytes shows
            // as 23/100K.
            labelBuffer.setLength(0);
            labelBuffer.append(Strings.get(235)).append(draft.getCharCount()).append("张图片(")
                    .append(draft.getByteSize() / 1000).append("/").append(100).append("K)");
            Fonts.drawString(labelBuffer.toString(), 2, areas[2].y + areas[2].height + 2, 20, canvasG);

            // Title field
            boolean titleFocused = focusIndex == 0;
            Rect titleArea = areas[0];
            int titleWidth = canvasG.getFont().stringWidth(draft.getTitle());
            String title = draft.getTitle();
            // The placeholder appears only when the title is empty and unfocused, so a focused
            // empty field shows as blank.
            if (!titleFocused && title.length() == 0) {
                title = Strings.get(236);
            }

            // Text wider than the box minus 8 px is drawn with the last flag false, and shorter
            // text with it true.
            if (titleWidth > titleArea.width - 8) {
                theme.drawTextBox(title, Fonts.body, titleArea.x, titleArea.y, titleArea.width,
                        titleArea.height, titleFocused, true, false, canvasG);
            } else {
                theme.drawTextBox(title, Fonts.body, titleArea.x, titleArea.y, titleArea.width,
                        titleArea.height, titleFocused, true, true, canvasG);
            }

            if (titleFocused) {
                MainScreen.drawFrameRect(titleArea.x, titleArea.y, titleArea.width, titleArea.height,
                        canvasG);
            }

            // Content area
            boolean contentFocused = focusIndex == 2;
            // The clip is saved here because the content box narrows it below, and the category
            // field drawn afterwards needs the full canvas.
            Rect savedClip = ImageUtil.saveClip(canvasG);
            if (contentFocused) {
                ShapeDrawer.drawInsetBox(areas[2].x, areas[2].y, areas[2].width, areas[2].height,
                        MainScreen.colors.activeFill, MainScreen.colors.activeEdge, canvasG);
                MainScreen.drawFrameRect(areas[2].x, areas[2].y, areas[2].width, areas[2].height,
                        canvasG);
            } else {
                ShapeDrawer.drawInsetBox(areas[2].x, areas[2].y, areas[2].width, areas[2].height,
                        MainScreen.colors.inactiveFill, MainScreen.colors.inactiveEdge, canvasG);
            }

            // Clips to the box, 2 px short of its bottom, so rows scrolled past the edge are cut
            // off.
            canvasG.setClip(areas[2].x, areas[2].y, areas[2].width, areas[2].height - 2);
            if (draft.getContent().length() != 0) {
                if (contentFocused) {
                    canvasG.setColor(MainScreen.colors.activeText);
                } else {
                    canvasG.setColor(MainScreen.colors.inactiveText);
                }

                TextLayout layout = picturePanel;
                int left = layout.owner.areas[2].x;
                // Shifts drawing up by the scrolled rows. For example, scrollRow 3 with a 16 px row
                // height moves the text up 48 px. Rows from scrollRow to scrollRow + visibleRows are
                // drawn, both ends included.
                int top = layout.owner.areas[2].y + 2 - layout.scrollRow * layout.rowHeight;

                // Only items whose row lies in the visible window are drawn; rows above scrollRow
                // are skipped even though their offsets would place them above the box.
                for (int index = 0; index < layout.lines.size(); ++index) {
                    ItemList item;
                    if ((item = (ItemList) layout.lines.elementAt(index)).row >= layout.scrollRow &&
                            item.row - layout.scrollRow <= layout.visibleRows) {
                        // Kind 0 is a text run in its own font, kind 1 a smiley index into
                        // EmojiPicker.emojiIndexes, and kind 2 a picture drawn as the fixed
                        // preview image.
                        if (item.kind == 0) {
                            String text = (String) item.value;
                            canvasG.setFont(item.font);
                            Fonts.drawString(text, left + item.offset.x, top + item.offset.y, 20,
                                    canvasG);
                        } else if (item.kind == 1) {
                            int emoji = ((Integer) item.value).intValue();
                            Emoticons.draw(EmojiPicker.emojiIndexes[emoji], left + item.offset.x,
                                    top + item.offset.y, canvasG);
                        } else if (item.kind == 2) {
                            canvasG.drawImage(ResourceLoader.load("/picpre.png"), left +
                                            item.offset.x, top + item.offset.y, 20);
                        }
                    }
                }

                // Scroll range is rowCount - visibleRows + 1 positions; for example, 10 rows with
                // 4 visible give 7 positions, from row 0 to row 6.
                theme.drawScrollBar(picturePanel.scrollRow,
                        picturePanel.rowCount - picturePanel.visibleRows + 1,
                        areas[2].x + areas[2].width - 5, areas[2].y, areas[2].height, canvasG);
            } else if (!contentFocused) {
                canvasG.setColor(MainScreen.colors.inactiveText);
                Fonts.drawString(Strings.get(238), areas[2].x + 2, areas[2].y + 2, 20, canvasG);
            }

            ImageUtil.setClip(savedClip, canvasG);

            // Category field
            boolean bodyFocused = focusIndex == 1;
            Rect bodyArea = areas[1];
            String body = draft.getBody();
            // An empty category shows the placeholder string 237, and the down arrow at the right
            // marks the field as a list.
            theme.drawTextBox(body.length() == 0 ? Strings.get(237) : body, Fonts.body, bodyArea.x,
                    bodyArea.y, bodyArea.width, bodyArea.height, bodyFocused, false, true, canvasG);
            MainScreen.drawArrowDown(bodyFocused, bodyArea.x + bodyArea.width - bodyArea.height,
                    bodyArea.y, bodyArea.height, bodyArea.height, canvasG);
            if (bodyFocused) {
                MainScreen.drawFrameRect(bodyArea.x, bodyArea.y, bodyArea.width, bodyArea.height,
                        canvasG);
            }

            // The category bar is drawn only while that field is being edited, above everything
            // painted before it.
            if (bodyFocused && editing) {
                smileyBar.paint(canvasG);
            }

            canvasG.setFont(Fonts.footer);
            if (editing) {
                // Only the category field changes the footer labels while editing; case 1 falls
                // into an empty default.
                switch (focusIndex) {
                    case 1:
                        leftLbl = Strings.get(176);
                        rightLbl = Strings.get(2);
                    default:
                }
            }

            MenuList2.clearAnyShown();
            if (menu.isOpen()) {
                ShapeDrawer.dimArea(canvasG, 0, 0, super.bounds.width,
                        super.bounds.height - MainScreen.footerHeight);
            }
        }

        // The menu is drawn after the dimmed form so it stays bright, and it takes over the soft
        // key labels.
        if (menu.isOpen()) {
            menu.paintAt(0, super.bounds.height - MainScreen.footerHeight - menu.getHeight(),
                    canvasG);
            leftLbl = Strings.get(176);
            rightLbl = Strings.get(191);
        }

        theme.drawInfoBar(false, leftLbl, rightLbl, canvasG);
        // An open dialog returns early, so the loading view is not painted over it on the same
        // frame.
        if (Flags.isDialogOpen()) {
            String dialogLeft = page.alertDialog.getTitle();
            String dialogRight = page.alertDialog.getHint();
            page.alertDialog.paint(super.bounds.height - MainScreen.footerHeight, canvasG);
            if (page.alertDialog.getResult() == SUBMIT_OK_ID) {
                // After 51 paints of the success dialog, the screen navigates to the topic just as
                // confirming the dialog does, but passes 7 instead of 4 as the second buildUrl
                // argument.
                ++waitTicks;
                // Leave for the posted topic on its own after a short wait
                if (waitTicks > 50) {
                    page.alertDialog.hide();
                    super.host.goBack();
                    String topicUrl = AppConfig.buildUrl((byte) 21, 7, "&B_UID=" +
                            PollTask2.getLoginUin() + "&bId=" + bookId);
                    page.submit(topicUrl);
                }
            }

            theme.drawInfoBar(false, dialogLeft, dialogRight, canvasG);
            return;
        }

        // The loading view covers the form while an upload or the post is in flight, and its
        // labels replace the footer.
        if (page.loadingView.visible) {
            String loadingLeft = page.loadingView.getPrimaryText();
            String loadingRight = page.loadingView.getSecondaryText();
            page.loadingView.paint(super.bounds.height - MainScreen.footerHeight, canvasG);
            theme.drawInfoBar(false, loadingLeft, loadingRight, canvasG);
        }
    }

    /**
     * Keys go to the top layer first: an open dialog, the loading view, the picture submenu, then
     * the main menu. Only when none is active do soft keys and navigation act on the form. Game
     * actions 1, 6 and 8 are the MIDP Canvas UP, DOWN and FIRE.
     */
    protected final void onKeyEvent(int key) {
        int appAct = super.host.getGameAction(key);
        if (Flags.isDialogOpen()) {
            page.alertDialog.handleKey(key);
        } else if (page.loadingView.visible) {
            page.loadingView.keyPressed(key);
        } else if (pictureMenu.isOpen()) {
            pictureMenu.handleKey(key);
        } else if (menu.isOpen()) {
            menu.handleKey(key);
        } else if (key == PlatformInfo.getLeftSoftKey()) {
            // While the category field is being edited, the left soft key acts as FIRE (8) on the
            // category bar instead of opening the menu.
            if (focusIndex == 1 && editing) {
                smileyBar.handleKey(8);
            } else {

                // The menu is rebuilt on each press for the focused field: title gets 11052,
                // content gets 11020, 11021, 11027 when paste is enabled, 11026 and 11024, and
                // category gets 11040. Every field gets 11038 and 11039.
                menu.clearItems();
                if (focusIndex == 0 && editing) {
                    menu.addItem(new Tag(Strings.get(244), 11052, this, 0));
                }

                if (focusIndex == 2 && editing) {
                    menu.addItem(new Tag(Strings.get(38), 11020, this, 0));
                    menu.addItem(new Tag(Strings.get(245), 11021, this, 1));

                    if (PasteHelper.isEnabled()) {
                        menu.addItem(new Tag(Strings.get(33), 11027, this, 0));
                    }

                    menu.addItem(new Tag(Strings.get(246), 11026, this, 0));
                    menu.addItem(new Tag(Strings.get(247), 11024, this, 0));
                }

                if (focusIndex == 1) {
                    menu.addItem(new Tag(Strings.get(248), 11040, this, 0));
                }

                menu.addItem(new Tag(Strings.get(114), 11038, this, 1));
                menu.addItem(new Tag(Strings.get(1), 11039, this, 0));
                menu.setOpen(true);
            }
        } else if (key == PlatformInfo.getRightSoftKey()) {
            // The right soft key submits, except while the category field is being edited, where
            // it only leaves editing.
            if (focusIndex != 1 || !editing) {
                submitCheck();
                uploading = false;
            } else {
                editing = false;
            }
        } else if (key == PlatformInfo.getClearKey()) {
            // Clear leaves category editing; elsewhere it runs the back command 11039.
            if (focusIndex == 1 && editing) {
                editing = false;
            } else {
                onCommand(11039);
            }
        } else if (key == PlatformInfo.getBackKey()) {
            // The back key deletes from the focused field, and does nothing while editing is off.
            if (!editing) {
                return;
            }

            String text;
            if (focusIndex == 0) {
                if ((text = draft.getTitle()).length() > 0) {
                    draft.setTitle(text.substring(0, text.length() - 1));
                }

            } else if (focusIndex == 2 && (text = draft.getContent()).length() > 0) {
                // Delete a whole smiley tag or picture marker at once
                String lastToken = null;

                // A smiley tag at the end is removed whole, then a picture marker /pic0 to /pic4,
                // each five characters. For example, "hi/pic3" becomes "hi", and only otherwise is
                // one character removed.
                int i;
                for (i = 0; i < EmojiPicker.emojiTags.length; ++i) {
                    if (text.endsWith(EmojiPicker.emojiTags[i])) {
                        lastToken = EmojiPicker.emojiTags[i];
                        break;
                    }
                }

                if (lastToken == null) {
                    for (i = 0; i < 5; ++i) {
                        String marker;
                        if (text.endsWith(marker = new StringBuffer().append("/pic")
                                .append(Integer.toHexString(i)).toString())) {
                            lastToken = marker;
                            break;
                        }
                    }
                }

                if (lastToken != null) {
                    draft.setContent(text.substring(0, text.length() - lastToken.length()));
                } else {
                    draft.setContent(text.substring(0, text.length() - 1));
                }

                // Runs after every content deletion so a slot whose marker was just removed has
                // its stored picture released.
                rebuildPictureRefs();
            }
        } else if (MainCanvas2.isDialKey(key)) {
            // Dial keys open the title box or the content editor, so typing starts at once; the
            // category field ignores them.
            if (focusIndex == 0) {
                openTextEditor();
            } else if (focusIndex == 2 && editing) {
                openEditor();
            }
        } else if (appAct == 1) {
            if (editing) {
                switch (focusIndex) {
                    case 0:
                        // Up from the title wraps to the content box while still editing.
                        focusIndex = areas.length - 1;
                        return;
                    case 1:
                        smileyBar.handleKey(appAct);
                        return;
                    case 2:
                        // Up first scrolls the content one row at a time and leaves the box only
                        // from row 0.
                        if (picturePanel.scrollRow > 0) {
                            --picturePanel.scrollRow;
                            return;
                        }

                        // Switches editing off and handles the key again; the second pass takes
                        // the non-editing branch and moves focus to the category field, then the
                        // fall-through to default returns.
                        editing = false;
                        onKeyEvent(key);
                    default:
                        return;
                }
            }

            // Without editing, focus moves up and wraps from the title to the last area.
            if (focusIndex > 0) {
                --focusIndex;
            } else {
                focusIndex = areas.length - 1;
            }

            // The category field is entered with editing off; the title and content fields are
            // entered with it on.
            if (focusIndex != 1) {
                editing = true;
            }
        } else if (appAct == 6) {
            if (editing) {
                switch (focusIndex) {
                    case 0:
                        // Down from the title lands on the category field with editing off, so a
                        // second down moves on to the content box.
                        editing = false;
                        focusIndex = 1;
                        return;
                    case 1:
                        smileyBar.handleKey(appAct);
                        return;
                    case 2:
                        // Down scrolls until the last row is visible; for example, 10 rows with 4
                        // visible stop at scrollRow 6.
                        if (picturePanel.scrollRow + picturePanel.visibleRows < picturePanel.rowCount) {
                            ++picturePanel.scrollRow;
                            return;
                        }

                        editing = false;
                        onKeyEvent(key);
                    default:
                        return;
                }
            }

            if (focusIndex < areas.length - 1) {
                ++focusIndex;
            } else {
                focusIndex = 0;
            }

            if (focusIndex != 1) {
                editing = true;
            }
        } else if (appAct == 8) {
            if (editing) {
                if (focusIndex == 0) {
                    openTextEditor();
                } else if (focusIndex == 1) {
                    smileyBar.handleKey(appAct);
                } else if (focusIndex == 2) {
                    openEditor();
                }
            } else {
                editing = true;
                if (focusIndex == 1) {
                    smileyBar.layout();
                }
            }
        }
    }

    /**
     * Dispatches menu command ids; ids not handled, and the cases that break, return without
     * effect.
     */
    public final void onCommand(int cmdId) {
        switch (cmdId) {
            case 11020:
                smileyPicker.show(false, (TextBox) null, this);
                return;
            // The inner switch always matches 11021, adds the album item and, when capture is
            // supported, the camera item, then falls into default to attach the submenu.
            case 11021:
                pictureMenu.clearItems();
                switch (cmdId) {
                    case 11021:
                        pictureMenu.addItem(new Tag(Strings.get(249), 11031, this, 0));
                        if (PlatformInfo.supportsVideoCapture()) {
                            pictureMenu.addItem(new Tag(Strings.get(225), 11030, this, 0));
                        }
                    default:
                        menu.attachSubMenu(pictureMenu, cmdId);
                        return;
                }
            // Opens a confirm dialog with DRAFT_SAVE_ID; confirming it in onLeftSoftKey calls
            // draft.clearAll.
            case 11024:
                page.countUse(11024);
                page.alertDialog.open(1, DRAFT_SAVE_ID, this);
                page.alertDialog.setText(Strings.get(242));
                page.alertDialog.setTitle(Strings.get(0));
                page.alertDialog.setHint(Strings.get(2));
                return;
            // Opens the clear dialog; both soft keys in onLeftSoftKey and onRightSoftKey then
            // empty the content.
            case 11026:
                page.countUse(11026);
                page.alertDialog.open(2, CLEAR_ID, this);
                page.alertDialog.setText(Strings.get(239));
                page.alertDialog.setTitle(Strings.get(240));
                page.alertDialog.setHint(Strings.get(241));
                return;
            case 11027:
                // Pasted text is appended only if the total stays within 1000 characters; for
                // example, 990 plus 20 gives 1010 and shows an alert instead. With no pending
                // text, nothing changes.
                String pasted;
                if ((pasted = PasteHelper.getPendingText()) != null) {
                    if (draft.getContent().length() + pasted.length() > 1000) {
                        page.alertDialog.open(3, ALERT_ID, this);
                        page.alertDialog.setHint(Strings.get(1));
                        page.alertDialog.setText(
                                Strings.get(256, new String[]{String.valueOf(1000)}));
                    } else {
                        draft.setContent(draft.getContent() + pasted);
                        rebuildPictureRefs();
                    }

                    return;
                }
                break;
            case 11030:
                page.countUse(11030);
                Runtime runtime;
                // freeMemory / 1000 below 200 means under about 200000 bytes free; for example,
                // 150000 gives 150 and shows the memory alert instead of the camera.
                if ((runtime = Runtime.getRuntime()).freeMemory() / 1000L < 200L) {
                    page.alertDialog.open(3, ALERT_ID, this);
                    page.alertDialog.setText(Strings.get(216));
                    page.alertDialog.setHint(Strings.get(1));
                } else if (PlatformInfo.supportsVideoCapture()) {
                    CameraCapture.show(theme, (String) null, Strings.get(243), Strings.get(217),
                            this);
                } else {
                    page.alertDialog.open(3, BUSY_ID, this);
                    page.alertDialog.setText(Strings.get(218));
                    page.alertDialog.setHint(Strings.get(0));
                }

                return;
            case 11031:
                page.countUse(11031);
                // Only the first URL is remembered, so repeated album trips still return to the
                // page shown before the first one.
                if (pendingTarget == null) {
                    pendingTarget = page.getCurrentUrl();
                }

                String pickUrl = AppConfig.buildUrl((byte) 12, 4, "&B_UID=" +
                        PollTask2.getLoginUin() + "&img=");
                page.submit(pickUrl);
                // The picture comes back later through onPictureChosen, which clears this flag.
                uploading = true;
                return;
            case 11038:
                page.canvasHost.showMenu(pictureMenu, 1036, true);
                pictureMenu.setOpen(true);
                menu.attachSubMenu(pictureMenu, cmdId);
                return;
            case 11039:
                // Goes back and, when an album trip replaced the page, reloads the remembered URL
                // unless the page is already there, then forgets it.
                if (pendingTarget == null) {
                    super.host.goBack();
                } else {
                    super.host.goBack();
                    if (!pendingTarget.equals(page.getCurrentUrl())) {
                        page.submit(pendingTarget);
                    }

                    pendingTarget = null;
                }

                if (uploading) {
                    uploading = false;
                }
                break;
            case 11040:
                // Refreshes the category list only when no category request is pending. The body
                // is cleared, and idleTicks 0 restarts the fallback counter in paint.
                if (tagRequestId == -1) {
                    HttpRequest request;
                    if ((request = newRequest(
                            AppConfig.buildUrl((byte) 10, 4, (String) null))) != null) {
                        tagRequestId = page.http.submit(request);
                    }

                    draft.setBody((String) null);
                    idleTicks = 0;
                    return;
                }
                break;
            case 11052:
                // Clears only the title; content and pictures are kept.
                draft.setTitle("");
                return;
            default:
                return;
        }
    }

    /**
     * Requests the category list only while idleTicks is 0, before any list has arrived or the
     * fallback has run. Focus then returns to the title field with editing on.
     */
    public final void onShown() {
        if (idleTicks == 0) {
            HttpRequest request;
            if ((request = newRequest(AppConfig.buildUrl((byte) 10, -1, (String) null))) != null) {
                tagRequestId = page.http.submit(request);
            }
        }

        focusIndex = 0;
        editing = true;
        super.host.showScreen(this, true);
    }

    /**
     * Empties the draft, then relays out and resyncs picture slots with the now empty content.
     */
    public final void onRefresh() {
        draft.clear();
        rebuildPictureRefs();
    }

    /**
     * Opens the title box with a 20 character limit; OK in commandAction stores it there because
     * focusIndex is still 0.
     */
    private void openTextEditor() {
        TextBox titleBox;
        (titleBox = new TextBox(Strings.get(250), draft.getTitle(), 20, 0)).addCommand(okCommand);
        titleBox.addCommand(backCommand);
        titleBox.setCommandListener(this);
        super.host.showDisplayable(titleBox, true);
    }

    /**
     * Handles commands from the title box and the content editor. Which field OK writes back to
     * depends on focusIndex, so focus must stay unchanged while a box is shown.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand)) {
            super.host.goBack();
        } else if (command.equals(okCommand)) {
            if (focusIndex == 0) {
                draft.setTitle(((TextBox) displayable).getString());
                super.host.goBack();
            } else if (focusIndex == 2) {
                draft.setContent(editor.getString());
                rebuildPictureRefs();
                super.host.goBack();
            }
        } else if (command.equals(insertCommand)) {
            smileyPicker.show(true, editor, this);
        } else if (command.equals(lineBreakCommand)) {
            String text;
            // The line break tag is appended only within the 1000 character limit of the editor.
            if ((text = editor.getString() + "[br/]").length() > 1000) {
                Alert alert = new Alert(Strings.get(259), Strings.get(605,
                        new String[]{String.valueOf(1000)}), null, AlertType.ERROR);
                super.host.showAlert(alert);
            } else {
                editor.setString(text);
            }
        } else if (command.equals(checkCommand)) {
            // A -1 result from pasting into the editor shows an error alert; other results leave
            // the editor as PasteHelper set it.
            if (PasteHelper.pasteIntoBox(editor) == -1) {
                page.display.showAlert(
                        new Alert(Strings.get(16), Strings.get(251), null, AlertType.ERROR));
            }
        }
    }

    /**
     * The album result string is stored with flag byte 1, the same flag buildBody reads as an
     * uploaded image URL.
     */
    public final void onPictureChosen(String s) {
        uploading = false;
        handlePictureResult(draft.storeBytes(s.getBytes(), (byte) 1));
    }

    /**
     * A non-negative slot appends its marker. The negative codes -1, -2 and -3 each show their own
     * alert, -3 naming the limit of 5 pictures, and any other negative value shows nothing.
     */
    private void handlePictureResult(int slot) {
        if (slot >= 0) {
            String content;
            // For example, content "ab" with slot 2 becomes "ab/pic2". When that would pass 1000
            // characters the marker is left out, and the rebuild below then sees no marker for
            // that slot.
            if ((content = draft.getContent() + "/pic" + Integer.toHexString(slot)).length() > 1000) {
                page.alertDialog.open(3, ALERT_ID, this);
                page.alertDialog.setHint(Strings.get(1));
                page.alertDialog.setText(Strings.get(254, new String[]{String.valueOf(1000)}));
            } else {
                draft.setContent(content);
            }

            rebuildPictureRefs();
        } else if (slot == -1) {
            page.alertDialog.open(3, ALERT_ID, this);
            page.alertDialog.setHint(Strings.get(1));
            page.alertDialog.setText(Strings.get(252));
        } else if (slot == -2) {
            page.alertDialog.open(3, ALERT_ID, this);
            page.alertDialog.setHint(Strings.get(1));
            page.alertDialog.setText(Strings.get(253));
        } else if (slot == -3) {
            page.alertDialog.open(3, ALERT_ID, this);
            page.alertDialog.setHint(Strings.get(1));
            page.alertDialog.setText(Strings.get(257, new String[]{String.valueOf(5)}));
        }
    }

    // Drops stored pictures no longer referenced in the text and markers whose picture is gone
    private void rebuildPictureRefs() {
        (picturePanel).layoutAll();
        // Scrolls to the bottom so the newest text is visible; for example, 12 rows with 5 visible
        // give scrollRow 7, and fewer rows than visible give 0.
        picturePanel.scrollRow = Math.max(picturePanel.rowCount - picturePanel.visibleRows, 0);
        // One flag per picture slot, set from every kind 2 item the layout found in range 0 to 4.
        boolean[] referenced = new boolean[5];
        Enumeration items = picturePanel.lines.elements();

        while (items.hasMoreElements()) {
            ItemList item;
            int picIndex;
            if ((item = (ItemList) items.nextElement()).kind == 2 &&
                    (picIndex = ((Integer) item.value).intValue()) >= 0 && picIndex < 5) {
                referenced[picIndex] = true;
            }
        }

        StringBuffer content = new StringBuffer(draft.getContent());

        for (int i = 0; i < referenced.length; ++i) {
            // A slot with no marker in the content has its stored picture removed.
            if (!referenced[i]) {
                draft.removeImage(i);
            } else if (draft.getImage(i) == null) {
                // A marker whose slot holds no picture is deleted at each occurrence. The marker
                // is always five characters here, because slots 0 to 4 need one hex digit.
                String marker = new StringBuffer().append("/pic")
                        .append(Integer.toHexString(i)).toString();

                int indexOf;
                for (String text = content.toString(); (indexOf = text.indexOf(marker)) !=
                        -1; text = content.toString()) {
                    content.delete(indexOf, indexOf + 5);
                }
            }
        }

        // The cleaned content is written back and laid out again, since removed markers change the
        // rows.
        draft.setContent(content.toString());
        TextLayout.relayout(picturePanel);
    }

    /**
     * Creates the content editor once, with a 1000 character limit, and reuses it. The paste
     * command is removed and re-added on each open to follow PasteHelper.isEnabled, and the text
     * is reloaded from the draft each time.
     */
    private void openEditor() {
        if (editor == null) {
            (editor = new TextBox(Strings.get(258), draft.getContent(), 1000, 0)).addCommand
                    (insertCommand);
            editor.addCommand(lineBreakCommand);
            editor.addCommand(okCommand);
            editor.addCommand(backCommand);
            editor.setCommandListener(this);
        }

        editor.removeCommand(checkCommand);
        if (PasteHelper.isEnabled()) {
            editor.addCommand(checkCommand);
        }

        editor.setString(draft.getContent());
        page.display.showDisplayable(editor, true);
    }

    /**
     * Confirm path shared by the camera, the smiley picker and the alert dialog; onFire and
     * onConfirm also end here.
     */
    public final void onLeftSoftKey(Object obj) {
        if (obj instanceof CameraCapture) {
            // Camera bytes are stored with flag byte 0, unlike album results, and the capture is
            // closed before the slot result is handled.
            byte[] captured = CameraCapture.getImageData();
            int slot = draft.storeBytes(captured, (byte) 0);
            CameraCapture.close();
            handlePictureResult(slot);
        } else if (obj.equals(smileyPicker)) {
            page.countUse(11020);
            // When the picker is not showing, the tag goes straight into the draft content under
            // the 1000 character limit, then the layout is rebuilt.
            if (!smileyPicker.isShowing()) {
                String tag = EmojiPicker.emojiTags[smileyPicker.getSelected()];
                if (draft.getContent().length() + tag.length() > 1000) {
                    page.alertDialog.open(3, ALERT_ID, this);
                    page.alertDialog.setHint(Strings.get(1));
                    page.alertDialog.setText(
                            Strings.get(255, new String[]{String.valueOf(1000)}));
                } else {
                    draft.setContent(draft.getContent() + tag);
                }

                rebuildPictureRefs();
                smileyPicker.hide();
            } else {
                // Otherwise the tag goes into the open editor's text, which is written to the
                // draft only when OK is pressed there.
                String text = editor.getString() + EmojiPicker.emojiTags[smileyPicker.getSelected()];
                smileyPicker.hide();
                if (text.length() > 1000) {
                    Alert alert = new Alert(Strings.get(259), Strings.get(255,
                            new String[]{String.valueOf(1000)}), null, AlertType.ERROR);
                    super.host.showAlert(alert);
                } else {
                    editor.setString(text);
                }
            }
        } else if (obj.equals(page.alertDialog)) {
            int result;
            // RETRY_ID resubmits from the start, and SUBMIT_OK_ID goes back and opens the new
            // topic. DRAFT_SAVE_ID and CLEAR_ID both call clearAll, and CLEAR_ID also empties the
            // content and resyncs pictures.
            if ((result = page.alertDialog.getResult()) == RETRY_ID) {
                page.alertDialog.hide();
                submitCheck();
            } else if (result == SUBMIT_OK_ID) {
                page.alertDialog.hide();
                super.host.goBack();
                String topicUrl = AppConfig.buildUrl((byte) 21, 4, "&B_UID=" +
                        PollTask2.getLoginUin() + "&bId=" + bookId);
                page.submit(topicUrl);
            } else if (result == DRAFT_SAVE_ID) {
                page.alertDialog.hide();
                draft.clearAll();
            } else if (result == CLEAR_ID) {
                draft.clearAll();
                draft.setContent("");
                rebuildPictureRefs();
                page.alertDialog.hide();
            }
        }
    }

    /**
     * Refuses an empty title or content with an alert; otherwise it starts the picture uploads or
     * posts at once.
     */
    private void submitCheck() {
        if (draft.getTitle().equals("")) {
            page.alertDialog.open(1, ALERT_ID, this);
            page.alertDialog.setHint(Strings.get(1));
            page.alertDialog.setText(Strings.get(260));
        } else if (draft.getContent().equals("")) {
            page.alertDialog.open(1, ALERT_ID, this);
            page.alertDialog.setHint(Strings.get(1));
            page.alertDialog.setText(Strings.get(261));
        } else {
            // Pictures are uploaded one by one before the post itself is sent
            int firstImage = draft.indexOfImage(0);
            // uploadedCount starts at totalCount minus the number of slots indexOfImage walks from
            // slot 0; for example, 3 pictures with 2 found give 1.
            totalCount = draft.countImagesFrom(0);
            // Pictures picked from the album (flag byte 1) are uploaded already and count as such.
            uploadedCount = totalCount;
            for (int i = firstImage; i != -1; i = draft.indexOfImage(i + 1)) {
                --uploadedCount;
            }
            // With a picture found, the post is sent only after the upload chain reaches its end
            // in onReply or onUploadFailed.
            if (firstImage != -1) {
                uploadPicture(firstImage);
            } else {
                submitPost();
            }
        }
    }

    // Replaces markers of uploaded pictures (flag byte 1, then the URL) with [img] tags
    private String buildBody() {
        // Starts from the draft text and substitutes markers in place, so markers of pictures
        // without flag byte 1 stay as they are.
        String content = draft.getContent();

        for (int i = 0; i < 5; ++i) {
            byte[] stored;
            // Flag byte 1 means the rest of the array is URL text. For example, slot 2 holding 1
            // followed by the URL bytes turns every /pic2 into [img], the URL, then [/img].
            if ((stored = draft.getImage(i)) != null && stored[0] == 1) {
                String imageUrl = new String(stored, 1, stored.length - 1);
                String marker = "/pic" + Integer.toHexString(i);
                content = ByteUtil.replace(content, marker, "[img]" + imageUrl + "[/img]");
            }
        }

        // Newlines become the same [br/] tag the editor's line break command inserts.
        String body = ByteUtil.replace(content, "\n", "[br/]");
        return body;
    }

    /**
     * Cancel path for the camera, the smiley picker, the alert dialog and the loading view;
     * onCancel also ends here.
     */
    public final void onRightSoftKey(Object obj) {
        int result;
        if (obj instanceof CameraCapture) {
            // Right key on the camera retakes once a picture is captured, and otherwise closes it.
            if (CameraCapture.isCaptured()) {
                CameraCapture.retake();
            } else {
                CameraCapture.close();
            }
        } else if (obj.equals(smileyPicker)) {
            page.countUse(11020);
            smileyPicker.hide();
        } else if (obj.equals(page.alertDialog)) {
            // Of the known ids, only CLEAR_ID reaches the clearing branch, which empties title and
            // content; every dialog is hidden afterwards.
            if ((result = page.alertDialog.getResult()) != ALERT_ID && result != RETRY_ID &&
                    result != SUBMIT_OK_ID && result != DRAFT_SAVE_ID && result != BUSY_ID) {
                if (result == CLEAR_ID) {
                    draft.setTitle("");
                    draft.setContent("");
                    rebuildPictureRefs();
                }
            }

            page.alertDialog.hide();
        } else {
            if (obj.equals(page.loadingView)) {
                // Cancelling the loading view cancels the matching request and forgets its id, so
                // a reply that still arrives is ignored.
                if ((result = page.loadingView.code) == SEND_ID) {
                    page.http.cancelById(sendRequestId);
                    sendRequestId = -1;
                } else if (result == UPLOAD_ID) {
                    page.http.cancelById(uploadRequestId);
                    uploadRequestId = -1;
                }

                page.loadingView.reset();
            }
        }
    }

    /**
     * Fire acts like the left soft key.
     */
    public final void onFire(Object obj) {
        onLeftSoftKey(obj);
    }

    /** The smiley picker's answers take the same paths as the soft keys. */
    public final void onConfirm(Object source) {
        onLeftSoftKey(source);
    }

    /**
     * Cancel acts like the right soft key.
     */
    public final void onCancel(Object source) {
        onRightSoftKey(source);
    }

    /** A GET request for url whose reply comes back to this screen. */
    private HttpRequest newRequest(String url) {
        // The third argument registers this screen to receive onReply, onError and onCheck.
        return new HttpRequest(url, null, this);
    }

    /**
     * The request's serial serves as its id. It is matched against the pending tag, send and
     * upload ids, so a response whose id was already reset to -1 is ignored.
     */
    public final void onReply(HttpRequest request, HttpRequest response) {
        byte[] data = response.getBody();
        int requestId;
        if ((requestId = request.serial) >= 0) {
            // Captured before the ids are reset below, so the catch block can still tell which
            // request the bad reply belonged to.
            boolean isUpload = requestId == uploadRequestId;
            boolean isSend = requestId == sendRequestId;
            try {
                // A category reply is line "0", then a count, then that many names. For example,
                // "0", "2", "a", "b" gives serverList {a, b} and body "a", and idleTicks -1 stops
                // the fallback.
                if (requestId == tagRequestId) {
                    tagRequestId = -1;
                    String[] lines;
                    if ((lines = HttpUtils.splitLines(data)) != null && lines.length > 0 &&
                            lines[0].equals("0")) {
                        serverList = new String[Integer.parseInt(lines[1].trim())];
                        System.arraycopy(lines, 2, serverList, 0, serverList.length);
                        serverIndex = 0;
                        draft.setBody(serverList[0]);
                        smileyBar.layout();
                        idleTicks = -1;
                    }
                }

                // The send reply's result parameter is read from the decoded body. An empty result
                // shows nothing further, because the loading view is already reset.
                if (requestId == sendRequestId) {
                    String[] fields = null;
                    sendRequestId = -1;
                    page.loadingView.reset();
                    String result;
                    if (!(result = ByteUtil.getParam("result", ByteUtil.decode(data, 0, data.length).trim())).equals("")) {
                        fields = new String[]{result};
                    }

                    if (fields != null && fields.length > 0) {
                        int code;
                        // A non-negative code means success: the text is cleared and the code is
                        // kept as bookId for the topic URL.
                        if ((code = Integer.parseInt(fields[0].trim())) >= 0) {
                            draft.setTitle("");
                            draft.setContent("");
                            rebuildPictureRefs();
                            page.alertDialog.open(0, SUBMIT_OK_ID, this);
                            page.alertDialog.setTitle(Strings.get(271));
                            page.alertDialog.setHint(Strings.get(1));
                            StringBuffer message;
                            (message = new StringBuffer()).append(Strings.get(262, new String[]{
                                    String.valueOf(uploadedCount)}));
                            page.alertDialog.setText(message.toString());
                            bookId = code;
                            waitTicks = 0;
                            return;
                        }

                        String reason = null;
                        // A negative code chooses the reason text, and some codes also add their
                        // number, as in (ID=-1).
                        switch (code) {
                            case -1105:
                                reason = Strings.get(623) + "(ID=" + code + ")";
                                break;
                            case -1104:
                                reason = Strings.get(623) + "(ID=" + code + ")";
                                break;
                            case -1103:
                                reason = Strings.get(622);
                                break;
                            case -1102:
                                reason = Strings.get(564);
                                break;
                            case -1101:
                            case -101:
                                reason = Strings.get(263);
                                break;
                            case -11:
                                reason = Strings.get(264);
                                break;
                            case -10:
                                reason = Strings.get(265);
                                break;
                            case -6:
                                reason = Strings.get(621);
                                break;
                            case -2:
                                reason = Strings.get(623) + "(ID=" + code + ")";
                                break;
                            case -1:
                                reason = Strings.get(623) + "(ID=" + code + ")";
                                break;
                            default:
                                reason = Strings.get(623);
                                break;
                        }

                        // The retry dialog's confirm goes back through submitCheck, which uploads
                        // any remaining raw pictures again before posting.
                        page.alertDialog.open(3, RETRY_ID, this);
                        page.alertDialog.setTitle(Strings.get(0));
                        page.alertDialog.setHint(Strings.get(2));
                        StringBuffer message = new StringBuffer();
                        message.append(Strings.get(266));
                        if (reason != null) {
                            message.append('(').append(reason).append("),");
                        }

                        message.append(Strings.get(267));
                        page.alertDialog.setText(message.toString());
                    }
                } else if (requestId == uploadRequestId) {
                    uploadRequestId = -1;
                    page.alertDialog.hide();
                    String[] parts;
                    if ((parts = HttpUtils.splitLines(data)) != null && parts.length > 0) {
                        if (Integer.parseInt(parts[0].trim()) == 1) {
                            // Keep the returned URL, flagged as uploaded
                            String imageUrl = parts[1];
                            byte[] urlBytes = imageUrl.getBytes();
                            byte[] stored;
                            System.arraycopy(urlBytes, 0, stored = new byte[urlBytes.length + 1], 1,
                                    urlBytes.length);
                            stored[0] = 1;
                            draft.setImage(stored, pendingPicIndex);
                            ++uploadedCount;
                        }

                        int nextImage;
                        // The chain moves on whether or not this upload succeeded, to the next
                        // slot after pendingPicIndex, or posts once none is left.
                        if ((nextImage = draft.indexOfImage(pendingPicIndex + 1)) != -1) {
                            uploadPicture(nextImage);
                        } else {
                            submitPost();
                        }
                    }
                }
            } catch (Throwable ignored) {
                // A reply that cannot be read is handled like a failed request.
                if (isUpload) {
                    // A reply that fails to parse, for example one with too few lines, ends as a
                    // failed upload or send, depending on the flags captured earlier.
                    onUploadFailed();
                } else if (isSend) {
                    onSendFailed();
                }
            }
        }
    }

    public final void onError(HttpRequest request, HttpRequest response) {
        int requestId;
        // A category request error only clears its id, so paint's counter still falls back to the
        // default category after 200 ticks.
        if ((requestId = request.serial) > 0) {
            if (requestId == sendRequestId) {
                sendRequestId = -1;
                onSendFailed();
            } else if (requestId == uploadRequestId) {
                uploadRequestId = -1;
                onUploadFailed();
            } else if (requestId == tagRequestId) {
                tagRequestId = -1;
            }
        }
    }

    /**
     * Hides the loading view if it is showing, then reports the failed post with an alert.
     */
    private void onSendFailed() {
        if (page.loadingView != null && page.loadingView.visible) {
            page.loadingView.reset();
        }

        page.alertDialog.open(3, ALERT_ID, this);
        page.alertDialog.setHint(Strings.get(1));
        page.alertDialog.setText(Strings.get(268));
    }

    /**
     * Skips the failed picture, leaving its raw bytes in place, and continues with the next slot
     * or the post.
     */
    private void onUploadFailed() {
        page.alertDialog.hide();
        int nextImage;
        if ((nextImage = draft.indexOfImage(pendingPicIndex + 1)) == -1) {
            submitPost();
        } else {
            uploadPicture(nextImage);
        }
    }

    /**
     * Accepts every response, so each one reaches onReply.
     */
    public final boolean onCheck(HttpRequest request, HttpRequest response, int attempt) {
        return true;
    }

    /**
     * Posts the form and shows the loading view with SEND_ID, so cancelling it cancels this
     * request.
     */
    private void submitPost() {
        String category = draft.getBody();
        // An empty category is sent as the default category from string 270.
        if (category.length() == 0) {
            category = Strings.get(270);
        }

        String url = AppConfig.buildUrl((byte) 11, -1, "&B_UID=" + PollTask2.getLoginUin());
        String content = buildBody();
        String title = draft.getTitle();
        // The sign field is always sent as "0".
        String sign = "0";
        byte[] postData;
        if (content == null) {
            postData = null;
        } else {
            // url-encoded form body
            StringBuffer form = new StringBuffer();
            form.append("cat=");
            // Each value is encoded with UrlCodec.encode(…, true) before joining, so & and = in
            // the user's text cannot break the fields.
            form.append(UrlCodec.encode(category, true));
            form.append("&title=");
            form.append(UrlCodec.encode(title, true));
            form.append("&sign=");
            form.append(UrlCodec.encode(sign, true));
            form.append("&content=");
            form.append(UrlCodec.encode(content, true));
            postData = ByteUtil.encode(form.toString());
        }

        HttpRequest postRequest = new HttpRequest(url, postData, this, true);
        postRequest.method = "POST";
        postRequest.addHeader("User-Agent", System.getProperty("microedition.platform"));
        // Content-Length is the byte count of the encoded form, which differs from its character
        // count once multi-byte text is present.
        postRequest.addHeader("Content-Length",
                new StringBuffer().append("").append(postData.length).toString());
        postRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;" +
                " charset=utf-8");
        // The id is stored before the loading view is shown, so a cancel through the loading view
        // cancels this request.
        sendRequestId = page.http.submit(postRequest);
        page.loadingView.show(SEND_ID, this);
        page.loadingView.secondaryText = Strings.get(2);
        page.loadingView.setText(Strings.get(269));
    }

    /**
     * Sends one stored picture as the raw request body and shows upload progress.
     */
    private void uploadPicture(int index) {
        try {
            pendingPicIndex = index;
            byte[] stored = draft.getImage(index);
            // Drops the leading flag byte so only the image data is sent.
            byte[] imageData = new byte[stored.length - 1];
            System.arraycopy(stored, 1, imageData, 0, imageData.length);
            String url = AppConfig.buildUrl((byte) 9, -1, "&B_UID=" + PollTask2.getLoginUin());
            HttpRequest request = new HttpRequest(url, imageData, this);
            uploadRequestId = page.http.submit(request);
            page.loadingView.show(UPLOAD_ID, this);
            page.loadingView.secondaryText = Strings.get(2);
            // The progress text shows uploadedCount/totalCount; for example, 1 of 3 pictures reads
            // as "1/3)" after the prefix string 388.
            StringBuffer progress;
            (progress = new StringBuffer()).append(Strings.get(388)).append(uploadedCount).append('/')
                    .append(totalCount).append(')');
            page.loadingView.setText(progress.toString());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // If copying a large picture runs out of memory, the loading view is hidden and an
            // alert reports the size limit instead of uploading.
            if (page.loadingView != null && page.loadingView.visible) {
                page.loadingView.reset();
            }

            page.alertDialog.open(3, ALERT_ID, this);
            page.alertDialog.setText("上传内容大小超过限制，请删除部分内容后再上传");
            page.alertDialog.setHint(Strings.get(1));
        }
    }

    /**
     * Tells callers whether an album pick is still awaited.
     */
    public final boolean isUploading() {
        return uploading;
    }

    /**
     * Forgets the remembered return URL; the argument is not used.
     */
    public final void clearPendingTarget(String s) {
        pendingTarget = null;
    }

    /**
     * With three areas this focuses the content box, since 2 % 3 is 2.
     */
    public final void selectItem(int n) {
        if (areas != null) {
            focusIndex = 2 % areas.length;
        }

    }

    /**
     * Static accessors give callers holding a screen its category list, selection and layout.
     */
    static String[] getServerList(ChatPostScreen screen) {
        return screen.serverList;
    }

    static int getServerIndex(ChatPostScreen screen) {
        return screen.serverIndex;
    }

    static Rect[] getAreas(ChatPostScreen screen) {
        return screen.areas;
    }

    /**
     * Stores the new category index and returns it unchanged.
     */
    static int setServerIndex(ChatPostScreen screen, int index) {
        screen.serverIndex = index;
        return index;
    }

    /**
     * Always stores false and returns false, whatever value is passed.
     */
    static boolean clearEditing(ChatPostScreen screen, boolean value) {
        screen.editing = false;
        return false;
    }
}
