/*
 * Sample entry of type href with no children. parse reads the 8-byte common header and keeps the
 * zero-based data reference index, and every query apart from the type and the index returns null,
 * zero or false.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * HrefSampleEntry
 * 
 */
public class HrefSampleEntry extends Box implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;

	public HrefSampleEntry() throws BoxException {

		super.init(null, "href", null);

	}

	/**
	 * No decoder configuration exists for this entry, so callers get null.
	 */
	public byte[] getDecoderSpecificInfo() {

		return null;
	}

	public String getType2() {

		return this.getType();
	}

	public short getDataReferenceIndex() {

		return this.dataReferenceIndex;
	}

	public int getSampleRate() {

		return 0;
	}

	public int getChannelCount() {

		return 0;
	}

	public boolean hasDecoderConfig() {

		return false;
	}

	public boolean hasSampleInfo() {

		return false;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize();
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {

		// read [Reserved(6) 0x000]

		// reserved
		dataInput.readShort();
		dataInput.readShort();
		dataInput.readShort();

		// read [dataReferenceIndex 2]
		this.dataReferenceIndex = (short) (dataInput.readShort() - 1);
		if (this.dataReferenceIndex < 0) {
			throw new BoxException();
		}

		long size = length;
		if (size > Integer.MAX_VALUE) {
			throw new BoxException();
		}

		return size;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("SampleEntry Type:").append(this.getType()).append(" DataReferenceIndex: ").append(this.dataReferenceIndex);

		return buf.toString();
	}

}
