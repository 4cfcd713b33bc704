/*
 * Parses an "hdlr" full box. After the version and flags word it reads five 32-bit fields, keeping
 * only the second as componentType, and stores whatever bytes remain as the raw name.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class HandlerBox extends FullBox {
	public HandlerBox() throws BoxException {
		componentType = 0;
		name = null;
		super.init(null, "hdlr", null);
	}

	public int getComponentType() {
		return componentType;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 20L + name.length;
	}

	@Override
	public long parse(DataInput datainput, long l, long l1)
			throws IOException, BoxException {
		long size = super.parse(datainput, l, l1);
		if (l1 - size < 20L)
			throw new IOException();
		datainput.readInt();
		componentType = datainput.readInt();
		datainput.readInt();
		datainput.readInt();
		datainput.readInt();
		// The remaining bytes become the name. Example: a 40-byte payload leaves 40 - 4 - 20 = 16
		// name bytes, and parse returns 4 + 20 + 16 = 40.
		long l3 = l1 - size - 20L;
		if (l3 > 2147483647L) {
			throw new BoxException();
		} else {
			name = new byte[(int) l3];
			datainput.readFully(name);
			return size + 20L + l3;
		}
	}

	@Override
	public String toString() {
		return (new StringBuilder("Handler ")).append(super.toString())
				.append(" ComponentType: ").append(componentType)
				.append(" Name: ").append(new String(name)).toString();
	}

	private int componentType;
	private byte name[];
}
