/*
 * An error report with a timestamp field that starts at zero.
 */
package unnamed;

public final class TimedRecord2
        extends ErrorReport {

    protected long timestamp;

    TimedRecord2(Object menulist1) {
        super(menulist1);
        timestamp = 0L;
    }
}
