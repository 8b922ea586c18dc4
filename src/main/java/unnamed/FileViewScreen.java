/*
 * A full-screen viewer for a FileItem opened from a chat entry. open picks a display state from
 * the item's type: text (states 0, 2 and 3), an image (state 1), or a handoff to the friend adder
 * or the audio player without showing the screen. Images come either from a file handle through
 * loadImage or from in-memory task payloads through decodeImage, and both shrink the image to fit
 * the content area. Keys scroll text by rows and images by 15-pixel steps, open a two-command
 * menu, or reset the view and go back. paint draws according to the same state, and onCommand runs
 * the chosen menu command.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileViewScreen extends Widget implements ActionListener {
    private String title;
    private MenuList2 menu;
    private MainScreen owner;
    private FileItem fileItem;
    private Image image;
    /**
     * -1 after closing. open sets 0 for text, 2 for type 4 notices and 3 for types 2, 6 and 7, and
     * the image paths set 1.
     */
    private int state;
    /**
     * The chat entry the item came from; the left soft key menu and its label appear only while
     * this is set and the state is 0.
     */
    private ChatEntry source;
    /**
     * Horizontal pixel scroll of an oversized image, moved in steps of 15 and reset to 0 on
     * leaving.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The area below the 24-pixel header and above the bottom panel, rebuilt by onBoundsChanged.
     */
    private Rect contentArea;
    private int rowHeight;
    /**
     * How many whole text rows fit, set in open from the content height and the item's line
     * height.
     */
    private int visibleRows;
    private int scrollRow;
    /**
     * The item's line count as opened, passed back to load on leaving so a type-0 item is reloaded
     * with it.
     */
    private int totalLines;

    public FileViewScreen(MainScreen mainScreen) {
        super(mainScreen.gameCanvas);
        this.title = Strings.get(518);
        this.rowHeight = 0;
        this.visibleRows = 0;
        this.scrollRow = 0;
        this.image = null;
        this.state = -1;
        this.source = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.totalLines = -1;
        this.owner = mainScreen;
        this.menu = new MenuList2(this.host);
        onBoundsChanged();
    }

    public final void onBoundsChanged() {
        this.contentArea = new Rect(0, 24, this.bounds.width, this.bounds.height - 24 - MainScreen.panelHeight);
    }

    public final synchronized void loadImage(CachedStream stream, long fileSize) {
        // Does nothing if this screen is already current.
        if (this.host.getCurrentScreen().equals(this)) {
            return;
        }
        try {
            // Frees the main screen's images and runs the collector first, so the free-memory
            // figures below reflect that.
            this.owner.releaseImages();
            System.gc();
            // Over 1048576 bytes no decode is tried; the screen shows state 1 with no image, which
            // paints the no-file picture.
            if (fileSize > 1048576L) {
                this.image = null;
                this.state = 1;
                this.host.showScreen(this, true);
                return;
            }
            long freeMemory = Runtime.getRuntime().freeMemory();
            long imageSize = ImageUtil.getImageSize(stream.stream);
            // Rewinds the stream after getImageSize so decoding starts from its beginning.
            stream.reset();
            boolean shouldLoad = false;
            if (PlatformInfo.getPlatform() == 1) {
                if (imageSize > 0L) {
                    // On platform 1 with a known size, four times imageSize must stay below free
                    // memory minus 100000; for example, imageSize 50000 needs more than 300000
                    // bytes free.
                    if (imageSize << 2 < freeMemory - 100000L) {
                        shouldLoad = true;
                    }
                } else if (freeMemory > fileSize * 10L && freeMemory > 100000L && fileSize < 200000L) {
                    shouldLoad = true;
                }
                if (shouldLoad) {
                    try {
                        byte[] data = ImageUtil.readFully(stream.stream);
                        this.image = Image.createImage(data, 0, data.length);
                        System.gc();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else if (PlatformInfo.getPlatform() == 2) { // 平台2：加载到内存的上限为2MB
                final long MAX_HEAP_FOR_IMAGE = 2 * 1024 * 1024;  // 2MB 上限
                final long RETAINED_HEAP = 100000L;               // 运行时需保留的最小内存
                // Heap in use is total minus free, and the 2 MB cap is counted against it rather
                // than against free memory.
                long usedMemory = Runtime.getRuntime().totalMemory() - freeMemory;
                if (imageSize > 0) {
                    // For example, usedMemory 1000000 leaves 2097152 - 1000000 - 100000 = 997152,
                    // so imageSize must be under 249288.
                    if ((imageSize << 2) < (MAX_HEAP_FOR_IMAGE - usedMemory - RETAINED_HEAP)) {
                        image = Image.createImage(stream.stream);
                    }
                } else {
                    // When the size is unknown, the file must be under 200000 bytes and the cap
                    // left over must exceed five times the file size plus the reserve.
                    if (fileSize < 200000 && (MAX_HEAP_FOR_IMAGE - usedMemory) > fileSize * 5 + RETAINED_HEAP) {
                        image = Image.createImage(stream.stream);
                    }
                }
            } else {
                // Other platforms decode whenever free memory is at least three times the file
                // size.
                if (freeMemory >= fileSize * 3L) {
                    this.image = Image.createImage(stream.stream);
                }
            }

            // The fit box is the content width less a 6-pixel margin and the icon column, and the
            // content height less the margin and the item's text rows.
            int maxWidth = this.contentArea.width - 6 - MainScreen.iconWidth;
            int maxHeight = this.contentArea.height - 6;
            if (this.fileItem != null) {
                maxHeight -= this.fileItem.rowCount * this.fileItem.lineHeight;
            }
            freeMemory = Runtime.getRuntime().freeMemory();
            // Scaling runs only when eight bytes per pixel (shifted left by 2 and then by 1) fit
            // below free memory; otherwise the image keeps its full size.
            if (this.image != null && this.image.getHeight() * this.image.getWidth() << 2 << 1 < freeMemory) {
                if (this.image.getWidth() > maxWidth) {
                    // Width is fitted first, keeping the aspect ratio; for example, 400x300 into
                    // width 200 gives 200x150, and the height check then uses that new size.
                    this.image = ImageUtil.scaleImage(this.image, maxWidth, this.image.getHeight() * maxWidth / this.image.getWidth());
                }
                if (this.image.getHeight() > maxHeight) {
                    this.image = ImageUtil.scaleImage(this.image, this.image.getWidth() * maxHeight / this.image.getHeight(), maxHeight);
                }
            }
            stream.close();
        } catch (Exception e3) {
            e3.printStackTrace();
            this.image = null;
        }
        // Reached after a successful load or a caught failure, so in either case the screen shows
        // state 1.
        this.state = 1;
        this.host.showScreen(this, true);
    }

    /**
     * Decodes in-memory bytes and fits them like loadImage, returning whether an image resulted.
     * With no file item it returns false and leaves the image untouched. Before PlatformInfo is
     * initialized, or on null, empty or undecodable data, it clears the image and returns false.
     */
    private boolean decodeImage(byte[] data) {
        if (this.fileItem == null) {
            return false;
        }
        if (PlatformInfo.initialized) {
            try {
                if (data != null && data.length > 0) {
                    this.owner.releaseImages();
                    System.gc();
                    this.image = Image.createImage(data, 0, data.length);
                    int maxWidth = this.contentArea.width - 6 - MainScreen.iconWidth;
                    int maxHeight = this.contentArea.height - 6 - this.fileItem.rowCount * this.fileItem.lineHeight;
                    if (this.image.getWidth() > maxWidth) {
                        this.image = ImageUtil.scaleImage(this.image, maxWidth, this.image.getHeight() * maxWidth / this.image.getWidth());
                    }
                    if (this.image.getHeight() > maxHeight) {
                        this.image = ImageUtil.scaleImage(this.image, this.image.getWidth() * maxHeight / this.image.getHeight(), maxHeight);
                    }
                    return true;
                }
                // Null or empty data goes through the catch so it gets the same cleanup as a
                // decode failure.
                throw new Throwable("FileMsg's data is null!");
            } catch (Throwable e) {
                e.printStackTrace();
                this.image = null;
                return false;
            }
        }
        this.image = null;
        return false;
    }

    public final void open(FileItem fileItem, ChatEntry chatEntry) {
        this.rowHeight = fileItem.lineHeight;
        // Integer division: content height 200 with line height 18 gives 11 whole rows, and a line
        // height of 0 throws here.
        this.visibleRows = this.contentArea.height / this.rowHeight;
        this.scrollRow = 0;
        this.fileItem = fileItem;
        this.totalLines = fileItem.lineCount;
        this.source = chatEntry;
        if (fileItem.type == 0) {
            // A type-0 item is loaded only once, and a status text is set if it then reports
            // itself scrollable.
            if (!fileItem.loaded) {
                fileItem.load(fileItem.data);
                if (fileItem.scrollable) {
                    fileItem.setStatusText(Strings.get(668));
                }
            }
            this.state = 0;
        } else if (fileItem.type != 2 && fileItem.type != 7 && fileItem.type != 6) {
            if (fileItem.type == 4) {
                this.state = 2;
                String data = fileItem.data;
                try {
                    // Subtype 6 (a friend request to the user) goes to the friend adder's request
                    // form and subtype 4 (verification needed for the user's own request) to its
                    // input form, without opening the screen. Other subtypes and parse failures
                    // fall through and show as state 2.
                    int subType = Integer.parseInt(ByteUtil.getParam("SUBTYPE", data));
                    String msg = ByteUtil.getParam("MSG", data);
                    long fromUin = Long.parseLong(ByteUtil.getParam("FROMUIN", data));
                    if (subType == 6) {
                        RequestBase request = new RequestBase(1, fromUin, PollTask2.getUin(), msg, (byte) 0);
                        request.status = 6;
                        this.owner.friendAdder.handleMessage(request);
                        return;
                    } else if (subType == 4) {
                        this.owner.friendAdder.showInputForm(fromUin);
                        return;
                    }
                } catch (Exception e) { }
            } else if (fileItem.type == 1) {
                int fileType;
                // File type 1 shows as text like type 0. Types 2 and 3 go to the image loader and
                // the audio player, read from a stored file when a path is present and otherwise
                // from PollTask2's payload for the name.
                if ((fileType = MessageScreen.parseFileType(fileItem.data)) == 1) {
                    if (!fileItem.loaded) {
                        fileItem.load(fileItem.data);
                    }
                    this.state = 0;
                } else {
                    String fileName = MessageScreen.parseFileName(fileItem.data);
                    String filePath = MessageScreen.parseFilePath(fileItem.data);
                    if (filePath != null && filePath.length() > 0) {
                        // The handle is closed here for the image and other types only; the audio
                        // branch hands it to the player inside a CachedStream.
                        int handle = FileStore.openReadWrite(fileName, filePath);
                        if (fileType == 2) {
                            // Files over 200000 bytes are not read. loadImage gets a null stream,
                            // its first access to it throws inside its try, and the screen shows
                            // state 1 with no image.
                            if (FileStore.getFileSize(handle) > 200000L) {
                                this.loadImage(null, 0L);
                            } else {
                                CachedStream stream = new CachedStream(handle);
                                this.loadImage(stream, FileStore.getFileSize(handle));
                                stream.close();
                            }
                            FileStore.closeHandle(handle);
                            return;
                        } else if (fileType == 3) {
                            this.owner.audioPlayer.play(new CachedStream(handle));
                            return;
                        } else if (fileType == 1) {
                            return;
                        }
                        FileStore.closeHandle(handle);
                        return;
                    } else {
                        // With no path, an image sets state 1 even when decoding fails, so the
                        // no-file picture is shown.
                        byte[] data2 = PollTask2.getTaskPayload(fileName);
                        if (fileType == 2) {
                            this.decodeImage(data2);
                            this.state = 1;
                        } else {
                            // Audio without data, and any other file type, returns without showing
                            // the screen.
                            if (fileType == 3 && data2 != null) {
                                this.owner.audioPlayer.currentStream = new CachedStream(data2);
                                this.owner.audioPlayer.play(this.owner.audioPlayer.currentStream);
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            this.state = 3;
        }
        // Reached by the text, notice and in-memory image paths; the early returns above skip it.
        this.host.showScreen(this, true);
    }

    protected final void onKeyEvent(int key) {
        // While the menu is open, it receives every key.
        if (this.menu.isOpen()) {
            this.menu.handleKey(key);
            return;
        }
        int action = this.host.getGameAction(key);
        // The left soft key opens the menu only for text (state 0) from a chat entry, placing it
        // just above the bottom panel; its commands 209 and 225 are handled in onCommand.
        if (key == PlatformInfo.getLeftSoftKey()) {
            if (this.source != null) {
                this.menu.clearItems();
                if (this.state == 0) {
                    this.menu.addItem(new Tag(Strings.get(32), 209, this, 0));
                    this.menu.addItem(new Tag(Strings.get(185), 225, this, 0));
                    this.menu.setPosition(0, this.bounds.height - MainScreen.panelHeight - this.menu.getHeight());
                    this.menu.setOpen(true);
                }
            }
        } else if (key == PlatformInfo.getRightSoftKey() || key == PlatformInfo.getClearKey()) {
            // The right soft key or clear resets all view state and goes back, and a type-0 item
            // is reloaded with the line count saved at open.
            this.state = -1;
            this.source = null;
            this.scrollRow = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.image = null;
            if (this.fileItem != null && this.fileItem.type == 0) {
                this.fileItem.load(this.fileItem.data, this.totalLines);
            }
            this.fileItem = null;
            this.host.goBack();
        } else if (action == 1) {
            if (this.state == 0 || this.state == 2) {
                if (this.scrollRow > 0) {
                    this.scrollRow--;
                }
            } else if (this.state == 1 && this.image != null && this.offsetY > 0) {
                this.offsetY -= 15;
            }
        } else if (action == 6) {
            if (this.state == 0 || this.state == 2) {
                // Down stops once the last row is visible; for example, 30 lines with 11 visible
                // lets scrollRow reach 19.
                if (this.scrollRow + this.visibleRows < this.fileItem.lineCount) {
                    this.scrollRow++;
                }
            } else if (this.state == 1 && this.image != null && this.offsetY + this.contentArea.height - 6 < this.image.getHeight()) {
                this.offsetY += 15;
            }
        } else if (action == 2) {
            if (this.state == 1 && this.image != null && this.offsetX > 0) {
                this.offsetX -= 15;
            }
        } else if (action == 5) {
            if (this.state == 1 && this.image != null && this.offsetX + this.contentArea.width - 6 < this.image.getWidth()) {
                this.offsetX += 15;
            }
        } else if (action == 8 && this.fileItem.scrollable && this.scrollRow + this.visibleRows >= this.fileItem.lineCount) {
            this.owner.messageScreen.markRead();
        }
    }

    public final void paint(Graphics g) {
        // While the menu is open, the backdrop is redrawn and dimmed only when MenuList2 reports a
        // menu shown, and that report is cleared after each redraw; later calls paint just the
        // menu.
        if (!this.menu.isOpen() || MenuList2.isAnyShown()) {
            g.setColor(MainScreen.theme.background);
            g.fillRect(0, 0, this.bounds.width, this.bounds.height);
            this.owner.drawHeaderText(this.title, MainScreen.titleHeight, g);
            Graphics target = g;
            FileViewScreen view = this;
            if (view.state == 1) {
                int contentHeight = 0;
                if (view.fileItem != null) {
                    view.fileItem.paintLines(view.contentArea.x + 3, view.contentArea.y + 3, target);
                    contentHeight = view.fileItem.lineHeight * view.fileItem.rowCount;
                }
                if (view.image != null) {
                    // An image that fits is centred in the area left of the scroll bar and below
                    // the text rows (anchor 20 is top-left). A larger one is drawn at the scroll
                    // offsets inside a temporary clip, which is then restored.
                    if (view.image.getWidth() <= view.contentArea.width - MainScreen.barWidth - 6 && view.image.getHeight() <= view.contentArea.height - contentHeight - 6) {
                        target.drawImage(view.image, view.contentArea.x + 3 + (view.contentArea.width - MainScreen.barWidth - view.image.getWidth()) / 2, view.contentArea.y + 3 + contentHeight + (view.contentArea.height - contentHeight - view.image.getHeight()) / 2, 20);
                    } else {
                        int cx = target.getClipX();
                        int cy = target.getClipY();
                        int cw = target.getClipWidth();
                        int ch = target.getClipHeight();
                        target.setClip(view.contentArea.x, view.contentArea.y + contentHeight, view.contentArea.width, view.contentArea.height);
                        target.drawImage(view.image, view.contentArea.x + 3 - view.offsetX, view.contentArea.y + 3 + contentHeight - view.offsetY, 20);
                        target.setClip(cx, cy, cw, ch);
                    }
                } else {
                    target.drawImage(ResourceLoader.load("/nofile.png"), view.contentArea.x + 3, view.contentArea.y + 3 + contentHeight, 20);
                }
            } else if (view.state == 0 || view.state == 2 || view.state == 3) {
                // Text states draw only rows scrollRow through scrollRow + visibleRows - 1.
                view.fileItem.paintLines(view.contentArea.x + 3, view.contentArea.y + 3, view.scrollRow, view.scrollRow + view.visibleRows - 1, true, target);
                if (view.fileItem.lineCount > view.visibleRows) {
                    // The bar has lineCount - visibleRows + 1 positions; for example, 30 lines
                    // with 11 visible gives 20 positions, matching scrollRow 0 to 19.
                    view.owner.drawScrollBar(view.scrollRow, view.fileItem.lineCount - view.visibleRows + 1, view.bounds.x + view.bounds.width - MainScreen.iconWidth, view.contentArea.y, view.contentArea.height, target);
                }
            }

            MenuList2.clearAnyShown();
            if (this.menu.isOpen()) {
                ShapeDrawer.dimArea(g, 0, 0, this.bounds.width, this.bounds.height - MainScreen.panelHeight);
            }
        }
        // The soft-key labels depend on whether the menu is open and whether the text menu is
        // available.
        if (this.menu.isOpen()) {
            this.menu.paint(g);
            this.owner.drawInfoBar(false, Strings.get(176), Strings.get(2), g);
        } else if (this.source != null && this.state == 0) {
            this.owner.drawInfoBar(false, Strings.get(30), Strings.get(1), g);
        } else {
            this.owner.drawInfoBar(false, "", Strings.get(1), g);
        }
    }

    public final void onCommand(int command) {
        switch (command) {
        // Copies the item name, a newline and the decoded item text to the clipboard.
        case 209:
            MessageScreen.copyToClipboard(new StringBuffer().append(this.fileItem.getName()).append("\n").append(Emoticons.decode(this.fileItem.data)).toString());
            return;
        case 219:
            this.owner.gameCanvas.moveToTop(this.owner.groupScreen);
            this.owner.messageScreen.addItem(this.source);
            break;
        // Leaves the screen, reloads a type-0 item with its saved line count, and opens the
        // decoded text through Navigator.
        case 225:
            this.owner.gameCanvas.popScreen();
            if (this.fileItem.type == 0) {
                this.fileItem.load(this.fileItem.data, this.totalLines);
            }
            Navigator.open(this.owner, Emoticons.decode(this.fileItem.data));
            return;
        }
    }
}
