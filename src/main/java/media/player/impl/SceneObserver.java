package media.player.impl;

/** Told when the scene's root was attached to the player (1) or replaced (2). */
public interface SceneObserver {

	void onStateChanged(byte event, StreamPlayer player);
}
