package unnamed;

/**
 * Receives the outcome of a file pick in the file browser: onProgress gets the result (a file
 * handle, or a negative value on failure) together with the browser's mode; onFinished is called
 * when the user leaves the browser with the right soft key without picking anything.
 */
public interface Callback {
  void onProgress(int result, int mode);

  void onFinished();
}
