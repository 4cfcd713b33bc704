package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Synchronization channel-specific slot within a synchronizer.
 */
public class TimelineSlot {

	/**
	 * Create channel-specific slot.
	 *
	 * @param owner the owning timeline
	 * @param channel the channel
	 * @param id the slot id
	 * @param fixed the fixed
	 */
	public TimelineSlot(Timeline owner, int channel, int id, boolean fixed) {
		this.owner = owner;
		this.channel = channel;
		slotId = id;
		this.fixed = fixed;
		startClock = 0;
		offset = 0;
		// owner, offset and startClock are set first because now() reads them. At this point now()
		// is the plain source time.
		clock.reset(now());
	}

	/**
	 * Notify the slot of stream activation.
	 *
	 * @param clientId the channel
	 */
	public final synchronized void signal(int clientId) {
		// A matching id sets the flag. Other ids are kept by id in pending, and duplicates
		// collapse. notifyAll wakes waitFor.
		if (matches(clientId)) {
			signaled = true;
		} else {
			/* Save signal for later matching */
			Integer id = new Integer(clientId);
			pending.put(id, id);
		}
		notifyAll();
	}

	/**
	 * Adjust.
	 *
	 * @param target the target
	 * @param tolerance the tolerance
	 */
	public final synchronized void adjust(long target, long tolerance) {
		// Before the slot starts, nothing changes.
		if (started) {
			long now = now();
			long delta = now - target;
			// Offsetting by -delta makes now() equal target. For example, with now 10500, target
			// 10000 and tolerance 200, the offset drops by 500. A delta exactly equal to the
			// tolerance is ignored.
			if (Math.abs(delta) > tolerance) {
				offset -= delta;
				clock.setAnchor(offset, offset);
				notifyAll();
			}
		}
	}

	/**
	 * Clear.
	 *
	 * @param channel the channel
	 */
	public final synchronized void clear(int channel) {
		// For the owning id this clears only the flag, and its listener stays. Other ids lose
		// their pending signal and their listener.
		if (matches(channel)) {
			signaled = false;
		} else {
			Integer key = new Integer(channel);
			pending.remove(key);
			listeners.remove(key);
		}
	}

	/**
	 * Gets the remaining time.
	 *
	 * @param position the position
	 *
	 * @return the remaining time
	 */
	public long remaining(long position) {
		long delay = 0;
		// A target of 0 counts as unset and gives 0. Otherwise, for example, target 4000 at
		// position 3500 gives 500.
		if (target != 0) {
			delay = target - position;
		}
		return delay;
	}

	/**
	 * Gets the rate.
	 *
	 * @return the rate
	 */
	private double getRate() {
		return owner.getRate() * clock.getScale();
	}

	/**
	 * Gets the target.
	 *
	 * @return the target
	 */
	public long getTarget() {
		return target;
	}

	/**
	 * Gets the channel number.
	 *
	 * @return the channel number
	 */
	public final int getChannel() {
		return channel;
	}

	/**
	 * Get current real or actual time.
	 *
	 * @return the current real time
	 */
	private synchronized long now() {
		// After start, startClock is the source time at start, so this is offset plus the source
		// time elapsed since then.
		long now = owner.getSourceTime() + offset - startClock;
		return now;
	}

	/**
	 * Gets the interpolated position.
	 *
	 * @return the position
	 */
	public synchronized long getPosition() {
		long now = (long) clock.interpolate(now());
		return now;
	}

	/**
	 * Checks if is fixed.
	 *
	 * @return true, if is fixed
	 */
	public final boolean isFixed() {
		return fixed;
	}

	/**
	 * Matches.
	 *
	 * @param channel the channel
	 *
	 * @return true, if successful
	 */
	public final boolean matches(int channel) {
		if (channel == slotId) {
			return true;
		}
		return false;
	}

	/**
	 * Compute wait.
	 *
	 * @param target the target
	 *
	 * @return the long
	 */
	public long computeWait(long target) {
		long delay = 0;
		// start is only called here for unfixed slots. A fixed slot begins only through startAt.
		if (!fixed) {
			if (!started) {
				/* Start the timeline on the first check */
				start(target);
			}
		}
		// This value is returned while a fixed slot has not started or the rate is 0.
		int minDelay = 1000000;
		if (fixed) {
			if (!started) {
				return minDelay;
			}
		}
		long now = 0;
		double rate = getRate();
		if (rate != 0) {
			now = getPosition();
			// For example, target 6000, position 5000 and rate 2.0 give 500. The result is
			// negative when the slot is past the target.
			delay = (long) ((target - now) / rate);
		} else {
			delay = minDelay;
		}
		return delay;
	}

