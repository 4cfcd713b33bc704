package media.player.impl;

/**
 * A single channel element and its element tag.
 */
public class ChannelSlot {
	private final AacCoreDecoder context;

	public int tag = 0;
	public FrameState frame = null;

	public ChannelSlot(final AacCoreDecoder decoder) {
		context = decoder;
		frame = new FrameState(decoder);
	}
}
