package ss.duplicates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ss.tracks.SimilarTrack;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

public class DuplicateRemoval
{
	// all of the similar tracks to be removed
	private final ArrayList<RemoveDuplicateTodoItem> todo = new ArrayList<RemoveDuplicateTodoItem>();

	// debugging
	public int														noClearWinners	= 0;
	/**
	 * fileDups, possibleDups and formatDups are raised in remove by the pair's flag, and local and
	 * remote by where the removed track lives; noClearWinners counts pairs chooseRemove could not
	 * decide.
	 */
	public int														fileDups		= 0;
	public int														possibleDups	= 0;
	public int														formatDups		= 0;
	public int														local			= 0;
	public int														remote			= 0;

	// keep and remove list
	HashSet<Track>													keep			= new HashSet<Track>();
	/**
	 * Once remove runs on a track it leaves keep and enters remove; its asserts expect the track
	 * to be in keep and not yet in remove.
	 */
	HashSet<Track>													remove			= new HashSet<Track>();

	/**
	 * sorted holds tracks in first-seen order, and sortedSet mirrors it so membership checks are
	 * fast and no track is listed twice.
	 */
	ArrayList<Track>												sorted			= new ArrayList<Track>();
	HashSet<Track>													sortedSet		= new HashSet<Track>();

	public DuplicateRemoval(Collection<Track> tracks)
	{
		boolean localOnly = false;

		// build list of tracks to keep and to remove
		for (Track t : tracks)
		{
			// The first synchronized track also feeds keep, so pairs reachable only through it are
			// still considered; add ignores null.
			add(t);
			add(t.getFirstSynchronizedTrack());
		}

		// The caller's collection now holds a separate copy of keep, so remove can take tracks out
		// of keep while the loop below walks this one.
		tracks.clear();
		tracks.addAll(keep);

		// choose which tracks to remove
		for (Track t : tracks)
		{
			Track toRemove = null;

			// this sorts out the removals to make it easier to decide which is
			// better
			for (SimilarTrack s : t.getSimilarTrackListCopy())
			{
				// Per track, only the first same-library pair that yields a removal is decided;
				// every pair's track2 still goes into sorted.
				if (s.sameLib && toRemove == null)
					toRemove = compareSameLib(s);

				if (!sortedSet.contains(s.track2()))
				{
					sortedSet.add(s.track2());
					sorted.add(s.track2());
				}
			}
		}
	}

	private DuplicateRemoval(Track t1, Track t2)
	{
		boolean localOnly = false;
		add(t1);
		add(t2);
	}

	Track remove1(SimilarTrack st, Why why)
	{
		return remove(st, 0, why);
	}

	Track remove2(SimilarTrack st, Why why)
	{
		return remove(st, 1, why);
	}

