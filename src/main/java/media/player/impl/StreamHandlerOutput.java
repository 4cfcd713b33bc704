package media.player.impl;

/** The output end of a stream handler, driven by the player's handler registry. */
public interface StreamHandlerOutput {

	void handle(Object param, Object sender);

	void onTick();

	void onStop();
}
