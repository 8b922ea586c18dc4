/*
 * A statistics record written as tagged fields in the numbering shown beside each field. The
 * constructor fills every field except version with an empty object, so writing never meets null.
 * a() returns the fixed type name string. a(k) writes tags 0 to 9 in order, always writing 0 to 5
 * and writing 6 to 9 only when they are non-null. The three other overloads have empty bodies.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class StatInfo extends gc
{
    public StatHeader header;        // tag 0
    public TimeSpan meta;            // tag 1
    public Vector entries;           // tag 2
    public Vector groups;            // tag 3
    public Vector tags;              // tag 4
    public int version;              // tag 5
    public Vector extras;            // tag 6
    private Vector blobs;            // tag 7
    private String label;            // tag 8
    private Vector notes;            // tag 9

    public StatInfo()
    {
        header = new StatHeader();
        meta = new TimeSpan();
        entries = new Vector();
        groups = new Vector();
        tags = new Vector();
        extras = new Vector();
        blobs = new Vector();
        label = "";
        notes = new Vector();
    }

    public final String a()
    {
        return "MTT.STStat";
    }

    public final void a(k jceoutputstream)
        throws IOException
    {
        // Each field goes out under the tag listed beside it, so renumbering a field changes the
        // written form.
        jceoutputstream.a(header, 0);
        jceoutputstream.a(meta, 1);
        jceoutputstream.a(entries, 2);
        jceoutputstream.a(groups, 3);
        jceoutputstream.a(tags, 4);
        jceoutputstream.a(version, 5);
        // Tags 6 to 9 are optional and are skipped when null, while tags 0 to 5 are always
        // written.
        if(extras != null)
            jceoutputstream.a(extras, 6);
        if(blobs != null)
            jceoutputstream.a(blobs, 7);
        if(label != null)
            jceoutputstream.a(label, 8);
        if(notes != null)
            jceoutputstream.a(notes, 9);
    }

    public final void a(DataReader datareader)
    {
    }

    public final void b(Deserializer datainputstream)
    {
    }

    public final void a(Deserializer dataoutputstream)
    {
    }
}
