/*
 * Stops the shared game context first, then releases it.
 */
package unnamed;

final class StopTask implements Runnable {
   public final void run() {
      GameApp.gameContext.stop();
      GameApp.gameContext.release();
   }
}
