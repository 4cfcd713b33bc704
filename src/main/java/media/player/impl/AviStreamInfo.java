package media.player.impl;

/** A stream of an AVI file as its 'strh'/'strf' headers describe it. */
public class AviStreamInfo {
	private final String type;
	private final String handler;
	private final long scale, rate, frameDuration;
	private int format, sampleRate, bitsPerSample, channels;
	private int bitCount, width, height;

	public AviStreamInfo(String type, String handler, long scale, long rate, long frameDuration) {
		this.type = type;
		this.handler = handler;
		this.scale = scale;
		this.rate = rate;
		this.frameDuration = frameDuration;
	}

	/** A video stream ('vids'). */
	public AviStreamInfo(String type, String handler, long scale, long rate, long frameDuration, int bitCount,
			int width, int height) {
		this(type, handler, scale, rate, frameDuration);
		this.bitCount = bitCount;
		this.width = width;
		this.height = height;
	}

	/** An audio stream ('auds'). */
	public AviStreamInfo(String type, String handler, long scale, long rate, long frameDuration, int format,
			int sampleRate, int bitsPerSample, int channels) {
		this(type, handler, scale, rate, frameDuration);
		this.format = format;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
	}

	public boolean isVideo() {
		return "vids".equals(type);
	}

	public String getHandler() {
		return handler;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
