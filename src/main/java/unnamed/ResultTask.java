/*
 * Runnable that runs one FileStore operation on a name and target, chosen by mode, then passes its
 * integer result and the browser's mode to the browser's listener.
 */
package unnamed;

final class ResultTask
        implements
        Runnable {
    private final String name;
    private final int mode;
    private final String target;
    private final FileBrowser owner;

    ResultTask(FileBrowser owner, String name, int mode, String target) {
        this.owner = owner;
        this.name = name;
        this.mode = mode;
        this.target = target;
    }

    public final void run() {
        int result = 0;
        String entryName = name;
        // Mode 1 opens a file handle and mode -1 queues the path; any other value, 0 included,
        // goes to openWithMode with that mode.
        if (mode == 1) {
            result = FileStore.openFileHandle(entryName, target, mode);
        } else if (mode == -1) {
            result = FileStore.queuePath(entryName, target);
        } else {
            result = FileStore.openWithMode(entryName, target, mode);
        }
        FileBrowser.getListener(owner).onProgress(result, FileBrowser.getMode(owner));
    }
}
