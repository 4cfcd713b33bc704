package media.player.impl;

import java.util.Vector;

/** Holds the scene updates of a stream until the player's tick hands them on. */
public class ChunkQueue implements StreamHandlerOutput {
	private final Vector pending = new Vector();
	private final Vector delivered = new Vector();
	private Playable output = null;
	private Timeline timeline = null;
	private PlayerEngine player = null;

	public ChunkQueue() {
	}

	public ChunkQueue(Playable output, Timeline timeline, PlayerEngine player) {
		this.output = output;
		this.timeline = timeline;
		this.player = player;
	}

	public synchronized void handle(Object param, Object sender) {
		pending.addElement(param);
	}

	public synchronized void onTick() {
		for (int i = 0; i < pending.size(); i++)
			delivered.addElement(pending.elementAt(i));
		pending.removeAllElements();
	}

	public synchronized void onStop() {
		pending.removeAllElements();
		delivered.removeAllElements();
	}

	/** Takes the next handed-on update, or null. */
	public synchronized Object take() {
		if (delivered.isEmpty())
			return null;
		Object o = delivered.firstElement();
		delivered.removeElementAt(0);
		return o;
	}
}
