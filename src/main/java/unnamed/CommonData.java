/*
 * Plain data holder for a message's common header fields: type and flag bytes, sender and receiver
 * numbers, times, a bitmap and reserved bytes. Its toString prints every field by name.
 */
package unnamed;

public final class CommonData {
    public byte c2cType;
    public byte serviceType;
    public byte sigFlag;
    public byte sigType;
    public long fromUin;
    public long lastRelayTime;
    public long richBitmap;
    public long timestamp;
    public long toUin;
    public long validPeriod;
    public byte[] reserved;

    public CommonData() {
        this.reserved = null;
    }

    public final String toString() {
        // reserved prints as null when absent and otherwise as its bytes; for example, {1, 2}
        // gives "sReserved=[1, 2]".
        return new StringBuffer().append("CommonData [cC2CType=").append(this.c2cType).append(", cServiceType=").append(this.serviceType).append(", cSigFlag=").append(this.sigFlag).append(", cSigType=").append(this.sigType).append(", dwFromUin=").append(this.fromUin).append(", dwLastRelayTime=").append(this.lastRelayTime).append(", dwRichBitmap=").append(this.richBitmap).append(", dwTimestamp=").append(this.timestamp).append(", dwToUin=").append(this.toUin).append(", dwValidPeriod=").append(this.validPeriod).append(", sReserved=").append(this.reserved != null ? formatArray(this.reserved, this.reserved.length) : null).append("]").toString();
    }

    // Formats the first length elements of a byte array as "[a, b, ...]"
    private static String formatArray(Object arrayObj, int length) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("[");
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                stringbuffer.append(", ");
            }
            // Only byte arrays add elements, so any other object yields just the brackets and
            // separators; for example, length 2 gives "[, ]".
            if (arrayObj instanceof byte[]) {
                stringbuffer.append(((byte[]) arrayObj)[i]);
            }
        }
        stringbuffer.append("]");
        return stringbuffer.toString();
    }

}
