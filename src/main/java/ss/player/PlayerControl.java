package ss.player;

import java.io.IOException;

/** The player engine (media.player.impl.PlayerEngine) as AudioPlayer4 drives it. */
public interface PlayerControl {

	void addListener(PlayerListener lst);

	void open(String url) throws IOException, IllegalStateException;

	void start() throws IOException, IllegalStateException;

	void stop() throws IllegalStateException;

	void close() throws IOException;

	boolean canPause();

	void pause() throws IOException, IllegalStateException;

	void resume() throws IOException, IllegalStateException;

	void setPlayerEndAction(int action);

	double getVolume();

	void setVolume(double vol);

	void setMute(boolean mute);
}
