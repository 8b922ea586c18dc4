/*
 * Builds one binary packet from public header fields. The constructor sets default version numbers
 * and 32-byte token and trailer arrays, and setHeaderFields fills the ids and code. serialize lays
 * everything out in a new byte array that starts with byte 2 and ends with byte 3. It also stores
 * the total size in packetLength.
 */
package unnamed;

public class PacketMessage
{

    public PacketMessage()
    {
        version = 1;
        flags = 0;
        option = 0;
        majorVersion = 2;
        minorVersion = 4;
        revision = 2;
        nickname = "";
        trailer = new byte[32];
        token = new byte[32];
        extraData = null;
    }

    public final void setHeaderFields(long sessionId, int sourceId, int targetId, short code)
    {
        this.sessionId = sessionId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.code = code;
    }

    public final byte[] serialize()
    {
        byte nicknameBytes[] = nickname.getBytes();
        int nicknameLen = nicknameBytes.length;
        int extraLen = extraData == null || extraData.length <= 0 ? 0 : extraData.length;
        // The size is 92 fixed header bytes, then the token, optional extra data, a 32-byte
        // trailer and the end byte; default arrays with no extra data give 92 + 32 + 0 + 32 + 1 =
        // 157.
        int totalSize = 92 + token.length + extraLen + 32 + 1;
        packetLength = (short)totalSize;
        byte buffer[] = new byte[totalSize];
        buffer[0] = 2;
        ByteUtil.writeLong(buffer, 1, sessionId);
        ByteUtil.putShort(buffer, 5, packetLength);
        buffer[7] = version;
        ByteUtil.putShort(buffer, 8, flags);
        ByteUtil.putShort(buffer, 10, option);
        ByteUtil.writeInt(buffer, 12, sourceId);
        ByteUtil.writeInt(buffer, 16, targetId);
        ByteUtil.putShort(buffer, 20, code);
        ByteUtil.putShort(buffer, 22, majorVersion);
        ByteUtil.putShort(buffer, 24, minorVersion);
        ByteUtil.putShort(buffer, 26, revision);
        // The nickname takes exactly 64 bytes at offset 28: shorter names are zero-padded and
        // longer ones are cut at 64 bytes, which can split a multi-byte character.
        byte paddedNickname[] = new byte[64];
        if(nicknameLen > 0)
        {
            if(nicknameLen > 64)
                nicknameLen = 64;
            ByteUtil.copyBytes(paddedNickname, 0, nicknameBytes, 0, nicknameLen);
        }
        ByteUtil.copyBytes(buffer, 28, paddedNickname, 0, 64);
        ByteUtil.copyBytes(buffer, 92, token, 0, token.length);
        // Any extra data follows the token directly, and the trailer follows that.
        int offset = 92 + token.length;
        if(extraLen > 0)
        {
            ByteUtil.copyBytes(buffer, offset, extraData, 0, extraLen);
            offset += extraLen;
        }
        ByteUtil.copyBytes(buffer, offset, trailer, 0, trailer.length);
        buffer[offset + trailer.length] = 3;
        return buffer;
    }

    public long sessionId;
    public short packetLength;
    public byte version;
    public short flags;
    public short option;
    public int sourceId;
    public int targetId;
    public short code;
    public short majorVersion;
    public short minorVersion;
    public short revision;
    public String nickname;
    public byte trailer[];
    public byte token[];
    public byte extraData[];
}
