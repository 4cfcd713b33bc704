package media.player.impl;

public class StreamInfo {

	public int getStreamId() {
		return 0;
	}

	public int getObjectType() {
		return 0;
	}

	public int getStreamType() {
		return 0;
	}

	public byte[] getDecoderInfo() {
		return null;
	}

	public Object getBufferSize() {
		return null;
	}
}
