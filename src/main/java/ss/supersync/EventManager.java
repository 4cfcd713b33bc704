/*
 * Routes the application's menu commands and UI events to dialogs, library sources, track and
 * playlist managers, and background progress tasks. handleMenuAction(int, MenuItem) is the central
 * dispatcher. It works out the target library from the parent menu's title, switches on the
 * command id, and catches any Throwable so the user can report it. Long-running work is wrapped in
 * ProgressTaskThread subclasses run through ProgressDialog or a Source's doProgressTask.
 * waitForITunes polls the upload, download and iTunes queues until they drain. Closing a library
 * and quitting both go through confirmClose, which first offers to empty the trash and then warns
 * about active transfers. Dialogs are parented to the shell field, which is set through setShell.
 */
package ss.supersync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jaudiotagger.ToTrack;
import org.mortbay.util.UrlEncoded;

import ss.duplicates.RemoveDuplicatesAction;
import ss.filters.RadioFilter;
import ss.filters.SearchFilter;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.SyncToolBar;
import ss.gui.configwizard.ConfigureWizard;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.AboutDialog;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.BatchMetaDataUpdateDialog;
import ss.gui.dialog.BugReportDialog;
import ss.gui.dialog.DuplicateInspectorWindow;
import ss.gui.dialog.FindArtDialog;
import ss.gui.dialog.FindTracksDialog;
import ss.gui.dialog.GetInfoDialog;
import ss.gui.dialog.GetLibraryInfoDialog;
import ss.gui.dialog.GetPassword;
import ss.gui.dialog.GetStringDialog;
import ss.gui.dialog.IPAddressDialog;
import ss.gui.dialog.ImageWindow;
import ss.gui.dialog.ImportDirectory;
import ss.gui.dialog.LibraryOverviewWindow;
import ss.gui.dialog.LogWindow;
import ss.gui.dialog.RescanOptionsDialog;
import ss.gui.dialog.SyncInspector;
import ss.gui.dialog.TransferWindow;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.properties.PreferencesDialog;
import ss.gui.tables.PlaylistTable;
import ss.gui.tables.TTData;
import ss.gui.tables.TTable;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.itunes.ITunesActionQueue;
import ss.itunes.ITunesUtil;
import ss.license.LicenseManager;
import ss.logs.TransferLog;
import ss.match.MatchStatusWindow;
import ss.match.MatchUtils;
import ss.match.Personalization;
import ss.net.Client;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.playlists.PlaylistSyncManager;
import ss.playlists.SSPlaylist;
import ss.queues.TrackQueue;
import ss.server.DaapSite;
import ss.server.NetworkError;
import ss.server.SuperSyncServer;
import ss.sources.ArtworkScanner;
import ss.sources.IPodSource;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceManager;
import ss.sources.TodoRunner;
import ss.sources.XMLSource;
import ss.sources.rescan.RescanOptions;
import ss.tracks.SelectedTracks;
import ss.tracks.SimilarTrack;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.tracks.TrackUpdateRecord;
import ss.tracks.TrackUtil;
import ss.transcoder.FFProbe;
import ss.transcoder.Transcoder;
import ss.util.EventTimer;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.Sleak;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.BrowserShop;
import ss.util.shop.FileShop;
import ss.util.shop.PaintShop;
import ss.util.shop.URLShop;
import ss.util.shop.WidgetShop;
import ss.util.thread.InputStreamReporter;
import ss.websearch.Search;
import ss.websearch.SearchRunner;

/**
 * EventManager
 * 
 * Handles all GUI and off GUI events. Also use this to wrap progress and delegate.
 */
public class  EventManager implements SuperSyncConstants, Version {

	/**
	 * Created lazily by getClipboard on the current Display and reused by the copy and
	 * setClipboard actions.
	 */
	private Clipboard cb;
	/**
	 * Both sync and app read SuperSyncApp.instance when this object is constructed, so they refer
	 * to the same application object; if instance is still null at that moment, both stay null.
	 */
	private SuperSyncApp sync = SuperSyncApp.instance;
	private SuperSyncApp app = SuperSyncApp.instance;
	private Shell shell;
	/**
	 * Assigned by the constructor, so it always holds the most recently constructed EventManager.
	 */
	public static EventManager instance;
	Log logger = Log.getLog("EventManager");
	public static final String[] debugActions = {"Debug 1", "Debug 2", "Debug 3"};
    /**
     * Filter manager whose searchFilter is cleared and refilled by the search, match and path
     * actions before sync.search() is called.
     */
    TrackFilterManager tfm;
	TrackManager tm = TrackManager.instance;
	SourceManager sm = SourceManager.instance;
	
	/**
	 * Publishes this object as the static instance and rebinds tm through getInstance, replacing
	 * the value read at field initialization.
	 */
	public EventManager() {
		instance = this;
		tfm = TrackFilterManager.instance;
		tm = TrackManager.getInstance();
	}
	
	public void setShell(Shell s) {
		shell = s;
	}

	/**
	 * Close a source.
	 * @param src
	 * @param warnDialog  always does now
	 * @return doit
	 */
	public boolean actionClose(Source src, boolean warnDialog) {
		boolean doit = true;
		// Remote libraries pass true so that the stop-transfers warning raised by confirmClose
		// leaves out the local iTunes update queue.
		boolean ignoreITunes = src.isRemote();
		if (!confirmClose(ignoreITunes))
			return false;
		if (doit) {
			// The index file is captured before closeSource runs, and it is deleted only
			// afterwards. Only remote, non-cloud libraries have their index removed; local and
			// cloud index files stay on disk.
			File indexToDelete = null; 
			src.getIndexFile();
			if (src.isRemote() && !src.isCloud()) {
				indexToDelete = src.getIndexFile();
			}

			app.closeSource(src);

			if (indexToDelete != null)
				indexToDelete.delete();
		}

		return doit;
	}

	/**
	 * Redraws the selected rows, then opens the info dialog. Returns quietly when nothing is
	 * selected.
	 */
	public void actionGetInfo() {

		Track[] td = SelectedTracks.getSelectedTracks();
		if (td.length == 0)
			return;
		TrackTable.instance.redrawItems(td);
		// A single selected track is replaced by all of its similar tracks, so the dialog shows
		// the track together with its matches.
		if (td.length == 1)
			td = td[0].getAllSimilarTracks();
		// When the log window is open, the full inspection of the first track is written to the
		// log before the dialog opens.
		if (LogWindow.isOpen()) {
			int max = td.length;
			if (max > 20)
				max = 20;
			max = 1;
			for (int x = 0; x < max; x++) {
				logger.println("Track Information:\n  " + td[x].inspectFull("\n  ")); 
			}
		}
		GetInfoDialog getInfoDialog = new GetInfoDialog(GUI.shell, td);
		getInfoDialog.open();
	}

	/**
	 * Splits the selection into local and remote tracks. Outside the all-tracks view, each local
	 * track with exactly one synchronized counterpart adds that counterpart to s. putInTrash uses
	 * s to ask which side of a synchronized pair to trash.
	 */
	public void trashSelectedTracks() {
		Collection<Track> list = SelectedTracks.getSelectedTracksList();
		Collection<Track> l = TrackUtil.extractLocal(list);
		Collection<Track>  r = TrackUtil.extractRemote(list);
		Collection<Track>  s = new ArrayList<Track>();
		if (!tfm.isAllTracksView()) {
			for (Track t: l) {
				Track[] st = t.getSyncTracks();
				if (st.length == 1)
					s.add(st[0]);
			}

		}
		putInTrash(l, r, s);
	}

	/**
	 * Hands the selected tracks to the application, which clears their trash state.
	 */
	public void removeSelectedTracksFromTrash() {
		sync.removeFromTrash(SelectedTracks.getSelectedTracks());
	}

	/**
	 * Toggles the iTunes action queue. Resuming also forces a full iTunes refresh so that changes
	 * made while paused are picked up. Does nothing when there is no iTunes source or it has no
	 * queue.
	 */
	public void toggleITunesUpdates() {
		ITunesSource ld = Source.getITunesSource();
		if (ld == null ||  ld.actionQueue == null)
			return;
		if (ld.actionQueue.isPaused()) {
			ld.actionQueue.unpause();
			ld.refreshITunes(true, null);
		} else {
			ld.actionQueue.pause();
		}
	}

	/**
	 * Show number of tracks to delete
	 * @return message to show, if empty no need to delete
	 */
	public String getEmptyTrashMessage() {
		int trashCount = sync.trackManager.getTrashCount();
		// Callers treat the empty string as "nothing to delete", so no warning text is built for
		// an empty trash.
		if (trashCount > 0) {
			String message = "You have " + trashCount + " files to delete.\n";
			message = getEmptyWarnMessage(message);
			return message;
		}
		return "";
	}

	/**
	 * Returns SWT.YES, SWT.NO or SWT.CANCEL from the three-way prompt, with Cancel as the default.
	 * An empty trash returns SWT.NO so that confirmClose goes on without emptying anything. Both
	 * the prompt and the user's answer are written to the transfer log.
	 */
	public int askEmptyTrash() {
		int trashCount = sync.trackManager.getTrashCount();
		if (trashCount > 0) {
			String message = "You have " + trashCount + " files to delete.\n";
			message = getEmptyWarnMessage(message);
			message += "Click Yes to permanently delete all files marked for the trash.\n";
			message += "Click No to keep the files and continue closing...\n";
			message += "Click Cancel to keep the items in the trash " +
			"and continue using SuperSync.\n";
			int r = MessageBoxFactory.askYesNoCancel(shell,  
					"Are you sure you want to permanently delete files?", 
						message, SWT.CANCEL);
			TransferLog.instance.logToFile("askEmptyTrash: " + message + " response:" + r);
			return r;
		}
		return SWT.NO;
	}

	/**
	 * Builds a bullet list of active iTunes updates, uploads and downloads, or returns "" when
	 * none are active. It also switches the toolbar to the iTunes or transfer status pane so the
	 * user can see what is still running.
	 */
	public String getStopTransfersMessage(boolean ignoreITunes) {
		String message = "";
		boolean ituneUpdates = false;
		boolean dl = !SuperSync.instance.downloadQueue.isIdle();
		boolean ul = !SuperSync.instance.uploadQueue.isIdle();
		if (!ignoreITunes) {
			ITunesSource it = Source.getITunesSource();
			if (it != null && it.actionQueue != null && !it.actionQueue.isIdle()) 
				ituneUpdates = true;
		}
		if (ituneUpdates || dl || ul) {
			message = "You have the following active update(s) taking place:\n";
			if (ituneUpdates) {
				message += "* iTunes tracks are being updated.\n";
				// put up iTunes animation
				SyncToolBar.switchStatusITunes();
			} 
			if (ul) 
				message += "* Tracks are being uploaded.\n";
			if (dl)
				message += "* Tracks are being downloaded.\n";
			if (ul || dl)
				SyncToolBar.switchStatusTransfers();
		}
		return message;
	}


	/**
	 * Returns true straight away when nothing is active. Otherwise the user chooses between
	 * aborting and continuing, with No as the default. The closing flag only selects the wording
	 * (Close versus Quit).
	 */
	public boolean askStopTransfers(boolean closing, boolean ignoreITunes) {
		String message = getStopTransfersMessage(ignoreITunes);
		if (message.length() == 0)
			return true;
		message += "\n";
		String title = "Actions in Progress... Confirm ";
		if (closing) {
			title += "Close";
			message += "\nDo you really want to close the library?\n";
			message += "Click Yes to abort transfers and close.\n";
		} else {
			title += "Quit";
			message += "\nDo you really want to quit?\n";
			message += "Click Yes to abort transfers and quit.\n";
		}
		message += "Click No to continue using SuperSync.\n";
		return MessageBoxFactory.askYesNo(shell, title, message, false);
	}


	/**
	 * Checks in a fixed priority order: uploads, then downloads, then the iTunes action queue. The
	 * first busy one supplies the status text. An empty string means everything is idle.
	 */
	public String iTunesBusy() {
		if (!sync.uploadQueue.isIdle())
			return "Waiting for uploads in progress to finish...";
		if (!sync.downloadQueue.isIdle())
			return "Waiting for downloads in progress to finish...";
		ITunesSource src = Source.getITunesSource();
		if (src != null && !ITunesActionQueue.instance.isIdle())
			return "Waiting for iTunes to process updates: " + ITunesActionQueue.instance.idleString();
		return "";
	}

	/**
	 * Polls iTunesBusy every 250 ms, showing what is busy plus the queue statistics as the task's
	 * subtask. For example, upload stats "3 left" and empty download stats give the subtask "3
	 * left ". A paused transfer queue would never drain, so the method throws InterruptedException
	 * instead of waiting. needClear blanks the task text once idle, but only if status had been
	 * shown.
	 */
	public void waitForITunes(ProgressTaskThread task) throws Exception {
		boolean needClear = false;
		while (true) {
			String what = iTunesBusy();
			if ("".equals(what)) {
				if (needClear)
					task.setTask("", "");
				return;
			}
			if (sync.uploadQueue.isPaused() || sync.downloadQueue.isPaused()) 
				throw new InterruptedException("File transfers are paused. Check for " +
						"errors or resume transfers in the File Transfer Window");
			String s1 = sync.uploadQueue.getStats();
			String s2 = sync.downloadQueue.getStats();
			String subtask = "";
			if (s1.length() > 0)
				subtask = s1 + " ";
			subtask += s2;
			task.setTask(what, subtask);
			needClear = true;
			Thread.sleep(250);
			task.needUpdate();
		}
	}	

