package media.player.impl;

public interface Synchronizer {

	Object getTime();
}
