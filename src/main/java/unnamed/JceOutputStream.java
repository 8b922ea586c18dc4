package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes tagged fields of a {@link JceStruct}. Every field starts with a head byte: the tag in the
 * high nibble and the value type in the low nibble; a tag of 15 or more puts 15 in the nibble and
 * the tag in the next byte. Integers (and booleans) take the smallest width that holds them, zero
 * takes none; strings carry a 1-byte length (up to 255 bytes) or a 4-byte length; byte arrays are a
 * simple list (element head, count, raw bytes); lists and maps start with their count at tag 0,
 * list elements are tag 0, map keys tag 0 and values tag 1; nested structs sit between a begin head
 * and an end head. Null objects are left out, so the reader sees the field as absent.
 * {@link JceInputStream} reads the same format.
 */
public class JceOutputStream
{
    static final int BYTE = 0;
    static final int SHORT = 1;
    static final int INT = 2;
    static final int LONG = 3;
    static final int STRING1 = 6;
    static final int STRING4 = 7;
    static final int MAP = 8;
    static final int LIST = 9;
    static final int STRUCT_BEGIN = 10;
    static final int STRUCT_END = 11;
    static final int ZERO = 12;
    static final int SIMPLE_LIST = 13;

    private ByteArrayOutputStream out = new ByteArrayOutputStream(128);
    private String encoding = "UTF-8";

    public JceOutputStream()
    {
    }

    /** Sets the character encoding used for strings. */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }

    void writeHead(int type, int tag)
    {
        if (tag < 15)
        {
            out.write((tag << 4) | type);
        }
        else
        {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    private void writeRaw(long value, int bytes)
    {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
        {
            out.write((int) (value >>> shift) & 0xFF);
        }
    }

    public void write(boolean value, int tag)
    {
        write(value ? 1L : 0L, tag);
    }

    public void write(byte value, int tag)
    {
        write((long) value, tag);
    }

    public void write(short value, int tag)
    {
        write((long) value, tag);
    }

    public void write(int value, int tag)
    {
        write((long) value, tag);
    }

    public void write(long value, int tag)
    {
        if (value == 0)
        {
            writeHead(ZERO, tag);
        }
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
        {
            writeHead(BYTE, tag);
            writeRaw(value, 1);
        }
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
        {
            writeHead(SHORT, tag);
            writeRaw(value, 2);
        }
        else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
        {
            writeHead(INT, tag);
            writeRaw(value, 4);
        }
        else
        {
            writeHead(LONG, tag);
            writeRaw(value, 8);
        }
    }

    public void write(String value, int tag) throws IOException
    {
        if (value == null)
        {
            return;
        }
        byte[] data = value.getBytes(encoding);
        if (data.length > 255)
        {
            writeHead(STRING4, tag);
            writeRaw(data.length, 4);
        }
        else
        {
            writeHead(STRING1, tag);
            writeRaw(data.length, 1);
        }
        out.write(data, 0, data.length);
    }

    public void write(byte[] value, int tag)
    {
        if (value == null)
        {
            return;
        }
        writeHead(SIMPLE_LIST, tag);
        writeHead(BYTE, 0);
        write(value.length, 0);
        out.write(value, 0, value.length);
    }

    public void write(int[] value, int tag)
    {
        if (value == null)
        {
            return;
        }
        writeHead(LIST, tag);
        write(value.length, 0);
        for (int i = 0; i < value.length; i++)
        {
            write(value[i], 0);
        }
    }

    public void write(byte[][] value, int tag)
    {
        if (value == null)
        {
            return;
        }
        writeHead(LIST, tag);
        write(value.length, 0);
        for (int i = 0; i < value.length; i++)
        {
            write(value[i] != null ? value[i] : new byte[0], 0);
        }
    }

    public void write(Vector value, int tag) throws IOException
    {
        if (value == null)
        {
            return;
        }
        writeHead(LIST, tag);
        int count = value.size();
        write(count, 0);
        for (int i = 0; i < count; i++)
        {
            writeElement(value.elementAt(i), 0);
        }
    }

    public void write(Hashtable value, int tag) throws IOException
    {
        if (value == null)
        {
            return;
        }
        writeHead(MAP, tag);
        write(value.size(), 0);
        Enumeration keys = value.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            writeElement(key, 0);
            writeElement(value.get(key), 1);
        }
    }

    public void write(JceStruct value, int tag) throws IOException
    {
        if (value == null)
        {
            return;
        }
        writeHead(STRUCT_BEGIN, tag);
        value.writeTo(this);
        writeHead(STRUCT_END, 0);
    }

    /**
     * Writes a boxed number, Boolean, String, array, Vector, Hashtable or struct by its runtime
     * type.
     */
    public void write(Object value, int tag) throws IOException
    {
        if (value == null)
        {
            return;
        }
        if (value instanceof Byte)
        {
            write(((Byte) value).byteValue(), tag);
        }
        else if (value instanceof Short)
        {
            write(((Short) value).shortValue(), tag);
        }
        else if (value instanceof Integer)
        {
            write(((Integer) value).intValue(), tag);
        }
        else if (value instanceof Long)
        {
            write(((Long) value).longValue(), tag);
        }
        else if (value instanceof Boolean)
        {
            write(((Boolean) value).booleanValue(), tag);
        }
        else if (value instanceof String)
        {
            write((String) value, tag);
        }
        else if (value instanceof byte[])
        {
            write((byte[]) value, tag);
        }
        else if (value instanceof int[])
        {
            write((int[]) value, tag);
        }
        else if (value instanceof byte[][])
        {
            write((byte[][]) value, tag);
        }
        else if (value instanceof Vector)
        {
            write((Vector) value, tag);
        }
        else if (value instanceof Hashtable)
        {
            write((Hashtable) value, tag);
        }
        else if (value instanceof JceStruct)
        {
            write((JceStruct) value, tag);
        }
        else
        {
            throw new IOException("unsupported type: " + value.getClass().getName());
        }
    }

    /** List and map entries must be present, since the count says how many follow. */
    private void writeElement(Object value, int tag) throws IOException
    {
        if (value == null)
        {
            throw new IOException("null element");
        }
        write(value, tag);
    }
}
