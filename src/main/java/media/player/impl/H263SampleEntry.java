/*
 * Holds a visual sample entry of type h263. The constructor fills default picture fields, and
 * parse overwrites them from a fixed 78-byte header before passing the rest of the payload to the
 * Container parse, which must consume all of it. Only an elementary stream descriptor is kept from
 * register, and its data serves as the decoder specific info; the audio and protection queries
 * return fixed zero or false.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * StsdSampleEntry
 * 
 */
public class H263SampleEntry extends Container implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;

	private ElementaryStreamDescriptorBox esDescriptor = null;

	private int width = 0;

	private int height = 0;

	private int horizResolution = 0;

	private int vertResolution = 0;

	private byte[] compressorName = null;

	private int depth = 0;

	/**
	 * These defaults stand until parse runs: 320 by 240 and depth 24, with a 32-byte compressor
	 * name buffer that parse fills.
	 */
	public H263SampleEntry() throws BoxException {
		this.width = 320;
		this.height = 240;

		/* hard coded with 72 fixed point value */
		this.horizResolution = 72 << 16;
		this.vertResolution = 72 << 16;
		// The buffer length fixes how many bytes readFully takes in parse, so changing it shifts
		// every later field.
		this.compressorName = new byte[32];

		this.depth = 24;

		super.init(null, "h263", null);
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
		// Other child types are ignored without error, unlike Mp4VisualSampleEntry, which rejects
		// them.
		if (box instanceof ElementaryStreamDescriptorBox) {
			this.esDescriptor = (ElementaryStreamDescriptorBox) box;
		}
	}

	public boolean hasSampleInfo() {
		return false;
	}

	@Override
	public long getDataSize() {
		// [Reserved(6) 0x000] + [data reference index 2] + [Pre_defined 2] +
		// [Reserved 2] + [Pre_defined 12] + [Width 2] + [Height 2] +
		// [HorizResolution 4] + [VertResolution 4] + [Reserved 4] +
		// [Frame count 2] + [Compressorname 32] + [Depth 2] + [PreDefined
		// 2]

		return super.getDataSize() + 78;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		long size = length;

		// 78 is the sum of the header fields listed in getDataSize: 6+2+2+2+12+2+2+4+4+4+2+32+2+2.
		if (size < 78) {
			throw new IOException();
		}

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

		// ignoring predefined, reserved, pre_defined
		dataInput.skipBytes(2);

		dataInput.skipBytes(2);

		dataInput.skipBytes(12);

		this.width = dataInput.readShort();

		this.height = dataInput.readShort();

		this.horizResolution = dataInput.readInt();

		this.vertResolution = dataInput.readInt();

		// reserved
		dataInput.skipBytes(4);

		// frame count
		dataInput.skipBytes(2);

		dataInput.readFully(this.compressorName);

		this.depth = dataInput.readShort();

		// pre_defined
		dataInput.skipBytes(2);

		// Example: length 120 leaves 42 bytes for child boxes, starting at offset+78.
		size -= 78;
		offset += 78;

		long superRead = super.parse(dataInput, offset, size);

		if (size - superRead != 0) {
			throw new IOException();
		}

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("H263SampleEntry").append(": ").append(
				"DataReferenceIndex: ").append(this.dataReferenceIndex).append(
				super.toString());
		return buf.toString();
	}
}
