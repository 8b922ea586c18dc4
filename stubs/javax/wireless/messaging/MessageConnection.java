/*
 * Stand-in for the JSR-120 (WMA) type of the same name, which MicroEmulator does not ship. Only
 * the members this program calls are declared.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
