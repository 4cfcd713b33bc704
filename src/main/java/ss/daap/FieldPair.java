/*
 * Holds one DAAP field: a four-character ASCII name, a four-byte length and that many data bytes.
 * A field is built from a Java value, parsed from a byte array at an offset, or read from a
 * DataInputStream. In the stream case, three container tags leave their data unread until value()
 * is first called. Typed getters decode the data bytes, getSubfields parses them as nested fields,
 * and getObject picks a decoding from the type Util reports for the name.
 */
package ss.daap;

import de.kapsi.net.daap.chunks.Chunk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import ss.server.ContentCode;
import ss.util.log.Log;

public class FieldPair implements Comparable, Chunk {

	public String name;
	/**
	 * Declared data length; getSubfields and dataLength rely on it even while value is still null.
	 */
	private int size = 0;
	static final boolean saveMemory = true;
    static Log log = Log.getLog("DaapServer - FieldPair");

    /**
     * For a deferred container, the first call reads size bytes from the stream at its current
     * position, so the stream must still sit right after this field's header; later calls return
     * the cached array.
     */
    public byte[] value() throws IOException {
        if (saveMemory) {
            if (value==null) {
                if (size>10*1024) {
                    log.println("get field pair size="+size);
                }
                value = readValue(dis, size);
            }
        }
        return value;
    }

    private byte[] value;
    DataInputStream dis;
    int tag=0;

    private static final int kReadChunk = 64 * 1024;

