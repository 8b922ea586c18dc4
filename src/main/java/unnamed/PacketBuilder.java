/*
 * Builds three kinds of binary packet, which share one pattern. Each method writes a plain header,
 * builds a body, and encrypts only the body with CipherUtil under the given key. It then joins
 * header and ciphertext and wraps the result with encodeEnvelope. The envelope length is the
 * joined size plus 22, and the seq field is 96, 98 or 100 depending on the builder.
 */
package unnamed;

public final class PacketBuilder {
   /**
    * Seven zero bytes that every builder passes as the envelope's reserved field.
    */
   private static byte[] RESERVED = new byte[]{0, 0, 0, 0, 0, 0, 0};

   public final byte[] buildSessionPacket(long timestamp, short flags, short tokenLength, byte[] token, byte[] key, long firstId, long secondId, byte[] data) {
      // The header is a 2-byte tokenLength followed by the token bytes. For example, tokenLength
      // 16 gives an 18-byte header with the token at offset 2.
      byte[] header = new byte[tokenLength + 2];
      PacketUtil.putShort(header, 0, tokenLength);
      PacketUtil.putBytes(header, 2, token, token.length);
      // The body holds two 4-byte IDs at offsets 0 and 4, and data starts at offset 8. So 12 bytes
      // of data make a 20-byte body before encryption.
      byte[] body = new byte[8 + data.length];
      PacketUtil.putUInt32(body, 0, firstId);
      PacketUtil.putUInt32(body, 4, secondId);
      PacketUtil.putBytes(body, 8, data, data.length);
      CipherUtil cipher = new CipherUtil();
      body = cipher.encrypt(body, key);
      byte[] packet = new byte[header.length + body.length];
      PacketUtil.putBytes(packet, 0, header, header.length);
      int offset = 0 + header.length;
      PacketUtil.putBytes(packet, offset, body, body.length);
      // The length is cast to short, so it only stays positive while packet.length is at most
      // 32745.
      byte[] result = encodeEnvelope((short)32, (short)(packet.length + 22), (short)96, flags, timestamp, (byte)1, RESERVED, packet);
      return result;
   }

   public final byte[] buildTicketPacket(long timestamp, short flags, byte[] key, long accountId, short accountType, byte[] accountData, short ticketType, long firstId, long secondId, byte[] ticket, short extraLength, byte[] extra, short dataLength, byte[] data) {
      // The header is a 4-byte account id, then a 2-byte account type, then accountData. Ten bytes
      // of accountData give a 16-byte header.
      byte[] header = new byte[6 + accountData.length];
      PacketUtil.putUInt32(header, 0, accountId);
      PacketUtil.putShort(header, 4, accountType);
      PacketUtil.putBytes(header, 6, accountData, accountData.length);
      // The body layout is: constant 1100, two IDs, ticket, extraLength, extra, a zero short, then
      // data. With an 8-byte ticket, 4 bytes of extra and no data, the size is 10+8+2+4+2+0=26.
      byte[] body = new byte[10 + ticket.length + 2 + extra.length + 2 + data.length];
      PacketUtil.putShort(body, 0, (short)1100);
      PacketUtil.putUInt32(body, 2, firstId);
      PacketUtil.putUInt32(body, 6, secondId);
      PacketUtil.putBytes(body, 10, ticket, ticket.length);
      // The running offset moves past each variable part, so the later fields land right after the
      // ticket and extra bytes, whatever their lengths.
      int offset = 10 + ticket.length;
      PacketUtil.putShort(body, offset, extraLength);
      offset += 2;
      PacketUtil.putBytes(body, offset, extra, extra.length);
      offset += extra.length;
      PacketUtil.putShort(body, offset, (short)0);
      offset += 2;
      PacketUtil.putBytes(body, offset, data, data.length);
      CipherUtil cipher = new CipherUtil();
      body = cipher.encrypt(body, key);
      byte[] packet = new byte[header.length + body.length];
      PacketUtil.putBytes(packet, 0, header, header.length);
      int packetOffset = 0 + header.length;
      PacketUtil.putBytes(packet, packetOffset, body, body.length);
      byte[] result = encodeEnvelope((short)32, (short)(packet.length + 22), (short)98, flags, timestamp, (byte)1, RESERVED, packet);
      return result;
   }

   public final byte[] buildRoutePacket(long timestamp, short flags, byte[] key, long accountId, short accountType, byte[] accountData, short routeType, short routeFlags, byte[] routeData) {
      byte[] header = new byte[6 + accountData.length];
      PacketUtil.putUInt32(header, 0, accountId);
      PacketUtil.putShort(header, 4, accountType);
      PacketUtil.putBytes(header, 6, accountData, accountData.length);
      byte[] body = new byte[6 + routeData.length];
      PacketUtil.putShort(body, 0, routeType);
      PacketUtil.putShort(body, 2, routeFlags);
      // The length field is taken from routeData itself, not from a caller-supplied value, so it
      // always matches the bytes copied after it.
      PacketUtil.putShort(body, 4, (short)routeData.length);
      PacketUtil.putBytes(body, 6, routeData, routeData.length);
      CipherUtil cipher = new CipherUtil();
      body = cipher.encrypt(body, key);
      byte[] packet = new byte[header.length + body.length];
      PacketUtil.putBytes(packet, 0, header, header.length);
      int offset = 0 + header.length;
      PacketUtil.putBytes(packet, offset, body, body.length);
      byte[] result = encodeEnvelope((short)32, (short)(packet.length + 22), (short)100, flags, timestamp, (byte)1, RESERVED, packet);
      return result;
   }

   // The length passed in already includes the 22-byte envelope header.
   private static byte[] encodeEnvelope(short cmdId, short length, short seq, short flags, long timestamp, byte type, byte[] reserved, byte[] payload) {
      BinaryPacket packet = new BinaryPacket();
      // A null or empty payload is stored as null, so BinaryPacket sees only one form of "no
      // payload".
      if(payload != null && payload.length > 0) {
         packet.setPayload(payload);
      } else {
         packet.setPayload((byte[])null);
      }

      packet.length = length;
      packet.cmdId = (short)32;
      packet.seq = seq;
      packet.flags = flags;
      packet.timestamp = timestamp;
      packet.type = (byte)1;
      packet.reserved = reserved;
      // The fields are serialized in whatever byte layout BinaryPacket.toBytes defines.
      byte[] bytes = packet.toBytes();
      return bytes;
   }
}
