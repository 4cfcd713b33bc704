package media.player.impl;

/** SL config descriptor (tag 6): how the sync layer packets are framed. */
public class Extras extends DescriptorNode {

	/** 0: custom fields follow; 1: null SL packet header; 2: MP4 file (timestamps only) */
	public int predefined;
	private boolean useAccessUnitStart, useAccessUnitEnd, useRandomAccessPoint, hasRandomAccessUnitsOnly,
			usePadding, useTimeStamps, useIdle, durationFlag;
	private long timeStampResolution, ocrResolution;
	private int timeStampLength, ocrLength, auLength, instantBitrateLength, degradationPriorityLength,
			auSeqNumLength, packetSeqNumLength;

	public Extras() {
		super(0x06);
		predefined = 2;
	}

	public Extras(BitReader bits) throws DescriptorParseException {
		super(bits, 0x06);
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		predefined = bits.readBits(8);
		if (predefined != 0)
			return;
		useAccessUnitStart = bits.readBit();
		useAccessUnitEnd = bits.readBit();
		useRandomAccessPoint = bits.readBit();
		hasRandomAccessUnitsOnly = bits.readBit();
		usePadding = bits.readBit();
		useTimeStamps = bits.readBit();
		useIdle = bits.readBit();
		durationFlag = bits.readBit();
		timeStampResolution = bits.readLongBits(32);
		ocrResolution = bits.readLongBits(32);
		timeStampLength = bits.readBits(8);
		ocrLength = bits.readBits(8);
		auLength = bits.readBits(8);
		instantBitrateLength = bits.readBits(8);
		degradationPriorityLength = bits.readBits(4);
		auSeqNumLength = bits.readBits(5);
		packetSeqNumLength = bits.readBits(5);
		bits.readBits(2);
		// durations and start time stamps of a custom config are not used
	}

	@Override
	public void writeFields() {
		bits.writeBits(predefined, 8);
		if (predefined != 0)
			return;
		bits.writeBit(useAccessUnitStart);
		bits.writeBit(useAccessUnitEnd);
		bits.writeBit(useRandomAccessPoint);
		bits.writeBit(hasRandomAccessUnitsOnly);
		bits.writeBit(usePadding);
		bits.writeBit(useTimeStamps);
		bits.writeBit(useIdle);
		bits.writeBit(false);
		bits.writeLongBits(timeStampResolution, 32);
		bits.writeLongBits(ocrResolution, 32);
		bits.writeBits(timeStampLength, 8);
		bits.writeBits(ocrLength, 8);
		bits.writeBits(auLength, 8);
		bits.writeBits(instantBitrateLength, 8);
		bits.writeBits(degradationPriorityLength, 4);
		bits.writeBits(auSeqNumLength, 5);
		bits.writeBits(packetSeqNumLength, 5);
		bits.writeBits(3, 2);
	}

	@Override
	public int computeBodySize() {
		return predefined != 0 ? 1 : 16;
	}
}
