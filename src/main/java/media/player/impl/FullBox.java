/*
 * Box whose payload starts with one four-byte word, split into the top byte as version and the
 * lower 24 bits as flags.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class FullBox extends Box {
	public FullBox() {
		version = 0;
		flags = 0;
	}

	public int getFlags() {
		return flags;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 4L;
	}

	@Override
	public long parse(DataInput datainput, long l, long l1)
			throws IOException, BoxException {
		// parse consumes exactly those four bytes and reports 4; a payload shorter than four bytes
		// is an IOException.
		if (l1 < 4L)
			throw new IOException();
		int i = datainput.readInt();
		version = i >> 24;
		flags = i & 0xffffff;
		return 4L;
	}

	@Override
	public String toString() {
		return (new StringBuilder("Version: ")).append(version)
				.append(" Flags: ").append(flags).toString();
	}

	private int version;
	private int flags;
}
