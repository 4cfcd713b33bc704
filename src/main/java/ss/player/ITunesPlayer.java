/*
 * Simulates playback of a track without playing audio in play(): a one-second loop advances a
 * clock from start toward stop, which is start plus the track length, and sends the position to
 * listeners. Pause, unpause and rewind only move that clock or the state, and the loop ends when
 * the time runs out or the state leaves PLAYING and PAUSED.
 */
package ss.player;

import java.io.File;

import ss.gui.SWTAsync;
import ss.gui.controls.MessageBoxFactory;
import ss.tracks.Track;
import ss.util.AppleScript;

public class ITunesPlayer extends AudioPlayer {

	long time = 0;
	long timePos = 0;
	int v = 0;

	volatile long start, stop;


	/**
	 * The first player always shows the demo dialog, since lastTime starts at 0; later ones show
	 * it only after 3,000,000 ms (50 minutes). lastTime is -1 while the dialog is open, which
	 * blocks a second dialog until it is closed.
	 */
	public ITunesPlayer(File f, Track track) {
		super(f);

		time = track.getTime();

		setState(STARTING, null);

		long now = System.currentTimeMillis();

		long delta = now-lastTime;
		long timeBetweenDialogs = 3*1000*1000;

		if (delta > timeBetweenDialogs && lastTime != -1) {
			SWTAsync.slow(new SWTAsync("DemoOK") {
				public void task() {
					lastTime = -1;
					MessageBoxFactory.showDemoOK(null, "DEMO_NO_PLAYER_TITLE", "DEMO_NO_PLAYER_BODY");
					lastTime = System.currentTimeMillis();
				}
			}
			);
		}
	}
	static long lastTime = 0;

	public int getVolume() {
		return v;
	}

	/**
	 * Continues from timePos: with time 200000 and timePos 50000, start moves back 50000 ms and
	 * stop becomes now plus 150000; with nothing left, the player closes.
	 */
	@Override
	public void unpause() {
		long now = System.currentTimeMillis();
		long tr = time-timePos;

		if (tr > 0) {
			start = now-timePos;
			stop = now + tr;
			setState(PLAYING);

		} else
			setState(CLOSED);

	}

	@Override
	public void pause() throws Exception  {
		setState(PAUSED);
	}
	static final String playScript = "/resources/mac_itunes_play.txt";

	/** synch -- run from multiple threads but take turns only */
	public synchronized void playMac(File f) throws Exception {

		AppleScript script = new AppleScript();
		script.loadFromResource(playScript);
		script.searchAndReplace("__FILE__", f.getCanonicalPath());
		script.exec();
	}

	public void play() throws Exception {
		setState(PLAYING, null);
		start = System.currentTimeMillis();
		stop = start+time;

		try {
			// While PAUSED the clock is neither checked nor sent, but the loop keeps waking each
			// second.
			while (state == PLAYING || state == PAUSED) {
				long now = System.currentTimeMillis();

				if (state == PLAYING) {


					if (now > stop) {
						break;
					}
					timePos = (now-start);
					setPlayerTime(timePos);
				}
				Thread.sleep(1000);
			}


		} catch (InterruptedException e) {
			// forced close
		}
		stop();
	}


	@Override
	public void setVolume(int v) {
		this.v = v;
	}


	public void stop() {
		setState(CLOSED);

	}

	@Override
	public void rewind() throws Exception {
		start = System.currentTimeMillis();
		stop = start+time;
	}

}
