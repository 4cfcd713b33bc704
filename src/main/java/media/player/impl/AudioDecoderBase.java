package media.player.impl;

/** A double-buffered frame output that a decoder fills slot by slot (DoubleBufferedPlayer). */
public abstract class AudioDecoderBase {
	private boolean started = false;
	private boolean frameReady = false;

	public abstract void flip();

	public abstract void suspend();

	public abstract void resume();

	public abstract Object getOutput();

	public abstract boolean isReady();

	public abstract boolean isActive();

	public abstract boolean hasMore();

	public abstract void decodeSlot();

	public abstract void adjustUsers(boolean inc);

	public abstract void configure(Object surface, Object spec);

	/** Marks that the first frame was shown. */
	public synchronized void notifyStarted() {
		started = true;
		notifyAll();
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/** Marks whether a decoded frame waits to be shown. */
	public synchronized void signalFrame(boolean ready) {
		frameReady = ready;
		notifyAll();
	}

	public synchronized boolean isFrameReady() {
		return frameReady;
	}
}
