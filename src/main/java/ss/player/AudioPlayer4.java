package ss.player;

import java.io.File;

import media.player.impl.I4b;
import ss.supersync.SuperSyncConstants;

/**
 * play() blocks its caller while a separate thread watches the player's reported state and carries
 * out rewind requests.
 */
public final class AudioPlayer4 extends AudioPlayer implements Runnable, PlayerListener, SuperSyncConstants {

	String url;

	Thread audioPlayerThread; // plays until done

	volatile boolean quit = false;
	static boolean first = true;

	private PlayerControl pc;

	volatile boolean closing = false;

	public AudioPlayer4(File file) throws Exception {
		super(file);
		audioPlayerThread = new Thread(this,
				"Audio Player Thread:"+file.getName());
		url = this.file.getCanonicalPath();

		Class playerClass = I4b.class;

		if (playerClass == null) {
			throw new Exception("audio player classes not found");
		}

		// newInstance needs a public no-argument constructor; any failure reaches the caller of
		// this constructor.
		pc = (PlayerControl) playerClass.newInstance();

		if(pc==null) throw new Exception("Audio Player not available.");

		pc.addListener(this);
	}

	public static String stateStr(int i) {
		String[] foo = { "undefined", "Closed", "Stopped", "Playing", "Paused" };
		// Player codes start at -1, so i is shifted by one: -1 gives "undefined", 0 "Closed", 3
		// "Paused"; 7 gives "undefined 8".
		if (++i>= 0 && i <= 4)
			return foo[i];

		return "undefined "+i;
	}

	// Player thread: monitors player state and handles rewind requests
	volatile boolean rewindNow = false;
	public void run() {
		try {


			pc.setPlayerEndAction(1); // stop at end (vs loop)
			pc.start();

			int curState = -1; // verify we see state changes
			int playerstate;
			// Ends the first time the player reports code 0 or 1, or when quit is set elsewhere.
			while (!quit) {
				playerstate = a4State;

				// detect whether playback state changed
				if (curState != playerstate) {
					curState = playerstate;
					if (playerstate  == 0 ||
							playerstate  == 1) {

						if (quit) {
							break;
						}
						quit = true;
						break;
					}
				}
				// wait event
				synchronized(audioPlayerThread) {
					// Woken early by changedState() or rewind(); the timeout makes the loop
					// recheck its flags at least every 5 seconds.
					audioPlayerThread.wait(5000);
				}

				// rewind
				if (rewindNow) {
					rewindNow = false;
					if (!quit) {
						// for painful reasons, you can't do a setTime while
						// media is running, or on "beginning", so we stop
						// and start it, when we need to rewind...
						pc.setPlayerEndAction(2); // pause at end
						pc.stop();
						pc.setPlayerEndAction(1); // stopAtEND
						pc.start();
					}
				}
			}

		} catch (Throwable t) {
			report(t, "player run error");
		} finally {
			// Setting closing lets play() leave its join loop; state becomes CLOSED first so
			// listeners hear it before play() returns.
			setState(CLOSED);
			closing = true;
			try {
				pc.close();
			} catch (Exception e) {
				report(e, "close player error");
			}
		}
	}
	/**
	 * Only raises a flag; the player thread does the stop and restart once it is woken.
	 */
	public void rewind() throws Exception {
		if (pc != null) {
			synchronized(audioPlayerThread) {
				rewindNow = true;
				audioPlayerThread.notifyAll();
			}
		}

	}
	public int getVolume() {
		if (pc != null) {
			// Player volume runs 0.0 to 1.0 here, e.g. 0.75 gives 75; with no player 50 is
			// returned.
			int v = (int) (pc.getVolume()*100);
			return v;
		}

		return 50;
	}

	public void pause() throws Exception {
		if (pc != null) {
			try {
				if (pc.canPause())
					pc.pause();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	@Override
	public void unpause() throws Exception {
		if (pc != null)
			pc.resume();
	}

	// PlayerListener.muteChanged implemented - fires when player changes mute state now
	public void setMute(boolean b) {
		pc.setMute(b);
		volumeChanged(!b ? pc.getVolume()*100 : 0);
	}
	
	public void setVolume(int volume) {
		double d = pc.getVolume();
		// Maps 0 to 100 onto 0.0 to 1.0, e.g. 40 becomes 0.4.
		d = (volume) / 100.0;
		pc.setVolume(d);
	}

	/**
	 * Blocks until the player thread finishes; an interrupt ends play quietly, and every exit sets
	 * state to CLOSED and quit to true.
	 */
	public void play() throws Exception {
		try {
			setState(PLAYING);
			pc.open(url);
			audioPlayerThread.start();
			while (!closing)
				audioPlayerThread.join(500);			
		} catch (InterruptedException e) {
			// end play
		} catch (Throwable t) {
			report(t, "player error "+url);
		} finally {
			setState(CLOSED);
			quit = true;
		}
	}
	public void report(Throwable t, String m) {
		log.println(m+" "+t.toString());
	}
	public void stop() {
		int st = UNDEFINED;
		try {
			// only stop, if the player thread has started..
			if (pc != null) {
				st = a4State;
				// Stop is skipped while a4State is 0 or 1; before the first report it is -1, so
				// stop goes ahead.
				if (st == STARTING || st == UNDEFINED)
					return;
				pc.stop();
			}
		} catch (Throwable t) {
			report(t, "Stop play error");
		}

	}


	// PlayerListener implementations
	// some not used are here as unimplemented ones are demanded
	// by PlayerControl interface
	public void actualFPS(@SuppressWarnings("unused") float fps) {

	}

	volatile int a4State = -1; // last state reported by the player
	public void changedState(int newState) {
		// Codes 0 and 1 map to CLOSED, 2 to PLAYING, 3 to PAUSED; any other code only updates
		// a4State.
		switch (newState) {
		case 0:
		case 1:
			setState(CLOSED);
			break;
		case 2:
			setState(PLAYING);
			break;
		case 3:
			setState(PAUSED);
			break;
		}

		// a4State is written and the player thread woken under the same lock it waits on.
		synchronized(audioPlayerThread) {		
			this.a4State = newState;
			audioPlayerThread.notifyAll();
		}
	}

	public void fpsChanged(@SuppressWarnings("unused") float fpsChanged) {
	}

	public void handleAnchor(@SuppressWarnings("unused") String anchor) {
	}

	@Override
	public void muteChanged(boolean mute) {
		volumeChanged(mute ? 0 : pc.getVolume()*100);
		
	}

	public void playRequestWhenClosed() {
	}

	public void playerSize(@SuppressWarnings("unused") int width,
			@SuppressWarnings("unused") int height) {

	}

	public void playerTime(long msecs) {
		setPlayerTime(msecs);
	}

	public void preferSize(@SuppressWarnings("unused") int primaryW,
			@SuppressWarnings("unused") int primaryH) {
	}

	public void scalingChanged(@SuppressWarnings("unused") boolean scalingSet) {
	}

	public void serverNTPTimeOrigin(@SuppressWarnings("unused") long originMS) {
	}

	public void speedChanged(@SuppressWarnings("unused") double newSpeed) {
	}

	public void speedScalingChanged(@SuppressWarnings("unused") boolean playerUsing) {
	}

	public void urlChanged(@SuppressWarnings("unused") String url) {
	}

	public void usingMetrics(@SuppressWarnings("unused") boolean using) {
	}

	public void volumeChanged(double levelDB) {

		// externally changed

		// callback this since user changed this manually
		notifyVolumeChanged((int)levelDB * 100);
	}

}
