/*
 * Runs a WAP page screen for the browser host. Each request method sets a state code, title,
 * target id and URL, then sendRequest builds a fresh WapView over the content area and loads that
 * URL. Server packets arrive in onPacketReceived: those with a KqqWap_Act parameter go to
 * doMiscAction for login, SMS, friend, avatar and navigation actions, and the rest go to the view.
 * Key and pointer input goes first to an open dialog, then the soft-key prompt, then the popup
 * menu, and only then to the page; paintPage stacks its layers in that same order. Dialog answers
 * are told apart by the id each prompt was opened with, and resetState must run before leaving so
 * the view is destroyed and state returns to -1.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class QqWapPage extends BaseScreen implements DialogListener, InputHandler, ServerEventListener, CommandListener, MenuListener, ResourceListener {

    /**
     * Id of the "close this page?" confirmation. Confirming it exits the page; cancelling it only
     * hides the status bar.
     */
    private static final int DIALOG_CLOSE_ID = Platform.nextId();

    /**
     * Row and column counts passed to every WapView this class builds. They are static, so all
     * instances share them.
     */
    private static short pageRows = 10;
    private static short pageCols = 5;

    /**
     * Ids taken from Platform.nextId. The dialog callbacks compare them with dialogs.getId() or
     * softKeys.getId() to learn which prompt was answered.
     */
    private static final int REFRESH_ID = Platform.nextId();
    private static final int PAGE_MENU_ID = Platform.nextId();
    private static final int UPLOAD_ID = Platform.nextId();
    private static final int ERROR_ID = Platform.nextId();
    private static final int RETRY_ID = Platform.nextId();

    /**
     * Page state codes held in state, where -1 means no page. They choose the soft-key labels in
     * paintPage and the keys handleCommandKey accepts. requestRoaming stores the raw value 0, and
     * only 0 or STATE_SUBMIT let a loaded card's title replace the screen title.
     */
    private static byte STATE_IDLE = 0x00;
    private static byte STATE_FRIENDS = 0x01;
    private static byte STATE_CHAT = 0x02;
    private static byte STATE_SIGN = 0x03;
    private static byte STATE_ROAMING = 0x04;
    private static byte STATE_LOADING = 0x05;
    private static byte STATE_ERROR = 0x06;
    private static byte STATE_HELP = 0x07;
    private static byte STATE_REFRESH = 0x08;

    private static byte STATE_ADD = 0x09;
    private static byte STATE_VERIFY = 0x0A;
    private static byte STATE_DELETE = 0x0B;

    private static byte STATE_SUBMIT = 0x0C;

    /**
     * Target for host.navigate when the RETRY_ID dialog is confirmed; it is emptied afterwards.
     */
    private String pendingText = "";

    private AppContext uiManager;
    private WapBrowser host;
    /**
     * Set by sendRequest and showChatPage, cleared by resetState. While it is false,
     * onPacketReceived and onSubmenuKey drop every event.
     */
    private boolean busy = false;
    private byte state = -1;
    private String requestUrl = "";
    private String title = "";
    /**
     * Id the current request concerns. A login reply is accepted only when its qqId equals this,
     * and menu actions use it for add-friend, profile and list lookups.
     */
    private long targetId = -1;
    /**
     * Password kept from requestLogin so a matching login reply can save it with the returned sid;
     * resetState empties it.
     */
    private String secret = "";

    private WapView wapView;
    private Platform dialogs;
    private SoftKeyPrompt softKeys;
    private Rect contentRect;
    /**
     * Zeroed by resetIdleCount and after each page paint. paintScreenData increments it first and
     * skips painting while it is negative.
     */
    private int idleCount = 0;
    /**
     * Set when the view reports a finished load (events 55 and 56). Until then paintPage fills the
     * content area with the background colour instead of painting the page.
     */
    private boolean loaded = false;
    private boolean pending = false;
    /**
     * True while an avatar replaces the page. It changes what Back does, what is painted and
     * whether failed images raise an error dialog; clearAvatar resets it.
     */
    private boolean loadingImage = false;
    /**
     * Queue entry for the avatar download. onImageLoaded accepts only a result equal to it, and
     * cancelling the UPLOAD_ID prompt removes it from the queue.
     */
    private StringUtil imageRequest;
    private Image image = null;
    /**
     * backCommand, submitCommand and extraCommand serve the text box from showTextBox;
     * closeCommand and selectCommand serve the list from showSelectList.
     */
    private Command backCommand = new Command(UiStrings.getString(1), Command.BACK, 2);
    private Command submitCommand = new Command(UiStrings.getString(0), Command.OK, 1);
    private Command extraCommand = new Command(UiStrings.getString(35), Command.SCREEN, 3);
    private Command openBrowserCommand;
    private Command cancelCommand;
    /**
     * Address handed to platformRequest when openBrowserCommand is chosen; handleServerEvent sets
     * it.
     */
    private String url = "";
    private PopupMenu popup;
    private Rect statusRect;
    /**
     * Records that the view accepted a pointer press. The next drag turns it into one fire key,
     * and release clears it.
     */
    private boolean keyPending = false;
    private Command closeCommand = new Command(UiStrings.getString(1), Command.BACK, 2);
    private Command selectCommand = new Command(UiStrings.getString(0), Command.OK, 1);

    /**
     * Takes the display, page controller, alert host (used as dialogs) and connector (used as
     * softKeys) from the browser. layoutRects runs last because it reads bounds after full-screen
     * mode is set.
     */
    public QqWapPage(WapBrowser browser) {
        super(browser.display);
        this.uiManager = browser.pageController;
        this.openBrowserCommand = new Command(UiStrings.getString(0), Command.SCREEN, 1);
        this.cancelCommand = new Command(UiStrings.getString(2), Command.CANCEL, 1);
        this.host = browser;
        this.dialogs = browser.alertHost;
        this.softKeys = browser.connector;
        super.setFullScreen(true);
        this.popup = new PopupMenu(super.appExit);
        this.layoutRects();
    }

    /**
     * Splits the screen into a content area below a 24-pixel title band and a status strip above
     * the bottom bar. For example, with bounds 240x320 at 0,0, a 30-pixel bottom bar and a
     * 12-pixel small font, content is y 24 with height 266, and the status strip is y 272 with
     * height 18.
     */
    public final void layoutRects() {
        contentRect = new Rect(
                super.bounds.x,
                super.bounds.y + 24,
                super.bounds.width,
                super.bounds.height - 24 - AppContext.bottomBarHeight);
        statusRect = new Rect(
                super.bounds.x,
                super.bounds.height - AppContext.bottomBarHeight - TextUtil.smallFont.getHeight() - 6,
                super.bounds.width,
                TextUtil.smallFont.getHeight() + 6);
    }

    /**
     * Does something only when a page view exists; the reset flag is not read.
     */
    public final void resetView(boolean reset) {
        if (wapView != null) {
            wapView.hashCode();
            resetIdleCount();
        }
    }

    /**
     * Friend info page: the query is "q=<id>&<type>" with second argument 7 rather than 4. For id
     * 10001 and type "t=1" it becomes "q=10001&t=1".
     */
    public final void requestFriendInfo(long id, String type) {
        state = STATE_ROAMING;
        title = UiStrings.getString(595);
        targetId = id;
        requestUrl = DataStore.buildUrl((byte) 33, 7, new StringBuffer().append("q=").append(id).append("&").append(type).toString());
        sendRequest();
    }

    /**
     * content is passed to buildUrl unchanged as the query.
     */
    public final void requestSearch(long id, String content) {
        state = STATE_ADD;
        title = UiStrings.getString(661);
        targetId = id;
        requestUrl = DataStore.buildUrl((byte) 40, 4, content);
        sendRequest();
    }

    /**
     * requestProfile and requestDelete send an empty query; the id is only remembered in targetId
     * for later menu actions.
     */
    public final void requestProfile(long id) {
        state = STATE_VERIFY;
        title = UiStrings.getString(662);
        targetId = id;
        requestUrl = DataStore.buildUrl((byte) 38, 4, "");
        sendRequest();
    }

    public final void requestDelete(long id) {
        state = STATE_DELETE;
        title = UiStrings.getString(665);
        targetId = id;
        requestUrl = DataStore.buildUrl((byte) 43, 4, "");
        sendRequest();
    }

    /**
     * Builds the login URL by hand, for example base?u=10001&p=<encoded>&g_q=4. The raw password
     * stays in secret so doMiscAction action 16 can save it once the reply names the same uin.
     */
    public final void requestLogin(long id, String password) {
        state = STATE_SIGN;
        title = UiStrings.getString(561);
        targetId = id;
        secret = password;
        String encoded = PasswordEncoder.encode(password);
        requestUrl = new StringBuffer().append(DataStore.getBaseUrl((byte) 31))
                .append("?u=").append(id).append("&p=").append(encoded).append("&g_q=4").toString();
        sendRequest();
    }

    /**
     * showLoading, showRetry and showInfo only change state. paintPage then draws the status
     * overlay, and handleCommandKey restricts keys to that overlay's soft keys.
     */
    public final void showLoading() {
        state = STATE_LOADING;
    }

    public final void showRetry() {
        state = STATE_ERROR;
    }

    public final void showInfo() {
        state = STATE_HELP;
    }

    /**
     * Roaming page request. It stores the raw state 0 (STATE_IDLE's value), so the loaded card's
     * title replaces the preset title.
     */
    public final void requestRoaming(long id, boolean flag) {
        state = 0;
        targetId = id;
        String roamFlag;
        
        // "0" when flag is set or the id is not a roaming friend, otherwise "1". For id 10001, no
        // flag and a roaming friend, the query is "&q=10001-1".
        roamFlag = flag || !DataManager.isRoamingFriend(id) ? "0": "1";

        String refreshQuery = new StringBuffer().append("&q=").append(id).append("-").append(roamFlag).toString();
        requestUrl = DataStore.buildUrl((byte) 27, 4, refreshQuery);
        title = new StringBuffer().append(UiStrings.getString(103))
                .append("-").append(id).toString();
        sendRequest();
    }

    public final void requestChat(long id) {
        state = STATE_CHAT;
        targetId = id;
        requestUrl = DataStore.buildUrl((byte) 23, 4, new StringBuffer().append("&q=").append(id).toString());
        title = UiStrings.getString(170);
        sendRequest();
    }

    /**
     * Own friend list: targetId becomes the logged-in uin, not a caller-supplied id.
     */
    public final void requestFriends() {
        state = STATE_FRIENDS;
        targetId = DataManager.getUin();
        requestUrl = DataStore.buildUrl((byte) 22, 4, new StringBuffer().append("&q=").append(targetId).toString());
        title = UiStrings.getString(476);
        sendRequest();
    }

    public final void requestRefresh() {
        state = STATE_REFRESH;
        targetId = DataManager.getUin();
        requestUrl = DataStore.buildUrl((byte) 39, 4, "");
        title = UiStrings.getString(660);
        sendRequest();
    }

    /**
     * Shows a friend's avatar over this screen instead of a page. The image is queued on the
     * host's request queue, and the result arrives in onImageLoaded or onImageFailed. The soft-key
     * prompt opened with UPLOAD_ID lets the user cancel the download.
     */
    public final void loadAvatar(long id) {
        this.loadingImage = true;
        // For id 10001 the path appended to the base URL is "10001/10/00/".
        String url = new StringBuffer(DataStore.getBaseUrl((byte) 2))
            .append(id).append("/").append(10).append("/00/").toString();
        loaded = false;
        imageRequest = new StringUtil(url, null, this, true);
        host.requestQueue.add(imageRequest);
        title = UiStrings.getFormattedString(104, new String[]{new StringBuffer().append(id).toString()});
        softKeys.open(UPLOAD_ID, this);
        softKeys.setActionLabel(UiStrings.getString(397));
        softKeys.setCancelLabel(UiStrings.getString(1));
        super.appExit.showScreen(this, true);
    }

    /**
     * Common loader for all request methods. It hides the popup, clears the message line, shows
     * this screen and marks it busy, then replaces any earlier view with a new one fitted to
     * contentRect.
     */
    private void sendRequest() {
        if (popup.isVisible()) {
            popup.setVisible(false);
        }
        uiManager.showMessage("", -1);
        super.appExit.showScreen(this, true);
        busy = true;
        loaded = false;
        pending = false;
        wapView = new WapView(
                (short) contentRect.x,
                (short) contentRect.y,
                (short) contentRect.width,
                (short) contentRect.height,
                this,
                super.appExit.getMidlet(),
                QqWapPage.pageRows,
                QqWapPage.pageCols,
                host.requestQueue);
        // Fallback WML card the view shows through setErrorPage when it cannot show the real page.
        String errorPage = new StringBuffer()
                .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\"")
                .append(" \"http://www.wapforum.org/DTD/wml_1.xml\">")
                .append("<wml>")
                .append("<card id=\"error\" title=\"系统繁忙\">")
                .append("<p>系统繁忙，请稍候再试。</p>")
                .append("</card>")
                .append("</wml>")
                .toString();

        // Shared with onPacketReceived and showChatPage: once the host counter exceeds 10, every
        // further call asks the host to release memory.
        host.requestCount++;
        if (host.requestCount > 10) {
            host.releaseMemory();
        }
        wapView.setMode((short) 1);
        wapView.setErrorPage(errorPage);
        wapView.setStyle(host.getStyle());
        wapView.setActive(true);
        wapView.load(requestUrl, null);
        wapView.hashCode();
        resetIdleCount();
    }

    /**
     * Returns to the no-page state, closing any dialog, prompt or popup. wapView must be non-null
     * here, because it is destroyed before being dropped.
     */
    private void resetState() {
        state = -1;
        requestUrl = "";
        targetId = -1;
        secret = "";
        if (Platform.isDialogShowing()) {
            dialogs.close();
        }
        if (softKeys.isOpen()) {
            softKeys.close();
        }
        if (popup.isVisible()) {
            popup.setVisible(false);
        }
        wapView.destroy();
        wapView = null;
        busy = false;
    }

    /**
     * Order matters: state is cleared and the screen marked dirty before going back, so the
     * previous screen repaints with no page state left behind.
     */
    private void exitPage() {
        resetState();
        Screen.setDirty(true);
        super.appExit.back();
    }

    /**
     * Leaves avatar mode without touching the page state or view, so the page behind it is kept.
     */
    private void clearAvatar() {
        image = null;
        imageRequest = null;
        loadingImage = false;
        super.appExit.back();
    }

    /**
     * Key dispatch. An open dialog, then the soft-key prompt, then the popup each consume the key
     * before page logic runs. The status states accept only their single soft key, and a focused
     * input field in the view gets every remaining key.
     */
    public final void handleCommandKey(int keyCode) {
        if (Platform.isDialogShowing()) {
            dialogs.keyPressed(keyCode);
            return;
        } else if (softKeys.isOpen()) {
            softKeys.keyPressed(keyCode);
            return;
        } else if (popup.isVisible()) {
            popup.keyPressed(keyCode);
            resetIdleCount();
            return;
        }
        if (state == STATE_ERROR || state == STATE_HELP) {
            // left soft key retries the last request
            if (keyCode == -6) {
                state = STATE_ROAMING;
                wapView.load(requestUrl, null);
            }
            return;
        } else if (state == STATE_LOADING) {
            if (keyCode == -7) {
                host.cancelLoading();
            }
            return;
        } else if (wapView != null && wapView.hasFocusedInput()) {
            wapView.keyPressed(keyCode, false);
            return;
        } else if (keyCode == -6) {
            // targetId is copied first because exitPage resets it to -1 before the chat is opened.
            if (state == STATE_CHAT) {
                long currentId = targetId;
                exitPage();
                host.pageController.openChat(currentId);
            } else if (state == STATE_ROAMING) {
                popup.removeAll();
                if (this.state == STATE_ROAMING) {
                    popup.add(new MenuItem(UiStrings.getString(599), 10036, this, 0));
                    popup.add(new MenuItem("返回漫游好友列表", 88, this, 0));
                    popup.setPosition(super.bounds.x, contentRect.y + contentRect.height - popup.getHeight());
                    popup.setVisible(true);
                }
            } else if (state == STATE_REFRESH) {
                wapView.reload();
            }
            return;
        } else if (keyCode == -7 || keyCode == -11) {
            if (loadingImage) {
                clearAvatar();
            } else if (state == STATE_FRIENDS ||
                    state == STATE_REFRESH || state == STATE_ROAMING) {
                uiManager.showDialog("是否关闭当前页面？", UiStrings.getString(0),
                        UiStrings.getString(2), 1, DIALOG_CLOSE_ID, this);
            } else {
                exitPage();
            }
            return;
        } else if (keyCode == 56) {
            if ((loaded || loadingImage) && wapView != null) {
                wapView.reload();
            }
            return;
        } else {
            if ((loaded || loadingImage) && wapView != null) {
                wapView.keyPressed(keyCode, false);
            }
            return;
        }
    }

    public final void onDialogAccept(Object source) {
        this.onDialogConfirm(source);
    }

    /**
     * Confirm handler, keyed on the id the dialog was opened with.
     */
    public final void onDialogConfirm(Object source) {
        if (dialogs.getId() == RETRY_ID) {
            dialogs.close();
            exitPage();
            host.navigate(pendingText);
            pendingText = "";
        } else if (dialogs.getId() == WapBrowser.dlgSendSmsId) {
            dialogs.close();
            if (softKeys.isOpen()) {
                softKeys.close();
            }
            EditorListener sender = new EditorListener(this);
            if (host.pendingContent != null) {
                host.pendingContent = StringUtil.replaceFrom(host.pendingContent, 0, "||QQNO||",
                        new StringBuffer().append(DataManager.getUin()).toString());
                byte[] key = DataManager.getSessionKey();
                if (key != null && key.length > 0 && host.pendingContent.indexOf("||KEY||") != -1) {
                    String value = StringUtil.encodeBytes(key);
                    host.pendingContent = StringUtil.replace(host.pendingContent, "||KEY||", value);
                    DataManager.clearSessionKey();
                }
            }
            // Nothing is sent unless both address and content are set. EditorListener does the
            // sending.
            if (host.pendingContent != null && host.pendingAddr != null) {
                sender.sendSms(host.pendingAddr, host.pendingContent, -1);
            }
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgSmsId) {
            dialogs.close();
            if (softKeys.isOpen()) {
                softKeys.close();
            }
            EditorListener sender = new EditorListener(this);
            if (host.pendingContent != null && host.pendingAddr != null) {
                sender.sendSms(host.pendingAddr, host.pendingContent, -1);
            }
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgNoteId) {
            dialogs.close();
            if (host.pendingUrl != null && host.pendingUrl.length() > 0) {
                wapView.load(host.pendingUrl, null);
                host.pendingUrl = "";
            }
        } else if (dialogs.getId() == DIALOG_CLOSE_ID) {
            exitPage();
        }
    }

    /**
     * Cancel handler. Dialog ids are checked first; the soft-key prompt ids are tried only when no
     * dialog id matched.
     */
    public final void onDialogCancel(Object source) {
        if (dialogs.getId() == REFRESH_ID) {
            dialogs.close();
            wapView.hashCode();
            resetIdleCount();
        } else if (dialogs.getId() == ERROR_ID) {
            dialogs.close();
            clearAvatar();
        } else if (dialogs.getId() == RETRY_ID) {
            dialogs.close();
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgSendSmsId) {
            dialogs.close();
            if (softKeys.isOpen()) {
                softKeys.close();
            }
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgSmsId) {
            dialogs.close();
            if (softKeys.isOpen()) {
                softKeys.close();
            }
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgPhotoId) {
            dialogs.close();
            if (softKeys.isOpen()) {
                softKeys.close();
            }
            if (host.pendingTip != null) {
                wapView.load(host.pendingTip, null);
            }
            host.pendingTip = null;
            resetIdleCount();
        } else if (dialogs.getId() == WapBrowser.dlgNoteId) {
            dialogs.close();
            resetIdleCount();
        } else if (dialogs.getId() == DIALOG_CLOSE_ID) {
            uiManager.statusBar.hide();
            resetIdleCount();
        } else if (softKeys.getId() == PAGE_MENU_ID) {
            if (wapView != null) {
                if (wapView.canGoBack()) {
                    wapView.goBack();
                } else {
                    exitPage();
                }
            }
        } else if (softKeys.getId() == UPLOAD_ID) {
            host.requestQueue.cancel(imageRequest.getHandle());
            imageRequest = null;
            softKeys.close();
            clearAvatar();
        }
    }

    /**
     * Paints in layers. The default soft-key labels come from state; link focus or option lists
     * override them, then an open prompt, then the status overlays, then the popup; a
     * non-full-screen dialog's status bar is painted last and its labels win.
     */
    protected final void paintPage(Graphics graphics) {
        if (Platform.isDialogFullScreen()) {
            resetIdleCount();
        }
        String leftText = "";
        String rightText = UiStrings.getString(519);
        if (state == STATE_ROAMING) {
            leftText = UiStrings.getString(30);
        } else if (state == STATE_CHAT) {
            leftText = UiStrings.getString(45);
        } else if (state == STATE_REFRESH) {
            leftText = "刷新";
        }

        // Page, title and prompt are painted only when no popup shows, or when PopupMenu reports
        // an overlay.
        if (!popup.isVisible() || PopupMenu.isOverlay()) {
            if (loaded && !loadingImage) {
                this.paintScreenData(graphics);
            }
            else
            {
                graphics.setColor(host.getStyle().backgroundColor);
                graphics.fillRect(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
            }

            if (uiManager.getMessage() != null && uiManager.getMessage().length() > 0) {
                uiManager.paintMessage(super.bounds.height - AppContext.bottomBarHeight - 24, graphics);
            }
            // In avatar mode the image is drawn over the filled background, and link or option
            // labels are not applied.
            if (loadingImage) {
                this.paintAvatar(graphics);
            } else if (wapView != null && wapView.isLinkFocused()) {
                leftText = UiStrings.getString(0);
                rightText = UiStrings.getString(257);
            } else if (wapView != null && wapView.hasOptions()) {
                leftText = UiStrings.getString(218);
                rightText = UiStrings.getString(2);
            }
            uiManager.drawTitle(title, AppContext.titleHeight, graphics);
            if (softKeys.isOpen()) {
                leftText = softKeys.getLeftLabel();
                rightText = softKeys.getRightLabel();
                softKeys.paint(super.appExit.getHeight() - AppContext.bottomBarHeight, graphics);
            }
            PopupMenu.endPaint();
            if (popup.isVisible()) {
                GraphicsUtil.fillShadow(graphics, 0, 0, super.bounds.width, super.bounds.height);
            }
        }

        Platform.endPaint();

        // Status overlays shade the page and draw a bar with text. For example, with 3 done of 5
        // the loading text is 3, string 600, "/", 5, string 601.
        if (state == STATE_LOADING) {
            drawHeader(graphics);
            leftText = "";
            rightText = UiStrings.getString(2);
            drawStatusText(graphics, host.getDoneCount() + UiStrings.getString(600) + "/" +
                    host.getTotalCount() + UiStrings.getString(601));
        } else if (state == STATE_ERROR) {
            drawHeader(graphics);
            leftText = UiStrings.getString(0);
            rightText = "";
            drawStatusText(graphics, host.getTotalCount() + UiStrings.getString(602) + host.getFailedCount());
        } else if (state == STATE_HELP) {
            drawHeader(graphics);
            leftText = UiStrings.getString(0);
            rightText = "";
            drawStatusText(graphics, UiStrings.getString(603));
        }

        // The popup is painted after the overlays so it sits on top, and its labels replace
        // theirs.
        if (popup.isVisible()) {
            popup.paint(graphics);
            leftText = UiStrings.getString(218);
            rightText = UiStrings.getString(2);
        }
        uiManager.drawSoftKeys(false, leftText, rightText, graphics);

        // A dialog that is not full screen is drawn as the status bar above the bottom bar, and
        // its own labels replace the page's soft keys.
        if (Platform.isDialogShowing() && !Platform.isDialogFullScreen()) {
            uiManager.statusBar.paint(super.bounds.y + super.bounds.height - AppContext.bottomBarHeight, graphics);
            uiManager.statusBar.needsRepaint = false;
            uiManager.drawSoftKeys(false, uiManager.statusBar.getLeftLabel(), uiManager.statusBar.getRightLabel(), graphics);
        }
    }

    /**
     * Centres the image in the content area. A 100x100 image in a 240-wide area at x 0 is drawn at
     * x 70.
     */
    private void paintAvatar(Graphics graphics) {
        if (image != null) {
            graphics.drawImage(image,
                contentRect.x + (contentRect.width - image.getWidth()) / 2,
                contentRect.y + (contentRect.height - image.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the view only while idleCount is not negative after the increment, then zeroes the
     * counter.
     */
    private void paintScreenData(Graphics graphics) {
        idleCount++;
        if (idleCount < 0 || wapView == null) {
            return;
        }
        graphics.setColor(wapView.getStyle().backgroundColor);
        graphics.fillRect(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
        wapView.paint(graphics);
        idleCount = 0;
    }

    /**
     * Text is indented 25 pixels and centred vertically. The strip is the font height plus 6, so
     * the text sits 3 pixels from its top.
     */
    private void drawStatusText(Graphics g, String s) {
        g.setColor(AppContext.theme.textColor);
        g.setFont(TextUtil.smallFont);
        TextUtil.drawString(s, statusRect.x + 25, statusRect.y + (statusRect.height - TextUtil.smallFont.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Shades the page above the bottom bar, then draws a gradient bar whose top edge is four
     * border lines of growing length, giving rounded corners.
     */
    private void drawHeader(Graphics g) {
        GraphicsUtil.fillShadow(g, 0, 0, super.bounds.width, super.bounds.height - AppContext.bottomBarHeight);
        int topx = statusRect.x;
        int topy = statusRect.y - 1;
        int width = statusRect.width;
        GraphicsUtil.fillGradient(topx, topy + 4, width, statusRect.height,
                AppContext.theme.barTopColor, AppContext.theme.barBottomColor, 1, false, g);
        g.setColor(AppContext.theme.barBorderColor);
        g.drawLine(topx + 4, topy, topx + width - 5, topy);
        g.drawLine(topx + 2, topy + 1, topx + width - 3, topy + 1);
        g.drawLine(topx + 1, topy + 2, topx + width - 2, topy + 2);
        g.drawLine(topx + 1, topy + 3, topx + width - 2, topy + 3);
    }

    public final void onNoop(int sessionId, int from) {
    }

    /**
     * Every packet increases the host request counter, even when it is then ignored because no
     * view exists or the page is not busy.
     */
    public final void onPacketReceived(int sessionId, StringUtil packet) {
        host.requestCount++;
        if (host.requestCount > 10) {
            host.releaseMemory();
        }
        if (wapView == null || !busy) {
            return;
        }
        String tmp;
        tmp = packet.getText();
        if (tmp == null || tmp.trim().length() == 0) {
            return;
        }
        // The text is URL-decoded before KqqWap_Act is read. A null decode becomes "", and so does
        // a missing parameter, so the packet goes to the view.
        String action = UrlEncoder.decode(tmp, true);
        if (action == null) {
            action = "";
        }
        action = StringUtil.getParam("KqqWap_Act", action);
        if (action.equals("")) {
            wapView.handleResponse(packet);
        } else {
            doMiscAction(packet, action);
        }
    }

    /**
     * Handles server action codes. Numeric ids are parsed with failures swallowed, so a bad id
     * keeps its default (0 or -1), which isValidUin is left to reject.
     */
    private void doMiscAction(StringUtil request, String action) {
        String query = request.getText();
        if (action.equals("13")) {
            String flagAddFriend = StringUtil.getParam("qqId", query);
            long qqId = 0;
            try {
                qqId = Long.parseLong(flagAddFriend);
            } catch (Exception e) {
            }
            if (DataManager.isValidUin(qqId) && uiManager.friendManager != null) {
                uiManager.friendManager.addFriend(qqId);
            }
        } else if (action.equals("14")) {
            String avatarId = StringUtil.getParam("qqId", query);
            long id = -1;
            try {
                id = Long.parseLong(avatarId);
            } catch (Exception e) {
            }
            if (DataManager.isValidUin(id)) {
                loadAvatar(id);
            }
        } else if (action.equals("8")) {
            resetState();
            host.navigate(request.getText());
        } else if (action.equals("9")) {
            resetState();
            host.navigate(request.getText());
        } else if (action.equals("6")) {
            exitPage();
            host.openUrl(query);
        } else if (action.equals("15")) {
            exitPage();
        } else if (action.equals("16")) {
            String sid = StringUtil.getParam("sid", request.getText());
            String qq = StringUtil.getParam("qqId", request.getText());
            long uin = -1;
            try {
                uin = Long.parseLong(qq);
            } catch (Exception e) {
            }
            if (uin == targetId) {
                DataManager.saveLogin(uin, secret, sid);
                wapView.handleResponse(request);
                host.display.popScreen();
                host.display.popScreen();
                super.appExit.showScreen(this, true);
                uiManager.onLoginSucceeded();
            } else {
                wapView.handleResponse(request);
            }
        } else if (action.equals("17")) {
            String smsTip = StringUtil.getParam("KqqWap_smsTip", request.getText());
            String smsAddr = StringUtil.getParam("KqqWap_smsAddr", request.getText());
            String smsText = StringUtil.getParam("KqqWap_smsTxt", request.getText());
            if (smsTip == null || smsTip.length() == 0) {
                if (smsText != null && smsAddr != null) {
                    host.pendingAddr = smsAddr;
                    host.pendingContent = smsText;
                    String prompt = new StringBuffer().append(UiStrings.getString(511))
                            .append(smsAddr).append(UiStrings.getString(512)).toString();
                    uiManager.showDialog(prompt, UiStrings.getString(0),
                            UiStrings.getString(1), 1, WapBrowser.dlgSmsId, this);
                }
            }
        } else if (action.equals("19")) {
            try {
                long last = Long.parseLong(StringUtil.getParam("time", request.getText()));
                DataManager.setServerTime(last);
                wapView.handleResponse(request);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (action.equals("18")) {
            String tmp = StringUtil.getParam("fuin", query);
            long id = 0;
            try {
                id = Long.parseLong(tmp);
            } catch (NumberFormatException e) {
            }
            if (DataManager.isValidUin(id)) {
                host.openFriend(id);
            }
        } else if (action.equals("20")) {
            wapView.handleResponse(request);
            DataManager.onProfileUpdated();
        } else if (action.equals("21")) {
            String headnum = StringUtil.getParam("headnum", query);
            int id = -1;
            try {
                id = Integer.parseInt(headnum);
            } catch (Exception e) {
            }
            wapView.handleResponse(request);
            if (id >= 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                DataManager.setHeadIndex(id);
            }
        } else {
            wapView.handleResponse(request);
        }
    }

    public final void resetIdleCount() {
        idleCount = 0;
    }

    /**
     * Opens a native text box for a page input. Size defaults to 255 characters unless maxChars is
     * positive, and longer text is cut to fit. A format containing "n" in either case makes it
     * numeric, and isPassword adds masking; for format "N" and isPassword true the constraints are
     * NUMERIC|PASSWORD.
     */
    public final void showTextBox(int type, String label, String text, boolean isPassword,
            String format, int maxChars, String filter) {
        int size = 0xff;
        if (maxChars > 0) {
            size = maxChars;
        }
        int inputType = 0x0;
        if (format != null && format.toLowerCase().indexOf('n') != -1) {
            inputType = TextField.NUMERIC;
        }
        if (isPassword) {
            inputType |= TextField.PASSWORD;
        }
        if (label == null) {
            label = "";
        }
        if (text == null) {
            text = "";
        }
        if (text.length() > size) {
            text = text.substring(0, size);
        }
        Displayable textBox = new TextBox(label, text, size, inputType);
        textBox.addCommand(this.submitCommand);
        textBox.addCommand(this.backCommand);
        if (Clipboard.isSupported()) {
            textBox.addCommand(this.extraCommand);
        }
        textBox.setCommandListener(this);
        super.appExit.showDisplayable(textBox, true);
    }

    /**
     * View events: 51, 53 and 54 open the page menu prompt with different action labels, 60 shows
     * a notice, and 56 falls through to 55's finished-load handling.
     */
    public final void onSubmenuKey(int id, int event) {
        if (wapView == null || !busy) {
            return;
        }
        if (Platform.isDialogShowing()) {
            return;
        }
        switch (event) {
            case 51:
                softKeys.open(PAGE_MENU_ID, this);
                softKeys.setActionLabel(UiStrings.getString(486));
                softKeys.setCancelLabel(UiStrings.getString(2));
                return;
            case 53:
                softKeys.open(PAGE_MENU_ID, this);
                softKeys.setActionLabel(UiStrings.getString(488));
                softKeys.setCancelLabel(UiStrings.getString(2));
                return;
            case 54:
                softKeys.open(PAGE_MENU_ID, this);
                softKeys.setActionLabel(UiStrings.getString(487));
                softKeys.setCancelLabel(UiStrings.getString(2));
                return;
            case 56:
                wapView.hashCode();
                // continues as a finished page load
            case 55:
                softKeys.close();
                loaded = true;
                String cardTitle;
                // The card title replaces the screen title only for the raw state 0 and for
                // STATE_SUBMIT, and only when it is non-empty.
                if ((state == 0 || state == STATE_SUBMIT)
                        && (cardTitle = wapView.getCurrentCard().title) != null && cardTitle.length() > 0) {
                    title = cardTitle;
                }
                wapView.hashCode();
                resetIdleCount();
                return;
            case 60:
                uiManager.showNotice(UiStrings.getString(485), 3);
                return;
            default:
                return;
        }
    }

    /**
     * Ignores responses whose session id does not match the current view's hash code. Otherwise it
     * offers to open the request URL outside the page.
     */
    public final void onResponse(int sessionId, StringUtil request, StringUtil response) {
        if (wapView.hashCode() != sessionId) {
            return;
        }
        handleServerEvent(sessionId, request.getUrl());
    }

    /**
     * Shows a form with open and cancel commands. The URL is stored so commandAction can pass it
     * to platformRequest.
     */
    public final void handleServerEvent(int eventId, String text) {
        String title = UiStrings.getString(481);
        String content = UiStrings.getString(482);
        Form form = new Form(title);
        form.addCommand(openBrowserCommand);
        form.addCommand(cancelCommand);
        form.append(content);
        form.setCommandListener(this);
        super.appExit.showDisplayable(form, true);
        url = text;
    }

    /**
     * Dispatches commands from the text box, the server-event form and the select list. Each
     * branch ends by going back to this screen, except the paste branch, which stays in the text
     * box.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand)) {
            super.appExit.back();
        } else if (command.equals(extraCommand)) {
            if (displayable instanceof TextBox && Clipboard.paste((TextBox) displayable) == -1) {
                String title = UiStrings.getString(16);
                String text = UiStrings.getString(302);
                Alert alert = new Alert(title, text, null, AlertType.ERROR);
                super.appExit.showAlert(alert);
            }
        } else if (command.equals(submitCommand)) {
            wapView.submitText(((TextBox) displayable).getString());
            super.appExit.back();
        } else if (command.equals(cancelCommand)) {
            super.appExit.back();
            dialogs.close();
            wapView.hashCode();
            resetIdleCount();
        } else if (command.equals(openBrowserCommand)) {
            try {
                // Under MIDP, true means the MIDlet must exit before the platform handles the
                // request, so an info alert is shown.
                boolean done = super.appExit.getMidlet().platformRequest(url);
                if (done) {
                    Alert alert = new Alert(UiStrings.getString(14),
                            UiStrings.getString(198), null, AlertType.INFO);
                    super.appExit.showAlert(alert);
                }
                super.appExit.back();
            } catch (ConnectionNotFoundException e) {
                Alert alert = new Alert(UiStrings.getString(16), e.getMessage(), null, AlertType.ERROR);
                super.appExit.showAlert(alert);
                super.appExit.back();
            }
        } else if (command == selectCommand || command == List.SELECT_COMMAND) {
            wapView.selectOption(((List) displayable).getSelectedIndex());
            super.appExit.back();
        } else if (command == closeCommand) {
            super.appExit.back();
        }
    }
    
    /**
     * Decodes the avatar and scales it only when it is taller than the content area. For a 300x400
     * image in a 266-high area, newWidth is 300*266/400 = 199 and the image becomes 199x256. A
     * decode failure is handled as a failed load.
     */
    public final void onImageLoaded(StringUtil url, StringUtil image) {
        if (imageRequest != null && url.equals(imageRequest)) {
            byte[] data = image.getData();
            try {
                this.image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
                onImageFailed(url, image);
                return;
            }
            int height = this.image.getHeight();
            int width = this.image.getWidth();
            if (height > contentRect.height) {
                int newWidth = width * contentRect.height / height;
                this.image = SpriteDrawer.scale(this.image, newWidth, contentRect.height - 10);
            }
            dialogs.close();
        }
    }

    /**
     * Only in avatar mode: drops the request and opens an ERROR_ID dialog, whose cancel leaves
     * avatar mode.
     */
    public final void onImageFailed(StringUtil url, StringUtil error) {
        if (this.loadingImage) {
            image = null;
            imageRequest = null;
            dialogs.open(3, ERROR_ID, this);
            dialogs.setCancelLabel(UiStrings.getString(1));
            dialogs.setMessage(UiStrings.getString(102));
        }
    }

    public final boolean shouldRetry(StringUtil url, StringUtil error, int id) {
        return true;
    }

    /**
     * Popup and menu item ids. 601 opens the search page when a WAP login exists, otherwise opens
     * a service through DataStore. 88 reloads the roaming list for targetId with second argument
     * 7.
     */
    public final void onMenuAction(int id) {
        String tinyHtml;
        switch (id) {
            case 601:
                if (DataManager.hasWapLogin()) {
                    String query = DataStore.buildUrl((byte) 40, 4,
                            new StringBuffer().append("uin=").append(targetId).toString());
                    uiManager.getBrowser().open(query);
                } else {
                    DataStore.openService((byte) 1, DataManager.getUin());
                }
                break;
            case 503:
                if (host.pageController.friendManager != null) {
                    host.pageController.friendManager.addFriend(targetId);
                }
                break;
            case 500:
                host.pageController.showProfile(targetId);
                break;
            case 88:
                tinyHtml = DataStore.buildUrl((byte) 35, 7, 
                    new StringBuffer().append("q=").append(targetId).toString());
                requestUrl = tinyHtml;
                wapView.load(requestUrl, (StringUtil) null);
                break;
            case 10036:
                Clipboard.copy(wapView.getPageText());
                break;
            default:
                break;
        }
    }

    /**
     * Type 2 asks about a photo with no confirm label; type 1 asks about an SMS. Any other type
     * only hides the popup.
     */
    public final void showConfirm(int type, int id) {
        if (popup.isVisible()) {
            popup.setVisible(false);
        }
        if (type == 2) {
            String prompt = UiStrings.getString(513);
            uiManager.showDialog(prompt, "", UiStrings.getString(1),
                    0, WapBrowser.dlgPhotoId, this);
        } else if (type == 1) {
            String prompt = UiStrings.getString(514);
            uiManager.showDialog(prompt, UiStrings.getString(279),
                    UiStrings.getString(1), 1, WapBrowser.dlgSmsId, this);
        }
    }

    /**
     * Acts only on count 1 with packet "addfriend" in any case. An unparsable uin stays -1, so
     * nothing is added while online, and an offline user just sees a notice.
     */
    public final void onAddFriendCommand(short count, String packet, String action) {
        if (count == 1 && packet.toLowerCase().equals("addfriend")) {
            long uin = -1;
            try {
                String uinString = StringUtil.getParam("uin", action);
                uin = Long.parseLong(uinString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uin > 0 && DataManager.isOnline()) {
                uiManager.friendManager.addFriend(uin);
            } else if (!DataManager.isOnline()) {
                uiManager.showNotice(UiStrings.getString(615), 1);
            }
        }
    }

    /**
     * Link actions from the page. 305 stores the link, address and content for an SMS and asks
     * through dlgSendSmsId. 309 stores a link and number and asks through dlgNoteId; its prompt
     * falls back to string 617 filled with the number.
     */
    public final void handleKeyPressed(int actionId, String link, String params) {
        String decoded;
        switch (actionId) {
            case 303:
                host.actionHandler.handle(link, params);
                break;
            case 304:
                Clipboard.copy(params);
                uiManager.showMessage(UiStrings.getString(616), 3000L);
                break;
            case 305:
                decoded = UrlEncoder.decode(params, true);
                host.pendingTip = link;
                host.pendingAddr = StringUtil.getParam("addr", decoded);
                host.pendingContent = StringUtil.getParam("content", decoded);
                String tips = StringUtil.getParam("tips", decoded);
                if (host.pendingAddr != null && host.pendingContent != null &&
                        host.pendingAddr.length() != 0 && host.pendingContent.length() != 0) {
                    // A text that carries the session key always names the address it goes to.
                    if (tips == null || tips.length() == 0 || host.pendingContent.indexOf("||KEY||") != -1) {
                        tips = new StringBuffer().append(UiStrings.getString(511))
                                .append(host.pendingAddr).append(UiStrings.getString(512)).toString();
                    }
                    uiManager.showDialog(tips, UiStrings.getString(0),
                            UiStrings.getString(1), 1, WapBrowser.dlgSendSmsId, this);
                }
                break;
            case 307:
                exitPage();
                break;
            case 309:
                host.pendingUrl = link;
                decoded = UrlEncoder.decode(params, true);
                host.pendingNumber = StringUtil.getParam("no", decoded);
                String prompt = StringUtil.getParam("tips", decoded);
                if (prompt == null || prompt.length() == 0) {
                    prompt = UiStrings.getFormattedString(617, new String[]{host.pendingNumber});
                }
                uiManager.showDialog(prompt, UiStrings.getString(0),
                        UiStrings.getString(1), 1, WapBrowser.dlgNoteId, this);
                break;
            default:
                break;
        }
    }

    /**
     * items must hold at least one element, as items[0] is read. An empty first item is replaced
     * by a space in the caller's array itself.
     */
    public final void showSelectList(String title, String[] items, int selected) {
        if ("".equals(items[0])) {
            items[0] = " ";
        }
        List list = new List(title, List.IMPLICIT, items, null);
        list.setSelectedIndex(selected, true);
        list.addCommand(closeCommand);
        list.addCommand(selectCommand);
        list.setCommandListener(this);
        super.appExit.showDisplayable(list, true);
    }

    /**
     * Loads a chat page for an encoded id. The id is decoded to bytes, decoded with chatKey,
     * passed to a second cipher's encode, and then encoded back to text for the gc parameter. The
     * view setup matches sendRequest, but the popup is not hidden. When the result is null or
     * empty, only title and state change.
     */
    public final void showChatPage(String gcId) {
        title = UiStrings.getString(735);
        state = STATE_SUBMIT;
        ByteCipher des = new ByteCipher();

        byte[] gc = StringUtil.decodeBytes(gcId);
        gc = des.decode(gc, CryptoKeys.chatKey);
        des = new ByteCipher();
        des.encode(gc, CryptoKeys.chatKey);
        
        if(gc != null && gc.length > 0)
        {
            String gc2 = StringUtil.encodeBytes(gc);
            uiManager.showMessage("", -1);
            super.appExit.showScreen(this, true);
            busy = true;
            loaded = false;
            pending = false;
            wapView = new WapView(
                    (short) contentRect.x,
                    (short) contentRect.y,
                    (short) contentRect.width,
                    (short) contentRect.height,
                    this,
                    super.appExit.getMidlet(),
                    QqWapPage.pageRows,
                    QqWapPage.pageCols,
                    host.requestQueue);
            String errorPage = new StringBuffer()
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\"")
                    .append(" \"http://www.wapforum.org/DTD/wml_1.xml\">")
                    .append("<wml>")
                    .append("<card id=\"error\" title=\"系统繁忙\">")
                    .append("<p>系统繁忙，请稍候再试。</p>")
                    .append("</card>")
                    .append("</wml>")
                    .toString();
    
            host.requestCount++;
            if (host.requestCount > 10) {
                host.releaseMemory();
            }
            wapView.setMode((short) 1);
            wapView.setErrorPage(errorPage);
            wapView.setStyle(host.getStyle());
            wapView.setActive(true);
            wapView.load(new StringBuffer().append(DataStore.buildUrl((byte) 45, 4, "")).append("&").append("gc=").append(gc2).toString(), null);
            wapView.hashCode();
            this.resetIdleCount();
        }
    }

    /**
     * Always refuses, whether or not the user asked.
     */
    public final boolean canExit(boolean byUser) {
        return false;
    }

	/**
	 * Pointer press handling despite the method name. Touches on the soft-key areas act as -6 or
	 * -7 command keys; otherwise the press goes to the dialog, then the popup, and finally the
	 * view, while status states swallow it.
	 */
	public final void handleKeyRepeated(int type, int keyCode) {
        
        if(uiManager.getLeftSoftKey().contains(type,keyCode))
                handleCommandKey(-6);
            else if(uiManager.getRightSoftKey().contains(type,keyCode))
                handleCommandKey(-7);
        else if(Platform.isDialogShowing()) {
            dialogs.pointerPressed(type, keyCode);
        } else if (state == STATE_LOADING || state == STATE_ERROR || state == STATE_HELP) {
        } else if (popup.isVisible()) {
            popup.pointerPressed(type, keyCode);
            resetIdleCount();
		} else {
            keyPending = wapView.pointerPressed(type, keyCode);
		}		
	}

    /**
     * A drag goes to the popup when one is visible, and then any pending press is not turned into
     * a fire key.
     */
    public final void handlePointerDragged(int type, int keyCode) {
        if (popup.isVisible()) {
            popup.pointerDragged(type, keyCode);
            return;
        }
        // a press on the page is delivered as a fire key once
        if (keyPending) {
            wapView.keyPressed(((Canvas) uiManager.canvas).getKeyCode(Canvas.FIRE), false);
            keyPending = false;
        }
    }

	/**
	 * keyPending is cleared first, so a press released without a drag never produces the fire key.
	 */
	public final void handleKeyReleased(int type, int keyCode) {
        keyPending = false;
        if(Platform.isDialogShowing()) {
            dialogs.pointerReleased(type, keyCode);
        } else if (state == STATE_LOADING || state == STATE_ERROR || state == STATE_HELP) {
		} else if (popup.isVisible()) {
            popup.pointerReleased(type, keyCode);
        } else {
            wapView.pointerReleased(type, keyCode);
        }
	}
}
