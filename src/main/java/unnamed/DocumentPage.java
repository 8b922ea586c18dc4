package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One browser document: loads WML/XHTML pages over HTTP, parses them into a Node tree (Page),
 * keeps the history of visited URLs, and turns the keys of the browser into focus moves, link
 * activation, form input and form submission. PageView lays the tree out and paints it.
 */
public final class DocumentPage implements DataListener {
    /** Request priority of page loads (replies are delivered whole to onReply). */
    public static final int PAGE_PRIORITY = 54;
    private static final int IMAGE_PRIORITY = 53;

    /** Normal page: keys scroll and move the focus. */
    public static final int MODE_TEXT = 101;
    /** A text field has the focus. */
    public static final int MODE_INPUT = 102;
    /** The drop-down of a select is open. */
    public static final int MODE_FORM = 103;

    private final PageSource source;
    private final DataListener listener;
    private PageView view;
    private Page page;

    /** Visited URLs, the current page last. */
    public Vector history = new Vector();
    public int pageType = MODE_TEXT;
    /** Tab the document belongs to, as text ("1" is the first tab). */
    public String tabIndex = "1";

    private String location;
    private String charset = "utf-8";
    private String contentType;
    private byte[] pageData;
    private boolean loading;
    private HttpRequest pageRequest;
    private String lastUrl;
    private byte[] lastPost;
    private final Hashtable imageRequests = new Hashtable();
    /** WML variables and form field values by name. */
    private final Hashtable vars = new Hashtable();
    private InputNode editing;

