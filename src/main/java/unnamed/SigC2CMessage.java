/*
 * Holds a SigC2C message field of a reply: its raw bytes, the decrypted bytes and their declared
 * lengths, plus a parsed sub-header and a note. encode serialises only the decrypted part, and
 * toString dumps both byte arrays in hex.
 */
package unnamed;

public final class SigC2CMessage extends BaseItem4 {
    public short sigC2CMsgLength;
    public byte[] sigC2CMsg;
    public short decryptedLength;
    public byte[] decryptedSig;
    public DecryptedSigC2CMsg subHeader;
    public String note;

    /**
     * Returns the decrypted bytes after a two-byte length prefix, for example a 7-byte array when
     * decryptedLength is 5; only decryptedLength bytes are copied, and a length of zero or less
     * returns null.
     */
    public final byte[] encode() {
        byte[] encoded;
        if (this.decryptedLength > 0) {
            encoded = new byte[this.decryptedLength + 2];
            ByteUtil.putShort(encoded, 0, this.decryptedLength);
            ByteUtil.copyBytes(encoded, 2, this.decryptedSig, this.decryptedLength);
        } else {
            encoded = null;
        }
        return encoded;
    }

    /**
     * Both byte arrays must be non-null, because their lengths are read to dump them byte by byte.
     */
    public final String toString() {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("cSubCmd:").append(super.subCmd).append("(0x").append(ByteUtil.toHex(super.subCmd)).append(")\n");
        sb.append("cResult:").append(super.result).append("\n");
        sb.append("wSigC2CMsg:").append(this.sigC2CMsgLength).append("\n");
        for (int length = this.sigC2CMsg.length, i = 0; i < length; ++i) {
            sb.append(ByteUtil.toHex(this.sigC2CMsg[i])).append(" ");
        }
        sb.append("\n");
        sb.append("wDecryptedSigC2CMsg:").append(this.decryptedLength).append("\n");
        for (int length2 = this.decryptedSig.length, j = 0; j < length2; ++j) {
            sb.append(ByteUtil.toHex(this.decryptedSig[j])).append(" ");
        }
        return sb.toString();
    }
}
