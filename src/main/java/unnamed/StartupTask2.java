/*
 * Runs startup. It builds the PollTask2 input handler and gives it the HTTP client, token, key
 * bytes and protocol version. It then resets the store, initialises the config and attaches the
 * task. A pending timer report is sent if there is one, and the game context and refresher are
 * started last.
 */
package unnamed;

final class StartupTask2 implements Runnable {
   public final void run() {
      // PollTask2 is created and configured before the config is initialised and both are
      // attached.
      PollTask2 task = new PollTask2(PlatformInfo.buildId, true, GameApp.config);
      GameApp.inputHandler = task;
      PollTask2.setHttpClient(GameApp.httpClient);
      PollTask2.setToken(GameApp.timer.primary);
      PollTask2.setKeyBytes(GameApp.timer.secondary);
      PollTask2.setProtocolVersion("0016");
      AppContext.setStoreEnabled(true);
      AppContext.reset();
      GameApp.config.init();
      GameApp.gameContext.attach(task, GameApp.config);
      // The pending report is sent once and then cleared, so a later startup does not send it
      // again.
      if(GameApp.timer.hasPending()) {
         PollTask2.sendPending(GameApp.timer.buildReport());
         GameApp.timer.clearPending();
      }

      GameApp.gameContext.start();
      GameApp.startRefresher();
   }
}
