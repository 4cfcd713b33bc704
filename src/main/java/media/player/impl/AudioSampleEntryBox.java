/*
 * Describes an audio sample entry of type mp4a. parse reads a fixed header, keeps the zero-based
 * data reference index and hands the remaining bytes to the Container parse, which must consume
 * all of them. register keeps one slot each for an elementary stream descriptor, a protection
 * scheme info box and a wave box, and the query methods read from those slots.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * AudioSampleEntryBox
 * 
 */
public class AudioSampleEntryBox extends Container implements AvcSampleEntryInfo {
	/**
	 * Stored zero-based, because parse subtracts one from the value in the stream.
	 */
	private short dataReferenceIndex = 0;
	private ElementaryStreamDescriptorBox esDescriptor = null;
	private ProtectionSchemeInfoBox protectionSchemeInfo = null;
	private WaveBox waveBox = null;

	public AudioSampleEntryBox() throws BoxException {
		super.init(null, "mp4a", null);
	}

	// return DecoderSpecificInfo contained in esDescriptor, else in the wave box
	public byte[] getDecoderSpecificInfo() {
		// Stays null when neither box was registered; if both were, the descriptor's data wins and
		// the wave box is not consulted.
		byte[] decoderInfo = null;
		if (esDescriptor != null) {
			decoderInfo = esDescriptor.getData();
		} else if (waveBox != null) {
			decoderInfo = waveBox.getBytes();
		}

		return decoderInfo;
	}

	public String getType2() {
		return this.getType();
	}

	public short getDataReferenceIndex() {
		return this.dataReferenceIndex;
	}

	public int getSampleRate() {
		if (this.protectionSchemeInfo != null) {
			return this.protectionSchemeInfo.getBlockSize();
		}

		return 0;
	}

	public int getChannelCount() {
		if (this.protectionSchemeInfo != null) {
			return this.protectionSchemeInfo.getIvSize();
		}

		return 0;
	}

	public boolean hasDecoderConfig() {
		if (this.protectionSchemeInfo != null) {
			return this.protectionSchemeInfo.isEncrypted();
		}

		return false;
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		// A later box of the same type replaces the earlier one, and boxes of any other type are
		// dropped without error.
		if (box instanceof ElementaryStreamDescriptorBox) {
			this.esDescriptor = (ElementaryStreamDescriptorBox) box;
		} else if (box instanceof ProtectionSchemeInfoBox) {
			this.protectionSchemeInfo = (ProtectionSchemeInfoBox) box;
		} else if (box instanceof WaveBox) {
			waveBox = (WaveBox) box;
		}
	}

	public boolean hasSampleInfo() {
		if (this.protectionSchemeInfo != null) {
			return true;
		}

		return false;
	}

	@Override
	public long getDataSize() {
		// [Reserved 6] + [data reference index 2] + [audio fields 20]
		return super.getDataSize() + 28;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length) throws IOException, BoxException {
		long size = length;
		int skipSize = 0;

		// Payloads shorter than the 28-byte header are skipped whole and reported as fully
		// consumed instead of being rejected.
		if (size < 28) {
			dataInput.skipBytes((int) size);

			return size;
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

		// a non-zero first word announces 16 more bytes of audio fields
		int rversion = dataInput.readInt();

		// remaining audio fields are ignored
		dataInput.readInt();
		dataInput.readInt();
		dataInput.readInt();
		dataInput.readInt();
		skipSize = 28;

		// Example with length 100: a zero first word leaves 72 bytes for children starting at
		// offset+28, and a non-zero one leaves 56 bytes starting at offset+44.
		if (rversion != 0) {
			dataInput.readInt();
			dataInput.readInt();
			dataInput.readInt();
			dataInput.readInt();
			skipSize += 16;
		}

		size -= skipSize;
		offset += skipSize;

		// call super's parse with the remaining bytes
		long superRead = super.parse(dataInput, offset, size);

		// The children must use up exactly the bytes left; any difference either way raises
		// IOException.
		if (size - superRead != 0) {
			throw new IOException();
		}

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("AudioSampleEntry").append(": ").append("DataReferenceIndex: ").append(this.dataReferenceIndex).append(
				super.toString());

		return buf.toString();
	}
}
