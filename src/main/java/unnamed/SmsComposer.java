/*
 * Drives an SMS compose flow on LCDUI forms: init or one of its variants stores the recipient,
 * mode, draft and state, and showForm then builds either the editable input form (state 0) or a
 * read-only review form (state 1). The two commandAction methods route each command by the
 * displayable or item it came from. The send path trims or splits the text, checks the number,
 * shows a confirm form and then hands the message to an SmsSender. showNotice and onScroll build
 * result forms whose commands return to the kept input form or pop the screen stack. init must run
 * before showForm, because the forms read mode, phone, draft and recipient.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SmsComposer implements CommandListener, ItemCommandListener, ScrollListener {
	private MainScreen app;
	private CacheRecord recipient;
	private Form form;
	private TextField numberField, input;
	private Command sendCommand = new Command(Strings.get(37), Command.OK, 1);
	private Command backCommand = new Command(Strings.get(1), Command.BACK, 1);
	private Command nextCommand = new Command(Strings.get(2), Command.BACK, 1);
	private Command okCommand = new Command(Strings.get(0), Command.OK, 1);
	private Command retryCommand = new Command(Strings.get(0), Command.OK, 1);
	private Command editCommand = new Command(Strings.get(231), Command.OK, 1);
	private Command helpCommand = new Command(Strings.get(355), Command.OK, 1);
	private Command clearCommand = new Command(Strings.get(31), Command.OK, 1);
	private Command itemCommand = new Command(
		Strings.get(33), Command.OK, 2);
	/**
	 * mode picks the layout: 100 writes to the cached recipient, and 101 to 103 take a typed
	 * number with different length limits; state 0 is input and 1 is review.
	 */
	private int mode = 0, state;
	/** SMS application port the handset sends to; -1 sends to the default inbox. */
	private int seed = -1;
	private String draft = "", phone = "";
	/**
	 * Holds the 54-character chunks when a mode 100 or 101 message is split; init empties it.
	 */
	private Vector parts = new Vector();
	/**
	 * confirmForm and menuForm are built once and reused, while splitForm, noticeForm and
	 * errorForm are rebuilt on each use.
	 */
	private Form confirmForm, splitForm = null, errorForm, noticeForm, menuForm;
	private SmsSender sender = null;
	/**
	 * sent becomes true only after a retry on the split form; clearSent resets it.
	 */
	private boolean direct = true, sent = false;
	/**
	 * One-shot flag: the next input form shows phone as plain text instead of an editable field,
	 * then clears it.
	 */
	private boolean edited = false;
	public SmsComposer(MainScreen app) {
		this.app = app;
	}

	/**
	 * Opens the composer on a fresh form: state 0 input, 1 review; mode as in init. direct sends
	 * without the confirmation step.
	 */
	public final void show(int state, CacheRecord r, int mode, String text, boolean direct) {
		initWithFlag(state, r, mode, text, direct);
		showForm();
	}
	public final void initWithFlag(int state, CacheRecord r, int mode, String text, boolean direct) {
		init(state, r, mode, text);
		this.direct = direct;
	}
	public final void initWithFlagAndPhone(int state, CacheRecord r, int mode, String text, boolean direct, String phone) {
		init(state, r, mode, text);
		this.direct = direct;
		this.phone = phone;
	}
	/**
	 * Resets direct to true, so the flagged variants set it again after calling here.
	 */
	public final void init(int state, CacheRecord r, int mode, String text) {
		direct = true;
		this.state = state;
		recipient = r;
		this.mode = mode;
		draft = text;
		// The recipient's title replaces phone only when it is non-empty; otherwise mode 100
		// clears phone and the other modes keep the previous phone.
		if((recipient != null) && (r.getTitle() != null) &&
			(r.getTitle().length() > 0))
			phone = r.getTitle();
		else if(mode == 100)
			phone = "";
		// Emptying parts keeps an earlier split from carrying over into the new message.
		if(parts != null)
			parts.removeAllElements();
	}
	public final void clearSent() {
		sent = false;
	}
	private void buildInputForm() {
		form = new Form(Strings.get(180));
		form.deleteAll();
		StringItem si, si2 = new StringItem(Strings.get(358), "", Item.PLAIN);
		String text;
		switch(mode) {
		case 100:
			// Without a recipient, mode 100 returns before any command is added or the form is
			// shown, so nothing is displayed.
			if(recipient == null)
				return;
			text = recipient.getDisplayName() + '(' + recipient.getTitle() + ')';
			si = new StringItem("收件人：\n" + text + "\n", "", Item.PLAIN);
			input = new TextField("", "", 240,
				TextField.ANY);
			form.append(si);
			form.append(si2);
			form.append(input);
			// The footer text depends on the recipient's level, then on whether it has a duration,
			// then on the login state.
			if(recipient.getLevel() == 0)
				form.append(Strings.get(539));
			else {
				if(recipient.hasDuration())
					form.append(Strings.get(
						538));
				else {
					if(PollTask2.isLoggedIn())
						form.append(Strings.get(
							540));
					else 
						form.append(Strings.get(481));
				}
			}
			break;
		case 101:
		case 102: 
		case 103:
			text = Strings.get(359);
			si = new StringItem(text, "", Item.PLAIN);
			numberField = new TextField("", phone,
				20, TextField.PHONENUMBER);
			// n caps both the field's length and the preloaded draft.
			int n = 0;
			if(mode == 101) {
				n = 240;
				input = new TextField("", "", 240, TextField.ANY);
			} else if(mode == 102) {
				// Leaves room for the suffix sendText appends plus three characters; for example,
				// a 10-character suffix gives 70 - 10 - 3 = 57.
				n = 70 - AppConfig.text(
					(byte) 19).length() - 3;
				input = new TextField("", "", n, TextField.ANY);
			} else {
				n = 70;
				input = new TextField("", "", 70, TextField.ANY);
			}
			// For example, a 100-character draft in mode 103 is cut to its first 70 characters.
			if((draft != null) && (draft.length() > 0))
				input.setString(draft.substring(0, Math.min(n, draft.length())));
			form.append(si);
			// numberField is still built with phone, so sendText reads the same number even when
			// only the plain text is shown.
			if(edited) {
				StringItem sin =
					new StringItem(phone, "", Item.PLAIN);
				form.append(sin);
				edited = false;
			} else
				form.append(numberField);
			form.append(si2);
			form.append(input);
			if(PollTask2.isLoggedIn())
				form.append(Strings.get(540));
			break;
		}
		form.addCommand(sendCommand);
		if(PasteHelper.isEnabled())
			input.addCommand(itemCommand);
		form.addCommand(backCommand);
		input.setItemCommandListener(this);
		form.setCommandListener(this);
		// Every branch that reaches here has set input, which the item listener and the paste
		// command rely on.
		app.gameCanvas.showDisplayable(form, true);
	}
	public final void showForm() {
		switch(state) {
		case 0:	// show input prompt
			buildInputForm();
			break;
		case 1:
			form = new Form(Strings.get(356));
			String text = Strings.get(
				357);
			StringItem item;
			switch(mode) {
			case 100:
				text += (" " + recipient.getDisplayName());
				item = new StringItem(text, "", Item.PLAIN);
				// Review mode 100 takes the number from the recipient's title.
				phone = recipient.getTitle();
				input = new TextField("", draft,
					240, TextField.UNEDITABLE);

				form.append(item);
				form.append(input);
				break;
			case 101:
				text += (" " + phone);
				// The typed number is written back to the cached recipient.
				if(recipient != null) 
					recipient.setTitle(phone);
				item = new StringItem(text, "", Item.PLAIN);
				input = new TextField("", draft,
					240, TextField.UNEDITABLE);
				form.append(item);
				form.append(input);
				break;
			}
			form.addCommand(clearCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.gameCanvas.showDisplayable(form, true);
			break;
		}
	}
	private void clearInput() {
		if(input != null)
			input.setString("");
	}
	private static boolean isNotEmpty(String s) {
		if((s == null) || (s.length() == 0))
			return false;
		return true;
	}
	private boolean sendText(String text) {
		String number = "";
		switch(mode) {
		case 100:
			if(!isNotEmpty(text)) {
				app.gameCanvas.showAlert(new Alert(Strings.get(
					128), Strings.get(
					360),
					null, AlertType.INFO));
				return false;
			}
			showConfirmForm();
			// Mode 100 sends to the number taken from the recipient's title, without the number
			// checks used in the other modes.
			getSender().send(phone, text, seed);
			return true;
		case 102:
			if(!isNotEmpty(text)) {
				app.gameCanvas.showAlert(new Alert(Strings.get(
					128), Strings.get(
					360),
					null, AlertType.INFO));
				return false;
			}
			String suffix = AppConfig.text(
				(byte) 19);
			// For example, 65 characters of text plus a 10-character suffix gives 75 > 70, so the
			// text is cut to 60 characters and the suffix added, making 70.
			int r = text.length() + suffix.length();
			if(r > 70)
				text = text.substring(0, 70 -
					suffix.length()) + suffix;
			else
				text += suffix;
		// Mode 102 has no break and falls through here after adding its suffix, so it gets the
		// same number and text checks.
		case 101:
		case 103:
			number = numberField.getString();
			phone = number;
			if(isNotEmpty(phone) == false) {
				// check phone number
				app.gameCanvas.showAlert(new Alert(
					Strings.get(128),
					Strings.get(361),
					null, AlertType.INFO));
				return false;
			}
			if(!isNotEmpty(text)) {
				app.gameCanvas.showAlert(new Alert(Strings.get(
					128), Strings.get(
					360),
					null, AlertType.INFO));
				return false;
			}
			number = phone.trim();
			// Strips a leading 86 or +86 country prefix: "86123" becomes "123" and "+86123"
			// becomes "123".
			if((phone != null) && (phone.length() > 0)) {
				// check whether has leading 86
				if((phone != null) && phone.startsWith("86")) {
					number = phone.substring(2);
				} else if(phone.startsWith("+86")) {
					number = phone.substring(3);
				}
			}
			phone = number;
			if(recipient != null)
				recipient.setTitle(phone);
			// The confirm form shows before the send starts, so the sender's notice comes above it.
			showConfirmForm();
			getSender().send(phone, text, seed);
			break;
		default:
			return true;
		}
		return true;
	}
	private SmsSender getSender() {
		if(sender == null)
			sender = new SmsSender(this);
		return sender;
	}
	private void showConfirmForm() {
		if(confirmForm == null) {
			confirmForm = new Form(Strings.get(
				286));
			confirmForm.append(Strings.get(206));
			confirmForm.addCommand(nextCommand);
			confirmForm.setCommandListener(this);
		}
		app.gameCanvas.showDisplayable(confirmForm, false);
	}
	public final void commandAction(Command c, Displayable d) {
		if(d.equals(form)) {
			// send main form
			if(c.equals(sendCommand)) {
				String text = input.getString();
				// Mode 103 is cut to a single 70-character message; mode 102 needs no cut here
				// because its field is already limited to n.
				if(mode == 103) {
					text = text.substring(0,
						Math.min(70,
						text.length()));
				} else if((mode == 100) ||
					(mode == 101)) {
					int len = text.length();
					int parts_num = 0;
					if(isNotEmpty(text)) {
						parts.removeAllElements();
						// room left per message after 16 reserved chars
						int right = 70 - 16;
						if((text.length() % right) > 0)
							parts_num = (text.length() / right) + 1;
						else
							parts_num = (text.length() / right);
						for(int i = 0; i < parts_num; i++) {
							String s = text.substring(i * right,
								Math.min((i + 1) * right, text.length()));
							parts.addElement(s);
						}
					}
					String notice = "提示:您已输入" + len + "个字符,有可能分为" +
						parts_num  + "条短信发送.";
					// A message that fits in one part goes straight on to sendText; longer ones
					// wait for the user on the split form.
					if(parts_num > 1) {
						splitForm = new Form(
							Strings.get(128));
						splitForm.append(notice);
						splitForm.addCommand(retryCommand);
						splitForm.addCommand(backCommand);
						splitForm.setCommandListener(this);
						app.gameCanvas.showDisplayable(splitForm, true);
						return;
					}
				}
				// sendText shows its own alert on empty input, or the confirm form when it sends.
				sendText(text);
			} else if(c.equals(backCommand)) {
				// Back clears the number and the text and drops the form, so the next show builds
				// everything afresh.
				phone = "";
				clearInput();
				form = null;
				app.goBackScreen();
			} else if(c.equals(clearCommand)) {
				// Clear empties the screen stack first, so the rebuilt input form becomes the only
				// entry.
				app.gameCanvas.clearScreenStack();
				buildInputForm();
			}
		} else if(d.equals(confirmForm)) {
			// prompt confirm form
			if(c.equals(nextCommand)) {
				// show confirmed form
				if(menuForm == null) {
					menuForm = new Form(
						Strings.get(128));
					menuForm.append(Strings.get(362));

					menuForm.addCommand(okCommand);
					menuForm.addCommand(nextCommand);
					menuForm.setCommandListener(this);
				}
				app.gameCanvas.showDisplayable(menuForm, false);
			}
		} else if(d.equals(menuForm)) {
			// OK puts the kept input form back in front; any other command pops the screen.
			if(c.equals(okCommand)) {
				// reattach
				app.gameCanvas.showDisplayable(form, false);
			} else {
				// go back
				app.gameCanvas.goBack();
			}
		} else if(d.equals(noticeForm)) {
			// response part
			if(c.equals(retryCommand)) {
				// retry send
				clearInput();
				app.gameCanvas.showDisplayable(form, false);
			} else if(c.equals(editCommand)) {
				// Edit resends whatever is still in the input field.
				sendText(input.getString());
			} else if(c.equals(helpCommand)) {
				// help needs no action here
			} else if(c.equals(nextCommand) || c.equals(backCommand)) {
				// form is null after the main form's back command, so in that case the screen is
				// popped instead.
				if(form != null)
					app.gameCanvas.showDisplayable(form, false);
				else
					app.gameCanvas.goBack();
			}
		} else if(d.equals(splitForm)) {
			if(c.equals(retryCommand)) {
				// Sends the whole text; the split shown before is only a notice to the user.
				sendText(input.getString());
				sent = true;
			} else if(c.equals(backCommand)) {
				app.goBackScreen();
			}
		} else if(d.equals(errorForm)) {
			if(c.equals(retryCommand)) {
				if(form != null)
					app.gameCanvas.showDisplayable(form, false);
				else
					app.gameCanvas.goBack();
			} else if(c.equals(backCommand)) {
				if(form != null)
					app.gameCanvas.showDisplayable(form, false);
				else
					app.gameCanvas.goBack();
			}
		}
		// These title checks run after the per-form branches above, whichever form matched.
		if((c == backCommand) && d.getTitle().equals("提示")) {
			app.gameCanvas.goBack(); 
			return;
		}
		if((c == retryCommand) && d.getTitle().equals("提示")) {
			app.gameCanvas.goBack();
			return;
		}
	}
	public final void showNotice(byte event_id, String text) {
		noticeForm = new Form(Strings.get(128));
		switch(event_id) {
		case 0:
			// Event ids 0, 1 and 7 fall back to a default text when none is given; 8 and any other
			// id append text as it is.
			if((text == null) || (text.length() == 0))
				text = Strings.get(363);
			noticeForm.append(text);
			noticeForm.addCommand(retryCommand);
			break;
		case 1:
			if((text == null) || (text.length() == 0))
				text = Strings.get(364);
			noticeForm.append(text);
			noticeForm.addCommand(backCommand);
			break;
		case 7:
			if((text == null) || (text.length() == 0))
				text = Strings.get(365);
			noticeForm.append(text);
			noticeForm.addCommand(backCommand);
			break;
		case 8:
			noticeForm.append(text);
			noticeForm.addCommand(backCommand);
			break;
		default:
			// Unknown events return before clearInput, so the typed text is kept.
			noticeForm.append(text);
			noticeForm.addCommand(backCommand);
			noticeForm.setCommandListener(this);
			app.showDisplayable(noticeForm, true);
			return;
		}
		noticeForm.setCommandListener(this);
		app.showDisplayable(noticeForm, true);	
		clearInput();
	}
	public final void onScroll(int side, int dir) {
		errorForm = new Form(Strings.get(128));
		switch(side) {
		case 1:
			String text = Strings.get(366);
			errorForm.append(text);
			errorForm.addCommand(backCommand);
			break;
		case 2:
			text = Strings.get(367);
			errorForm.append(text);
			errorForm.addCommand(retryCommand);
			break;
		// For any other side the error form is shown with no command added.
		default:
			break;
		}
		errorForm.setCommandListener(this);
		app.showDisplayable(errorForm, true);
	}
	public final void commandAction(Command c, Item item) {
		if(item.equals(input)) {
			if(c.equals(itemCommand)) {
				// paste the input field
				if(PasteHelper.pasteIntoField(input) == -1) {
					app.gameCanvas.showAlert(new Alert(Strings.get(
						16),
						Strings.get(251),
						null, AlertType.ERROR));
				}
			}
		}
	}
	public final void markEdited(boolean edited) {
		this.edited = true;
	}
}