	Track remove(SimilarTrack st, int index, Why why)
	{
		// Index 0 is the pair's track1 and index 1 its track2.
		Track t = st.tracks[index];

		if (t.isLocal())
			local++;
		if (t.isRemote())
			remote++;

		switch (st.flag)
		{
			case kFileDuplicate:
				fileDups++;
				break;
			case kPossibleDuplicateSameSource:
				possibleDups++;
				break;
			case kFormatDuplicate:
				formatDups++;
				break;
			default:
				assert (false);
				break;
		}


		// ok1 is true when the track was not removed before, and ok when it was still in keep;
		// with assertions on, a track picked twice fails here.
		boolean ok1 = !remove.contains(t);
		remove.add(t);
		boolean ok = keep.remove(t);

		System.err.println(why + " ok1=" + ok1 + ", ok2=" + ok + " " + t + " pid=" + t.getPersistentID());
		
		assert (ok1);
		assert (ok);

		getTodo().add(new RemoveDuplicateTodoItem(st, index, why));
		
		return st.tracks[index];
	}
	
	
	public Track chooseRemove(SimilarTrack st)
	{
		Track t1 = st.track1();
		Track t2 = st.track2();
		
		// If either track is already chosen for removal, the pair is skipped, so the partner of a
		// removed track stays.
		if (remove.contains(t1) || remove.contains(t2))
			return null;
		
		File f1 = t1.getFileExists();
		File f2 = t2.getFileExists();
		
		// Rules run in a fixed order and the first one that separates the tracks decides: with
		// both files present and one lossless, the other goes even if it is larger.
		if (f1 == null && f2 != null)
			return remove1(st, Why.kFileMissing);
		if (f2 == null && f1 != null)
			return remove2(st, Why.kFileMissing);
		
		// When neither file is on disk, the track on the cloud is the one kept.
		if (f1 == null && f2 == null)
		{
			if (t1.onCloud() && !t2.onCloud())
				return remove2(st, Why.kFileMissing);
			
			if (t2.onCloud() && !t1.onCloud())
				return remove1(st, Why.kFileMissing);
		}
		
		// Both entries point at one file, so neither is chosen.
		if (f1 != null && f2 != null && f1.equals(f2))
			return null;
		
		if (t1.getFlag(TrackFlag.kLossless) && !t2.getFlag(TrackFlag.kLossless))
			return remove2(st, Why.kLowerBitrate);
		if (t2.getFlag(TrackFlag.kLossless) && !t1.getFlag(TrackFlag.kLossless))
			return remove1(st, Why.kLowerBitrate);
		
		int b1 = t1.getBitRate();
		int b2 = t2.getBitRate();
		
		// Bit rates of 128 and 256 remove track1 as kLowerBitrate.
		if (b1 < b2)
			return remove1(st, Why.kLowerBitrate);
		if (b2 < b1)
			return remove2(st, Why.kLowerBitrate);
		
		if (t1.getFlag(TrackFlag.kOutsideLibrary) && !t2.getFlag(TrackFlag.kOutsideLibrary))
			return remove1(st, Why.kOutsideLibrary);
		if (t2.getFlag(TrackFlag.kOutsideLibrary) && !t1.getFlag(TrackFlag.kOutsideLibrary))
			return remove2(st, Why.kOutsideLibrary);
		
		if (t1.getFlag(TrackFlag.kInTrash) && !t2.getFlag(TrackFlag.kInTrash))
			return remove1(st, Why.kAlreadyInTrash);
		if (t2.getFlag(TrackFlag.kInTrash) && !t1.getFlag(TrackFlag.kInTrash))
			return remove2(st, Why.kAlreadyInTrash);
		
		if (t1.getFlag(TrackFlag.kProtected) && !t2.getFlag(TrackFlag.kProtected))
			return remove1(st, Why.kProtected);
		if (t2.getFlag(TrackFlag.kProtected) && !t1.getFlag(TrackFlag.kProtected))
			return remove2(st, Why.kProtected);
		
		if (t1.hasArtwork() && !t2.hasArtwork())
			return remove2(st, Why.kMissingArt);
		if (t2.hasArtwork() && !t1.hasArtwork())
			return remove1(st, Why.kMissingArt);
		
		if (t1.getFlag(TrackFlag.kPurchased) && !t2.getFlag(TrackFlag.kPurchased))
			return remove2(st, Why.kPurchased);
		if (t2.getFlag(TrackFlag.kPurchased) && !t1.getFlag(TrackFlag.kPurchased))
			return remove1(st, Why.kPurchased);
		
		// For pairs other than format duplicates, the larger file is kept here; format duplicates
		// move on to the album, metadata and MP3 rules first.
		if (st.flag != TrackFlag.kFormatDuplicate && t1.getSize() != t2.getSize())
		{
			if (t1.getSize() > t2.getSize())
				return remove2(st, Why.kSmaller);
			else 
				return remove1(st, Why.kSmaller);
		}
		
		if (t1.getFlag(TrackFlag.kIncompleteAlbum) && !t2.getFlag(TrackFlag.kIncompleteAlbum))
			return remove1(st, Why.kIncompleteAlbum);
		if (t2.getFlag(TrackFlag.kIncompleteAlbum) && !t1.getFlag(TrackFlag.kIncompleteAlbum))
			return remove2(st, Why.kIncompleteAlbum);
		
		int mc1 = countMeta(t1);
		int mc2 = countMeta(t2);
		
		// The track with fewer filled metadata fields is removed, under the kIncompleteAlbum
		// reason.
		if (mc1 < mc2)
			return remove1(st, Why.kIncompleteAlbum);
		if (mc1 > mc2)
			return remove2(st, Why.kIncompleteAlbum);
		
		if (f1 != null && f2 != null)
		{
			// A digit right before the extension marks the indexed copy: in "Song 1.mp3" the dot
			// is at 6 and char 5 is '1'. The check ch > 1 needs at least two characters before the
			// dot.
			int ch1 = f1.getName().lastIndexOf('.');
			int ch2 = f2.getName().lastIndexOf('.');
			
			if (ch1 > 1 && ch2 > 1)
			{
				char c1 = f1.getName().charAt(ch1 - 1);
				char c2 = f2.getName().charAt(ch2 - 1);
				
				if (Character.isDigit(c1) && !Character.isDigit(c2))
					return remove1(st, Why.kFileNameIndexed);
				if (Character.isDigit(c2) && !Character.isDigit(c1))
					return remove2(st, Why.kFileNameIndexed);
			}
		}
		
		if (st.flag == TrackFlag.kFileDuplicate)
		{
			// For file duplicates, the track whose absolute path sorts first is removed; equal or
			// missing paths fall back to compareTo, then to the UID difference.
			int c = 0;
			
			if (f1 != null && f2 != null)
				c = f1.getAbsolutePath().compareTo(f2.getAbsolutePath());

			if (c == 0)
			{
				 c = t1.compareTo(t2);

				 if (c == 0)
					 c = t1.getUID() - t2.getUID();
			}

			if (c < 0)
				return remove1(st, Why.kSecondFile);
			else if (c > 0)
				return remove2(st, Why.kSecondFile);
		}
		
		if (st.flag == TrackFlag.kFormatDuplicate)
		{
			// Among format duplicates, the MP3 copy is kept.
			if (t1.isMP3() && !t2.isMP3())
				return remove2(st, Why.kMP3);
			if (t2.isMP3() && !t1.isMP3())
				return remove1(st, Why.kMP3);
		}
		
		// This size test applies to every flag, format duplicates included, and keeps the larger
		// file.
		if (t1.getSize() != t2.getSize())
		{
			if (t1.getSize() > t2.getSize())
				return remove2(st, Why.kSmaller);
			else 
				return remove1(st, Why.kSmaller);
		}

		// No rule separated the pair, so it is logged with a side-by-side comparison and nothing
		// is removed.
		noClearWinners++;
		
		DebugLog.println("No clear candidate for delete: " + TrackManager.instance.compareTracks(st.track1(), st.track2(), "\n"));
		
		return null;
	}
	
