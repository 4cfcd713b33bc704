package ss.queues;

import java.io.File;
import java.io.IOException;

import ss.supersync.SuperSync;

/**
 * Processes one entry of a TrackQueue in its own thread. TrackQueue creates the
 * worker, starts it and is told by releaseWorker when the entry is finished.
 */
public abstract class TrackQueueWorker extends Thread {

	/** the queue the entry came from */
	public final TrackQueue queue;

	/** the entry this worker processes */
	public final TrackQueueEntry entry;

	/** true once the worker loop has ended */
	protected volatile boolean done = false;

	protected volatile boolean aborted = false;

	public TrackQueueWorker(TrackQueue q, TrackQueueEntry tqe, String name) {
		super(name);
		queue = q;
		entry = tqe;
		setDaemon(true);
	}

	/**
	 * Process the entry.
	 * @return true to process it again
	 */
	public abstract boolean process(TrackQueueEntry tqe);

	public void run() {
		try {
			while (!aborted && !queue.quit && process(entry))
				;
		} catch (Throwable t) {
			queue.log.report(t, "Worker " + getName() + " " + entry.track);
			if (!entry.isDone())
				entry.setError(getName(), t);
		} finally {
			done = true;
			entry.done();
			queue.releaseWorker(this);
		}
	}

	/**
	 * Stop working on the entry.
	 */
	public void abort() {
		aborted = true;
		stopDL();
		if (!entry.isDone())
			entry.setSkipped("Stopped");
	}

	/**
	 * Stop a transfer of the entry's track that is running.
	 */
	public void stopDL() {
		SuperSync.instance.trackCopier.stopTransfer(entry.track, entry.kind);
	}

	/**
	 * @param allowTemp true to fetch a track that has no file on this computer into a temporary file
	 * @return the file of the track, or null
	 */
	protected File getTrackFile(TrackQueueEntry tqe, boolean allowTemp) throws IOException {
		File f = tqe.track.getFileExists();
		if (f != null || !allowTemp)
			return f;
		return SuperSync.instance.trackCopier.copyToTemp(tqe);
	}

	/**
	 * Copy the track of tqe from its source into destFile.
	 * @param async true to copy in a thread of its own and return at once
	 */
	protected void downloadAsync(final TrackQueueEntry tqe, final File destFile, boolean async) throws IOException {
		if (!async) {
			SuperSync.instance.trackCopier.copyTrack(tqe, destFile);
			return;
		}
		new Thread("Download " + tqe.track) {
			public void run() {
				try {
					SuperSync.instance.trackCopier.copyTrack(tqe, destFile);
				} catch (Throwable t) {
					queue.log.report(t, "Download " + tqe.track);
					if (!tqe.isDone())
						tqe.setError("Download", t);
				}
			}
		}.start();
	}
}
