/*
 * Runnable that opens the file browser's selected entry in the current directory, wraps its handle
 * in a CachedStream and loads it into a new FileViewScreen as an image, closing the stream even
 * when loading throws.
 */
package unnamed;

final class LoadTask
        implements
        Runnable {
    private final FileBrowser owner;

    LoadTask(FileBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        String entry = (String) FileBrowser.getEntries(owner).elementAt(FileBrowser.getSelectedIndex(owner));
        int handle = FileStore.openFileHandle(entry, FileBrowser.getCurrentDirPath(), 1);
        FileViewScreen screen = new FileViewScreen(FileBrowser.getOwner(owner));
        CachedStream stream = new CachedStream(handle);
        try {
            screen.loadImage(stream, FileStore.getFileSize(handle));
        } finally {
            stream.close();
        }
    }
}
