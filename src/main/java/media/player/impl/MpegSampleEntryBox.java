/*
 * Sample entry of type mp4s. parse reads only the 8-byte common header and passes the rest to the
 * Container parse, which must consume all of it. register accepts only an elementary stream
 * descriptor, whose data is returned as decoder specific info, and rejects any other child with
 * BoxException.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * MpegSampleEntryBox
 * 
 */
public class MpegSampleEntryBox extends Container implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;
	private ElementaryStreamDescriptorBox esDescriptor = null;

	public MpegSampleEntryBox() throws BoxException {
		super.init(null, "mp4s", null);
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
		} else {
			throw new BoxException();
		}
	}

	public boolean hasSampleInfo() {
		return false;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 8;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		long size = length;

		// The 8 bytes are 6 reserved plus the 2-byte data reference index.
		if (size < 8) {
			throw new IOException();
		}

		// reserved
		dataInput.readShort();
		dataInput.readShort();
		dataInput.readShort();

		// A stored 1 becomes 0, and a stored 0 becomes -1 and raises BoxException.
		this.dataReferenceIndex = (short) (dataInput.readShort() - 1);
		if (this.dataReferenceIndex < 0) {
			throw new BoxException();
		}

		// Example: length 50 leaves 42 bytes for child boxes, starting at offset+8.
		size -= 8;
		offset += 8;

		long superRead = super.parse(dataInput, offset, size);
		if (size - superRead != 0) {
			throw new IOException();
		}

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("MpegSampleEntry").append(": ").append(
				"DataReferenceIndex: ").append(this.dataReferenceIndex).append(
				super.toString());
		return buf.toString();
	}
}
