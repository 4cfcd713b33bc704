/*
 * Analyses a user's selection for duplicate tracks and, after the user confirms, moves the
 * removable copies into the trash. A DuplicateRemoval built from the tracks gives the display
 * order, the tracks to remove and per-category counts. The method stops early when nothing is
 * removable or when checksums for the involved tracks are still queued. Otherwise it sets the
 * trash flag, refreshes the tree and table, shows a summary dialog, and clears the flag again
 * unless the user picks "Keep In Trash".
 */
package ss.duplicates;

import java.util.ArrayList;
import java.util.Collection;

import ss.crc.CRCTrackManager;
import ss.gui.SyncToolBar;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.StringUtil;

public class RemoveDuplicatesAction {

	public static void repairDuplicates(final Collection<Track> tracks,
			final boolean demo) {
		// An empty selection returns before any analysis or dialog.
		if (tracks.size() == 0) {
			return;
		}
		DuplicateRemoval dr = new DuplicateRemoval(tracks);
		final ArrayList<Track> sorted = dr.getSorted();
		final Collection<Track> dups = dr.getTracksToRemove();

		if (dups.size() == 0) {
			String msg = "";
			// When nothing is removable, noClearWinners picks the message: duplicates with no
			// better copy versus no duplicates at all.
			if (dr.noClearWinners > 0) {
				msg = "No clearly better candidates were detected. You'll need to manually delete these duplicates.";
			} else {
				msg = "No duplicates were detected. "
						+ "Select one or more tracks marked as duplicate and try again.";
			}
			MessageBoxFactory.showInfo(null, "No duplicates", msg);
			return;
		}

		/* count the tracks still waiting for a checksum */
		ArrayList<Track> list = new ArrayList<Track>();
		// Both the kept and the removed tracks are checked, since a queued checksum on either side
		// could change which copy wins.
		list.addAll(dr.keep);
		list.addAll(dr.remove);
		int q = 0;
		for (Track t : list) {
			if (CRCTrackManager.instance.addQueueContains(t)) {
				q++;
			}
		}
		list.clear();

		// q only decides whether to stop; the message reports the whole add queue's size, not q.
		if (q > 0) {
			String msg = "SuperSync is calculating the file checksums on some of the "
					+ "tracks that are listed as duplicate. For the more accurate results, SuperSync "
					+ "needs to finish updating approximately "
					+ CRCTrackManager.instance.addQueueSize() + " file checksums.\n\n";
			msg += "Please try again later. (The file checksum status is available under "
					+ "'Library' from the Status menu.)";
			// The status bar is switched to the library view before the dialog, so the checksum
			// progress is visible while the user reads it.
			SyncToolBar.switchStatusLibrary();
			MessageBoxFactory.showGeneral(null, 2,
					"Try again later...", msg);
			return;
		}

		String msg = "";
		msg += "SuperSync found track(s) that have been added to the trash for your review.";

		// Each category adds a paragraph only when its count is positive, with a plural "s" for
		// any count other than 1: fileDups 3 gives "3 File Duplicates".
		if (dr.fileDups > 0) {
			msg += "\n\n" + dr.fileDups + " File Duplicate";
			if (dr.fileDups != 1)
				msg += "s";
			msg += "\nThese tracks appear to contain the same track content, "
					+ "but have different file names. Sometimes you will want to keep "
					+ "file duplicates if the same song is in two albums, and you "
					+ "want to have both albums complete.";
		}
		if (dr.formatDups > 0) {
			msg += "\n\n" + dr.formatDups + " Format Duplicate";
			if (dr.formatDups != 1)
				msg += "s";
			msg += "\nThese appear to have the same song in both MP3 and AAC format. "
					+ "SuperSync always tries to keep the best copy (best bitrate, most tags, etc.). "
					+ "However it is important to review the changes, especially if you "
					+ "prefer AAC over MP3 or vice versa.";
		}
		if (dr.possibleDups > 0) {
			msg += "\n\n" + dr.possibleDups + " POSSIBLE Duplicate";
			if (dr.possibleDups != 1)
				msg += "s";
			msg += "\nThese tracks may be duplicates but have the highest chance of a 'false positive'. "
					+ "You MUST carefully review these tracks and only keep the tracks you "
					+ "verify are actually duplicates in the trash. SuperSync tries to keep "
					+ "the best track but you may decide to keep the other, or both tracks. "
					+ "Use this feature with caution.";
		}

		if (demo) {
			msg += "\n\nCompleting this action is not available in the demo.";
		} else {

			msg += "\n\n* Important! These are suggestions for tracks you may or may not want to delete. "
					+ "You must carefully review the tracks before emptying the trash. Tracks "
					+ "that you want to keep should be removed from the trash "
					+ "using the Action menu.\n"
					+ "Use the 'Compare Tracks' tool from the action menu to compare any two tracks.";

			// The track count in the question is dups.size(), the same collection the trash flag
			// is set on and undone from.
			msg += "\n\nDo you want to keep the " + dups.size() + " track";
			if (dups.size() != 1)
				msg += "s";
			msg += " in the trash or undo the changes?";
		}
		/*
		 * Set flag, update gui
		 */
		TrackManager.instance.setFlags(dups, TrackFlag.kInTrash, true);
		// The flag is set before the dialog opens, so the filter tree and the table already show
		// the trashed tracks while the user decides.
		FilterTree.instance.needRefresh();
		TrackTable.instance.displayTracksAsync(sorted);

		String title = "Put Duplicates in Trash?";
		String[] buttons = { "Undo Changes", "Keep In Trash" };
		// result stays 0 on the demo path, so the check below always undoes the trash flag after
		// the demo dialog.
		int result = 0;
		if (!demo) {
			result = MessageBoxFactory.doMessageDialogGUI(null,
					GUI.i18n.getTranslation(title), msg,
					4,
					buttons, 1);
		} else {
			MessageBoxFactory.showDemoOK(null, GUI.i18n.getTranslation(title),
					StringUtil.wrap(msg, 70));
		}

		// 0 is the index of "Undo Changes" in buttons, so this branch reverts the flag and
		// refreshes the tree again.
		if (result == 0) {
			TrackManager.instance.setFlags(dups, TrackFlag.kInTrash, false);
			FilterTree.instance.needRefresh();
		}

	}

}
