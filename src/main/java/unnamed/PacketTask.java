/*
 * A task that always reports ready and ignores every packet.
 */
package unnamed;

public final class PacketTask extends BaseTask {
   protected final void handlePacket(Node node) {
   }

   protected final boolean isReady() {
      return true;
   }
}
