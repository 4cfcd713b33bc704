package media.player.impl;

/** A stream whose samples are held in memory (the built scene and object descriptor streams). */
public class SampleBuffer implements Channel, Runnable {
	private final int streamId;
	private final byte[][] samples;
	private final int[] sizes;
	private final long[] times;
	private final boolean base;
	private boolean ignored = false;
	private volatile boolean stopped = false;
	private AudioSink sink = null;
	private Thread thread = null;

	public SampleBuffer(int streamId, byte[][] samples, int[] sizes, long[] times, boolean base) {
		this.streamId = streamId;
		this.samples = samples;
		this.sizes = sizes;
		this.times = times;
		this.base = base;
	}

	public int getStreamId() {
		return streamId;
	}

	public boolean isBase() {
		return base;
	}

	/** An ignored stream is taken by its service: it writes nothing itself. */
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public void start(AudioSink sink) {
		this.sink = sink;
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			if (!ignored && samples.length > 0)
				sink.setStartTime(times[0]);
			for (int i = 0; !ignored && i < samples.length && !stopped; i++)
				sink.write(samples[i], 0, sizes[i], times[i], true);
		} finally {
			sink.endOfStream();
			thread = null;
		}
	}

	public void stop() {
		stopped = true;
		if (sink != null)
			sink.abort();
		Thread t = thread;
		if (t != null) {
			try {
				t.join(500);
			} catch (InterruptedException e) {
			}
		}
	}
}