    public DocumentPage(PageSource source, DataListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Creates the view with the given size. Calling it again resizes the view.
     */
    public final void setViewport(int width, int height, int flags) {
        if (this.view == null) {
            this.view = new PageView((short) 0, (short) 0, (short) width, (short) height);
            this.view.setTheme(new Theme());
        } else {
            this.view.resize((short) 0, (short) 0, (short) width, (short) height);
        }
    }

    /**
     * Lays the current page out again (after the settings changed).
     */
    public final void refreshIfCurrent() {
        if (this.page != null && this.view != null) {
            this.view.setPendingLayout(true);
            this.source.repaintPage();
        }
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads url (GET), relative to the current page. "ext:back" and "ext:refresh" go back and
     * reload.
     */
    public final void navigate(String url) {
        load(url, null);
    }

    private void load(String url, byte[] post) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (url.startsWith("ext:back")) {
            back();
            return;
        }
        if (url.startsWith("ext:refresh")) {
            retry();
            return;
        }
        String abs = resolve(this.location, url);
        if (abs.startsWith("#")) {
            showCard(abs.substring(1));
            return;
        }
        if (this.pageRequest != null) {
            this.pageRequest.cancel();
        }
        this.lastUrl = abs;
        this.lastPost = post;
        HttpRequest req = new HttpRequest(abs, post, this);
        req.priority = PAGE_PRIORITY;
        req.timestamp = System.currentTimeMillis();
        if (post != null) {
            req.method = "POST";
            req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        req.addHeader("Accept", "text/vnd.wap.wml, application/xhtml+xml, text/html, text/plain, */*");
        this.pageRequest = req;
        this.loading = true;
        this.source.onEvent(710, null);
        if (GameApp.httpClient == null || GameApp.httpClient.submit(req) < 0) {
            this.loading = false;
            this.pageRequest = null;
            this.source.showError("网络未连接");
        }
    }

    /**
     * Loads the last requested URL again (with the same post data).
     */
    public final void retry() {
        if (this.lastUrl != null) {
            String url = this.lastUrl;
            this.location = null;
            load(url, this.lastPost);
        }
    }

    public final boolean onCheck(HttpRequest req, HttpRequest resp, int type) {
        if (req != this.pageRequest) {
            return !req.cancelled;
        }
        if (type == 3 && resp != null) {
            Vector v = new Vector(2);
            v.addElement(String.valueOf(resp.contentLength > 0 ? resp.contentLength / 1024 : 0));
            this.source.onEvent(510, v);
        }
        if (this.listener != null && this.listener != this) {
            boolean go = this.listener.onCheck(req, resp, type);
            if (!go) {
                this.loading = false;
                this.pageRequest = null;
            }
            return go;
        }
        return true;
    }

    public final void onReply(HttpRequest req, HttpRequest resp) {
        Object target = this.imageRequests.remove(req);
        if (target != null) {
            onImage((ImageNode) target, resp.getBody());
            return;
        }
        if (req != this.pageRequest || req.cancelled) {
            return;
        }
        this.pageRequest = null;
        this.loading = false;
        String url = req.resolvedUrl != null ? req.resolvedUrl : req.getUrl();
        String ct = resp.getHeader("Content-Type");
        this.contentType = ct == null ? "text/vnd.wap.wml" : ct.toLowerCase();
        this.charset = charsetOf(this.contentType, resp.getBody());
        showDocument(url, resp.getBody());
        Vector v = new Vector(1);
        v.addElement(url);
        this.source.onEvent(518, v);
    }

    public final void onError(HttpRequest req, HttpRequest resp) {
        Object target = this.imageRequests.remove(req);
        if (target != null) {
            ((ImageNode) target).loadFailed = true;
            this.source.repaintPage();
            return;
        }
        if (req != this.pageRequest) {
            return;
        }
        this.pageRequest = null;
        this.loading = false;
        String msg = resp != null && resp.statusMessage != null ? resp.statusMessage : "页面打开失败";
        this.source.showError(msg);
    }

    /**
     * Shows markup received from elsewhere (an error page, a cached page) as the current page.
     */
    public final void setData(byte[] data) {
        if (data == null) {
            return;
        }
        this.contentType = "text/vnd.wap.wml";
        this.charset = charsetOf(this.contentType, data);
        showDocument(this.location, data);
    }

    private void showDocument(String url, byte[] data) {
        this.pageData = data;
        this.location = url;
        String text = decode(data, this.charset);
        Page p;
        if (this.contentType != null && this.contentType.startsWith("text/plain")) {
            Node root = new Node(Node.TYPE_BLOCK);
            root.addChild(new TextNode(Node.TYPE_TEXT, text));
            p = new Page(url, root);
        } else {
            p = parse(url, text, null);
        }
        this.page = p;
        this.editing = null;
        this.pageType = MODE_TEXT;
        // A page action (KqqWap_Act) runs when its link is followed; back and reload show the page without it.
        String act = ByteUtil.getParam("KqqWap_Act", url);
        if (act.length() > 0) {
            url = ByteUtil.replace(url, "KqqWap_Act=" + act, "");
            this.lastUrl = url;
        }
        if (url != null && (this.history.isEmpty() || !url.equals(this.history.lastElement()))) {
            this.history.addElement(url);
        }
        this.source.addHistory(p.title, url);
        this.view.setPage(true, false, p);
        this.source.repaintPage();
        fetchImages(p.getRoot());
    }

    private void fetchImages(Node n) {
        if (n instanceof ImageNode) {
            ImageNode img = (ImageNode) n;
            if (img.src != null && img.image == null && GameApp.httpClient != null) {
                HttpRequest req = new HttpRequest(resolve(this.location, img.src), null, this);
                req.priority = IMAGE_PRIORITY;
                this.imageRequests.put(req, img);
                if (GameApp.httpClient.submit(req) < 0) {
                    this.imageRequests.remove(req);
                    img.loadFailed = true;
                }
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            fetchImages(n.getChild(i));
        }
    }

    private void onImage(ImageNode img, byte[] data) {
        try {
            img.image = Image.createImage(data, 0, data.length);
            img.scaledImage = null;
        } catch (Exception e) {
            img.loadFailed = true;
        }
        if (this.page != null) {
            this.view.setPendingLayout(true);
        }
        this.source.repaintPage();
    }

    // ---------------------------------------------------------------- state

    public final byte[] getPageData() {
        return this.pageData;
    }

    public final boolean hasContent() {
        return this.page != null;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final String getLocation() {
        return this.location == null ? "" : this.location;
    }

    public final String getTitle() {
        return this.page == null || this.page.title == null ? "" : this.page.title;
    }

    public final String getCharset() {
        return this.charset;
    }

    /**
     * Title, URL and kind (1 WML, 2 XHTML/HTML, 3 text, 4 image, 5 audio, 6 other) of the page.
     */
    public final ProfileInfo getCurrentPage() {
        ProfileInfo info = new ProfileInfo();
        info.name = getTitle();
        info.url = getLocation();
        String ct = this.contentType == null ? "" : this.contentType;
        if (ct.indexOf("wml") >= 0) {
            info.type = 1;
        } else if (ct.indexOf("html") >= 0) {
            info.type = 2;
        } else if (ct.startsWith("text/")) {
            info.type = 3;
        } else if (ct.startsWith("image/")) {
            info.type = 4;
        } else if (ct.startsWith("audio/")) {
            info.type = 5;
        } else {
            info.type = 6;
        }
        return info;
    }

    public final boolean canGoBack() {
        return this.history.size() > 1;
    }

    /**
     * Reloads the previous URL of the history.
     */
    public final void back() {
        if (this.history.size() < 2) {
            return;
        }
        this.history.removeElementAt(this.history.size() - 1);
        String url = (String) this.history.lastElement();
        this.history.removeElementAt(this.history.size() - 1);
        this.location = null;
        load(url, null);
    }

    public final void destroy() {
        stop();
        this.imageRequests.clear();
        this.history.removeAllElements();
        this.page = null;
        this.pageData = null;
    }

    /** Stops the page being loaded (the progress bar's 取消); the page shown stays. */
    public final void stop() {
        if (this.pageRequest != null) {
            this.pageRequest.cancel();
            this.pageRequest = null;
        }
        this.loading = false;
    }

    public final void draw(Graphics g) {
        if (this.view != null) {
            this.view.paint(g, this.page, false);
        }
    }

    /**
     * Switches images between fitted to the view and natural size; returns the new setting.
     */
    public final boolean toggleView() {
        boolean wrap = !this.view.isWrap();
        this.view.setWrap(wrap);
        if (this.page != null) {
            this.view.setPendingLayout(true);
        }
        this.source.repaintPage();
        return wrap;
    }

    // ---------------------------------------------------------------- keys

    public final int scrollUp() {
        return this.page != null && this.view.scrollLineUp() ? 0 : -1;
    }

    public final int scrollDown() {
        return this.page != null && this.view.scrollLineDown() ? 0 : -1;
    }

    /** Previous focusable item. */
    public final int scrollLeft() {
        return this.page != null && this.view.moveUp() ? 0 : -1;
    }

    /** Next focusable item. */
    public final int scrollRight() {
        return this.page != null && this.view.moveDown() ? 0 : -1;
    }

    public final int scrollPageDown() {
        if (this.page == null) {
            return -1;
        }
        int lines = Math.max(1, this.view.getViewWidth() > 0 ? 8 : 1);
        boolean moved = false;
        for (int i = 0; i < lines; i++) {
            if (!this.view.scrollLineDown()) {
                break;
            }
            moved = true;
        }
        return moved ? 0 : -1;
    }

    public final int scrollPageUp(boolean toTop) {
        if (this.page == null) {
            return -1;
        }
        if (toTop) {
            return this.view.scrollToTop() ? 0 : -1;
        }
        boolean moved = false;
        for (int i = 0; i < 8; i++) {
            if (!this.view.scrollLineUp()) {
                break;
            }
            moved = true;
        }
        return moved ? 0 : -1;
    }

    public final int scrollToBottom() {
        return this.page != null && this.view.scrollToBottom() ? 0 : -1;
    }

    public final void scrollToTop() {
        if (this.page != null) {
            this.view.scrollToTop();
        }
    }

    /**
     * Activates the focused item: follows a link, edits a field, opens a drop-down, toggles a
     * fold or a check box, or submits the form.
     */
    public final void select() {
        if (this.page == null || this.page.focusNode == null) {
            return;
        }
        Node n = this.page.focusNode;
        switch (n.getType()) {
            case Node.TYPE_LINK:
            case Node.TYPE_ANCHOR:
                follow((AnchorNode) n);
                break;
            case Node.TYPE_IMAGE:
            case Node.TYPE_TEXT: {
                Node a = n.findAncestor(Node.TYPE_LINK);
                if (a == null) {
                    a = n.findAncestor(Node.TYPE_ANCHOR);
                }
                if (a instanceof AnchorNode) {
                    follow((AnchorNode) a);
                }
                break;
            }
            case Node.TYPE_INPUT: {
                InputNode in = (InputNode) n;
                this.editing = in;
                this.pageType = MODE_INPUT;
                boolean numeric = in.format != null && in.format.toUpperCase().indexOf('N') >= 0
                        && in.format.toUpperCase().indexOf('A') < 0 && in.format.toUpperCase().indexOf('X') < 0;
                ((InputTarget) this.source).showInput(in.hint != null ? in.hint : "", in.value, numeric, in.format, in.maxLength);
                break;
            }
            case Node.TYPE_SELECT: {
                ChoiceNode c = (ChoiceNode) n;
                c.highlightIndex = c.selectedIndex < 0 ? 0 : c.selectedIndex;
                this.pageType = MODE_FORM;
                break;
            }
            case Node.TYPE_FOLD: {
                FoldNode f = (FoldNode) n;
                f.expanded = !f.expanded;
                this.view.setPendingLayout(true);
                break;
            }
            case Node.TYPE_CHECKBOX:
            case Node.TYPE_RADIO:
                toggleCheck(n);
                break;
            case Node.TYPE_SUBMIT:
            case Node.TYPE_DO:
            case Node.TYPE_BUTTON:
                if (n.getAttribute("href") != null) {
                    goTask(n);
                } else {
                    submit(n);
                }
                break;
            case Node.TYPE_RESET:
                resetForm(formOf(n));
                break;
            case Node.TYPE_FILE:
                this.editing = null;
                ((InputTarget) this.source).showAttachmentPicker();
                break;
            default:
                break;
        }
        this.source.repaintPage();
    }

    /**
     * Text typed in the input box. With a field being edited it becomes the field's value;
     * otherwise it is a URL to open.
     */
    public final void commitInput(String text) {
        if (this.editing != null) {
            this.editing.value = text;
            if (this.editing.name != null) {
                this.vars.put(this.editing.name, text == null ? "" : text);
            }
            this.editing = null;
            this.pageType = MODE_TEXT;
            this.view.setPendingLayout(true);
            this.source.repaintPage();
        } else if (text != null && text.length() > 0) {
            String url = text.indexOf("://") < 0 && !text.startsWith("ext:") ? "http://" + text : text;
            this.location = null;
            navigate(url);
        }
    }

    /**
     * Appends text (an attachment path) to the focused input field.
     */
    public final void insertText(String text) {
        if (text == null || this.page == null || !(this.page.focusNode instanceof InputNode)) {
            return;
        }
        InputNode in = (InputNode) this.page.focusNode;
        in.value = in.value == null ? text : in.value + text;
        if (in.name != null) {
            this.vars.put(in.name, in.value);
        }
        this.view.setPendingLayout(true);
        this.source.repaintPage();
    }

    /**
     * In input mode: up/left leave the field upwards, down/right downwards.
     */
    public final void moveCursor(int gameAction) {
        this.pageType = MODE_TEXT;
        this.editing = null;
        if (gameAction == 1 || gameAction == 2) {
            this.view.moveUp();
        } else if (gameAction == 6 || gameAction == 5) {
            this.view.moveDown();
        }
        this.source.repaintPage();
    }

    public final void submitInput() {
        this.pageType = MODE_TEXT;
        select();
    }

    /**
     * In the open drop-down: up/down move the highlight, any other key closes it unchanged.
     */
    public final void handleFormKey(int keyCode, int gameAction) {
        if (this.page == null || !(this.page.focusNode instanceof ChoiceNode)) {
            this.pageType = MODE_TEXT;
            return;
        }
        if (gameAction == 1) {
            this.view.prevOption();
        } else if (gameAction == 6) {
            this.view.nextOption();
        } else {
            this.pageType = MODE_TEXT;
        }
        this.source.repaintPage();
    }

    /**
     * Takes the highlighted option of the open drop-down; an option with onpick is followed.
     */
    public final void submitForm() {
        this.pageType = MODE_TEXT;
        if (this.page == null || !(this.page.focusNode instanceof ChoiceNode)) {
            return;
        }
        ChoiceNode c = (ChoiceNode) this.page.focusNode;
        if (c.highlightIndex >= 0 && c.highlightIndex < c.getChildCount()) {
            c.selectedIndex = c.highlightIndex;
            if (c.name != null) {
                this.vars.put(c.name, c.getValue());
            }
            Node opt = c.getChild(c.selectedIndex);
            if (opt instanceof AnchorNode && ((AnchorNode) opt).href != null) {
                navigate(substitute(((AnchorNode) opt).href));
            }
        }
        this.view.setPendingLayout(true);
        this.source.repaintPage();
    }

    private void follow(AnchorNode a) {
        if (a.href == null) {
            return;
        }
        if (a.post && a.postFields != null) {
            StringBuffer body = new StringBuffer();
            for (int i = 0; i + 1 < a.postFields.length; i += 2) {
                appendField(body, a.postFields[i], substitute(a.postFields[i + 1]));
            }
            load(substitute(a.href), utf8(body.toString()));
        } else if (a.postFields != null && a.postFields.length > 0) {
            StringBuffer q = new StringBuffer(substitute(a.href));
            q.append(q.toString().indexOf('?') < 0 ? '?' : '&');
            StringBuffer fields = new StringBuffer();
            for (int i = 0; i + 1 < a.postFields.length; i += 2) {
                appendField(fields, a.postFields[i], substitute(a.postFields[i + 1]));
            }
            q.append(fields.toString());
            navigate(q.toString());
        } else {
            navigate(substitute(a.href));
        }
    }

    private void goTask(Node n) {
        AnchorNode a = new AnchorNode(Node.TYPE_ANCHOR);
        a.href = n.getAttribute("href");
        a.post = "post".equalsIgnoreCase(n.getAttribute("method"));
        Vector f = new Vector();
        for (int i = 0; i < n.getChildCount(); i++) {
            Node c = n.getChild(i);
            if (c.getAttribute("postfield") != null) {
                f.addElement(c.getAttribute("name"));
                f.addElement(c.getAttribute("value"));
            }
        }
        if (!f.isEmpty()) {
            a.postFields = new String[f.size()];
            f.copyInto(a.postFields);
        }
        follow(a);
    }

    private void toggleCheck(Node n) {
        boolean on = n.getAttribute("checked") == null;
        if (n.getType() == Node.TYPE_RADIO) {
            Node form = formOf(n);
            Vector all = new Vector();
            collect(form != null ? form : this.page.getRoot(), all);
            for (int i = 0; i < all.size(); i++) {
                Node o = (Node) all.elementAt(i);
                if (o.getType() == Node.TYPE_RADIO && eq(o.getAttribute("name"), n.getAttribute("name"))) {
                    clearAttr(o);
                }
            }
            on = true;
        }
        if (on) {
            n.setAttribute("checked", "1");
        } else {
            n.removeAttribute("checked");
        }
        ((TextNode) n).text = on ? (n.getType() == Node.TYPE_RADIO ? "(*) " : "[x] ") : (n.getType() == Node.TYPE_RADIO ? "( ) " : "[ ] ");
        this.view.setPendingLayout(true);
    }

    private static void clearAttr(Node n) {
        n.removeAttribute("checked");
        ((TextNode) n).text = n.getType() == Node.TYPE_RADIO ? "( ) " : "[ ] ";
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Node formOf(Node n) {
        Node f = n;
        while (f != null && f.getAttribute("action") == null) {
            f = f.getParent();
        }
        return f;
    }

    private static void collect(Node n, Vector out) {
        out.addElement(n);
        for (int i = 0; i < n.getChildCount(); i++) {
            collect(n.getChild(i), out);
        }
    }

    private void resetForm(Node form) {
        Vector all = new Vector();
        collect(form != null ? form : this.page.getRoot(), all);
        for (int i = 0; i < all.size(); i++) {
            Node o = (Node) all.elementAt(i);
            if (o instanceof InputNode) {
                InputNode in = (InputNode) o;
                in.value = in.getAttribute("value") == null ? "" : in.getAttribute("value");
            } else if (o instanceof ChoiceNode) {
                ((ChoiceNode) o).selectedIndex = -1;
            }
        }
        this.view.setPendingLayout(true);
    }

    /**
     * Submits the form of the button: its fields as a query (GET) or as the body (POST).
     */
    private void submit(Node button) {
        Node form = formOf(button);
        if (form == null) {
            return;
        }
        Vector all = new Vector();
        collect(form, all);
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < all.size(); i++) {
            Node o = (Node) all.elementAt(i);
            if (o instanceof InputNode) {
                appendField(body, ((InputNode) o).name, ((InputNode) o).value);
            } else if (o instanceof ChoiceNode) {
                appendField(body, ((ChoiceNode) o).name, ((ChoiceNode) o).getValue());
            } else if (o.getAttribute("hidden") != null
                    || (o.getType() == Node.TYPE_CHECKBOX || o.getType() == Node.TYPE_RADIO) && o.getAttribute("checked") != null
                    || o == button) {
                appendField(body, o.getAttribute("name"), o.getAttribute("value"));
            }
        }
        String action = form.getAttribute("action");
        if (action.length() == 0) {
            action = getLocation();
        }
        if ("post".equalsIgnoreCase(form.getAttribute("method"))) {
            load(action, utf8(body.toString()));
        } else {
            int q = action.indexOf('?');
            navigate((q >= 0 ? action.substring(0, q) : action) + "?" + body.toString());
        }
    }

    private static void appendField(StringBuffer sb, String name, String value) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(urlEncode(name)).append('=').append(urlEncode(value == null ? "" : value));
    }

    /**
     * Replaces the WML variables $(name), $name and $(name:escape) with their values; $$ is a
     * dollar sign.
     */
    private String substitute(String s) {
        if (s == null || s.indexOf('$') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '$' || i + 1 >= s.length()) {
                out.append(c);
                i++;
                continue;
            }
            char n = s.charAt(i + 1);
            if (n == '$') {
                out.append('$');
                i += 2;
                continue;
            }
            String name;
            if (n == '(') {
                int end = s.indexOf(')', i);
                if (end < 0) {
                    out.append(c);
                    i++;
                    continue;
                }
                name = s.substring(i + 2, end);
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    name = name.substring(0, colon);
                }
                i = end + 1;
            } else {
                int end = i + 1;
                while (end < s.length() && (Character.isDigit(s.charAt(end)) || Character.isLowerCase(s.charAt(end))
                        || Character.isUpperCase(s.charAt(end)) || s.charAt(end) == '_')) {
                    end++;
                }
                name = s.substring(i + 1, end);
                i = end;
            }
            String v = (String) this.vars.get(name);
            if (v != null) {
                out.append(v);
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- text helpers

    static String urlEncode(String s) {
        byte[] b = utf8(s);
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    private static String decode(byte[] data, String enc) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, enc);
        } catch (Exception e) {
            try {
                return new String(data, "UTF-8");
            } catch (Exception e2) {
                return new String(data);
            }
        }
    }

    /**
     * The charset named in the content type, else in the XML prolog or meta tag, else UTF-8.
     */
    private static String charsetOf(String contentType, byte[] data) {
        String cs = paramOf(contentType, "charset=");
        if (cs == null && data != null) {
            int n = Math.min(data.length, 512);
            StringBuffer head = new StringBuffer(n);
            for (int i = 0; i < n; i++) {
                head.append((char) (data[i] & 0x7F));
            }
            String h = head.toString().toLowerCase();
            cs = paramOf(h, "encoding=");
            if (cs == null) {
                cs = paramOf(h, "charset=");
            }
        }
        return cs == null || cs.length() == 0 ? "utf-8" : cs;
    }

    private static String paramOf(String s, String key) {
        if (s == null) {
            return null;
        }
        int i = s.toLowerCase().indexOf(key);
        if (i < 0) {
            return null;
        }
        i += key.length();
        while (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'' || s.charAt(i) == ' ')) {
            i++;
        }
        int e = i;
        while (e < s.length() && " \"';>?".indexOf(s.charAt(e)) < 0) {
            e++;
        }
        return s.substring(i, e).trim();
    }

    /**
     * Resolves a link against the page URL (absolute, host-relative, path-relative, fragment).
     */
    static String resolve(String base, String href) {
        href = href.trim();
        if (href.indexOf("://") > 0 || href.startsWith("ext:") || href.startsWith("wtai:") || base == null) {
            return href;
        }
        if (href.startsWith("#")) {
            return href;
        }
        int schemeEnd = base.indexOf("://");
        int hostEnd = schemeEnd < 0 ? -1 : base.indexOf('/', schemeEnd + 3);
        String root = hostEnd < 0 ? base : base.substring(0, hostEnd);
        if (href.startsWith("/")) {
            return root + href;
        }
        String path = hostEnd < 0 ? "/" : base.substring(hostEnd);
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (href.startsWith("?")) {
            return root + path + href;
        }
        path = path.substring(0, path.lastIndexOf('/') + 1) + href;
        while (path.startsWith("/./")) {
            path = path.substring(2);
        }
        int up;
        while ((up = path.indexOf("/../")) >= 0) {
            int prev = path.lastIndexOf('/', up - 1);
            path = (prev < 0 ? "" : path.substring(0, prev)) + path.substring(up + 3);
        }
        return root + path;
    }

    // ---------------------------------------------------------------- parser

    private String cardId;
    private Page parsed;

    private void showCard(String id) {
        if (this.pageData == null) {
            return;
        }
        Page p = parse(this.location, decode(this.pageData, this.charset), id);
        this.page = p;
        this.view.setPage(true, false, p);
        this.source.repaintPage();
    }

    /**
     * Parses WML or (X)HTML markup into a page. For a WML deck only one card is shown: the one
     * named card, or the first.
     */
    Page parse(String url, String text, String card) {
        this.cardId = card;
        Node root = new Node(Node.TYPE_BLOCK);
        this.parsed = new Page(url, root);
        Stack open = new Stack();
        open.push(root);
        Node current = root;
        boolean skip = false;
        String skipUntil = null;
        boolean inTitle = false;
        boolean cardDone = false;
        boolean inCard = false;
        ChoiceNode select = null;
        Node task = null;
        int i = 0;
        int len = text.length();
        StringBuffer title = new StringBuffer();
        while (i < len) {
            char c = text.charAt(i);
            if (c != '<') {
                int end = text.indexOf('<', i);
                if (end < 0) {
                    end = len;
                }
                String raw = text.substring(i, end);
                i = end;
                if (skip || skipUntil != null) {
                    continue;
                }
                String t = collapse(entities(raw));
                if (inTitle) {
                    title.append(t);
                    continue;
                }
                if (t.trim().length() == 0 && (t.length() == 0 || current.getChildCount() == 0)) {
                    continue;
                }
                if (select != null) {
                    Node opt = current;
                    if (opt.getType() == Node.TYPE_OPTION) {
                        opt.addChild(new TextNode(Node.TYPE_TEXT, t.trim()));
                    }
                    continue;
                }
                if (current instanceof TextNode) {
                    TextNode tn = (TextNode) current;
                    tn.text = (tn.text == null ? "" : tn.text) + t;
                    continue;
                }
                current.addChild(new TextNode(Node.TYPE_TEXT, t));
                continue;
            }
            if (text.startsWith("<!--", i)) {
                int end = text.indexOf("-->", i + 4);
                i = end < 0 ? len : end + 3;
                continue;
            }
            if (text.startsWith("<![CDATA[", i)) {
                int end = text.indexOf("]]>", i);
                String raw = text.substring(i + 9, end < 0 ? len : end);
                i = end < 0 ? len : end + 3;
                if (!skip && skipUntil == null) {
                    current.addChild(new TextNode(Node.TYPE_TEXT, collapse(raw)));
                }
                continue;
            }
            int close = tagEnd(text, i);
            String tag = text.substring(i + 1, close);
            i = close + 1;
            if (tag.startsWith("!") || tag.startsWith("?")) {
                continue;
            }
            boolean end = tag.startsWith("/");
            boolean selfClose = tag.endsWith("/");
            if (end) {
                tag = tag.substring(1);
            }
            if (selfClose) {
                tag = tag.substring(0, tag.length() - 1);
            }
            String name = tagName(tag);
            if (skipUntil != null) {
                if (end && name.equals(skipUntil)) {
                    skipUntil = null;
                }
                continue;
            }
            if (end) {
                if (name.equals("title")) {
                    inTitle = false;
                } else if (name.equals("card")) {
                    if (inCard) {
                        cardDone = true;
                    }
                    inCard = false;
                    skip = cardDone;
                } else if (name.equals("select")) {
                    select = null;
                }
                if (name.equals("go") || name.equals("prev") || name.equals("refresh")) {
                    task = null;
                }
                Node target = findOpen(open, name);
                if (target != null) {
                    while (open.peek() != target) {
                        open.pop();
                    }
                    open.pop();
                    current = (Node) open.peek();
                }
                continue;
            }
            Hashtable a = attributes(tag);
            if (name.equals("script") || name.equals("style")) {
                if (!selfClose) {
                    skipUntil = name;
                }
                continue;
            }
            if (name.equals("title")) {
                inTitle = !selfClose;
                continue;
            }
            if (name.equals("card")) {
                String id = (String) a.get("id");
                boolean wanted = !cardDone && (this.cardId == null || this.cardId.equals(id));
                skip = !wanted;
                inCard = wanted;
                if (wanted && a.get("title") != null) {
                    title.setLength(0);
                    title.append((String) a.get("title"));
                }
                continue;
            }
            if (skip) {
                continue;
            }
            if (name.equals("setvar")) {
                String v = (String) a.get("name");
                if (v != null) {
                    this.vars.put(v, a.get("value") == null ? "" : (String) a.get("value"));
                }
                continue;
            }
            if (name.equals("postfield") && task != null) {
                if (task instanceof AnchorNode) {
                    AnchorNode an = (AnchorNode) task;
                    String[] old = an.postFields == null ? new String[0] : an.postFields;
                    String[] nf = new String[old.length + 2];
                    System.arraycopy(old, 0, nf, 0, old.length);
                    nf[old.length] = (String) a.get("name");
                    nf[old.length + 1] = (String) a.get("value");
                    an.postFields = nf;
                } else {
                    Node pf = new Node(Node.TYPE_MARK);
                    pf.setAttribute("postfield", "1");
                    pf.setAttribute("name", (String) a.get("name"));
                    pf.setAttribute("value", (String) a.get("value"));
                    task.addChild(pf);
                }
                continue;
            }
            if (name.equals("go") || name.equals("prev") || name.equals("refresh")) {
                String href = name.equals("prev") ? "ext:back" : name.equals("refresh") ? "ext:refresh" : (String) a.get("href");
                Node owner = current;
                if (owner instanceof AnchorNode) {
                    ((AnchorNode) owner).href = href;
                    ((AnchorNode) owner).post = "post".equalsIgnoreCase((String) a.get("method"));
                    task = owner;
                } else if (owner.getType() == Node.TYPE_DO) {
                    owner.setAttribute("href", href);
                    owner.setAttribute("method", (String) a.get("method"));
                    task = owner;
                } else if (owner.getType() == Node.TYPE_OPTION) {
                    ((AnchorNode) owner).href = href;
                }
                continue;
            }
            Node node = null;
            boolean container = !selfClose;
            if (name.equals("p") || name.equals("div") || name.equals("tr") || name.equals("li") || name.equals("center")
                    || name.equals("table") || name.equals("ul") || name.equals("ol") || name.equals("dl") || name.equals("dd")
                    || name.equals("dt") || name.equals("blockquote") || name.equals("pre") || name.equals("h1") || name.equals("h2")
                    || name.equals("h3") || name.equals("h4") || name.equals("h5") || name.equals("h6")) {
                node = new Node(name.startsWith("h") && name.length() == 2 ? Node.TYPE_BOLD : Node.TYPE_PARAGRAPH);
                if (node.getType() == Node.TYPE_BOLD) {
                    Node wrap = new Node(Node.TYPE_PARAGRAPH);
                    wrap.breakAfter = true;
                    current.addChild(wrap);
                    open.push(wrap);
                    current = wrap;
                    wrap.setAttribute("tag", name);
                }
                node.breakAfter = true;
            } else if (name.equals("br")) {
                node = new Node(Node.TYPE_BREAK);
                container = false;
            } else if (name.equals("hr")) {
                node = new Node(Node.TYPE_BREAK);
                container = false;
            } else if (name.equals("b") || name.equals("strong") || name.equals("em") || name.equals("i") || name.equals("u")
                    || name.equals("big") || name.equals("th")) {
                node = new Node(Node.TYPE_BOLD);
            } else if (name.equals("small")) {
                node = new Node(Node.TYPE_SMALL);
            } else if (name.equals("a")) {
                AnchorNode an = new AnchorNode(Node.TYPE_LINK);
                an.href = (String) a.get("href");
                node = an;
            } else if (name.equals("anchor")) {
                node = new AnchorNode(Node.TYPE_ANCHOR);
            } else if (name.equals("do")) {
                String label = (String) a.get("label");
                if (label == null) {
                    label = (String) a.get("type");
                }
                node = new TextNode(Node.TYPE_DO, "[" + (label == null ? "" : label) + "]");
            } else if (name.equals("img")) {
                ImageNode img = new ImageNode();
                img.src = (String) a.get("src");
                img.alt = (String) a.get("alt");
                img.width = toInt((String) a.get("width"));
                img.height = toInt((String) a.get("height"));
                node = img;
                container = false;
            } else if (name.equals("form")) {
                node = new Node(Node.TYPE_BLOCK);
                node.setAttribute("action", a.get("action") == null ? "" : (String) a.get("action"));
                node.setAttribute("method", (String) a.get("method"));
            } else if (name.equals("input") || name.equals("textarea")) {
                node = input(name, a);
                container = false;
                if (name.equals("textarea") && !selfClose) {
                    int endTa = text.indexOf("</textarea", i);
                    if (endTa >= 0 && node instanceof InputNode) {
                        ((InputNode) node).value = entities(text.substring(i, endTa));
                        i = endTa;
                    }
                }
            } else if (name.equals("select")) {
                ChoiceNode cn = new ChoiceNode();
                cn.name = (String) a.get("name");
                cn.defaultValue = (String) a.get("value");
                if (cn.defaultValue == null && cn.name != null) {
                    cn.defaultValue = (String) this.vars.get(cn.name);
                }
                cn.multiple = "true".equals(a.get("multiple")) || a.containsKey("multiple");
                node = cn;
                select = cn;
            } else if (name.equals("option")) {
                if (select == null) {
                    continue;
                }
                AnchorNode opt = new AnchorNode(Node.TYPE_OPTION);
                opt.value = (String) a.get("value");
                opt.href = (String) a.get("onpick");
                if (a.containsKey("selected") && select.defaultValue == null) {
                    select.selectedIndex = select.getChildCount();
                }
                while (current != select && open.size() > 1) {
                    open.pop();
                    current = (Node) open.peek();
                }
                node = opt;
            } else if (name.equals("fieldset")) {
                FoldNode f = new FoldNode((String) a.get("title"), true);
                this.parsed.folds.addElement(f);
                node = f;
            } else if (name.equals("timer")) {
                continue;
            } else {
                node = new Node(Node.TYPE_BLOCK);
            }
            String id = (String) a.get("id");
            if (id != null) {
                node.setAttribute("id", id);
            }
            current.addChild(node);
            if (container) {
                node.setAttribute("tag", name);
                open.push(node);
                current = node;
            }
        }
        String t = title.toString().trim();
        this.parsed.title = t.length() == 0 ? null : t;
        Page result = this.parsed;
        this.parsed = null;
        return result;
    }

    private Node input(String tagName, Hashtable a) {
        String type = tagName.equals("textarea") ? "text" : (String) a.get("type");
        type = type == null ? "text" : type.toLowerCase();
        String name = (String) a.get("name");
        String value = (String) a.get("value");
        if (type.equals("hidden")) {
            Node h = new Node(Node.TYPE_MARK);
            h.setAttribute("hidden", "1");
            h.setAttribute("name", name);
            h.setAttribute("value", value == null ? "" : value);
            return h;
        }
        if (type.equals("submit") || type.equals("reset") || type.equals("button") || type.equals("image")) {
            int t = type.equals("reset") ? Node.TYPE_RESET : type.equals("button") ? Node.TYPE_BUTTON : Node.TYPE_SUBMIT;
            String label = value != null ? value : type.equals("reset") ? "重置" : "提交";
            TextNode b = new TextNode(t, "[" + label + "]");
            b.setAttribute("name", name);
            b.setAttribute("value", value);
            return b;
        }
        if (type.equals("checkbox") || type.equals("radio")) {
            boolean radio = type.equals("radio");
            boolean on = a.containsKey("checked");
            TextNode b = new TextNode(radio ? Node.TYPE_RADIO : Node.TYPE_CHECKBOX, "");
            b.setAttribute("name", name);
            b.setAttribute("value", value == null ? "on" : value);
            if (on) {
                b.setAttribute("checked", "1");
            }
            b.text = (on ? (radio ? "(*) " : "[x] ") : (radio ? "( ) " : "[ ] "));
            return b;
        }
        if (type.equals("file")) {
            TextNode b = new TextNode(Node.TYPE_FILE, "[浏览...]");
            b.setAttribute("name", name);
            return b;
        }
        InputNode in = new InputNode();
        in.name = name;
        in.inputType = type;
        in.value = value;
        if (in.value == null && name != null) {
            in.value = (String) this.vars.get(name);
        }
        if (in.value == null) {
            in.value = "";
        }
        in.setAttribute("value", in.value);
        in.hint = (String) a.get("title");
        in.format = (String) a.get("format");
        in.size = toInt((String) a.get("size"));
        in.maxLength = toInt((String) a.get("maxlength"));
        if (name != null) {
            this.vars.put(name, in.value);
        }
        return in;
    }

    private static int toInt(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Node findOpen(Stack open, String name) {
        for (int k = open.size() - 1; k > 0; k--) {
            Node n = (Node) open.elementAt(k);
            if (name.equals(n.getAttribute("tag"))) {
                return n;
            }
        }
        return null;
    }

    /** Index of the '>' that ends the tag starting at i, skipping quoted attribute values. */
    private static int tagEnd(String s, int i) {
        char quote = 0;
        for (int k = i + 1; k < s.length(); k++) {
            char c = s.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return k;
            }
        }
        return s.length() - 1;
    }

    private static String tagName(String tag) {
        int k = 0;
        while (k < tag.length() && tag.charAt(k) > ' ' && tag.charAt(k) != '/') {
            k++;
        }
        return tag.substring(0, k).toLowerCase();
    }

    /** name -> value of the attributes (lower-case names, entities decoded). */
    private static Hashtable attributes(String tag) {
        Hashtable h = new Hashtable(4);
        int k = 0;
        int n = tag.length();
        while (k < n && tag.charAt(k) > ' ') {
            k++;
        }
        while (k < n) {
            while (k < n && tag.charAt(k) <= ' ') {
                k++;
            }
            int s = k;
            while (k < n && tag.charAt(k) > ' ' && tag.charAt(k) != '=') {
                k++;
            }
            if (s == k) {
                k++;
                continue;
            }
            String name = tag.substring(s, k).toLowerCase();
            while (k < n && tag.charAt(k) <= ' ') {
                k++;
            }
            String value = "";
            if (k < n && tag.charAt(k) == '=') {
                k++;
                while (k < n && tag.charAt(k) <= ' ') {
                    k++;
                }
                if (k < n && (tag.charAt(k) == '"' || tag.charAt(k) == '\'')) {
                    char q = tag.charAt(k);
                    int e = tag.indexOf(q, k + 1);
                    if (e < 0) {
                        e = n;
                    }
                    value = tag.substring(k + 1, e);
                    k = e + 1;
                } else {
                    int e = k;
                    while (e < n && tag.charAt(e) > ' ') {
                        e++;
                    }
                    value = tag.substring(k, e);
                    k = e;
                }
            }
            h.put(name, entities(value));
        }
        return h;
    }

    /** Collapses runs of white space to one space. */
    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c <= ' ' && c != '\u00a0') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c == '\u00a0' ? ' ' : c);
                space = false;
            }
        }
        return sb.toString();
    }

    /** Decodes the character references and the common named entities. */
    static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int k = 0;
        while (k < s.length()) {
            char c = s.charAt(k);
            int semi;
            if (c != '&' || (semi = s.indexOf(';', k)) < 0 || semi - k > 10) {
                sb.append(c);
                k++;
                continue;
            }
            String e = s.substring(k + 1, semi);
            int ch = -1;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                try {
                    ch = Integer.parseInt(e.substring(2), 16);
                } catch (NumberFormatException x) {
                    ch = -1;
                }
            } else if (e.startsWith("#")) {
                try {
                    ch = Integer.parseInt(e.substring(1));
                } catch (NumberFormatException x) {
                    ch = -1;
                }
            } else if (e.equals("amp")) {
                ch = '&';
            } else if (e.equals("lt")) {
                ch = '<';
            } else if (e.equals("gt")) {
                ch = '>';
            } else if (e.equals("quot")) {
                ch = '"';
            } else if (e.equals("apos")) {
                ch = '\'';
            } else if (e.equals("nbsp")) {
                ch = '\u00a0';
            } else if (e.equals("shy")) {
                ch = 0;
            } else if (e.equals("copy")) {
                ch = '\u00a9';
            } else if (e.equals("middot")) {
                ch = '\u00b7';
            }
            if (ch < 0) {
                sb.append(c);
                k++;
                continue;
            }
            if (ch > 0) {
                sb.append((char) ch);
            }
            k = semi + 1;
        }
        return sb.toString();
    }
}
