/*
 * Decodes one tagged JCE response through readFrom and keeps a subset of its fields. Tags are read
 * in rising order and the false argument marks each as optional. Many tags are read and thrown
 * away, which moves past them without storing them. writeTo has an empty body, so the class only
 * receives data. getClassName gives the fixed struct name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class LoginResponse extends JceStruct
{
    public byte[] vKey6 = new byte[0];
    public byte[] vKey7 = new byte[0];
    public int r;
    public Vector v1 = null;
    public Vector v2 = null;
    public byte[] vA = new byte[0];
    public byte[] vC = new byte[0];
    public byte[] vB = new byte[0];
    public int r2;
    public String url;
    public byte[] bConfig;
    private Hashtable h12;
    private Vector v0;
    public Vector v00;
    public Vector v222;
    private Vector v3;
    private Vector v4;
    private Vector v5;
    public int r3;
    private Vector vb = null;

    public final void writeTo(JceOutputStream out)
    {
    }

    public final void readFrom(JceInputStream reader) throws IOException
    {
        // Tag 0 is read only to move past it; its value is dropped.
        reader.readInt(0, false);
        vKey6 = (byte[])reader.readBytes(31, false);
        vKey7 = (byte[])reader.readBytes(32, false);
        r = (int)reader.readInt(33, false);
        // Each vector is seeded with one sample element before being handed to read; the
        // returned vector then replaces it. The v5 sample is an Integer, and the others are
        // strings.
        v1 = new Vector();
        v1.addElement("");
        v1 = (Vector)reader.read(v1, 34, false);
        v2 = new Vector();
        v2.addElement("");
        v2 = (Vector)reader.read(v2, 35, false);
        vA = (byte[])reader.readBytes(36, false);
        vC = (byte[])reader.readBytes(37, false);
        vB = (byte[])reader.readBytes(38, false);
        // Tags 39 to 49 are not requested here.
        r2 = (int)reader.readInt(50, false);
        // Tags 51 to 53 are read and dropped, as are 80, 82 and 94 to 101 below.
        reader.readString(51, false);
        reader.readString(52, false);
        reader.readString(53, false);
        reader.readInt(80, false);
        url = reader.readString(81, false);
        reader.readString(82, false);
        bConfig = (byte[])reader.readBytes(83, false);
        v0 = new Vector();
        v0.addElement("");
        v0 = (Vector)reader.read(v0, 86, false);
        v00 = new Vector();
        v00.addElement("");
        v00 = (Vector)reader.read(v00, 87, false);
        v222 = new Vector();
        v222.addElement("");
        v222 = (Vector)reader.read(v222, 88, false);
        v3 = new Vector();
        v3.addElement("");
        v3 = (Vector)reader.read(v3, 89, false);
        v4 = new Vector();
        v4.addElement("");
        v4 = (Vector)reader.read(v4, 90, false);
        v5 = new Vector();
        v5.addElement(new Integer(0));
        v5 = (Vector)reader.read(v5, 91, false);
        r3 = (int)reader.readInt(92, false);
        vb = new Vector();
        vb.addElement("");
        vb = (Vector)reader.read(vb, 93, false);
        reader.readInt(94, false);
        reader.readBytes(95, false);
        reader.readInt(96, false);
        reader.readInt(97, false);
        reader.readInt(98, false);
        reader.readString(99, false);
        reader.readString(100, false);
        reader.readInt(101, false);
        // The map sample, an Integer key mapped to a vector of strings, gives read the key and
        // value types it should build. The returned map then replaces the sample.
        h12 = new Hashtable();
        Vector template = new Vector(1);
        template.addElement("");
        h12.put(new Integer(0), template);
        h12 = (Hashtable) reader.read(h12, 102, false);
        // Tags 103 to 105 are read last, and nothing is kept from them.
        reader.readInt(103, false);
        reader.readInt(104, false);
        reader.readInt(105, false);
    }

    public final String getClassName()
    {
        return "MTT.LiteRsp";
    }
}
