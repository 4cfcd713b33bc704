package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Synchronizer that keeps a timeline slot for each channel.
 */
public class Timeline implements Synchronizer {

	/**
	 * Create new timeline.
	 *
	 * @param source the source
	 */
	public Timeline(Sink source) {
		// The period defaults to 1000, and the main channel is -1 until setMainChannel. source
		// must be non-null because it is attached here.
		period = 1000;
		mainChannel = new Integer(-1);
		slots = new Hashtable();
		this.source = source;
		source.attach(this);
	}

	/**
	 * Signals the slot of the given channel.
	 *
	 * @param channelId the channel id
	 */
	public void notifyChannel(int channelId) {
		// Signals for channels with no slot are dropped.
		TimelineSlot slot = getSlot(channelId);
		if (slot != null) {
			slot.signal(channelId);
		}
	}

	/**
	 * Adds a channel, sharing the slot of its OCR channel if it has one.
	 *
	 * @param id the channel id
	 * @param clientId the client id
	 * @param fixed the fixed
	 * @param ocr whether the channel has an OCR channel
	 * @param ocrId the OCR channel id
	 */
	public synchronized void addChannel(int id, int clientId, boolean fixed,
	    boolean ocr, int ocrId) {
		// OCR channels share the slot of their OCR channel. For example, addChannel(5, 1, false,
		// true, 9) creates slot 9 mapped under ids 9 and 5, and a later OCR channel 6 on 9 maps to
		// that same slot. The fixed and clientId arguments are then not used.
		TimelineSlot slot = null;
		if (ocr) {
			if (hasSlot(ocrId)) {
				/*
				 * Source has already been setup for OCR channel so
				 * reuse it
				 */
				putSlot(id, getSlot(ocrId));
			} else {
				/* Register source as representative of a single OCR channel */
				slot = new TimelineSlot(this, -1, ocrId, true);
				// A new OCR slot has channel -1 and is fixed. It is mapped under ocrId here and
				// under id below.
				putSlot(ocrId, slot);
			}
		} else if (hasSlot(id)) {
			/* Slot exists already, so just configure it */
			getSlot(id).configure(clientId, fixed);
		} else {
			slot = new TimelineSlot(this, clientId, id, fixed);
		}
		// Only newly created slots reach source.addSlot, once each. A reused or reconfigured slot
		// is not re-added.
		if (slot != null) {
			source.addSlot(slot);
			putSlot(id, slot);
		}
	}

	/**
	 * Put slot.
	 *
	 * @param channelId the channel id
	 * @param slot the slot
	 */
	private final void putSlot(int channelId, TimelineSlot slot) {
		// This replaces any previous mapping for the id.
		slots.put(new Integer(channelId), slot);
	}

	/**
	 * Adjusts the channel's timeline when it is off by more than the
	 * tolerance.
	 *
	 * @param clientId the channel id
	 * @param position the position
	 * @param tolerance the tolerance
	 */
	public void syncChannel(int clientId, long position, long tolerance) {
		TimelineSlot slot = getSlot(clientId);
		// On a shared slot, only the id that owns it adjusts it. A channel with no slot throws
		// NullPointerException.
		if (slot.matches(clientId)) {
			slot.adjust(position, tolerance);
		}
	}

	/**
	 * Removes the slot.
	 *
	 * @param channelId the channel id
	 *
	 * @return the timeline slot
	 */
	private final TimelineSlot removeSlot(int channelId) {
		return (TimelineSlot) slots.remove(new Integer(channelId));
	}

	/**
	 * Checks for slot.
	 *
	 * @param id the id
	 *
	 * @return true, if successful
	 */
	private final boolean hasSlot(int id) {
		return slots.containsKey(new Integer(id));
	}

	/**
	 * Gets the source time.
	 *
	 * @return the source time
	 */
	public long getSourceTime() {
		return source.getTime();
	}

	/**
	 * Gets the main time.
	 *
	 * @return the main time
	 */
	public long getMainTime() {
		// This reads only the cached main slot, which unlike getMainPosition is never looked up
		// here, so it returns 0 until resolved.
		if (mainSlot != null) {
			return mainSlot.getTarget();
		}
		return 0;
	}

	/**
	 * Gets the main position.
	 *
	 * @return the main position
	 */
	public long getMainPosition() {
		// The slot is resolved lazily, so a main channel added after setMainChannel is still
		// found.
		if (mainSlot == null) {
			mainSlot = findSlot(mainChannel);
		}
		if (mainSlot != null) {
			return mainSlot.getPosition();
		}
		return 0;
	}

	/**
	 * Gets the main position elapsed since the main channel started.
	 *
	 * @return the elapsed time
	 */
	public long getElapsed() {
		if (started) {
			// For example, a first main-channel isReadyAt(3000) with a period of 1000 records
			// 2000. A position of 5000 then gives 3000.
			return getMainPosition() - startTime;
		}
		return 0;
	}

	/**
	 * Gets the activation period.
	 *
	 * @return the period
	 */
	public final long getPeriod() {
		return period;
	}

	/**
	 * Gets the time left until the channel's target.
	 *
	 * @param channel the channel
	 * @param position the position
	 *
	 * @return the delay
	 */
	public long getChannelDelay(int channel, long position) {
		long delay = 0;
		TimelineSlot slot = getSlot(channel);
		if (slot != null) {
			// An unknown channel gives a delay of 0.
			delay = slot.remaining(position);
		}
		return delay;
	}

