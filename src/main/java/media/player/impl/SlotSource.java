package media.player.impl;

/** The decoder that fills a video output's frame slots (FrameDecoderWorker). */
public interface SlotSource {

	boolean isLive();

	boolean supportsSeek();

	boolean setParams(int[] params);

	SegmentInfo getDecoderInfo();
}
