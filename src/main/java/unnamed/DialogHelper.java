package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The action panel of the main screen: opens the SMS composer for a mobile contact, and shows the
 * text of a server request (verify, detail, reply), a list of entries to choose from, or a plain
 * text in the scroll label, remembering what it shows so the right action can follow.
 */
public final class DialogHelper implements ActivateListener, CommandListener {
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
     * Shows a composer prompt: mode picks the action (102 = recommend by SMS, the SMS composer's
     * mode of that name), text is the body offered to the user.
     */
    public final void show(MainScreen screen, int index, Object target, int mode, String text, boolean modal) {
        if (mode == 102) {
            showItem(0, null, mode, text);
            return;
        }
        this.mode = mode;
        this.record = null;
        this.request = null;
        screen.showLabel(Strings.get(212), "", text, 1, this);
    }

    /**
     * Opens the SMS composer for a mobile contact: state 0 writes a new message, state 1 shows a
     * pending message for review. slot is the composer mode (100 sends to the number the record
     * holds, 101 to a number the user types).
     */
    public final void showItem(int mode, CacheRecord record, int slot, String text) {
        this.mode = mode;
        this.record = record;
        this.slot = slot;
        this.request = null;
        new SmsComposer(this.owner).show(mode, record, slot, text != null ? text : "", true);
    }

    /** Shows a record's name and its text in the message dialog. */
    public final void openEntry(CacheRecord record) {
        if (record == null) {
            return;
        }
        this.mode = 0;
        this.record = record;
        this.slot = 100;
        this.request = null;
        String text = record.getLabel();
        showText(text != null ? text : "", record.getDisplayName());
    }

    /**
     * Lists the away replies (状态 > 离开), one per row, titled 离开. items is a Vector of entries
     * or null.
     */
    public final void showList(Object items, boolean editable) {
        this.listItems = items instanceof Vector ? (Vector) items : new Vector();
        this.listEditable = editable;
        List list = new List(Strings.get(149), List.IMPLICIT);
        for (int i = 0; i < this.listItems.size(); i++) {
            list.append(String.valueOf(this.listItems.elementAt(i)), null);
        }
        list.addCommand(new Command(Strings.get(1), Command.BACK, 1));
        list.setCommandListener(this);
        this.owner.gameCanvas.showDisplayable(list, true);
    }

    /** The reply chosen becomes the auto-reply sent while away; back only closes the list. */
    public final void commandAction(Command command, Displayable list) {
        if (command == List.SELECT_COMMAND && ((List) list).getSelectedIndex() >= 0) {
            PollTask2.setExtraText(String.valueOf(this.listItems.elementAt(((List) list).getSelectedIndex())));
        }
        this.owner.gameCanvas.goBack();
        this.owner.gameCanvas.requestRepaint();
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
        this.owner.showLabel(Strings.get(14), "", request.text, 1, this);
    }

    /** Shows a text under its source (a heading line) in the message dialog. */
    public final void showText(String text, String source) {
        this.mode = -1;
        this.owner.showNotice(source != null ? source + "\n" + text : text, 1);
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
