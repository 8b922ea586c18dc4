/*
 * Shows a scrollable list of the folders and files under one shared directory, filtered by
 * extension or down to images. It lets the user open a file, confirm a folder to save into, or
 * mark several files. A pick method sets the mode and listener, then starts a thread whose run
 * fills the list through refreshEntries and shows the widget. onKeyEvent moves the selection and
 * the scroll window, changes folder through changeDirectory, and hands chosen files to ResultTask
 * or LoadTask threads or straight to the listener. paint draws from the same fields. currentDir is
 * static, so a newly opened browser starts in the folder the last one was in.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends Widget
        implements ActionListener, Runnable {

    private MainScreen owner;
    private Font font;
    private int fontHeight;
    private int rowHeight;
    /**
     * Index into entries of the highlighted row; the key handlers keep it between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private int selectedIndex;
    /**
     * Index of the first entry drawn at the top of listArea.
     */
    private int scrollOffset;
    private int visibleRows;
    /**
     * 0 confirms a folder to save into, 1 picks one file, 2 marks rows in selectedFlags; -1 until
     * a pick method runs, and the left soft key then does nothing.
     */
    private int mode;
    private Rect listArea;
    /**
     * Folder names end with "/", and ".." is the first element whenever currentDir is not the root
     * ""; rows are addressed by selectedIndex.
     */
    private Vector entries;
    /**
     * Character offset where the selected row's long name starts, advanced by paint to scroll it
     * sideways.
     */
    private int nameScrollOffset;
    /**
     * Passed unchanged to the FileStore open calls and to ResultTask.
     */
    private int filterType;
    private String targetPath;
    private Callback listener;
    private MenuList2 menu;
    private String title;
    /**
     * Extensions including the dot, compared with the lower-cased text from the last '.', so
     * ".png" matches "A.PNG"; an empty vector lets every file through.
     */
    private Vector extensionFilters;
    private boolean filterEnabled;
    /**
     * One mark per entry; refreshEntries reallocates it so its length always follows
     * entries.size().
     */
    private boolean[] selectedFlags;

    /**
     * "" is the root; any other value ends with "/", such as "a/b/", so a folder name can be
     * appended directly.
     */
    private static String currentDir = "";

    public FileBrowser(MainScreen screen) {
        super(screen.gameCanvas);
        font = Fonts.defaultFont;
        fontHeight = font.getHeight();
        rowHeight = font.getHeight() + 4;
        selectedIndex = 0;
        scrollOffset = 0;
        visibleRows = 0;
        mode = -1;
        nameScrollOffset = 0;
        filterType = 3;
        targetPath = "";
        filterEnabled = false;
        owner         = screen;
        // The list starts 24 pixels below the top, under the header, stops one pixel short of the
        // scroll bar, and ends above the bottom panel.
        listArea      = new Rect(super.bounds.x,
                                 super.bounds.y + 24,
                                 super.bounds.width - MainScreen.barWidth - 1,
                                 super.bounds.height - 24 - MainScreen.panelHeight);
        // Only whole rows count: a height of 200 with rowHeight 20 gives 10 rows.
        visibleRows   = listArea.height / rowHeight;
        entries       = new Vector();
        extensionFilters = new Vector();
        menu          = new MenuList2(screen.gameCanvas);
    }

    /**
     * FileStore.mode is set before the listing thread starts, so the listing runs after the type
     * is published.
     */
    public void pickFile(Callback listener, int type, String title) {
        mode = 1;
        this.listener = listener;
        this.title    = title;
        filterType    = type;
        handleStateChange(type);
        new Thread(this).start();
    }

    /**
     * Leaves FileStore.mode unchanged and turns on the image-only pass of refreshEntries; the flag
     * stays on until resetSelection clears it.
     */
    public void pickFor(Callback listener, int type, String title) {
        mode = 1;
        filterEnabled    = true;
        this.listener    = listener;
        this.title       = title;
        filterType = 1;
        new Thread(this).start();
    }

    /**
     * targetPath is stored for the left soft key, which passes it to ResultTask together with the
     * folder reached.
     */
    public void pickSaveLocation(Callback listener, String targetPath,
                               boolean append, String title) {
        mode = 0;
        this.listener = listener;
        this.title    = title;
        filterType    = 3;
        handleStateChange(filterType);
        this.targetPath = targetPath;
        new Thread(this).start();
    }

    /**
     * Any type is published to FileStore; only -1 also empties both lists and FileStore.
     */
    private void handleStateChange(int type) {
        FileStore.mode = type;
        if (type == -1) {
            if (entries != null) {
                entries.removeAllElements();
            }
            if (extensionFilters != null) {
                extensionFilters.removeAllElements();
            }
            FileStore.clear();
        }
    }

    /**
     * Runs whenever the browser closes: drops entries and filters so a reopened browser starts
     * empty, then goes back to the screen it was opened from.
     */
    private void resetSelection() {
        if (filterEnabled) {
            filterEnabled = false;
        }
        entries.removeAllElements();
        extensionFilters.removeAllElements();
        host.goBack();
    }

    /**
     * While the popup menu is open it takes every key, so the list does not move under it.
     */
    public void onKeyEvent(int keyCode) {
        if (menu.isOpen()) {
            menu.handleKey(keyCode);
            return;
        }
        // The entry is read before the mode is checked. Branches that finish a choice fall through
        // to resetSelection, while branches that return keep the browser open. That includes mode
        // 0 at the root and mode -1.
        if (keyCode == PlatformInfo.getLeftSoftKey()) {
            String entry = (String) entries.elementAt(selectedIndex);
            if (mode == 0 && !currentDir.equals("")) {
                launchLoadThread(targetPath, currentDir, 3);
            } else if (mode == 1) {
                if (entry.endsWith("/") || entry.equals("..")) {
                    changeDirectory(entry, true);
                    return;
                } else if (isImageFile(entry)) {
                    menu.clearItems();
                    menu.addItem(new Tag(Strings.get(515), 1030, this, 0));
                    menu.addItem(new Tag(Strings.get(520), 1031, this, 0));
                    // The menu's bottom edge is placed on top of the bottom panel.
                    menu.setPosition(0, getBounds().height - MainScreen.panelHeight - menu.getHeight());
                    menu.setOpen(true);
                    return;
                } else {
                    launchLoadThread(entry, currentDir, filterType);
                }
            } else if (mode == 2) {
                // Each marked entry is opened on its own and reported to the listener with its
                // handle, in list order.
                for (int i = 0; i < entries.size(); ++i) {
                    if (selectedFlags[i]) {
                        entry = (String) entries.elementAt(i);
                        int handle;
                        if (filterType == 1) {
                            handle = FileStore.openFileHandle(entry, currentDir, filterType);
                        } else {
                            handle = FileStore.openWithMode(entry, currentDir, filterType);
                        }
                        listener.onProgress(handle, mode);
                    }
                }
            } else {
                return;
            }
            resetSelection();
        } else if (keyCode == PlatformInfo.getRightSoftKey()) {
            // Cancel: the browser closes first, then the listener is told it finished.
            resetSelection();
            listener.onFinished();
        } else if (keyCode == PlatformInfo.getClearKey()) {
            // At the root changeDirectory leaves currentDir as "", so this key only climbs while
            // below it.
            changeDirectory("..", true);
        } else if (keyCode == 49) {
            // Key 1 (MIDP KEY_NUM1 is 49) pages up: selectedIndex 12 with 10 rows becomes 2. The
            // window moves only if the selection went above it.
            selectedIndex = Math.max(0, selectedIndex - visibleRows);
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
        } else if (keyCode == 52) {
            // Key 4 pages down and puts the selection on the bottom row: index 5, 10 rows, 30
            // entries gives index 15 and scrollOffset 6.
            selectedIndex = Math.min(selectedIndex + visibleRows, entries.size() - 1);
            scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);
        } else if (keyCode == 51) {
            selectedIndex = 0;
            scrollOffset = 0;
        } else if (keyCode == 54) {
            // Key 6 jumps to the end: 30 entries and 10 rows give index 29 and scrollOffset 20.
            selectedIndex = entries.size() - 1;
            scrollOffset = Math.max(entries.size() - visibleRows, 0);
        } else switch (host.getGameAction(keyCode)) {
            case 1:
                // A new row restarts its name scroll from the first character.
                nameScrollOffset = 0;
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset = selectedIndex;
                    }
                }
                break;
            case 6:
                nameScrollOffset = 0;
                if (selectedIndex < entries.size() - 1) {
                    ++selectedIndex;
                    // The window slides by one only when the selection passes the bottom visible
                    // row.
                    if (scrollOffset + visibleRows - 1 < selectedIndex) {
                        ++scrollOffset;
                    }
                }
                break;
            case 8:
                // FIRE on a folder or ".." enters it. On a file it loads and closes in mode 1 and
                // toggles the mark in mode 2. Mode 0 ignores files.
                String entry = (String) entries.elementAt(selectedIndex);
                if (!entry.endsWith("/") && !entry.equals("..")) {
                    if (mode == 1) {
                        launchLoadThread(entry, currentDir, filterType);
                        resetSelection();
                        return;
                    } else if (mode == 2) {
                        if (!entry.endsWith("/") && !entry.equals("..")) {
                            selectedFlags[selectedIndex] = !selectedFlags[selectedIndex];
                            return;
                        }
                        changeDirectory(entry, true);
                    }
                    return;
                }
                changeDirectory(entry, true);
                return;
            case 5:
            case 2:
            default:
                return;
        }
    }

    /**
     * The load runs on its own thread inside ResultTask, which receives this browser, so the key
     * handler returns at once.
     */
    private void launchLoadThread(String entry, String currentDir, int type) {
        new Thread(new ResultTask(this, entry, type, currentDir)).start();
    }

    public void paint(Graphics g) {
        g.setColor(MainScreen.palette.background);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        int x, y, w, h;
        String rightText, leftText;
        rightText = leftText = "";
        // The soft-key labels depend on the mode, and in mode 1 also on whether the highlighted
        // entry is an image.
        if (mode == 1) {
            String entry = (String) entries.elementAt(selectedIndex);
            if (isImageFile(entry)) {
                leftText = Strings.get(30);
            } else {
                leftText = Strings.get(520);
            }
            rightText = Strings.get(2);
        } else if (mode == 0) {
            if (currentDir != "") {
                leftText = Strings.get(102);
            } else {
                leftText = "";
            }
            rightText = Strings.get(2);
        }
        if (MenuList2.isAnyShown() || !menu.isOpen()) {
            owner.drawHeaderText(title, MainScreen.titleBarColor, g);
            if (entries.size() != 0) {
                x = g.getClipX();
                y = g.getClipY();
                w = g.getClipWidth();
                h = g.getClipHeight();
                // The clip stops 3 pixels short of the list's right edge so long names do not run
                // into the scroll bar; it is restored after the loop.
                g.setClip(listArea.x, ((Widget) this).bounds.y, listArea.width - 3, ((Widget) this).bounds.height);
                g.setFont(font);
                // The sideways scroll advances one character every fifth frame.
                if (owner.gameCanvas.getFrameCounter() % 5 == 0) {
                    ++nameScrollOffset;
                }
                // Draws at most visibleRows rows, starting at scrollOffset; each row sits at
                // listArea.y + (i - scrollOffset) * rowHeight.
                for (int i = scrollOffset; i < entries.size() && i <= scrollOffset + visibleRows - 1; ++i) {
                    String entry;
                    String str;
                    if (i == selectedIndex) {
                        MainScreen.drawSelection(listArea.x, listArea.y + (i - scrollOffset) * rowHeight + 1, listArea.width - 1, rowHeight, g);
                        g.setColor(MainScreen.palette.listSelectedText);
                    } else {
                        boolean selected = selectedFlags[i];
                        g.setColor(MainScreen.palette.listText);
                    }
                    entry = (String) entries.elementAt(i);
                    if (!entry.endsWith("/") && !entry.equals("..")) {
                        if (isImageFile(entry)) {
                            // Icons are 16 pixels tall and centred in the row: rowHeight 20 gives
                            // a 2-pixel offset. Icon 3 marks images, 2 other files, 5 folders and
                            // "..".
                            drawFileIcon(3, listArea.x + 3, listArea.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, g);
                        } else {
                            drawFileIcon(2, listArea.x + 3, listArea.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, g);
                        }
                    } else {
                        drawFileIcon(5, listArea.x + 3, listArea.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, g);
                    }
                    if (entry.equals("..")) {
                        str = Strings.get(514);
                    } else {
                        str = entry;
                    }
                    // Only the selected row scrolls, and only when its text is at least as wide as
                    // the clipped list.
                    if (i == selectedIndex && font.stringWidth(str) >= listArea.width - 3) {
                        // long names of the selected row scroll horizontally
                        if (nameScrollOffset > str.length()) {
                            nameScrollOffset = 0;
                        }
                        entry = str.substring(nameScrollOffset, str.length());
                        // Text starts after 3 pixels of padding, the 16-pixel icon and a 3-pixel
                        // gap.
                        Fonts.drawString(entry, listArea.x + 3 + 16 + 3, listArea.y + (i - scrollOffset) * rowHeight + (rowHeight - fontHeight) / 2, 20, g);
                        // Once the remaining tail fits beside the icon, the offset goes back to 0,
                        // so the next frame shows the name from its start.
                        if (font.stringWidth(entry) < listArea.width - 6 - 16) {
                            nameScrollOffset = 0;
                        }
                    } else {
                        Fonts.drawString(str, listArea.x + 3 + 16 + 3, listArea.y + (i - scrollOffset) * rowHeight + (rowHeight - fontHeight) / 2, 20, g);
                    }
                }
                g.setClip(x, y, w, h);
                owner.drawScrollBar(selectedIndex, entries.size(), ((Widget) this).bounds.width - MainScreen.barWidth, listArea.y, listArea.height, g);
            }
            if (menu.isOpen()) {
                // Behind an open menu, everything above the bottom panel is dimmed.
                ShapeDrawer.dimArea(g, 0, 0, super.bounds.width, super.bounds.height - MainScreen.panelHeight);
            }
        }
        if (menu.isOpen()) {
            menu.paint(g);
        }
        owner.drawInfoBar(false, leftText, rightText, g);
    }

    /**
     * Returns false without touching entries when FileStore cannot list the folder, so callers can
     * keep or restore the previous directory.
     */
    private boolean refreshEntries() {
        Enumeration files = FileStore.listFiles(currentDir, true);
        if (files == null) {
            return false;
        } else {
            synchronized (entries) {
                entries.removeAllElements();
                if (!currentDir.equals("")) {
                    entries.addElement("..");
                }
                while (files.hasMoreElements()) {
                    String item = (String) files.nextElement();
                    int extIndex = item.lastIndexOf('.');
                    // directories always pass; files pass when no filter is set or their extension is listed
                    if ((item.indexOf('/') == item.length() - 1
                            ? 1
                            : (extensionFilters.isEmpty() ? 1 : (extIndex >= 0
                                && extensionFilters.indexOf(item.toLowerCase().substring(extIndex)) >= 0 ? 1 : 0))) != 0) {
                        entries.addElement(item);
                    }
                }
                // A second pass for the image-only pick drops every plain file that is not an
                // image; --i is needed because removal shifts the next element into slot i.
                if (filterEnabled) {
                    for (int i = 0; i < entries.size(); ++i) {
                        String entry = (String) entries.elementAt(i);
                        if (!isImageFile(entry)
                                && entry.indexOf('/') != entry.length() - 1
                                && !entry.equals("..")) {
                            entries.removeElementAt(i);
                            --i;
                        }
                    }
                }
            }
            // A fresh array, so every refresh clears all marks.
            selectedFlags = new boolean[entries.size()];
            return true;
        }
    }

    /**
     * The parameter is a single folder name or ".."; the static field is always named with its
     * class here.
     */
    private boolean changeDirectory(String currentDir, boolean flag) {
        if (currentDir.endsWith("/") || currentDir.equals("..")) {
            String oldDir = FileBrowser.currentDir;
            if (currentDir.equals("..")) {
                if (FileBrowser.currentDir.length() > 0) {
                    // The search starts before the trailing slash: "a/b/" finds the slash at 1 and
                    // becomes "a/", while "a/" finds none and becomes "".
                    int pos = FileBrowser.currentDir.lastIndexOf('/', FileBrowser.currentDir.length() - 2);
                    if (pos != -1) {
                        FileBrowser.currentDir = FileBrowser.currentDir.substring(0, pos + 1);
                    } else {
                        FileBrowser.currentDir = "";
                    }
                }
            } else {
                FileBrowser.currentDir = FileBrowser.currentDir + currentDir;
            }
            scrollOffset = 0;
            selectedIndex = 0;
            // On failure the directory goes back to oldDir and the old entries stay, since
            // refreshEntries did not clear them.
            if (refreshEntries()) {
                if (!FileBrowser.currentDir.equals("") && entries.size() > 1) {
                    // Below the root the selection starts on the first real entry instead of "..".
                    selectedIndex = 1;
                }
                return true;
            } else {
                FileBrowser.currentDir = oldDir;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A case-insensitive suffix test on four image extensions; folder names end with "/" and never
     * match.
     */
    private static boolean isImageFile(String currentDir) {
        String item = currentDir.toLowerCase();
        if (item.endsWith(".jpg") || item.endsWith(".gif")
            || item.endsWith(".bmp") || item.endsWith(".png")) {
            return true;
        } else {
            return false;
        }
    }

    private static void drawFileIcon(int type, int x, int y, int flags, Graphics g) {
        // type << 4 is passed as the horizontal offset, 16 pixels per icon type, so type 3 starts
        // at 48; 20 is the MIDP TOP|LEFT anchor.
        ImageUtil.drawRegion(ResourceLoader.load("/filetype.png"), x, y, type << 4, 0, 16, 16, 20, g);
    }

    /**
     * 1030 and 1031 are the ids given to the two menu items for an image: 1030 starts LoadTask
     * with this browser, and 1031 loads the entry like any other file and closes.
     */
    public void onCommand(int command) {
        if (command == 1030) {
            new Thread(new LoadTask(this)).start();
        } else if (command == 1031) {
            launchLoadThread((String) entries.elementAt(selectedIndex), currentDir, filterType);
            resetSelection();
        }
    }

    /**
     * If the stored folder cannot be listed, for example after the card changed, the browser falls
     * back to the root before showing itself.
     */
    public void run() {
        if (!refreshEntries()) {
            currentDir = "";
            refreshEntries();
        }
        scrollOffset = 0;
        selectedIndex = 0;
        host.showScreen(this, true);
    }

    /**
     * Static package-level accessors give other classes in the package the private state of a
     * browser.
     */
    static int getMode(FileBrowser browser) {
        return browser.mode;
    }

    static Callback getListener(FileBrowser browser) {
        return browser.listener;
    }

    static int getSelectedIndex(FileBrowser browser) {
        return browser.selectedIndex;
    }

    static Vector getEntries(FileBrowser browser) {
        return browser.entries;
    }

    static String getCurrentDirPath() {
        return currentDir;
    }

    static MainScreen getOwner(FileBrowser browser) {
        return browser.owner;
    }

    public static String getCurrentDir() {
        return currentDir;
    }
}
