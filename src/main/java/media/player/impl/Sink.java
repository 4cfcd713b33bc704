package media.player.impl;

import java.util.Vector;

/**
 * The player's master clock: media time in ms that runs from a reset on the
 * system clock, scaled by the speed, held while paused or stopped.
 */
public class Sink {
	private final Vector timelines = new Vector();
	private final Vector slots = new Vector();
	private long base = 0;
	private long startWall = 0;
	private double speed = 1.0;
	private boolean running = false;

	public synchronized void init() {
		timelines.removeAllElements();
		slots.removeAllElements();
		speed = 1.0;
		base = 0;
		running = false;
	}

	/** Back to time 0, running. */
	public synchronized void reset() {
		slots.removeAllElements();
		base = 0;
		startWall = TimeSource.now();
		running = true;
	}

	public synchronized long getTime() {
		if (!running)
			return base;
		return base + (long) ((TimeSource.now() - startWall) * speed);
	}

	public long getMediaTime() {
		return getTime();
	}

	public synchronized void pause() {
		base = getTime();
		running = false;
	}

	public synchronized void resume() {
		if (!running) {
			startWall = TimeSource.now();
			running = true;
		}
	}

	public synchronized void seek(long time) {
		base = time;
		startWall = TimeSource.now();
	}

	public synchronized void setSpeed(double speed) {
		base = getTime();
		startWall = TimeSource.now();
		this.speed = speed;
		for (int i = 0; i < slots.size(); i++)
			((TimelineSlot) slots.elementAt(i)).notifyListeners(speed);
	}

	/** One frame step (40 ms) while paused. */
	public synchronized void step() {
		if (!running)
			base += 40;
	}

	public synchronized void stop() {
		base = getTime();
		running = false;
	}

	public synchronized void attach(Timeline timeline) {
		timelines.addElement(timeline);
	}

	public synchronized void addSlot(TimelineSlot slot) {
		slots.addElement(slot);
	}

	public synchronized double getRate() {
		return running ? speed : 0;
	}

	/** Converts a media time span into system clock time. */
	public synchronized long convertTime(long span, boolean syncing) {
		return speed == 0 ? span : (long) (span / speed);
	}
}
