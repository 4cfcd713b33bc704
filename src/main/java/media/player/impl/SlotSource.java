package media.player.impl;

public interface SlotSource {

	boolean isReady();

	boolean hasMore();

	boolean fill(int[] arg0);

	Object getSegment();
}
