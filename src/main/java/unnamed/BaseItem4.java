package unnamed;

/**
 * A group reply (command 109): subType 0 is success and 1-5 errors (detail says why), command the
 * group sub-command it answers and sequence that request's sequence. subCmd and result repeat
 * command and subType.
 */
public class BaseItem4 extends Event {
    public byte subType;
    public byte command;
    public short sequence;
    public String detail = "";
    public byte subCmd;
    public byte result;
}
