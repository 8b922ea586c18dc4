package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the tagged fields written by {@link JceOutputStream}. Fields are looked up in ascending tag
 * order: lower tags that nobody asks for are skipped, and a higher tag or the end of the struct
 * means the field is absent. An absent required field throws IOException; an absent optional field
 * gives the default (or null for objects, whose argument is only a type sample).
 */
public class JceInputStream
{
    private byte[] buf;
    private int pos;
    private String encoding = "UTF-8";

    /** Tag and type of the head read last. */
    int headTag;
    int headType;

    public JceInputStream(byte[] data)
    {
        this(data, 0);
    }

    public JceInputStream(byte[] data, int offset)
    {
        buf = data;
        pos = offset;
    }

    /** Sets the character encoding used for strings. */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    private int readUnsigned() throws IOException
    {
        if (pos >= buf.length)
        {
            throw new IOException("unexpected end of data");
        }
        return buf[pos++] & 0xFF;
    }

    private long readRaw(int bytes) throws IOException
    {
        long value = 0;
        for (int i = 0; i < bytes; i++)
        {
            value = (value << 8) | readUnsigned();
        }
        return value;
    }

    private void skipBytes(int count) throws IOException
    {
        if (count < 0 || pos + count > buf.length)
        {
            throw new IOException("unexpected end of data");
        }
        pos += count;
    }

    private void readHead() throws IOException
    {
        int b = readUnsigned();
        headType = b & 0x0F;
        headTag = b >> 4;
        if (headTag == 15)
        {
            headTag = readUnsigned();
        }
    }

    /**
     * Reads the next head of the current struct. Returns false at the end of the data or at the
     * struct's end marker, which is consumed.
     */
    boolean nextField() throws IOException
    {
        if (pos >= buf.length)
        {
            return false;
        }
        readHead();
        return headType != JceOutputStream.STRUCT_END;
    }

    /**
     * Moves to the field with this tag and leaves its head read. Returns false, consuming nothing
     * more, when the field is absent.
     */
    private boolean skipToTag(int tag) throws IOException
    {
        while (pos < buf.length)
        {
            int start = pos;
            readHead();
            if (headType == JceOutputStream.STRUCT_END || headTag > tag)
            {
                pos = start;
                return false;
            }
            if (headTag == tag)
            {
                return true;
            }
            skipField(headType);
        }
        return false;
    }

    private boolean find(int tag, boolean required) throws IOException
    {
        if (skipToTag(tag))
        {
            return true;
        }
        if (required)
        {
            throw new IOException("required field missing: tag " + tag);
        }
        return false;
    }

    /** Skips the value of a field whose head has been read. */
    void skipField(int type) throws IOException
    {
        switch (type)
        {
            case JceOutputStream.BYTE:
                skipBytes(1);
                break;
            case JceOutputStream.SHORT:
                skipBytes(2);
                break;
            case JceOutputStream.INT:
                skipBytes(4);
                break;
            case JceOutputStream.LONG:
                skipBytes(8);
                break;
            case JceOutputStream.STRING1:
                skipBytes(readUnsigned());
                break;
            case JceOutputStream.STRING4:
                skipBytes((int) readRaw(4));
                break;
            case JceOutputStream.MAP:
            case JceOutputStream.LIST:
            {
                int count = readInt(0, true);
                if (type == JceOutputStream.MAP)
                {
                    count *= 2;
                }
                for (int i = 0; i < count; i++)
                {
                    readHead();
                    skipField(headType);
                }
                break;
            }
            case JceOutputStream.SIMPLE_LIST:
                readHead();
                skipBytes(readInt(0, true));
                break;
            case JceOutputStream.STRUCT_BEGIN:
                while (nextField())
                {
                    skipField(headType);
                }
                break;
            case JceOutputStream.STRUCT_END:
            case JceOutputStream.ZERO:
                break;
            default:
                throw new IOException("bad field type " + type);
        }
    }

    /** Value of an integer field whose head has been read. */
    long numberValue(int type) throws IOException
    {
        switch (type)
        {
            case JceOutputStream.ZERO:
                return 0;
            case JceOutputStream.BYTE:
                return (byte) readRaw(1);
            case JceOutputStream.SHORT:
                return (short) readRaw(2);
            case JceOutputStream.INT:
                return (int) readRaw(4);
            case JceOutputStream.LONG:
                return readRaw(8);
            default:
                throw new IOException("type mismatch: number expected, got " + type);
        }
    }

    /** Value of a string field whose head has been read. */
    String stringValue(int type) throws IOException
    {
        int length;
        if (type == JceOutputStream.STRING1)
        {
            length = readUnsigned();
        }
        else if (type == JceOutputStream.STRING4)
        {
            length = (int) readRaw(4);
        }
        else
        {
            throw new IOException("type mismatch: string expected, got " + type);
        }
        int start = pos;
        skipBytes(length);
        return new String(buf, start, length, encoding);
    }

