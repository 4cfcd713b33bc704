package media.player.impl;

/** A frame buffer surface: its pixels are shown once committed. */
public class FrameBufferSurface {
	private boolean committed = false;

	public synchronized void commit() {
		committed = true;
		notifyAll();
	}

	public synchronized boolean isCommitted() {
		return committed;
	}
}
