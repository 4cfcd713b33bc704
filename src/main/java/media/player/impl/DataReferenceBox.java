/*
 * Parses a container whose body starts with an 8-byte version/flags word and an entry count. The
 * rest is passed to Container.parse as child entries, which are fetched by index.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class DataReferenceBox extends Container {
	private int version = 0;

	public DataReferenceBox() throws BoxException {
		super.init(null, "dref", null);
	}

	public DataEntryBox getDataEntry(int idx) throws BoxException {
		return (DataEntryBox) getChild(idx);
	}

	@Override
	public void register(IsoBox box) throws BoxException {
	}

	@Override
	public long getDataSize() {
		return super.getDataSize()+8;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long tempSize = size;
		if (size < 8) {
			throw new IOException();
		}
		// Version and flags, then the entry count
		int flags = input.readInt();
		// The version is the top byte of the first word. The count read next overwrites flags and
		// is not kept, so toString reports getChildCount instead.
		version = flags >> 24;
		flags &= 16777215;
		flags = input.readInt();
		size -= 8;
		start += 8;
		long snippetSize = super.parse(input, start, size);

		// The children must use up exactly the remaining bytes. The result is the original size,
		// including the 8 header bytes.
		if (size - snippetSize != 0) {
			throw new IOException();
		}
		return tempSize;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("DataReference ");
		s.append("Version: ").append(version).append(" Flags: ").append(0).append(" entryCount(): ").append(getChildCount());

		s.append(super.toString());
		return s.toString();
	}
}
