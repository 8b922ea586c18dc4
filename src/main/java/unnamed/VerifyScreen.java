/*
 * Friend-request dialogs are built as LCDUI forms, each with this object as its CommandListener,
 * and pushed onto the owner's screen stack (owner.gameCanvas). commandAction then sends the
 * matching auth request through sendRequest and pops or replaces screens. The fields requestId,
 * pendingId, remarkField, idField and the saved forms are shared between the entry points and
 * commandAction, so a command acts on whatever the last form set up. Server answers come in
 * through handleEvent, handleMessage and showInfo. Of these, only handleEvent checks active and
 * compares its contact id with requestId.
 */
package unnamed;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Adds a friend (MainScreen.friendAdder): asks for a number or takes one, checks it, sends the
 * friend request with its verification message and shows the server's answers (accepted,
 * refused, verification needed, a question to answer). Shows a friend request from another
 * account (approve, approve and add back, reject, block) and the answers to the user's own
 * requests (handleMessage). One flow is open at a time: the active flag blocks a second one, and
 * handleEvent only reacts while active and for the current requestId.
 */
public final class VerifyScreen implements CommandListener {
    /**
     * Shared heading for the showMessage forms of handleMessage status 7 and showInfo events 17
     * and 3.
     */
    private static final String title = UiStrings.getString(14);
    private MainScreen owner;
    /**
     * Number the current flow works on: set by showVerifyResult and showRequestForm, used by every
     * send in commandAction and by the filter in handleEvent.
     */
    private long requestId = 0;
    /**
     * Kept apart from requestId because handleMessage status 0 never checks active, so it can name
     * a number other than the current flow's.
     */
    private long pendingId = 0;
    /**
     * Package-visible as well as reachable through isActive and setActive; the entry points return
     * early while it is true.
     */
    boolean active = false;
    /**
     * Shared by the reject form and showInputForm; confirmCmd or submitCmd reads whichever field
     * was built last, and scanRemarkCmd pastes into it.
     */
    private TextField remarkField;
    /**
     * Built by showQueryForm and read by queryCmd and scanIdCmd.
     */
    private TextField idField;
    private Command detailCmd;
    private Command backCmd;
    private Command cancelCmd;
    private Command approveCmd;
    private Command passCmd;
    private Command rejectCmd;
    private Command okCmd;
    private Command submitCmd;
    private Command queryCmd;
    private Command scanIdCmd;
    private Command scanRemarkCmd;
    private Command confirmCmd;
    private Command blockCmd;
    private Form resultForm;
    private Form confirmForm;
    private Form requestForm;
    private Form infoForm;
    /**
     * Both stay null until showInfo event 16 first runs, so commandAction cannot match extraCmd
     * before then.
     */
    private Command extraCmd;
    private TextField extraField;

    public VerifyScreen(MainScreen owner) {
        this.resultForm = null;
        this.confirmForm = null;
        this.requestForm = null;
        this.infoForm = null;
        this.extraCmd = null;
        this.extraField = null;
        // The second argument is the MIDP command type (2 BACK, 3 CANCEL, 4 OK, 8 ITEM) and the
        // third is the priority, lower first, which orders the item commands pass 2, reject 3,
        // scan 4, block 5.
        this.detailCmd = new Command(UiStrings.getString(717), 4, 1);
        this.backCmd = new Command(UiStrings.getString(1), 2, 1);
        this.cancelCmd = new Command(UiStrings.getString(2), 3, 1);
        this.approveCmd = new Command(UiStrings.getString(4), 4, 1);
        this.passCmd = new Command(UiStrings.getString(6), 8, 2);
        this.rejectCmd = new Command(UiStrings.getString(5), 8, 3);
        // Same label and type as cancelCmd but a separate object; commandAction checks each on its
        // own, and both end in closeAndReturn.
        this.okCmd = new Command(UiStrings.getString(2), 3, 1);
        this.submitCmd = new Command(UiStrings.getString(39), 4, 1);
        this.queryCmd = new Command(UiStrings.getString(385), 4, 1);
        this.scanIdCmd = new Command(UiStrings.getString(35), 4, 2);
        this.scanRemarkCmd = new Command(UiStrings.getString(35), 8, 4);
        // Same label as submitCmd: submit sends kind 0 from showInputForm, while confirm sends
        // kind 4 from the reject form.
        this.confirmCmd = new Command(UiStrings.getString(39), 4, 1);
        this.blockCmd = new Command(UiStrings.getString(46), 8, 5);
        this.owner = owner;
    }

