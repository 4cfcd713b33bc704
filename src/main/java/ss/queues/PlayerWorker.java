/*
 * Worker thread that plays one queue entry. process calls startPlaying, which stops any current
 * audio player and gets the track file. It then creates an audio player through PlayerFactory,
 * with the queue and toolbar as listeners, and waits in 500 ms steps until decoding ends or a stop
 * is requested. Player calls the control methods from other threads. There, stopMusic only sets
 * stopAudio and interrupts the worker; only on the worker thread does it stop the audio player and
 * call stopDL.
 */
package ss.queues;

import java.io.File;

import ss.gui.SyncToolBar;
import ss.player.AudioPlayer;
import ss.player.PlayerFactory;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

class PlayerWorker extends TrackQueueWorker {

	Player parent;
	private AudioPlayer audioPlayer;

	public PlayerWorker(Player q, TrackQueueEntry tqe) {
		super(q, tqe, "Play Worker");
		parent = q;

	}
	@Override
	public void abort() {
		stopMusic();
	}
	@Override
	public boolean process(TrackQueueEntry track) {
		startPlaying(track, 0);
		// this thread done...
		return false;
	}

	boolean stopAudio = false;
	/**
	 * Listeners are notified first. From another thread, the flag and interrupt end the wait loop,
	 * and the worker then calls stopMusic itself on its own thread.
	 */
	public void stopMusic() {
		parent.notifyNotPlaying(entry.track);
		if (!Thread.currentThread().equals(this)) {
			stopAudio = true;
			// not in our thread: signal the worker to stop
			interrupt();
			return;
		}

		if (audioPlayer != null) {
			try {
				audioPlayer.stop();
			} catch (Throwable th) {
				th.printStackTrace();
			}
			audioPlayer = null;
		}
		stopDL();

	}
	public boolean isPlaying() {
		return !done;
	}

	long pausePosition=0;
	/**
	 * Returns true when a player exists and the pause or unpause call did not throw.
	 */
	public boolean togglePause() {
		if (audioPlayer != null) {
			try {
				int state = audioPlayer.getState();
				// state 3: paused
				if (state == 3) {
					audioPlayer.unpause();
				} else {
					audioPlayer.pause();
				}
				return true;
			} catch (Exception e) {
				queue.log.report(e, "Error pausing");
			}
		}
		return false;
	}
	public boolean playerPaused() {
		if (audioPlayer != null) {
			if (audioPlayer.getState() == 3) {
				return true;
			} 
			return false;
		}
		return false;
	}
	public void pause() {
		if (audioPlayer != null) {
			try {
				audioPlayer.pause();
			} catch (Exception e) {
				queue.log.report(e, "Error pausing");
			}
		}
	}
	public void unpause() {
		try {
			if (audioPlayer != null) {
				audioPlayer.unpause();
			}
		} catch (Exception e) {
			queue.log.report(e, "Error pausing");
		}
	}

	/**
	 * Called from the UI side, so stopMusic here only signals the worker to end its loop.
	 */
	public void nextTrackClicked() {
		synchronized(this) {
			if (audioPlayer != null) {
				audioPlayer.sendMessage(100, null);
				stopMusic();
			}
		}
	}
	public void prevTrackClicked() {
		synchronized(this) {
			if (audioPlayer != null) {
				try {
					audioPlayer.rewind();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	protected void startPlaying(TrackQueueEntry tqe, long fromPos) {
		Track t = tqe.track;
		File file;
		try {
			synchronized(this) {
				if (audioPlayer != null) {
					audioPlayer.sendMessage(100, tqe);
					stopMusic();
				}
			}

			file = getTrackFile(tqe, true);
			if (file == null) {
				parent.println("Unable to get play data for track " + t.getTitle());
				return;
			}
			parent.notifyPlaying(entry.track);

			synchronized(this) {
				audioPlayer = PlayerFactory.createAudioPlayer(file, t);
				audioPlayer.addListener(parent);

				audioPlayer.addListener(SyncToolBar.instance);
				audioPlayer.setVolume(parent.getVolume());
			}
			audioPlayer.play();

			long timer = 0;
			// Exits when the player is cleared, decoding ends, stopAudio is set or the wait is
			// interrupted.
			while (audioPlayer != null && audioPlayer.isDecoding() && !stopAudio) {
				try {
					synchronized(this) { wait(500); }
				} catch (InterruptedException ie) {
					// stop requested from another thread
					break;
				}
				long now = System.currentTimeMillis();
				if (now > timer) {
					timer = now + 1000;
				}

			}
			// The toolbar's player status is marked done only when no entries remain queued.
			if (parent.size() == 0) {
				SyncToolBar.instance.statusDone(SyncToolBar.StatusTypes.kPlayer);
			}

			if (audioPlayer != null) {
				stopMusic();
			}
			
		} catch (Throwable e) {
			// Any failure flags kPlayError and empties the remaining queue so playback does not
			// continue with later tracks.
			t.setFlag(TrackFlag.kPlayError, true);
			synchronized(parent.trackList) {
				parent.trackList.clear();
			}
			parent.log.error("Error playing track " + t.toString() + " " + e.getMessage());
			parent.notifyNotPlaying(t);
			stopMusic();
		}
	}


	public void setVolume(int p) {
		if (audioPlayer != null) {
			audioPlayer.setVolume(p);
		}
	}
}
