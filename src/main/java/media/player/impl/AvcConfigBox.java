/*
 * Parses a decoder configuration record made of fixed single-byte fields and two length-prefixed
 * lists of parameter sets, then serves those sets by index. parse hands all the work to
 * parseConfig, which fills every field and array in one pass. Before that pass both counts are
 * zero, so every getter index is out of range. getParameterSetsSize works out the record's byte
 * length from the stored lengths, and getDataSize adds that to the base size.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class AvcConfigBox extends Box {
	private int configurationVersion = 0;
	private int profileIndication = 0;
	private int profileCompatibility = 0;
	private int levelIndication = 0;
	private int numSequenceParameterSets = 0;
	private byte[][] sequenceParameterSets = null;

	private int[] sequenceParameterSetLengths = null;
	private int numPictureParameterSets = 0;
	private byte[][] pictureParameterSets = null;

	private int[] pictureParameterSetLengths = null;

	public AvcConfigBox() throws BoxException {
		super.init(null, "avcC", null);
	}

	/**
	 * parseConfig keeps only the low two bits of this byte, so the result is 1 to 4.
	 */
	public int getNalLengthSize() {
		return this.levelIndication + 1;
	}

	/**
	 * Returns the stored array itself, not a copy. An index outside 0 to count-1 gives null here
	 * and 0 from the length getter.
	 */
	public byte[] getPictureParameterSet(int idx) {
		if ((idx < 0) || (idx >= this.numPictureParameterSets)) {
			return null;
		}
		return this.pictureParameterSets[idx];
	}

	public int getPictureParameterSetLength(int idx) {
		if ((idx < 0) || (idx >= this.numPictureParameterSets)) {
			return 0;
		}
		return this.pictureParameterSetLengths[idx];
	}

	public byte[] getSequenceParameterSet(int idx) {
		if ((idx < 0) || (idx >= this.numSequenceParameterSets)) {
			return null;
		}
		return this.sequenceParameterSets[idx];
	}

	public int getSequenceParameterSetLength(int idx) {
		if ((idx < 0) || (idx >= this.numSequenceParameterSets)) {
			return 0;
		}
		return this.sequenceParameterSetLengths[idx];
	}

	public String describeParameterSets() {
		StringBuffer buf = new StringBuffer();
		buf.append(" (numSeqParSets='");
		buf.append(this.numSequenceParameterSets);
		buf.append("', numPicParSets=");
		buf.append(this.numPictureParameterSets);
		buf.append(")");
		return buf.toString();
	}

	@Override
	public long getDataSize() {
		return super.getDataSize()+getParameterSetsSize();
	}

	/**
	 * The 7 counts the bytes parseConfig reads outside the lists: the skipped byte, four
	 * single-byte fields and the two count bytes. Each set adds a 2-byte length prefix. For one
	 * 20-byte sequence set and one 4-byte picture set: 7 + 22 + 6 = 35.
	 */
	public long getParameterSetsSize() {
		int size = 7;
		for (int i = 0; i < this.numSequenceParameterSets; i++) {
			size += 2 + this.sequenceParameterSetLengths[i];
		}
		for (int i = 0; i < this.numPictureParameterSets; i++) {
			size += 2 + this.pictureParameterSetLengths[i];
		}
		return size;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		// parseConfig returns the size it was given, not the number of bytes it read.
		long s = parseConfig(input, (int) size);
		if (size < s) {
			throw new IOException();
		}
		return s;
	}

	public int parseConfig(DataInput input, int size) throws IOException,
			BoxException {
		// The first byte is skipped and not stored.
		input.skipBytes(1);
		this.configurationVersion = input.readUnsignedByte();
		this.profileIndication = input.readUnsignedByte();
		this.profileCompatibility = input.readUnsignedByte();
		this.levelIndication = input.readUnsignedByte();
		this.levelIndication &= 3;
		// The mask keeps five bits, so there are at most 31 sequence sets, each with an unsigned
		// 2-byte length from 0 to 65535.
		this.numSequenceParameterSets = (input.readUnsignedByte() & 31);

		this.sequenceParameterSets = new byte[this.numSequenceParameterSets][];
		this.sequenceParameterSetLengths = new int[this.numSequenceParameterSets];
		for (int i = 0; i < this.numSequenceParameterSets; i++) {
			this.sequenceParameterSetLengths[i] = input.readUnsignedShort();
			this.sequenceParameterSets[i] = new byte[this.sequenceParameterSetLengths[i]];
			input
					.readFully(this.sequenceParameterSets[i], 0,
							this.sequenceParameterSetLengths[i]);
		}
		// The picture count uses the full unsigned byte, 0 to 255, and each set has the same
		// length-prefixed layout.
		this.numPictureParameterSets = input.readUnsignedByte();
		this.pictureParameterSets = new byte[this.numPictureParameterSets][];
		this.pictureParameterSetLengths = new int[this.numPictureParameterSets];
		for (int i = 0; i < this.numPictureParameterSets; i++) {
			this.pictureParameterSetLengths[i] = input.readUnsignedShort();
			this.pictureParameterSets[i] = new byte[this.pictureParameterSetLengths[i]];
			input
					.readFully(this.pictureParameterSets[i], 0,
							this.pictureParameterSetLengths[i]);
		}

		return size;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(super.toString());
		s.append(describeParameterSets());
		return s.toString();
	}
}
