// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): base of the chunks, and the DMAP encoding.
package de.kapsi.net.daap.chunks;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AbstractChunk implements Chunk {
	private final String code;
	private final String name;

	protected AbstractChunk(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getContentCode() {
		return codeToInt(code);
	}

	/** The long name, e.g. dmap.itemid. */
	public String getName() {
		return name;
	}

	static int codeToInt(String code) {
		byte[] b = code.getBytes(StandardCharsets.ISO_8859_1);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	/** Code, 4-byte big-endian length, value. */
	public static void write(Chunk c, DataOutputStream out) throws IOException {
		byte[] v = c.value();
		out.writeInt(c.getContentCode());
		out.writeInt(v.length);
		out.write(v);
	}

	public static byte[] encode(Chunk c) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		write(c, new DataOutputStream(bos));
		return bos.toByteArray();
	}

	@Override
	public String toString() {
		return code + " (" + name + ")";
	}
}
