/*
 * A Jce struct holding a label and six int counters. writeTo writes them under tags 0 to 6 in
 * field order, followed by a constant 0 under tag 7.
 */
package unnamed;

import java.io.IOException;

public final class StatTotal extends JceStruct {

    public String label;
    public int total;
    public int wins;
    public int losses;
    public int draws;
    public int best;
    public int worst;

    public StatTotal() {
        label = "";
    }

    public final void readFrom(JceInputStream source) {
    }

    public final void writeTo(JceOutputStream out) throws IOException {
        out.write(label, 0);
        out.write(total, 1);
        out.write(wins, 2);
        out.write(losses, 3);
        out.write(draws, 4);
        out.write(best, 5);
        out.write(worst, 6);
        // Tag 7 always carries 0, whatever the fields hold.
        out.write(0, 7);
    }

    public final String getClassName() {
        return "MTT.STTotal";
    }
}
