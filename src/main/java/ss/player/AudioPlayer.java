/*
 * Base for audio players: it holds the file, a state code from UNDEFINED to CLOSED and a listener
 * list. Subclasses do the actual playback and volume work and report progress through setState,
 * setPlayerTime and sendMessage, each of which calls every registered listener.
 */
package ss.player;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import ss.util.log.Log;

public abstract class AudioPlayer {


	public File file;
	/**
	 * Volatile so a thread reading state in a loop sees changes made by setState on another
	 * thread.
	 */
	volatile int state = UNDEFINED;
	volatile int savedVol = 100; // during mute we save here
	ArrayList<AudioPlayerListener> listeners = new ArrayList<AudioPlayerListener>();

	protected static ss.util.log.Log log =
		ss.util.log.Log.getLog("Player");
	public static final boolean maxDebug = false;

	private AudioPlayer() {}

	public void println(@SuppressWarnings("unused")Object t) {
	}

	protected void setPlayerTime(long time) {
		for (AudioPlayerListener l: listeners)
			l.setPlayerTime(time);
	}
	public void sendMessage(int msg, Object o) {
		for (AudioPlayerListener l: listeners)
			l.playerMessage(this, msg, o);	
	}
	protected synchronized void setState(int newState) {
		setState(newState, null);
	}
	
	/**
	 * A repeated state is dropped, so listeners hear each transition once; they are called on the
	 * caller's thread while this player's monitor is held.
	 */
	protected synchronized void setState(int newState, Object o) {		
		if (state == newState)
			return;
		state = newState;
		for (AudioPlayerListener l: listeners)
			l.audioStateChange(this, newState, o);	
	}

	/**
	 * Locks both this and the list, matching setState, which iterates while holding this.
	 */
	public synchronized void addListener(AudioPlayerListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	public synchronized void removeListener(AudioPlayerListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public static final int UNDEFINED = 0;
	public static final int STARTING = 1;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;
	public static final int CLOSED = 4;
	public static final int MAX_STATES = 4;
	public static final int NEXT_TRACK = 100;
	/**
	 * Only 0 to MAX_STATES map to names; for example NEXT_TRACK (100) gives "? [100]".
	 */
	public static String stateStr(int i) {
		if (i >= 0 && i <= MAX_STATES)
			return STATES[i];
		return ("? ["+i+ "]");
	}
	public static String [] STATES = {
		"Undef",
		"Starting",
		"Playing",
		"Paused",
		"Closed"
	};

	public abstract void stop();
	public abstract void play() throws Exception;
	public abstract void rewind() throws Exception;
	public void unpause() throws Exception { };
	public abstract void pause() throws Exception;
	public abstract void setVolume(int v);
	public abstract int getVolume();
	public int getState() { return state; }
	public boolean playerPaused() {
		if (state == PAUSED) return true; return false;
	}

	/**
	 * Saves the current volume before zeroing it.
	 */
	public void setMute() {
		savedVol = getVolume();
		setVolume(0);
	}

	public AudioPlayer(File file) {
		this.file = file;
	}

	/** External user changed volume.. let's track */
	public void notifyVolumeChanged(int v) {

	}

	/**
	 * stop() runs first, then listeners see CLOSED.
	 */
	public void close() {
		stop();  // legal before play
		setState(CLOSED, null);
	}

	/** Distinguish between CLOSED and any other state
	 * and return true of decoding in progress
	 */
	public boolean isDecoding() {
		// Any state but CLOSED counts as decoding, UNDEFINED included.
		if (state != CLOSED)
			return true;
		else
			return false;
	}
}
