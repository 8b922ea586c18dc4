package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The user search by number and by conditions fills the result list, logged in as 10001. */
public class SearchTest {

    private static OptionsForm openForm(MainScreen main, int command) throws Exception {
        main.onCommand(command);
        Field current = OptionsForm.class.getDeclaredField("current");
        current.setAccessible(true);
        return (OptionsForm) current.get(null);
    }

    /** The uins in the result list once it is filled. */
    private static String results(MainScreen main) throws Exception {
        Widget list = main.gameCanvas.getCurrentScreen();
        assertTrue(list instanceof PluginListScreen);
        assertTrue("results arrive", Peek.within(10, () -> Peek.field(list, "items") != null));
        Vector items = (Vector) Peek.field(list, "items");
        StringBuffer uins = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            uins.append(i > 0 ? " " : "").append(((CacheRecord) items.elementAt(i)).getId());
        }
        return uins.toString();
    }

    @Test
    public void numberAndConditionSearchesListTheUsersFound() throws Exception {
        Host.start();
        try {
            MainScreen main = Host.logInToLists(10001L);

            OptionsForm byNumber = openForm(main, 1008);
            ((TextField) Peek.field(byNumber, "inputField")).setString("10003");
            byNumber.commandAction((Command) Peek.field(byNumber, "submitCommand"),
                    Display.getDisplay(MainCanvas2.getMidlet()).getCurrent());
            assertEquals("10003", results(main));
            assertEquals("阿强", ((PluginListScreen) main.gameCanvas.getCurrentScreen()).getSelectedItem().getDisplayName());
            main.gameCanvas.popTo(main.groupScreen);

            OptionsForm byConditions = openForm(main, 29);
            // 北京, 23-30, 男: 10003 matches, 10005 has none of the three given; 10001 is the searcher.
            ((ChoiceGroup) Peek.field(byConditions, "primaryChoice")).setSelectedIndex(1, true);
            ((ChoiceGroup) Peek.field(byConditions, "secondaryChoice")).setSelectedIndex(3, true);
            ((ChoiceGroup) Peek.field(byConditions, "tertiaryChoice")).setSelectedIndex(1, true);
            byConditions.commandAction((Command) Peek.field(byConditions, "generateCommand"),
                    (Form) Display.getDisplay(MainCanvas2.getMidlet()).getCurrent());
            assertEquals("10003 10005", results(main));
            assertNotEquals("searching does not rename the user", "10003", PollTask2.buddyList.getProfileNick());
            main.gameCanvas.popTo(main.groupScreen);

            // 不限 in all three lists finds every other account
            OptionsForm any = openForm(main, 29);
            any.commandAction((Command) Peek.field(any, "generateCommand"), (Form) Display.getDisplay(MainCanvas2.getMidlet()).getCurrent());
            assertEquals("10002 10003 10004 10005", results(main));
        } finally {
            Host.logOutOfLists();
        }
    }
}
