package media.player.impl;

/**
 * The initial object descriptor (tag 2) that opens a presentation: its
 * profile levels and the elementary streams the player starts with.
 */
public class LinearSequence extends ObjectDescriptor {
	private static final int TAG = 0x02;
	// set while the super constructor parses, so without initializers
	private int[] profiles;

	public LinearSequence(byte[] buffer, int length) throws DescriptorParseException {
		super(TAG, buffer, length);
	}

	public LinearSequence(int id, EsDescriptor first, EsDescriptor second) {
		super(TAG, id, first, second);
		profiles = new int[] { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	}

	public LinearSequence(int id, EsDescriptor es) {
		super(TAG, id, es);
		profiles = new int[] { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	}

	@Override
	public void parseHeader() throws DescriptorParseException {
		// id, url flag, then the inline flag and reserved bits as the level
		super.parseHeader();
		if (hasUrl())
			throw new DescriptorParseException();
		profiles = new int[5];
		for (int i = 0; i < profiles.length; i++)
			profiles[i] = bits.readBits(8);
	}

	@Override
	public void writeHeader(int profileLevel) {
		bits.writeBits(getObjectDescriptorId(), 10);
		bits.writeBit(false);
		bits.writeBit(false);
		bits.writeBits(0x0F, 4);
		for (int i = 0; i < profiles.length; i++)
			bits.writeBits(profiles[i], 8);
	}

	@Override
	public int computeHeaderSize() {
		return 2 + 5;
	}

	/** Sets the audio profile level indication. */
	public void setAudioProfile(int level) {
		profiles[2] = level;
	}
}
