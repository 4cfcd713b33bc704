package media.player.impl;

public class FrameState2 {
	private final Mp3FrameDecoder2 context;

	public int frameLength;
	public int channels;
	public int version;
	public int[][] sfBuffer;
	public FrameState granule0;
	public FrameState granule1;
	public ScaleFactorState scaleState;

	public FrameState2(final Mp3FrameDecoder2 decoder) {
		context = decoder;
		sfBuffer = new int[8][52];
		granule0 = new FrameState(context);
		granule1 = new FrameState(context);
		scaleState = new ScaleFactorState(context);
	}
}
