package media.player.impl;

/**
 * The Class AbstractSink.
 * 
 */
public abstract class AbstractSink implements Controllable, StreamHandlerOutput {


	/**
	 * Handles a callback.
	 *
	 * @param param the parameter
	 * @param sender the sender
	 */
	public abstract void handle(Object param, Object sender);


	/**
	 * Checks if is enabled.
	 *
	 * @return true, if enabled
	 */
	public boolean isEnabled() {
		// Starts false. enable is the same as setEnabled(true).
		return enabled;
	}


	/**
	 * Sets the enabled flag.
	 *
	 * @param enabled the enabled flag
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the clock and passes it on to the attached track.
	 *
	 * @param clock the clock
	 * @param channelId the channel
	 */
	public void setClock(Clock clock, int channelId) {
		// setClock and attach each hand the clock over, so whichever of the two comes second
		// connects the track, in either order.
		this.clock = clock;
		this.channel = channelId;
		if (track != null) {
			track.attachSink(clock, channelId);
		}
	}


	/**
	 * Attaches a track and gives it the clock, if one is set.
	 *
	 * @param tr the track
	 */
	public void attach(StreamHandler tr) {
		track = tr;
		// A null track with a clock already set throws NullPointerException here.
		if (clock != null) {
			track.attachSink(clock, channel);
		}
	}

	/**
	 * Tick.
	 */
	public abstract void onTick();


	/**
	 * Start.
	 */
	public abstract void onStart();


	/**
	 * Stop.
	 */
	public abstract void onStop();


	/**
	 * Enable.
	 */
	public void enable() {
		setEnabled(true);
	}

	/** The enabled. */
	private boolean enabled = false;

	/** The clock. */
	private Clock clock = null;

	/** The channel. */
	private int channel = 0;

	/** The track. */
	private StreamHandler track = null;
}
