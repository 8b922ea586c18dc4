/*
 * Drives a user search through two forms: mode 0 offers three choice groups of criteria, and mode
 * 1 takes free text. Either form's confirm command starts a PollTask2 search, closes the form and
 * shows an empty PluginListScreen in its place. Later, the static showResults fills that screen or
 * shows a message there. The screen's menu sends event ids back to onCommand, which opens a
 * profile or chat for the selected entry. The static fields current and activeResult link these
 * calls across instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class OptionsForm implements ActionListener, CommandListener {
   private MainScreen owner;
   private MenuList2 listMenu;
   /**
    * Set by show and cleared by close and by event 42.
    */
   private boolean shown = false;
   private Form form = null;
   private ChoiceGroup primaryChoice = null;
   private ChoiceGroup secondaryChoice = null;
   private ChoiceGroup tertiaryChoice = null;
   private TextField inputField = null;
   /**
    * Each option array starts with the same entry, and commandAction sends that first position as
    * -1.
    */
   private String[] primaryOptions = new String[]{Strings.get(579), Strings.get(79), Strings.get(80), Strings.get(47), Strings.get(48), Strings.get(49), Strings.get(50),
         Strings.get(51), Strings.get(52), Strings.get(53), Strings.get(54), Strings.get(55), Strings.get(56), Strings.get(57), Strings.get(58), Strings.get(59), Strings.get(60), Strings.get(61),
         Strings.get(62), Strings.get(63), Strings.get(64), Strings.get(65), Strings.get(66), Strings.get(67), Strings.get(68), Strings.get(69), Strings.get(70), Strings.get(71), Strings.get(72),
         Strings.get(73), Strings.get(74), Strings.get(75), Strings.get(76), Strings.get(77), Strings.get(78)};
   private String[] secondaryOptions = new String[]{Strings.get(579), Strings.get(81), Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85)};
   private String[] tertiaryOptions = new String[]{Strings.get(579), Strings.get(86), Strings.get(87)};
   private Command backCommand;
   private Command generateCommand;
   private Command clearCommand;
   private Command submitCommand;
   private Command cancelCommand;
   private Command pasteCommand;
   /**
    * Instance whose form is on screen; showResults closes it when results arrive.
    */
   private static OptionsForm current;
   /**
    * Result screen of the latest search, read by showResults and onCommand; event 42 sets it to
    * null.
    */
   private static PluginListScreen activeResult;

   private OptionsForm(MainScreen owner) {
      this.backCommand = new Command(Strings.get(1), 2, 1);
      this.generateCommand = new Command(Strings.get(319), 4, 1);
      // Same label and type as backCommand, but a separate object, so commandAction can tell the
      // two apart.
      this.clearCommand = new Command(Strings.get(1), 2, 1);
      this.submitCommand = new Command(Strings.get(319), 4, 1);
      this.cancelCommand = new Command(Strings.get(2), 3, 1);
      this.pasteCommand = new Command(Strings.get(33), 4, 2);
      this.owner = owner;
      this.listMenu = new MenuList2(owner.gameCanvas);
      // The ids 41 and 53 given here come back as eventId in onCommand.
      this.listMenu.addItem(new Tag(Strings.get(90), 41, this, 0));
      this.listMenu.addItem(new Tag(Strings.get(44), 53, this, 0));
   }

   /**
    * Each call builds a new instance and makes it current. Mode 0 shows the criteria form, mode 1
    * shows the text form, and any other mode shows nothing.
    */
   public static void show(MainScreen owner, int mode) {
      OptionsForm created = new OptionsForm(owner);
      current = created;
      int selectedMode = mode;
      OptionsForm target = created;
      if(!created.shown) {
         target.shown = true;
         switch(selectedMode) {
         case 0:
            if(target.form == null) {
               target.primaryChoice = new ChoiceGroup(Strings.get(91), 4, target.primaryOptions, null);
               target.secondaryChoice = new ChoiceGroup(Strings.get(93), 4, target.secondaryOptions, null);
               target.tertiaryChoice = new ChoiceGroup(Strings.get(92), 4, target.tertiaryOptions, null);
               Item[] items = new Item[]{target.primaryChoice, target.secondaryChoice, target.tertiaryChoice};
               target.form = new Form(Strings.get(94), items);
               target.form.addCommand(target.generateCommand);
               target.form.addCommand(target.backCommand);
               target.form.setCommandListener(target);
            }

            target.owner.gameCanvas.showDisplayable(target.form, true);
            return;
         case 1:
            Form inputForm = new Form(Strings.get(94));
            inputForm.append(Strings.get(320));
            // An empty field with a maximum of 12 characters and constraint 0, which is
            // TextField.ANY in MIDP.
            target.inputField = new TextField("", "", 12, 0);
            inputForm.append(target.inputField);
            inputForm.addCommand(target.submitCommand);
            // Paste is offered only when the helper is enabled and has pending numeric content.
            if(PasteHelper.isEnabled() && PasteHelper.isPendingNumeric()) {
               inputForm.addCommand(target.pasteCommand);
            }

            inputForm.addCommand(target.clearCommand);
            inputForm.setCommandListener(target);
            target.owner.gameCanvas.showDisplayable(inputForm, true);
         default:
         }
      }
   }

   /**
    * Restores the displayable that was shown before this form and drops the static link to this
    * instance.
    */
   private void close() {
      this.shown = false;
      this.owner.gameCanvas.restorePrevious();
      current = null;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command.equals(this.backCommand)) {
         this.close();
      } else {
         int secondaryIndex;
         int tertiaryIndex;
         int primaryIndex;
         if(command.equals(this.generateCommand)) {
            secondaryIndex = this.secondaryChoice.getSelectedIndex();
            tertiaryIndex = this.tertiaryChoice.getSelectedIndex();
            primaryIndex = this.primaryChoice.getSelectedIndex();
            // the first entry of each choice (不限) is sent as -1, "any"; the others from 0
            --secondaryIndex;
            --tertiaryIndex;
            --primaryIndex;

            // The order here is secondary, tertiary, then primary. For example, picking the third
            // primary entry gives index 2, which is sent as 1.
            PollTask2.searchByCriteria((short)secondaryIndex, (short)tertiaryIndex, (short)primaryIndex, false);
            // The result screen starts with no items (a null Vector), and showResults fills it in
            // later.
            activeResult = new PluginListScreen(this.owner, Strings.get(96), this.listMenu, (Vector) null);
            activeResult.onConfirm(true);
            // The form is closed before the result screen is shown, so closing it does not bring
            // back the screen that was there before.
            this.close();
            this.owner.gameCanvas.showScreen(activeResult, true);
         } else if(command.equals(this.cancelCommand)) {
            this.close();
         } else {
            String text;
            if(command.equals(this.submitCommand)) {
               // A null or empty text shows an error alert, and the form stays open.
               if((text = this.inputField.getString()) == null || text.length() <= 0) {
                  this.owner.gameCanvas.showAlert(new Alert(Strings.get(16), Strings.get(186), null, AlertType.ERROR));
                  return;
               }

               PollTask2.searchByText(text);
               activeResult = new PluginListScreen(this.owner, Strings.get(96), this.listMenu, (Vector) null);
               activeResult.onConfirm(true);
               this.close();
               this.owner.gameCanvas.showScreen(activeResult, true);
            } else if(command.equals(this.clearCommand)) {
               // Clear empties the field and then closes the form without searching.
               this.inputField.setString("");
               this.close();
            } else if(command.equals(this.pasteCommand)) {
               PasteHelper.pasteIntoField(this.inputField);
            }
         }
      }
   }

   public static void showResults(Vector results) {
      // Does nothing unless a result screen exists and is active, so results that arrive after the
      // screen was dismissed are ignored.
      if(activeResult != null && activeResult.isActive()) {
         if(current != null) {
            current.close();
            current = null;
         }

         // A null or empty result list shows a message through onMenuAction instead of setting
         // items.
         if(results != null && results.size() != 0) {
            activeResult.setItems(results);
            activeResult.onConfirm(false);
         } else {
            activeResult.onMenuAction(Strings.get(97), 3);
         }
      }
   }

   public final void onCommand(int eventId) {
      // activeResult is read before the switch, so this needs a result screen to exist.
      ChatEntry selected = activeResult.getSelectedItem();
      switch(eventId) {
      case 41:
         if(selected != null) {
            // Events 41 and 53 act only when an entry is selected, using its id (and, for chat,
            // its name).
            this.owner.openProfile(selected.getId(), 4);
         }
         break;
      case 42:
         // Event 42 leaves the result screen and clears activeResult, so later showResults calls
         // do nothing.
         this.owner.gameCanvas.restorePrevious();
         this.shown = false;
         activeResult = null;
         break;
      case 53:
         if(selected != null) {
            this.owner.openChat(selected.getId(), selected.getName());
         }
      }

   }
}
