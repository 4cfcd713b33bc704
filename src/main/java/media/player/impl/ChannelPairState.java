/*
 * Holds a channel pair's decoding state, with one FrameState per side, a ScaleFactorState shared
 * by both, and an 8 by 52 stereo mask, all bound to one decoder.
 */
package media.player.impl;

public class ChannelPairState {
	private final AacCoreDecoder context;

	public int tag;
	public int commonWindow;
	public int stereoMaskMode;
	public int[][] stereoMask;
	public FrameState leftFrame;
	public FrameState rightFrame;
	public ScaleFactorState sharedInfo;

	public ChannelPairState(final AacCoreDecoder decoder) {
		context = decoder;
		stereoMask = new int[8][52];
		leftFrame = new FrameState(context);
		rightFrame = new FrameState(context);
		sharedInfo = new ScaleFactorState(context);
	}
}