    /**
     * Lengths up to 64 KiB go into one exact array; larger ones are read in 64 KiB pieces and
     * joined, and readFully throws if the stream ends early.
     */
    private static byte[] readValue(DataInputStream in, int len) throws IOException {
        if (len < 0)
            throw new IOException("invalid field size " + len);
        if (len <= kReadChunk) {
            byte[] out = new byte[len];
            in.readFully(out);
            return out;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(kReadChunk);
        byte[] chunk = new byte[kReadChunk];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

	public FieldPair(String name, int value) {
		byte[] b = new byte[4];
		Util.writeInt(b, value, 0);
		init(name, b);
	}

	public FieldPair(String name) {
		byte[] b = new byte[0];
		init(name, b);
	}

	public FieldPair(String name, boolean v) {
		byte[] b = new byte[1];
		b[0] = v ? (byte) 1 : (byte) 0;
		init(name, b);
	}

	/**
	 * Orders by name only; anything that is not a FieldPair sorts as less.
	 */
	public int compareTo(Object o) {
		if (o instanceof FieldPair) {
			FieldPair f2 = (FieldPair) o;
			String s1 = this.name.toString();
			String s2 = f2.name;
			return s1.compareTo(s2);
		}
		return -1;
	}

	private void report(String err) {
		log.error(err);
	}

	final boolean warnAvail = false;

    public int tag() {
        return Util.tagToInt(name);
    }

    /**
     * Reads the name and the big-endian size; for mlcl, mlit and mdcl the data stays in the
     * stream, for the caller or a later value() call.
     */
    public FieldPair(DataInputStream dis) throws IOException {
        this.dis=dis;
		byte[] b = new byte[4];
		dis.readFully(b);
		String name = new String(b);
		this.name = name;

        this.size = dis.readInt();
		if (size < 0)
			throw new IOException("invalid field size " + size + " name='" + name + "'");
		if (!name.equals("mlcl") && !name.equals("mlit") && !name.equals("mdcl")) {
			value = readValue(dis, size);
		}
	}

	/**
	 * Sizes over 30000 only warn, but a negative size or one larger than the bytes after the
	 * 8-byte header throws; for example, length 20 with offset 4 allows at most 8.
	 */
	public FieldPair(byte[] b, int offset) {
		if (offset + 8 > b.length) {
			report("About to read eof. byte b[], int offset");
		}
		this.name = new String(b, offset, 4);
		this.size = Util.readInt(b, offset + 4);
		if (size < 0 || size > 30000) {
			report("Warning, size for fieldPair is "
			+ Util.readInt(b, offset + 4) + " 0x"
			+ Integer.toHexString(size) + " name='" + name + "'");
		}
		if (size < 0 || size > b.length - offset - 8) {
			report("Error parsing fieldpair: " + this.name + " len=" + size);
			throw new IndexOutOfBoundsException("fieldpair " + this.name + " len=" + size);
		}
		this.value = new byte[size];
		System.arraycopy(b, offset + 8, value, 0, size);
	}

	public FieldPair(String name, byte[] value) {
		init(name, value);
	}

	public FieldPair(String name, byte incoming) {
		byte[] bb = new byte[1];
		bb[0] = (byte) incoming;
		init(name, bb);
	}

	/**
	 * @param b
	 * @param offset
	 * @param len
	 */
	public FieldPair(String name, byte[] b, int offset, int len) {
		init(name, b, offset, len);
	}

	public FieldPair(String name, String value) {
		init(name, value.getBytes());
	}

	private void init(String name, byte[] b) {
		init(name, b, 0, b.length);
	}

	/**
	 * Copies the bytes, so later changes to the caller's array do not reach this field; a name
	 * that is not four characters long is only reported.
	 */
	private void init(String name, byte[] b, int offset, int len) {
		size = len;
		this.name = name;
		if (offset + len > b.length) {
			report("Warning, data too short.");
		}
		if (name.length() != 4) {
			report("Warning, bad name:" + name);
		}
		value = new byte[len];
		System.arraycopy(b, offset, value, 0, len);
        int t = Tags.ASTC;
        tag = tag();
	}

	public int getInt() throws IOException {
		if (value().length != 4)
			report("getInt length=" + value.length + " for " + name);
		int ret = Util.readInt(value());
		return ret;
	}

	public int getInt(int offset) throws IOException {
		int ret = Util.readInt(value(), offset);
		return ret;
	}

    public Date getDate() {
        return (Date)getObject();
    }

	/**
	 * Converts seconds to milliseconds; the int is widened to long before the multiply, so it
	 * cannot overflow.
	 */
	public long getJavaDate() throws IOException {
		long f = getInt();
		return f * 1000;
	}

	public long getLong() throws IOException {
		if (value().length != 8) {
			report("getLong length=" + value.length + " for " + name);
		}
		long ret = Util.readLong(value);
		return ret;
	}

	/**
	 * Walks the data as back-to-back child fields, each advancing by its data length plus 8; a
	 * child with 5 data bytes moves the offset from 0 to 13. If a name repeats, only the last
	 * child is kept.
	 */
	public HashMap getSubfields() throws IOException {
		byte[] b = value();
		HashMap list = new HashMap();
		int offset = 0;
		while (offset < size) {
			FieldPair fp = new FieldPair(b, offset);
			list.put(fp.name, fp);
			offset += fp.totalLength();
		}
		return list;
	}

	/**
	 * @return the four letter tag as an int
	 */
	public int getContentCode() {
		return Util.tagToInt(name);
	}

	/**
	 * @return four letter ascii code for this type
	 */
	public String getContentCodeString() {
		ContentCode c = Util.getContentTypeByID(name);
		if (c != null)
			return c.tag;
		return "????";
	}

	public String getName() {
		return name;
	}

	public int getType() {
		ContentCode c = Util.getContentTypeByID(name);
		if (c != null)
			return c.type;
		return -1;
	}

	/**
	 * Dispatches on the type code Util gives for the name; codes -1 and 6 and unlisted codes give
	 * null, and any exception while decoding is logged and also yields null.
	 */
	public Object getObject() {
		int v = Util.getTypeForID(name);
		try {
			switch (v) {
            case  -1 :  return null;
			case 1:
				return new Integer(getByte());
			case 2:
				return new Integer(getByte());
			case 3:
				return new Integer(getShort());
			case 5:
				return new Integer(getInt());
			case 6:
				return null;
			// Becomes a Long only when exactly 8 data bytes are present; otherwise the data is
			// read as text.
			case 7:
				if (dataLength() == 8)
					return new Long(getLong());
				return getString();

			case 9:
                return getString();
			case 10:{
                return new Date( (long) getInt()*1000 );
            }

            // The high 16 bits give the whole part and each unit of the low 16 bits adds a tenth,
            // so 0x00020001 gives 2.1.
            case 11 : {
                int vers = getInt();
                int b1 = ((vers>>16)&0xffff);
                int b2 = (vers&0xffff);
				return new Double(b1+.1*b2);
            }

			case 12:{
				         getInt(0);
                        byte[] b = new byte[0];
                        return b;
                    }
            default : report("getObject type failed, value=" + v);
            
			}
		} catch (Throwable e) {
			log.report(e, name+"getObject type failed2." + v + " size="+this.size);
		}
		return null;
	}

	/**
	 * When getObject yields a value, it is shown with its class; otherwise the text is a hex dump
	 * of at most 255 bytes, an ASCII view and a numeric reading for 1, 2, 4 or 8 bytes.
	 */
	public String toString() {
		int len = (value != null ? value.length : -1);
		String fullName = Util.getNameForID(name);
		int tagType = Util.getTypeForID(name);

		String ret;
		Object obj = getObject();
		if (obj != null) {
			String cl = obj.getClass().getName();
			if (cl.indexOf("java.lang.") == 0)
				cl = cl.substring(10);
			ret = name+" "+obj +" ("+ fullName + ") "+ this.dataLength() + " byte " + cl;

			if (obj.getClass().equals(Integer.class)) {
				Integer iv = (Integer) obj;
				ret += " 0x" + Integer.toHexString(iv.intValue()) + " = " + iv.intValue();
			}
			if (obj.getClass().equals(Long.class)) {
				Long iv = (Long) obj;
				ret += " 0x" + Long.toHexString(iv.longValue()) + " = " + iv.longValue();
			}
			return ret;
		} else {
			ret = name + " (" + fullName + "typ=" + tagType + " len=" + this.dataLength() + ") ";
		}

		if (value == null) {
			return ret + " (value=null)";
		}

		if (len > 255)
			len = 255;
		String ascii = "";
		for (int i = 0; i < len; i++) {
			int v = 0xff & value[i];
			if (v < 16)
				ret += "0";
			ret += Integer.toHexString(v);

			// Bytes are signed, so values of 128 and above are negative and show as '?', like
			// control bytes and those above 'z'.
			char c = (char) value[i];
			if (value[i] < 32)
				c = '?';
			if (value[i] > 122)
				c = '?';
			ascii += c;
		}
		long v = 0;
		try {
			if (len == 8)
				v = getLong();
			if (len == 4)
				v = getInt();
			if (len == 2)
				v = getShort();
			if (len == 1)
				v += (value[0] & 0xff);
		} catch (IOException e) {
			log.report(e);
		}
		ret += "(" + ascii+")" + " int="+ v + " 0x" + Long.toHexString(v);

		return ret;
	}

	/**
	 * Matches on name alone, including against a plain String that holds the same name.
	 */
	public boolean equals(Object o) {
		if (FieldPair.class.isInstance(o))
			return ((FieldPair) o).name.equals(name);
		if (String.class.isInstance(o))
			return ((String) o).equals(name);
		return false;
	}

	/**
	 * Decodes as UTF-8, falling back to the platform default charset if that throws.
	 */
	public String getString() throws IOException {
        byte[] tmp = value();
        try {
            return new String(tmp, "UTF-8");
        } catch (Exception e) {
            log.report(e, " failed:"+value());
            return new String(tmp);
        }
	}

	/**
	 * Big-endian: bytes 0x01 and 0x02 give 258, and the result is never negative.
	 */
	public int getShort() throws IOException {
		if (value().length != 2)
			report("getShort length=" + value.length + " for name=" + name);
		int v = 0;
		v += (int) (value[0] << 8) & 0xff00;
		v += (int) (value[1]) & 0xff;
		return v;
	}

	public byte getByte() throws IOException {
		return value()[0];
	}

	/**
	 * Any byte other than 0 or 1 is logged and treated as true.
	 */
	public boolean getBoolean() throws IOException {
		if (value()[0] == 0)
			return false;
		if (value[0] == 1)
			return true;
		log.error("boolean not 0 or 1."+this);
		return true;
	}

	/**
	 * @return the length of this field's data + 8 for this fields name and size
	 */
	public int totalLength() {
		return dataLength() + 8;
	}

	/**
	 * Returns the declared size; the mismatch check is skipped while a deferred container's value
	 * is still null.
	 */
	public int dataLength() {
		if (value != null && this.size != value.length)
			report("error, size mismatch: " + size + " value.length="
			+ value.length);
		return size;
	}

}
