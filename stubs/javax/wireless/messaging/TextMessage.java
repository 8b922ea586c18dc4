/*
 * Stand-in for the JSR-120 (WMA) type of the same name, which MicroEmulator does not ship. Only
 * the members this program calls are declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
