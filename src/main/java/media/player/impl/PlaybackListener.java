package media.player.impl;

public interface PlaybackListener {

	void onEvent(int arg0, int arg1);

	void onEnabledChanged(boolean arg0);
}
