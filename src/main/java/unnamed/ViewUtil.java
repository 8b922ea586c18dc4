package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Opens the two information pages of the "More" menu as plain forms: the about page with the
 * build number, and the help page listing the key hints of the main screen.
 */
public final class ViewUtil implements CommandListener {
    private MainCanvas2 canvas;

    private ViewUtil(MainCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * About page: title, product line and build id.
     */
    public static void open(MainCanvas2 canvas) {
        Form form = new Form(Strings.get(338));
        form.append("KQQ2012_B1\n");
        form.append("Build " + PlatformInfo.buildId + "\n");
        show(canvas, form);
    }

    /**
     * Help page: the key hints the main screen shows one by one (StringTable 568-578).
     */
    public static void open(MainCanvas2 canvas, MainScreen screen) {
        Form form = new Form(Strings.get(550));
        for (int id = 568; id <= 578; id++) {
            String s = Strings.get(id);
            if (s.length() > 0) {
                form.append(s + "\n");
            }
        }
        show(canvas, form);
    }

    private static void show(MainCanvas2 canvas, Form form) {
        form.addCommand(new Command(Strings.get(1), Command.BACK, 1));
        form.setCommandListener(new ViewUtil(canvas));
        canvas.showDisplayable(form, true);
    }

    public final void commandAction(Command c, Displayable d) {
        this.canvas.goBack();
    }
}
