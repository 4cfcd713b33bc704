package media.player.impl;

/**
 * MPEG audio codec that Mp3FrameDecoder loads: one compressed frame in, 16-bit PCM out.
 */
public interface Mp3Codec {

	public void initialize();

	// Drops the decoder state; mode 1 and 2 halve and quarter the output rate.
	public void reset(int mode, boolean keepInput);

	// Header of the last decoded frame: version (1 = MPEG-1), layer, crc, sample rate,
	// channels, channel mode, header bits, frame size in bytes, bit rate.
	public void getFrameInfo(int[] version, int[] layer, int[] crc, int[] rate, int[] channels, int[] mode,
			int[] header, int[] frameBytes, int[] bitrate);

	// Decodes the frame in data[offset, offset + length) into pcm; produced gets the samples written,
	// consumed the bytes used. Returns false when no frame was decoded.
	public boolean decode(byte[] data, int offset, int length, short[] pcm, int pcmOffset, int pcmLength,
			int[] pcmStart, int[] produced, int flags, int[] consumed);
}
