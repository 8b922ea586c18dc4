package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays received voice messages (AMR) and owns the voice recording thread.
 */
public final class AudioPlayer
  implements PlayerListener
{
  MainScreen owner;
  private Player player;
  Player waitPlayer;
  byte[] audioData;
  FileSource fileSource;
  /** The source FileViewScreen plays from memory; play closes it again through stop. */
  CachedStream currentStream;
  /** True while a voice message is being recorded. */
  volatile boolean waiting = false;
  volatile boolean waitingForReady = false;
  volatile boolean waitFailed = false;
  /** The running voice recording, if any. */
  AudioRecordThread waitThread;

  public AudioPlayer(MainScreen owner) {
    this.owner = owner;
  }

  /**
   * Stops any earlier playback first. The source is rewound and played as AMR. On failure it is
   * stopped and reported: code 103 for a security refusal, 105 for out of memory, 101 otherwise.
   * Where the device gives no AMR player, the speaker stand-in plays it.
   */
  public final void play(FileSource source) {
    stop();
    try {
      this.fileSource = source;

      this.fileSource.reset();

      this.player = Manager.createPlayer(this.fileSource.stream, "audio/amr");
      if (this.player == null) {
        this.player = CaptureStandIn.createPlayer(this.fileSource.stream, "audio/amr");
      }
      this.player.addPlayerListener(this);
      this.player.realize();
      this.player.prefetch();
      this.player.start();
      return;
    }
    catch (SecurityException e) {
      stop();
      reportError(103, "");
    }
    catch (OutOfMemoryError e) {
      stop();
      reportError(105, "");
    }
    catch (Exception e) {
      stop();
      reportError(101, "");
    }
  }

  /**
   * Releases the player before closing its source. Exceptions are printed and swallowed, and
   * nothing happens when idle.
   */
  public final void stop()
  {
    // A voice recording in progress ends here and is handed over to the chat screen.
    AudioRecordThread recorder = this.waitThread;
    if (recorder != null) {
      recorder.finish();
    }
    try
    {
      if (this.player != null) {
        this.player.stop();
        this.player.deallocate();
        this.player.close();
        this.player = null;
      }

      if (this.fileSource != null) {
        this.fileSource.close();
        this.fileSource = null;
      } } catch (Exception e) {
      e.printStackTrace();
      // a player whose stop failed is closed all the same, so the next play gets a new one
      if (this.player != null) {
        this.player.close();
        this.player = null;
      }
    }
  }

  /**
   * Drops a voice recording in progress without handing it over, stops playback and forgets the
   * source played from memory. Used before the camera or the microphone is opened.
   */
  public final void reset() {
    AudioRecordThread recorder = this.waitThread;
    this.waitThread = null;
    if (recorder != null) {
      recorder.cancel();
    }
    stop();
    this.currentStream = null;
  }

  public final boolean checkReady() {
    // 400 is Player.STARTED. The waiting thread is woken once, and the flag is cleared so later
    // calls return false.
    if ((this.waitingForReady) && (this.waitPlayer != null) && (this.waitPlayer.getState() == 400))
    {
      synchronized (this.waitThread) {
        this.waitThread.notify();
      }
      this.waitingForReady = false;
      return true;
    }
    return false;
  }

  public final void playerUpdate(Player source, String event, Object eventData)
  {
    if (event == "endOfMedia") {
      stop();
      return;
    }
    if (event == "deviceUnavailable")
      if (source == this.player) {
        stop();
        reportError(101, "");
      }
      else if (source == this.waitPlayer) {
        if (this.waitingForReady) {
          // Set before the notify so the woken thread sees the failure.
          this.waitFailed = true;
          if (this.waitThread != null && this.waitThread.isAlive()) {
            synchronized (this.waitThread) {
              this.waitThread.notify();
            }
            this.waitingForReady = false;
          }
        }
        reportError(100, "");
      }
  }

  public final void reportError(int code, String message)
  {
    this.owner.messageScreen.onError(code);
    this.owner.gameCanvas.requestRepaint();
  }
}
