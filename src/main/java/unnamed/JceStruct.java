package unnamed;

import java.io.IOException;

/**
 * Base class of jce structure.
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

    public abstract void decode(Deserializer p0)
        throws IOException;

    public abstract void decodeFields(Deserializer p0)
        throws IOException;

    public abstract void write(StructOutput p0)
        throws IOException;

    public abstract void read(DataReader p0)
        throws IOException;

    /**
     * Returns an empty string unless a subclass overrides it.
     */
    public String toString()
    {
        StringBuffer v0 = new StringBuffer();
        return v0.toString();
    }
}
