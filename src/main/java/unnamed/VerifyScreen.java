package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Drives the request, verify and reject flows, with one flow open at a time. The active flag
 * blocks a second flow, and handleEvent only reacts while active and for the current requestId.
 */
public final class VerifyScreen implements InputHandler, CommandListener {
    private static final String title = UiStrings.getString(14);
    private AppContext client;
    private long requestId = 0;
    private long pendingId = 0;
    boolean active = false;
    private TextField remarkField;
    private TextField idField;
    private Command detailCmd;
    private Command backCmd;
    private Command cancelCmd;
    private Command okCmd;
    private Command submitCmd;
    private Command queryCmd;
    private Command scanIdCmd;
    private Command approveCmd;
    private Command passCmd;
    private Command rejectCmd;
    private Command scanRemarkCmd;
    private Command confirmCmd;
    private Command blockCmd;
    private ItemListView itemList;
    private MenuList2 menu;
    private Form resultForm;
    private Form confirmForm;
    private Form requestForm;
    private Form warnForm;
    private Form inputForm;
    private Vector items;
    private Form infoForm;
    private Command extraCmd;
    private TextField extraField;

    public VerifyScreen(AppContext client) {
        this.itemList = null;
        this.resultForm = null;
        this.confirmForm = null;
        this.requestForm = null;
        this.warnForm = null;
        this.inputForm = null;
        this.infoForm = null;
        this.extraCmd = null;
        this.extraField = null;
        this.detailCmd = new Command(UiStrings.getString(717), 4, 1);
        this.backCmd = new Command(UiStrings.getString(1), 2, 1);
        this.cancelCmd = new Command(UiStrings.getString(2), 3, 1);
        // Same label as cancelCmd but a separate object, so commandAction can tell the result
        // screen's close apart from the other cancels.
        this.okCmd = new Command(UiStrings.getString(2), 3, 1);
        this.submitCmd = new Command(UiStrings.getString(39), 4, 1);
        this.queryCmd = new Command(UiStrings.getString(385), 4, 1);
        this.scanIdCmd = new Command(UiStrings.getString(35), 4, 2);
        this.approveCmd = new Command(UiStrings.getString(4), 4, 1);
        this.passCmd = new Command(UiStrings.getString(6), 8, 2);
        this.rejectCmd = new Command(UiStrings.getString(5), 8, 3);
        this.scanRemarkCmd = new Command(UiStrings.getString(35), 8, 4);
        this.confirmCmd = new Command(UiStrings.getString(39), 4, 1);
        this.blockCmd = new Command(UiStrings.getString(46), 8, 5);
        this.client = client;
        // The menu items carry action codes 41 and 53, which come back through onMenuAction.
        this.menu = new MenuList2(client.screens);
        this.menu.add(new Tag(UiStrings.getString(92), 41, this, 0));
        this.menu.add(new Tag(UiStrings.getString(46), 53, this, 0));
    }

    public final void showQueryForm() {
        // While a flow is active this call does nothing, so a second query form cannot be stacked
        // on the first.
        if (this.active) {
            return;
        }
        final Form form = new Form(UiStrings.getString(97));
        form.append(UiStrings.getString(8));
        // Up to 10 characters with constraint 2 (NUMERIC), so only digits can be typed.
        this.idField = new TextField("", "", 10, 2);
        form.append(this.idField);
        form.addCommand(this.queryCmd);
        // Paste is offered only when the clipboard exists and already holds something.
        if (Clipboard.isSupported() && Clipboard.hasContent()) {
            form.addCommand(this.scanIdCmd);
        }
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        // Focus is set on the field before the form is pushed.
        this.client.screens.getDisplay().setCurrentItem(this.idField);
        this.client.screens.push((Displayable)form, true);
        this.active = true;
    }

