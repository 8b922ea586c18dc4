package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends JceStruct {
   public String status = "";
   public short code;
   public String message = "";
   public int transferId;
   public SecurityResponse broker;
   public byte flags;

   public final String getClassName() {
      return "MTT.BrokerTransferResponse";
   }

   public final void writeTo(JceOutputStream out) {
   }

   /**
    * Fields are read by tag. Tags 3–6 and 8 are consumed and dropped, and tag 9 is never read.
    * Number casts narrow the values, so larger ones wrap.
    */
   public final void readFrom(JceInputStream r) throws IOException {
      this.status = r.readString(0, true);
      this.code = (short)((int)r.readLong(1, true));
      this.message = r.readString(2, true);
      r.readLong(3, true);
      r.readString(4, true);
      r.readLong(5, true);
      r.readString(6, true);
      this.transferId = (int)r.readLong(7, true);
      r.readString(8, false);
      // A fresh instance is passed in for read to fill.
      this.broker = new SecurityResponse();
      this.broker = (SecurityResponse)r.read(this.broker, 10, false);
      this.flags = (byte)((int)r.readLong(11, false));
   }
}
