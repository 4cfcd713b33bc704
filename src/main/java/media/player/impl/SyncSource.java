package media.player.impl;

/** The outputs of the running streams, looked up by object descriptor id. */
public interface SyncSource {

	StreamHandlerOutput get(int key);

	boolean tickAll();

	void flushAll();
}