    public final void showVerifyResult(final long requestId) {
        if (this.active) {
            return;
        }
        this.active = true;
        this.requestId = requestId;
        String message = null;
        boolean allowed = true;
        // States 2, 3 and 4 each block the request with their own message. Any other state,
        // including unknown ones, leaves allowed true.
        switch (DataManager.getState(this.requestId)) {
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
            // Cleared again so that later calls are not ignored after the refusal.
            this.active = false;
            this.client.screens.show(new Alert(UiStrings.getString(12), message, null, AlertType.INFO));
        }
        if (allowed) {
            (this.resultForm = new Form(UiStrings.getString(7))).append(UiStrings.getFormattedString(13, new String[] { String.valueOf(this.requestId) }));
            this.resultForm.append(UiStrings.getString(101));
            this.resultForm.addCommand(this.okCmd);
            this.resultForm.setCommandListener(this);
            this.client.screens.push((Displayable)this.resultForm, true);
        }
    }

    public final void showRequestForm(final long requestId, final String message) {
        if (this.active) {
            return;
        }
        this.requestId = requestId;
        final Form form = new Form(UiStrings.getString(14));
        // The message is appended as given. A null message shows as the text "null".
        form.append(new StringBuffer().append(this.requestId).append("请求您的验证\n\n附加消息:\n\n").append(message).toString());
        form.addCommand(this.approveCmd);
        form.addCommand(this.passCmd);
        form.addCommand(this.rejectCmd);
        form.addCommand(this.blockCmd);
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        this.client.screens.push((Displayable)form, true);
    }

