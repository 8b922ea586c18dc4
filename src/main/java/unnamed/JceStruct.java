package unnamed;

import java.io.IOException;

/**
 * Base class of jce structure: a record whose fields travel as tagged values through
 * JceOutputStream and JceInputStream.
 */
public abstract class JceStruct
{

    public JceStruct()
    {
    }

    /**
     * Returns a fixed name unless a subclass overrides it.
     */
    public String getClassName()
    {
        return "com.qq.taf.jce.JceStruct";
    }

    /**
     * Writes the fields, each under its tag.
     */
    public abstract void writeTo(JceOutputStream out)
        throws IOException;

    /**
     * Reads the fields written by writeTo, by the same tags.
     */
    public abstract void readFrom(JceInputStream in)
        throws IOException;

    /**
     * Returns the readable dump of the fields (see JceDisplayer).
     */
    public String toString()
    {
        StringBuffer v0 = new StringBuffer();
        try
        {
            new JceDisplayer(v0, 0).display(this);
        }
        catch (IOException e)
        {
            v0.append(e.getMessage());
        }
        return v0.toString();
    }
}
