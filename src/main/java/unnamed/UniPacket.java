/*
 * Builds and parses a length-prefixed request packet. Callers set the servant name, function name
 * and request id and add values with put, which encodes each value separately and files it under
 * its key with a type signature. encode packs that map into buffer, writes the header fields and
 * prepends a four-byte big-endian total length. decode skips that length, reads the fields back
 * and unpacks buffer into params, after which get decodes single values.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 请求Packet
 */
public final class UniPacket extends JceStruct {
    /**
     * 请求包字段：版本、请求id、服务名、函数名和参数数据
     */
    private short version;
    private int requestId;
    /**
     * Both names start empty, and encode throws until setServantName and setFuncName have given
     * them non-empty values.
     */
    private String servantName = "";
    private String funcName = "";
    private byte[] buffer = new byte[0];
    /**
     * put的存放属性
     */
    private Hashtable params = new Hashtable();
    /**
     * 编码格式
     */
    private String encoding = "utf-8";

    /**
     * 构造函数
     */
    public UniPacket() {
        // Every packet is created with request version 2; only decode replaces it with the version read.
        version = 2;
    }

    /**
     * 编码
     *
     * @return byte[]
     */
    public final byte[] encode() throws IOException {
        if (servantName.equals("")) {
            throw new IllegalArgumentException("servantName can not is null");
        }
        if (funcName.equals("")) {
            throw new IllegalArgumentException("funcName can not is null");
        }

        // The params map is serialized first into buffer, so the request written next
        // carries them; reversing these steps would send an out-of-date buffer.
        JceOutputStream _os = new JceOutputStream();
        _os.setEncoding(encoding);
        _os.write(params, 0);
        buffer = _os.toByteArray();

        _os = new JceOutputStream();
        _os.setEncoding(encoding);
        this.writeTo(_os);
        byte[] data = _os.toByteArray();
        int size = data.length;
        byte[] n = new byte[size + 4];
        // The length field counts its own four bytes: a 10-byte body gives a prefix of 14, stored
        // as 0, 0, 0, 14.
        System.arraycopy(encodeLength(size + 4), 0, n, 0, 4);
        if ( size > 0) {
            System.arraycopy(data, 0, n, 4, size);
        }
        return n;
    }

    /**
     * 解码
     *
     * @param buffer 数据包
     */
    public final void decode(byte[] buffer) throws IOException {
        // Only the presence of the four length bytes is checked; they are skipped by starting the
        // stream at offset 4 and are not compared with the array length.
        if (buffer.length < 4) {
            throw new IllegalArgumentException("decode package must include size head");
        }
        JceInputStream _is = new JceInputStream(buffer, 4);
        _is.setEncoding(encoding);
        this.readFrom(_is);

        JceInputStream bs = new JceInputStream(this.buffer, 0);
        bs.setEncoding(encoding);

        // The sample entry, an empty key mapped to a map from an empty string to an empty byte
        // array, has the same shape put stores, key to signature map to encoded bytes; it is
        // passed to bs.read as the out value and the result replaces params.
        params.clear();
        Hashtable h = new Hashtable();
        h.put("", new byte[0]);
        params.put("", h);
        params = (Hashtable) bs.read(params, 0, true);
    }

    /**
     * 设置servantName协议名称
     *
     * @param servantName 名称
     */
    public final void setServantName(String servantName) {
        this.servantName = servantName;
    }

    /**
     * 设置funcName协议名称
     *
     * @param funcName 协议名称
     */
    public final void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    /**
     * 设置请求id
     *
     * @param id int
     */
    public final void setRequestId(int id) {
        this.requestId = id;
    }

    /**
     * 读取
     *
     * @param bs 输入信息
     */
    public final void readFrom(JceInputStream bs) throws IOException {
        // The version is read as an int and narrowed to short, so a value outside the short range
        // wraps.
        version = (short) bs.readInt(0, true);
        requestId = bs.readInt(1, true);
        servantName = bs.readString(2, true);
        funcName = bs.readString(3, true);
        buffer = bs.readBytes(4, true);
    }

    /**
     * 写入
     *
     * @param bs 输出信息
     */
    public final void writeTo(JceOutputStream bs) throws IOException {
        // Tags 0 to 4 must match the tags read in readFrom.
        bs.write(version, 0);
        bs.write(requestId, 1);
        bs.write(servantName, 2);
        bs.write(funcName, 3);
        bs.write(buffer, 4);
    }

    /**
     * 将长度转换为4字节大端序
     *
     * @param length 数据长度
     */
    private static byte[] encodeLength(int length) {
        // Example: 300 becomes 0, 0, 1, 44, since 300 = 1 × 256 + 44.
        byte b0 = (byte) (length >>> 24);
        byte b1 = (byte) (length >>> 16);
        byte b2 = (byte) (length >>> 8);
        byte b3 = (byte) length;
        return new byte[]{b0, b1, b2, b3};
    }