    /**
     * Pops the current screen. If that uncovers the result or confirm form, it pops that too, then
     * shows whatever is on top. If the stack is empty after the first pop, nothing is shown.
     */
    private void closeAndReturn() {
        this.active = false;
        this.client.screens.pop();
        final Object current;
        if ((current = this.client.screens.peek()) != null) {
            // the result and confirmation screens sit on top of the form that opened them
            if (current.equals(this.resultForm) || current.equals(this.confirmForm)) {
                this.client.screens.pop();
            }
            this.client.screens.show(this.client.screens.peek());
        }
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.equals(this.backCmd) || command.equals(this.cancelCmd)) {
            this.closeAndReturn();
        } else if (command.equals(this.okCmd)) {
            this.closeAndReturn();
        } else if (command.equals(this.submitCmd)) {
            this.active = false;
            DataManager.sendRequest(this.requestId, this.remarkField.getString());
            this.closeAndReturn();
            // The alert is shown after closeAndReturn, so it appears over the restored screen and
            // not the form just closed.
            final Alert alert = new Alert(UiStrings.getString(164), "请求已经提交，请等待回应。", null, AlertType.INFO);
            alert.setTimeout(2500);
            this.client.screens.show(alert);
        } else if (command.equals(this.queryCmd)) {
            // -1 marks a rejected entry. Empty text, non-digits, values beyond long range and ids
            // failing isValidId all leave it at -1, so only a positive valid id goes on.
            long enteredId = -1L;
            try {
                if (!DataManager.isValidId(enteredId = Long.parseLong(this.idField.getString()))) {
                    enteredId = -1L;
                }
            }
            catch (Exception ex) {}
            if (enteredId > 0L) {
                this.active = false;
                // The query form is replaced by the list, shown in loading state until refresh
                // fills it.
                this.client.screens.pop();
                this.requestId = enteredId;
                this.items = DataManager.search(enteredId);
                this.itemList = new ItemListView(this.client, UiStrings.getString(99), this.menu, null);
                this.itemList.setLoading(true);
                this.client.screens.push(this.itemList, true);
            } else {
                this.client.screens.show(new Alert(UiStrings.getString(16), UiStrings.getString(17), null, AlertType.ERROR));
            }
        } else if (command.equals(this.approveCmd)) {
            this.active = false;
            DataManager.approve(this.requestId);
            this.client.screens.goHome();
        } else if (command.equals(this.passCmd)) {
            // Stays active so the events for this requestId that answer the request still reach
            // handleEvent.
            this.active = true;
            DataManager.approveAndRequest(this.requestId);
            this.client.screens.goHome();
            (this.resultForm = new Form(UiStrings.getString(7))).append(UiStrings.getFormattedString(13, new String[] { String.valueOf(this.requestId) }));
            this.resultForm.append(UiStrings.getString(101));
            this.resultForm.addCommand(this.cancelCmd);
            this.resultForm.setCommandListener(this);
            this.client.screens.push((Displayable)this.resultForm, true);
        } else if (command.equals(this.rejectCmd)) {
            this.inputForm = new Form(UiStrings.getString(18));
            this.inputForm.append(UiStrings.getFormattedString(19, new String[] { String.valueOf(this.requestId) }));
            this.inputForm.append(this.remarkField = new TextField("", "", 15, 0));
            this.inputForm.addCommand(this.confirmCmd);
            if (Clipboard.isSupported()) {
                this.inputForm.addCommand(this.scanRemarkCmd);
            }
            this.inputForm.addCommand(this.cancelCmd);
            this.inputForm.setCommandListener(this);
            // The request form is replaced by the reject form, not stacked under it.
            this.client.screens.pop();
            this.client.screens.push((Displayable)this.inputForm, true);
        } else if (command.equals(this.confirmCmd)) {
            // The reject form is removed and the user sent home before the rejection goes out.
            this.client.screens.pop();
            this.active = false;
            this.client.screens.goHome();
            DataManager.sendRejection(this.requestId, this.remarkField.getString());
        } else if (command.equals(this.scanIdCmd)) {
            Clipboard.pasteInto(this.idField);
        } else if (command.equals(this.scanRemarkCmd)) {
            Clipboard.pasteInto(this.remarkField);
        } else if (command.equals(this.blockCmd)) {
            this.client.blockContact(this.requestId, -1);
        } else if (command.equals(this.detailCmd)) {
            // Opens a chat with pendingId, which only event 2 or message type 0 set.
            this.client.chats.open(-1, this.pendingId, DataManager.getContact(this.pendingId).getName());
        } else if (command.equals(this.extraCmd)) {
            DataManager.sendAnswer(this.requestId, this.extraField.getString());
            // Stays active so event 2 or 18 for this requestId can close the confirm form.
            this.active = true;
            (this.confirmForm = new Form(UiStrings.getString(18))).append(UiStrings.getString(740));
            this.confirmForm.addCommand(this.cancelCmd);
            this.confirmForm.setCommandListener(this);
            this.client.screens.push((Displayable)this.confirmForm, true);
        }
    }

    @Override
    public final void handleEvent(final short event, final long contactId) {
        // Events for other contacts, or arriving while no flow is open, are dropped.
        if (!this.active || contactId != this.requestId) {
            return;
        }
        if (this.itemList != null) {
            this.itemList.setLoading(false);
        }
        switch (event) {
            case 2: {
                // When the confirm form is on top, both it and the answer form beneath it are
                // removed before the result is shown.
                if (this.client.screens.peek().equals(this.confirmForm)) {
                    this.client.screens.pop();
                    this.client.screens.pop();
                }
                this.pendingId = contactId;
                final Form form = new Form(UiStrings.getString(7));
                form.append(UiStrings.getFormattedString(20, new String[] { String.valueOf(contactId) }));
                form.addCommand(this.detailCmd);
                form.addCommand(this.backCmd);
                form.setCommandListener(this);
                this.client.screens.push((Displayable)form, true);
                break;
            }
            case 3: {
                this.warnForm = new Form(UiStrings.getString(7));
                this.warnForm.append(UiStrings.getFormattedString(21, new String[] { String.valueOf(contactId) }));
                this.warnForm.addCommand(this.backCmd);
                this.warnForm.setCommandListener(this);
                // The top screen is replaced by the warning.
                this.client.screens.pop();
                this.client.screens.push((Displayable)this.warnForm, true);
                break;
            }
            case 4: {
                this.showInputForm(contactId);
                break;
            }
            case 18: {
                // This only acts when the confirm form is on top. Otherwise the event is ignored.
                if (this.client.screens.peek() != null && this.client.screens.peek().equals(this.confirmForm)) {
                    this.client.screens.pop();
                    final Alert alert = new Alert(UiStrings.getString(164), UiStrings.getString(741), null, AlertType.WARNING);
                    // 2500 ms, so the alert closes by itself after two and a half seconds.
                    alert.setTimeout(2500);
                    this.client.screens.show(alert);
                    break;
                }
                break;
            }
        }
    }

    public final void handleMessage(final ChatMessage chatMessage) {
        switch (chatMessage.getType()) {
            case 6: {
                // Ignored while another flow is active, because showRequestForm returns early.
                this.showRequestForm(chatMessage.getSenderId(), chatMessage.getText());
                break;
            }
            case 7: {
                this.showMessage(VerifyScreen.title, new StringBuffer().append(chatMessage.getSenderId()).append(UiStrings.getString(324)).toString());
                break;
            }
            case 1: {
                this.showMessage(UiStrings.getString(12), new StringBuffer().append(chatMessage.getSenderId()).append(UiStrings.getString(24)).append(chatMessage.getText()).toString());
                break;
            }
            case 0: {
                final long senderId;
                // Kept so that detailCmd on this form opens the sender's chat.
                this.pendingId = (senderId = chatMessage.getSenderId());
                final Form form = new Form(UiStrings.getString(26));
                form.append(new StringBuffer().append(String.valueOf(senderId)).append(UiStrings.getString(25)).toString());
                form.addCommand(this.detailCmd);
                form.addCommand(this.backCmd);
                form.setCommandListener(this);
                this.client.screens.push((Displayable)form, true);
                break;
            }
        }
    }

    private void showMessage(final String heading, final String text) {
        final Form form = new Form(heading);
        form.append(text);
        form.addCommand(this.backCmd);
        form.setCommandListener(this);
        this.client.screens.push((Displayable)form, true);
    }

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
        this.client.screens.push((Displayable)this.requestForm, true);
    }

    public final void onMenuAction(final int action) {
        // Fetched before the switch. Actions 41 and 53 do nothing when nothing is selected.
        final Message selected = this.itemList.getSelected();
        switch (action) {
            case 41: {
                if (selected != null) {
                    this.showVerifyResult(selected.getId());
                    break;
                }
                break;
            }
            case 42: {
                this.client.screens.goHome();
                // Ends the flow and drops the list, so later refresh calls do nothing.
                this.active = false;
                this.itemList = null;
                break;
            }
            case 53: {
                if (selected != null) {
                    this.client.blockContact(selected.getId(), selected.getGroupId());
                    break;
                }
                break;
            }
        }
    }

    public final void refresh() {
        // Acts only while the list is still loading. The loading flag is cleared only when results
        // exist. A null or empty result shows a message instead.
        if (this.itemList != null && this.itemList.isLoading()) {
            if (this.items != null && this.items.size() != 0) {
                this.itemList.setItems(this.items);
                this.itemList.setLoading(false);
            }
            else {
                this.itemList.showMessage(UiStrings.getString(100), 3);
            }
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final void showInfo(final short event, final long contactId, final String text) {
        // Event 16 builds the answer form, events 17 and 3 show plain messages, and any other
        // event is ignored.
        if (event == 16) {
            final String question = text;
            this.infoForm = new Form(UiStrings.getString(739));
            // extraCmd is created here, so until this runs the extraCmd branch in commandAction
            // cannot match.
            this.extraCmd = new Command(UiStrings.getString(738), 4, 1);
            this.extraField = new TextField("", "", 20, 0);
            this.infoForm.append(new StringItem(UiStrings.getString(736), ""));
            this.infoForm.append(new StringItem(question, ""));
            this.infoForm.append(new StringItem(UiStrings.getString(737), ""));
            this.infoForm.append(this.extraField);
            this.infoForm.addCommand(this.extraCmd);
            this.infoForm.addCommand(this.cancelCmd);
            this.infoForm.setCommandListener(this);
            this.client.pushScreen((Displayable)this.infoForm, true);
            // Focus is moved into the answer field after the form is pushed.
            this.client.screens.getDisplay().setCurrentItem(this.extraField);
        }
        else if (event == 17) {
            this.showMessage(VerifyScreen.title, text);
        }
        else if (event == 3) {
            this.showMessage(VerifyScreen.title, UiStrings.getString(9));
        }
    }
}
