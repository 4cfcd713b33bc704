/*
 * Runs one queued track copy between the local and remote sources and records the outcome on the
 * queue entry and the track's flags. process calls copyFile and then either hands the new track to
 * the application's fileCopiedOk or marks the entry skipped and the track kCopySkipped. Exceptions
 * become entry errors and are logged. copyFile picks as destination whichever side the track is
 * not on. It then does one of these: posts the track to a network or cloud destination, reuses a
 * same-size file already at the destination, skips on library conflicts or duplicates, starts a
 * download when no source file is readable, or copies the file directly through the track copier.
 */
package ss.queues;

import java.io.File;
import java.io.IOException;

import ss.crc.CRCTrackManager;
import ss.gui.SuperSyncApp;
import ss.logs.TransferLog;
import ss.server.NetworkConstants;
import ss.server.NetworkError;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.tracks.TrackCache;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

public class CopyWorker extends TrackQueueWorker implements NetworkConstants {
	/**
	 * Same object as the inherited queue, typed as CopyQueue so quit, log, size and println are
	 * reachable.
	 */
	final CopyQueue cq;


	CopyWorker(CopyQueue q, TrackQueueEntry t) {
		super(q, t, "CopyThread");
		cq = q;
	}

	/**
	 * Returns false on every path; success, skip or error is recorded on tqe and the track flags
	 * instead.
	 */
	@Override
	public boolean process(TrackQueueEntry tqe) {
		Track track = tqe.track;
		String kind = TrackCopier.kCopyKinds[tqe.kind];
		try {
			Track newTrack = copyFile(tqe);
			if (newTrack != null) {
				// A non-empty result from fileCopiedOk is taken as the reason the new track could
				// not be added.
				String ok = SuperSyncApp.instance.fileCopiedOk(track, newTrack, cq.size(), tqe.processTime);
				if (ok.length() != 0) {
					// The first reason already set by copyFile is kept; a new skip reason is
					// written only when none exists.
					boolean skipped = tqe.isSkipped();
					boolean err = tqe.isError();
					if (skipped || err) {
						// already reported...
					} else {
						tqe.setSkipped("Unable to add track for " + kind + " (" + ok + ")");
					}
				}
			} else {
				// A null copy counts as done when the track carries kCopySuccess. Otherwise it is
				// skipped, for example after an upload returns null without setting a reason,
				// which yields "unknown copy error".
				boolean complete = track.getFlag(TrackFlag.kCopySuccess);
				if (!complete) {
					boolean skipped = tqe.isSkipped();
					boolean err = tqe.isError();
					if (skipped || err) {
						// already reported...
					} else {
						tqe.setSkipped("unknown copy error");
					}

					queue.log.println("Copy skipping track for " + kind + " " + track.toString() + " reason " + tqe.getMessage());
					track.setFlag(TrackFlag.kCopySkipped, true);
				}
			}
		} catch (Throwable e) {
			// Messageless exceptions fall back to toString, so msg is never null for the "401"
			// check below.
			String msg = e.getMessage();
			if (msg == null) {
				msg = e.toString();
				e.printStackTrace();
			}
			// When the queue is quitting, nothing is recorded and the method returns before the
			// in-progress flag is cleared.
			if (cq.quit) {
				return false; // finished
			}
			if (!tqe.isError()) {
				tqe.setError("Copy exception", e);
			}
			tqe.setMessage(msg);
			cq.log.report(e, "Error copying track for " + kind + " " + track.toString());

			// The extra debug report is sent only when the globals' moreClient setting is on.
			if (SuperSync.instance.getGlobals().moreClient()) {
				DebugLog.report(e, "Error copying track for " + kind + " " + track.toString());
			}
			// Any message containing "401" pauses the whole queue with kPostError, not just this
			// entry.
			if (msg.indexOf("401") != -1) {
				tqe.queue.pauseQueue(msg, NetworkError.kPostError );
			}
		}
		// Reached after a success, a skip or a recorded error.
		track.setFlag(TrackFlag.kCopyInProgress, false);
		return false;
	}

	boolean skipDemoWarn = false;

	protected Track uploadTrack(NetSource dest, TrackQueueEntry tqe) throws Exception {
		Track newTrack = null;

		newTrack = dest.postTrack(tqe);
		return newTrack;
	}

