package unnamed;

import java.io.IOException;

/**
 * Appends a readable dump of a struct to a StringBuffer. The struct is encoded and its tagged
 * fields are printed in order: display gives one "tag: value" line per field, indented by nesting
 * level; displaySimple gives the values on one line separated by '|'. Nested structs are shown in
 * braces, lists and maps with their size, byte arrays in hex.
 */
public class JceDisplayer
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringBuffer sb;
    private int level;

    public JceDisplayer(StringBuffer sb, int level)
    {
        this.sb = sb;
        this.level = level;
    }

    public void display(JceStruct struct) throws IOException
    {
        fields(encode(struct), level, false);
    }

    private static JceInputStream encode(JceStruct struct) throws IOException
    {
        JceOutputStream out = new JceOutputStream();
        struct.writeTo(out);
        return new JceInputStream(out.toByteArray());
    }

    private void indent(int depth)
    {
        for (int i = 0; i < depth; i++)
        {
            sb.append("    ");
        }
    }

    private void fields(JceInputStream in, int depth, boolean simple) throws IOException
    {
        boolean first = true;
        while (in.nextField())
        {
            if (simple)
            {
                if (!first)
                {
                    sb.append('|');
                }
            }
            else
            {
                indent(depth);
                sb.append(in.headTag).append(": ");
            }
            value(in, in.headType, depth, simple);
            if (!simple)
            {
                sb.append('\n');
            }
            first = false;
        }
    }

    private void value(JceInputStream in, int type, int depth, boolean simple) throws IOException
    {
        switch (type)
        {
            case JceOutputStream.STRING1:
            case JceOutputStream.STRING4:
                sb.append(in.stringValue(type));
                break;
            case JceOutputStream.SIMPLE_LIST:
            {
                byte[] data = in.bytesValue(type);
                for (int i = 0; i < data.length; i++)
                {
                    sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
                }
                break;
            }
            case JceOutputStream.LIST:
            case JceOutputStream.MAP:
            {
                boolean map = type == JceOutputStream.MAP;
                int count = in.readInt(0, true);
                sb.append(count).append(map ? " {" : " [");
                for (int i = 0; i < count; i++)
                {
                    if (i > 0)
                    {
                        sb.append(", ");
                    }
                    in.nextField();
                    value(in, in.headType, depth + 1, true);
                    if (map)
                    {
                        sb.append('=');
                        in.nextField();
                        value(in, in.headType, depth + 1, true);
                    }
                }
                sb.append(map ? '}' : ']');
                break;
            }
            case JceOutputStream.STRUCT_BEGIN:
                if (simple)
                {
                    sb.append('{');
                    fields(in, depth + 1, true);
                    sb.append('}');
                }
                else
                {
                    sb.append("{\n");
                    fields(in, depth + 1, false);
                    indent(depth);
                    sb.append('}');
                }
                break;
            default:
                sb.append(in.numberValue(type));
                break;
        }
    }
}