	/**
	 * Sets the target.
	 *
	 * @param position the new target
	 */
	public void setTarget(long position) {
		target = position;
	}

	/**
	 * Adds a rate listener.
	 *
	 * @param listener the listener
	 * @param channel the channel
	 */
	public void addListener(RateListener listener, int channel) {
		Integer id = new Integer(channel);
		listeners.put(id, listener);
	}

	/**
	 * Start.
	 *
	 * @param target the target
	 */
	private synchronized void start(long target) {
		if (!started) {
			long now = owner.getSourceTime();
			long delta = owner.convertTime(target - now, false);
			started = true;
			startClock = now;
			// now() begins one period before the converted target.
			offset = now + delta - owner.getPeriod();
			clock.setAnchor(offset, offset);
			notifyAll();
		}
	}

	/**
	 * Starts the timeline at the given target.
	 *
	 * @param target the target
	 */
	public final synchronized void startAt(long target) {
		if (!started) {
			started = true;
			startClock = owner.getSourceTime();
			// now() begins at target minus the period, so await for the target waits about one
			// period. For example, target 8000 with period 1000 starts the clock at 7000.
			offset = target - owner.getPeriod();
			clock.setAnchor(offset, offset);
			notifyAll();
		}
	}

	/**
	 * Configure.
	 *
	 * @param channel the channel
	 * @param fixed the fixed
	 */
	public final void configure(int channel, boolean fixed) {
		this.channel = channel;
		this.fixed = fixed;
	}

	/**
	 * Notifies all rate listeners.
	 *
	 * @param rate the rate
	 */
	public void notifyListeners(double rate) {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			RateListener listener = (RateListener) e.nextElement();
			// Each channel holds at most one listener; a later addListener replaces it.
			listener.setSpeed(rate);
		}
	}

	/**
	 * Ramps the clock to the scale of the external clock.
	 *
	 * @param external the external clock
	 */
	public synchronized void setClock(Clock external) {
		// The scale is ramped from the current time, and waiters are woken so they recompute their
		// delay.
		clock.advanceRamp(now(), external.getScale());
		notifyAll();
	}

	/**
	 * Wait for.
	 *
	 * @param timeout the timeout
	 * @param channel the channel
	 *
	 * @return true, if successful
	 */
	private synchronized boolean waitFor(long timeout, int channel) {
		boolean signalled = false;
		// && binds tighter than ||, so a pending signal counts regardless of slotId. Signals are
		// not consumed here; they stay until clear.
		if (this.signaled && this.matches(channel)
		    || this.pending.containsKey(new Integer(channel))) {
			signalled = true;
		}
		if (!signalled) {
			try {
				// An interrupt is swallowed and the signal check below still runs.
				wait(TimeSource
				    .decrementIfMultipleOfTen(timeout));
			} catch (InterruptedException e) {
			}
			if (this.signaled && this.matches(channel)
			    || this.pending.containsKey(new Integer(channel))) {
				signalled = true;
			}
		}
		return signalled;
	}

	/**
	 * Waits until the target is reached or the channel is signalled.
	 *
	 * @param target the target
	 * @param clientId the channel
	 *
	 * @return true, if there was a delay at first
	 */
	public boolean await(long target, int clientId) {
		long delay = 0;
		boolean waited = false;
		delay = computeWait(target);
		waited = (delay > 0);
		// Waits continue until the delay is under 5 or a signal arrives. The delay is recomputed
		// each time because adjust, start and setClock shift the clock. The return value reflects
		// only the first computation.
		while (delay >= 5) {
			boolean signalled = waitFor(delay, clientId);
			if (signalled) {
				break;
			}
			delay = computeWait(target);
		}
		return waited;
	}

	/** The reference time. */
	private long startClock = 0;

	/** The offset. */
	private long offset = 0;

	/** The started. */
	private boolean started = false;

	/** The is fixed. */
	private boolean fixed = false;

	/** The target point. */
	private long target = 0;

	/** The owner. */
	private final Timeline owner;

	/** The clock. */
	private final Clock clock = new LinearInterpolator();

	/** The channel. */
	private int channel = 0;

	/** The slot id. */
	private final int slotId;

	/** The pending signals. */
	private final Hashtable pending = new Hashtable(16);

	/** The signaled. */
	private boolean signaled = false;

	/** The listeners. */
	private final Hashtable listeners = new Hashtable(16);
}
