/*
 * Runs as a background queue thread that passes track, playlist and other requests on to iTunes
 * through an ITunesAccessor, chosen for the platform when the object is built. Tracks reported as
 * added through the TrackListener callback go to the inherited add/delete batching, and doit
 * receives those batches as arrays. Other requests go into actionQueue, or playlistQueue for
 * playlists, and notice() is called. Each pass of none() then handles playlists first, then queued
 * actions, then artwork. Blocking callers wait in queueActionBlock on each action's notice object
 * until processUpdates marks it done, and volatile flags let isIdle and idleString report work in
 * progress from other threads.
 */
package ss.itunes;

import java.io.File;
import java.util.ArrayList;

import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.itunes.mac.ITunesAccessorMac;
import ss.itunes.win.ITunesAccessorWin;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.playlists.SSPlaylist;
import ss.queues.AddDeleteQueue;
import ss.queues.ClearPlaylistAction;
import ss.queues.MoveToPlaylist;
import ss.queues.QueueAction;
import ss.queues.QueueActionable;
import ss.queues.QueueSet;
import ss.sources.ITunesSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.tracks.TrackUtil;
import ss.util.log.DebugLog;

/**
 * Updates iTunes's library using a queue. Functions primarily to queue track
 * additions that happen in an interval, and get all the additions as one burst
 * at the end of the interval. Also delete tracks. Playlists are queued as
 * well.
 */
