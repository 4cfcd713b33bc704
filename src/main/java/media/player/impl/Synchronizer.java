package media.player.impl;

/** The media time that the scene follows. */
public interface Synchronizer {

	long getMainPosition();
}
