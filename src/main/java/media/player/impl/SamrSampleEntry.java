/*
 * Sample entry of type samr. parse skips a fixed 28-byte header apart from the zero-based data
 * reference index, then hands the rest to the Container parse, which must consume it all. Only an
 * elementary stream descriptor is kept from register, other children are ignored, and the
 * descriptor's data is the decoder specific info.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * SamrSampleEntry
 * 
 */
public class SamrSampleEntry extends Container implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;
	private ElementaryStreamDescriptorBox esDescriptor = null;

	public SamrSampleEntry() throws BoxException {
		super.init(null, "samr", null);
	}

	// return DecoderSpecificInfo contained in esDescriptor
	public byte[] getDecoderSpecificInfo() {
		if (this.esDescriptor == null) {
			return null;
		}

		return this.esDescriptor.getData();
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

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof ElementaryStreamDescriptorBox) {
			this.esDescriptor = (ElementaryStreamDescriptorBox) box;
		}
	}

	public boolean hasSampleInfo() {
		return false;
	}

	@Override
	public long getDataSize() {
		// [Reserved 6] + [data reference index 2] + [ignored fields 20]
		return super.getDataSize() + 28;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		long size = length;

		// Unlike AudioSampleEntryBox, a short payload is rejected here rather than skipped.
		if (size < 28) {
			throw new IOException();
		}

		// read [Reserved 6]
		// reserved
		dataInput.readShort();
		dataInput.readShort();
		dataInput.readShort();

		// read [dataReferenceIndex 2]
		this.dataReferenceIndex = (short) (dataInput.readShort() - 1);

		if (this.dataReferenceIndex < 0) {
			throw new BoxException();
		}

		// ignored fields
		dataInput.readInt();

		dataInput.readInt();
		dataInput.readInt();

		dataInput.readInt();
		dataInput.readInt();

		// Example: length 60 leaves 32 bytes for child boxes, starting at offset+28.
		size -= 28;
		offset += 28;

		long superRead = super.parse(dataInput, offset, size);

		if (size - superRead != 0) {
			throw new IOException();
		}

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("SamrSampleEntry").append(": ").append(
				"DataReferenceIndex: ").append(this.dataReferenceIndex).append(
				super.toString());
		return buf.toString();
	}

}
