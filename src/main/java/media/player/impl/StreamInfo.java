package media.player.impl;

/** An elementary stream a media service offers: its id, types, decoder info and buffer size. */
public class StreamInfo {
	private final int streamId;
	private final int objectType;
	private final int streamType;
	private final byte[] decoderInfo;
	private final int bufferSize;

	public StreamInfo(int streamId, int objectType, int streamType, byte[] decoderInfo, int bufferSize) {
		this.streamId = streamId;
		this.objectType = objectType;
		this.streamType = streamType;
		this.decoderInfo = decoderInfo;
		this.bufferSize = bufferSize;
	}

	public int getStreamId() {
		return streamId;
	}

	public int getObjectType() {
		return objectType;
	}

	public int getStreamType() {
		return streamType;
	}

	public byte[] getDecoderInfo() {
		return decoderInfo;
	}

	public int getBufferSize() {
		return bufferSize;
	}
}
