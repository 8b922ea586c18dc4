package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * API of WapBrowser for applications. This class provides a
 * wrapper on the main class, which can easily be implemented.
 */
public final class AppFacade {

    /** The wrapped browser engine */
    private WapBrowser engine = null;

    /** Viewport handed to the engine before each paint. */
    public static Rect shared = new Rect();

    /** Constructor of a facade
     * @param right The first bounds value
     * @param bottom The second bounds value
     * @param width The third bounds value
     * @param height The fourth bounds value
     * @param handler The network callback
     * @param midlet The root application
     * @param flags unused
     * @param mode unused
     * @param colors unused
     */
    public AppFacade(short right, short bottom, short width, short height,
    		NetworkCallback handler, MIDlet midlet, int flags,
                     int mode, NetworkChecker colors) {
        // If construction throws NullPointerException, engine stays null. Guarded methods then do
        // nothing, while unguarded ones throw.
        try {
            engine = new WapBrowser(right, bottom, width, height, handler, midlet, this.hashCode());

        } catch (NullPointerException e) {
            e.printStackTrace();

        }
    }

    /** The method to paint the whole thing.
     * @param g The graphics context to paint onto
     */
    public final void paint(final Graphics g) {
        if (engine != null) {
            // Like most methods here, this acts only while isSupported() is false.
            if (!engine.isSupported()) {
                try {

                    // The static Rect is handed over on every paint, so all facades share one
                    // viewport.
                    engine.viewport = shared;
                    engine.paint(g);

                } catch (NullPointerException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /** This method processes a user-action of pressing a keycode
     * @param n The keycode
     * @param b <b>true</b> to answer with code 105 instead while another key is being handled
     * @return boolean <b>true</b> if the action has been processed
     * successfully or <b>false</b> if not.
     */
    public final boolean handleKey(final int n, final boolean b) {
        boolean handled = false;
        if (engine != null) {
            if (!engine.isSupported()) {

                // With b true and a key already counted, the engine gets soft key 105 instead of
                // n.
                if (WapBrowser.counter > 0 && b) {
                    engine.onSoftKey(105);
                    return true;
                }
                synchronized (WapBrowser.monitor) {

                    // counter changes only under the shared monitor; this class only ever
                    // increments it.
                    WapBrowser.counter++;

                    handled = engine.dispatchKey(n);
                    return handled;

                }
            }
        }
        return handled;

    }

    /** Posts data to the specified URL
     * @param url The URL to send to
     * @param postArguments The data to post
     */
    public final void sendData(final String url, final byte[] postArguments) {

        if (engine != null) {
            if (!engine.isSupported()) {

                try {
                    engine.submitPost(url, postArguments, false);


                } catch (NullPointerException e) {
                    e.printStackTrace();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /** Lets the engine go back.
     */
    public final void tick() {
        if (engine != null) {
            if (!engine.isSupported()) {

                engine.goBack();


            }
        }
    }

    /** Returns the page info bundle.
     * @return TextBundle The page info, or an empty bundle.
     */
    public final TextBundle getInbox() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.getPageInfo();

            }
        }
        // Each call without an engine returns a new empty bundle.
        return new TextBundle();
    }

    /** Restores a saved state
     * @param savedState The desired state
     */
    public final void setDisplayable(final Theme savedState) {
        if (engine != null) {
            if (!engine.isSupported()) {

                engine.setSavedState(savedState);

            }
        }
    }

    /** Retrieves the current state.
     * @return Theme The saved state, or an empty one
     */
    public final Theme getMenu() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.saveState();

            }
        }
        return new Theme();
    }

    /** Loads an URL into the browser.
     * @param title The URL as string
     */
    public final void setTitle(final String title) {
        if (engine != null) {
            if (!engine.isSupported()) {

                engine.loadUrl(title);

            }
        }
    }

    /** Passes four values to the engine.
     * @param left The first value
     * @param top The second value
     * @param width The third value
     * @param height The fourth value
     */
    public final void setBounds(int left, int top, int width, int height) {
        // This is a static call, so it needs no engine and applies to every instance.
        WapBrowser.setKeyCodes(left, top, width, height);
    }

    /** Checks whether there are any pages available in the history-stack
     * @return <b>true</b> if there is a history and <b>false</b>,
     * if not.
     */
    public final boolean isActive() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.hasHistory();

            }
        }
        return false;
    }

    /** Checks whether the browser is loading a page.
     * @return <b>true</b> if the browser is loading and <b>false</b>
     * otherwise.
     */
    public final boolean isBusy() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.isPageLoading();

            }
        }
        return false;
    }

    /** Checks whether the current page is ready.
     * @return <b>true</b> if the page is ready and <b>false</b>
     * otherwise.
     */
    public final boolean isVisible() {
        if (engine != null) {
            if (!engine.isSupported()) {


                return engine.isPageReady();

            }
        }
        return false;
    }

    /** Checks whether the current page has content.
     * @return <b>true</b> if there is page content and <b>false</b>
     * otherwise.
     */
    public final boolean isLoaded() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.hasPageContent();

            }
        }
        return false;
    }

    /** Clears the engine's records.
     */
    public final void clearCache() {
        if (engine != null) {
            // This runs whatever isSupported() reports.
            WapBrowser.clearRecords();
        }
    }

    /** Clears the engine's cache, only when the engine reports so.
     */
    public final void resetState() {
        if (engine != null) {
            // This is the reverse of the usual guard: the cache is cleared only when isSupported()
            // is true.
            if (engine.isSupported()) {
                WapBrowser.clearCache();
            }
        }
    }

    /** Lets the engine release its resources.
     */
    public final void refresh() {
        if (engine != null) {
            engine.release();
        }
    }


    /** Whether the engine's cache is available.
     * @return the engine's answer
     */
    public final boolean canExit() {
        // This is a static query and works even with engine null.
        return WapBrowser.isCacheAvailable();
    }

    /** Whether the engine's store is ready.
     * @return the engine's answer
     */
    public final boolean isRunning() {
        return WapBrowser.isStoreReady();

    }

    /** Gets the title of the current page.
     * @return String The title, or null
     */
    public final String getCurrentName() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.getPageTitle();

            }
        }
        return null;
    }

    /** Gets the current page's information.
     * @return TextBundle The page info, or an empty bundle
     */
    public final TextBundle getState() {
        if (engine != null) {
            if (!engine.isSupported()) {

                return engine.getCurrentPageInfo();

            }
        }
        return new TextBundle();
    }

    /** Checks the engine state that disables most facade calls.
     * @return the engine's answer
     */
    public final boolean isDestroyed() {
        // This has no null check, so it throws once engine is null.
        return engine.isSupported();
    }


    /** Returns if the engine is busy with a key.
     * @return the engine's answer
     */
    public final boolean isKeyBusy() {
        return engine.isKeyBusy();
    }

    /** Gets the charset of the current page.
     * @return String The charset as string
     */
    public final String getUrl() {
        return engine.getPageCharset();
    }

    /** Gets the engine's last error.
     * @return String The last error
     */
    public final String getLocale() {
        return engine.getLastError();
    }

    /** Passes option 1 to the engine.
     * @param n ignored
     */
    public final void setPriority(final short n) {

        // The argument is ignored; the value 1 is always passed.
        engine.addOptions((short) 1);
    }

    /** Passes a soft key code to the engine.
     * @param timeout The code
     */
    public final void setTimeout(final int timeout) {
        engine.onSoftKey(timeout);
    }

    /** Always reports focus.
     * @return <b>true</b>
     */
    public static boolean isShownFocus() {
        // Every call prints to standard output.
        System.out.println("________ main.isShownFocus()");
        return true;
    }

    /**
     * Hands bytes to the engine.
     */
    public final void handleBytes(byte[] data) {
        if (engine != null) {
            if (!engine.isSupported()) {
                engine.sendData(data);
            }
        }
    }

    /**
     * Whether the engine is in input mode.
     */
    public final boolean isFull() {
        return engine.isInputMode();
    }

    /**
     * Whether the current page is a form page.
     */
    public final boolean isRecording() {
        return engine.isFormPage();
    }

    /** Asks the engine whether the current content is of a file type.
     * @param header ignored
     * @return the engine's answer
     */
    public final boolean isValid(final String header) {
        return engine.isFileType();
    }

    /** Clears the cache, notifies the engine's waiters and drops the engine.
     */
    public final void destroyEngine() {
        // The order is cache cleared, waiters notified, then engine dropped. Afterwards, guarded
        // methods do nothing and unguarded ones throw.
        WapBrowser.clearCache();

        engine.notifyWaiters();

        engine = null;

    }

    /**
     * Binds the host screen to this facade.
     */
    public final void setDisplay(final MainScreen screen) {
        if (engine != null) {
            engine.attachHost(screen);
        }
    }

    /**
     * Provides access to the wrapped engine instance.
     */
    public final WapBrowser getEngine() {
        if (this.engine != null) {
            return this.engine;
        } else {
            return null;
        }
    }
}