    /** Value of a byte array field whose head has been read. */
    byte[] bytesValue(int type) throws IOException
    {
        if (type == JceOutputStream.SIMPLE_LIST)
        {
            readHead();
            int length = readInt(0, true);
            int start = pos;
            skipBytes(length);
            byte[] data = new byte[length];
            System.arraycopy(buf, start, data, 0, length);
            return data;
        }
        if (type == JceOutputStream.LIST)
        {
            int length = readInt(0, true);
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++)
            {
                find(0, true);
                data[i] = (byte) numberValue(headType);
            }
            return data;
        }
        throw new IOException("type mismatch: bytes expected, got " + type);
    }

    public long readLong(int tag, boolean required) throws IOException
    {
        return find(tag, required) ? numberValue(headType) : 0;
    }

    public int readInt(int tag, boolean required) throws IOException
    {
        return (int) readLong(tag, required);
    }

    public int read(int defaultValue, int tag, boolean required) throws IOException
    {
        return find(tag, required) ? (int) numberValue(headType) : defaultValue;
    }

    public boolean read(boolean defaultValue, int tag, boolean required) throws IOException
    {
        return find(tag, required) ? numberValue(headType) != 0 : defaultValue;
    }

    public String read(String defaultValue, int tag, boolean required) throws IOException
    {
        return find(tag, required) ? stringValue(headType) : defaultValue;
    }

    /** Returns null when the optional field is absent. */
    public String readString(int tag, boolean required) throws IOException
    {
        return read((String) null, tag, required);
    }

    /** Returns null when the optional field is absent. */
    public byte[] readBytes(int tag, boolean required) throws IOException
    {
        return find(tag, required) ? bytesValue(headType) : null;
    }

    /**
     * Reads a value shaped like the sample: a boxed number, Boolean, String, byte[], a Vector whose
     * first element samples the elements, a Hashtable whose first entry samples keys and values, or
     * a struct, which is filled in place. Returns null when the optional field is absent.
     */
    public Object read(Object sample, int tag, boolean required) throws IOException
    {
        if (!find(tag, required))
        {
            return null;
        }
        return value(sample, headType, false);
    }

    private Object value(Object sample, int type, boolean fresh) throws IOException
    {
        if (sample instanceof JceStruct)
        {
            if (type != JceOutputStream.STRUCT_BEGIN)
            {
                throw new IOException("type mismatch: struct expected, got " + type);
            }
            JceStruct struct = (JceStruct) sample;
            if (fresh)
            {
                try
                {
                    struct = (JceStruct) sample.getClass().newInstance();
                }
                catch (Exception e)
                {
                    throw new IOException("cannot create " + sample.getClass().getName());
                }
            }
            struct.readFrom(this);
            while (nextField())
            {
                skipField(headType);
            }
            return struct;
        }
        if (sample instanceof String)
        {
            return stringValue(type);
        }
        if (sample instanceof Integer)
        {
            return new Integer((int) numberValue(type));
        }
        if (sample instanceof Long)
        {
            return new Long(numberValue(type));
        }
        if (sample instanceof Short)
        {
            return new Short((short) numberValue(type));
        }
        if (sample instanceof Byte)
        {
            return new Byte((byte) numberValue(type));
        }
        if (sample instanceof Boolean)
        {
            return numberValue(type) != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
        if (sample instanceof byte[])
        {
            return bytesValue(type);
        }
        if (sample instanceof Vector)
        {
            if (type != JceOutputStream.LIST)
            {
                throw new IOException("type mismatch: list expected, got " + type);
            }
            Vector template = (Vector) sample;
            if (template.isEmpty())
            {
                throw new IOException("list sample has no element");
            }
            Object element = template.elementAt(0);
            int count = readInt(0, true);
            Vector result = new Vector(count);
            for (int i = 0; i < count; i++)
            {
                find(0, true);
                result.addElement(value(element, headType, true));
            }
            return result;
        }
        if (sample instanceof Hashtable)
        {
            if (type != JceOutputStream.MAP)
            {
                throw new IOException("type mismatch: map expected, got " + type);
            }
            Hashtable template = (Hashtable) sample;
            Enumeration keys = template.keys();
            if (!keys.hasMoreElements())
            {
                throw new IOException("map sample has no entry");
            }
            Object keySample = keys.nextElement();
            Object valueSample = template.get(keySample);
            int count = readInt(0, true);
            Hashtable result = new Hashtable();
            for (int i = 0; i < count; i++)
            {
                find(0, true);
                Object key = value(keySample, headType, true);
                find(1, true);
                result.put(key, value(valueSample, headType, true));
            }
            return result;
        }
        throw new IOException("unsupported type: " + (sample == null ? "null" : sample.getClass().getName()));
    }
}
