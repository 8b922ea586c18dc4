package unnamed;

import java.util.Vector;

/**
 * The action panel of the main screen: shows the text of a contact's pending request, of a
 * server request (verify, detail, reply), a list of entries to choose from, or a plain text, in
 * the scroll label, and remembers what it shows so the right action can follow.
 */
public final class DialogHelper implements ActivateListener {
    private MainScreen owner;
    private CacheRecord record;
    private RequestBase request;
    private int mode;
    private int slot;
    private Vector listItems;
    private boolean listEditable;

    public DialogHelper(MainScreen owner) {
        this.owner = owner;
    }

    /**
     * Shows a composer prompt: mode picks the action (102 = recommend by SMS), text is the body
     * offered to the user.
     */
    public final void show(MainScreen screen, int index, Object target, int mode, String text, boolean modal) {
        this.mode = mode;
        this.record = null;
        this.request = null;
        screen.showLabel(StringTable.get(212), "", text, 1, this);
    }

    /**
     * Shows text about a record. mode 0 shows the entry itself, mode 1 a request pending on it.
     */
    public final void showItem(int mode, CacheRecord record, int slot, String text) {
        this.mode = mode;
        this.record = record;
        this.slot = slot;
        this.request = null;
        String title = record != null ? record.getDisplayName() : "";
        this.owner.showLabel(title, "", text != null ? text : "", 1, this);
    }

    public final void openEntry(CacheRecord record) {
        if (record == null) {
            return;
        }
        showItem(0, record, 100, record.getLabel());
    }

    /**
     * Shows the names of the entries, one per line. items is a Vector of entries or null.
     */
    public final void showList(Object items, boolean editable) {
        this.listItems = items instanceof Vector ? (Vector) items : null;
        this.listEditable = editable;
        StringBuffer sb = new StringBuffer();
        if (this.listItems != null) {
            for (int i = 0; i < this.listItems.size(); i++) {
                Object o = this.listItems.elementAt(i);
                if (o instanceof CacheRecord) {
                    sb.append(((CacheRecord) o).getDisplayName());
                } else {
                    sb.append(String.valueOf(o));
                }
                sb.append('\n');
            }
        } else if (items != null) {
            sb.append(items.toString());
        }
        this.owner.showLabel(StringTable.get(149), "", sb.toString(), 1, this);
    }

    public final void showRequest(RequestBase request) {
        showRequest(request, 19);
    }

    public final void showRequestDetail(RequestBase request) {
        showRequest(request, 20);
    }

    public final void showRequestReply(RequestBase request) {
        showRequest(request, 21);
    }

    private void showRequest(RequestBase request, int mode) {
        this.request = request;
        this.record = null;
        this.mode = mode;
        this.owner.showLabel(StringTable.get(14), "", request.text, 1, this);
    }

    public final void showText(String text, String source) {
        this.mode = -1;
        this.owner.showLabel(source != null ? source : "", "", text, 1, this);
    }

    public final void dismiss() {
        this.record = null;
        this.request = null;
        this.listItems = null;
        if (this.owner.scrollLabel != null) {
            this.owner.scrollLabel.reset();
        }
        this.owner.gameCanvas.requestRepaint();
    }

    /**
     * Left soft key on the shown text: opens the link it contains, if any, then closes.
     */
    public final void onLeftSoftKey(Object source) {
        String text = this.request != null ? this.request.text : null;
        dismiss();
        if (text != null) {
            Navigator.open(this.owner, text);
        }
    }

    public final void onRightSoftKey(Object source) {
        dismiss();
    }

    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }
}
