/*
 * Carries an event type set in the constructor and two public int parameters; toString prints all
 * three as {eType=…, wParam=…, lParam=…}.
 */
package unnamed;

public final class MessageEvent {
    private int eType = 257;
    public int wParam;
    public int lParam;

    public MessageEvent(int idType) {
        this.eType = idType;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{eType=").append(this.eType);
        sb.append(", wParam=").append(this.wParam);
        sb.append(", lParam=").append(this.lParam);
        sb.append("}");
        return sb.toString();
    }
}