public class ITunesActionQueue extends AddDeleteQueue implements
		TrackListener {

	/**
	 * Set once in the constructor, to the Mac or Windows implementation; getUpdater returns it.
	 */
	private final ITunesAccessor itunesAccessor;

	/**
	 * Playlists waiting to be sent; every read and write of its contents in this class, except the
	 * size checks, happens while holding its lock, and addPlaylist keeps out duplicates.
	 */
	protected QueueSet playlistQueue = new QueueSet();
	/**
	 * QueueActionable items taken in one batch by processUpdates and run in queue order.
	 */
	protected QueueSet actionQueue = new QueueSet();

	/**
	 * Volatile because they are set while work runs and read by isIdle and idleString, which may
	 * be called from other threads.
	 */
	volatile boolean updatingArtwork = false;
	volatile boolean updatingPlaylists = false;
	volatile boolean processingUpdates = false;
	volatile boolean updateArtwork = false;
	volatile boolean needUpdater = false;
	volatile boolean needXMLUpdate = false;

	/**
	 * Set by the constructor; the assert rejects a second construction only when assertions are
	 * enabled.
	 */
	public static ITunesActionQueue instance;

	/**
	 * Reflection picks the accessor class, which is why InstantiationException and
	 * IllegalAccessException are declared; the listener is registered before the accessor exists,
	 * and tracksChanged only queues tracks.
	 */
	public ITunesActionQueue() throws InstantiationException,
			IllegalAccessException {
		super("iTunes Updater");

		assert instance == null;

		oneAtATime = false;

		instance = this;

		TrackManager.instance.addTrackListener(this);

		minBlockSeconds = 5;

		Class c = null;
		if (Platform.isMac())
			c = ITunesAccessorMac.class;
		else
			c = ITunesAccessorWin.class;
		itunesAccessor = (ITunesAccessor) c.newInstance();
	}

	public void quit() {
		// Unregister first so no new additions arrive while the superclass shuts the queue down.
		TrackManager.instance.removeTrackListener(this);

		super.quit();
	}

	public void exitRun() {
		// getUpdater prints a warning when this runs on any thread other than this queue thread.
		if (getUpdater() != null)
			getUpdater().quit();
	}

	/**
	 * okToRescanITunesXML compares the current time against ok2rescantime; errorCount is appended
	 * by getStatus when above zero.
	 */
	long ok2rescantime = 0;
	long lastTimeUsed = 0;
	int errorCount = 0;

	/**
	 * True only when the queue is not paused, isIdle holds, and the current time has passed
	 * ok2rescantime.
	 */
	public boolean okToRescanITunesXML() {
		if (isPaused())
			return false;
		if (!isIdle())
			return false;

		long now = System.currentTimeMillis();
		if (now > ok2rescantime)
			return true;
		return false;
	}

	/**
	 * Checks the iTunes connection on the queue thread. setDone runs from processUpdates's finally
	 * block, so any error dialog is shown there. Button 0 continues without a connection. Button 1
	 * quits iTunes, waits 5 seconds and queues a new InitAction through checkAsync, so the check
	 * repeats until it succeeds or the user picks Continue.
	 */
	private class InitAction extends QueueAction {
		public void setDone() {
			super.setDone();

			if (getError() != null) {
				boolean oneRetry = false;
				Throwable e = getError();
				DebugLog.report(e);
				String[] rawButtons = { "Continue", "Retry" };
				String msg = e.getMessage();

				String text = "Please click 'Retry' to restart iTunes.\n\n"
						+ "You can continue without fixing this error, "
						+ "but many SuperSync features may be disabled.\n\n" + "Error:" + msg;
				
				int c = MessageBoxFactory.showGeneral(null,
						4, "iTunes Communication Error", text,
						rawButtons, 0, null);
				switch (c) {
				case 0:
					// continue
					break;

				case 1:
					// retry
					try {
						// A failure to quit or an interrupted sleep is only printed; the retry is
						// queued either way.
						ITunesUtil.quitITunes();
						Thread.sleep(5000);
					} catch (Throwable th) {
						th.printStackTrace();
					}
					checkAsync();
					break;

				default:
					assert false;
				}
			}
		}

		public void executeQueueTask() throws Exception {
			itunesAccessor.checkITunes();
		}
	}

	class TestAction extends QueueAction {
		public void executeQueueTask() throws Exception {
			itunesAccessor.getTracks(playlist);
		}
	}

	public void testTracks(Track[] t) {
		getUpdater().testTracks(t);
	}

	/**
	 * Queued without waiting; any error is only recorded on the record and reported.
	 */
	public void updateMetaData(TrackUpdateRecord update) {
		queueActionAsync(update);
	}

	/**
	 * Returns true for each reason to leave a track out: no iTunes source, not local, already has
	 * a persistent ID as a field or as metadata, a kind iTunes does not support, unknown file
	 * existence (null), outside the library, or not found. Only a local, supported track with
	 * known file status and no ID gives false.
	 */
	protected boolean filterAddTrack(Track t) {
		if (Source.getITunesSource() == null)
			return true;

		if (!t.isLocal())
			return true;

		if (t.hasPersistentID())
			return true;

		if (t.hasMeta(TrackElement.kPersistentID))
			return true;

		if (!t.getKind().iTunesSupport()) {
			return true;
		}

		if (t.getFileExists() == null)
			return true;

		if (t.getFlag(TrackFlag.kOutsideLibrary))
			return true;
		if (t.getFlag(TrackFlag.kNotFound))
			return true;

		return false;
	}

	/**
	 * Gives false only for a local track flagged for removal that has a persistent ID, since
	 * iTunes can only delete what it can identify; that case is logged.
	 */
	protected boolean filterRemoveTrack(Track t) {
		if (Source.getITunesSource() == null)
			return true;

		if (!t.isLocal())
			return true;

		if (t.getFlag(TrackFlag.kMarkForRemoval) && t.isLocal()) {
			if (!t.hasPersistentID())
				return true;
			System.err.println("ITAD: remove " + t.mediumTitle() + " pid="
					+ t.getPersistentID() + " NF="
					+ t.getFlag(TrackFlag.kNotFound));
			return false;
		}
		return true;
	}

	/**
	 * With assertions enabled, reaching either per-track hook fails the assert; otherwise it
	 * returns false.
	 */
	protected boolean processAdd(Track t) throws InterruptedException {
		assert false;
		return false;
	}

	protected boolean processDelete(Track t) throws InterruptedException {
		assert false;
		return false;
	}

	/**
	 * Receives the batched arrays. Deletes run before adds, inside one startTask/endTask bracket.
	 * active() is checked again before each step, so quitting or the source turning read-only
	 * skips what is left. Exceptions are printed, not thrown, and the result is the quit flag.
	 */
	public boolean doit(Track[] deleteTracks, Track[] newTracks) {

		try {
			ITunesAccessor u = getUpdater();
			u.startTask();

			if (active() && deleteTracks.length > 0) {
				u.deleteTracks(TrackUtil.toCollection(deleteTracks));
			}
			if (active() && newTracks.length > 0) {
				getUpdater().addTracks(TrackUtil.toCollection(newTracks));
			}

			u.endTask();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return quit;
	}

	public String getStatus() {
		String s = super.getStatus();
		if (errorCount > 0)
			s += " update errs: " + errorCount;
		return s;
	}

	/**
	 * Drains the whole queue into an array while holding its lock and sets updatingPlaylists in
	 * the same block. Each playlist is matched to an existing one of the same name in its source,
	 * which updatePlaylist then replaces. Success goes to playlistTransferred and a failure to
	 * playlistNotTransferred, so one bad playlist does not stop the rest. Playlists left when quit
	 * is set were already taken off the queue.
	 */
	private void processPlaylists() {
		Playlist[] playlists = null;
		synchronized (playlistQueue) {
			if (playlistQueue.size() > 0) {
				playlists = new Playlist[playlistQueue.size()];
				playlistQueue.unqueueToArray(playlists);
				updatingPlaylists = true;
			}
		}

		if (playlists != null) {
			try {
				ITunesAccessor.getInstance().startTask();

				for (int x = 0; x < playlists.length && !quit; x++) {
					try {
						Playlist replace = PlaylistManager.instance
								.findByName(playlists[x].source, playlists[x]);
						String msg = "iTunes updater: Processing playlist "
								+ playlists[x].source;

						if (replace != null)
							msg += " replacing playlist " + replace;

						println(msg);

						Playlist p = getUpdater().updatePlaylist(playlists[x],
								replace);

						if (p != null)
							PlaylistManager.instance.playlistTransferred(p,
									replace);
					} catch (Exception e) {
						DebugLog.report(e, "Error adding playlist "
								+ playlists[x].getName() + " to iTunes");
						PlaylistManager.instance.playlistNotTransferred(
								playlists[x], e);

					}
				}
			} catch (Throwable t) {
				DebugLog.report(t, "Error updating iTunes playlist(s)");
			} finally {
				ITunesAccessor.getInstance().endTask();
			}
			updatingPlaylists = false;
		}
	}

	/**
	 * processingUpdates counts as pending work even after actionQueue has been emptied by
	 * dequeueAll.
	 */
	public boolean hasUpdates() {
		if (!processingUpdates && actionQueue.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Idle needs the superclass to be idle, both queues empty, and every activity flag false.
	 */
	public boolean isIdle() {
		if (!super.isIdle())
			return false;
		if (hasUpdates())
			return false;
		if (playlistQueue.size() > 0)
			return false;

		if (processingUpdates)
			return false;

		if (updatingPlaylists)
			return false;

		if (updatingArtwork)
			return false;

		if (needXMLUpdate)
			return false;

		return true;
	}

	/**
	 * Builds a short status text from queue sizes and flags. For example, 3 queued adds and
	 * nothing else gives "adding 3 ". A playlist update in progress with an empty queue shows as
	 * 1, giving "updating 1 playlist(s) ".
	 */
	public String idleString() {
		String out = "";

		int addCount = addQueueSize();
		int delCount = removeQueueSize();
		int upCount = actionQueue.size();
		int plCount = playlistQueue.size();

		if (isAdding() || addCount > 0) {
			out += "adding ";

			if (addCount > 0)
				out += addCount + " ";
		}

		if (isDeleting() || delCount > 0) {
			out += "removing ";

			if (delCount > 0)
				out += delCount + " ";
		}

		if (processingUpdates || upCount > 0) {
			out += "updating ";
			if (upCount > 0)
				out += upCount + " track(s) ";
		}

		if (updatingPlaylists || plCount > 0) {
			if (plCount == 0)
				plCount = 1;
			out += "updating " + plCount + " playlist(s) ";
		}

		if (updatingArtwork)
			out += "updating artwork ";

		if (needXMLUpdate)
			out += "updating iTunes xml ";

		return out;
	}

	/**
	 * Takes every queued action at once and runs each inside its own startTask/endTask bracket. A
	 * failure is stored with setError rather than thrown. The finally block marks the action done
	 * and notifies its notice object, which wakes a waiting queueActionBlock before its 500 ms
	 * timeout. The loop stops when quit is set.
	 */
	private void processUpdates() {
		Object[] updateList = actionQueue.dequeueAll();
		if (updateList.length > 0) {
			processingUpdates = true;
			println("Processing " + (updateList.length) + " iTunes actions..");
			for (int x = 0; x < updateList.length && !quit; x++) {
				QueueActionable action = (QueueActionable) updateList[x];
				try {
					ITunesAccessor.getInstance().startTask();
					action.executeQueueTask();
					ITunesAccessor.getInstance().endTask();
				} catch (Throwable e) {
					action.setError(e);
					DebugLog.report(e, "Error with iTunes: " + updateList[x]);
					e.printStackTrace();
				}

				finally {
					action.setDone();
					Object t = action.getNoticeObject();
					if (t != null) {
						synchronized (t) {
							t.notifyAll();
						}
					}
				}
			}

			processingUpdates = false;
		}
	}

	public void runStart() {
		try {
			// A failed one-time setup is ignored here; later actions will meet the same accessor
			// state.
			itunesAccessor.initOnce();
		} catch (Throwable t) {
		}
	}

	/**
	 * Each pass does nothing while paused; otherwise playlists are handled before queued actions,
	 * and artwork comes last.
	 */
	public void none() {
		if (!isPaused()) {
			if (playlistQueue.size() > 0)
				processPlaylists();
			if (actionQueue.size() > 0)
				processUpdates();

			if (updateArtwork)
				updateArtwork();
		}
	}

	/**
	 * Asks the accessor for artwork of every track in the iTunes source, writing into the temp
	 * directory. Any failure ends the loop silently, and updatingArtwork is cleared afterwards in
	 * every case.
	 */
	private void updateArtwork() {
		updatingArtwork = true;
		try {
			ITunesSource itunes = Source.getITunesSource();
			if (itunes != null) {
				File artDir = Globals.getTempDir();
				Track[] t = itunes.getAllTracks();
				for (int x = 0; x < t.length; x++) {
					getUpdater().getTrackArtwork(t[x], artDir);
				}
			}
		} catch (Throwable t) {
		}
		updatingArtwork = false;
	}

	/**
	 * Only additions are passed on; removed and modified tracks are ignored here.
	 */
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
		if (added.length > 0)
			addTracks(added);
	}

	/**
	 * False when there is no iTunes source, the queue is quitting, or the source is read-only;
	 * addTracks, addPlaylist and doit check it.
	 */
	private boolean active() {
		ITunesSource i = Source.getITunesSource();
		if (i == null)
			return false;
		if (quit)
			return false;
		if (i.isReadOnly())
			return false;
		return true;
	}

	public boolean addTracks(Track[] list) {
		if (!active())
			return false;

		boolean result = super.addTracks(list);
		if (result) {
			println("track(s) added for itunes add...");
		}
		return result;
	}

	/**
	 * Duplicates are detected with contains, so a playlist already queued is not queued twice and
	 * false is returned.
	 */
	public boolean addPlaylist(Playlist p) {
		if (!active())
			return false;
		synchronized (playlistQueue) {
			if (!playlistQueue.contains(p)) {
				playlistQueue.queue(p);
				println("addPlaylist to itunes add queue:" + p + " ql="
						+ playlistQueue.size());
				return true;
			}

			println("Duplicate playlist add:" + p);
			return false;
		}
	}

	/**
	 * Waits for the iTunes deletion, and the local playlist is removed only if that wait ends
	 * without an exception.
	 */
	public void deletePlaylist(Playlist p, IProgress progress) throws Exception {
		queueActionBlock(new ITunesQueueAction(ITunesQueueActions.kDelete, p),
				progress);
		PlaylistManager.instance.deletePlaylist(p);
	}

	public String getXMLPath(IProgress progress) throws Exception {
		ITunesQueueAction a = new ITunesQueueAction(ITunesQueueActions.kGetXML);
		// Blocks until the action has run, so the result string is filled in by then.
		queueActionBlock(a, progress);
		// full path of xml file
		return a.getResultString();
	}

	public void forceXMLUpdate(IProgress progress) throws Exception {
		ITunesQueueAction a = new ITunesQueueAction(
				ITunesQueueActions.kUpdateXML);
		queueActionBlock(a, progress);
	}

	/**
	 * No progress object, so this wait cannot be canceled.
	 */
	public String getPath(Track t) throws Exception {
		ITunesQueueAction a = new ITunesQueueAction(
				ITunesQueueActions.kGetPath, t);
		queueActionBlock(a, null);
		return a.getResultString();
	}

	private ITunesAccessor getUpdater() {
		if (!Thread.currentThread().equals(this))
			System.err.println("ITunesRescan getUpdater in wrong thread.");
		return itunesAccessor;
	}

	public void runCheckMetaDataTest(Track track) throws Exception {
	}

	public void updateTrackBlock(TrackUpdateRecord update, IProgress task)
			throws Exception {
		queueActionBlock(update, task);
	}

	public void updateChangedTrack(Track t, IProgress progress)
			throws Exception {
		queueActionBlock(new ITunesQueueAction(
				ITunesQueueActions.kUpdateChangedTrack, t), progress);
	}

	public void trackSyncChanged(Track t1, Track t2, boolean synced) {
	};

	public void removeFromITunes(ArrayList<Track> list, IProgress task)
			throws Exception {
		queueActionBlock(new ITunesQueueAction(ITunesQueueActions.kDelete, list), task);
	}

	class PlayInITunes extends QueueAction {
		PlayInITunes(Track t) {
			track = t;
		}

		public void executeQueueTask() throws Exception {
			ITunesAccessor.getInstance().playTrack(track);
		}
	}
	
	/**
	 * Attaches the progress, queues the action, wakes the thread, then waits in 500 ms slices
	 * until the action is done. Cancellation is checked on each wake and throws. The action has
	 * already been queued and may still run. getNoticeObject must not be null, because
	 * synchronizing on null throws NullPointerException. A stored Exception is rethrown as it is,
	 * and any other Throwable is wrapped.
	 */
	public QueueActionable queueActionBlock(QueueActionable a, IProgress task) throws Exception {
		if (task != null)
			a.setTask(task);

		actionQueue.queue(a);
		notice();

		while (!a.isDone()) {
			if (task != null) {
				if (task.canceled()) {
					throw new Exception("User canceled");
				}
			}

			Object w = a.getNoticeObject();
			synchronized (w) {
				w.wait(500);
			}
		}
		if (a.getError() != null)
			if (a.getError() instanceof Exception)
				throw (Exception)a.getError();
			else
				throw new Exception(a.getError());

		return a;
	}
	
	public QueueActionable queueActionAsync(QueueActionable a) {
		actionQueue.queue(a);
		notice();
		return a;
	}
	
	/**
	 * With a progress object, the action is queued without waiting and the progress is not
	 * attached. Without one, the caller waits for the play to finish.
	 */
	public QueueActionable playTrack(Track t, IProgress task) throws Exception {
		QueueActionable a = new PlayInITunes(t);
		if (task != null)
			return queueActionAsync(a);
		else
			return queueActionBlock(a, task);
	}
	
	/**
	 * The list of changed elements goes in the action's data field. As in playTrack, a non-null
	 * task means no waiting.
	 */
	public QueueActionable updateChangedTrack(Track t, IProgress task, TrackElement[] list) throws Exception {
		ITunesQueueAction a = new ITunesQueueAction(ITunesQueueActions.kUpdateChangedTrack, t);
		a.data = list;
		if (task != null)
			return queueActionAsync(a);
		else
			return queueActionBlock(a, task);
	}
	
	/**
	 * A null playlist or a folder is rejected before anything is queued; otherwise this blocks
	 * until the move has run.
	 */
	public MoveToPlaylist addToPlaylist(ArrayList<Track> arrayList, Playlist p, IProgress task) throws Exception {
		if (p == null)
			throw new Exception("Playlist not found");
		if (p.isFolder())
			throw new Exception("Playlist is a folder.");
		MoveToPlaylist m = new MoveToPlaylist(arrayList, p);
		queueActionBlock(m, task);
		return m;
	}

	/**
	 * Wraps the single track in a one-item list.
	 */
	public MoveToPlaylist addToPlaylist(Track t, Playlist p, IProgress task) throws Exception {
		ArrayList<Track> l = new ArrayList<Track>();
		l.add(t);
		return addToPlaylist(l, p, task);
	}

	public ClearPlaylistAction clearPlaylist(Playlist p, IProgress task) throws Exception {
		ClearPlaylistAction m = new ClearPlaylistAction(p);
		queueActionBlock(m, task);
		return m;
	}

	public void selectTrack(Track track, IProgress task) throws Exception {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kSelect, track);
		queueActionBlock(qa, task);
	}
	
	public void selectTracks(ArrayList<Track> list, IProgress task) throws Exception {
		queueActionBlock(new ITunesQueueAction(ITunesQueueActions.kSelect, list), task);
	}
	
	public void playTracks(ArrayList<Track> list, IProgress task) throws Exception {
		queueActionBlock(new ITunesQueueAction(ITunesQueueActions.kPlay, list), task);
	}
	
	/**
	 * The delete action gets the playlist list through its playlists field and carries no track.
	 */
	public void deletePlaylists(ArrayList<Playlist> list, IProgress task) throws Exception {
		ITunesQueueAction a = new ITunesQueueAction(ITunesQueueActions.kDelete);
		a.playlists = list;
		queueActionBlock(a, task);
		
	}
	
	/**
	 * Blocks until the art files are applied, with no progress object.
	 */
	public void setTrackArtwork(Track t, File[] files) throws Exception {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kSetArt, t);
		qa.files = files;
		queueActionBlock(qa, null);
	}

	public String iTunesConnectionError() {
		return itunesAccessor.getConnectionError();
	}
	
	/**
	 * Any failure, including an action that returns no files, is reported and gives an empty
	 * array, so callers never receive null.
	 */
	public File[] getTrackArtwork(Track t, File tempDir) {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kGetArt, t);
		try {
			qa.dir = tempDir;
			queueActionBlock(qa, null);
			if (qa.files == null)
				throw new Exception("qa.files is null");
			return qa.files;
		} catch (Throwable th) {
			DebugLog.report(th);
		}
		return new File[] {};
	}

	public void selectPlaylist(Playlist playlist, IProgress task) throws Exception {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kSelect, playlist);
		queueActionBlock(qa, task);
	}
	
	public void checkITunes(IProgress task) throws Exception {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kCheckConnection);
		queueActionBlock(qa, task);
	}
	
	public void iTunesToFront() {
	}

	/**  
	 * @param tracks list of tracks to put in playlist
	 * @param playlist to put them in
	 * @param task progress to report to; if null, a progress dialog is shown
	 * @param selectInItunes 
	 * @throws Exception
	 */
	public void setPlaylistTracks(final ArrayList<Track> tracks, final Playlist playlist, IProgress task, final boolean selectInItunes, final boolean iTunesToFront) throws Exception {
		// With no progress object, this method runs again on a ProgressTaskThread that passes its
		// dialog as the task, and any error is rethrown after the dialog finishes. With one, the
		// playlist is cleared, then filled, then optionally selected and brought forward, each
		// step blocking until done.
		if (task == null) {
			ProgressTaskThread progressTask = new ProgressTaskThread("Setting Playlist Tracks") {
				public void run() {
					try {
						setPlaylistTracks(tracks, playlist, getProgressDialog(), selectInItunes, iTunesToFront);
					} catch (Exception e) {
						setError(e);
					}
				}
			};
			ProgressDialog.doProgressTask(progressTask);
			progressTask.throwIfError();
		} else {
			clearPlaylist(playlist, task);
			addToPlaylist(tracks, playlist, task);
			if (selectInItunes)
				selectPlaylist(playlist, task);
			if (iTunesToFront)
				iTunesToFront();
		}
	}

	public void setPlaylistTracks(ArrayList<Track> tracks,
			SSPlaylist playlist, IProgress task, boolean selectInItunes, boolean iTunesToFront) throws Exception {
		// Resolves the SuperSync playlist to its Playlist through PlaylistManager.
		setPlaylistTracks(tracks, PlaylistManager.instance.getSuperSyncPlaylist(playlist), task, selectInItunes, iTunesToFront);
	}
	public void setToScratchPlaylist(ArrayList<Track> tracks, IProgress task, boolean selectInItunes, boolean iTunesToFront) throws Exception {
		setPlaylistTracks(tracks, SSPlaylist.kScratchPlaylist, task, selectInItunes, iTunesToFront);
	}

	/**
	 * Local action run on the queue thread, which sets its own status text before raising iTunes.
	 */
	public void activateITunes(IProgress task) throws Exception {
		class Action extends QueueAction {
			public void executeQueueTask() throws Exception {
				setTask(null, "Show iTunes");
				ITunesAccessor.getInstance().activateITunes();
			}
		};
		Action g = new Action();
		queueActionBlock(g, task);
	}

	public void debug(ArrayList<Track> t) throws Exception {
		ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kDebug, t);
		queueActionBlock(qa, null);
	}

	public void setChecked(ArrayList<Track> list, IProgress task) throws Exception {
		setEnabled(list, true, task);
	}

	public void setUnchecked(ArrayList<Track> list, IProgress task) throws Exception {
		setEnabled(list, false, task);
	}
	
	/**
	 * An empty list queues nothing. The status text reads, for example, "Checking 1 track" for one
	 * track or "Unchecking 3 tracks" for three.
	 */
	private void setEnabled(ArrayList<Track> list, boolean b, IProgress task) throws Exception {
		if (list.size() > 0) {
			String t = (b ? "Checking " : "Unchecking ");
			String msg = t + list.size() + " track";
			if (list.size() != 1)
				msg += "s";
			if (task != null)
				task.setTaskAsync(null, msg);
			ITunesQueueAction qa = new ITunesQueueAction(ITunesQueueActions.kSetEnabled, list);
			qa.bool = b;
			queueActionBlock(qa, task);
		}
	}

	public String getConnectionError() {
		return itunesAccessor.getConnectionError();
	}
	
	boolean doneInit = false;
	public void initITunes(IProgress progress) throws Exception {
	}
	
	/**
	 * Does not wait; errors surface through InitAction's dialog.
	 */
	public void checkAsync() {
		// run queue action on iTunes thread to check connection
		queueActionAsync(new InitAction());
	}

}
