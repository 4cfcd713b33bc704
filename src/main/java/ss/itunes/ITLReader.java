/*
 * Reads the binary iTunes library file that sits beside the source's XML file, and turns its track
 * records into Tracks. The parser calls takeTrack once per record while parse runs. A record whose
 * iTunes id is already known only has its file location checked. Otherwise a new Track is built
 * through create and getMetaObject, and it is queued in toAdd if TrackManager accepts it. scanITL
 * hands the whole queue to the source in one batch after parsing ends.
 */
package ss.itunes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.kafsemo.titl.Hohm;
import org.kafsemo.titl.Htim;
import org.kafsemo.titl.ParseLibrary;

import ss.platform.Platform;
import ss.sources.ITunesSource;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;

/*
 * This class is used to parse the ITL file into Tracks.
 * Most of the track parsing is done by superclass.
 */
public class ITLReader extends ParseLibrary {
	/**
	 * Supplies the XML file location and the source id, and receives the new tracks.
	 */
	final ITunesSource src;

	/**
	 * Filled during parse by takeTrack and passed to the source only by scanITL.
	 */
	ArrayList<Track> toAdd = new ArrayList<Track>();
	/**
	 * Elements that compare has already reported as mismatched, so each is printed at most once
	 * per reader.
	 */
	HashSet<TrackElement> notSet = new HashSet<TrackElement>();

	public ITLReader(ITunesSource iTunesSource) {
		this.src = iTunesSource;
	}

	/**
	 * The library file must be in the XML file's folder, under a platform-specific name. For
	 * example, on a non-Windows system an XML file in /Music/iTunes resolves to
	 * /Music/iTunes/iTunes Library.
	 */
	File getITLFile() throws Exception {
		if (src == null)
			throw new Exception("No itunes source open");
		File f = src.getITunesXMLFile();
		if (f == null)
			throw new Exception("Unable to find itl location");
		if (Platform.isWindows())
			f = new File(f.getParentFile(), "iTunes Library.itl");
		else
			f = new File(f.getParentFile(), "iTunes Library");
		if (!f.exists())
			throw new Exception("Unable to find itl location: " + f.getAbsolutePath());
		return f;
	}

