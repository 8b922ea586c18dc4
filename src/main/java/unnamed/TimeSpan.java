package unnamed;

import java.io.IOException;

/**
 * Pair of int times reported under the type name MTT.STTime.
 */
public final class TimeSpan extends JceStruct {
    public int startTime;
    public int endTime;

    public final String getClassName() {
        return "MTT.STTime";
    }

    /**
     * Fields are written in tag order: startTime at 0, endTime at 1.
     */
    public final void writeTo(JceOutputStream out) throws IOException {
        out.write(this.startTime, 0);
        out.write(this.endTime, 1);
    }

    public final void readFrom(JceInputStream jceInputStream) {
    }
}
