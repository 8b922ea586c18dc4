package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Data that RmsStorage keeps in a record: write puts it into the record's bytes, read takes it back
 * in the same order.
 */
public interface Persistable {
    void write(DataOutputStream out) throws IOException;

    void read(DataInputStream in) throws IOException;
}
