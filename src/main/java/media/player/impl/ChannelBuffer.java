package media.player.impl;

/**
 * Output of one channel: the overlap history and the last 1024 PCM samples.
 */
public class ChannelBuffer {
	private final AacCoreDecoder context;

	public float[] history = null;
	public short[] pcm = null;
	public int flip = 0;

	public ChannelBuffer(final AacCoreDecoder decoder) {
		context = decoder;
		history = new float[2048];
		pcm = new short[1024];
	}
}
