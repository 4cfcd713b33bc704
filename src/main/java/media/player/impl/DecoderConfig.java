package media.player.impl;

import java.io.IOException;
import java.util.Vector;

/**
 * An opened presentation as the player drives it: the initial object
 * descriptor it starts from, a buffer for each of its elementary streams and
 * the channels that fill those buffers.
 */
public abstract class DecoderConfig {
	private static int rtspMode = 0;

	private final Vector channels = new Vector();
	private final Vector buffers = new Vector();
	private boolean active = false;
	private boolean started = false;
	private boolean paused = false;
	private long startTime = 0;

	public static boolean setRTSPMode(int mode) {
		rtspMode = mode;
		return true;
	}

	/** The serialized initial object descriptor of the presentation. */
	public abstract byte[] readHeader() throws DescriptorParseException, IOException;

	/** The channel that writes the frames of the elementary stream. */
	public abstract Channel openChannel(EsDescriptor esd) throws IOException;

	public abstract long getDuration();

	public boolean hasDuration() {
		return getDuration() > 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeek() {
		return false;
	}

	/** Extra buffering in ms before the streams start. */
	public int getLatency() {
		return 0;
	}

	/** Whether the stream's timeline runs on its own, without a start from the session. */
	public boolean matchesDescriptor(EsDescriptor esd) {
		return false;
	}

	public synchronized RingBufferStream createBuffer(EsDescriptor esd, int odId, Timeline timeline)
			throws IOException {
		RingBufferStream rb = new RingBufferStream(esd.getEsId());
		Channel channel = openChannel(esd);
		buffers.addElement(rb);
		channels.addElement(channel);
		if (started)
			channel.start(rb);
		return rb;
	}

	public synchronized void setActive(boolean active) {
		this.active = active;
	}

	/** Starts the channels of the buffers made so far. */
	public synchronized void start() {
		started = true;
		paused = false;
		for (int i = 0; i < channels.size(); i++)
			((Channel) channels.elementAt(i)).start((AudioSink) buffers.elementAt(i));
	}

	public synchronized void stop() {
		started = false;
		for (int i = 0; i < channels.size(); i++)
			((Channel) channels.elementAt(i)).stop();
		for (int i = 0; i < buffers.size(); i++)
			((RingBufferStream) buffers.elementAt(i)).abort();
		channels.removeAllElements();
		buffers.removeAllElements();
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setStartTime(long time) throws IOException {
		startTime = time;
	}

	public long getStartTime() {
		return startTime;
	}

	public void seek(long time) throws IOException {
		throw new IOException("seek not supported");
	}

	public void close() throws IOException {
		stop();
	}
}
