/*
 * Callback interface for receiving and sending byte arrays and for receiving a long value.
 */
package unnamed;

public interface DataCallback {
    void receiveBytes(byte[] data);

    void sendBytes(byte[] data);

    void receiveLong(long value);
}
