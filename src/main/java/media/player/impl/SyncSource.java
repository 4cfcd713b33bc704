package media.player.impl;

public interface SyncSource {

	Callback2 lookup(int arg0);

	boolean isActive();

	void flush();
}
