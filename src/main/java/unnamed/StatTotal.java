package unnamed;

import java.io.IOException;

public final class StatTotal extends gc {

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

    public final void a(ce source) {
    }

    public final void b(id target) {
    }

    /**
     * Writes fields under tags 0 to 6 in order. Tag 7 is always written as 0.
     */
    public final void a(k out) throws IOException {
        out.a(label, 0);
        out.a(total, 1);
        out.a(wins, 2);
        out.a(losses, 3);
        out.a(draws, 4);
        out.a(best, 5);
        out.a(worst, 6);
        out.a(0, 7);
    }

    public final void a(id target) {
    }

    /**
     * Type name for this record.
     */
    public final String a() {
        return "MTT.STTotal";
    }
}