	/**
	 * Copy the track file from one source to another source. Returns the copied track.
	 *
	 * @param tqe
	 * @return null if track was not copied
	 */
	protected Track copyFile(TrackQueueEntry tqe) throws Exception {

		// An exception is thrown if the track's source, the local source or the remote source is
		// missing.
		final Track track = tqe.track;
		Source source = Source.getSource(track);
		Source local = Source.getLocal();
		Source remote = Source.getRemote();

		if (source == null) {
			throw new Exception("Missing source for track");
		}
		if (local == null) {
			throw new Exception("Local Source no longer available");
		}
		if (remote == null) {
			throw new Exception("Remote Source no longer available");
		}

		// The destination is the opposite side: a track on the local source goes to remote, any
		// other track goes to local.
		Source dest = source.isLocal() ? remote : local;
		{
			// canCopy returns empty text when copying is allowed; any other text becomes the skip
			// reason.
			String err = dest.canCopy(track);
			if (err.length() > 0) {
				tqe.setSkipped(err);
				tqe.longErrorMsg = "Skipping track [" + track.toString()
						+ "] " + err;
				return null;
			}
		}

		File sourceFile = track.getFileExists();
		boolean inCache = false;
		// With no file on disk, the track cache is tried; a cache hit sets ignoreRate, and inCache
		// makes sure the cached temp file is removed after a download.
		if (sourceFile == null) {
			sourceFile = TrackCache.instance.getTrack(track);
			if (sourceFile != null) {
				inCache = true;
				tqe.ignoreRate = true;
			}
		}
		// Network and cloud destinations are always posted with postTrack and never reach the
		// file-copy steps below.
		boolean upload = (dest instanceof NetSource) || dest.isCloud();

		if (upload) {
			// These two early returns set no skip reason, so process reports "unknown copy error"
			// unless kCopySuccess is set.
			if (!dest.isRemote()) {
				return null;
			}
			if (dest.isUploadAllowed().length() > 0) {
				return null;
			}
			if (Globals.getInstance().getAvoidDuplicates()) {
				Track dup = TrackManager.instance.findPossibleTrack(dest.getSourceID(), tqe.track);
				if (dup != null) {
					tqe.setSkipped("Skipping upload to avoid possible duplicate with " + dup.toString());
					tqe.longErrorMsg = "Skipping track because file avoid duplicates is enabled and conflicts with track [" + dup.toString() + "]";
					cq.println("Skipping upload to avoid possible duplicate.");
					cq.println(track.toString());
					cq.println(dup.toString());
					return null;
				}
			}
			Track out = dest.postTrack(tqe);
			tqe.done();
			return out;
		}

		// A null destination file means no destination directory is configured, which is treated
		// as an error rather than a skip.
		File destFile = dest.getDestFile(tqe.track, tqe.getDestPath());
		if (destFile == null) {
			throw new Exception("Copy destination directory not set.");
		}

		{
			String msg = "";
			// The library is searched first by the exact destination file. Only if that finds
			// nothing and avoid-duplicates is on is it searched for a possible matching track.
			Track t1 = TrackManager.instance.findByFile(dest.getSourceID(), destFile);
			boolean possibleDuplicate = false;
			if (t1 == null) {
				if (Globals.getInstance().getAvoidDuplicates()) {
					t1 = TrackManager.instance.findPossibleTrack(dest.getSourceID(), tqe.track);
					if (t1 != null) {
						// A match that is not on disk is dropped from the library and this copy
						// replaces it. Unless that match is flagged kOutsideLibrary, the copy is
						// written to its old file path.
						if (t1.notOnDisk()) {
							// convert non-local references to local and replace this copy
							TransferLog.instance.logTransfer(t1, "Replacing track not on disk with remote copy");

							if (!t1.getFlag(TrackFlag.kOutsideLibrary)) {
								destFile = t1.getFile();
							}
							TrackManager.instance.removeTrack(t1, false);
							t1 = null;
						} else {
							msg = "(Skipping copy to avoid possible duplicate) ";
							possibleDuplicate = true;
						}
					}
				}
			} else {
				msg = "";
			}
			// Any remaining match skips the copy. A different size gives a conflict reason with
			// both sizes, for example "file size 5000000!=4999000)".
			if (t1 != null) {
				if (TrackManager.crcMatch(t1, track)) {
					tqe.setSkipped("Track already in library (file match) "+msg);
				} else {
					// crc values may be out of date
					if (track.isLocal()) {
						CRCTrackManager.instance.calcCRC(track, false);
					}
					if (t1.isLocal()) {
						CRCTrackManager.instance.calcCRC(t1, false);
					}
				}
				if (t1.getTrackSizeOnDisk() == track.getTrackSizeOnDisk()) {
					t1.getCRCValue();
					track.getCRCValue();

					if (t1.hasCRC() && t1.equals(track.getCRC())) {
						tqe.setSkipped("Track already in library (file match) "+msg);
					} else {
						tqe.setSkipped("Track already in library (file size match) "+msg);
					}
				} else if (possibleDuplicate) {
					tqe.setSkipped("Track conflicts with possible duplicate " + t1.toString());
				} else {
					tqe.setSkipped("Track conflicts "+t1.toString()+" file size "+t1.getTrackSizeOnDisk()+"!="+track.getTrackSizeOnDisk()+")"+msg);
				}
				tqe.longErrorMsg = "Skipping track ["+track.toString()+"] conflicts with ["+t1.toString()+"]";
				cq.println("Skipping track file already in library:");
				cq.println(track.toString());
				cq.println(t1.toString());

				return null;
			}
		}
		// The file exists but no library track claims it. At equal size it is reused as the copy
		// without transferring bytes; at any other size the entry is skipped.
		if (destFile.exists()) {

			long len = destFile.length();
			// check if in library. maybe we can use the file
			Track t1 = TrackManager.instance.findByFile(dest.getSourceID(), destFile);

			if (len == track.getTrackSizeOnDisk()) {
				// show progress as if we were copying:
				tqe.ignoreRate = true;
				tqe.done();
				tqe.setMessage("File exists, using copy.");
				Track nt = track.clone(dest.getSourceID());
				nt.setFile(destFile);
				tqe.queue.println("CLONE: ");
				tqe.queue.println(track.toString());
				tqe.queue.println(nt.toString());
				nt.setRequired(); // will replace original
				return nt;
			} else {
				// An empty leftover file is deleted, but the entry is still skipped; for example,
				// len 0 against a 4000000-byte track takes this path.
				if (len == 0) {
					destFile.delete();
				}
				// we should not over write a file
				if (len != track.getTrackSizeOnDisk()) {
					track.setFlag(TrackFlag.kPossibleDuplicateDifferentSource, false);
					cq.println("Warning, similar track file already exists. Skipping: " + track.toString() + "(" + track.getTrackSizeOnDisk() + " bytes) ->" + destFile.getCanonicalPath() + " (" + len + " bytes)");
					if (t1 != null) {
						cq.println(" dup: local=" + t1 + " on disk:" + len + " other track:" + track.getTrackSizeOnDisk());
						tqe.longErrorMsg = " dup: local=" + t1 + " on disk:" + len + " other track:" + track.getTrackSizeOnDisk();
						tqe.setSkipped("Track file already exists with same length. Skipping duplicate.");
					} else {
						tqe.setSkipped("File destination in use by similar track not in library. Copying file duplicate or rescan needed?");
						tqe.longErrorMsg = " track on disk is " + len + " bytes. This track:" + track.getTrackSizeOnDisk() + " bytes. " + destFile.getCanonicalPath();
					}
					// copySkipped is notified only on this path.
					tqe.queue.copySkipped(tqe);
					return null;
				}
			}
		}

		// With avoid-duplicates on, local tracks already flagged kPossibleDuplicateDifferentSource
		// are skipped.
		if (Globals.getInstance().getAvoidDuplicates()) {
			if (track.isLocal()) {
				if ((track).getFlag(TrackFlag.kPossibleDuplicateDifferentSource)) {
					tqe.setSkipped("Skipping track because 'avoid dupplicates' in General preferences is set.");
					return null;
				}
			}
		}
		try {
			File parent = destFile.getParentFile();
			// Directory creation is locked on the queue. The mkdirs result is not used because it
			// is false when the directory already exists, so exists() decides.
			synchronized(queue) {

				boolean ok = parent.mkdirs();
				ok = parent.exists();
				if (!ok) {
					queue.log.println("Unable to create destination directory '" + parent.getCanonicalPath() + "'");
					throw new IOException("Unable to create destination directory '" + parent.getCanonicalPath() + "'");
				}
			}
			// With no readable source file, the clone is returned right after downloadAsync, and
			// the corrupt and in-progress flags are cleared immediately.
			if (sourceFile == null || !sourceFile.exists()) {
				downloadAsync(tqe, destFile, false);
				if (inCache) {
					TrackCache.instance.removeTempFile(track);
				}
				track.setFlag(TrackFlag.kCorruptFile, false);
				track.setFlag(TrackFlag.kCopyInProgress, false);
				// non-blocking file copy
				Track newTrack = track.clone(dest.getSourceID());
				newTrack.setFile(destFile);
				return newTrack;
			}

			try {
				SuperSync.instance.trackCopier.copyTrack(tqe, destFile);
			} catch (IOException ioe) {
				if (!tqe.isError()) {
					tqe.setError("Copy", ioe);
				}
				cq.log.println("Error copying file: " + sourceFile + " for track " + tqe.track);
				// String.valueOf turns a null message into "null". Messages such as "There is not
				// enough space on the disk" match and trigger noDiskSpace before the exception is
				// rethrown.
				String em = String.valueOf(ioe.getMessage()).toLowerCase();
				if (em.contains("not enough space") || em.contains("no space") || em.contains("unable to create")) {
					cq.log.println("No more disk space... ");
					// let the queue handle the full disk
					queue.noDiskSpace();
				}
				throw ioe;
			}

			Track t = track.clone(dest.getSourceID());
			t.setFile(destFile);

			return t;

		} catch (Exception ex) {
			// Every failure flags the track corrupt, clears in-progress and deletes the partial
			// destination file, then rethrows so process records the error.
			track.setFlag(TrackFlag.kCorruptFile, true);
			track.setFlag(TrackFlag.kCopyInProgress, false);
			DebugLog.report(ex);
			// catch all errors so we don't try to copy this again
			destFile.delete();
			throw ex;
		}
	}
}
