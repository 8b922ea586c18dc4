/*
 * Holds the fields of a broker request and serializes them through writeTo as numbered tags, in
 * ascending tag order. Fields that still hold their usual values are left out of the stream. The
 * type field decides which extra block is written before the closing version tag: range tags 41-44
 * or tags 50-58.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Request struct written as numbered tags. Several initial values are repeated as constants in
 * writeTo, so changing an initializer also needs the matching comparison changed.
 */
public final class BrokerSimplifiedRequest extends JceStruct {
   public String authId;
   public int bodyLength;
   public int bodyOffset;
   /**
    * The empty initializer differs from "utf-8", so a new instance writes tag 23 unless charset is
    * set to some case of "utf-8".
    */
   public String charset = "";
   public byte colorDepth;
   public byte compression;
   public byte[] cookies = new byte[0];
   public int count;
   public byte debugLevel;
   public String device;
   public int endTime;
   public short flags;
   public byte[] header = new byte[0];
   public Vector headers;
   public String host = "";
   public String nonce;
   public String path = "";
   public byte[] payload = new byte[0];
   public short port;
   public byte priority = 1;
   public String proxy = "";
   public byte[][] rangeData;
   public int[] rangeSizes;
   public int rangeStart;
   public String referer = "";
   public String remark;
   public byte reserved = 0;
   public byte retryLimit = 3;
   public byte scheme;
   public short screenHeight;
   public short screenWidth;
   public int sequence;
   public String sessionId = "";
   public String signature;
   public int startTime;
   public byte protocol = 0;
   public short timeoutSeconds = 50;
   public byte touchMode;
   public byte type = 0;
   public String userAgent = "";
   public byte version = 1;

   public String getClassName() {
      return "MTT.BrokerSimplifiedRequest";
   }

   public void readFrom(JceInputStream fieldStream) {
      return;
   }

   // Several fields are only written when they differ from their defaults.
   public void writeTo(JceOutputStream fieldStream) throws IOException {
      // Type 0 is left out of the stream, but type is still read again at the end to choose the
      // extra tag block.
      if(this.type != 0) {
         fieldStream.write((byte)this.type, 0);
      }

      fieldStream.write((byte[])this.header, 1);
      fieldStream.write(this.sessionId, 2);
      fieldStream.write(this.host, 3);
      fieldStream.write(this.path, 4);
      fieldStream.write((short)this.port, 5);
      fieldStream.write(this.proxy, 6);
      // Width and height are written together or not at all. For example, 240x400 writes tags 10
      // and 11, while 240x320 writes neither.
      if(this.screenWidth != 240 || this.screenHeight != 320) {
         fieldStream.write((short)this.screenWidth, 10);
         fieldStream.write((short)this.screenHeight, 11);
      }

      if(this.colorDepth != 0) {
         fieldStream.write((byte)this.colorDepth, 12);
      }

      fieldStream.write((byte)this.touchMode, 13);
      fieldStream.write((byte[])this.cookies, 14);
      fieldStream.write((byte)this.protocol, 15);
      fieldStream.write((short)this.flags, 20);
      fieldStream.write(this.userAgent, 21);
      fieldStream.write(this.referer, 22);
      // The check ignores case, so "UTF-8" is also left out. A null charset does not match,
      // because equalsIgnoreCase(null) returns false, so tag 23 is written for it.
      if(!"utf-8".equalsIgnoreCase(this.charset)) {
         fieldStream.write(this.charset, 23);
      }

      if(this.priority != 1) {
         fieldStream.write((byte)this.priority, 24);
      }

      if(this.retryLimit != 3) {
         fieldStream.write((byte)this.retryLimit, 25);
      }

      if(this.timeoutSeconds != 50) {
         fieldStream.write((short)this.timeoutSeconds, 26);
      }

      fieldStream.write((Vector)this.headers, 27);
      // A bodyLength of zero or below leaves out both tag 29 and tag 30, so bodyOffset is only
      // sent along with a positive length.
      if(this.bodyLength > 0) {
         fieldStream.write((int)this.bodyLength, 29);
         fieldStream.write((int)this.bodyOffset, 30);
      }

      fieldStream.write((byte)this.compression, 31);
      fieldStream.write((byte[])this.payload, 40);
      // Type 1 adds the range block and type 2 adds the auth block. Any other type adds neither.
      // In the auth block, tags 54 and 58 are always the constant byte 0 and are not taken from a
      // field.
      if(this.type == 1) {
         fieldStream.write((byte)this.scheme, 41);
         fieldStream.write((int)this.rangeStart, 42);
         fieldStream.write((int[])this.rangeSizes, 43);
         fieldStream.write((byte[][])this.rangeData, 44);
      } else if(this.type == 2) {
         fieldStream.write(this.authId, 50);
         fieldStream.write(this.nonce, 51);
         fieldStream.write(this.signature, 52);
         fieldStream.write(this.device, 53);
         fieldStream.write((byte)0, 54);
         fieldStream.write((int)this.startTime, 55);
         fieldStream.write((int)this.endTime, 56);
         fieldStream.write((int)this.count, 57);
         fieldStream.write((byte)0, 58);
      }

      // Version is written on every call, as the last tag.
      fieldStream.write((byte)this.version, 59);
   }
}
