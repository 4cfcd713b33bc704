package media.player.impl;

/** Conversions of signed 16-bit PCM samples for the audio outputs. */
public class PcmConverter {

	/**
	 * Writes the samples as signed 16-bit little-endian bytes.
	 *
	 * @return number of bytes written
	 */
	public static int convert(short[] in, byte[] out, int count) {
		int j = 0;
		for (int i = 0; i < count; i++) {
			short s = in[i];
			out[j++] = (byte) s;
			out[j++] = (byte) (s >> 8);
		}
		return j;
	}

	/**
	 * Mixes interleaved stereo down to mono.
	 *
	 * @param count number of stereo frames
	 * @return number of mono samples
	 */
	public static int convert(short[] in, short[] out, int count) {
		for (int i = 0; i < count; i++)
			out[i] = (short) ((in[2 * i] + in[2 * i + 1]) >> 1);
		return count;
	}

	/**
	 * Encodes the samples as 8-bit mu-law (G.711).
	 *
	 * @return number of bytes written
	 */
	public static int convert(short[] in, int count, byte[] out, int offset) {
		for (int i = 0; i < count; i++)
			out[offset + i] = toMuLaw(in[i]);
		return count;
	}

	private static byte toMuLaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0)
			sample = -sample;
		if (sample > 32635)
			sample = 32635;
		sample += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