    /**
     * Starts adding uin as a friend: the checks of showVerifyResult, then the friend request goes
     * out with an empty verification message.
     */
    public final void add(long uin) {
        // A second add while a flow is open is dropped without any message.
        if (this.active) {
            return;
        }
        // An invalid number only raises an alert; active is left as it was.
        if (!PollTask2.isValidUin(uin)) {
            showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(17), null, AlertType.ERROR));
            return;
        }
        this.showVerifyResult(uin);
        // showVerifyResult leaves active set only when it pushed its result form; for the user's
        // own number or an existing friend it clears the flag, so nothing is sent.
        if (this.active) {
            sendRequest(uin, (byte) 0, "");
        }
    }

    /**
     * An auth request about uin from the user's nickname: kind 0 asks uin to be a friend, with note
     * as the verification message (or the answer to the verification question); kind 3 approves
     * and kind 4 rejects uin's request, note being the reason.
     */
    private static void sendRequest(long uin, byte kind, String note) {
        // Without a protocol object nothing goes out and the caller is not told; callers close or
        // replace their screens either way.
        if (PollTask2.protocol != null) {
            PollTask2.protocol.sendHandshake(uin, PollTask2.getNickOrUin(), kind, "", note == null ? "" : note, null);
        }
    }

    /** 2 for the user's own number, 4 for a buddy already in the list, 0 otherwise. */
    private static int stateOf(long uin) {
        // The own-number test comes first, so the user's own number yields 2 even if the friend
        // check would also match.
        if (uin == PollTask2.getUin()) {
            return 2;
        }
        if (PollTask2.isFriend(uin)) {
            return 4;
        }
        return 0;
    }

    private void push(Displayable d) {
        this.owner.gameCanvas.showDisplayable(d, true);
    }

    private Object pop() {
        return this.owner.gameCanvas.popScreen();
    }

    private Object peek() {
        return this.owner.gameCanvas.peekScreen();
    }

    private void showAlert(Alert alert) {
        this.owner.gameCanvas.showAlert(alert);
    }

    /** Back to the contact list, or one step back when it is not on the stack. */
    private void goHome() {
        // findScreen gives -1 when the contact list is not on the stack.
        if (this.owner.gameCanvas.findScreen(this.owner.groupScreen) != -1) {
            this.owner.gameCanvas.popTo(this.owner.groupScreen);
        } else {
            this.owner.gameCanvas.goBack();
        }
    }

    /**
     * Opens the number-entry form; the paste command is offered only when the clipboard holds text
     * at this moment.
     */
    public final void showQueryForm() {
        if (this.active) {
            return;
        }
        final Form form = new Form(UiStrings.getString(97));
        form.append(UiStrings.getString(8));
        // At most 10 characters with constraint 2 (NUMERIC); queryCmd still parses and validates
        // the text.
        this.idField = new TextField("", "", 10, 2);
        form.append(this.idField);
        form.addCommand(this.queryCmd);
        if (Clipboard.isSupported() && Clipboard.hasText()) {
            form.addCommand(this.scanIdCmd);
        }
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        MainCanvas2.getDisplay().setCurrentItem(this.idField);
        this.push(form);
        // The flag stays set until back (closeAndReturn) or a valid query clears it.
        this.active = true;
    }

    /**
     * active is set before the checks, so add can tell from the flag alone whether the result form
     * went up.
     */
    public final void showVerifyResult(final long requestId) {
        if (this.active) {
            return;
        }
        this.active = true;
        this.requestId = requestId;
        String message = null;
        boolean allowed = true;
        // stateOf yields 0, 2 or 4; 0 matches no case and leaves allowed true.
        switch (stateOf(this.requestId)) {
            case 2: {
                allowed = false;
                message = UiStrings.getString(11);
                break;
            }
            case 3: {
                allowed = false;
                message = UiStrings.getString(9);
                break;
            }
            case 4: {
                allowed = false;
                message = UiStrings.getString(10);
                break;
            }
        }
        if (!allowed) {
            // Cleared before the alert, so a new flow can start at once.
            this.active = false;
            this.showAlert(new Alert(UiStrings.getString(12), message, null, AlertType.INFO));
        }
        if (allowed) {
            (this.resultForm = new Form(UiStrings.getString(7))).append(UiStrings.getFormattedString(13, new String[] { String.valueOf(this.requestId) }));
            this.resultForm.append(UiStrings.getString(101));
            this.resultForm.addCommand(this.okCmd);
            this.resultForm.setCommandListener(this);
            this.push(this.resultForm);
        }
    }

    /**
     * Does not set active, so handleEvent ignores events while only this form is up; passCmd sets
     * the flag itself.
     */
    public final void showRequestForm(final long requestId, final String message) {
        if (this.active) {
            return;
        }
        this.requestId = requestId;
        final Form form = new Form(UiStrings.getString(14));
        form.append(new StringBuffer().append(this.requestId).append("请求您的验证\n\n附加消息:\n\n").append(message).toString());
        form.addCommand(this.approveCmd);
        form.addCommand(this.passCmd);
        form.addCommand(this.rejectCmd);
        form.addCommand(this.blockCmd);
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        this.push(form);
    }

    /**
     * Unwinds one flow. Example: in the add flow the stack ends [..., resultForm, eventForm]; back
     * pops eventForm, finds resultForm, pops it too, then hands the screen beneath to popTo.
     */
    private void closeAndReturn() {
        this.active = false;
        this.pop();
        final Object current;
        if ((current = this.peek()) != null) {
            // the result and confirmation screens sit on top of the form that opened them
            if (current.equals(this.resultForm) || current.equals(this.confirmForm)) {
                this.pop();
            }
            if (this.peek() != null) {
                // The screen now on top is handed to popTo so the canvas returns to it.
                this.owner.gameCanvas.popTo(this.peek());
            }
        }
    }

    /**
     * One branch per command. Branches that send set or clear active first, so the filter in
     * handleEvent matches the screen that follows.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.equals(this.backCmd) || command.equals(this.cancelCmd)) {
            this.closeAndReturn();
        } else if (command.equals(this.okCmd)) {
            this.closeAndReturn();
        } else if (command.equals(this.submitCmd)) {
            this.active = false;
            // remarkField here is the one from showInputForm, sent as the verification message.
            sendRequest(this.requestId, (byte) 0, this.remarkField.getString());
            this.closeAndReturn();
            final Alert alert = new Alert(UiStrings.getString(164), "请求已经提交，请等待回应。", null, AlertType.INFO);
            // The notice closes itself after 2500 ms.
            alert.setTimeout(2500);
            this.showAlert(alert);
        } else if (command.equals(this.queryCmd)) {
            // -1 marks a rejected entry. Empty text, non-digits, values beyond long range and ids
            // failing isValidUin all leave it at -1, so only a positive valid id goes on.
            long enteredId = -1L;
            try {
                if (!PollTask2.isValidUin(enteredId = Long.parseLong(this.idField.getString()))) {
                    enteredId = -1L;
                }
            }
            catch (Exception ex) {}
            if (enteredId > 0L) {
                // Cleared first because add returns at once while the flag is set.
                this.active = false;
                // The query form is replaced by the request's result form.
                this.pop();
                this.add(enteredId);
            } else {
                this.showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(17), null, AlertType.ERROR));
            }
        } else if (command.equals(this.approveCmd)) {
            // Kind 3 approves the asker's request; no screen of this flow stays open.
            this.active = false;
            sendRequest(this.requestId, (byte) 3, "");
            this.goHome();
        } else if (command.equals(this.passCmd)) {
            // Set so that handleEvent answers about requestId reach this flow; the asker is sent a
            // kind 0 request with an empty message.
            this.active = true;
            sendRequest(this.requestId, (byte) 0, "");
            // Going home before the push leaves the result form straight above the contact list;
            // it carries cancelCmd instead of okCmd.
            this.goHome();
            (this.resultForm = new Form(UiStrings.getString(7))).append(UiStrings.getFormattedString(13, new String[] { String.valueOf(this.requestId) }));
            this.resultForm.append(UiStrings.getString(101));
            this.resultForm.addCommand(this.cancelCmd);
            this.resultForm.setCommandListener(this);
            this.push(this.resultForm);
        } else if (command.equals(this.rejectCmd)) {
            // The reason form replaces the request form (pop, then push): up to 15 characters,
            // constraint 0 (ANY). Paste is offered whenever the clipboard is supported, even if it
            // is empty.
            final Form inputForm = new Form(UiStrings.getString(18));
            inputForm.append(UiStrings.getFormattedString(19, new String[] { String.valueOf(this.requestId) }));
            inputForm.append(this.remarkField = new TextField("", "", 15, 0));
            inputForm.addCommand(this.confirmCmd);
            if (Clipboard.isSupported()) {
                inputForm.addCommand(this.scanRemarkCmd);
            }
            inputForm.addCommand(this.cancelCmd);
            inputForm.setCommandListener(this);
            this.pop();
            this.push(inputForm);
        } else if (command.equals(this.confirmCmd)) {
            // The reason form is popped and the stack unwound before the kind 4 request carries
            // the typed reason.
            this.pop();
            this.active = false;
            this.goHome();
            sendRequest(this.requestId, (byte) 4, this.remarkField.getString());
        } else if (command.equals(this.scanIdCmd)) {
            Clipboard.pasteInto(this.idField);
        } else if (command.equals(this.scanRemarkCmd)) {
            Clipboard.pasteInto(this.remarkField);
        } else if (command.equals(this.blockCmd)) {
            // The asker is put on the black list and its request rejected.
            DataStore.markRemoved(PollTask2.getOrCreateRecord(this.requestId));
            this.owner.groupScreen.onLeave();
            // Kind 4 with an empty reason.
            sendRequest(this.requestId, (byte) 4, "");
            this.goHome();
        } else if (command.equals(this.detailCmd)) {
            // Opens a chat with pendingId, which event 2 or message status 0 set.
            this.active = false;
            this.owner.openChat(this.pendingId, null);
        } else if (command.equals(this.extraCmd)) {
            // The typed answer goes out as the kind 0 message; the confirmation form then waits
            // for event 2, which pops it and the question form, or event 18, which pops it alone.
            sendRequest(this.requestId, (byte) 0, this.extraField.getString());
            this.active = true;
            (this.confirmForm = new Form(UiStrings.getString(18))).append(UiStrings.getString(740));
            this.confirmForm.addCommand(this.cancelCmd);
            this.confirmForm.setCommandListener(this);
            this.push(this.confirmForm);
        }
    }

    /**
     * Events for other numbers, or arriving when no flow is open, are ignored.
     */
    public final void handleEvent(final short event, final long contactId) {
        if (!this.active || contactId != this.requestId) {
            return;
        }
        switch (event) {
            case 2: {
                // When the confirmation form is on top, it and the question form under it are
                // popped, so the success form replaces both.
                if (this.confirmForm != null && this.confirmForm.equals(this.peek())) {
                    this.pop();
                    this.pop();
                }
                // Here contactId equals requestId because of the filter above.
                this.pendingId = contactId;
                final Form form = new Form(UiStrings.getString(7));
                form.append(UiStrings.getFormattedString(20, new String[] { String.valueOf(contactId) }));
                form.addCommand(this.detailCmd);
                form.addCommand(this.backCmd);
                form.setCommandListener(this);
                this.push(form);
                break;
            }
            case 3: {
                final Form warnForm = new Form(UiStrings.getString(7));
                warnForm.append(UiStrings.getFormattedString(21, new String[] { String.valueOf(contactId) }));
                warnForm.addCommand(this.backCmd);
                warnForm.setCommandListener(this);
                // The top screen, normally the result form, is replaced by the notice.
                this.pop();
                this.push(warnForm);
                break;
            }
            case 4: {
                // The form's submitCmd sends the request again with the typed message.
                this.showInputForm(contactId);
                break;
            }
            case 18: {
                // Only the confirmation form is popped, leaving the question form up for another
                // answer; active stays set.
                if (this.peek() != null && this.peek().equals(this.confirmForm)) {
                    this.pop();
                    final Alert alert = new Alert(UiStrings.getString(164), UiStrings.getString(741), null, AlertType.WARNING);
                    alert.setTimeout(2500);
                    this.showAlert(alert);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Shows a friend request to the user or an answer to the user's own request, by status: 6 a
     * request (with its message), 7 the user's request reached the other, 1 rejected (with the
     * reason), 0 added. false for other statuses, which are not friend requests.
     */
    public final boolean handleMessage(final RequestBase request) {
        // Runs whether or not a flow is active; status 6 still goes through the active check in
        // showRequestForm.
        switch (request.status) {
            case 6: {
                this.showRequestForm(request.appId, request.text);
                return true;
            }
            case 7: {
                this.showMessage(VerifyScreen.title, new StringBuffer().append(request.appId).append(UiStrings.getString(324)).toString());
                return true;
            }
            case 1: {
                this.showMessage(UiStrings.getString(12), new StringBuffer().append(request.appId).append(UiStrings.getString(24)).append(request.text).toString());
                return true;
            }
            case 0: {
                final long senderId;
                // Saved so detailCmd opens a chat with the sender.
                this.pendingId = (senderId = request.appId);
                final Form form = new Form(UiStrings.getString(26));
                form.append(new StringBuffer().append(String.valueOf(senderId)).append(UiStrings.getString(25)).toString());
                form.addCommand(this.detailCmd);
                form.addCommand(this.backCmd);
                form.setCommandListener(this);
                this.push(form);
                return true;
            }
        }
        return false;
    }

    /**
     * Back on any of these forms goes through closeAndReturn, which also clears active.
     */
    private void showMessage(final String heading, final String text) {
        final Form form = new Form(heading);
        form.append(text);
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        this.push(form);
    }

    /**
     * Public and does not check or set active; it replaces remarkField, so a later confirmCmd or
     * submitCmd reads this form's text.
     */
    public final void showInputForm(final long contactId) {
        this.requestForm = new Form(UiStrings.getString(18));
        this.requestForm.append(new StringBuffer().append(contactId).append(UiStrings.getString(22)).toString());
        this.requestForm.append(UiStrings.getString(23));
        this.requestForm.append(this.remarkField = new TextField("", "", 15, 0));
        this.requestForm.addCommand(this.submitCmd);
        if (Clipboard.isSupported()) {
            this.requestForm.addCommand(this.scanRemarkCmd);
        }
        this.requestForm.addCommand(this.cancelCmd);
        this.requestForm.setCommandListener(this);
        this.push(this.requestForm);
    }


    public final boolean isActive() {
        return this.active;
    }

    /**
     * Lets other code open or clear the flag; the entry points read it directly.
     */
    public final void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Events other than 16, 17 and 3 are ignored. None of them checks active or compares contactId
     * with requestId.
     */
    public final void showInfo(final short event, final long contactId, final String text) {
        if (event == 16) {
            final String question = text;
            this.infoForm = new Form(UiStrings.getString(739));
            // A new command on each question form; commandAction matches only the latest one.
            this.extraCmd = new Command(UiStrings.getString(738), 4, 1);
            // The answer takes up to 20 characters of any text.
            this.extraField = new TextField("", "", 20, 0);
            this.infoForm.append(new StringItem(UiStrings.getString(736), ""));
            this.infoForm.append(new StringItem(question, ""));
            this.infoForm.append(new StringItem(UiStrings.getString(737), ""));
            this.infoForm.append(this.extraField);
            this.infoForm.addCommand(this.extraCmd);
            this.infoForm.addCommand(this.cancelCmd);
            this.infoForm.setCommandListener(this);
            this.push(this.infoForm);
            // Focus moves to the answer field after the form is shown.
            MainCanvas2.getDisplay().setCurrentItem(this.extraField);
        }
        else if (event == 17) {
            this.showMessage(VerifyScreen.title, text);
        }
        else if (event == 3) {
            this.showMessage(VerifyScreen.title, UiStrings.getString(9));
        }
    }
}
