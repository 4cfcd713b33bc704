package media.player.impl;

/** The host of an audio output: its mute state and volume. */
public interface Lifecycle {

	boolean isMuted();

	float getVolume();
}
