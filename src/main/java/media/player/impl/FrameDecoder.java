package media.player.impl;

/**
 * Frames a coded stream for its reader. For AAC (AdtsReader) it finds the end
 * of a raw data block: the block runs up to the next ADTS sync word. For
 * MPEG-4 video (FrameDecoderWorker) it checks the configuration and keeps the
 * last frame handed to it; decoding pictures needs a codec that is not here.
 */
public class FrameDecoder {
	private int profile = 0;
	private int samplingFrequencyIndex = 4;
	private byte[] config = null;
	private byte[] lastFrame = null;
	private int lastOffset = 0;
	private int lastLength = 0;

	public FrameDecoder() {
	}

	public FrameDecoder(int profile, int samplingFrequencyIndex, boolean adts) {
		this.profile = profile;
		this.samplingFrequencyIndex = samplingFrequencyIndex;
	}

	/** Moves the reader to the end of the raw data block: the next sync word or the end of the data. */
	public void decode(BitReader br) {
		br.byteAlign();
		br.skipBits(8);
		while (br.bitsLeft() >= 16) {
			int word = br.readBits(16);
			br.skipBits(-16);
			if ((word & 0xFFF6) == 0xFFF0)
				return;
			br.skipBits(8);
		}
		if (br.bitsLeft() > 0)
			br.skipBits(br.bitsLeft());
	}

	/** The profile and rate the frames were read with. */
	public AdtsFrameInfo getResiduals() {
		AdtsFrameInfo info = new AdtsFrameInfo();
		info.setObjectType(profile);
		info.setSamplingFrequencyIndex(samplingFrequencyIndex);
		return info;
	}

	public void open() {
		config = null;
		lastFrame = null;
	}

	public void setConfig(byte[] config) {
		this.config = config;
	}

	/** Whether the data starts with a visual object sequence or layer header. */
	public boolean readHeader(byte[] data, int offset, int length) {
		return length >= 4 && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1
				&& ((data[offset + 3] & 0xFF) == 0xB0 || (data[offset + 3] & 0xF0) == 0x20);
	}

	public void begin() {
		lastFrame = null;
	}

	/** Takes the frame; returns the bytes taken. */
	public int decode(byte[] data, int offset, int length) {
		lastFrame = data;
		lastOffset = offset;
		lastLength = length;
		return length;
	}

	public SegmentInfo getInfo() {
		return new SegmentInfo(lastFrame, lastOffset, lastLength, config, 0, config == null ? 0 : config.length);
	}

	/** Output parameters are not taken without a codec. */
	public boolean setParams(int[] params) {
		return false;
	}
}
