package media.player.impl;

/** A frame buffer surface: its pixels are shown once committed. */
public class Surface2 {
	private boolean committed = false;

	public synchronized void commit() {
		committed = true;
		notifyAll();
	}

	public synchronized boolean isCommitted() {
		return committed;
	}
}