	public static void readITL() throws Exception {
		ITLReader r = new ITLReader(Source.getITunesSource());
		r.scanITL();
	}
	/**
	 * Parsing must finish before addTracks, because takeTrack fills toAdd during parse; an empty
	 * queue adds nothing.
	 */
	private void scanITL() throws Exception {
		parse(getITLFile());
		if (toAdd.size() > 0) {
			src.addTracks(toAdd);
		}
	}
	@Override
	public void takeTrack(Htim htim) {
		int id = htim.id();
		// Field 13 holds the file location; a record with no location, or one without a dot for an
		// extension, is skipped.
		String loc = (String) htim.get(13);
		if (loc == null || loc.lastIndexOf('.') == -1) {
			return;
		}
		int filesAdded = 0;
		Track tr = TrackManager.instance.findByITunesID(src.getSourceID(), id);
		if(tr != null)
		{
			// Compare the track's file with the library location.
			File f1 = new File(loc);
			File f2 = tr.getFileExists();
			// A known track whose library file exists and equals its own file needs no work. On a
			// mismatch it is only reported, not changed or re-added.
			if(f1 != null && f1.exists() && f1.equals(f2))
			{
				return;
			}
			System.err.println("Track File Mismatch: \n" + f1 + "\n" + f2);
		}
		else
		{
			tr = create(htim);
			// An empty string means the track may be added; any other text is the reason, printed
			// with dumps of both the track and the record.
			String err = TrackManager.instance.ok2Add(tr);
			if(err.length() == 0)
				toAdd.add(tr);
			else 
			{
				System.err.println(err + " ->" + tr.inspect(","));
				htim.inspect(2, true);
			}
		}
	}
	/**
	 * Get the object value for that meta data.
	 * @param meta the track element to read
	 * @param h the library track record
	 * @return value
	 */
	public static Comparable<?> getMetaObject(TrackElement meta, Htim h) {
		// Returns null for elements the record does not supply, and create skips those. The listed
		// flag elements all read field 8, the same field as comments.
		switch (meta) {
		case kCRC:
		case kFileType:
		case kFormat:
		case kArtworkCount:
		case kRelPath:
		case kSkipCount:
		case kSkipDate:
		case kVideoHeight:
		case kVideoWidth:
		case kPersistentID:
		case kSortAlbumArtist:
		case kTrackType:
		case kSampleRate:
		case kFileFolderCount:
		case kLibraryFolderCount:
		case kPlayDate:
		case kPlayDateUTC:
			return null;
		case kTunesID:
			return new Integer(h.id());
		case kDateAdded:
			return new Long(h.dateAdded());
		case kKind:
			return h.get(6);
		case kAlbumArtist:
			return h.get(27);
		case kComments:
		case kMovie:
		case kMusicVideo:
		case kPodcast:
		case kTVShow:
		case kPurchased:
		case kHasVideo:
		case kCompilation:
			return h.get(8);
		case kComposer:
			return h.get(12);
		case kEqualizer:
			return h.get(7);
		case kGrouping:
			return h.get(14);
		case kRating:
			return new Integer(h.rating());
		case kSeries:
			return h.get(24);
		case kContentRating:
			return h.get(28);
		case kSortName:
			return h.get(30);
		case kSortArtist:
			return h.get(32);
		case kSortAlbum:
			return h.get(31);
		case kSortComposer:
			return h.get(34);
		case kEpisode:
			return h.get(25);
		case kTrackNumber:
			return Track.toIntZeroNull(h.trackNumber());
		case kDiscNumber:
			return Track.toIntZeroNull(h.discNumber());
		case kDiscCount:
			return Track.toIntZeroNull(h.discCount());
		case kTrackCount:
			return Track.toIntZeroNull(h.trackCount());
		case kTitle:
			return h.get(2);
		case kGenre:
			return h.get(5);
		case kArtist:
			return h.get(4);
		case kAlbum:
			return h.get(3);
		case kBitrate:
			return new Integer(h.bitrate());
		case kSize:
			return new Long(h.fileSize());
		case kPlayCount:
			return new Integer(h.playcount());
		case kTime:
			return new Long(h.time());
		default:
			return null;
		}
	}
	private Track create(Htim h) {
		Track tr = new Track();
		tr.setSource(src.getSourceID());
		for (TrackElement te : TrackElement.values()) {
			Object obj = getMetaObject(te, h);
			if (obj != null)
				tr.setMeta(te, obj);
		}
		// The file location is set here because getMetaObject has no case that reads field 13.
		Comparable<?> loc = h.get(13);
		if (loc != null) {
			tr.setFile(new File(loc.toString()));
		}
		tr.setRequired();
		return tr;
	}

	private void compare(Track src, Htim htim) {
		// create cannot read the CRC, persistent id or artwork count from the record, so these and
		// the compilation flag are copied from src so they do not show up as mismatches.
		Track cmp = create(htim);
		cmp.setCRC(src.getCRC());
		boolean eq = true;
		String pid = src.getPersistentID();
		cmp.setPersistentID(pid);
		cmp.setArtworkCount(src.getArtworkCount());
		cmp.setCompilation(src.isCompilation());

		for (TrackElement te : TrackElement.values()) {
			Comparable<?> c1 = src.getMetaObject(te);
			Comparable<?> c2 = cmp.getMetaObject(te);
			if (c1 == null && c2 == null)
				continue;

			boolean match = true;
			// Null-safe equality: for example c1 null and c2 "x" counts as a mismatch.
			if (c1 != null) {
				if (!c1.equals(c2)) {
					match = false;
				}
			} else if (c2 != null) {
				if (!c2.equals(c1))
					match = false;
			}
			if (!match) {
				// A size mismatch is printed in hex every time, because this check comes before
				// the notSet filter.
				if (TrackElement.kSize.equals(te)) {
					System.err.println("Size: " + Long.toHexString((Long) c1) + "!="
							+ (c2 == null ? "null" : Long.toHexString((Long) c2)));
					htim.fileSize();
				}
				if (notSet.contains(te))
					continue;
				notSet.add(te);
				eq = false;
				System.err.println(te + " do not match: c1=" + c1 + ", c2=" + c2);
				if (c1 != null) {
					// Searches the record's child values for one equal to the expected value,
					// which shows the field that actually holds it.
					for (Iterator<?> i = htim.children.values().iterator(); i.hasNext();) {
						Hohm m = (Hohm) i.next();
						if (c1.equals(m.value())) {
							System.err.println("Found: " + te + " -> " + m);
						}
					}
				}
			}
		}
	}
}
