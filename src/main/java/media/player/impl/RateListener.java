package media.player.impl;

/** Told when the playback rate of its channel changes. */
public interface RateListener {

	boolean setSpeed(double speed);
}
