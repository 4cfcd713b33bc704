package media.player.impl;

/** The decoder specific info of an MPEG-4 audio stream (ISO 14496-3 AudioSpecificConfig). */
public class AudioSpecificConfig extends BaseDescriptor {
	private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
			12000, 11025, 8000, 7350 };

	private int objectType;
	private int sampleRate;
	private int channelConfig;
	private Extension extension;

	public AudioSpecificConfig(BitReader bits) throws DescriptorParseException {
		super(bits);
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		super.parseFields();
		BitReader br = new BitReader(payload);
		objectType = br.readBits(5);
		if (objectType == 31)
			objectType = 32 + br.readBits(6);
		int index = br.readBits(4);
		sampleRate = index == 15 ? br.readBits(24) : index < RATES.length ? RATES[index] : 0;
		channelConfig = br.readBits(4);
		switch (objectType) {
		case 1: case 2: case 3: case 4: case 6: case 7:
		case 17: case 19: case 20: case 21: case 22: case 23:
			// GASpecificConfig; a program config element follows when channelConfig is 0
			extension = new SlConfigDescriptor(br, objectType, channelConfig == 0 ? 0 : 1, sampleRate);
			break;
		}
	}

	public Extension getExtension() {
		return extension;
	}

	public int getObjectType() {
		return objectType;
	}

	public int getChannelConfig() {
		return channelConfig;
	}

	/** The sampling frequency index of the rate, or of the nearest rate in the table. */
	public static int indexForRate(int rate) {
		int best = 0;
		for (int i = 1; i < RATES.length; i++)
			if (Math.abs(RATES[i] - rate) < Math.abs(RATES[best] - rate))
				best = i;
		return best;
	}
}
