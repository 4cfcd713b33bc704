package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class IsmaSampleFormatAtom extends FullBox {
	
	private boolean selectiveEncryption = false;
	private int ivLength = 0;
	private int keyIndicatorLength = 0;
	
	public IsmaSampleFormatAtom() throws BoxException {
		init(null, "iSFM", null);
	}
	
	public int getKeyIndicatorLength() {
		return keyIndicatorLength;
	}
	
	public int getIvLength() {
		return ivLength;
	}
	
	public boolean isSelectiveEncryption() {
		return selectiveEncryption;
	}

	@Override
	public long getDataSize() {
		// Adds the three bytes that parse reads after the full box header: the flags byte, the key
		// indicator length and the IV length.
		return super.getDataSize() + 3;
	}
	
	@Override
	public long parse(DataInput input, long offset, long size) throws IOException, BoxException {
		super.parse(input, offset, size);
		// Only the top bit counts, so 0x81 gives true and 0x7F gives false.
		selectiveEncryption = (input.readByte() & 0x80) == 0x80;
		// readByte is signed, so a stored byte above 127 comes back negative.
		keyIndicatorLength = input.readByte();
		ivLength = input.readByte();
		return size;
	}
	
	@Override
	public String toString() {
		return "IsmaSampleFormatAtom " + super.toString();
	}
}
