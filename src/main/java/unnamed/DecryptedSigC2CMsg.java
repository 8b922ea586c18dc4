package unnamed;

/**
 * serviceData starts null, so toString prints "null" for it until it is assigned.
 */
public final class DecryptedSigC2CMsg {

    public CommonData commonData;
    public ServiceData serviceData;
    public short commomDataLen;
    public short decryptedSigLen;
    /** The command, flag and peer uin the temporary-session reply carried with the signature. */
    public Fields fields = new Fields();

    /** Command, flag and peer uin of a temporary-session signature. */
    public static final class Fields {
        public byte cmd;
        public byte flag;
        public long uin;
    }

    public DecryptedSigC2CMsg() {
        commonData = new CommonData();
        serviceData = null;
    }

    public final String toString() {
        // The label wCommonDataLen prints the commomDataLen field.
        return (new StringBuffer("DecryptedSigC2CMsg [commonData=")).append(commonData).append(", serviceData=").append(serviceData).append(", wCommonDataLen=").append(commomDataLen).append(", wDecryptedSigLen=").append(decryptedSigLen).append("]").toString();
    }
}
