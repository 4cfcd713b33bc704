/*
 * Background thread that performs one automation run. It opens a progress dialog, waits until
 * iTunes is idle and turns on ignoring of AppleScript errors. It then runs a local rescan and an
 * auto sync, each only if enabled. The sync collects the tracks and playlists that the options'
 * modes and filters allow, asks for confirmation, hands them over, and waits for the transfers to
 * settle. The finally block restores the error setting, closes the dialog and reports completion
 * to AutomateManager, which lets the schedule advance.
 */
package ss.automate;

import java.io.File;
import java.util.ArrayList;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.TransferWindow;
import ss.gui.progress.ProgressDialogExtended;
import ss.gui.progress.ProgressTaskThread;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.queues.CopyQueue;
import ss.server.UploadManager;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceKind;
import ss.sources.SourceManager;
import ss.sources.rescan.IRescanner;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class AutomateTask extends ProgressTaskThread {
	final AutoSyncOptions options;

	public boolean doit = false;

	String rescanResult = null;
	String syncResult = null;

	/**
	 * Static, so the dialog outlives a task. createDialog closes any still-open dialog before
	 * making a new one, and askYesNo parents its message boxes on it.
	 */
	static ProgressDialogExtended progressDialog;

	/**
	 * Holds the setting to restore when run ends. run overwrites it with what
	 * setIgnoreAllAppleScriptErrors returns when ignoring is turned on.
	 */
	boolean ignoreErrorsSetting = !Platform.isHeadless() && SuperSyncApp.instance.getIgnoreAllAppleScriptErrors();

	Source local;
	Source remote;

	volatile boolean quit = false;

	public AutomateTask(AutoSyncOptions o) {
		super("AutoSyncThread");
		options = o;
	}

	// Rescan:
	// ------------------------------------------

	public String doAutoRescan() {
		// Returns an empty string on success, or a message saying why no rescan ran. Any exception
		// becomes its toString text.
		try {
			local = Source.getLocal();
			if (local == null)
				return "No local source available for rescanning!";

			setTask("Rescanning Local Library.", "");

			// An existing rescan task on the local source means a scan is already running, so no
			// second one is started.
			IRescanner s = local.getRescanTask();
			if (s != null) {
				return "Scan in progress";
			}

			s = local.createRescanTask(options.getRescanOptions());

			if (s == null) {
				return "Unable to start rescan...";
			}

			if (progress != null)
				s.setProgress(progress);
			s.start();
			// join blocks this thread until the rescan ends, so the sync step in run starts only
			// afterwards.
			s.join();

		}
		catch (Throwable th) {
			return th.toString();
		}

		return "";
	}

	boolean askToSyncTracks(ArrayList<Track> tracks) {
		boolean def = true;
		def = askYesNo("Sync " + tracks.size() + " tracks?", def);

		return def;
	}

	boolean askToSyncPlaylists(ArrayList<Playlist> playlists) {
		boolean def = true;
		def = askYesNo("Sync " + playlists.size() + " playlists?", def);

		return def;
	}

	private boolean askYesNo(final String msg, final boolean def) {
		// Without a UI the default, always true here, is taken without asking.
		if (Platform.isHeadless())
			return def;
		// A one-element array carries the answer out of the anonymous task run through
		// SWTAsync.block.
		final boolean[] out = { def };
		SWTAsync.block(new SWTAsync("ask") {
			@Override
			public void task() {
				out[0] = MessageBoxFactory.askYesNo(progressDialog.getShell(),
						"Yes or no", msg, def);
			}
		});
		return out[0];
	}

	// Sync:
	// ------------------------------------------

	public String doAutoSync() throws Exception {
		// The result summarises counts. For example, 5 eligible tracks and 2 playlists give
		// "Tracks to auto sync:5. Playlists to auto sync:2". With no tracks the result starts with
		// ". Playlists".
		setTask("Auto Synching..", "");
		String out = "";

		local = Source.getLocal();
		if (local == null)
			return "No local source available for rescanning!";

		remote = openRemote();
		if (remote == null)
			return "Unable to open remote library.";

		ArrayList<Track> tracks = new ArrayList<Track>();

		for (Track t : TrackManager.instance.getTracks(0)) {

			if (shouldSync(t))
				tracks.add(t);

		}

		if (tracks.size() > 0) {

			out += ("Tracks to auto sync:" + tracks.size());

			// doit keeps the latest answer. A no, or quit being set meanwhile, skips the track
			// sync, but the playlist step still runs.
			doit = askToSyncTracks(tracks);

			if (doit && !quit) {
				if (options.showTransfer)
					TransferWindow.show(true);

				SuperSyncApp.instance.syncTracks(tracks);

				// Waits for iTunes to go idle before the playlists. waitForITunes throws on quit,
				// on a paused queue or on a lost source, which ends the run.
				waitForITunes();
			}
		}

		ArrayList<Playlist> playlists = new ArrayList<Playlist>();

		for (Playlist p : PlaylistManager.instance.getPlaylists(0))
			if (shouldSync(p))
				playlists.add(p);

		out += ". Playlists to auto sync:" + playlists.size();

		if (playlists.size() > 0) {
			doit = askToSyncPlaylists(playlists);

			if (doit && !quit) {

				EventManager.instance.syncPlaylists(playlists, false, true);

				waitForITunes();

			}
		}
		return out;
	}

	// UI thread
	// ------------------------------------------

	private void createDialog() {
		if (Platform.isHeadless())
			return;

		final AutomateTask that = this;
		SWTAsync.block(new SWTAsync("open") {
			@Override
			public void task() {
				// A dialog left over from an earlier task is closed before it is replaced.
				if (progressDialog == null || progressDialog.isDisposed()) {
					// create:
				} else
					progressDialog.close();

				progressDialog = new ProgressDialogExtended(null, that);
				progressDialog.open();
				progressDialog.getShell().setText(
						"SuperSync Automation Progress");

				// auto open log window:
				File f = new File(Directories.instance.getLogDir(),
						"automate.txt");
				// The previous run's automate.txt is removed before the dialog opens that file as
				// its log.
				if (f.exists())
					f.delete();

				progressDialog.openLogFile(f);

			}
		});
	}

	private void closeDialog() {
		if (Platform.isHeadless())
			return;

		SWTAsync.block(new SWTAsync("close") {
			@Override
			public void task() {
				if (progressDialog != null && !progressDialog.isDisposed()) {
					progressDialog.close();
				}

			}

		});
	}

	// Logic:
	// ------------------------------------------

	private boolean shouldSync(Playlist t) {
		
		// modes is laid out put first, then get, so the playlist's source value selects the
		// matching direction. Only Tracks_And_Playlists lets playlists through.
		if (options.modes[t.source] != AutoSyncMode.Tracks_And_Playlists)
			return false;
		
		String s = t.canSync();
		if (s.length() > 0) {
			return false;
		}
		
		return true;
	}
	
	private boolean shouldSync(Track t) {

		// Remote tracks are fetch candidates, checked against the get mode, get filters and
		// local.canSync. Local tracks are send candidates, checked against the put mode, put
		// filters and remote.canSync. Either non-Off mode admits tracks. A track that is neither
		// remote nor local skips these checks.
		if (t.isRemote()) {
			if (options.getGetMode() != AutoSyncMode.Off) {
				if (options.getFilters != null) {
					String ufErr = UploadManager.isFiltered(options
							.getGetFilters(), t);
					if (ufErr.length() > 0) // filtered out
						return false;
				}
				String canSync = local.canSync(t);
				if (canSync.length() > 0) {
					return false;
				}
			} else
				return false;

		} else if (t.isLocal()) {
			if (options.getPutMode() == AutoSyncMode.Off)
				return false;
			if (options.putFilters != null) {
				String ufErr = UploadManager.isFiltered(options
						.getPutFilters(), t);
				if (ufErr.length() > 0) // filtered out
					return false;
			}
			String canSync = remote.canSync(t);
			if (canSync.length() > 0) {
				return false;
			}
		}

		// Tracks whose earlier copy failed or was skipped are left out, so each run does not retry
		// them.
		if (t.getFlag(TrackFlag.kCopyError)) {
			return false;
		}
		if (t.getFlag(TrackFlag.kCopySkipped)) {
			return false;
		}

		return true;
	}

	void waitForITunes() throws Exception {
		CopyQueue dl = SuperSync.instance.getDownloadQueue();
		CopyQueue ul = SuperSync.instance.getUploadQueue();
		// Polls once a second. It returns as soon as iTunes reports no busy text, which can happen
		// on the first pass before any source check.
		do {
			// no quit allowed!
			if (quit)
				throw new Exception("Thread quit");

			String busy = EventManager.instance.iTunesBusy();
			if (busy.length() == 0)
				return;

			Thread.sleep(1000);

			// Quitting, or losing the local or remote source, aborts the wait with an exception
			// that run records as the task error.
			if (SuperSync.instance.isQuitting())
				throw new Exception("Quitting");

			if (Source.getLocal() == null)
				throw new Exception("Local Null");

			if (Source.getRemote() == null)
				throw new Exception("Remote Null");
		}
		while (!dl.isPaused() && !ul.isPaused());

		// Reached when either copy queue is paused while iTunes is still busy.
		throw new Exception("Paused");
	}

	public void quit() {
		// quit is volatile, so a flag set from another thread is seen by the checks in run,
		// doAutoSync and waitForITunes.
		quit = true;
		userCanceled();
	}

	@Override
	public void run() {
		try {
			createDialog();

			println("Starting Automate Tasks");

			if (!Platform.isHeadless()) { // no iTunes, and no SuperSyncApp, in the headless program
				waitForITunes();

				// Ignoring is turned on for the run, and the returned value is kept for the
				// finally block to restore.
				ignoreErrorsSetting = SuperSyncApp.instance
						.setIgnoreAllAppleScriptErrors(true);
			}

			// find scans
			if (options.getAutoRescanEnabled() && !quit) {
				rescanResult = doAutoRescan();
			}

			// find syncs
			if (options.getAutoSync() && !quit) {
				syncResult = doAutoSync();
			}

		}
		catch (Throwable e) {
			// Any failure, including waitForITunes aborting, is stored on the thread instead of
			// being thrown, and the finally block still releases the manager.
			this.setError(e);
		}
		finally {
			if (!Platform.isHeadless())
				SuperSyncApp.instance
						.setIgnoreAllAppleScriptErrors(ignoreErrorsSetting);
			closeDialog();
			// doneWorking clears the manager's task and the working flag, which advances the
			// schedule so idle can start the next run.
			AutomateManager.instance.doneWorking(this);
			this.done();
		}
	}

	Source openRemote() throws Exception {
		options.getRemoteLibraryInfo();
		
		// An unknown or missing kind means no remote library has been recorded, so there is
		// nothing to open.
		if (options.remoteLibraryKind == null || options.remoteLibraryKind == SourceKind.kKindUnknown)
			throw new Exception("remote library not defined");
		
		// An already open remote is reused only if it matches the stored identity. A different one
		// is closed first.
		Source r = Source.getRemote();
		if (r != null) {
			if (options.isRemote(r))
				return r;
			SourceManager.instance.closeSource(r);
			r = null;
		}
		
		File f = AutomateManager.instance.getRemoteFile();
		if (f == null || !f.exists())
			throw new Exception("Remote source not found. Reset in preferences.");
			
		// Otherwise the remote is loaded from the index copy that AutomateManager.setRemote saved.
		r = SourceFactory.loadSource(1, f);
		return r;
			
	}

}
