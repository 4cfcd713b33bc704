package media.player.impl;

import java.util.Vector;

/** The upstream channel of the scene: data its elements send back to the server. */
public class Controller {
	private final Vector pending = new Vector();

	public synchronized void send(byte[] data) {
		pending.addElement(data);
	}

	/** The next data sent, or null. */
	public synchronized byte[] take() {
		if (pending.isEmpty())
			return null;
		byte[] d = (byte[]) pending.firstElement();
		pending.removeElementAt(0);
		return d;
	}

	/** Drops what was sent and not taken. */
	public synchronized void flush() {
		pending.removeAllElements();
	}
}
