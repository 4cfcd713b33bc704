/*
 * Connects an XML-backed music library to a live iTunes connection through the shared
 * ITunesActionQueue singleton. Metadata updates, playlist syncs, changed tracks and trash removals
 * are handed to that queue; syncPlaylist polls it until idle and then rethrows any exception
 * PlaylistManager recorded. checkITunesConnection asks iTunes to rewrite its XML, waits for the
 * file's modification time to change, reimports, and records the outcome in lastConnectionCheck.
 * The XML path setter compares the configured file with the one ITunesUtil reports and may switch
 * to it, asking the user when they differ.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.artwork.ArtworkITC;
import ss.crc.ArtworkCache;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.BugReportDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesAccessor;
import ss.itunes.ITunesActionQueue;
import ss.itunes.ITunesUtil;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.util.NuFiles;
import ss.util.NuUtils;
import ss.util.StringUtil;
import ss.util.log.DebugLog;

public class ITunesSource extends XMLSource {
	public ITunesSource() {
		super(0);
	}

	/**
	 * Wall-clock time of the last successful connection test, or 0 after a failed one; only
	 * connectionTested writes it.
	 */
	long lastConnectionCheck = 0;

	// Stats
	public int iTunesErrors = 0;
	public int iTunesAdds = 0;
	public int iTunesRemoves = 0;

	/**
	 * Title and detail text shown on the progress task while checkITunesConnection runs.
	 */
	static final String checkItunesMsg = "Checking iTunes connection";
	static final String checkItunesMsg2 = "Launching iTunes. Please close any iTunes dialogs that might open...";

	/**
	 * Taken once from the singleton when this object is built, so a later change to
	 * ITunesActionQueue.instance is not seen here; the null checks below cover the case where it
	 * was null at that moment.
	 */
	public final ITunesActionQueue actionQueue = ITunesActionQueue.instance;

	/**
	 * Queues an update of the meta info of an iTunes track.
	 */
	public String doITunesMetaInfoUpdate(TrackUpdateRecord update,
			ProgressTaskThread task) throws Exception {
		// The returned string is always empty, so failures can only reach the caller as
		// exceptions.
		String err = "";

		println("ITunesSource: doITunesMetaInfoUpdate:" + update.inspect(","));

		actionQueue.updateTrackBlock(update, task);

		return err;
	}

	public ITunesActionQueue getITunesUpdater() {
		return actionQueue;
	}

	@Override
	public void syncPlaylist(Playlist newPlaylist, Playlist oldPlaylist)
			throws Exception {
		if (actionQueue == null) {
			throw new Exception("iTunes connection not available.");
		}

		// Cleared before queuing so that an exception found after the queue goes idle belongs to
		// work queued after this point.
		PlaylistManager.instance.lastPlaylistUpdateException = null;
		// If the queue refuses the playlist, the method returns without waiting and without
		// reporting an error.
		boolean ok = actionQueue.addPlaylist(newPlaylist);

		if (ok) {

			// Deadline of 1000*60*10 = 600000 ms, that is 10 minutes from now.
			long timeout = System.currentTimeMillis() + (1000 * 60 * 10); // 10 min timeout
			while (true) {
				// Idle means the queue has drained, so the playlist update has finished or failed.
				if (actionQueue.isIdle()) {
					// Check for exception thrown during this update
					Exception e = PlaylistManager.instance.lastPlaylistUpdateException;
					if (e != null) {
						throw e;
					}
					return;
				}

				// Polling every 250 ms gives roughly 2400 checks before the deadline.
				Thread.sleep(250);
				if (System.currentTimeMillis() > timeout) {
					throw new Exception(
							"Timeout waiting for playlist to be updated");
				}
			}
		}
	}

	public void updateChangedTrack(Track t, IProgress task) throws Exception {
		// Without a queue this quietly does nothing, unlike syncPlaylist, which throws.
		if (actionQueue == null) {
			return;
		}

		actionQueue.updateChangedTrack(t, task);
	}

	@Override
	public boolean isITunesSource() {
		return true;
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kITunesLibrary;
	}

	@Override
	public void doInitialXMLImport() throws Exception {
		// With all three flags false the check neither forces nor waits for an XML rewrite and
		// shows no dialogs; it just refreshes and marks the connection as tested before the
		// superclass import runs.
		if (Globals.getInstance().getCheckITunesOnStartup()) {
			checkITunesConnection(progressTask, false, false, false);
		}
		super.doInitialXMLImport();
	}

	public String iTunesStatus1() {
		return "iTunes loaded " + lastITunesCount + " tracks. Home directory: "
				+ getMainDirectoryPath();
	}

	/**
	 * Example result: "iTunes:<status> added:3 removed: 1 errors: 0 Read only library"; the
	 * separating space is added only when the queue part is present.
	 */
	public String iTunesStatus2() {
		String out = "";

		ITunesActionQueue q = actionQueue;
		if (q != null) {
			out += "iTunes:" + q.getStatus();
		}

		if (out.length() > 0) {
			out += " ";
		}

		out += "added:" + iTunesAdds + " removed: " + iTunesRemoves
				+ " errors: " + iTunesErrors;

		if (isReadOnly()) {
			out += " Read only library";
		}

		return out;
	}

	/**
	 * Same counters as iTunesStatus2, but without the "iTunes:" prefix and the read-only note.
	 */
	public String xferITunesStatus() {
		String out = "";

		ITunesActionQueue q = actionQueue;
		if (q != null) {
			out += q.getStatus();
		}

		if (out.length() > 0) {
			out += " ";
		}

		out += "added:" + iTunesAdds + " removed: " + iTunesRemoves
				+ " errors: " + iTunesErrors;

		return out;
	}

	public String queueStatusShort() {
		ITunesActionQueue q = actionQueue;
		if (q != null) {
			return q.getStatus();
		}
		return "";
	}

	/**
	 * The age is in whole seconds: a file changed 90500 ms ago reads "90 seconds ago at …". A
	 * lastModified of 0 means the time is unknown.
	 */
	public String iTunesInfo() {
		File f = getITunesXMLFile();
		if (f == null) {
			return "XML Path not found:" + getITunesXMLPath();
		}

		String out = "xml: " + f.getAbsolutePath();

		out += " last modified: ";
		long l = f.lastModified();
		if (l == 0) {
			out += "unknown last modification date.";
		} else {
			long delta = System.currentTimeMillis() - l;
			delta /= 1000;
			Date d = new java.util.Date(l);
			out += delta + " seconds ago at " + NuUtils.shortDateTime(d);
		}

		return out;
	}

	public void connectionTested(boolean b) {
		if (b) {
			lastConnectionCheck = System.currentTimeMillis();
		} else {
			lastConnectionCheck = 0;
		}
	}

	/**
	 * Returns an empty string when the check passed or was skipped, and otherwise a message for
	 * the user. waitXML makes it block until iTunes rewrites its XML. alertOnSuccess forces a
	 * rewrite but does not wait for one. The alert flags decide which result is shown in a dialog.
	 * progress is used without a null check here and in the catch block, so callers must supply
	 * one.
	 */
	public String checkITunesConnection(final ProgressTaskThread progress,
			boolean waitXML, final boolean alertOnSuccess,
			final boolean alertOnFailure) {
		String msg = "";

		File itsXML = getITunesXMLFile();
		// Returns before checkInProgress or progress are touched.
		if (itsXML == null || !itsXML.exists()) {
			return "Cannot locate active iTunes Music Library XML file.";
		}

        // Read-only and remote libraries count as passing, but lastConnectionCheck is left
        // unchanged.
        if (isReadOnly() || isRemote()) {
            return "";
        }
		
		try {
			// Inherited flag; it is reset on both the normal path and the exception path.
			checkInProgress = true;

			progress.setTask(checkItunesMsg, checkItunesMsg2);

			if (itsXML == null) {
				throw new Exception(
						"Unable to locate iTunes XML file. Please select it in Library setup.");
			}

			long xmlModDate = itsXML.lastModified();

			long quit = System.currentTimeMillis();
			// Hard deadline of 120000 ms (2 minutes) for the XML file to change.
			quit += (1000 * 120); // max wait: 2 min

			ITunesActionQueue u = getITunesUpdater();

			// Starts true so the wait loop below runs only when waitXML was requested.
			boolean xmlUpdatePass = true;

			if (waitXML || alertOnSuccess) {
				u.forceXMLUpdate(progress);
				if (waitXML) {
					xmlUpdatePass = false;
				}
			}

			boolean warned = false;

			long warn = System.currentTimeMillis();
			// After 70000 ms the user is asked to close iTunes dialogs.
			warn += (1000 * 70); // warn after 1 min 10 sec

			// Each pass sleeps 500 ms, so the loop runs about 240 times before the 2-minute
			// deadline ends it.
			while (!xmlUpdatePass) {
				// A paused queue is resumed, with a half-second pause, before the file time is
				// checked.
				if (u.isPaused()) {
					u.unpause();
					Thread.sleep(500);
				}

				// The status text is set only on the first pass, depending on whether the queue
				// still has work.
				if (!warned) {
					warned = true;

					if (!u.isIdle()) {
						progress.setTask("Waiting for iTunes to finish working.",
								u.getShortStatus());
					} else {
						progress.setTask(null,
								"Waiting for iTunes to update its XML file (~15 seconds)");
					}
				}

				long newTime = itsXML.lastModified();
				// Any change in modification time counts as the rewrite, not only a newer time.
				if (newTime != xmlModDate) {
					xmlUpdatePass = true;
					break;
				}

				long now = System.currentTimeMillis();
				if (now > quit) {
					break;
				}

				if (now > warn) {
					progress.setTask(null, "Please close any open iTunes dialogs.");
					// Pushing warn past quit means the warning is shown once, because the loop
					// exits at quit first.
					warn = quit + 1;
				}

				Thread.sleep(500);
			}

			// The library is reimported only when the XML rewrite was seen, or when no wait was
			// needed.
			if (xmlUpdatePass) {
				refreshITunes(true, progress);
			}

			boolean success = xmlUpdatePass;

			connectionTested(success);

			if (!success) {
				msg = "Your connection to iTunes is not working\n\n";
				msg += "\nThis could mean that your iTunes is using a different library than the XML library that SuperSync is using.";
				msg += "\n\nThe iTunes XML library that SuperSync is using is located:\n  "
						+ getITunesXMLPath();

				String modTime = getITunesXMLFileAgeString();
				if (modTime.length() > 0) {
					msg += "\nIt was modified " + modTime + " ago";
				} else {
					msg += "\nUnable to determine age of XML file... that's not good...";
				}

				String fix = "You may have multiple instances of your iTunes library around that is causing confusion. The recommended fix is this:\n";
				fix += " 1. Find all files named 'iTunes Music Library.xml' on your computer and delete them. (You will not lose any library information by deleting these files.)\n";
				fix += " 2. In iTunes, play a song to the end so iTunes will update the 'played count' for that song. Within a few seconds a new iTunes Music Library.xml will be created. \n";
				fix += " 3. Point SuperSync's local library setup for iTunes to point to the new XML location.";

				msg += "\n" + fix;
			}

			// Dialogs run on the SWT thread through SWTAsync.block. An empty error means success,
			// and on success the progress window is closed before the message box opens.
			if (alertOnSuccess || alertOnFailure) {
				final String error = success ? "" : msg;
				SWTAsync.block(new SWTAsync("") {
					@Override
					public void task() {
						Shell shell = Display.getCurrent().getActiveShell();

						if (alertOnSuccess && error.length() == 0) {
							if (progress != null) {
								progress.close();
							}
							MessageBoxFactory
									.showGeneral(shell, 2, "Success!",
											"Your connection to iTunes is working.\n\n");
						} else if (alertOnFailure && error.length() > 0) {
							MessageBoxFactory.showGeneral(shell, 2,
									"Results", StringUtil.wrap(error, 60));
						}
					}
				});
			}

			checkInProgress = false;
			return msg;
		} catch (Throwable e) {
			checkInProgress = false;
			
			// A cancelled check returns a fixed message without logging, resetting
			// lastConnectionCheck or showing dialogs.
			if (progress.canceled()) {
				return "User canceled check before errors were found";
			}

			DebugLog.report(e);

			String m = e.getMessage();
			if(m == null) {
				m = "";
			}
			
			connectionTested(false);

			boolean report = false;

            // The exception text picks one of three messages. Only the "NSAutoreleaseNoPool" case
            // without the scripting-addition file present sets report, which opens a bug report
            // dialog below.
            if(m.indexOf("NSAutoreleaseNoPool") != -1) { 
                File f = new File("/Library/ScriptingAdditions/LCC Scroll Enhancer Loader.osax");
                if(f.exists()) {
                    msg = "You are using a buggy version of Logitech's Control Center. " +
                            "Please delete the file " + f.getAbsolutePath() + " " +
                            "and try again. See our online FAQ for more details.";
                }
                else {
                    msg = "Looks like you're using a broken version of Logitech Control Center! See our online FAQ for more details.";
                    report = true;
                }
            }
            else if(m.indexOf("Scripting") != -1) {
                String temp = "";
                File dir = new File("/Library/ScriptingAdditions/");
                // Every entry in the scripting additions folder is appended to the message as a
                // suspect file.
                if(dir.isDirectory()) {
                    for(File f : NuFiles.list(dir)) {
                        temp += "\n Suspect file: '" + f.getAbsolutePath() + "'";
                    }
                }
                
                msg = "Error with broken scripting addition. Please go to Library/ScriptionAdditions and move any files you find to the desktop and restart SuperSync. Please visit the FAQ for more details." + temp;
            } else {
                msg = "Error communicating with iTunes.\n"
                        + "This can happen if you are running an out of date, not fully installed, or corrupt copy of iTunes. \n\n"
                        + "Close any open dialogs in iTunes and try again. \n\n"
                        + "Usually reinstalling iTunes (over any existing copy) will fix this problem.\n\n"
                        + "If you are still having problems, please send in a bug report with the following error message:\n\n"
                        + e.getMessage()
                        + "\n\n"
                        + "SuperSync can still work without iTunes integration, but new songs that you add will not automatically be added to your iTunes. You can also try relaunching SuperSync and iTunes.\n";
            }
			
			// The dialog shows the same text that is returned.
			if (alertOnFailure) {
				final String error = msg;
				SWTAsync.block(new SWTAsync("") {
					@Override
					public void task() {
						MessageBoxFactory.showError(null, error);
					}
				});
			}

			if(report) {
                BugReportDialog.reportError(null, e, msg, true);
			}
			
			return msg;
		}
	}

	@Override
	public boolean supportsArtwork() {
		return true;
	}

	@Override
	public File[] getArtwork(Track t) throws Exception {
		File[] out = super.getArtwork(t);
		// iTunes is asked to extract artwork into the temp directory only when the superclass
		// found none and the track records iTunes artwork.
		if (out.length == 0 && t.getArtworkITunesCount() > 0) {
			out = actionQueue.getTrackArtwork(t, Globals.getTempDir());
		}
		return out;
	}

	public ArtworkITC getArtworkObject(Track t) throws Exception {
		System.err.println("Getting art:" + t);
		try {
			// Artwork is read from the "Album Artwork" folder beside the XML file, keyed by the
			// library and track persistent IDs. Any failure, including a missing XML file, logs
			// the fallback artwork files and returns null.
			ArtworkITC art = new ArtworkITC();
			art.setFile(new File(getITunesXMLFile().getParentFile(), "Album Artwork").getAbsolutePath() + File.separator,
					getLibraryPersistentID(), t.getPersistentID());
			art.parse();
			return art;
		} catch (Throwable th) {
			System.err.println("No art found for " + t + " " + th.getMessage());
			File f[] = getArtwork(t);
			for (int x = 0; x < f.length; x++) {
				System.err.println(f[x].getAbsolutePath());
			}
			return null;
		}
	}

	@Override
	synchronized public ArtworkCache getArtworkCache(IProgress d) throws Exception {
		// Loaded lazily once; the method is synchronized so concurrent callers share one load. The
		// progress reporter is optional.
		if (artCache == null) {
			if(d != null) {
				d.setTaskAsync("Reading art cache...",
						null);
			}
			artCache = new ArtworkCache(getSourceID(), Globals.getEtcDir());
			artCache.load();
			if(d != null) {
				d.setTaskAsync("Loaded art cache...",
						null);
			}
		}

		return artCache;
	}

	// Unchecks the given tracks in iTunes so they can be deleted manually.
	// Always returns an empty list.
	private ArrayList<Track> deleteCloudTracks(ArrayList<Track> list,
			ProgressTaskThread task) throws Exception {
		assert (task != null);

		// An empty list returns at once, before iTunes is touched.
		if (list.size() == 0) {
			return new ArrayList<Track>();
		}

		String message = "The current version of iTunes requires that you delete Matched tracks yourself. \n";
		message += "Would you like SuperSync to uncheck (disable) the tracks so they can be deleted manually?";

		// Every track flagged unchecked is re-checked first, so after the next step the given
		// tracks are the ones left unchecked in iTunes.
		getITunesSource().setAllChecked(task);

		getITunesUpdater().setUnchecked(list, task);

		return new ArrayList<Track>();
	}

	public void setAllChecked(ProgressTaskThread task) throws Exception {
		// The flag query collects the tracks currently flagged kUnchecked, and they are set
		// checked through the queue.
		getITunesUpdater().setChecked(TrackManager.instance.getFlagTracks(0, TrackFlag.kUnchecked), task);
	}

	@Override
	public ArrayList<Track> deleteTrashTracks(ArrayList<Track> list, ProgressTaskThread task)
			throws Exception {
		if (isReadOnly()) {
			throw new Exception("Source is read only");
		}

		ArrayList<Track> cloudTracks = new ArrayList<Track>();
		// The loop stops at the first local matched track, so cloudTracks only signals whether
		// such a track exists.
		for (Track t : list) {
			assert (t.isLocal());
			if (t.isLocal() && t.hasMatchStatus()) {
				cloudTracks.add(t);
				break;
			}
		}

		// If any matched track is present, the whole list goes through the manual iTunes path
		// instead of the queue, and an empty list is returned. With a null task nothing happens at
		// all.
		if (cloudTracks.size() > 0) {
			if(task != null) {
				deleteCloudTracks(list, task);

				// Pluralised by count: 1 gives "1 track", 3 gives "3 tracks".
				String message = list.size() + " track";
				if (list.size() > 1) {
					message += "s";
				}
				
				message += " have been 'unchecked' in iTunes and can be deleted manually.\n" +
						"Open iTunes, sort by 'Checked' and select all unchecked tracks, which should match the tracks that have been marked for removal.\n" +
						"From iTunes's Edit menu, select 'Delete' to delete the tracks. ";
				
				message += "\n\nClick Yes when you have deleted the unchecked tracks from iTunes." +
						"\nClick No to remove the tracks from the trash.";

				boolean ok = MessageBoxFactory.showGeneralYesNo(SuperSyncApp.shell, 
						"Ready for Delete in iTunes", message);
				// On Yes, each listed track not flagged for removal has its trash flag cleared,
				// and the library is refreshed directly or through EventManager depending on
				// checkITunes().
				if(ok) {
					for (Track t : list) {
						if(!t.getFlag(TrackFlag.kMarkForRemoval)) {
							if(t.getFlag(TrackFlag.kInTrash)) {
								t.setFlag(TrackFlag.kInTrash, false);
							}
						}
					}
				
					if(checkITunes()) {
						refreshITunes(true, task);
					} else {
						EventManager.instance.checkItunes(task, true, false, false);
					}
				}
				// The task is closed whether the user answered Yes or No.
				task.close();
			}
			return new ArrayList<Track>();
		}
			
		// Normal path: removal is queued in iTunes first, then the superclass deletes and its
		// remaining list is returned.
		ITunesActionQueue.instance.removeFromITunes(list, task);
		list = super.deleteTrashTracks(list, task);
		return list;
	}

	@Override
	public String isDownloadAllowed() {
		String s = super.isDownloadAllowed();
		if(s.length() == 0) {
			actionQueue.getStatus();
		}
		return s;
	}
	
	@Override 
	public void postLoad() {
		super.postLoad();
		// After the superclass finishes loading, an asynchronous queue check is started.
		actionQueue.checkAsync();
	}
	
	@Override 
	public void updateMetaData(TrackUpdateRecord tur) throws Exception {
		// Changes that touch only iTunes metadata go to the queue; all others take the superclass
		// path.
		if(tur.getOnlyITunesMeta()) {
			getITunesUpdater().updateMetaData(tur);
		} else {
			super.updateMetaData(tur);
		}
	}

	/**
	 * Returns the absolute path of the XML file ITunesUtil reports, or null when it is missing or
	 * the lookup throws. The known "Could not get iTunes Library path" message is logged without a
	 * stack trace.
	 */
	private String activeXMLPath() {
		File f = null;
		try {
			f = ITunesUtil.getDefaultXMLFile(true);

			if (f == null || !f.exists()) {
				return null;
			}

			String better = f.getAbsolutePath();
			return better;
		} catch (Throwable t) {
			String m = t.getMessage();
			if (!"Error: Could not get iTunes Library path".equals(m)) {
				t.printStackTrace();
			}
			println("Unable to get iTunes Library: " + t);
		}

		return null;
	}

	private boolean checkXMLChanged() {
		// Applies only to local libraries. Returns true only when a non-empty path different from
		// the current one was found; the path is then set and reimported, and setting it may
		// prompt the user.
		if(isLocal()) {
			String prev = getITunesXMLPath();
			String cur = activeXMLPath();

			boolean noChange = (prev != null && prev.equals(cur));
			if (noChange || cur == null || cur.length() == 0) {
				return false;
			}
			
			setITunesXMLPath(cur);
			importITunesXML(true);
			return true;
		}

		return false;
	}
	
	@Override
	public String quickValidate() {
		// The result is ignored; a changed path has already been applied by the time the
		// superclass validates.
		checkXMLChanged();
		return super.quickValidate();
	}
	
	/**
	 * Whenever the XML path is set here, we check to see if iTunes is using a
	 * different one and offer to switch to it.
	 */
	@Override
	public void setITunesXMLPath(String path) {
		// A null or empty path is ignored entirely, with nothing stored.
		if (path == null || path.length() == 0) {
			return;
		}

		// Stored first, so the given path stays even if the lookup below fails or the user
		// declines.
		super.setITunesXMLPath(path);

		try {
			File better = ITunesUtil.getDefaultXMLFile(true);

			File old = new File(path).getCanonicalFile();

			if (better == null || !better.exists()) {
				return;
			}

			// Defaults to switching: if the old file is missing, or is the same canonical file as
			// the reported one, the reported path is set without asking.
			boolean sw = true;
			if (old.exists() && !old.getCanonicalFile().equals(better)) {
				long ol = old.lastModified();
				long bl = better.lastModified();

				String od = ol != 0 ? new Date(ol).toString() : "N/A";
				String bd = bl != 0 ? new Date(bl).toString() : "N/A";

				String message = "";

				message += "SuperSync detected that your iTunes XML path may have changed.\n";

				message += "Existing iTunes XML: " + old.getAbsolutePath()
						+ " (" + od + ") \n";
				message += "New Path:" + better.getAbsolutePath() + " (" + bd
						+ ")\n";
				message += "Do you want to switch to the New Path?";

				println("Switching iTunes XML ? " + message);

				// When the reported file is older than the current one, the question is marked
				// "(NOT RECOMMENDED)".
				if (bl < ol) {
					message += " (NOT RECOMMENDED)";
				}

				sw = MessageBoxFactory.askYesNo(null, "Switch XML File?",
						message, true);
			}
			if (sw) {
				println("Switching iTunes XML to: " + better);
				super.setITunesXMLPath(better.getAbsolutePath());
			}
		} catch (Throwable t) {
			DebugLog.report(t, "Error checking XML Path");
			String m = t.getMessage();
			if (!"Error: Could not get iTunes Library path".equals(m)) {
				t.printStackTrace();
			}
			println("Unable to get iTunes Library: " + t);
		}
	}
	
	@Override
	public String canSyncPlaylist(Playlist p) {
		String out = super.canSyncPlaylist(p);
		// A superclass refusal wins. Otherwise only remote playlists are counted, by tracks that
		// are unsynchronised and whose kind lacks iTunes support; two such tracks give "Playlist
		// contains 2 track(s) that can't be copied."
		if (out.length() == 0) {
			int bad = 0;
			
			if(p.isRemote()) {
				for (Track t : p.getTracks()) {
					if(!t.isSynchronized()) {
						if(!t.getKind().iTunesSupport()) {
							bad++;
						}
					}
				}
			}
			
			if(bad > 0) {
				return "Playlist contains " + bad + " track(s) that can't be copied.";
			}
		}
		
		return out;
	}
	
	@Override 
	public String canUpdateMetaData() {
		// An empty string means metadata updates are always allowed.
		return "";
	}

    @Override 
    public Track replaceTrack(Track existingTrack, Track newTrack, File newFile) throws Exception {
        // The superclass result is ignored. The metadata differences between the two tracks are
        // then pushed straight to iTunes through ITunesAccessor rather than the queue, and
        // existingTrack is returned.
        super.replaceTrack(existingTrack, newTrack, newFile);

        ArrayList<TrackElement> metaList = TrackManager.getInstance().getMetaDifferences(existingTrack, newTrack, null);

        ITunesAccessor.getInstance().updateTrack(existingTrack, TrackElementManager.toArray(metaList));
        return existingTrack;
    }
}