	private int countMeta(Track t)
	{
		// Nine entries, so the score runs from 0 to 9, one point per entry the track has.
		TrackElement elems[] = {
				TrackElement.kTrackNumber,
				TrackElement.kTrackNumber,
				TrackElement.kDiscNumber,
				TrackElement.kDiscCount,
				TrackElement.kTrackCount,
				TrackElement.kTitle,
				TrackElement.kGenre,
				TrackElement.kArtist,
				TrackElement.kAlbum
		};
		
		int count = 0;
		
		for (TrackElement e : elems)
			if (t.hasMeta(e))
				count++;
		
		return count;
	}

	public Track compareSameLib(SimilarTrack st)
	{
		Track r = null;

		// test for duplicates
		switch (st.flag)
		{
			case kFileDuplicate:
			case kPossibleDuplicateSameSource:
			case kFormatDuplicate:
				r = chooseRemove(st);
				break;
			default:
				break;
		}

		// The kept track is appended to sorted before the removed one, each only if not already
		// there.
		if (r != null)
		{
			if (r.equals(st.track1()))
			{
				addSort(st.track2());
				addSort(st.track1());
			}
			else
			{
				addSort(st.track1());
				addSort(st.track2());
			}
		}

		return r;
	}

	public ArrayList<RemoveDuplicateTodoItem> getToRemove()
	{
		return todo;
	}

	/**
	 * Returns the remove set itself, so later removals show through it.
	 */
	public Collection<Track> getTracksToRemove()
	{
		return remove;
	}

	public void addSort(Track t)
	{
		if (!sortedSet.contains(t))
		{
			sortedSet.add(t);
			sorted.add(t);
		}
	}

	private void add(Track t)
	{
		if (t != null)
		{
			for (SimilarTrack s : t.getSimilarTrackListCopy())
			{
				if (isRepairable(s.track1(), false))
					keep.add(s.track1());

				if (isRepairable(s.track2(), false))
					keep.add(s.track2());
			}
		}
	}

	public static Collection<Track> suggestRemoval(Collection<Track> tracks)
	{
		// The constructor makes every decision, and it also replaces the contents of tracks with
		// the keep set.
		DuplicateRemoval dr = new DuplicateRemoval(tracks);
		return dr.remove;
	}

	public ArrayList<Track> getSorted()
	{
		return sorted;
	}

	/**
	 * A track that is both local and remote is flagged if either switch is on.
	 */
	public void trashDuplicates(boolean local, boolean remote)
	{
		for (RemoveDuplicateTodoItem t : todo)
		{
			if (t.track.isLocal() && local)
				t.track.setFlag(TrackFlag.kInTrash, true);

			if (t.track.isRemote() && remote)
				t.track.setFlag(TrackFlag.kInTrash, true);
		}
	}

	public ArrayList<RemoveDuplicateTodoItem> getTodo()
	{
		return todo;
	}

	/**
	 * With localOnly false, this is true whenever t has any same-library similar pair.
	 */
	public static boolean isRepairable(Track t, boolean localOnly)
	{
		// the first similar track in the same library decides whether it can be fixed
		for (SimilarTrack st : t.getSimilarTrackListCopy())
		{
			if (st.sameLib)
			{
				if (localOnly && st.track1().isRemote())
					return false;

				return true;
			}
		}

		return false;
	}
}
