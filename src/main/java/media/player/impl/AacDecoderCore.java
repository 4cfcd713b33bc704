package media.player.impl;

/**
 * Base of the AAC core decoders that AacDecoder loads.
 */
public abstract class AacDecoderCore {

	public abstract void init();

	public abstract void configure(int type, int channels, int extra, int rateIndex);

	public abstract int decode(byte[] data, int offset, int length, short[] outpcm, int outOffset, int outLength);
}
