/*
 * Runs a background thread that takes track entries from a FIFO list and hands each to a worker
 * made by a subclass, with at most maxWorkers running at once. Callers add or remove entries,
 * pause or resume, or quit, and each of these wakes the dispatch loop by notifying on trackList.
 * When a worker ends it calls releaseWorker, which frees its slot and raises a copy error, skipped
 * or finished event and then a removal event to every registered QueueListener, including the
 * queue itself. Byte counts from add and remove events, together with a rolling average transfer
 * rate, drive the time-remaining estimate, and disk-space checks can pause the queue.
 */
package ss.queues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.ocpsoft.prettytime.PrettyTime;

import ss.gui.controls.MessageBoxFactory;
import ss.server.NetworkConstants;
import ss.server.NetworkError;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * Manages a queue of tracks which are individually processed by workers.
 */
@SuppressWarnings("serial")
public abstract class TrackQueue extends Thread implements QueueListener,
		SuperSyncConstants, NetworkConstants, SourceListener {

	/**
	 * The list of tracks to be copied to the destination file or directory.
	 */
	protected LinkedList<TrackQueueEntry> trackList = new LinkedList<TrackQueueEntry>();

	/**
	 * Workers may be available to copy simultaneously in the background.
	 */
	protected LinkedList<TrackQueueWorker> workers = new LinkedList<TrackQueueWorker>();

	/**
	 * Setting true will cause the queue to shutdown.
	 */
	volatile boolean quit = false;

	/**
	 * The number of workers running at once. A value of 1 means no
	 * simultaneous workers.
	 */
	int maxWorkers = 1;



	/**
	 * Returned by getLastError; no shown code assigns it.
	 */
	protected String lastError;

	/**
	 * Incremented once per worker released, whether its copy failed, was skipped or finished.
	 */
	protected long tracksProcessed = 0;

	protected String debugStr = "";

	String pauseReason = "";

	/**
	 * The registered list of queue listeners.
	 */
	ArrayList<QueueListener> queueListeners = new ArrayList<QueueListener>();

	/**
	 * A decimal megabyte (10^6 bytes), used to turn the minimum free-space setting into bytes.
	 */
	final long MB = 1000000;

	/**
	 * The amount of disk space left on the destination drive.
	 */
	long diskSpace = 0;

	/**
	 * Every println call is sent to this log.
	 */
	public Log log = Log.getLog("QUEUE");

	/**
	 * Filled by getHighWaterStats: index 0 holds percent remaining and index 1 holds percent done.
	 */
	public double progressStats[] = new double[2];

	/**
	 * The kind of copy we are performing. See TrackCopier.kCopyKinds[]
	 */
	public final int copyKind;

	/**
	 * The largest size of the queue
	 */
	public int highWatermark = 0;

	boolean maxDebug = false;

	/**
	 * Are we pause because the destination disk is full?
	 */
	boolean outOfDiskSpace = false;

	private boolean isPaused = false;

	/**
	 * When tracks are being copied as part of another operation, this string
	 * gets set each time a copy completes.
	 */
	public volatile String lastTask = "";

	public volatile String lastRate = "";

	private int filesCopied = 0;
	private int fileErrors = 0;
	private int consecutiveErrors = 0;
	private int skipped = 0;

	private long bytesCopied = 0;

	/**
	 * Recorded by pauseQueue and left unchanged by resumeQueue, so the three pause-cause checks
	 * below report the last cause until another pause replaces it.
	 */
	NetworkError pauseCause = NetworkError.kUndefined;
	/**
	 * Counts from notifyAdd until notifyRemove. getNextTrack does not call notifyRemove, so an
	 * entry held by a running worker is still counted until releaseWorker.
	 */
	long bytesInQueue = 0;
	int itemsInQueue = 0;

	private double bytesPerSec = 0.0;

	boolean haveRate = false;

	public boolean diskFullPause() {
		if (pauseCause == NetworkError.kDiskFull) {
			return true;
		} else {
			return false;
		}
	}

	public boolean serverPausedQueue() {
		if (pauseCause == NetworkError.kRetryLater) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean uploadsDisabled() {
		if (pauseCause == NetworkError.kUploadsDisabled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Multiplies the averaged rate by the number of running workers. For example, 500,000 bytes/s
	 * with 2 workers gives 1,000,000.
	 */
	public double currentBPS() { // See secondsRemain
		if (bytesPerSec == 0)
			return 0;
		int w = workers.size();
		if (w == 0) {
			return 0;
		}
		return w * bytesPerSec;
	}

	private long msRemaining() {
		return secondsRemain() * 1000;
	}

	/**
	 * # of seconds left
	 * 
	 * @return the estimated number of seconds until the queue is empty
	 */
	public long secondsRemain() { // See currentBPS
		// Each guard returns 0, meaning "no estimate", when there are no bytes, no rate yet, or no
		// workers. Example: 50,000,000 bytes at 1,000,000 bytes/s with 1 worker gives 50 seconds.
		long b = bytesInQueue;
		if (b == 0)
			return 0;
		if (bytesPerSec == 0)
			return 0;
		int w = workers.size();
		if (w == 0) {
			return 0;
		}
		double r = bytesInQueue / (bytesPerSec * w);
		return (long) r;
	}

	PrettyTime prettyTime = new PrettyTime();

	/**
	 * Returns an empty string whenever secondsRemain has no estimate. Otherwise it formats the
	 * duration until now plus the remaining seconds.
	 */
	public String estimatedTimeRemaining() {
		String text = "";
		long secs = secondsRemain();
		if (secs > 0) {
			Date d = new Date(System.currentTimeMillis() + secs * 1000);
			return prettyTime.formatDuration(d);
		}
		return text;
	}

	public synchronized void clearErrors() {
		fileErrors = 0;
	}

	public synchronized void clearSkipped() {
		skipped = 0;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public long getBytesInQueue() {
		return bytesInQueue;
	}

	/**
	 * False only when the list and the worker set are both empty.
	 */
	public boolean canCancel() {
		if (queueSize() <= 0 && workers.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only the first pause records its reason and cause, and a later pause while already paused
	 * returns false. The notify wakes getNextTrack so it sees the new state.
	 */
	public synchronized boolean pauseQueue(String why, NetworkError code) {
		if (!isPaused) {
			isPaused = true;
			pauseReason = why;
			pauseCause = code;
			synchronized (trackList) {
				trackList.notifyAll();
			}
			notifyPauseChanged();
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean pauseQueue(String why) {
		return pauseQueue(why, NetworkError.kUndefined);
	}

	/**
	 * The return value tells whether the state changed, so callers can tell a real resume from a
	 * no-op.
	 */
	public synchronized boolean resumeQueue() {
		if (isPaused) {
			isPaused = false;
			pauseReason = "";
			synchronized (trackList) {
				trackList.notifyAll();
			}
			notifyPauseChanged();
			return true;
		} else {
			return false;
		}
	}

	public boolean isIdle() {
		if (queueSize() == 0 && workers.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Produces text such as "Paused Out of disk space" or "Working 3remain".
	 */
	public synchronized String getStateString() {
		boolean p = isPaused;
		int t = queueSize();
		String out = "";
		if (p) {
			out += "Paused " + pauseReason;
		} else {
			if (workers.size() > 0) {
				out += "Working ";
			}
			out += t + "remain";
		}
		return out;
	}
	
	public String getPauseReason() {
		return isPaused?pauseReason : "";
	}

	/**
	 * pauseQueue returns true only on a real change, so repeated calls while already paused show
	 * the dialog only once.
	 */
	public synchronized void noDiskSpace() {
		outOfDiskSpace = true;
		boolean changed = pauseQueue("Out of disk space", NetworkError.kDiskFull);
		if (changed) {
			MessageBoxFactory
					.showError(
							null,
							"Out of Disk Space",
							"Copy destination disk is full! \n\nThe copy queue has been paused.");
		}
	}

	public synchronized void okDiskSpace() {
		// Resumes only when the pause was caused by a full disk, so a pause made for another
		// reason stays in force.
		if (diskFullPause()) {
			resumeQueue();
		}
		outOfDiskSpace = false;
	}

	private int minMB() {
		return Globals.getInstance().getMinDriveSpace();
	}

	/**
	 * diskSpace is a cached estimate that drops by each copy's length, and the drive is only
	 * checked for real once it falls below the minimum. It starts at 0, so the first call always
	 * checks. After a recovery it is set exactly to the threshold, so any later positive length
	 * triggers another real check.
	 */
	public void checkDiskSpace(File dir, long l) throws IOException {
		diskSpace -= l;
		if (diskSpace < minMB() * MB) {
			checkDiskSpace(dir);
		}
		if (outOfDiskSpace) {
			throw new IOException("Disk drive too full: "
					+ dir.getAbsolutePath());
		}
	}

	private boolean checkDiskSpace(File dir) {
		boolean ok = NuUtils.hasDiskSpaceInDirectory(dir, minMB());
		// Since outOfDiskSpace records the last known state, equality here means the result
		// differs from that state.
		if (ok == outOfDiskSpace) { // its changed!
			if (!ok) { // out of disk space so pause
				noDiskSpace();
			} else {
				diskSpace = minMB() * MB;
				okDiskSpace();
			}
		}
		return ok;
	}

	public TrackQueue(int kind) {
		// The thread name comes from the copy-kind table. The queue registers itself as a listener
		// so that its own copyFinished updates lastTask.
		super(TrackCopier.kCopyKinds[kind] + " Queue");
		copyKind = kind;
		addQueueListener(this);
		SourceManager.instance.addSourceListener(this);
	}

	public String getStats() {
		return "not implemented";
	}

	protected abstract TrackQueueWorker createWorker(TrackQueueEntry tqe);

	/**
	 * Indicates we are done.
	 */
	boolean done = false;

	boolean abort = false;

	/**
	 * Empties the rolling window completely so the next average starts from zero samples.
	 */
	public synchronized void resetBPS() {
		bytesPerSec = 0;
		sum = 0;
		for (int x = 0; x < kNumSamples; x++) {
			bytesPerSecAve[x] = 0;
		}
		haveRate = false;
		aveIndex = 0;
	}
	

	/**
	 * Sends a removal event for each queued entry so the byte and item counters drop. Entries
	 * already held by workers are not touched here.
	 */
	public synchronized Track[] clearList() {
		synchronized (trackList) {
			Track[] t = toTrackArray();
			for (int x = 0; x < t.length; x++) {
				TrackQueueEntry tqe = trackList.get(x);
				// TODO: Should tracks be "checked in"?
				notifyRemove(tqe);
			}
			resetBPS();
			trackList.clear();
			trackList.notifyAll();
			return t;
		}
	}

	/**
	 * Aborts the running workers first, then empties the waiting list and returns the tracks that
	 * were waiting.
	 */
	public synchronized Track[] removeAll() {
		abortCurrentWorker();
		Track[] t = clearList();
		return t;
	}

	private synchronized Track[] toTrackArray() {
		Track[] t = null;
		synchronized (trackList) {
			t = new Track[trackList.size()];
			for (int x = 0; x < t.length; x++) {
				TrackQueueEntry tqe = trackList.get(x);
				t[x] = tqe.track;
			}
			return t;
		}
	}

	/**
	 * Called when a worker ends. Removing it frees a slot, and the notify lets getNextTrack
	 * dispatch the next entry. After that, exactly one of the error, skip or finish events is
	 * raised, followed by the removal event that updates the counters.
	 */
	public void releaseWorker(TrackQueueWorker w) {
		boolean fail = false;
		synchronized (workers) {
			fail = !workers.remove(w);
		}
		synchronized (trackList) {
			trackList.notifyAll();
		}
		if (fail) {
			DebugLog.report("releaseWorker failed:");
		}
		tracksProcessed++;
		// TODO: Review if still works with multiple workers
		if (w.entry.isError()) {
			notifyCopyError(w.entry);
		} else if (w.entry.isSkipped()) {
			notifyCopySkpped(w.entry);
		} else {
			notifyCopyFinished(w.entry);
		}
		notifyRemove(w.entry);
		// The track refresh is skipped while shutting down.
		if (!quit) {
			// Make sure copy flags get refreshed in GUI
			TrackManager.instance.trackChanged(w.entry.track);
		}
	}

	/**
	 * Ignores the id and clears the whole queue, just like sourceClosing(Source).
	 */
	public synchronized Track[] sourceClosing(int id) {
		return removeAll();
	}

	/**
	 * The worker can either complete its operation or be aborted when removed
	 * from the list.
	 */
	protected boolean processTrack(TrackQueueEntry tqe) {
		// The worker is created and registered under locks before it starts, so releaseWorker can
		// always find it in the list.
		TrackQueueWorker worker;
		synchronized (this) {
			worker = createWorker(tqe);
			synchronized (workers) {
				workers.add(worker);
			}

		}
		tqe.startWorking();
		notifyStartCopy(tqe);
		worker.start();
		return true;
	}

	/**
	 * Only signals each worker. They leave the list later, through releaseWorker.
	 */
	public synchronized boolean abortCurrentWorker() {
		boolean found = false;
		synchronized (workers) {
			for (int x = 0; x < workers.size(); x++) {
				TrackQueueWorker w = workers.get(x);
				w.abort();
				found = true;
			}
			return found;
		}
	}

	/**
	 * Loops until quit, or until getNextTrack returns null. The done flag is set once processTrack
	 * returns true, and again in finally on any exit; quit() polls it.
	 */
	public void run() {
		done = false;
		TrackQueueEntry tqe;
		try {
			while (!quit) {
				tqe = getNextTrack();
				if (tqe == null) {
					// then quit
					return;
				} else {
					boolean stop = processTrack(tqe);
					synchronized (this) {
						if (stop) {
							done = true;
						}
					}
				}
			}
		} catch (Throwable t) {
			log.report(t);
		} finally {
			done = true;
		}
	}

	public void listChanged() {
		synchronized (trackList) {
			trackList.notifyAll();
		}
	}

	/**
	 * Returns a snapshot array, so callers can walk it without holding the list lock.
	 */
	public synchronized TrackQueueEntry[] getTrackQueueContents() {
		synchronized (trackList) {
			TrackQueueEntry[] t = new TrackQueueEntry[trackList.size()];
			trackList.toArray(t);
			return t;
		}
	}

	/**
	 * Returns the entries that running workers are handling, in worker-list order.
	 */
	public synchronized TrackQueueEntry[] getWorkerEntries() {
		synchronized (workers) {
			TrackQueueEntry[] t = new TrackQueueEntry[workers.size()];
			for (int x = 0; x < t.length; x++) {
				TrackQueueWorker tqw = workers.get(x);
				if (tqw == null) {
					DebugLog.report("Error with " + toString()
							+ " on workers get(x)");
				}
				t[x] = tqw.entry;
			}
			return t;
		}
	}

	public boolean canAddTrack(Track t) {
		return true;
	}

	/**
	 * canAddTrack lets subclasses reject a track. highWatermark becomes the size just after this
	 * add, so the current size cannot exceed it until the next add.
	 */
	public synchronized boolean add(Track item, String dest) {
		synchronized (trackList) {
			if (!canAddTrack(item)) {
				return false;
			}
			TrackQueueEntry tqe = newTrackQueueEntry(item, dest);
			tqe.setMessage("Added");
			trackList.add(tqe);
			highWatermark = size();
			trackList.notifyAll();
			notifyAdd(tqe);
			return true;
		}
	}

	/**
	 * Reports whether anything is waiting and wakes the dispatch loop either way.
	 */
	public boolean next() {
		boolean more;
		synchronized (trackList) {
			more = (trackList.size() > 0);
			trackList.notifyAll();
		}
		return more;
	}

	public TrackQueueEntry newTrackQueueEntry(Track t, String destPath) {
		if (destPath.length() > 0) {
		}
		return new TrackQueueEntry(t, destPath, this);
	}

	public boolean add(Track t) {
		return add(t, "");
	}

	public synchronized void add(Track[] t) {
		add(t, -1);
	}

	/**
	 * A max of -1 means no limit. Only accepted tracks count toward max, so with max 2 the loop
	 * stops after the second accepted track, however many were rejected before it.
	 */
	public synchronized void add(Track[] t, int max) {
		int count = 0;
		boolean added = false;
		for (int x = 0; x < t.length; x++) {
			if (add(t[x])) {
				added = true;
				count++;
				if (max > -1 && count >= max) {
					break;
				}
			}
		}
		if (added) {
			synchronized (trackList) {
				trackList.notifyAll();
			}
		}
	}



	public String queueKind() {
		return TrackCopier.kCopyKinds[copyKind];
	}

	public void println(Object o) {
		log.println(o);
	}



	/**
	 * Compares with equals and only looks at entries still waiting in the list.
	 */
	protected synchronized TrackQueueEntry findTrack(Track t) {
		synchronized (trackList) {
			Iterator<TrackQueueEntry> e = trackList.iterator();
			while (e.hasNext()) {
				TrackQueueEntry tqe = e.next();
				if (tqe.track.equals(t)) {
					return tqe;
				}
			}
			return null;
		}
	}

	/**
	 * Falls back to running workers by UID. For an entry held by a worker, remove(tqe) aborts that
	 * worker but returns false, because the entry is no longer in trackList.
	 */
	public synchronized boolean remove(Track item) {
		synchronized (trackList) {
			TrackQueueEntry tqe = findTrack(item);
			if (tqe == null)
				tqe = findWorkerByTrackID(item.getUID());
			if (tqe != null) {
				return remove(tqe);
			} else {
				return false;
			}
		}
	}

	/**
	 * Matches by identity of the entry, not by track.
	 */
	public TrackQueueWorker findWorker(TrackQueueEntry tqe) {
		synchronized (trackList) {
			for (int x = 0; x < workers.size(); x++) {
				TrackQueueWorker w = workers.get(x);
				if (w.entry == tqe) {
					return w;
				}
			}
			return null;
		}
	}

	/**
	 * Aborts any worker for the entry before removing the entry from the waiting list.
	 */
	public synchronized boolean remove(TrackQueueEntry tqe) {
		TrackQueueWorker w = findWorker(tqe);
		if (w != null) {
			w.abort();
		}
		synchronized (trackList) {
			if (trackList.contains(tqe)) {
				trackList.remove(tqe);
				trackList.notifyAll();
				notifyRemove(tqe);
				return true;
			} else {
				return false;
			}
		}
	}

	public int queueSize() {
		return trackList.size();
	}

	public int numWorkers() {
		return workers.size();
	}

	/**
	 * Blocks while paused, while the list is empty, or while every worker slot is busy. It wakes
	 * on any notify or after one second. A null result tells run to stop.
	 */
	protected TrackQueueEntry getNextTrack() {
		synchronized (trackList) {
			while (!quit
					&& (isPaused || trackList.size() == 0 || workers.size() >= maxWorkers)) {
				try {
					trackList.wait(1000); // why wait only 1 second instead of
											// forever?
				} catch (InterruptedException e) {
					log.report(e, "waitForTrack InterruptedException");
				}
			}
			if (quit)
				return null;
			TrackQueueEntry t = trackList.removeFirst();
			trackList.notifyAll();
			return t;
		}
	}

	public int size() {
		return trackList.size();
	}

	/**
	 * Wakes the dispatch loop, then blocks the caller in 100 ms steps until run sets done. Any
	 * listener still registered at this point is logged.
	 */
	public void quit() {
		quit = true;
		removeQueueListener(this);
		// Detect if anyone is paying attention after cleanup
		synchronized (queueListeners) {
			for (QueueListener q : queueListeners) {
				println("Queue Listener still alive..." + q + " "
						+ q.getClass().getName());
			}
		}
		synchronized (trackList) {
			trackList.notifyAll();
		}
		try {
			while (!done)
				Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the progressStats array with the percent remaining and percent done
	 * where the high watermark is the base for 100 percent.
	 * 
	 * @return the high watermark of the queue.
	 */
	public int getHighWaterStats() {
		// Example: mark 10 and size 3 give 0.7, which becomes 700 and then 70 after integer
		// division by 10, so the stats are 30 remaining and 70 done. An empty queue reports 0 for
		// both.
		int mark = highWatermark;
		int size = size();
		if (size > 0) {
			double percent = 1.0 - (double) size / mark;
			// 0.678 -> 678.0 -> 678 -> 67.8
			percent *= 1000;
			percent = (int) percent / 10;
			progressStats[0] = 100 - percent;
			progressStats[1] = percent;
		} else {
			progressStats[0] = 0;
			progressStats[1] = 0;
		}
		return mark;
	}

	public long getBytesCopied() {
		return bytesCopied;
	}



	public int getFileErrors() {
		return fileErrors;
	}

	public int getFilesCopied() {
		return filesCopied;
	}

	public String getLastError() {
		return lastError;
	}

	public int getSkipped() {
		return skipped;
	}

	// QueueListener

	public void itemAdded(TrackQueueEntry e) {
	}

	public void itemRemoved(TrackQueueEntry e) {
	}

	public void pauseChanged(TrackQueue tq) {
	}

	public void startCopy(TrackQueueEntry tqe) {
	}

	public void copySkipped(TrackQueueEntry tqe) {
	}

	/**
	 * Events arrive from every queue this object listens to, so only entries of this queue's kind
	 * update lastTask.
	 */
	public void copyFinished(TrackQueueEntry tqe) {
		if (tqe.kind == copyKind) {
			lastTask = tqe.getMessage();
		}
	}

	public void copyError(TrackQueueEntry tqe) {
	}

	/*
	 * Progress reports arrive from all queues; this queue does not act on them.
	 */
	public void copyProgress(TrackQueueEntry tqe, long bytesTransfered,
			long intervalBytes, long intervalTime, long totalTime, String rate,
			double percent, String msg) {
		if (tqe.kind == copyKind) {
		}
	}

	public synchronized void addQueueListener(QueueListener q) {
		synchronized (queueListeners) {
			queueListeners.add(q);
		}
	}

	public synchronized void removeQueueListener(QueueListener q) {
		synchronized (queueListeners) {
			queueListeners.remove(q);
		}
	}

	protected synchronized void notifyPauseChanged() {
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.pauseChanged(this);
		}
	}

	/**
	 * Adds the track size to the byte count used by secondsRemain.
	 */
	protected synchronized void notifyAdd(TrackQueueEntry tqe) {
		bytesInQueue += tqe.track.getSize();
		itemsInQueue++;
		synchronized (queueListeners) {
			Iterator<QueueListener> e = queueListeners.iterator();
			while (e.hasNext()) {
				QueueListener l = e.next();
				l.itemAdded(tqe);
			}
		}
	}

	protected synchronized void notifyRemove(TrackQueueEntry tqe) {
		bytesInQueue -= tqe.track.getSize();
		itemsInQueue--;
		// Once no items are counted, the byte total is forced to zero, so any leftover difference
		// between added and removed sizes is dropped.
		if (itemsInQueue == 0) {
			bytesInQueue = 0;
		}
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.itemRemoved(tqe);
		}
	}

	/**
	 * Searches only running workers, comparing track UIDs.
	 */
	public synchronized TrackQueueEntry findWorkerByTrackID(int id) {
		synchronized (workers) {
			for (int x = 0; x < workers.size(); x++) {
				TrackQueueWorker w = workers.get(x);
				if (w.entry.track.getUID() == id) {
					return w.entry;
				}
			}
			return null;
		}
	}

	/**
	 * The rate is the average of the last 20 samples, kept in a circular buffer with a running
	 * sum.
	 */
	static final int kNumSamples = 20;
	private double bytesPerSecAve[] = new double[kNumSamples];
	int aveIndex = 0;
	private double sum = 0.0;

	/**
	 * Always divides by 20, even before 20 samples exist. For example, a single 2,000,000 bytes/s
	 * sample yields 100,000 until the buffer fills.
	 */
	private double calcBytesPerSec(double bps) {
		sum -= bytesPerSecAve[aveIndex];
		sum += bps;
		bytesPerSecAve[aveIndex++] = bps;
		aveIndex %= 20;
		bytesPerSec = sum / 20.0;
		return bytesPerSec;
	}

	/**
	 * Called by the worker to report copy progress.
	 */
	public synchronized void notifyCopyProgress(final TrackQueueEntry tqe,
			final long bytesTransfered, final long intervalBytes,
			final long intervalTime, final long totalTime, final String rate,
			final double percent, final String msg) {
		// Updates the rate only while haveRate is false and the entry does not ignore rate.
		// Example: 3,000,000 bytes after 1500 ms gives a 2,000,000 bytes/s sample.
		if (!haveRate && !tqe.ignoreRate) { // rate hasn't been set by track
											// entry yet
			if (totalTime > 0) {
				double bps = bytesTransfered / (totalTime / 1000.0);
				calcBytesPerSec(bps);
			}
		}
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.copyProgress(tqe, bytesTransfered, intervalBytes, intervalTime,
					totalTime, rate, percent, msg);
		}
	}

	/**
	 * A debug report is logged if the entry was not marked as working before this event.
	 */
	private synchronized void notifyStartCopy(TrackQueueEntry tqe) {
		if (!tqe.working) {
			DebugLog.report("nSC");
		}
		tqe.message = "Starting copy...";
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.startCopy(tqe);
		}

	}

	/**
	 * Increments the skipped count returned by getSkipped and marks the track as copy-skipped.
	 */
	private synchronized void notifyCopySkpped(TrackQueueEntry tqe) {
		skipped++;
		tqe.track.setFlag(TrackFlag.kCopySkipped, true);
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.copySkipped(tqe);
		}
	}

	/**
	 * Counts the whole track size as copied. Example: 4,000,000 bytes in 2000 ms gives a 2,000,000
	 * bytes/s sample, which is also stored as the entry's rate text when the entry has none.
	 */
	private synchronized void notifyCopyFinished(TrackQueueEntry tqe) {
		tqe.done();
		long len = tqe.track.getSize();
		tqe.bytesProcessed = len;
		bytesCopied += len;
		filesCopied++;

		// TODO: Use current interval rate (per second)
		if (!tqe.ignoreRate && len > 0 && tqe.processTime > 0) {
			double nbps = (double) len / (tqe.processTime / 1000.0);
			calcBytesPerSec(nbps);
			// Use the average rate when the entry has none of its own
			if (nbps!=0 && (tqe.rate==null || tqe.rate.length()==0)) {
				tqe.rate = TrackCopier.bytesPerSecondString((long) nbps);
			}

		}

		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.copyFinished(tqe);
		}

	}

	/**
	 * Increments both error counts, flags the track through TrackManager, and marks the entry as
	 * done with an error.
	 */
	private synchronized void notifyCopyError(TrackQueueEntry tqe) {
		fileErrors++;
		consecutiveErrors++;
		TrackManager.instance.setFlag(tqe.track, TrackFlag.kCopyError, true);
		tqe.done();
		tqe.error = true;
		Iterator<QueueListener> e = queueListeners.iterator();
		while (e.hasNext()) {
			QueueListener l = e.next();
			l.copyError(tqe);
		}
	}

	public void sourceOpened(Source s) {
	}

	public void sourceOpening(Source s) {
	}

	public void sourceClosing(Source s) {
		removeAll();
	}

	public void sourceClosed(Source s) {
	}

	
	/**
	 * An error increases the run of consecutive errors and a success resets it to zero. A skipped
	 * entry leaves it unchanged.
	 */
	public void entryDone(TrackQueueEntry trackQueueEntry) {
		if (trackQueueEntry.isError()) {
			consecutiveErrors++;
		} else if (!trackQueueEntry.isSkipped()) {
			consecutiveErrors = 0;
		}
	}
}
