package media.player.impl;

/**
 * A low frequency effects element and its element tag.
 */
public class SingleChannelSlot {
	private final AacCoreDecoder context;

	public int tag = 0;
	public FrameState frame = null;

	public SingleChannelSlot(final AacCoreDecoder decoder) {
		context = decoder;
		frame = new FrameState(decoder);
	}
}
