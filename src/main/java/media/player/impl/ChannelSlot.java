package media.player.impl;

/**
 * A single channel element and its element tag.
 */
public class ChannelSlot {
	private final Mp3FrameDecoder2 context;

	public int tag = 0;
	public FrameState frame = null;

	public ChannelSlot(final Mp3FrameDecoder2 decoder) {
		context = decoder;
		frame = new FrameState(decoder);
	}
}
