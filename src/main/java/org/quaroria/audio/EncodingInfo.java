package org.quaroria.audio;

/**
 * Encoding facts of an audio file: channels, bitrate (kbps), type and length (seconds).
 */
public class EncodingInfo {

	private int channelNumber;

	private int bitrate;

	private String encodingType = "";

	private int length;

	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public float getPreciseLength() {
		return length;
	}
}
