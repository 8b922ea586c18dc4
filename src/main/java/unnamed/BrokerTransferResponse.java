/*
 * Decodes a broker transfer reply from a tagged stream into a status, a short code, a message, a
 * transfer id, a nested SecurityResponse and a flags byte. The write hook and the other two read
 * hooks do nothing.
 */
package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends gc {
   public String status = "";
   public short code;
   public String message = "";
   public int transferId;
   public SecurityResponse broker;
   public byte flags;

   public final String a() {
      return "MTT.BrokerTransferResponse";
   }

   public final void a(k out) {
   }

   public final void a(DataReader reader) {
   }

   public final void b(Deserializer r) {
   }

   public final void a(Deserializer r) throws IOException {
      this.status = r.readString(0, true);
      this.code = (short)((int)r.readNumber(1, true));
      this.message = r.readString(2, true);
      // Tags 3 to 6 and 8 are read, but their values are dropped, and tag 9 is never read.
      r.readNumber(3, true);
      r.readString(4, true);
      r.readNumber(5, true);
      r.readString(6, true);
      this.transferId = (int)r.readNumber(7, true);
      r.readString(8, false);
      this.broker = new SecurityResponse();
      // Each decode fills a fresh SecurityResponse, so no nested data carries over from an earlier
      // reply.
      this.broker = (SecurityResponse)r.readStruct(this.broker, 10, false);
      this.flags = (byte)((int)r.readNumber(11, false));
   }
}
