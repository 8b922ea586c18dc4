/*
 * A request record that collects payload bytes through appendData. It hands them to
 * PacketUtil.send under command 33, together with the inherited connection and session.
 */
package unnamed;

import java.util.Vector;

public final class PacketRequest extends BaseRecord {
   public String label;
   public TypedArrayList header;
   public TypedArrayList body;
   public byte version;
   public Vector items;
   public short commandId;
   public byte[] payload;
   public int maxLength;

   public PacketRequest() {
      super(null);
      this.header = new TypedArrayList();
      this.body = new TypedArrayList();
      this.version = 3;
      this.items = new Vector();
      this.maxLength = 16777215;
   }

   public final void appendData(byte[] data) {
      // Null or empty data leaves payload unchanged.
      if(data == null || data.length == 0) {
         return;
      }

      if(this.payload == null) {
         // The first chunk is kept as the caller's array itself. Later chunks are copied into a
         // new array, so 3 bytes followed by 2 bytes give a fresh 5-byte payload.
         this.payload = data;
      } else {
         byte[] combined = new byte[this.payload.length + data.length];
         System.arraycopy(this.payload, 0, combined, 0, this.payload.length);
         System.arraycopy(data, 0, combined, this.payload.length, data.length);
         this.payload = combined;
      }

   }

   public final int encodeRequest(short sequence) {
      // Returns whatever PacketUtil.send returns for this payload.
      return PacketUtil.send((short)33, sequence, this.connection, this.session, this.payload);
   }
}
