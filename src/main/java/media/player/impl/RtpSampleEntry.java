/*
 * Sample entry whose type must be the four characters "rtp ", because init rejects any other type.
 * parse reads the 8-byte common header and keeps every remaining byte as raw data.
 * getDecoderSpecificInfo returns that data as a fresh copy, and getDataSize counts it.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * RtpSampleEntry
 * 
 */
public class RtpSampleEntry extends Box implements AvcSampleEntryInfo {
	private short dataReferenceIndex = 0;

	/**
	 * Null until parse runs; getDecoderSpecificInfo, getDataSize and toString all read its length,
	 * so they need parse to have run first.
	 */
	private byte[] data = null;

	public byte[] getDecoderSpecificInfo() {
		// The copy keeps callers from changing the stored bytes.
		byte[] dataCopy = new byte[this.data.length];
		System.arraycopy(this.data, 0, dataCopy, 0, this.data.length);

		return dataCopy;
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
	public void init(IsoBox container, String boxType, byte[] param)
			throws BoxException {
		// No constructor calls init here, so the type is whatever a caller passes to init, and
		// only "rtp " is accepted.
		if ("rtp ".equals(boxType)) {
			super.init(container, boxType, param);
		} else {
			throw new BoxException();
		}
	}

	public boolean hasSampleInfo() {
		return false;
	}

	@Override
	public long getDataSize() {
		// [Reserved 6] + [data reference index 2]+ dynamic data
		return super.getDataSize() + 8 + this.data.length;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		long size = length;

		if (size < 8) {
			throw new IOException();
		}
		// skip [Reserved]
		dataInput.readShort();
		dataInput.readShort();
		dataInput.readShort();

		// read [dataReferenceIndex 2]
		this.dataReferenceIndex = (short) (dataInput.readShort() - 1);

		if (this.dataReferenceIndex < 0) {
			throw new BoxException();
		}

		size -= 8;
		offset += 8;

		// This guards the int cast below. Example: length 40 gives a 32-byte data array.
		if (size > Integer.MAX_VALUE) {
			throw new BoxException();
		}

		this.data = new byte[(int) size];
		dataInput.readFully(this.data);

		return length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("SampleEntry Type:").append(this.getType()).append(" DataReferenceIndex: ").append(this.dataReferenceIndex)
				.append(" Data length: ").append(this.data.length);

		return buf.toString();
	}

}