    /**
     * 获取包的类路径名称
     *
     * @return String
     */
    public final String getClassName() {
        // This is the text appendTypeSignature records when a UniPacket is itself put as a value.
        return "com.qq.jce.wup.UniPacket";
    }

    /**
     * 设置编码方式
     *
     * @param encoding 编码名称
     */
    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 写入数据
     *
     * @param key   放入的键
     * @param value 放入的值
     */
    public final void put(String key, Object value) throws IOException {
        // Key and value must both be non-null; putting an existing key replaces its earlier value.
        if (key == null) {
            throw new IllegalArgumentException("put key can not is null");
        } else if (value == null) {
            throw new IllegalArgumentException("put value can not is null");
        }
        JceOutputStream bs = new JceOutputStream();
        bs.setEncoding(encoding);
        // The value is encoded alone at tag 0, and get reads it back from tag 0, so both sides
        // must keep that tag.
        bs.write(value, 0);
        byte[] valueData = bs.toByteArray();
        Hashtable vb = new Hashtable();
        Vector v = new Vector();
        // The signature is collected in pieces and then joined, e.g. a Vector of Integer yields
        // list<, int32, > and so list<int32>.
        appendTypeSignature(v, value);
        StringBuffer type = new StringBuffer();
        int count = v.size();
        for (int i = 0; i < count; i++) {
            type.append((String) v.elementAt(i));
        }
        String tString = type.toString();
        // Each key maps to a one-entry map from that signature to the encoded bytes.
        vb.put(tString, valueData);
        params.put(key, vb);
    }

    /**
     * 获取数据
     *
     * @param out          获取到的值
     * @param key          获取的键
     */
    public final Object get(Object out, String key) {
        // A missing key returns null; any decoding failure is rethrown unchecked, keeping only its
        // message.
        if (!params.containsKey(key)) {
            return null;
        }
        Hashtable h = (Hashtable) params.get(key);
        byte[] v = new byte[0];
        // Only the first signature entry is read and its type text is not compared with out; an
        // empty inner map leaves v as an empty array.
        Enumeration enu = h.keys();
        if (enu.hasMoreElements()) {
            v = (byte[]) h.get((String) enu.nextElement());
        }
        try {
            JceInputStream bs = new JceInputStream(v, 0);
            bs.setEncoding(encoding);
            return bs.read(out, 0, true);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * 类型
     */
    private void appendTypeSignature(Vector v, Object obj) {
        // Arrays are named from their Java element type; arrays of any other element type give
        // list<?>.
        if (obj.getClass().isArray()) {
            v.addElement("list<");
            if (obj instanceof byte[]) {
                v.addElement("char");
            } else if (obj instanceof short[]) {
                v.addElement("short");
            } else if (obj instanceof int[]) {
                v.addElement("int32");
            } else if (obj instanceof long[]) {
                v.addElement("int64");
            } else if (obj instanceof boolean[]) {
                v.addElement("bool");
            } else if (obj instanceof String[]) {
                v.addElement("string");
            } else {
                v.addElement("?");
            }
            v.addElement(">");
        } else if (obj instanceof Vector) {
            v.addElement("list<");
            Vector dv = (Vector) obj;
            if (dv.size() > 0) {
                appendTypeSignature(v, dv.elementAt(0));
            } else {
                v.addElement("?");
            }
            v.addElement(">");
        } else if (obj instanceof Hashtable) {
            v.addElement("map<");
            Hashtable map = (Hashtable) obj;
            if (map.size() > 0) {
                Enumeration enu = map.keys();
                Object firstKey = enu.nextElement();
                Object firstValue = map.get(firstKey);
                appendTypeSignature(v, firstKey);
                v.addElement(",");
                appendTypeSignature(v, firstValue);
            } else {
                v.addElement("?");
                v.addElement(",");
                v.addElement("?");
            }
            v.addElement(">");
        } else if (obj instanceof JceStruct) {
            JceStruct jo = (JceStruct) obj;
            v.addElement(jo.getClassName());
        } else if (obj instanceof Byte) {
            v.addElement("char");
        } else if (obj instanceof Short) {
            v.addElement("short");
        } else if (obj instanceof Integer) {
            v.addElement("int32");
        } else if (obj instanceof Long) {
            v.addElement("int64");
        } else if (obj instanceof Boolean) {
            v.addElement("bool");
        } else if (obj instanceof String) {
            v.addElement("string");
        } else {
            v.addElement("?");
        }
    }


}
