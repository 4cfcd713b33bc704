/*
 * Finds AAC tracks whose files carry an owner ID (apID) read by the AAC file reader, and records
 * that owner on each track. The public entry points choose a track list (AAC tracks only, filtered
 * tracks, or all tracks) and pass it to the Shell overload. That overload runs the scan in a
 * ProgressTaskThread under a progress dialog and returns what the worker stored. The worker
 * overload reads each file and reports progress.
 */
package ss.match;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.widgets.Shell;
import org.quaroria.audio.aac.AACFileReader;
import org.quaroria.audio.aac.AACTreeNode;

import ss.filters.TrackFilter;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;

public class Personalization {

	public static boolean validFormat(Track t) {
		return t.isAAC();
	}

	/**
	 * All four IDs are read and printed to stderr, but the returned map holds only the "apID"
	 * entry.
	 */
	public static HashMap<String, String>  findPersonalization(File f) throws Exception {
		AACFileReader reader = new AACFileReader();
		AACTreeNode nodes = reader.readNodes(f, true);
		HashMap<String, String> m = new HashMap<String, String>();
		String apID = nodes.get_apID();
		int sfID = nodes.get_sfID();
		int cnID = nodes.get_cnID();
		int akID = nodes.get_akID();
		System.err.println("apID="+apID+", sfID="+sfID+", cnID="+cnID+", akID="+akID);
		m.put("apID", nodes.get_apID());
		return m;
	}
	public static String  findPersonalizationOwner(File f) throws Exception {
		AACFileReader reader = new AACFileReader();
		AACTreeNode nodes = reader.readNodes(f, true);
		String apID = nodes.get_apID();
		return apID;
	}
	/** scan for personalized iTunes AAC files, using a task */
	public static ArrayList<Track> scanForPersonalization(Shell s) throws Exception {
		// The list is pre-filtered to AAC tracks here, but the worker checks isAAC again, so
		// unfiltered lists work as well.
		ArrayList<Track> aac = new ArrayList<Track>();
		for(Track t : TrackManager.getInstance().getTracks(0)) {
			if(validFormat(t)) { aac.add(t); }
		}
		return scanForPersonalization(s, aac);
	}

	/** scan for personalized iTunes AAC files, using a task */
	public static ArrayList<Track> scanForPersonalization(Shell s, TrackFilter filter) throws Exception {
		return scanForPersonalization(s, TrackManager.instance.getFilterTracks(filter, 0));
	}

	public static void scanForPersonalizationWithProgress(Shell s) throws Exception {
		// The returned list is discarded, so the only effect is the owner metadata set on each
		// track.
		scanForPersonalization(s, TrackManager.instance.getAllTracks());
	}


	
	public static ArrayList<Track> scanForPersonalization(Shell shell, final  ArrayList<Track> tracks) throws Exception  {
		class ScanTask extends ProgressTaskThread {
			public ArrayList<Track> out = null;
			ScanTask() {
				super("Scanning for Personalized Tracks");
			}
			@Override
			public void run() {
				try {
					// If the scan throws, out stays null and the error goes to the task, so the
					// caller receives null.
					out = scanForPersonalization(tracks, this);
				} catch (Exception e) {
					setError(e);
				}
			}
		};
		ScanTask task = new ScanTask();
		ProgressDialog.doProgressTask(shell, task);
		return task.out;
	}

	public static ArrayList<Track> scanForPersonalization(final  ArrayList<Track> tracks, ProgressTaskThread task) throws InterruptedException {
		assert(task != null);
		// The progress total is the full list size, and worked(1) runs for every track, AAC or
		// not, so the progress reaches exactly that total.
		task.beginWork("", tracks.size());
		ArrayList<Track> out = new ArrayList<Track>();
		for(Track t:tracks) {
			if(t.isAAC()) {
				if(task.needUpdate()) {
					// The label is refreshed only when the task asks for an update, and the count
					// shows hits found so far.
					task.setTask("Found "+out.size()+" Personalized Tracks of "+tracks.size(), t.getTitle());
				}
				File f = t.getFileExists();
				if(f != null) {
					try {
						String owner =  Personalization.findPersonalizationOwner(f);
						// A null or empty owner clears the metadata, so a track whose tag has gone
						// does not keep a stale owner.
						if(owner != null && owner.length() > 0) {
							out.add(t);
							t.setMeta(TrackElement.kITunesOwner, owner);
						} else {
							t.setMeta(TrackElement.kITunesOwner, null);
						}
					} catch (Throwable e) {
					}
				}
			}
			task.worked(1);
		}
		return out;

	}
	
	
}
