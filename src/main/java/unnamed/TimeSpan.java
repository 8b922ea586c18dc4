package unnamed;

import java.io.IOException;

/**
 * Pair of int times reported under the type name MTT.STTime.
 */
public final class TimeSpan extends BaseMessage {
    public int startTime;
    public int endTime;

    public final String getClassName() {
        return "MTT.STTime";
    }

    /**
     * Fields are shown in tag order: startTime at 0, endTime at 1.
     */
    public final void display(JceDisplayer jceDisplayer)throws IOException {
        jceDisplayer.write(this.startTime, 0);
        jceDisplayer.write(this.endTime, 1);
    }

    public final void displaySimple(JceFieldVisitor jceFieldVisitor) {
    }

    public final void writeTo(JceOutputStream jceOutputStream) {
    }

    public final void readFrom(JceOutputStream jceInputStream) {
    }
}
