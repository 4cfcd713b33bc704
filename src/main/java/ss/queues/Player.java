/*
 * Track queue for audio playback whose workers are PlayerWorkers. Controls such as next, prev,
 * pause, stop and volume are forwarded to the first worker when one exists. Listeners hear when
 * tracks start and stop. Volume is held here and pushed to the running worker. The play time is
 * set from outside through setPlayerTime and reset by next, prev and stop. instance refers to the
 * most recently constructed Player.
 */
package ss.queues;

import java.io.File;
import java.util.ArrayList;

import ss.player.AudioPlayer;
import ss.player.AudioPlayerListener;
import ss.supersync.Globals;
import ss.tracks.Track;

public class Player extends TrackQueue implements AudioPlayerListener {
	File playFile = null;
	int volume = 100;
	private long playerTime = 0;
	public static Player instance;
	ArrayList<PlayerListener> listener = new ArrayList<>();
	public void addListner(PlayerListener l) {
		assert !listener.contains(l);
		listener.add(l);
	}
	public void removeListner(PlayerListener l) {
		assert listener.contains(l);
		listener.remove(l);
	}

	public Player() {
		super(2);
		instance = this;
	}

	/**
	 * Locks trackList and treats the first worker as the one playing; returns null when there is
	 * none.
	 */
	private PlayerWorker getRunningWorker() {
		synchronized (trackList) {
			if (workers.size() > 0) {
				return (PlayerWorker) workers.get(0);
			}
			return null;
		}
	}

	/**
	 * The current worker is told to stop its track before super.next advances the queue.
	 */
	public boolean next() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.nextTrackClicked();
		}
		playerTime = 0;
		return super.next();
	}

	@Override
	public void playerMessage(AudioPlayer ap, int i, Object t) {
	}

	@Override
	public boolean canAddTrack(Track t) {
		// Only MP3, M4A and M4B tracks not on the cloud are accepted.
		if (t.onCloud()) {
			return false;
		} else if (t.isMP3()) {
			return true;
		}
		if (t.isM4A()) {
			return true;
		}
		if (t.isM4B()) {
			return true;
		}
		return false;
	}

	public void quit() {
		quit = true;
		clearPlayList(false);
	}

	public void clearPlayList(boolean display) {
		clearList();
		stopMusic(display);
	}

	protected void finishedTrack(TrackQueueWorker tqw, TrackQueueEntry tqe) {
		notifyNotPlaying(tqe.track);
	}

	public void notifyNotPlaying(Track track) {
		for(PlayerListener l: listener) {
			l.stopPlaying(track);
		}
	}
	public void notifyPlaying(Track track) {
		for(PlayerListener l: listener) {
			l.nowPlaying(track);
		}
	}

	public Track getPlayingTrack() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			return pw.entry.track;
		} 
		return null;
	}
	protected void deleteTempFile() {
		if (playFile != null) {
			playFile.delete();
			playFile = null;
		}
	}
	/**
	 * Only a name is built, the current millis plus the extension, in the temp directory; the
	 * previous temp file is deleted first, so at most one is kept.
	 */
	protected void createTempFile(String extension) {
		deleteTempFile();
		String s = System.currentTimeMillis() + extension;
		playFile = new File(Globals.getTempDir(), s);
	}
	public void stopMusic(boolean report) {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.stopMusic();
		}
		playerTime = 0;
	}

	public void prev() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.prevTrackClicked();
		}
		playerTime = 0;
	}
	@Override
	public void println(Object x) {
		log.println("Player:" + x);
	}

	private final int kVolumeIncrement = 5;
	private final int kMSToShowVolume = 1500;
	private long displayVolumeTime = 0;

	public int increaseVolume() {
		return setVolume(getVolume()+kVolumeIncrement, true);
	}

	public int decreaseVolume() {
		return setVolume(getVolume()-kVolumeIncrement, true);
	}

	/**
	 * Clamps to 0..100; for example, at 98 increaseVolume asks for 103 and 100 is stored.
	 * displayInStatus keeps showVolume true for 1500 ms.
	 */
	public int setVolume(int i, boolean displayInStatus) {
		if (i < 0) {
			i = 0;
		} else if (i > 100) {
			i = 100;
		}
		if (displayInStatus) {
			displayVolumeTime = System.currentTimeMillis() + kMSToShowVolume;
		}
		volume = i;
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.setVolume(i);
		}
		return i;
	}

	public int getVolume() {
		return volume;
	}

	@Override
	synchronized public void notifyCopyProgress(TrackQueueEntry tqe,
			long bytesTransfered, long intervalBytes, long intervalTime,
			long totalTime, String rate, double percent, String msg) {

		super.notifyCopyProgress(tqe, bytesTransfered, intervalBytes,
				intervalTime, totalTime, rate, percent, msg);
	}

	public double getBufferPercent() {
		getRunningWorker();
		return 0.0;
	}

	public boolean togglePause() {
		PlayerWorker tqw = getRunningWorker();
		if (tqw != null) {
			return tqw.togglePause();
		}
		return false;
	}

	/**
	 * True while muted or before the display deadline; an expired deadline is reset to 0.
	 */
	public boolean showVolume() {
		if (getVolume() == 0) {
			return true;
		}
		if (displayVolumeTime != 0) {
			long now = System.currentTimeMillis();
			if (now < displayVolumeTime) {
				return true;
			}
			displayVolumeTime = 0;
		}
		return false;
	}


	/**
	 * Rounds to whole seconds and formats as m:ss; 125400 ms gives 125 s, shown as "2:05". Zero
	 * gives an empty string.
	 */
	public String getPlayTime() {
		long ms = playerTime;
		if (ms == 0) {
			return "";
		}
		long seconds = Math.round(ms/1000.0);
		long minutes = seconds/60;
		seconds %= 60;
		String out = minutes+":";
		if (seconds < 10) {
			out += "0";
		}
		out += seconds;
		return out;
	}


	@Override
	protected TrackQueueWorker createWorker(TrackQueueEntry tqe) {
		return new PlayerWorker(this, tqe);
	}

	public void pause() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.pause();
		}
	}

	public void unpause() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			pw.unpause();
		}
	}

	/**
	 * True while a worker is running or entries are still waiting in trackList.
	 */
	public boolean isPlaying() {
		if (getRunningWorker() != null)
			return true;
		synchronized (trackList) {
			boolean more = trackList.size() > 0;
			if (more)
				return true;
		}
		return false;
	}

	public boolean isPlayerPaused() {
		PlayerWorker pw = getRunningWorker();
		if (pw != null) {
			return pw.playerPaused();
		}
		return false;
	}

	@Override
	public void audioStateChange(AudioPlayer ap, int state, Object t) {
	}
	public void setPlayerTime(long l) {
		playerTime = l;
	}
}
