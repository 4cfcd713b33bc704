package media.player.impl;

public class RemoveStreamsBox extends BoxReader {

	public int getCount() {
		return 0;
	}

	public Object getStreamIds() {
		return null;
	}
}
