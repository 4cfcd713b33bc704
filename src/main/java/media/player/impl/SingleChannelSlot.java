package media.player.impl;

/**
 * A low frequency effects element and its element tag.
 */
public class SingleChannelSlot {
	private final Mp3FrameDecoder2 context;

	public int tag = 0;
	public FrameState frame = null;

	public SingleChannelSlot(final Mp3FrameDecoder2 decoder) {
		context = decoder;
		frame = new FrameState(decoder);
	}
}
