package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/** A sample entry of a format the player has no class for: kept for its data reference index. */
public class GenericSampleEntry extends Container implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;

	public String getType2() {
		return getType();
	}

	public short getDataReferenceIndex() {
		return dataReferenceIndex;
	}

	public byte[] getDecoderSpecificInfo() {
		return null;
	}

	public boolean hasDecoderConfig() {
		return false;
	}

	public boolean hasSampleInfo() {
		return false;
	}

	public int getSampleRate() {
		return 0;
	}

	public int getChannelCount() {
		return 0;
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException, BoxException {
		if (size < 8) {
			in.skipBytes((int) size);
			return size;
		}
		in.skipBytes(6);
		dataReferenceIndex = (short) (in.readShort() - 1);
		in.skipBytes((int) (size - 8));
		return size;
	}
}
