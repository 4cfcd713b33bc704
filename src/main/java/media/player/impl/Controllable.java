package media.player.impl;

/** Receives a track's progress: attach, its first output, its start. */
public interface Controllable {

	void attach(StreamHandler track);

	void handle(Object param, Object sender);

	void enable();

	void onStart();
}