	/**
	 * Gets the rate of the source.
	 *
	 * @return the rate
	 */
	public double getRate() {
		return source.getRate();
	}

	/**
	 * Gets the slot.
	 *
	 * @param channel the channel
	 *
	 * @return the slot
	 */
	private final TimelineSlot getSlot(int channel) {
		return findSlot(new Integer(channel));
	}

	/**
	 * Find slot.
	 *
	 * @param id the id
	 *
	 * @return the timeline slot
	 */
	private final TimelineSlot findSlot(Integer id) {
		return (TimelineSlot) slots.get(id);
	}

	/**
	 * Sets the main channel.
	 *
	 * @param main the main channel id
	 */
	public void setMainChannel(int main) {
		mainChannel = new Integer(main);
		mainSlot = findSlot(mainChannel);
	}

	/**
	 * Checks whether the channel's slot is fixed.
	 *
	 * @param channelId the channel id
	 *
	 * @return true, if ready
	 */
	public boolean isChannelReady(int channelId) {
		TimelineSlot slot = getSlot(channelId);
		// Only the owning id of a shared slot can be ready. A channel with no slot throws
		// NullPointerException.
		if (slot.matches(channelId)) {
			if (slot.isFixed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the delay before the given position is reached.
	 *
	 * @param position the position
	 * @param clientId the channel id
	 *
	 * @return the delay
	 */
	public long getDelay(long position, int clientId) {
		TimelineSlot slot = getSlot(clientId);
		// An unknown channel gives no delay.
		return slot == null ? 0 : slot.computeWait(position);
	}

	/**
	 * Waits for the channel at the position less the period.
	 *
	 * @param position the position
	 * @param channelId the channel id
	 *
	 * @return true, if there was a delay
	 */
	public boolean isReadyAt(long position, int channelId) {
		// For example, a position of 5000 with a period of 1000 waits for 4000, and may record
		// 4000 as the start time.
		return tryStart(position - getPeriod(), channelId);
	}

	/**
	 * Sets the channel's target.
	 *
	 * @param clientId the channel id
	 * @param position the target
	 */
	public void setChannelTarget(int clientId, long position) {
		TimelineSlot slot = getSlot(clientId);
		if (slot != null) {
			if (slot.matches(clientId)) {
				slot.setTarget(position);
			}
		}
	}

	/**
	 * Adds a rate listener to the channel's slot.
	 *
	 * @param listener the listener
	 * @param clientId the channel id
	 */
	public void addListener(RateListener listener, int clientId) {
		TimelineSlot slot = getSlot(clientId);
		if (slot != null) {
			slot.addListener(listener, clientId);
		}
	}

	/**
	 * Removes the channel.
	 *
	 * @param clientId the channel id
	 */
	public void removeChannel(int clientId) {
		// mainChannel is kept, so a later getMainPosition looks the slot up again.
		if (clientId == mainChannel.intValue()) {
			mainSlot = null;
		}
		TimelineSlot slot = getSlot(clientId);
		if (slot != null) {
			// For a shared slot, a non-owner id drops only its pending signal, listener and
			// mapping. The slot stays under the other ids.
			slot.clear(clientId);
			removeSlot(clientId);
		}
	}

	/**
	 * Sets the period.
	 *
	 * @param period the new period
	 */
	public final void setPeriod(long period) {
		this.period = period;
	}

	/**
	 * Converts a time through the source.
	 *
	 * @param position the time
	 * @param syncing the syncing flag
	 *
	 * @return the converted time
	 */
	public long convertTime(long position, boolean syncing) {
		return source.convertTime(position, syncing);
	}

	/**
	 * Starts the channel's timeline at the given time.
	 *
	 * @param clientId the channel id
	 * @param time the time
	 */
	public void startChannelAt(int clientId, long time) {
		TimelineSlot slot = getSlot(clientId);
		if (slot.matches(clientId)) {
			slot.startAt(time);
		}
	}

	/**
	 * Applies the clock to every slot of the given channel.
	 *
	 * @param clock the clock
	 * @param clientId the channel
	 */
	public void applyOutput(Clock clock, int clientId) {
		Enumeration e = slots.elements();
		while (e.hasMoreElements()) {
			TimelineSlot slot = (TimelineSlot) e.nextElement();
			// This compares the slot's client channel, not its id.
			if (slot.getChannel() == clientId) {
				slot.setClock(clock);
			}
		}
	}

	/**
	 * Waits for the channel at the position; the first wait on the main
	 * channel records the start time.
	 *
	 * @param position the position
	 * @param clientId the channel id
	 *
	 * @return true, if there was a delay
	 */
	public boolean tryStart(long position, int clientId) {
		// This local shadows the field and holds only whether the first wait had a delay.
		boolean started = false;
		TimelineSlot slot = getSlot(clientId);
		if (slot != null) {
			started = slot.await(position, clientId);
			// The start time is recorded once, after the first wait on the main channel, and only
			// if that channel has a slot.
			if (!this.started) {
				if (clientId == mainChannel.intValue()) {
					this.started = true;
					startTime = position;
				}
			}
		}
		return started;
	}

	/** Whether the main channel has started. */
	private boolean started = false;

	/** The start time. */
	private long startTime = 0;

	/** The slot map. */
	private Hashtable slots = null;

	/** The main slot. */
	private TimelineSlot mainSlot = null;

	/** The main channel. */
	private Integer mainChannel = null;

	/** The source clock. */
	private Sink source = null;

	/** The activation period. */
	private long period = 0;
}
