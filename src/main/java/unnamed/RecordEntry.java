/*
 * Plain data holder for one record's code, id, texts and status.
 */
package unnamed;

public final class RecordEntry
{
    public short code;
    public long recordId;
    public String title;
    public String detail;
    public short status;

    public RecordEntry()
    {
    }
}
