/*
 * Holds a title and a Vector of paths, which writeTo emits as JCE fields tagged 0 and 1, in that
 * order.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SavedPathsRecord extends JceStruct {

    public String title = "";
    public Vector paths = new Vector();

    public final String getClassName() {
        return "MTT.ETPV";
    }

    public final void writeTo(JceOutputStream obj) throws IOException {
        obj.write(title, 0);
        obj.write(paths, 1);
    }

    public final void readFrom(JceInputStream obj) {
    }

}