	/**
	 * Any open library serves only as the host for the progress dialog: local is preferred, then
	 * remote. Without any library the trash is not emptied. The trash count is read before the
	 * task starts, so an already-empty trash just closes the dialog.
	 */
	private void emptyTrashWithProgress(final String why) {
		Source src = Source.getLocal();
		if (src == null)
			src = Source.getRemote();
		if (src == null)
			return;
		final int trashCount = sync.trackManager.getTrashCount();
		try {
			src.doProgressTask(shell, new ProgressTaskThread("Updating...") {
				public void run() {
					try {
						if (trashCount > 0) {
							setTask("Emptying trash", "");
							TrackManager.instance.emptyTrash(this, why);
							if (Source.getITunesSource() != null) {
								setTask("Removing from iTunes", "");
							}
						}
					} catch (Throwable t) {
						GUI.report(t);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true whenever the Match playlists are missing, whatever the user chooses. Callers
	 * must then abandon the task; the setup dialog opens only if the user agrees.
	 */
	private boolean warnMatchPlaylistsRequired(String task) {
		if (MatchUtils.needPlaylistImport()) {
			String message = "SuperSync cannot " + task + " unless you configure iTunes Match for SuperSync. " +
							"\n\nWould you like to configure iTunes for SuperSync Match support?";
			boolean show = MessageBoxFactory.askYesNo(shell, "iTunes Match Playlists Not Installed", message, true);
			if (show)
				MatchUtils.showSetupPlaylistsDialog();
			return true;
		}
		return false;
	}

	/**
	 * Runs the artwork scanner synchronously and shows its message as an error when one is
	 * returned.
	 */
	public void doArtworkCompare() {
		ArtworkScanner artScan = new ArtworkScanner();
		String msg = artScan.run();
		if (msg.length() > 0)
			MessageBoxFactory.showError(shell, msg);
	}

	/**
	 * Build the warning shown before the trash is emptied.
	 * @return the message with the counts of tracks to delete
	 */
	public String getEmptyWarnMessage(String m) {
		// Trash tracks are split by source id, with 0 for local and 1 for remote. Each local track
		// counts once: as a cloud track if it has match status, otherwise as a missing link if
		// flagged not found, otherwise as a disk delete. For example, 5 local tracks with 1 cloud
		// and 2 missing give the lines Local Tracks: 5, delete from disk: 2, missing: 2 and cloud:
		// 1.
		boolean hasCloud = false;
		String sep = "\n";
		String message = m + sep;
		Track[] trash = sync.trackManager.getTracksInTrash();
		Track[] lt = TrackUtil.extractBySource(trash, 0);
		Track[] rt = TrackUtil.extractBySource(trash, 1);
		int cloudDelete = 0, removeLink = 0, fileDelete = 0;
		for (Track t: lt) {
			if (t.hasMatchStatus()) {
				cloudDelete++;
				hasCloud = true;
			} else if (t.getFlag(TrackFlag.kNotFound))
				removeLink++;
			else 
				fileDelete++;
		}
		String lmsg = "";
		String rmsg = "";
		// Zero counts are left out, so only the categories that actually occur are listed.
		if (lt.length > 0) {
			lmsg += "Local Tracks: "  + lt.length + sep;
			if (fileDelete > 0)
				lmsg += "Tracks to delete from disk: " + fileDelete + sep;
			if (removeLink > 0)
				lmsg += "Missing tracks (no longer on disk) to remove from library: " + removeLink + sep;
			if (cloudDelete > 0)
				lmsg += "Cloud tracks in iTunes: " + cloudDelete + sep;
		}
		// Remote tracks have no per-category breakdown; the message only states their count and
		// that they are deleted immediately and permanently.
		if (rt.length > 0) {
			rmsg += "Remote Tracks: "  + rt.length;
			String rm = " will be immediately and permanently deleted";
			if (Source.getNetSource() != null) {
				NetSource ns = Source.getNetSource();
				ns.canTrashTracks();
			}
			rmsg += rm + ".";
			rmsg += ".";
		}
		if (lmsg.length() > 0)
			message += lmsg + sep;
		if (rmsg.length() > 0)
			message += rmsg + sep;
		return message;
	}
		
	/**
	 * Returns true only when the user confirms and the progress task that empties the trash is
	 * started. Cloud tracks in the trash first require the iTunes Match playlists; if those are
	 * missing, the method stops before asking anything.
	 */
	public boolean emptyTrash(String why) {
		boolean hasCloudTracks = false;
		for (Track t: TrackManager.getInstance().getTracksInTrash()) {
			if (t.onCloud()) {
				hasCloudTracks = true;
				break;
			}
		}
		if (hasCloudTracks) {
			if (warnMatchPlaylistsRequired("empty the trash"))
				return false;
		}
		int trashCount = sync.trackManager.getTrashCount();
		if (trashCount > 0) {
			String message = "Are you sure you want to empty the trash? \n";
			message = getEmptyWarnMessage(message);
			boolean b = MessageBoxFactory.askYesNo(shell, "Are you sure you want to empty the trash?", message, false);
			if (b) {
				emptyTrashWithProgress(why);
				return true;
			} 
		}
		return false;
	}

	/**
	 * Open the library indicated in the menu
	 * @param src the library, if already known
	 * @param sid the source id
	 * @return true if action was taken
	 * @throws Exception 
	 */
	private boolean actionOpen(Source src, int sid) throws Exception {
		// A source that still has an index file is reloaded in place, and load errors are shown
		// rather than thrown. Otherwise any existing source is closed first, and a file chooser
		// picks the index to open into slot sid.
		if (src != null)  {
			if (src.hasIndexFile()) {
				// still open
				try {
					src.load();
				} catch (Exception e) {
					MessageBoxFactory.showError(shell, "Open Failed", e);
				}
				return true;
			}
			actionClose(src, false);
		}
		loadSource(sid);
		return true;
	}

	/**
	 * Ask the user to close before changing source
	 * @param src
	 * @return true if should close
	 */
	public boolean askToClose(Source src) {
		// Plain yes/no confirmation with No as the default; it does not close anything itself.
		String msg = "Are you sure you want to close and change your music library location?";
		return MessageBoxFactory.askYesNo(shell, 
					"Close and change warning", msg, false);
	}

	/**
	 * Configure the local library
	 */
	public void actionConfigureLocalLibrary() {
			// Id 0 selects the local library slot; actionConfigureRemoteLibrary passes 1 for the
			// remote slot.
			ConfigureWizard.createLibraryWizard(0);
	}

	/**
	 * Configure and create the remote library
	 *
	 */
	public void actionConfigureRemoteLibrary() {
		ConfigureWizard.createLibraryWizard(1);
	}

	/**
	 * An empty string means the source passed its quick validation; anything else is the problem
	 * text shown to the user.
	 */
	private String validate(Source src) {
		return src.quickValidate();
	}

	/**
	 * Rescan the given library. Does nothing if it is null.
	 * @param src the library to rescan
	 */
	public void actionRescan(Source src) {

		// The where string collects breadcrumbs of how far the rescan got. It travels with the
		// exception thrown from the catch block, so a failure report shows the last step reached.
		RescanOptions o = new RescanOptions();
        String where = "start";
        if (src == null)
            return;
		try {
			o.enable(RescanOptions.OPT.PREVIEW);
			SWTAsync.assertGUI();
            where += " validate";
			String err = validate(src);
            where += " err = " + err;
			// A library that fails validation is never rescanned; the user is only told to close
			// or reconfigure it.
			if (err.length() > 0) {
				String message = "The following problem was detected with this " + Source.sourceName(src.getSourceID()) +
				" library:\n " + err;
				message += "\n\nSuperSync cannot scan or repair this library. Recommend that you close or reconfigure this library.";
				MessageBoxFactory.showError(null, "Problem detected with library", message);
				return;
			}
            where += ", 1";
			// Cloud libraries skip the options dialog and always rescan with preview, add and
			// delete enabled.
			if (src.isCloud()) {
				o.enable(RescanOptions.OPT.ADD);
				o.enable(RescanOptions.OPT.DEL);
				src.startRescan(o);
				return;
			}
			// A new rescan offers add and delete by default in the options dialog. Result 1
			// dismisses it, and a rescan also stops when the user cleared every action.
			if (!src.rescanInProgress()) {
				o.enable(RescanOptions.OPT.ADD);
				o.enable(RescanOptions.OPT.DEL);
				RescanOptionsDialog rod = new RescanOptionsDialog(null, src, o);
				int result = rod.open();
                where += " 5;result=" + result;
				if (result == 1)
					return;
				if (!o.hasActions())
					return;
                where += " 8";
				src.startRescan(o);
                where += " 9";
			} else {
                where += " 9";
				// When a rescan is already running, a local directory library is moved to the
				// front of the queue; other library types are left as they are.
				if (src instanceof LocalDirectorySource) {
                    where += " 10";
					src.rescanToFront();
				}
			}
		}
        catch (Throwable th) {
        	// The Throwable is always reported. Outside beta builds it is then rethrown as a
        	// NullPointerException that carries the breadcrumb trail.
        	DebugLog.report(th);
        	if (!isBeta)
        		throw new NullPointerException("actionRescan error:" + where);
        }
	}

	/**
	 * Export means saving the library's index under a name the user chooses.
	 */
	public void actionExport(Source src) {
		saveAs(src);
	}

	
	/**
	 * Slot 1 is the remote library. An open remote is closed first, and if the user declines the
	 * close, nothing is opened and null is returned.
	 */
	public NetSource actionConnectToServer(DaapSite site) {
		final int sid = 1;
		// if remote already open, this will close it
		if (Source.getSource(sid) != null) {
			if (!actionClose(Source.getSource(sid), false))
				return null;
		}
		if (site == null)
			return null;
		try {
			// Demo sites are read-only and use fixed credentials after the user accepts the
			// notice; Cancel returns null.
			if (site.isDemoSite()) {	
				String msg = "You are opening a networked SuperSync demo library."+
				"\nThis library is for evaluation purposes only and is read-only."+
				"\n\nSelect any blue (remote unsynchronized) track and Click Get to add it to your library."+
	    		"\n\nTip: Type F3 in SuperSync to google the track, or try other web searches in the 'Search' menu."+
				"\n\nThis site can also be accessed in a web browser by entering:" + 
				"\n"+ site.getWebURL() +
				"\n\nMusic is licensed under Creative Commons. Subject to availability. \nContact us if you have any questions.";
				boolean b = MessageBoxFactory.askOkCancel(shell, "Opening SuperSync Demo Library", msg, true);  
				if (!b)
					return null;
				site.setUserName("demo");
				site.setDecryptedPassword("demo");
			} else {
				// The password prompt is shown for every non-demo site, even when a password is
				// already stored.
				boolean doit = !site.hasPassword();
				doit = true;
				if (doit) {
					boolean ok = GetPassword.getPasswordForSite(shell, site); 
					if (!ok)
						return null;
				}
			}
			NetSource out = SourceFactory.createNetSource(site);
			return out;
		} catch (Throwable e) {
            DebugLog.report(e, "Error with ConnectToServer");
            // Cancellation by interruption returns null silently. Other errors show a dialog with
            // the host and port, and timeouts are prefixed with a hint to start the server.
            if (e instanceof InterruptedException)
                                return null;
			String msg = e.getMessage();
			if (msg == null)
				msg = e.toString();
			if (msg.contains("timed out"))
				msg = "Make sure the SuperSync server is running.\n" + msg;
			MessageBoxFactory.showError(shell, "Unable to connect to " + site.hostAndPort() + "\n\n" + msg);
			return null;
		}		
	}


	/**
	 * Opens the wizard for a new network connection in slot 1.
	 */
	public void actionOpenServer() {
		ConfigureWizard.newNetworkConnectionWizard(1);		
	}

	/**
	 * Synthetic menu handler here
	 * @param id the synthetic menu id
	 * @param parent the menu of the item
	 */
	public void handleSyntheticAction(int id, Menu parent) {
		// Synthetic ids, marked by bit 0x8000, are routed here from the default branch of
		// handleMenuAction; they are only logged.
		logger.println("Unknown synthetic id");
		return;
	}

	/**
	 * Shows s as an error under a translated title.
	 */
	public void userError(String s) {
		MessageBoxFactory.showError(shell, GUI.i18n.getTranslation("Unexpected event"), s);
	}

	public void actionConfigurationWizard() {
		ConfigureWizard.createFirstTimeWizard();
	}

	/**
	 * Dispatches on the type of the item's data. An Integer goes to the id-based dispatcher. A
	 * RadioFilter quick-selects its filter. A DaapSite connects to that server, and a Search runs
	 * a web search.
	 */
	public void handleMenuAction(MenuItem item) {
		Object obj = item.getData();
		if (obj != null)
		{
			if (obj instanceof Integer) {
				Integer idobj = (Integer) obj;
				handleMenuAction(idobj.intValue(), item);
			}
			if (obj instanceof RadioFilter) {
				RadioFilter r = (RadioFilter) obj;
				tfm.quickSelect(r.filter);
			}
			// Debug actions marked gui run directly on the GUI thread. The others run in a
			// progress task, and a non-empty result string opens the log window with that text.
			// Errors from either path are reported rather than propagated.
			if (obj instanceof DebugActions.Action) {
				final DebugActions.Action a = (DebugActions.Action)obj;
			if (a.gui) {
				SWTAsync.assertGUI();
				try {
				a.task();
				} catch (Exception e) {
					DebugLog.report(e, a.name);
				}
				return;
			} 

			ProgressTaskThread task = new ProgressTaskThread(item.getText()) {
			public void run() {
						try {
							String result = a.task();
							if (result.length() > 0) {
								LogWindow.show();
								DebugLog.println(result);
							}
						} catch (Throwable th) {
							DebugLog.report(th, a.name);
							MessageBoxFactory.showError(null, "Error processing " + a.name, th);
						}
					}
				};
				try {
					ProgressDialog.doProgressTask(shell, task);
				} catch (Throwable th) {
					DebugLog.report(th, task.getName());
					MessageBoxFactory.showError(null, "Error processing " + task.getName(), th);
				}
			}
			if (obj instanceof DaapSite) {
				DaapSite site = (DaapSite) obj;
				actionConnectToServer(site);
				return;
			}
			if (obj instanceof Search) {
				doWebSearch((Search) obj);
				return;
			}
			return;
		}
	}

	
	public void activateLicense() {
		ActivateDialog.activate(shell);
	}

	/**
	 * Set after the user confirms a large synchronization of the whole list (expert1) or of a
	 * partial selection (expert2). Each confirmation is therefore asked at most once per
	 * EventManager.
	 */
	boolean expert1 = false;
	boolean expert2 = false;

	/**
	 * The demo state is held globally, not in this class.
	 */
	public boolean isDemo() {
		return Globals.demo;
	}
	/**
	 * Demo state has changed. This should only happen if the 
	 * user has manually changed the license code.
	 */
	public void demoStateChanged() throws Exception {
		// Acts only when the license is valid and no longer a demo. The menu update is run
		// blocking on the GUI thread because this may be called from a worker thread.
		LicenseManager lm = LicenseManager.getInstance();
		if (lm.isValid() && !lm.isDemo()) {
			Globals.licenseChanged(lm);
			// this is safe, only if user has manually changed 
			// the license code.
			SWTAsync.block(new SWTAsync("showGeneral") {
				public void task() {
					sync.appMenu.updateDemoMenus();
				}
			});
		}
	}

	/**
	 * Run the menu command with the given id.
	 * @param id the menu command id
	 * @param item the menu item, may be null
	 */
	public void handleMenuAction(final int id, MenuItem item) {
		
		// Everything below is inside one try, so any Throwable from a command ends up in the
		// report dialog at the end instead of escaping to the menu listener.
		try {
		Menu parent = null;
		if (item != null) {
			parent = item.getParent();
		}
		Source src = null;
		MenuItem mi = null;
		String menuName = null;
		int sid = -1;
		// The target library comes from the title of the parent menu's own item. A title
		// containing "Local" or "File" maps to slot 0, and "Remote" maps to slot 1. menuName is
		// replaced with the canonical library name, and sid stays -1 when there is no match.
		if (parent != null) {
			mi = parent.getParentItem();
		}
		if (mi != null) {
			menuName = mi.getText();
			if (menuName.indexOf("Local") != -1 ||
				menuName.indexOf("File") != -1) {
				sid = 0;
				src = Source.getLocal();
				menuName = Source.sourceName(sid);
			} else if(menuName.indexOf("Remote") != -1) {
				sid = 1;
				src = Source.getRemote();
				menuName = Source.sourceName(sid);
			}
		}
		switch(id) {
			case kPreferences :
				showPreferences();
				break;
			case kOpen : actionOpen(src, sid); break;
			case kSelectAll : selectAll(); break;
			// Plays the selection by default. When the menu belongs to a TrackTable or
			// PlaylistTable, that table decides which tracks to play; the TTable check comes first
			// and leaves the selection unchanged.
			case kPlay : {
				Track[] tracks = null;
				tracks = SelectedTracks.getSelectedTracks();
				Object tt = null;
				if (parent != null) {
					tt = parent.getData();
					if (tt instanceof TTable) {
					} else if (tt instanceof TrackTable) {
						tracks = ((TrackTable)tt).getTracksToPlay();
					} else if (tt instanceof PlaylistTable) {
						tracks = ((PlaylistTable)tt).getTracksToPlay();
					} 
				}
				if (tracks != null)
					SuperSyncApp.instance.playTracks(tracks);
				System.err.println("Start Playing..." + tt);
				break;
			}
			case kSyncTracks :
			case kGetTracks :
			case kPutTracks :
				syncSelection(id, parent);
				break;
			case kRemoveFromSyncQueue : sync.syncSelection(kRemoveFromSyncQueue); break;
			case kIgnore : sync.setSelectedFlags(TrackFlag.kInIgnoreList, true); break;
			case kUnignore : sync.setSelectedFlags(TrackFlag.kInIgnoreList, false); break;


			// These ids are accepted but have no action here.
			case kStatusWindow :
			case kDebug1 :
			case kDebug2 :
			case kCut :
			case kCopy :
			case kPaste :
			case kRescanBonjour :
			case kConnectToCloud :
			case kComparePlaylists :
				break;
			case kConnectToIPod : createIPodSource(); break;
			case kViewWebInterface : viewWebInterface(); break;
			// Demo builds get a notice instead of a remote rescan; nothing happens when no remote
			// library is open.
			case kRescanRemoteLibrary : {
				if (Source.getRemote() != null) {
					if (isDemo()) 
						MessageBoxFactory.showDemoOK(shell, "DEMO_LIMIT_TITLE", "DEMO_NO_RESCAN");
					else
						actionRescan(Source.getRemote());
				}
				break;
			}
			case kConfigureRemoteLibrary : actionConfigureRemoteLibrary(); break;
			case kCloseRemoteLibrary : if (Source.getRemote() != null) {
									actionClose(Source.getRemote(), true);
								}
								break;
			case kConnectToNetSource :
				unimplemented();
                break;
					
			case kDebug3 : 
				ArrayList<Track> st = SelectedTracks.getInstance().getLocal();
				ITunesUtil.debug(st);
				break;
			// Toggles: a playing player pauses, otherwise the method calls itself with kPlay and
			// the same item so the same table rules apply.
			case kPausePlay :
				if (sync.player.isPlaying()) {
					sync.player.pause();
				} else {
					handleMenuAction(kPlay, item);
				}
				break;
			case kUnpausePlay : sync.player.unpause(); break;
			case kNext :{ 
				sync.player.next();
				break; 
			}
			case kOpenXMLLibrary : ConfigureWizard.newRemoteXMLImport(); break;
			case kSearch : actionSearch(); break;
			case kPrev : sync.player.prev(); break;
			case kAbout :showAbout(); break;
			case kHomePage : BrowserShop.openLink("http://vendor.example"); break;
			case kTellAFriend : BrowserShop.openLink(URLShop.createTellMyFriends()); break;
			case kFAQ : showFAQ(); break;
			case kRegister : activateLicense(); break;
			case kHelp : actionOpenHelp(); break;
			case kExit : 
			case kQuit : 
				actionExit(); 
				break;
					
			case kLibraryOverview : showLibraryOverview(); break;
			// The new volume returned by the player is stored in the globals, and the toolbar
			// switches to the player pane to show it.
			case kVolUp  : 
				sync.getGlobals().setVolume(sync.player.increaseVolume());
				SyncToolBar.instance.switchStatus(SyncToolBar.StatusTypes.kPlayer);
				break;
			case kVolDown  : 
				sync.getGlobals().setVolume(sync.player.decreaseVolume());
				SyncToolBar.instance.switchStatus(SyncToolBar.StatusTypes.kPlayer);
				break;
				
			case kDebugIDs : sync.toggleDebugIDs(); break;
			case kOpenLicense : actionOpenLicense(); break;
			case kGetInfo : actionGetInfo(); break;
					
			case kConfigureLocalLibrary : actionConfigureLocalLibrary(); break;
			case kClearMusicLibrary : if (Source.getLocal() != null) {
								actionClose(Source.getLocal(), false);
			}
			break;
			case kRescanLocalLibrary : 
				if (Source.getLocal() != null) {
					actionRescan(Source.getLocal());
				}
				break;
			case kCredits : 
				actionOpenCredits();
				break;
			case kOpenURL : actionOpenServer(); break;
			case kShowAll : sync.showAll(); break;
			case kStatusPlayer : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kPlayer); break;
			case kStatusConnections : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kConnection); break;
			case kStatusTransfers : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kTransfers); break;
			case kStatusSelection : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kSelection); break;
			case kStatusLibrary : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kLibrary); break;
			case kStatusSystemInfo : SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kSystemInfo); break;
			case kStatusITunes : 
				ITunesSource it = Source.getITunesSource();
				if (it != null)
					it.refreshITunes(true, null);
				SyncToolBar.instance.setCurrentStatus(SyncToolBar.StatusTypes.kITunes);
				break;
			case kBugReport : BugReportDialog.submitFeedback(shell); break;
			case kLockStatus :
				SyncToolBar.instance.setLocked(!SyncToolBar.instance.statusLocked());
				break;
				
			case kDebugShowSleak :
			    Sleak sleak = new Sleak();
				sleak.open();
				break;
			case kCancelDownloads : cancelQueue(sync.getDownloadQueue()); break;
			case kPauseDownloads : pauseQueue(sync.getDownloadQueue()); break;
			case kResumeDownloads : resumeQueue(sync.getDownloadQueue()); break;
			case kShowConsole : LogWindow.show(); break;
			case kCheckForUpdate : {
				actionCheckUpdate(); 
				break;
			}
			// Replaces the current search with an exact artist or album match on the lowercase
			// name of the first selected track.
			case kFindMatchingArtist : 
			case kFindMatchingAlbum :  
				Track track = SelectedTracks.firstSelected();
				if (track != null) {
					tfm.searchFilter.clear();
					if (id == kFindMatchingArtist)
						tfm.searchFilter.matchArtist(track.artistItem.lowercaseName); 
					if (id == kFindMatchingAlbum)
						tfm.searchFilter.matchAlbum(track.albumItem.lowercaseName); 
					sync.search();
					DebugLog.println("search " + tfm.searchFilter.toString());
				}
				break;
					
			case kFindPossibleDuplicates :
				track = SelectedTracks.firstSelected();
				if (track != null)
					showPossibleMatches(track);
				break;
						
			case kDebugInspector :
				SyncInspector.show(); 
				break;
					
				
			// Uses the first selected local file; if it exists on disk, its absolute path is
			// revealed with the platform file browser.
			case kShowInFinder :
				
				track = sync.getSelected().getFirstSelectedLocalFile(); 
				if (track != null) {
					File f = track.getFileExists();
					if (f != null) {
						try {
							switch(id) {
							case kShowInFinder : 	PlatformUtils.showFile(f.getAbsolutePath());  
							break;

							case kOpenInITunes :
								sync.stopPlaying();
								ITunesUtil.select(track);
								ITunesUtil.play(track);
								break;

							case kSelectInITunes :
								ITunesUtil.select(track);
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else if (id == kOpenInITunes && Source.getITunesSource() != null) {
							ITunesActionQueue.instance.playTrack(track, null);
					}
					return;	
				}
				break;
			case kReplaceLocal :
			case kReplaceRemote :
				actionReplaceTracks(id);
				break;
			case kCancelUploads :
				cancelQueue(sync.getUploadQueue());
				break;
			case kPauseUploads : 
				pauseQueue(sync.getUploadQueue());
				break;
			case kResumeUploads : 
				resumeQueue(sync.getUploadQueue());
				break;
			case kShowTransferProgress :
				openTransferStatus(); 
				break;
			case kRescanITunes :
				ITunesSource ld = Source.getITunesSource();
				if (ld != null)
					ld.refreshITunes(true, null);
				break;
		
			// A failed check is turned into a retry hint dialog instead of reaching the generic
			// command error handler.
			case kCheckITunes :
				try {
					checkITunes();
				} catch (Exception e) {
					String m = e.getMessage();
					String msg = "Check iTunes did not succeed. You can try again.\n\n";
					if (m != null)
						msg += "Message: " + e.getMessage() + "\n\n"; 
					msg += "If you continue to have problems, try quitting and restarting " +
					"iTunes and/or SuperSync.";
					MessageBoxFactory.showError(null, msg);
				}
				break;
										
			case kPutInTrash :
				trashSelectedTracks();
				break;
				
			case kRemoveFromTrash :
				removeSelectedTracksFromTrash();
				break;
				
			case kEmptyTrash :
				emptyTrash("Empty Trash Menu Item");
				break;
						
 			case kShowIPAddress : 
 				showIPAddressHelp();
				break;
				
			// Only file kinds that iTunes supports are sent. Playback here is stopped first so
			// that the two players do not overlap, and iTunes errors are ignored.
			case kOpenInITunes :
				Track pt = sync.getSelected().getFirstSelectedLocalFile(); 
				if (pt != null  && pt.getKind().iTunesSupport()) {
					sync.stopPlaying();
					try {
						ITunesUtil.select(pt);
						ITunesUtil.play(pt);
					} catch (Exception e) {
					}
				}
				break;
			case kPauseITunesUpdates :
				toggleITunesUpdates();
				break;
			case kRemoveFromLibrary :
				removeFromLibrary();
				break;
			case kSyncPlaylists :
			case kPutPlaylists :
			case kGetPlaylists :
		   		// Interruption is only logged; other failures show an error naming the playlist
		   		// sync.
		   		try {
		   			syncSelectedPlaylists(id, false);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					MessageBoxFactory.showError(shell, "Unable to sync playlist", e);
				} 			
				break;
			case kMarkTracks :
				sync.setSelectedFlags(TrackFlag.kMarked, true);
				break;
			case kUnmarkTracks :
				sync.setSelectedFlags(TrackFlag.kMarked, false);
				break;
			case kUpdateMetaInfo :
			case kUpdateLocalMeta :
			case kUpdateRemoteMeta :
				updateSelectedMetaInfo(); 
				break;
			case kLicenseInfo :
				ActivateDialog.licenseInfoWebPage();
				break;
			case kCompareTracks :
				DuplicateInspectorWindow.compareSelectedTracks();
				break;
			case kShowSettings :
				showSettingsDirectory();
				break;
					
			case kShowPlaylists :
				Globals.getInstance().showPlaylists = !(Globals.getInstance().showPlaylists);
				sync.redrawFilterTree();
				break;
			case kShowArtworkPanel :
				sync.toggleArtwork();
				break;
					
			case kLocalLibraryInfo : GetLibraryInfoDialog.create(shell, 0);
			break;
			case kRemoteLibraryInfo : GetLibraryInfoDialog.create(shell, 1);
			break;
					
			case kRefreshPlaylists :
				refreshPlaylists();
				break;

			case kShowArtwork :
				showArtwork();
				break;
			case kCompareArtwork :
				compareArtwork();
				break;
			case kViewInBrowser : viewInBrowser(item); break;
			case kRemoteWebInterface : remoteWebInterface(); break;
			// With no playlists selected, all playlists are considered, and all=true lets the
			// exporter say when one side has nothing to export.
			case kExportSmartPlaylists : 
				if (isDemo()) {
					MessageBoxFactory.showDemoOK(shell, "Smart Playlist Export...", "Smart Playlist Exporting is available to registered users of SuperSync.");
					break; 	
				}
				ArrayList<Playlist> pl = SelectedTracks.getSelectedPlaylists();
				boolean all = false;
				if (pl.size() == 0) {
					pl = PlaylistManager.instance.getAllSorted();
					all = true;
				}
				exportSmartPlaylists(pl, all); break;	
			case kFindArtwork :
				findArtwork();
				break;
			case kSyncArtwork : doArtworkCompare(); break;
			case kToggleFilter :
				toggleFilters();
				break;
			case kTutorials :
				BrowserShop.openLink("http://vendor.example/tutorials.php");
				break;
			case kShareFacebook :
				shareFacebook();
				break;

			case kShowTracksInPopup :
				showTracksInPath(item);
				break;
						
			case kShowFilters :
				Globals.getInstance().showFilters = !Globals.getInstance().showFilters;
				sync.redrawFilterTree();
				Globals.save();
				break;
						
			case kExploreLibrary :
				if (src != null)
					src.exploreLibrary();
				break;	
						
			// Only slots 0 and 1 are valid here, which the menu-name parsing above provides.
			case kConnectToMediaFolder :
				assert sid == 1 ||
						sid == 0;
				ConfigureWizard.newMediaFolderLibrary(sid);
				break;
					
			case kSelectInITunes :
				
				ITunesUtil.select(sync.getSelected().getLocal());
				
				break;	
							
			case kScanForPersonalization :
				Personalization.scanForPersonalization(shell);
				break;	
			
			// Both ids open the Match status window once the cloud playlists exist; until then
			// they open the setup dialog instead.
			case kShowCloudStatus :
			case kSetupCloudSupport :
				if (!MatchUtils.hasCloudPlaylists()) {
					MatchUtils.showSetupPlaylistsDialog();
					break;
				}
				
				MatchStatusWindow.show();
				break;
					
			case kClearPlaylist :
				Playlist scratch = PlaylistManager.instance.getSuperSyncPlaylist(SSPlaylist.kScratchPlaylist);
				ITunesActionQueue.instance.clearPlaylist(scratch, null);
				break;
			case kDeletePlaylist :
				deleteSelectedPlaylists();
				break;
			case kUncheckSelection :
				setEnabled(sync.getSelected().getLocal(), false);
				break;
			case kCheckSelection :
				setEnabled(sync.getSelected().getLocal(), true);
				break;
			// Re-checks every local track (source 0) that carries the unchecked flag.
			case kCheckAllTracks :
				setEnabled(TrackManager.instance.getFlagTracks(0, 
						TrackFlag.kUnchecked), true);
				break;
			case kRepairDuplicates :
				RemoveDuplicatesAction.repairDuplicates(SuperSyncApp.instance.getSelected().getTracks(), isDemo());
				break;
			// Clears the trash flag on every trashed track without deleting anything.
			case kRemoveAllFromTrash :
				TrackManager.instance.setFlags(TrackManager.instance.getFlagTracks(TrackFlag.kInTrash),
						TrackFlag.kInTrash, false);
				break;
			case kViewTracks :
				app.viewTracks();
				break;
			case kViewPlaylists :
				app.viewPlaylists();
				break;
			case kOrganizeFile :
				actionOrganizeFilePath();
				break;
			case kRefreshLocalLibrary :
				src = Source.getLocal();
				if (src != null)
					src.refreshTracks();
				break;
			case kRefreshRemoteLibrary :
				src = Source.getRemote();
				if (src != null)
					src.refreshTracks();
				break;
		 	default :
		 		// Ids with bit 0x8000 set, such as 0x8003, are synthetic. Other unknown ids are
		 		// logged with their name from menuNames when the id is within range.
		 		if ((id & 0x8000) != 0) {
		 			handleSyntheticAction(id, parent);
		 		} else {
		 			menuName = "? ";
		 			if (id >= 0 && id < menuNames.length)
		 				menuName = menuNames[id];
		 			logger.error("Unknown menu command:" + id + "=" + menuName);
		 		}
		 	
		 	
		}
		} catch (Throwable t) {
			t.printStackTrace();
			String menuName = "? ";
 			if (id >= 0 && id < menuNames.length)
 				menuName = menuNames[id];
			String[] yn = {"Report", "Continue"};
			String title = "Error processing command";
			String message = "The command '" + menuName + "' could not be completed.";
			if (t.getMessage() != null)
				message += "\nError: " + t.getMessage();
			message += "\n\nIf you would like to report this error to the developer.";
			String task = "Menu Action: " + id + " " + menuName;
			logger.report(t, task);
			// The debug commands fail silently apart from the log. Other commands offer Report
			// (button 0) or Continue, and Report opens the bug report dialog.
			if (id != kDebug1 && id != kDebug2 && id != kDebug3) {
				int r = MessageBoxFactory.showGeneral(shell, 1, title, message, yn, 1, null);
				if (r == 0)
					BugReportDialog.reportError(shell, t, task, true);
			}
		}
	}    
			
	/**
	 * Opens the remote server's host and port over http in the browser; nothing happens without a
	 * network source.
	 */
	private void remoteWebInterface() {
		NetSource ns = Source.getNetSource();   
		if (ns != null) {
			String url = "http://" + ns.getSite().hostAndPort();
			BrowserShop.openLink(url);
		}	
	}

	/**
	 * The target path is built from the source's organization rule for the current file mode,
	 * placed under the track's media directory. The file is moved there and the new location is
	 * returned. A track without a directory throws.
	 */
	private File organizeTrackFileLocation(Track t) throws Exception {
		Source s = Source.getSource(t);
		String path = s.organizedPath(t, File.separatorChar, Globals.getInstance().fileMode);
		  
		MediaDirectory md = s.getDirectoryPath(t);
		if (md == null) 
			throw new Exception("No destination directory for track");

		File newLocation = new File(md.dir, path);
		s.moveTrack(t, newLocation);
		return newLocation;
	}
	
	/**
	 * Only local tracks that are outside the library and still on disk are moved. The try
	 * surrounds the whole loop, so the first failure stops the remaining moves.
	 */
	private void actionOrganizeFilePath() {
		try {
			for (Track t: SelectedTracks.getInstance().tracks) {
				if (t.isLocal() && t.getFlag(TrackFlag.kOutsideLibrary) &&
						!t.getFlag(TrackFlag.kNotFound)) {
					organizeTrackFileLocation(t);
				}
			}

		} catch (Exception e) {
			MessageBoxFactory.showError(null, "error moving track file", e);
		}		
		
		
	}
	
	/**
	 * With a local library open, task runs on the GUI thread through a blocking SWTAsync call made
	 * from a non-cancellable progress thread, so a progress dialog shows while it runs. Without a
	 * local library, task runs directly on the caller's thread.
	 */
	public void longGUIOperation(final String name, final Runnable task) {
		Source src = Source.getLocal();
		if (src != null) {

			Thread r = new ProgressTaskThread(name) {
				public boolean canCancel() {return false;}
				public void run() {
					try {
						SWTAsync.block(new SWTAsync(name) {
							public void task() {
								task.run();
							}
						});
					} catch (Exception e) {
						this.setError(e, "");
					}
				}
			};
			try {
				src.doProgressTask(shell, (ProgressTaskThread)r);
			} catch (Throwable th) {
				MessageBoxFactory.showError(shell, th.getMessage());
			}
		}
		else
			task.run();
	}
	
	private void selectAll() {
				sync.selectAll(); 
	}

	private void actionOpenCredits() {
		BrowserShop.openLink("http://vendor.example/docs/license.php");
	}

	/**
	 * Checking and unchecking go through the iTunes action queue inside a progress task; nothing
	 * happens when there is no iTunes source.
	 */
	private void setEnabled(final ArrayList<Track> localTracks, final boolean b) {
		final ITunesSource src = Source.getITunesSource();
		if (src != null) {
			Thread r = new ProgressTaskThread( (b ? "Checking" : "Unchecking") + " Selection...") {
				public void run() {
					try {
						if (b)
							src.actionQueue.setChecked(localTracks, this);
						else
							src.actionQueue.setUnchecked(localTracks, this);
					} catch (Exception e) {
						this.setError(e, "");
					}
				}
			};
			try {
				src.doProgressTask(shell, (ProgressTaskThread)r);
			} catch (Throwable th) {
				MessageBoxFactory.showError(shell, th.getMessage());
			}
		}
	}	

	/**
	 * Exactly two selected tracks are compared with each other. Any other selection compares the
	 * first track with its first synchronized counterpart, and an empty selection makes the index
	 * access throw.
	 */
	private void compareArtwork() {
		Track[] selectedTracks = SelectedTracks.getInstance().tracks;
		if (selectedTracks.length == 2)
			compareArtwork(selectedTracks[0], selectedTracks[1]);
		else
			compareArtwork(selectedTracks[0], 
				selectedTracks[0].getFirstSynchronizedTrack());
		
	}
	/**
	 * Playlist commands with selected playlists go straight to playlist sync. Track sync needs
	 * both libraries open. dl and ul are the selection's get and put counts for the command. For
	 * example, get 3 and put 1 gives the question "get 3 tracks and put 1 track".
	 */
	private void syncSelection(int id, Menu parent) {
				SelectedTracks selected = sync.getSelected();

	   			switch (id) {
	   			case kGetPlaylists:
                case kPutPlaylists:
                case kSyncPlaylists:
                    ArrayList<Playlist> pl = SelectedTracks.getInstance().getPlaylists();
                    if (pl.size() > 0) {
                    	try {
                    		syncSelectedPlaylists(id, false);
                    	} catch (Throwable e) { }
	   					return;
                    }
                    break;
	   			}
				if (Source.getLocal() == null || Source.getRemote() == null) {
					userError("Two libraries must be open before you can synchronize.");
					return;
				}
				isDemo();
	   			String syncTask = "";
	   		    int dl = 0, ul = 0;
	   			switch (id) {
	   			case kSyncTracks :
	   				dl = selected.toGet;
	   				ul = selected.toPut;
	   				break;
	   			case kRemoveFromSyncQueue : 
	   				return;
	   			case kGetTracks :
	   				dl = selected.toGet;
	   				break;
	   			case kPutTracks :
	   				ul = selected.toPut;
	   				break;
	   			default :    	DebugLog.report("Error with sync selection:" + id);
	   			}
	   			if (dl > 0) {
	   				syncTask += "get " + dl + " track";
	   				if (dl > 1) syncTask += "s";
	   			}
	   			if (ul > 0) {
	   				if (syncTask.length() > 0)
	   					syncTask += " and ";
	   				syncTask += "put " + ul + " track";
	   				if (ul > 1)
	   					syncTask+="s";
	   			}
	   			String msg = "Are you sure you want to " + syncTask + "?";
	   			// Thresholds differ: more than 50 tracks when the whole list is selected, more
	   			// than 500 otherwise. Once confirmed, the expert flag suppresses that prompt from
	   			// then on.
	   			if (selected.allSelected) {
	   				if (dl+ul > 50 && !expert1) {
	   					boolean b = MessageBoxFactory.showGeneralYesNo(shell, "Confirm Synchronization", msg);
	   					if (!b)
	   						return;
	   					expert1 = true;
	   				}
	   			} else {
	   				if (dl+ul > 500 && !expert2) {
	   					boolean b = MessageBoxFactory.showGeneralYesNo(shell, "Confirm Synchronization", msg);
	   					if (!b)
	   						return;
	   					expert2 = true;
	   				}
	   			}
	   			// With no tracks to move, the command falls back to syncing the selected playlists
	   			// and requires their tracks to be fully synced.
	   			if (dl + ul == 0) {
	   				try {
	   					syncSelectedPlaylists(id, true);
	   				} catch (Exception e) {
	   					MessageBoxFactory.showError(shell, e.getMessage());
	   				}
	   				return;
	   			} 
	   			Object o = null;
	   			if (parent != null) {
	   				o = parent.getData();
	   			}
	   			EventTimer evt = new EventTimer();
	   			// When invoked from a table's context menu, the whole table is selected for the
	   			// sync and then deselected.
	   			if (o != null && o instanceof TTable) {
	   				sync.selectAll();
	   				sync.syncSelection(id);
	   				sync.selectNone();
	   			} else {
	   				sync.syncSelection(id);
	   			}
	   			logger.println(evt.reportString("SyncSel"));
	}

	/**
	 * Diagnostic that compares each local track's organized path (mode 2) with its actual relative
	 * path, ignoring case, and prints the ok and bad totals. Tracks outside the library are
	 * skipped.
	 */
	private void checkOrganized() {
		Source s = Source.getLocal();
		if (s != null) {
			int ok = 0, bad = 0;
			Track[] t = s.getAllTracks();
			for (int x=0; x < t.length; x++) {
				if (t[x].getFlag(TrackFlag.kOutsideLibrary))
					continue;
				if (t[x].getArtist().startsWith("AC"))
					continue;
				String org = s.organizedPath(t[x], s.fileSeparator, 2);
				String rel = s.relativeFilePath(t[x], s.fileSeparator);
				if (org.equalsIgnoreCase(rel)) {
					ok++;
				} else {
					bad++;
					if (!t[x].hasVideo()) {	
						if (t[x].isCompilation())
							DebugLog.println(t[x].inspect(","));
						if (t[x].getAlbum().equals("Night Song"))
							DebugLog.println(t[x].inspect(","));
						DebugLog.println("org:" + org + "\nrel:" + rel + " " + t[x].getFile().getAbsolutePath());
						if (org.indexOf("To Live And Die") != -1) {
							DebugLog.println(NuUtils.debugAscii(org.getBytes()));
							DebugLog.println(NuUtils.debugAscii(rel.getBytes()));
						}
						String test = s.organizedPath(t[x], s.fileSeparator, 2);
						if (test.length() > 0) {
							
						}
					}
				}
			}
			DebugLog.println("Total=" + t.length + " ok=" + ok + " bad=" + bad);
		}
	}
	
	/**
	 * The position of the clicked item within its menu is passed to the source as the directory
	 * level. The parent menu's data must be the Track. A non-empty path becomes a file-path
	 * search.
	 */
	private void showTracksInPath(MenuItem mi) {
		Menu parent = mi.getParent();
		MenuItem[] items = parent.getItems();
		int index = -1;
		for (int x=0; x < items.length; x++) {
			if  (mi.equals(items[x])) {
				index = x;
				break;
			}
		}
		if (index != -1) {
			Track t = (Track) parent.getData();
			Source s = Source.getSource(t);
			if (s != null) {
				String searchPath = s.getDirectoryLevel(t, index);
				logger.println(searchPath);
				if (searchPath.length() > 0) {
					tfm.searchFilter.clear();
					tfm.searchFilter.setFilePath(searchPath);
					sync.search();
				}
			}
			
		}
	}

	/**
	 * Works on the selected local tracks only. filesOutside is counted only among files still on
	 * disk. The removal is recommended when none are on disk or when every on-disk file is outside
	 * the library. For example, 3 tracks, 2 on disk and both outside, give "(outside library) ...
	 * 3 files? (Recommended)" with both count lines.
	 */
	private void removeFromLibrary() {
		try {
			Collection<Track> list = TrackUtil.extractLocal(SelectedTracks.getSelectedTracksList());
			String msg;
			if (list.size() > 0) {
				boolean yes = true;
				int filesOnDisk = 0;
                int filesNotOnDisk = 0;
                int filesOutside = 0;
                for (Track t: list) {
                	if (t.getFileExists() != null) {
                			
                		if (t.getFlag(TrackFlag.kOutsideLibrary))
                			filesOutside++;
        					filesOnDisk++;
                	} else {
                		filesNotOnDisk++;
                	}        		
                }
				boolean recommend = true;
				msg = "";
				if (filesOnDisk > 0) {
					if (filesOutside == filesOnDisk) {
						msg = "Are you sure you want to remove the (outside library) file references to " + 
						list.size() + " file";
					} else {
						recommend = false;
						msg = "Are you sure you want to remove the file references to " +
						list.size() + " file";
					}
				} else {
					msg = "Remove the file broken track references to " +
					list.size() + " file";
				}
				if (list.size() > 1)
					msg += "s";
				msg += "?";
								
				if (recommend)
						msg += " (Recommended)";
					else
						msg += " (Not Recommended--they may return with the next rescan.)";
				msg += "\n";
				if (filesNotOnDisk > 0) {
					msg += "Tracks not on disk: "+ filesNotOnDisk + " of " + list.size() + "\n";
					if (filesOnDisk > 0) {
						msg += "Tracks on disk: "+ filesOnDisk + " of " + list.size() + "\n";
					}
				} else {
					msg += "Tracks: " + filesOnDisk + " files on disk will be removed from iTunes, but not deleted from your disk.";
				}
					
								
				yes = MessageBoxFactory.askYesNo(shell, "Remove Track References from iTunes?", msg, yes);
						
				if (yes) {
					// The track is first removed from playlists, then from iTunes (errors
					// ignored), then from the track manager. The local library is marked as
					// needing a save so the removal persists.
					Thread r = new ProgressTaskThread("Remove Links from iTunes...") {
						public boolean canCancel() {return false;}
						public void run() {
							PlaylistManager.instance.removeFromPlaylists(list);
							try {
								if (Source.getITunesSource() != null)
									Source.getITunesSource().actionQueue.removeFromITunes((ArrayList<Track>) list, this);		
							} catch (Throwable th) { }
							TrackManager.instance.removeTracks(list, true);
							Source.getLocal().setNeedSave(true);
						}
					};
					ProgressDialog.doProgressTask(shell, (ProgressTaskThread)r);
				}
			}
		} catch (Throwable th) {
			MessageBoxFactory.showError(shell, "Unable to remove from iTunes", th);
		}
	}

	/**
	 * Opens the application's page on the social network in the default browser.
	 */
	private void shareFacebook() {
		String url = "https://www.facebook.com/pages/example-page/203";
		BrowserShop.openLink(url);	
	}

	/**
	 * Any failure of the web search is swallowed.
	 */
	private void doWebSearch(Search s) {
		try {
			SearchRunner.doWebSearch(shell, s);
		} catch (Throwable e) {
		}
	}

	/**
	 * Flips the check state of each selected non-radio filter. The filter manager is flushed and
	 * the tree refreshed only when at least one filter actually changed.
	 */
	private void toggleFilters() {
		boolean changed = false;
		for (Iterator iterator = FilterTree.instance.getSelectedFilters().iterator(); iterator.hasNext();) {
			TrackFilter tf = (TrackFilter) iterator.next();
			if (tf.isRadioButton)
				continue;
			if (tf.setCheckFiltered(!tf.isCheckFiltered()))
				changed = true;
		}
		if (changed) {
			tfm.flush();
			FilterTree.instance.needRefresh();
		}
	}

	/**
	 * A table row supplies the table's kind and the item's name, and needs exactly one selected
	 * row. The filter tree supplies the first selected playlist's name and id. Errors are only
	 * printed.
	 */
	private void viewInBrowser(MenuItem item) {
		try {
		Menu menu = item.getParent();
		Object obj = null;
		Object tab = menu.getData();
		if (tab == null)
			return;
		if (tab instanceof TTable) {
			TTable t = (TTable) tab;
			TableItem[] r = t.getSelection();
			if (r.length != 1)
				return;
			TTData tt = t.getTableData(r[0]);
			obj = tt.getTrackItem();
			viewInBrowser(t.getKind(), tt.getTrackItem().getName(), -1);
		} else if (tab instanceof FilterTree) {
				Playlist p = sync.getSelected().getFirstSelectedPlaylist();
				if (p != null) {
					viewInBrowser("playlist", p.getName(), p.getID());
				}
			
		}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds a query URL for the local server. For example, tab "artist", name "Beck" and id -1
	 * give "/?tab=artist&name=Beck"; an empty name or id -1 leaves that argument out. If the
	 * server is not running, a notice explains how to enable web access.
	 */
	private void viewInBrowser(String tab, String name, int id) throws Exception  {
		SuperSyncServer sd = SuperSyncServer.instance;
		if (sd != null && sd.isRunning()) {
			String u = UrlEncoded.encodeString(name);
			String arg;
			if (name.length() > 0)
				arg = "&name=" + u;
			else
				arg = "";
			String argid;
			if (id != -1)
				argid = "&id=" + id;
			else
				argid = "";
			BrowserShop.openLink("http://localhost:" + sd.getPort() + "/?tab=" + tab + arg + argid);
			
			return;
		} 
		String message = "To access your music from a web browser (iPhone, Safari, Firefox, or IE), enable the SuperSync server and check Web Access.";
		MessageBoxFactory.showInfo(shell, "Web Access Not Available", message); 
	}

	/**
	 * Refreshes the network library, re-checks iTunes, then marks the playlist tree for refresh. A
	 * failure in the first two steps does not stop the later ones.
	 */
	private void refreshPlaylists() {
		NetSource ns = Source.getNetSource();
		if (ns != null) {
			try {
				ns.refreshTracks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			checkITunes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshPlaylistTree();
	}

	/**
	 * Counts exportable smart playlists (not distinguished) per side. With only one side
	 * available, a two-button dialog is shown and button 1 cancels. With both, three buttons are
	 * shown: 0 picks remote, 1 local and 2 cancels. Nothing exportable shows an error only when
	 * all playlists were being exported.
	 */
	private void exportSmartPlaylists(
			ArrayList<Playlist> selectedPlaylists, 
			boolean all) {
		
		String msg = "Smart playlists can be exported to an XML file using SuperSync, then imported into iTunes.\n\n";
		final int kRemote = 1;
		final int kLocal = 0;
		int lc=0, rc=0, source = -1;
		
		for (Playlist p: selectedPlaylists) {
			if (p.isSmart() && !p.isDistinguished()) {
				if (p.isLocal())
					lc++;
				else 
					rc++;
			}
		}
		if (lc==0 && rc==0) {
			if (all)
				MessageBoxFactory.showError(shell, "No Smart Playlists are available to export.");
			return;
		}
		String playlist = "Playlist";
		if (rc > 0) {
			msg += "Select Export Remote to export the (" + rc + 
			") Smart " + playlist + " from the remote into a file that can be imported into your local iTunes library.\n\n";
		}
		if (lc > 0) {
			msg += "Select Export Local to export your (" + lc + 
			") local Smart " + playlist + " into a file that can be imported into another iTunes library.\n\n";
		}
		if (all && rc == 0) {
			msg += "(No remote smart playlists are available to export.)";
		}
		if (all && lc == 0) {
			msg += "(No local smart playlists are available to export.)";
		}
		if (lc==0 || rc==0) {
			String[] lb = {"Export Local", "Cancel"};
			String[] rb = {"Export Remote", "Cancel"};
			String[] btns;
			if (lc > 0) {
				source = kLocal;
				btns = lb;
			} else {
				source = kRemote; 
				btns = rb;
			}
			int i = MessageBoxFactory.showGeneral(shell, "Export Smart " + playlist, msg, btns, 0, null);
			if (i==1)
				return;
		} else {
			String[] buttons = {"Export Remote", "Export Local", "Cancel"};
			int i = MessageBoxFactory.showGeneral(shell, "Export Smart " + playlist, msg, buttons, 0, null);
			if (i==2)
				return;
			switch (i) {
			case 0 : source = kRemote; break;
			case 1 : source = kLocal; break;
			}
		}
		ArrayList<Playlist> pl = new ArrayList<Playlist>();
		for (Playlist p: selectedPlaylists) {
			// Each chosen playlist's ancestor folders are added too, so the exported hierarchy can
			// be rebuilt. The climb stops at the first ancestor already collected.
			if (p.source == source && p.isSmart() && !p.isDistinguished()) {
				pl.add(p);
				// add folders above this playlist
				for (Playlist parent = p.parent(); parent != null && !pl.contains(parent); parent = parent.parent()) {
					pl.add(parent);
				}
			}
		}
		if (pl.size() > 0) {
			String out = PlaylistManager.toSmartToXML(pl);
			try {
				// The file name is the lowercased source name plus " smart playlist.xml"; the
				// instructions dialog appears only when the save actually produced a file.
				String fname = Source.sourceName(source) + " smart " + playlist + ".xml";
				File f = FileShop.exportFile(fname.toLowerCase(), out.getBytes());
				if (f != null) {
					msg = "You can now import this xml file into a different iTunes to synchronize the Smart " + playlist + ".\n\n";
					msg += "From iTunes, select the menu File: Library->Import Playlist...\n";
					msg +="Choose the file  '" + f.getAbsolutePath() + "' you just saved.\n";
					msg +="\nWarning: Do not import this file into this iTunes or any iTunes that already contains these smart playlists or you'll end up with duplicates.";
					MessageBoxFactory.showInfo(shell, "Successfully Exported Smart " + playlist, msg);
				}
			} catch (Throwable t) {
				MessageBoxFactory.showError(shell, "Error exporting smart " + playlist +"!\n" + t.getMessage());
			}
		}
	}

	/**
	 * Uses the currently active shell as parent, so the artwork opens over whichever window has
	 * focus.
	 */
	private void showArtwork() {
		Track t = SelectedTracks.getInstance().firstTrack();
		if (t != null) {
			showArtwork(Display.getCurrent().getActiveShell(), t);
		}

	}
    /**
     * Opens both artwork sets one after the other; any error is only printed.
     */
    private void compareArtwork(Track t1, Track t2) {
        try {
        showArtwork(shell, t1);
        showArtwork(shell, t2);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }  

    /**
     * Opens the artwork finder for the first selected track, if any.
     */
    private void findArtwork() {
        Track t = SelectedTracks.getInstance().firstTrack();
        if (t != null)
            FindArtDialog.create(t);
    }

	/**
	 * When the preferences file does not exist yet, it is created by saving the globals, so there
	 * is a file to reveal.
	 */
	private void showSettingsDirectory() throws IOException {
		File prefs = Directories.instance.getPrefsFile();
		if (!prefs.exists())
			Globals.save();
		if (prefs.exists())
			PlatformUtils.showFile(prefs.getAbsolutePath());
	}

	/**
	 * An open remote must be closed first through confirmClose. If the remote still exists after
	 * closeSource, the phone or iPod source is not created. Creation errors are reported, not
	 * shown.
	 */
	private void createIPodSource() {
		Source r = Source.getRemote();
		if (r != null) {
			if (!confirmClose(true))
				return;
			sync.closeSource(r);
			if (Source.hasRemote()) 
				return;
		}
		try {
			SourceFactory.createPhoneOrPodSource();
		} catch (Exception e) {
			DebugLog.report(e);
		}
	}

	/**
	 * Follows the same close-then-create steps as createIPodSource, for a read-only XML library.
	 */
	private void openRemoteXML() {
		Source r = Source.getRemote();
		if (r != null) {
			if (!confirmClose(true))
				return;
			sync.closeSource(r);
			if (Source.hasRemote()) 
				return;
		}
		SourceFactory.createRemoteXMLSource();
	}

	public void refreshPlaylistTree() {
		FilterTree.instance.needRefresh();
	}

	private void viewWebInterface() {
		SuperSyncServer sd = SuperSyncServer.instance;
		if (sd != null && sd.isRunning()) {
			BrowserShop.openLink("http://localhost:" + sd.getPort() + "/");
			
			return;
		} 
		String message = "To access your music from a web browser (iPhone, Safari, Firefox, or IE), enable the SuperSync server and check Web Access.";
		MessageBoxFactory.showInfo(shell, "Web Access Not Available", message); 
	}

	/**
	 * Shows the track and each of its similar tracks as an exact-match search after clearing all
	 * filters; nothing happens when there are no similar tracks.
	 */
	public void showPossibleMatches(Track t) {
		SimilarTrack[] st = t.getSimilarTracks();
		if (t == null || st.length <= 0)
			return;
		tfm.showAllFilters();
        ArrayList<Track> l = new ArrayList<Track>();
        l.add(t);
        for (int x=0; x < st.length; x++) {
            l.add(st[x].otherTrack(t));
        }
        tfm.searchFilter.setMatchOnly(l);
		sync.search();
	}

	/**
	 * The copy-in-progress flag is cleared on every removed track before the running worker is
	 * aborted, so no track stays marked as copying.
	 */
	public void cancelQueue(TrackQueue q) {
		for (Track t: q.clearList()) {
			t.setFlag(TrackFlag.kCopyInProgress, false);
		}
		q.abortCurrentWorker();
	}

	/**
	 * Toggles: a running queue is paused with the user-paused error code, and a paused one
	 * resumes.
	 */
	public void pauseQueue(TrackQueue q) {
		if (!q.isPaused()) 
			q.pauseQueue("User Paused", NetworkError.kUserPaused);
		else 
			q.resumeQueue();
	}

	public void resumeQueue(TrackQueue q) {
		q.resumeQueue();
	}

	/**
	 * Get a directory name from the user
	 * @return Returns the directory path.
	 */
	public String getImportDirectory(String selectedDir, String title) {
		// SWT's DirectoryDialog returns null when the user cancels, so callers must handle null.
		DirectoryDialog directoryDialog = new DirectoryDialog(shell);
		directoryDialog.setFilterPath(selectedDir);
		directoryDialog.setMessage(GUI.i18n.getTranslation(title));
		return directoryDialog.open(); 
	}


	public void import1() { 
		ImportDirectory importDialog = 
			new ImportDirectory(shell, 
					GUI.i18n.getTranslation("Import Directory"), 
					GUI.i18n.getTranslation("Please select a directory to import.")
			);
		importDialog.open();
	}

	public void import2() {
		getImportDirectory("", "testing import 2");
	}

	
	/**
	 * Result 0 means the dialog was accepted. A missing or nonexistent path ends quietly; an
	 * accepted path is only logged.
	 */
	public void importDirectory() {
		ImportDirectory importDialog = 
			new ImportDirectory(shell, 
					GUI.i18n.getTranslation("Import Directory"), 
					GUI.i18n.getTranslation("Please select a directory to import.")
			);
		if (importDialog.open() == 0) {
			String dirPath = importDialog.getDirectoryPath();
			if (dirPath == null || !new File(dirPath).exists()) {
				return;
			}
			try {
					logger.println("Import " + dirPath);
			} catch (Exception e) {
				SuperSyncApp.report(e, "import error");
			}
		}
	}

	public void unimplemented() {
		MessageBoxFactory.showInfo(shell, 
			GUI.i18n.getTranslation("Oops"),
			GUI.i18n.getTranslation("This feature has not been implemented!"));
	}


	public void changeLocalSource() {
	}	

	/**
	 * SWTAsync task that shows the open-error message with Retry, Ignore and a third stop option.
	 * result holds the chosen button index, or -1 until task has run.
	 */
	class RetryDialog extends SWTAsync {
		public int result;
		final String msg;
		RetryDialog(String s) {
			super("RetryDialog");
			msg = s;
			result = -1;
		}
		public void task() {
			String[] rawButtons = {"Retry", "Ignore", "Make it stop"};
			result = MessageBoxFactory.showGeneral(shell, "Error opening library", msg, rawButtons, 0, null);
		}
	}
	
	/**
	 * Makes up to 5 load attempts. A pass that loads, validates and displays is retried only when
	 * the load was canceled during display. Any exception stops the attempts, and only non-network
	 * sources get an error dialog. When the attempts end without success, the source is closed,
	 * and a network source also has its slot 1 index file deleted.
	 */
	private Source openSourceWithProgress(final Source src) throws Exception {
		if (src == null)
			throw new Exception("Unable to create source");
		src.doProgressTask(shell, new ProgressTaskThread("Opening " + src.getShortDesc() + " Library...") {
			boolean cancel = false;

			// Sets the cancel flag checked after validation and tells the source to abandon its
			// load.
			public void userCanceled() {
				super.userCanceled();
				cancel = true;
				try {
					setTask("Canceling....", "");
				} catch (InterruptedException e) {
				}
				src.userCanceledLoad();
			}
			public void run() {
				boolean delIndex = false;
				for (int x=0; x < 5; x++) {
				try {
					setTask("Opening " + src.getShortDesc(), "");
					src.load();
					setTask("Validating Library", "");
					String validate = src.quickValidate();
					if (validate.length() > 0) {
						String msg = "Unable to load " + src.getShortDesc() + ": \n" + validate;
						throw new Exception(msg);
					}
					if (cancel) 
						throw new Exception("user canceled");
					setTask("Displaying Library", "");
					SourceManager.instance.sourceOpened(src);
					setTask("Displaying Library.", "");
					src.clearProgressTask();
					if (src.getUserCanceledLoad())
						continue;
					return;
				} catch (Throwable e) {
					logger.report(e, "open source failed: " + src);
					src.clearProgressTask();
					src.getIndexFile();
					String sname = src.getShortDesc();
					String msg = sname+ " could not be opened.\n\nError: " + e.getMessage();
					if (src.isNetSource()) {
						NetSource ds = (NetSource)src;
						msg += "\nAddress:" + ds.getSite().toString();
						delIndex = true;
					} else {
						MessageBoxFactory.showError(shell, msg);
					}
					break;
				}
				}
				SourceManager.instance.closeSource(src);
				if (delIndex)
					SourceManager.instance.deleteSourceFile(1);
			}
		});
		return src;
	}

	/**
	 * The index file is attached before opening; a null source from the factory makes
	 * openSourceWithProgress throw.
	 */
	public Source loadSourceWithProgress(File f, int sid) throws Exception {
		Source src = SourceFactory.createSource(sid, f);
		if (src != null)
			src.setIndexFile(f);
		return openSourceWithProgress(src);
	}



	/**
	 * Performs the remote meta data update directly on the calling thread through the network
	 * source.
	 */
	public void doRemoteMetaInfoUpdateAsync(final ProgressTaskThread task, 
			final NetSource ds, TrackUpdateRecord tur) throws Exception {
		ds.doRemoteMetaInfoUpdate(tur);
	}
	
	private boolean itunesok = false;
	
	/**
	 * Runs an ITunesChecker progress task without a parent shell and returns its success flag.
	 */
	public boolean checkItunes() throws Exception {
		class ITunesChecker extends ProgressTaskThread {
			boolean success = false;
			String err = "";
			boolean updateXML = false;
			
			ITunesChecker() {
				super("Checking iTunes connection...");
				
			}
			public void run() {
			}
		}
		ITunesChecker c = new ITunesChecker();
		ProgressDialog.doProgressTask(null , (ProgressTaskThread)c);
		return c.success;
	}
	
	/**
	 * Locate a running iTunes and attempt to dispatch updates
	 * @param updateXML
	 * @return an error message, or empty if iTunes was found
	 */
	public String checkItunes(ProgressTaskThread e, boolean updateXML, boolean alertOnSuccess, boolean alertOnFailure) {
		// If iTunes reports an XML path that differs from the stored one, the path is saved and
		// updateXML is forced so the connection check below runs. With no iTunes source, the user
		// is told how to configure one; with alertOnFailure, the local library wizard also opens.
		// The missing-XML alerts are gated by alertOnSuccess. The connection itself is checked
		// only when updateXML is true.
		assert e != null;
		
			String msg = "";
			boolean failedMsg = false;
	        try {
	        	e.setTask("Checking iTunes Connection", "Starting...");
	            String path = ITunesActionQueue.instance.getXMLPath(e);
	            ITunesSource its = Source.getITunesSource();  
	        	
	        	if (its != null && path.length() > 0) {
	        		
	        		String curPath = its.getITunesXMLPath();
	        		if (!curPath.equals(path)) {
	        			its.setITunesXMLPath(path); 
	        			updateXML = true;
	        		}
	        	}
	        	e.setTask("Check iTunes", "");
	        	if (its == null) {
	        		Source m = Source.getLocal();
	        		if (m==null) {
	        			msg = "SuperSync does not have a local library defined. Please configure your Local Library and set the type to iTunes.";
	        		} else {
	        			msg = "The local SuperSync library is not set to iTunes. Please configure Local Library and set the type to iTunes.";
	        		}
	        		if (alertOnFailure) {
	        			MessageBoxFactory.showGeneral(null, 2, "No iTunes source defined", msg);
	        			actionConfigureLocalLibrary();
	        		}
	        		return msg;
	            }
	        	File itsXML = its.getITunesXMLFile(); 
	        	if (itsXML == null) {
	        		msg = "The iTunes XML file was not found. If you have installed iTunes, make sure it is running.";
	        		if (alertOnSuccess) {
		        			MessageBoxFactory.showGeneral(null, 2, "iTunes XML File Not Found", msg);
		        			actionConfigureLocalLibrary();
		        	}
        			return msg;
	        	}
	        	if (!itsXML.exists()) {
	        		msg = "The iTunes XML file was not found:\n" + itsXML.getAbsolutePath();
	        		if (alertOnSuccess) {
	        			MessageBoxFactory.showGeneral(null, 2, "iTunes XML File Not Found", msg);
	        			actionConfigureLocalLibrary();	        		
	        		}
	        		return msg;
				}
	            if (updateXML)
	            	msg = its.checkITunesConnection(e, true, alertOnSuccess, alertOnFailure);
				return msg;


	        } catch (Exception ex) {
	        	// Errors become a wrapped alert when alertOnFailure is set; the exception's
	        	// message is returned either way.
	        	if (!failedMsg && alertOnFailure) {
					String message = "Error communicating with iTunes. \nMake sure iTunes is installed, running, and no dialogs are open. \nThe error message is: " + ex.getMessage() 
							+ "\n\nIf this persists, quit SuperSync and iTunes. " +
							"\nThen restart iTunes and when it is running, start SuperSync.";
					if (msg.length() > 0)
						message += "\n\n" + msg;
					MessageBoxFactory.showGeneral(null, 2, "Error with iTunes", 
						StringUtil.wrap(message, 100));
	        	}
	        	ex.printStackTrace();
	        	return ex.getMessage();
	        } 
	}
	
	/**
	 * The report is written on a background thread, so the returned file may not exist yet when
	 * the method returns. It is named after a compressed timestamp in the temp directory and
	 * written as UTF-8, and it is deleted if writing fails. An empty collection throws before
	 * anything starts.
	 */
	public File reportTracksToFile(final Collection<Track> tracks, final boolean openTextFile) throws IOException {
		if (tracks.size() == 0)
			throw new IOException("No tracks for report");
		final File f = new File(Globals.getTempDir(), NuUtils.compressedTimeStamp() + ".txt");
		Thread r = new Thread("reportTracksToFile") {
			public void run() {
				FileOutputStream fos = null;
				boolean ok = false;
				try {
					String report = reportTracks(tracks, System.getProperty("line.separator"));
					fos = new FileOutputStream(f);
					Writer out = new OutputStreamWriter(fos, "UTF8");
					out.write(report);
					out.close();
					fos.close();
					ok = true;
					if (openTextFile) {
						PlatformUtils.openFileWithDefaultApplication(f.getAbsolutePath());
					}
				} catch (Throwable th) {
					DebugLog.report(th);
				} finally { 
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!ok)
						f.delete();
				}
			}
		};
		r.start();
		return f;
	}
	
	
	
	/**
	 * Must not run on the GUI thread, since it may probe files. Details cover at most 100 tracks:
	 * count rises before the check, so after the 100th track it reaches 101 and the truncation
	 * notice ends the loop. With exactly 2 tracks, a comparison of the pair is appended.
	 */
	public String reportTracks(Collection<Track> tracks, String sep) {
		SWTAsync.assertNot();
		int max = 100;
		String report = "";
		int num = tracks.size();
		report += "SuperSync detailed report of " + tracks.size() + " track";
		if (num != 1)
			report += "s";
		report += "."+sep;
		int count = 1;
		for (Track t: tracks) {
			if (count > 1)
				report += sep;
			String buf;
			buf = "Track #" + count + " " + t.toString(); 
			report += buf + sep;
			Source s = Source.getSource(t);
			count++;
			File f = null;
			// Disk file details are gathered only for tracks whose source is neither a network
			// library nor an iPod.
			if (!(s instanceof NetSource) && !(s instanceof IPodSource)) {
				
				File f1 = t.getFile();
				File f2 = t.getFileExists();
				
				if (f1 != null && !f1.equals(f2)) {
					report += "File Compare Report: f1=getFile, f2=getFile2 " + FileShop.compareFilePaths(f1,f2) + sep;
				}
				
				
				if (f1 != null && t.getFlag(TrackFlag.kOutsideLibrary)) {
					report += "Marked Outside Library: ";
					report += FileShop.compareFiles(f1, Source.getSource(t).getMusicDir()) + sep;
				}
				f = t.getFileExists();
				if (f != null)
					report += f.getAbsolutePath()  + sep;
				else if (t.onCloud())
					report += "File on cloud" + sep;
				else {
					report += "File not on disk: ";
					report += sep;
				}
			}
			report += t.inspectFull(sep);
			if (s != null) {
                String test = s.organizedPath(t, '|', Globals.getInstance().fileMode);
                report += sep + "Organized Path=" + test;  
            }
	    	// Tracks that support the perfect check are re-checked here, as a side effect of
	    	// writing the report.
	    	if (t.supportsPerfect())
	    		TrackManager.instance.checkPerfect(t);
			
		    ArrayList<Playlist> list = PlaylistManager.instance.getPlaylistsThatContainTrack(t);
		    
		    report += sep + "Track is in " + list.size() + " playlist(s)" + sep;
		    
		    for (Playlist p: list) {
		    	report += " " + p.toString() + sep;		    
		    }

			try {
				// A missing file reports its stored path. A present file gets raw FFprobe output
				// when ffmpeg is available, with line breaks converted to CRLF on Windows.
				// Matching index details are added only for a single-track report.
				if (f == null) {
					report += "File not found on disk. Reported file path:";
					report += t.getFilePath() + sep;
					report += t.getFilePath() + sep;
				} else if (f != null && Globals.getInstance().hasFFMPEG()) {
					FFProbe probe = new FFProbe(f);
					report += sep;
					String info = probe.getRaw();
					if (Platform.isWindows())
						info = NuUtils.searchAndReplace(info, "\n", "\r\n");
					report += info + sep;
				}
				if (tracks.size() < 2) {
				report += "Matching Indexes:" + sep;
				report += TrackManager.instance.matchingIndexes(t, sep);
				}
			} catch (Throwable th) {
				th.printStackTrace();
				report += "Probe error:" + th;
			}
			
			if (count > max) {
				report += sep + "Truncated report.. only showing first " + max + " tracks.";
				break;
			}
		}
		if (tracks.size() == 2) {
			report += sep;
			Track[] arr = TrackUtil.toTrackArray(tracks); 
			report += TrackManager.instance.compareTracks(arr[0], arr[1], sep);
		}
		return report;
	}

	/**
	 * Opens the default iTunes XML library, if one is found, into the local slot as a writable
	 * iTunes source.
	 */
	public ITunesSource createDefaultITunesSource() throws Exception {
		File xml = ITunesUtil.getDefaultXMLFile(true);
		if (xml != null)
			return (ITunesSource) newITunesXMLSourceWithProgress(xml, 0, false);
		return null;
		
	}
	
	/**
	 * Returns null when slot sid is already occupied. A writable local slot gets an ITunesSource,
	 * while read-only or remote slots get a plain XMLSource. The return value is read from the
	 * slot after the task, so a failed import, which closes the source, yields null.
	 */
	public XMLSource newITunesXMLSourceWithProgress(final File xmlFile, 
					final int sid, final boolean readOnly) throws Exception {
				if (Source.getSource(sid) != null)
					return null;
				boolean xml = readOnly || sid != 0;
				final Source s = xml 
						? new XMLSource(sid) 
						:  new ITunesSource();
				final XMLSource src = (XMLSource) s;
				if (readOnly)
					src.setReadOnly(readOnly);
				src.doProgressTask(shell, new ProgressTaskThread(
						"Reading iTunes Library information...") {
					public void run() {
						this.setName("Import iTunes XML");
						try {
							setTask("Reading iTunes Library...", "");
							src.setITunesXMLFile(xmlFile);
							needUpdate();
							src.doInitialXMLImport();
							needUpdate();
							sm.sourceOpened(src);
							src.save();
							needUpdate();
						} catch (Exception e) {
							logger.report(e, "Load source from file failed: " + xmlFile.getName());
							sync.closeSource(src);
							MessageBoxFactory.showError(shell, "Load failed", e);
						}
						src.clearProgressTask();
					}
				});
				return (XMLSource) Source.getSource(sid);
	}
	
	public void actionStopMusic() {
		if (sync != null)
			sync.stopPlaying();
	}
	
	/**
	 * Any failure is reported. For the local slot, the default iTunes library is then opened as a
	 * fallback, and null is returned.
	 */
	public Source loadSource(File f, int sid) throws Exception {
		try {
			return loadSourceWithProgress(f, sid);
		} catch (Throwable th) {
			DebugLog.report(th, "Unable to open source");
			if (sid == 0)
				createDefaultITunesSource();
			return null;
		}
	}

	/**
	 * Lets the user pick a .index file and opens it into slot sid; cancelling the dialog does
	 * nothing.
	 */
	private void loadSource(int sid) throws Exception {
		Source src = null;
		String selected;
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setText("Open");
		fd.setFilterPath("");
		String[] filterExt = { "*.index" };
		fd.setFilterExtensions(filterExt);
		selected = fd.open();
		System.out.println(selected);
		if (selected != null) {
			File f = new File(selected);
			loadSource(f, sid);
		}
	}

	
	/**
	 * An empty filter is given its defaults before the dialog opens. Accepting (result 0) clears
	 * the playlist selection and runs the search; cancelling clears the filter.
	 */
	public void actionSearch() {
		SearchFilter s = tfm.searchFilter;
		if (s == null) {
			s = new SearchFilter();
		}
		if (s.isClear())
			s.setDefault();
		
		FindTracksDialog searchDialog = new FindTracksDialog(shell, 
				GUI.i18n.getTranslation("SEARCH_DIALOG_TITLE"),
				GUI.i18n.getTranslation("SEARCH_DIALOG_MESSAGE"), s);
		if (searchDialog.open() == 0) { 
			sync.clearSelectedPlaylist();
			s = searchDialog.getFilter();
			sync.search();
		} else {
			s.clear();
		}
	}
	
	/**
	 * Shows the transfer window without activating it; openTransferStatus passes true to bring it
	 * forward.
	 */
	public void activateTransferStatus() {
		TransferWindow.show(false);
	}
	
	public void openTransferStatus() {
		TransferWindow.show(true);
	}

	void actionCheckUpdate() {
		sync.checkUpdate(true); 
	}

	/**
	 * Collects a to-do item for each similar pair of a mismatched selected track that carries the
	 * mismatch flag and is not a same duplicate. Records with zero updates are only logged, and
	 * pairs whose record cannot be built are skipped. The edits are applied only after the batch
	 * dialog is confirmed and a local library exists.
	 */
	void updateSelectedMetaInfo() throws Exception {
		SelectedTracks selected = SelectedTracks.getInstance();
		final ArrayList<TrackTodoItem> l = new ArrayList<TrackTodoItem>();
		for (Track t: selected.getTracks()) {
			if (!t.getFlag(TrackFlag.kMetaDataMismatch))
				continue;
			SimilarTrack[] st = t.getSimilarTracks(TrackFlag.kMetaDataMismatch);
			// When no pair carries the flag, the search below only prints diagnostics. st is left
			// as all the similar pairs, which the flag filter in the main loop then screens.
			if (st.length == 0) {
				boolean found = false;
				st = t.getSimilarTracks();
				for (SimilarTrack s: st) {
					if (s.track1().getFlag(TrackFlag.kMetaDataMismatch) &&
							s.track2().getFlag(TrackFlag.kMetaDataMismatch))
						found = true;
				}
				if (!found) {
					Track meta = t.getFirstMetaMismatchedTrack();
					Track sync = t.getFirstSynchronizedTrack();
					System.err.println("Sync:" + sync);
					System.err.println("meta:" + meta);
					for (SimilarTrack s: st) {
						if (sync != null && (sync.equals(s.track1()) || sync.equals(s.track2())))
							found = true;
						if (s.track1().getFlag(TrackFlag.kMetaDataMismatch) &&
							s.track2().getFlag(TrackFlag.kMetaDataMismatch))
							found = true;
						System.err.println(s.track1().getPersistentID() + " "+ s.track1().getFlag(TrackFlag.kMetaDataMismatch));
						System.err.println(s.track2().getPersistentID() + " "+ s.track2().getFlag(TrackFlag.kMetaDataMismatch));
						System.err.println(s);
					}
				}
				
			}
			synchronized(st) {
			for (SimilarTrack s: st) {
				if (s.isDupSame())
					continue;
                if (!s.hasFlag(TrackFlag.kMetaDataMismatch))
                        continue;
				
				try {
					TrackUpdateRecord ur = new TrackUpdateRecord(s);
					if (ur.getUpdateCount() == 0) {
					    logger.println(ur.toString());
					} else {
                        String item = ur.toString();
						l.add(new TrackTodoItem(t,
								item, ur, TrackTodoAction.UpdateMetaData));
					}
				} catch (Exception e) {
					continue;
				}
			}
			}
		}
		if (l.size() > 0) {
			boolean ok = BatchMetaDataUpdateDialog.updateSelectedMetaInfo(l);
			if (ok) {
				Source src = Source.getLocal();
				if (src == null) 
					return;
				updateMetaDataRecords(l);
			}
		}
	}

	/**
	 * Advances the progress bar one unit per item and skips items the user unchecked or that are
	 * already done. A failed update offers Ignore, Ignore all (later errors go to the log only) or
	 * Cancel, which stops before waiting on iTunes. Otherwise the task waits for transfers and
	 * iTunes to finish.
	 */
	public void updateMetaDataRecords(final ArrayList<TrackTodoItem> list) throws Exception {
		Source.getLocal().doProgressTask(shell,new ProgressTaskThread("Updating...") {
					public void run() {
						try {
						boolean ignoreAll = false;
						getProgressDialog().beginTask("", list.size());
						for (TrackTodoItem item : list) {
							setTask("Updating meta data... ", "");
							if (item.doit) {
								TrackUpdateRecord r = item.tur;
								if (!r.done) {
									try {
										updateMetaData(r,this);
										for (Track t : r.getTracks()) {
											TrackManager.instance.trackChanged(t);
										}
									} catch (Exception e) {
										DebugLog.report(e, "Error updating meta data");
										Track t = r.getUpdateTrack();
										String msg = "Error updating meta data";
										if (t != null)
											msg += ": " + t.mediumTitle();
										msg += " err: " + e.getMessage();
										if (ignoreAll) {
											logger.println(msg);
										} else {
											String[] errbuttons = {"Ignore", "Ignore all", "Cancel"};
											int i = MessageBoxFactory.showGeneral(GUI.shell, "Unable to update meta data", msg, 
													errbuttons, 0, PaintShop.iconError);
											switch (i) {
											case 1 : ignoreAll = true; break;
											case 2 : return;
											}	
										}
									}
								}
							}
							getProgressDialog().worked(1);												
						}
						  
						waitForITunes(this);
						} catch (Throwable t) {
							setError(t, "");
							GUI.report(t);
						}
				}
		});
	}

	/**
	 * Copies the selected text, or the whole text when nothing is selected; only StyledText
	 * controls are handled.
	 */
	void actionCopyText(Control text)
	{
		if (text instanceof StyledText && ((StyledText) text).getText() != null)
		{
			Clipboard cb = getClipboard();
			if (cb == null)
				return;
			if (((StyledText) text).getSelectionCount() > 0)
				cb.setContents(new String[] { ((StyledText) text).getSelectionText() }, new Transfer[] { TextTransfer.getInstance() });
			else
				cb.setContents(new String[] { ((StyledText) text).getText() }, new Transfer[] { TextTransfer.getInstance() });
		}
	}

	/**
	 * Display.getCurrent is only non-null on a UI thread, so the first call has to come from the
	 * GUI thread.
	 */
	private Clipboard getClipboard() 
	{
		if (cb == null)
			cb = new Clipboard(Display.getCurrent());
		return cb;
	}

	/**
	 * Puts plain text on the clipboard as a text transfer.
	 */
	public void setClipboard(String text) {
		Clipboard cb = getClipboard();
		if (cb == null)
			return;
		cb.setContents(new String[] { text }, new Transfer[] { TextTransfer.getInstance() });
	}

	void actionTellFriends() {
		BrowserShop.openLink(URLShop.createTellMyFriends());
	}

	/**
	 * Quits only when reallyQuit confirms, after the trash and active-transfer prompts.
	 */
	public void actionExit() {
		logger.println("actionExit");
		if (reallyQuit())
			app.quit();
	}

	
	void actionMinimizeWindow()	{ shell.setMinimized(true); }
		
 	public void showLibraryOverview() {
 		LibraryOverviewWindow.show();
 	}

	/**
	 * Without a server, port 5360 is shown as the default with the server marked as not running.
	 */
	void showIPAddressHelp() {
		SuperSyncServer sd = SuperSync.instance.getSuperSyncServer();
		int port = 5360;
		boolean running = false;
		if (sd != null) {
			port = sd.getPort();
			running = sd.isRunning();
		}
		IPAddressDialog.openIPAddressDialog(running, port);
	}

	private void onlineHelp() {
		BrowserShop.openLink("http://vendor.example/documentation.php");				
	}

	/**
	 * Because online starts as true, the platform help branches are skipped and the online
	 * documentation opens. The Windows branch launches the hh viewer with the help file and drains
	 * its output and error streams; if the file is missing, it falls back to online help.
	 */
	public void actionOpenHelp() {
		boolean online =true;
		if (!online && Platform.isMac()) {
			assert(false);
			try {
				if (isBeta)
					logger.println("Opening OS X help...");
			} catch (Throwable t) {
				logger.report(t, "HelpHook.showHelp failed");
				try {
					new File("osx_help");
				} catch (Throwable t2) {
					
				}
			}
		}	
		if (!online && Platform.isWindows()) {
			File f = new File("SuperSync.chm");
			try {
				if (!f.exists())
					throw new IOException("help chm not found:" + f.getAbsolutePath());
				String[] args = { "hh", f.getAbsolutePath() };
				Process proc = Runtime.getRuntime().exec(args);
				InputStreamReporter errorGobbler = new InputStreamReporter("hh err",proc.getErrorStream());
				InputStreamReporter outputGobbler = new InputStreamReporter("hh msg",proc.getInputStream());
				errorGobbler.start();
				outputGobbler.start();
				return;
			} catch (IOException e) {
				logger.report(e, "win error opening help: " + f.getAbsolutePath());
				online = true;
			}
		}	
		if (online)
			onlineHelp();
	}

	void actionOpenLicense() 
	{
	}


	public void showPreferences() {
			PreferencesDialog.open(shell);
	}
    
    public void showAbout() {
    	AboutDialog.doAbout(shell);
    }

    void actionOpenURLExternal(String url) { BrowserShop.openLink(url); }

    public void actionReplaceTracks(int action) throws Exception {
    	assert(action == kReplaceLocal || action == kReplaceRemote);
    	ArrayList<TrackTodoItem> todo = new ArrayList<TrackTodoItem>();
    	for (Track t : SelectedTracks.getSelectedTracks()) {
    		String taskName = (action == kReplaceLocal 
    				? "Replace Local Track" : "Replace Remote Track");
    		TrackTodoItem task = null;
    		Track otherTrack = t.getFirstMetaMismatchedTrack();
    		if (otherTrack == null)
    			otherTrack = t.getFirstSynchronizedTrack();
    		if (otherTrack == null)
    			// match could be a  duplicate
    			for (SimilarTrack st : t.getSimilarTrackList()) {
    				if (!st.sameLib && (st.hasFlag(TrackFlag.kPossibleDuplicateDifferentSource)
    							|| st.hasFlag(TrackFlag.kMetaDataMismatch))) {
    					otherTrack = st.otherTrack(t);
    					break;
    				}
    		}
    		if (otherTrack != null) {
	    		if ((t.isLocal() && action == kReplaceLocal)
	    				||
	    			(t.isRemote() && action == kReplaceRemote)) {
	    			task = new TrackTodoItem(t, otherTrack, 
	    					taskName + " with " + otherTrack, 
	    					TrackTodoAction.ReplaceTracks);
	    		} else {
	    			task = new TrackTodoItem(otherTrack, t, 
	    					taskName + " with " + t, 
	    					TrackTodoAction.ReplaceTracks);
	    		}
	        	if (task != null)
	        		todo.add(task);
    		}
    	}
    	for (int x=0; x < todo.size(); x++)
    		DebugLog.println(menuNames[action] + " " + todo.get(x));
    	if (todo.size() > 0) {
    		ProgressTaskThread t = ProgressDialog.currentProgress.getTask();
    		TodoRunner tr = new TodoRunner(todo, t);
    		tr.runTasks();
    	}
    }
    /**
     * Applies an edit command to whichever text, styled text or combo control has focus. Code 4
     * selects all, 33 cuts, 34 copies and 35 pastes; other codes do nothing.
     */
    void handleEditAction(int action) {
    	Control control = SuperSyncApp.display.getFocusControl();
		if (!WidgetShop.isset(control))
			return;
		switch (action){
		case 4 :
			if (control instanceof Text) {
				((Text) control).selectAll();
			} else if (control instanceof StyledText) {
				((StyledText) control).selectAll();
			} else if (control instanceof Combo) {
				((Combo)control).setSelection(new Point(0, ((Combo) control).getText().length())); 
			}	
			break;
		case 33 :
			if (control instanceof Text) {
				((Text) control).cut();}
			else if(control instanceof StyledText) {
				((StyledText) control).cut();
			}
			else if(control instanceof Combo) {
				((Combo) control).cut();
			}
			break;
		case 34 :
			if (control instanceof Text) {
				((Text) control).copy();}
			else if(control instanceof StyledText) {
				((StyledText) control).copy();
			}
			else if(control instanceof Combo) {
				((Combo) control).copy();
			}
			break;
		case 35 :
			if (control instanceof Text) {
				((Text) control).paste();}
			else if(control instanceof StyledText) {
				((StyledText) control).paste();
			}
			else if(control instanceof Combo) {
				((Combo) control).paste();
			}
			break;
						
		}
						
	}
	
	void showFAQ() {	
		BrowserShop.openLink("http://vendor.example/faq/");
	}

	/**
	 * Save failures are logged, not shown or thrown.
	 */
	public void save(Source src) {
		try {
			src.save();
		} catch (Exception ioe) {
			logger.report(ioe);
		}
	}
	
	/**
	 * Suggests the library's name with ".index" and filters for .index files. Returns SWT.YES
	 * after the index is re-pointed and saved, or SWT.CANCEL when the dialog is dismissed.
	 */
	public int saveAs(Source src)
	{
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setText("Save");
		String name = src.getName();
		fd.setFilterPath(name+".index");
		String[] filterExt = { "*.index" };
		fd.setFilterExtensions(filterExt);
		String selected = fd.open();
		if (selected != null)
		{
			File f = new File(selected);
			src.setIndexFile(f);
			save(src);
			return SWT.YES;
		}
		System.out.println(selected);
		return SWT.CANCEL;
	} 
	
	/**
	 * SWT.YES empties the trash and continues, and SWT.NO continues without emptying. SWT.CANCEL
	 * aborts before the transfer question. The closing wording is used even when quitting.
	 */
	public boolean confirmClose(boolean ignoreITunes) {
		int result= askEmptyTrash();
		switch (result) {
		case SWT.YES :
			emptyTrashWithProgress("User confirmed empty trash before close."); break;
		case SWT.CANCEL : 
			return false; 
		}
		return askStopTransfers(true, ignoreITunes);
	}
	
	/**
	 * After confirmClose, active transfers and iTunes updates are checked again, and a final Quit
	 * or Exit (button 0) versus Cancel prompt warns that they will be lost.
	 */
	public boolean reallyQuit() {
		if (!confirmClose(false))
			return false;
		ITunesSource s = Source.getITunesSource();
		boolean itunesUpdate = false;
		if (s != null && s.actionQueue != null && !s.actionQueue.isIdle())
			itunesUpdate = true;
				
		boolean xfers = !sync.uploadQueue.isIdle() || !sync.downloadQueue.isIdle();

		if (xfers || itunesUpdate) {
			String q = Platform.isMac() ? "quit?" : "exit?";
			String msg = "You have ";
			if (xfers)
				msg += "transfers ";
			if (xfers && itunesUpdate)
				msg += "and ";
			if (itunesUpdate)
				msg += "iTunes updates ";
			msg += "in progress.\n\nDo you really want to " + q;
			msg += "\n\nAll transfers and updates in progress will be stopped and lost.";
			
			String[] buttons = { (Platform.isMac() ? "Quit" : "Exit"), "Cancel" };
			int result = MessageBoxFactory.showGeneral(shell, "Are you sure you want to " + q,
						 msg, buttons, 0, null);
			if (result == 0) return true;
			return false;
		}
		else
			return true;
	}

	
	/**
	 * Get the icon for the current sync state, e.g. synchronize, get, or put
	 * @return the icon
	 */
	public Image getSyncronizeIcon() {
		// The icon follows the sync mode stored in the globals.
		return getSyncronizeIcon(sync.getGlobals().getSyncMode());	
	}
	
	/**
	 * Mode 1 maps to get, 2 to put and 3 to sync; any other id returns null.
	 */
	public Image getSyncronizeIcon(int id) {
		String img = null;
		switch (id) {
			case 1 : img =  "icons16/get.png";
									 break;
			case 2 : img = "icons16/put.png"; 
				 				break;
			case 3 : img = "icons16/sync.png"; 
				 				break;
		}
		if (img != null)
			return PaintShop.getImage(img);
		return null;
	}


	/**
	 * Returns null for ids with no mapped file, so callers must allow menu items without icons.
	 */
	public Image getIcon(int id) {
		String s = getIconFileName(id);
		if (s != null)
			return PaintShop.getImage(s);
		return null;
	}
	
	
	/**
	 * Maps a menu command id to its icon resource name, with a platform-specific help icon;
	 * unmapped ids return null.
	 */
	public String getIconFileName(int id) {
		String img = null;
		switch(id) {
		    case kPreferences : img = "icons16/prefs.png";
		    	break;
			case kSelectAll : img = "selectall.png"; break;
			case kPlay : 
			case kUnpausePlay : 
				img = "icons16/play.png"; break;
			case kSyncTracks :
				img =  "icons16/sync.png"; break;
			case kViewWebInterface : img = "grayw.gif"; break;
			case kRescanRemoteLibrary :
			case kRescanLocalLibrary :
				img = "icons16/repair.png"; break;
			case kConfigureRemoteLibrary : img = "bluenote.gif"; break;
			case kPausePlay : img = "icons16/pause.png"; break;
			case kNext :  img = "icons16/next.png"; break;
			case kSearch : img = "icons16/find.png"; break;
			case kPrev : img = "icons16/prev.png"; break;
			case kAbout : img = "16x16.png"; break;
			case kHomePage : img = "web.gif"; break;
			case kTellAFriend : img = "envelope.gif"; break;
			case kFAQ : img = "faq.gif"; break;
			case kRegister : img = "unlock.gif"; break;
			case kHelp : img = (Platform.isMac() ? "ring16.png" : "help.gif"); break;
			case kCut : img = "cut.gif"; break;
			case kCopy : img = "copy.gif"; break;
			case kPaste : img = "paste.gif"; break;
			case kVolUp : img = "icons16/vol_high.png"; break;
			case kVolDown : img = "icons16/vol_low.png"; break;
			case kOpenLicense : img = "book_open.png"; break;
			case kGetInfo : img = "info.gif"; break;
			case kConfigureLocalLibrary : img = "graynote.gif"; break;
			case kCredits : img = "icons16/license.png"; break;
			case kShowAll : img = "icons16/showall.png"; break;
			case kBugReport : img = "bugreport.gif"; break;
			case kCancelDownloads :
			case kCancelUploads :
				img = "xfercancel.gif"; break; 
			case kPauseDownloads :
			case kPauseUploads :
				img = "xferpause.gif"; break;
			case kResumeDownloads :
			case kResumeUploads :
				img = "xferresume.gif"; break;
			case kShowConsole :
					img = "icons16/log.gif"; 
					break; 
			case kCheckForUpdate : img = "update.gif"; break;
			case kSetVolume : img = "volume16.png"; break;
			case kDebugInspector : img = 	"icons16/bug.png"; break; 
			case kShowTransferProgress : img = "icons16/transferwin.png"; break; 
			case kCheckITunes :
			case kOpenInITunes :
				img = "icons16/itunes.png"; break;
			case kShowIPAddress : img = "ip.gif"; break;
			case kMarkTracks : img = "icons16/marked.png"; break;
			case kUpdateMetaInfo : img = "flags10/mismatch.gif"; break;
			case kLicenseInfo : img = "money.png"; break;
			case kCompareTracks : img = "icons16/dupinspector.png"; break;
			case kShowSettings : img = "folder.png"; break;
			case kGetTracks : img = "icons16/get.png"; break;
			case kPutTracks : img = "icons16/put.png"; break;
			case kTutorials : img = "icons16/tutorials.png"; break; 
			case kShareFacebook : img = "icons16/facebook.gif"; break;
			}
		return img;
	}

	/**
	 * Show an artwork window.
	 * @param s
	 * @param t
	 * @return the number of artwork files
	 */
    public int showArtwork(Shell s, Track t) {
        // Opens one window per artwork file. With several files, each title is numbered, for
        // example "Song 2 of 3". A window that fails to open is reported without stopping the
        // rest. Returns the file count, or 0 if the artwork cannot be read.
        try {
            File[] artworkFiles = t.getArtwork();
            for (int i= 0; i < artworkFiles.length; i++) {
            	String title = t.getTitle();
            	if (artworkFiles.length != 1)
            		title += " " + (i+1) + " of " + artworkFiles.length;
            	try {
                           ImageWindow.open(s, artworkFiles[i].getAbsolutePath(), title);
                } catch (Throwable th) {
                	DebugLog.report(th, "Error displaying artwork: " + artworkFiles[i].getAbsolutePath() +
                			" for track " + t);
                }
            } 
            return artworkFiles.length;
        } catch (Throwable th) {
        	DebugLog.report(th, "Error getting artwork for track " + t);
            return 0;
        }
    }
        

    /**
     * Apply a meta data update to the remote or local library.
     * @param ur the update record
     * @param task
     * @throws Exception
     */
    public void updateMetaData(TrackUpdateRecord ur, ProgressTaskThread task) throws Exception
    {
        // A record for the remote side goes to the open network library, and the track manager is
        // then notified. Otherwise, a local record goes through iTunes, and its non-empty error
        // text is thrown. If neither applies, nothing happens.
        String err = "";
        NetSource daap = Source.getNetSource();
        ITunesSource its = Source.getITunesSource();
        task.setTask( null, "Updating " + ur.toString());
        if (ur.updateRemote() && daap != null)
        {
				doRemoteMetaInfoUpdateAsync(task, daap, ur);
				TrackManager.instance.tracksUpdated(ur);
		} else if (ur.updateLocal() && its != null) {
				err = its.doITunesMetaInfoUpdate(ur, task);
		}
        if (err.length() > 0)
			throw new Exception(err);
    }

    /**
     * Put files in trash
     * @param l - local tracks
     * @param r - remote tracks
     * @param sync - synchronized tracks. If included, trash is possible for both sides, 
     * so ask the user which side to trash.
     */
    public void putInTrash(Collection<Track> l, Collection<Track> r, Collection<Track> sync) {
        // Null collections become empty lists, and a side that cannot trash tracks has its list
        // cleared. response starts at 2 (trash both). With synchronized tracks and both sides
        // able, a four-button choice is shown; closing it (-1) counts as Cancel. With only one
        // side able, a yes/no prompt confirms, and response is preset to that side (0 local, 1
        // remote).
        if (l == null)
            l = new ArrayList<Track>();
        if (r == null)
            r = new ArrayList<Track>();
        if (sync == null)
            sync = new ArrayList<Track>();
        String[] buttons = { "Trash Local Tracks", "Trash Remote Tracks", "Trash both Local and Remote", "Cancel" };
        SWTAsync.assertGUI();
        Source local = Source.getLocal();
        Source remote = Source.getRemote();
        boolean localOk = local != null && local.canTrashTracks();
        boolean remoteOk = remote != null && remote.canTrashTracks();
        if (!localOk && !remoteOk)
            return;
        if (!localOk)
            l.clear();
        if (!remoteOk)
            r.clear();
        int synced = sync.size();
        int response = 2;
        if (synced > 0) { 
            if (localOk && remoteOk) {				
                String msg = "You have selected " + synced + " synchronized track";
                if (synced !=1)
                    msg += "s";
                msg += "\nDo you want to put local and remote tracks in the trash?";
                response = MessageBoxFactory.showGeneral(shell, "Verify trash sources", msg, buttons, 0, null);
                if (response == -1)
                    response = 3;
            } else {
                String[] yesNo = { "Yes", "No" };
                String msg;
                msg = "You have selected " + synced + " synchronized track";
                if (synced !=1)
                    msg += "s";
                msg += " to put in the trash.";
                msg += "\n";

                if (localOk && r.size() == 0) { // only local ok
                    msg += "Only the local copy of the track(s) will be put in the trash.";
                    msg += "\nRemote trash is not supported.";
                    msg += "\nContinue with the trash operation?";
                    response = 0;
                } else {
                    if (l.size() == 0) {
                        msg += "The " + r.size() + " remote track";
                        if (r.size() != 1)
                            msg += "s";
                        msg += "will be put in the trash.";
                        msg += "\nContinue with the trash operation?";
                    } else {
                        msg += "Only the remote copy of the track(s) will be put in the trash.";
                        msg += "\nLocal trash is not supported or not enabled.";
                        msg += "\nContinue with the trash operation?";
                    }
                    response = 1;
                }
                int i = MessageBoxFactory.showGeneral(shell, "Trash warning", msg, yesNo, 0, null);
                if (i == 1)
                    return;  // no
            }
        }
        if (response == -1 && r.size() > 0 && remoteOk && l.size() > 0) {
        	String msg = "You have selected both local and remote tracks.\n";
        	msg += "\nAre you sure you want to delete " + l.size() + 
        		" local and " + r.size() + " remote tracks?";
        	response = MessageBoxFactory.showGeneral(shell, "Verify trash sources", msg, buttons, 0, null);
        }
        // Choice 0 takes the local tracks plus the local members of the synchronized set, choice 1
        // the remote equivalents, and choice 2 everything; choice 3 cancels.
        ArrayList<Track> tracks = new ArrayList<Track>();
        switch (response) {
        case 0 : // local tracks are ok
        	tracks.addAll(l);
        	tracks.addAll(TrackUtil.extractLocal(sync));
        	break;
        case 1 : // remote tracks are ok
        	tracks.addAll(r);
        	tracks.addAll(TrackUtil.extractRemote(sync));
        	break;
        case 2 : // both are ok
        	tracks.addAll(l);  
            tracks.addAll(r);
            tracks.addAll(sync);
            break;
        case 3 : // cancel
            return;
        default : DebugLog.report("Error with trash case " + response);
        }
        tm.putInTrash(tracks);
    }
    
    

    /**
     * Check the iTunes connection with a progress dialog.
     * @throws Exception
     */
    public void checkITunes() throws Exception {
        // The task records any exception instead of throwing it, and it is rethrown here on the
        // caller's thread after the dialog closes.
        Thread pt = new ProgressTaskThread("Checking iTunes Connection") {
        public boolean canCancel(){return true; }
        public void run() {
        	try {
        	checkItunes(this, true, true, true);
        	} catch (Exception e) {
        		exception = e;
        	}
        }        
    	};
    	ProgressDialog.doProgressTask(shell,(ProgressTaskThread) pt);
    	if (((ProgressTaskThread) pt).exception != null)
    		throw ((ProgressTaskThread) pt).exception;
    }

	/**
	 * Replaces the search with an exact-match list of the given tracks.
	 */
	public void showTracks(List<Track> tracks) {
		tfm.searchFilter.setMatchOnly(tracks);
		sync.search();
	}

	/**
	 * Runs only when playlists are selected. The sync is preceded and followed by waitForITunes,
	 * so it neither starts nor ends while transfers or iTunes updates are pending.
	 */
	@SuppressWarnings("unchecked")
	private void syncSelectedPlaylists(final int cmd, final boolean requireFullySynced) throws Exception
    {
	    Collection<Playlist> pl = SelectedTracks.getInstance().getPlaylists();
	    if (pl.size() > 0) { 
	    	
	    	Thread pt = new ProgressTaskThread("Sync Selected Playlists...") {
			    public void run() {
			        try {
			        	setTask("Preparing to Sync Playlists", "");
			        	waitForITunes(this);
			        	_syncSelectedPlaylists(cmd, requireFullySynced, this);
			            waitForITunes(this);
			        } catch (Exception e) {
			        	setError(e, "");
			        }
			    }        
			};
			ProgressDialog.doProgressTask(shell,(ProgressTaskThread) pt);

	    }
    }
	
	
    /**
     * Get keeps only the non-local playlists (source 0 removed), and put keeps only the non-remote
     * ones (source 1 removed); sync keeps them all.
     */
    private void _syncSelectedPlaylists(int cmd, boolean requireFullySynced, 
    		ProgressTaskThread task) throws Exception {
        SelectedTracks selectedTracks = sync.getSelected();
        ArrayList<Playlist> list = selectedTracks.getPlaylists();
        if (cmd == kGetPlaylists)
            list = PlaylistManager.removeSource(list, 0);
        else if (cmd == kPutPlaylists)
            list = PlaylistManager.removeSource(list, 1);
        else assert(cmd == kSyncPlaylists);
        syncPlaylists(list, requireFullySynced, task);
    }
    /**
     * First queues every unsynchronized playlist track whose other library reports no copy
     * problem, asking first when there are more than 500. Then it loops, polling once a second,
     * until the playlists' mirror tracks have persistent IDs. Local mirrors are updated through
     * the network client, and remote ones wait for iTunes. When ready is empty, the playlists
     * themselves are synced.
     */
    private void syncPlaylists(ArrayList<Playlist> list, boolean requireFullySynced, ProgressTaskThread task) throws Exception {
        HashSet<Track> tracks = new HashSet<Track>();
        for (Playlist p: list) {
        	tracks.addAll(p.getTracks());
        }
        HashSet<Track> tracksToSync = new HashSet<Track>();
        for (Track t: tracks) {
        	if (!t.isSynchronized()) {
        		Source other = t.other();
        		if (other.canCopy(t).length() == 0)
        			tracksToSync.add(t);
        	}
        }
        if (tracksToSync.size() > 0) {
        	if (tracksToSync.size()> 500) {
    			boolean ok = MessageBoxFactory.askYesNo(shell, "Confirm Synchronize Tracks", 
     				"Sync " + tracks.size() + " tracks...", true); 
    			if (!ok)
    				return;
    		}
        	task.setTask(null, "Synching tracks....");
            sync.syncTracks(tracksToSync);
            // wait for tranfers and iTunes to finish before attempting the actual sync
            waitForITunes(task);
        } 
        int refreshAttempt = 0;
        String ready = "";
        while (true) {
        ready = "";
        for (Playlist p: list) {
            // check for the defined mirror playlist -- if known
            NetSource ns = Source.getNetSource();
            if (p.isLocal() && ns != null) {
                boolean needUpdate=false;
                try {
                    ArrayList<Track> remoteTracks = PlaylistSyncManager.instance.getMirrorTracks(p);
                    for (Track t: remoteTracks) {
                        if (t.hasPersistentID())
                            continue;
                        if (ns == null)
                            throw new Exception("No remote network source");
                        boolean b = Client.updatePID(ns.getSite(), t);
                        if (!b) {
                            ready = "Waiting for remote to update track(s).";
                            needUpdate = true; 
                            break;
                        }
                    }
                    if (!needUpdate)
                        break;
                } catch (Exception th) {
                	needUpdate=true;
                    String m = th.getMessage();
                    if (m != null && m.toLowerCase().contains("refresh") && refreshAttempt < 10) {
                        refreshAttempt++;
                        needUpdate=true;
                        ready = "Refreshing library";
                        ns.readLibrary();
                    } else {
                        throw th;
                    }
                }
            } else if (p.isRemote()) {
                boolean tracksHavePIDs = false;
                ArrayList<Track> tracks1 = PlaylistSyncManager.instance.getMirrorTracks(p);
                tracksHavePIDs = true;
                for (Track t: tracks1) {
                    if (!t.hasPersistentID())
                        tracksHavePIDs = false;
                }
                if (!tracksHavePIDs) {
                    ready = "Waiting for local iTunes to update track information";
                }
            }
        }
        if (ready.length() == 0) {
            if (ready.length()> 0)
                throw new Exception("Unable to sync playlist until the remote iTunes has finished updating.");
            task.setTask(null, "Synching Playlists");
            syncPlaylists(list, requireFullySynced, true);
            return;
        } 
        if (task == null)
            throw new Exception("Cannot sync playlist because their tracks have not updated in iTunes yet. Try again.");
        // Cancelling while waiting ends the loop with an exception instead of waiting
        // indefinitely.
        if (task.wasCanceled())
            throw new Exception("User canceled playlist synchronize");
        task.setTask(null, ready);
        Thread.sleep(1000);
        }
    }


	/**
	 * Runs the fully-synced playlist sync in a cancellable progress task without a parent shell;
	 * failures are stored on the task and shown as an error.
	 */
	public void syncPlaylists(final ArrayList<Playlist> list) throws Exception {
		Thread pt = new ProgressTaskThread("sync Playlists") {
		    public boolean canCancel(){return true; }
		    public void run() {
		        try {
		            syncPlaylists(list, true, this);
		        } catch (Exception e) {
		            exception = e;
		            MessageBoxFactory.showError(null, "Unable to complete playlist sync.");
		        }
		    }        
		};

		ProgressDialog.doProgressTask(null,(ProgressTaskThread) pt);
	}

	public int syncPlaylist(final PlaylistSimilarity sim, final int which, ProgressTaskThread task) throws Exception {
        // Errors found by the preroll reject the sync (SWT.NO). Warnings ask Yes/No/Cancel, and
        // only Yes proceeds. With a task, the sync runs inline on it; otherwise in its own
        // progress task whose errors are shown, not thrown. SWT.YES means the sync was started.
        final Playlist p = sim.playlist[which];
        sim.prerollSync(p);
        PlaylistManager.instance.findByName(Source.otherSource(p.source), p);
        String msg = "";
        for (String e: sim.getSyncErrors()) {
        	if (msg.length() > 0)
        		msg += ", ";
        	msg += e;
        }
        if (msg.length() > 0) {
        	msg = p + " could not be synced: " + msg;
        	MessageBoxFactory.showError(shell, msg);
        	return SWT.NO;
        }
        msg = "";
        for (String e: sim.getSyncWarnings()) {
        	if (msg.length() > 0)
        		msg += ", ";
        	msg += e;
        }
        if (msg.length() > 0) {
        	int answer = MessageBoxFactory.askYesNoCancel(shell, "Sync Playlist?", "Warning, " + " " + p +
            		" " + msg +
            		".\nContinue with Sync?", SWT.CANCEL);
        	switch (answer) {
        	case SWT.YES : break;
        	case SWT.NO : return answer; 
        	case SWT.CANCEL : return answer;
        	default : assert(false);
        	}
        }
        if (task != null) 
        	_runSyncPlaylistTask(sim, which, task);
          else {
        	  ProgressTaskThread pt = new ProgressTaskThread("Synching Playlists...") { 
	    		    public boolean canCancel(){return true; }
		    		public void run() {
		    				try {	
		    					 _runSyncPlaylistTask(sim, which, this);
		    				} catch (Exception e) {
		    					MessageBoxFactory.showError(shell, "Unable to sync playlist " +
		    							sim.playlist[which], e);
		    				}
		                }
	    	  };
	    	  ProgressDialog.doProgressTaskIgnoreErrors(shell,(ProgressTaskThread) pt);
          }
        return SWT.YES;

	}
	
	private void _runSyncPlaylistTask(final PlaylistSimilarity sim, final int which, 
    		ProgressTaskThread task) throws Exception {
		// Queues the playlist's tracks for transfer, warns when fewer were queued than needed, and
		// waits for transfers and iTunes. It then loops every 2 seconds until no track needs
		// transfer and none is waiting for iTunes, and only then syncs the playlist itself. Any
		// track that cannot be copied aborts with an exception.
		sim.prerollSync(which);
		task.setTask("Syncing tracks for " + sim.playlist[which], 
				sim.getTracksToSync(which) + " track(s)");
        PlaylistManager.instance.syncInProgress(sim);
        Collection<Track> tracksToSync = sim.getTracksToSync(which);
		Collection<Track> addedToQueue = sync.syncTracks(tracksToSync);
		if (tracksToSync.size() != addedToQueue.size()) {
			task.println("Warning, need to sync " + tracksToSync.size() + 
					" track(s) only queued " + addedToQueue.size() + " track(s).");
		}
		for (Track t: addedToQueue)
	        task.println("Synching track " + t);
		// wait for file transfers and iTunes to finish before attempting the actual sync
        waitForITunes(task);
        String msg = "";
        for (int pidTask = 0, msTask= 0, attempt = 0; true;) {
            sim.prerollSync(which);
            attempt++;
            PlaylistManager.instance.syncInProgress(sim);
            msg = "";
            List<Track> cantCopy = sim.getTracks(which, PlaylistSimilarity.MatchStatus.Can_Not_Copy);
            if (cantCopy.size() > 0) {
                for (Track t: cantCopy) {
                    task.println("Unable to sync: " + t);
                }
                if (cantCopy.size() == 1)
                    throw new Exception("Unable to sync track " + cantCopy.get(0));
                throw new Exception("Unable to sync " + cantCopy.size() + " track(s).");
            }
            int noPID = sim.getStatusCount(which, PlaylistSimilarity.MatchStatus.Waiting_For_iTunes);
            if (noPID > 0) {
                msg += noPID  + " track(s) need to be added to iTunes. ";	
            }
            
            boolean resync = false;
            tracksToSync  = sim.getTracksToSync(which);
            for (Track t: tracksToSync) {
                boolean err = t.getFlag(TrackFlag.kCopyError);
                boolean inProgress = t.getFlag(TrackFlag.kCopyInProgress);
                boolean skipped = t.getFlag(TrackFlag.kCopySkipped);
                // every 10 attempts report this track and resync
                if (attempt % 10 == 9) {
                    resync = true;
                	task.println("Copy err=" + err + " in progress=" + inProgress + " skipped=" + skipped + " track=" + t);
                }
            }
            if (resync) {
                sync.syncTracks(tracksToSync);
            }
            if (tracksToSync.size() > 0) {   
                msg += tracksToSync.size() + " track(s) need to be transferred.";	
            }
            if (tracksToSync.size() == 0 && noPID == 0) {
            	task.setTaskAsync("Synchronizing " + sim.playlist[which], "");
                PlaylistSyncManager.instance.syncPlaylist(sim.playlist[which], task);
                sim.prerollSync(which);
                PlaylistManager.instance.syncInProgress(sim);
                return;
            }
            Thread.sleep(2000);
            waitForITunes(task);
            task.setTask("Waiting on sync tasks before transferring playlist", msg);
        }
   	}

	/**
	 * Sync each playlist in turn, stopping if the user cancels.
	 * @param list
	 */
	public void syncPlaylistVerbose(final ArrayList<Playlist> list) {
		// which is 0 when p is the similarity's first playlist, otherwise 1. Yes and No move on to
		// the next playlist, and Cancel stops the loop. An error is shown and the loop moves on.
		if (isDemo()) {
			MessageBoxFactory.showDemoOK(shell, 
				"Playlist synching not available in demo",
				"You can only synchronize playlists in the full version of SuperSync.");
			return;
		}
		for (Playlist p: list) {
			Playlist replace = null;
			PlaylistSimilarity sim = new PlaylistSimilarity(p, replace);
            try {
                int which = p.equals(sim.p1) ? 0 : 1;
                int answer = syncPlaylist(sim, which, null);
                switch (answer) {
                case SWT.YES: continue;
                case SWT.NO : continue;
                case SWT.CANCEL : break;
                }
                break;
            } catch (Throwable th) {
                MessageBoxFactory.showError(shell, "Error synching " + p, th);
            }
		}
	}	
	public void syncPlaylists(final ArrayList<Playlist> list, boolean requireFullySynced, boolean quiet) throws Exception {
		// Demo builds are refused; otherwise each playlist is synced interactively through
		// syncPlaylistVerbose.
		if (isDemo()) {
			MessageBoxFactory.showDemoOK(shell, 
				"Playlist synching not available in demo",
				"You can only synchronize playlists in the full version of SuperSync.");
			return;
		}
		syncPlaylistVerbose(list);
	}



	/**
	 * For each selected playlist with a synchronized partner, both sides are checked with
	 * canDelete. If both are blocked, the user is told and the playlist is skipped. If one is
	 * blocked, the user is offered the other. If neither is blocked, the user picks local, remote,
	 * both or cancel; "both" deletes the partner first, then p below. Cancel at any prompt stops
	 * the whole run, and a network refusal stops it with an error.
	 */
	private void deleteSelectedPlaylists() {
		final ArrayList<Playlist> list = SelectedTracks.getSelectedPlaylists();
	    if (list.size() > 0) { 
	    	Thread pt = new ProgressTaskThread("Delete Playlists...") {
			    public boolean canCancel(){return false; } 
			    public void run() {
			        String netSkipped = "";
			        
			        try {
			            for (Playlist p: list) {
			            	
			                Playlist syncPlaylist = p.getSyncPlaylist();
			                if (syncPlaylist != null) {
			                	String skip1 = PlaylistSyncManager.instance.canDelete(p);
			                	String skip2 = PlaylistSyncManager.instance.canDelete(syncPlaylist);
			                	if (skip1.length() > 0 || skip2.length() > 0) {
			                		if (skip1.length() > 0 && skip2.length() > 0) {
			                			MessageBoxFactory.showError(shell, "Unable to delete local or remote playlists:\n" +
			                				p + "\nReasons: " + skip1 + "\nReasons: " + skip2);
			                			continue;
			                		} else if (skip1.length() > 0) {
			                			String m = "Unable to delete " + p.toString() + ". Would you like to delete " +
			                				syncPlaylist.toString() + "?";
			                			int i = MessageBoxFactory.askYesNoCancel(null, "Delete " + syncPlaylist, m, SWT.CANCEL);
			                			switch (i) {
			                			case SWT.YES :
			                				p = syncPlaylist;
			                				break;
			                			case SWT.CANCEL : 
			                				return;
			                			default :
			                				continue;
			                			}
			                		}
			                		else {
			                			String m = "Unable to delete " + syncPlaylist.toString() + ". Would you like to delete " +
			                				p.toString() + "?";
			                			int i = MessageBoxFactory.askYesNoCancel(null, "Delete " + p, m, SWT.CANCEL);
			                			switch (i) {
			                			case SWT.NO :
			                				continue;
			                			case SWT.CANCEL : 
			                				return;
			                			}
			                		}
			                	} else {
			                		String[] buttons = { "Delete Local", "Delete Remote", "Delete Both", "Cancel" };
			                		String dialogMessage = "You have selected the synchronized playlist '" + p.getName() + "'. \n\n";
			                		dialogMessage += "Do you want to delete the Local Playlist, the Remote Playlist, or "
			                		+ "Both Local and Remote Playlists?";
			                	
			                		int i = MessageBoxFactory.doMessageDialogGUI(null, "Confirm delete of playlist", 
			                				dialogMessage, 3, buttons, 3);
			                		switch (i) {
			                		case 0 : 
			                			p = p.isLocal()?  p : syncPlaylist; 
			                			break;
			                		case 1 : 
			                			p = p.isRemote() ? p : syncPlaylist;
			                			break; // remote
			                		case 2 : PlaylistSyncManager.instance.deletePlaylist(syncPlaylist, this);
			                			break;
			                		case 3 : return;
			                		}
			                	}
			                }
			                netSkipped = PlaylistSyncManager.instance.deletePlaylist(p, this);
			                if (netSkipped.length() > 0) {
			                    MessageBoxFactory.showError(shell, "Unable to delete Remote Playlist", 
			                            netSkipped);
			                    return;
			                } 
			            }
			        } catch (Exception e) {
			            MessageBoxFactory.showError(shell, "Unable to delete Playlist", e); 
			        }
			    }
			};
			ProgressDialog.doProgressTaskIgnoreErrors(shell,(ProgressTaskThread) pt);

	    }
    }
    
    /**
     * Builds a local playlist from the selected local tracks. With an iTunes source, tracks
     * without a persistent ID are dropped after the user agrees. The name defaults to the current
     * short date-time, and the user is asked again while it clashes with a top-level local
     * playlist. An empty or cancelled name aborts, and the manager's canCreate text blocks
     * creation.
     */
    public void createPlaylistFromSelection(int src) {
    	String err = "";
    		try {
    			Collection<Track> tracks = SelectedTracks.getInstance().getLocal();
	    		if (tracks.size() == 0)
	    			throw new Exception("No local tracks selected");
	    		ITunesSource its = Source.getITunesSource();
	    		ArrayList<Track> copy = new ArrayList<Track>();
	    		for (Track t: tracks) {
	    			boolean skip = false;
	    			if (its != null && !t.hasPersistentID()) {
	    				skip = true;
	    			}
	    			if (!skip) {
	    				copy.add(t);
	    				continue;
	    			}
	    		}
    			int skipped = tracks.size() - copy.size();
    			if (skipped > 0) {
    				boolean ex = MessageBoxFactory.askOkCancel(shell, "Tracks were skipped", 
    						"Warning: " + skipped + " of " + tracks.size() + 
    						" track(s) could not be added to this playlist." + 
    						"\nContinue anyway?", false);
    				if (!ex)
    					return;
    			}
	    		Playlist p = new Playlist(0);
	    		p.setTracks(copy);
	    		String name = NuUtils.shortDateTime(new Date()).trim();
	    		// ask for name, continue as long at they don't cancel and the name is in use
	    		while (true) {
	    			name = GetStringDialog.getString(shell, "Playlist Name", 
	    					"Create a local playlist with" + tracks.size() + " track(s).", "Name: ", name, true);
		    		if (name == null || name.length() == 0)
		    			return;
		    		boolean inUse = false;
		    		for (Playlist exist : PlaylistManager.instance.findByName(name)) {
		    			if (exist.isLocal() && !exist.hasParent())
		    				inUse = true;
		    		}
		    		if (!inUse) {
		    			p.setName(name);
		    			break;
		    		} else {
		    			MessageBoxFactory.showError(shell, "Playlist name already in use.");
		    		}
	    		}
	    		err = PlaylistManager.instance.canCreate(p);
	    		if (err.length() > 0) {
	    			MessageBoxFactory.showError(shell, 
	    					"Unable to create Playlist.", 
	    					"Unable to create playlist: " + err);
	    			return;
	    		}
	    		PlaylistManager.instance.createPlaylist(p);
	    	} catch (Throwable th) {
	    		DebugLog.report(th, "Error creating playlist");
				MessageBoxFactory.showError(null, "Error Creating Playlist", th);
				return;
			}
    	}

	/**
	 * Returns true only when the delete succeeds and reports nothing skipped; any other outcome is
	 * shown to the user and returns false.
	 */
	public boolean deletePlaylist(Playlist p, ProgressTaskThread task) {
		String netSkipped;
		try {
			netSkipped = PlaylistSyncManager.instance.deletePlaylist(p, task);
			if (netSkipped.length() > 0) {
				MessageBoxFactory.showError(shell, "Unable to delete " + p,  
						netSkipped);
				return false;
			}
			return true;
			
		} catch (Throwable th) {
			th.printStackTrace();
			MessageBoxFactory.showError(shell, "Unable to delete " + p, th);
			return false;
		}
	}
	
	/**
	 * Lists every element where the two tracks' meta data are not equal. In loose mode, elements
	 * are ignored when: listed as excluded, equal once formatted, bitrate within 300 or t's
	 * bitrate 0, time within 5000 or t shorter, missing on t but present on cmp, Voice Memo
	 * titles, or grouping. For example, bitrates 320 and 256 differ by 64 and are ignored.
	 */
	private static ArrayList<TrackElement> getDifferences(Track t, Track cmp, boolean loose) {
		ArrayList<TrackElement> list = new ArrayList<TrackElement>();
		for (TrackElement e: TrackElement.values()) {
			if (!TrackManager.metaEqual(t, cmp, e)) {
				if (loose) {
					if (e.equals(TrackElement.kCRC) ||
						e.equals(TrackElement.kComposer) ||
						e.equals(TrackElement.kAlbumArtist) ||
						e.equals(TrackElement.kUID) ||
						e.equals(TrackElement.kArtworkCount))
						continue;
					// compare formatted
					if (t.format(e).equals(cmp.format(e)))
						continue;
					if (e.equals(TrackElement.kBitrate)) {
						int dif = Math.abs(t.getBitRate() - cmp.getBitRate()); 
						if (dif < 300 || t.getBitRate() == 0)
							continue;
					}
					if (e.equals(TrackElement.kTime)) {
						int dif = Math.abs(t.getTime() - cmp.getTime());
						if (dif < 5000 || t.getTime() < cmp.getTime()) 
							continue;
					}
					if (!t.hasMeta(e) && cmp.hasMeta(e))
						continue;
					if (e.equals(TrackElement.kTitle) && t.getGenre().equals("Voice Memo"))
						continue;
					if (e.equals(TrackElement.kGrouping))
						continue;
				}
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * For each selected local track on disk, parses the file with both FFProbe and ToTrack and
	 * compares the results loosely. Tracks with differences are marked and get the differing
	 * element names in their debug string; the others are unmarked. Good and bad totals and the
	 * set of failing elements are printed.
	 */
	@SuppressWarnings("unchecked")
	public void debugAction() {
		try {
			
			HashSet<TrackElement> failed = new HashSet<TrackElement>();
		
			int good = 0, bad = 0;
			for (Track track: SelectedTracks.getInstance().getLocal()) {
				File f = track.getFileExists();
				if (f == null)
					continue;
				Track t1 = FFProbe.createTrack(track.sourceID,  f);
				Track t2 = ToTrack.createTrack(track.sourceID, f);
				if (t1.getFlag(TrackFlag.kParseError) != t2.getFlag(TrackFlag.kParseError))
					System.err.println("Parse error " + t1.getFlag(TrackFlag.kParseError) + " != " + t2.getFlag(TrackFlag.kParseError));
				ArrayList<TrackElement> diffs = getDifferences(t1, t2, true);
				
				if (diffs.size() > 0) {
					track.setFlag(TrackFlag.kMarked, true);
					bad++;
				
					System.err.println("errors:" + diffs.size() + " " +track  + " " + t2.getFlag(TrackFlag.kParseError));
					String deb = "";
					for (TrackElement e : diffs) {
						failed.add(e);
						System.err.println(e.toString() + " " +
							"(" + t1.format(e)+ " != " + 
								t2.format(e) + ")\n" +
								"t1:" + t1.getMeta(e) + "\n" + 
								"t2:" + t2.getMeta(e));
						deb += e.name + ",";
					}
					track.setMeta(TrackElement.kDebugStr, deb);
				} else {
					track.setFlag(TrackFlag.kMarked, false);
					good++;
				}
			}
			System.err.println("good=" + good + ", bad=" + bad);
			for (TrackElement e: failed)
				System.err.println(e);
			
		} catch (Throwable th) {
			th.printStackTrace();
		}
		Transcoder.setMaxDebug(false);
	}

}
