/*
 * Keeps the tracks of two sources, index 0 and index 1, with per-source lookup maps, per-name
 * artist, album and genre items with counters, per-flag counts, and similarity links between pairs
 * of tracks. addTrack runs ok2Add, fills the index maps, puts the track in its set and accounts
 * for it; removeTrack undoes each of these steps. Flag changes go through setFlag, which updates
 * the counts once a track is accounted for and marks the track as modified. Added, modified and
 * removed tracks are queued under modListLock. A single flusher thread later rechecks similarity
 * for the queued tracks and passes the three lists to the registered TrackListeners. Index maps
 * are guarded by mapLock, each track set by its own monitor, and several methods by the instance
 * monitor.
 */
package ss.tracks;

import static ss.supersync.TTableID.kAlbumArtist;
import static ss.supersync.TTableID.kAlbumTable;
import static ss.supersync.TTableID.kArtistTable;
import static ss.supersync.TTableID.kGenreTable;
import static ss.tracks.TrackElement.kAlbum;
import static ss.tracks.TrackElement.kArtist;
import static ss.tracks.TrackElement.kBitrate;
import static ss.tracks.TrackElement.kCRC;
import static ss.tracks.TrackElement.kFilePath;
import static ss.tracks.TrackElement.kPersistentID;
import static ss.tracks.TrackElement.kSize;
import static ss.tracks.TrackElement.kTitle;
import static ss.tracks.TrackElement.kTrackCount;
import static ss.tracks.TrackElement.kTrackNumber;
import static ss.tracks.TrackElement.kTunesID;
import static ss.tracks.TrackElement.kUID;
import static ss.tracks.TrackElement.kUnchecked;
import static ss.tracks.TrackFlag.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import normalizer.Normalizer;

import ss.crc.CRCTrackManager;
import ss.filters.SearchFilter;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesActionQueue;
import ss.logs.TransferLog;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.playlists.SSPlaylist;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.supersync.Version;
import ss.util.MultiMap;
import ss.util.NuUtils;
import ss.util.Util;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.log.LogFile;
import ss.util.shop.FileShop;

/**
 * Keeps the tracks of the local and remote source, indexes them by
 * persistent ID, UID, iTunes ID, file path, CRC and size, counts their
 * flags and links similar tracks.
 */
public class TrackManager implements SuperSyncConstants, SourceListener
{
	/**
	 * Created when the class loads; the constructor is private, so getInstance and every static
	 * helper here use this one object.
	 */
	static public final TrackManager instance = new TrackManager();
	/**
	 * flagCounts[source][flag ordinal] is the number of accounted tracks of that source with the
	 * flag set; only flagChanged adjusts it, and assertFlagsZero resets it to zero.
	 */
	int[][] flagCounts = new int[2][TrackFlag.numFlags()];
	/**
	 * Number of accounted tracks per source; account increments it and removeTrack decrements it,
	 * and check() compares it with the size of the matching track set.
	 */
	int[] srcCounts = new int[2];
	/**
	 * Sum of getSize over the accounted tracks of each source, kept up to date by account,
	 * removeTrack and a kSize change in indexChanged.
	 */
	long[] bytes = new long[2];
	/**
	 * Per source, the highest iTunes ID that _uniqueITunesID has found already taken; closeSource
	 * resets it to 0.
	 */
	int	[] maxITunesID = new int[2];
	/**
	 * One set per source holding every track that addTrack accepted; each reader and writer
	 * synchronizes on the set itself.
	 */
	private final HashSet<Track>[] tracks;
	/**
	 * The four item tables are keyed by the lowercased, normalized name that newTrackItem
	 * computes, and each item is removed again once its track total drops to 0.
	 */
	private Hashtable<String, Artist> artists;
	private Hashtable<String, Album> albums;
	private Hashtable<String, Genre> genres;
	private Hashtable<String, Artist> artistAlbums; //index album artists
	/**
	 * The add, remove and modified queues are guarded by modListLock and drained by
	 * notifyTracksChanged through getList.
	 */
	private HashSet<Track> addList = new HashSet<Track>();
	private HashSet<Track> removeList = new HashSet<Track>();
	private HashSet<Track> modifiedList = new HashSet<Track>();
	
	//sparse indexes allow multiple tracks per key
	TrackElement [] sparseIndexes = {kCRC, kSize };
	
	//unique index: only one track per key
	TrackElement [] uniqueIndexes = {kPersistentID, kUID, kTunesID, kFilePath };

	/**
	 * Guards every map in indexes; MultiMap and HashMap give no locking of their own here.
	 */
	Object mapLock = new Object();
	/**
	 * indexes[source] maps each indexed element to its lookup map: a MultiMap for the sparse
	 * elements and a plain HashMap for the unique ones.
	 */
	HashMap<TrackElement,HashMap<?,Track>> indexes[];
	
	/**
	 * When set, ok2Add, indexChanged and the flusher thread write diagnostic lines to it.
	 */
	LogFile debugLog = null;
	
	/**
	 * Set by needFlush when a flush is scheduled and cleared at the start of notifyTracksChanged;
	 * volatile because blockFlush polls it from another thread.
	 */
	volatile boolean needFlush = false;
	private Object modListLock = new Object(); 
	int biggest = 0;
	boolean maxDebug = false;
	
	public static final Log logger = Log.getLog("GUI-"+TrackManager.class.getSimpleName());
	ArrayList<TrackListener> trackListeners = new ArrayList<TrackListener>();
	CRCTrackManager crcManager;
	private boolean adding = false;
	
	boolean needCRC = false;
	String debugPID = null;
	
	
	private String updateStatus = "";
	
	/**
	 * Scratch result of compareTracks: it is set to true before the comparison and compareOne
	 * clears it on the first mismatching value.
	 */
	boolean matchTemp;
	public int[] debugTrackID = new int[2];
	
	boolean hadMaxWarning = false;

	private volatile boolean notifyModifiedState = true;

	public static final TrackManager getInstance()
	{
		return instance;
	}

	/**
	 * This should only be called once per instance.
	 * @param l
	 */
	public void addTrackListener(TrackListener l)
	{
		// The assertion only catches a duplicate registration when assertions are enabled;
		// otherwise the same listener is added again and notified once per entry.
		synchronized (trackListeners)
		{
			assert(!trackListeners.contains(l));
			trackListeners.add(l);
		}
	}
	
	/**
	 * This should only be called once per instance.
	 * @param l
	 */
	public void removeTrackListener(TrackListener l)
	{
		// ArrayList.remove drops only the first entry equal to the listener.
		synchronized (trackListeners)
		{
			assert(trackListeners.contains(l));
			trackListeners.remove(l);
		}
	}
	
	/**
	 * The thread started by needFlush; its finally block sets this back to null under modListLock,
	 * and blockFlush waits for that before returning.
	 */
	Thread flusher = null;


	/**
	 * Constructors
	 */
		private TrackManager()
		{
			// The two track sets must exist before initHashtables runs; that call also ends the
			// process if CRCTrackManager.instance is null.
			tracks = new HashSet[2];
			tracks[0] = new HashSet<Track>();
			tracks[1] = new HashSet<Track>();
			initHashtables();			
			TrackElement.kUID.setReadOnly();			
			TrackElement.kICloudStatus.inXML = false;
			TrackElement.kFileDateModified.inXML=false;
		}
		
		public void setDebugTrack(Track t)
		{
			this.debugPID = t.getPersistentID();
		}
		
		public boolean debugTrack(Track t)
		{
			return false;
		}

		/**
		 * Builds one index map per element for each source and marks the shared TrackElement
		 * constants with isIndex and isUnique, which findIndex and _getIndexTracks check in their
		 * assertions; running the loop twice sets the same values again.
		 */
		protected void initHashtables()
		{
			indexes  = new HashMap[2];
			
			for (int s =0; s < 2; s++)
			{
				indexes[s] = new HashMap<TrackElement,HashMap<?, Track>>();
				for (TrackElement e : sparseIndexes)
				{
					indexes[s].put(e,  MultiMap.create(1,1));
					e.isIndex = true;
				}
				
				for (TrackElement e : uniqueIndexes)
				{
					indexes[s].put(e, new HashMap<Comparable<?>,Track>());
					e.isIndex = true;
					e.isUnique = true;
				}
			}
			
			// Only an initial capacity; the tables grow as items are added.
			int hashSize = 50;
			artists = new Hashtable<String, Artist>(hashSize);
			albums = new Hashtable<String, Album>(hashSize);
			genres = new Hashtable<String, Genre>(hashSize);
			artistAlbums = new Hashtable<String, Artist>(hashSize);
			crcManager = CRCTrackManager.instance;
			
			// Each track's CRC work goes through crcManager, so a null manager ends the process
			// here rather than failing on the first add or delete.
			if (crcManager == null)
			{
				DebugLog.report("crcManager null");
				System.exit(-1);
			}
		}

	/**
	 * A single place to change flags so I can add hooks easily.
	 * @param t
	 * @param id
	 * @return
	 */
	public boolean setFlag(Track t, TrackFlag id, boolean v)
	{
		// A null track returns false; the assertion only fires when assertions are enabled.
		if (t == null)
		{
			assert(t != null);
			return false;
		}
		
		// _setFlag reports whether the bit really changed, so setting a flag to its current value
		// causes no side effects and no count change.
		boolean changed = t._setFlag(id, v);
		
		if (changed) switch (id)
		{
			case kOnCloud:
				// A change of kOnCloud in either direction clears kNotFound through this same
				// method, so that change is counted as well.
				setFlag(t, kNotFound, false);
				break;
				
			case kSynchronized:
				// Each gain or loss of kSynchronized adds +1 or -1 to the sync counters of the
				// track's artist, album and genre items for its source.
				updateSync(t, v ? 1 : -1);
				break;
			case kNotFound:
			{
				if (t.isSynchronized())
				{
					// findSimilarity returns null whenever two tracks differ in kNotFound, so a
					// change of this flag on a synchronized track has its links evaluated again.
					this.recheckSimilar(t);
				}
				break;
			}
			default:
				break;
		}
			//do this last so count stuff has a chance to 
			//happen
			if (changed && t.getFlag(TrackFlag.kAccountedFor))
			{
				flagChanged(t, id);
			}
		return changed;
	}

	void setStatus(String s)
	{
		this.updateStatus = s;
	}
	
	String getStatus()
	{
		return this.updateStatus;
	}


	
	/** Integrity checks
	 * 
	 */
	private boolean check()
	{
		// The lock is taken per set only; srcCounts is read without modListLock, so a concurrent
		// add or remove can make the sizes disagree for a moment.
		boolean good = true;
		for (int x = 0; x < 2; x++)
		{
			synchronized(tracks[x])
			{
				if (tracks[x].size() != srcCounts[x])
				{
					good = false;
				}
			}
		}		
		if (!good)
		{
			logger.error("Size check failed.");
		}
		return good;
	}

	/**
	 * Linear scan returning the first track of the list whose inferred track number equals
	 * trackNum and whose album uniqueID, source and disc number equal those of st; null when none
	 * does.
	 */
	Track findTrackNum(Collection<Track> li, Track st, int trackNum)
	{
		for (Track t : li)
		{
			int num  = t.getTrackNumberInferred();
			if (num == trackNum)
				if (t.albumItem.uniqueID == st.albumItem.uniqueID
						&& t.sourceID == st.sourceID
						&& t.discNumber == st.discNumber)
						{
							return t;
						}
		}
		return null;
	}


	/**
	 * Sets kIncompleteAlbum on each track of the list that shares st's album, source, artist and
	 * disc and supports the perfect-album check, including st itself when it is in the list.
	 */
	void noLongerPerfect(Collection<Track> li, Track st)
	{
		for (Track t : li)
		{
			if (t.albumItem.uniqueID == st.albumItem.uniqueID
					&& t.sourceID == st.sourceID
					&& t.artistItem.uniqueID == st.artistItem.uniqueID
					&& t.discNumber == st.discNumber
					)
					{
						if (t.supportsPerfect())
						{
							setFlag(t, TrackFlag.kIncompleteAlbum, true);
						}
					}
		}
	}
	

	/** Get upto a complete album of tracks by number, needs to start with number 1 and work forward.
	 *  Albums without a track count are guessed from the run of track numbers.
	 * @param track
	 * @return
	 */
	Track[] findPerfectAlbum(Track track)
	{	
		// Tracks that do not support the perfect check return null before the album's track list
		// is read.
		if (!track.supportsPerfect()) return null;
		
		ArrayList<Track> list = track.albumItem.getTracks();
		int numTracks = track.getTrackCount();
		
		if (numTracks <= 0)
		{
			//no track count: look for holes in the track numbers
			boolean firstMarkedPerfect = false;
			// Without a track count, at most 99 numbers are scanned, starting from 1.
			numTracks = 99;

			//find upto the first missing track #
			int found = 1;
			// found ends as the highest number of the unbroken run starting at 1; it stays 1 even
			// when no track numbered 1 exists.
			for (int x =0;  x < numTracks; x++)
			{
				Track t = findTrackNum(list, track, x+1);
				if (t == null)
				{
					break;
				}
				found = x+1;
			}
			
			// The 5 numbers after the run are probed: with tracks 1, 2, 3 and 5, found is 3,
			// probing 4 to 8 finds track 5, so the whole album is marked incomplete and null is
			// returned.
			if (found >= 2) 
			{
				//Lets scan 5 beyond the last found, 
				//if we find tracks, the album is not complete
				for (int x=0; x < 5; x++)
				{
					Track t = findTrackNum(list, track, found+x+1);
					if (t != null) {
						
						//flag all tracks of this album as incomplete
						noLongerPerfect(list, track);
						return null;
					}
				}
				// With tracks 1 to 4 only, the probes find nothing and the album is taken to have
				// 4 tracks.
				numTracks = found;
			}

			// Runs of 2 are too short to count as an album; when found is 1, numTracks stays 99
			// and the loop below returns null at the first missing number.
			if (numTracks <= 2)
			{
				return null;
			}
		}
		else if (list.size() < numTracks)
		{
			// The tag list can hold other sources and discs, so a size that passes this test still
			// needs every number to be found below.
			return null;
		}
		
		Track[] alb = new Track[numTracks];
		
		if (maxDebug) logger.println(track.toString()+" ... find perfect:"+numTracks);
		
		// Every number from 1 to numTracks must resolve to a track; the first hole returns null.
		for (int x=0; x < numTracks; x++)
		{
			alb[x] = findTrackNum(list, track, x+1);
			if (alb[x] == null)
			{
				if (maxDebug) logger.println("find perfect not found..."+x+" of "+numTracks);
				return null;
			}
		}
		
		return alb;
	}

	/**
	 * True when some element in metaWeCanChange differs between the two tracks and updating that
	 * element is enabled in Globals; differences in disabled elements are ignored.
	 */
	public boolean checMetaMisMatch(Track src, Track cmp)
	{
		for (TrackElement e : TrackElementManager.metaWeCanChange)
		{
			if (metaEqual(src,cmp,e))
			{
				continue;
			}
			if (Globals.getInstance().enableMetaUpdate(e) == false)
			{
				continue;
			}
			
			return true;
		}
		return false;
	}
	
	/** 
	 * Check for metadata changes. 
	 *  
	 * @param src
	 * @param cmp
	 * @return
	 */
	private boolean checkMetaDifference(Track src, Track cmp) 
	{
		// With either the iTunes source or the net source closed, no comparison is made and no
		// flag is touched.
		boolean metaMismatch = false;
	
		if (Source.getITunesSource() == null) return false;
		if (Source.getNetSource() == null) return false;
		
		// Metadata is compared only for the same audio data: both CRCs present and equal and
		// neither track a file duplicate; in every other case the mismatch is false.
		if (src.hasCRC() && cmp.hasCRC() && 
			src.getCRC().equals(cmp.getCRC()) &&
			src.getFlag(kFileDuplicate) == false && 
			cmp.getFlag(kFileDuplicate) == false)
		{
			metaMismatch = checMetaMisMatch(src, cmp);
		}
		
		// Both flags are written only when the two tracks currently agree on kMetaDataMismatch;
		// when they disagree, neither is changed.
		if (cmp.getFlag(kMetaDataMismatch) == src.getFlag(kMetaDataMismatch))
		{
			setFlag(cmp, kMetaDataMismatch, metaMismatch);
			setFlag(src, kMetaDataMismatch, metaMismatch);
		}
		
		return metaMismatch;
	}
	
	
	/**
	 * 
	 * @param t
	 * @param amt Whether the synced count has changed.
	 */
	private void updateSync(Track t, int amt)
	{
		// The items are found by their lowercase names in the live tables; amt is +1 or -1 as
		// passed by setFlag.
		TrackItem ar = getTrackItem(artists, t.artistItem);
		TrackItem al = getTrackItem(albums, t.albumItem);
		TrackItem ge = getTrackItem(genres, t.genreItem);
		
		ar.adjustSync(t.sourceID, amt);
		al.adjustSync(t.sourceID, amt);
		ge.adjustSync(t.sourceID, amt);
	}

	/**
	 * Candidates come from getMatchingAlbumArtist, which is empty when the track has no album. The
	 * match needs the same size, source and title ignoring case, a similar genre, equal album and
	 * artist items, and equal track numbers when both tracks have one. "First" follows HashSet
	 * order.
	 */
	private Track findFirstExactMatch(Track t)
	{
		for (Track cmp : getMatchingAlbumArtist(t))
		{
			long sz = t.getSize();
			boolean sameSize = cmp.getSize() == sz;

			if (sameSize == false) continue;

			boolean sourceMatch = t.sourceID == cmp.sourceID;

			if (sourceMatch == false) continue;

			boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());

			if (titleMatch == false) continue;

			boolean genreMatch = t.genreItem.isSimilar(cmp.genreItem);
			boolean albumMatch = t.albumItem.equals(cmp.albumItem);
			boolean artistMatch = t.artistItem.equals(cmp.artistItem);

			boolean trackMatch = t.hasTrackNum() && cmp.hasTrackNum() ? t.getTrackNumber() == cmp.getTrackNumber() : true;

			boolean artistAndAlbum = albumMatch && artistMatch
			&& trackMatch;

			boolean exactMatch =  sameSize && genreMatch && artistAndAlbum;

			if (exactMatch)
			{
				return cmp;
			}
		}

		return null;
	}

	
	/**
	 * Any Throwable from building the record is reported and turned into null, which
	 * metaUpdateText checks for.
	 */
	public TrackUpdateRecord createUpdateList(Track t1, Track t2)
	{
		try
		{
			return new TrackUpdateRecord(t1,t2);
		}
		catch(Throwable t)
		{
			DebugLog.report(t);
		}
		return null;
	}
	
	/**
	 * Formats one line of the comparison and, as a side effect, clears matchTemp when the two
	 * strings differ.
	 */
	private String compareOne(String k, String s1, String s2)
	{
		String out = k+":"+s1;
		if (s1.equals(s2))
		{
			out += " matches.";
		}
		else
		{
			out += " does not match "+s2;
			matchTemp = false;
		}
		return out;
	}
	
	/**
	 * Builds a readable report comparing two tracks, with lines separated by lf. Differences in
	 * the changeable elements are listed but do not clear matchTemp; only the size and checksum
	 * lines, through compareOne, decide "appear to match".
	 */
	public String compareTracks(Track t, Track cmp, String lf)
	{
		String out = "******* SUPERSYNC TRACK COMPARISON *******"+lf;
		out += "** Track 1:"+t.inspect(lf)+lf;
		out += "** Track 2: "+cmp.inspect(lf)+lf;
		out += "Reference1="+t.getURL().toString()+" uid="+ t.getUID()+" id="+t.getITunesID()+" persistantID="+t.getPersistentID()+lf;
		out += "Reference2="+cmp.getURL().toString()+" uid="+ cmp.getUID()+" id="+cmp.getITunesID()+" persistantID="+cmp.getPersistentID()+lf;
		out += lf;
		try
		{
			File a1 = t.getFile();
			File d1 = cmp.getFile();
			File a2 = t.getFileExists();
			File d2 = cmp.getFileExists();
			String fc1 = FileShop.compareFilePaths(a1, d1);
			if (fc1.length()==0)
			{
				out += "Files Match:";
			}
			else
			{
				out += "File-Compare : "+fc1;
				// When getFileExists gives another file than getFile for either track, those
				// resolved files are compared as well.
				if (a1 != null && d1 != null && (!a1.equals(a2) || !d1.equals(d2)))
				{
					out += "File-Compare2: "+ FileShop.compareFilePaths(a2, d2);
				}
			}
		} catch (Throwable th)
		{
			th.printStackTrace();
			out += " error:"+th+lf;
		}

		out += "** Track Comparison:"+lf;
		// matchTemp is an instance field, so the verdict below reflects only the compareOne calls
		// made after this reset.
		matchTemp = true;
		for (int x=0; x < TrackElementManager.metaWeCanChange.length; x++)
		{
			if (TrackElementManager.metaWeCanChange[x] == kUnchecked) continue;
			
			Object o1 = t.getMetaObject(TrackElementManager.metaWeCanChange[x]);
			if (metaEqual(t,cmp,TrackElementManager.metaWeCanChange[x]) == false) 
			{
				out += TrackElementManager.metaWeCanChange[x];
				out += " does not match: ";
				if (o1 == null)
				{
					out += "[null]";
				}				
				else
				{
					out += o1.toString();
				}
				out += " not equal to ";
				Object o2 = cmp.getMetaObject(TrackElementManager.metaWeCanChange[x]);
				if (o2 == null)
				{
					out += "[null]";
				}
				else
				{
					out += o2.toString();
				}
				
				out += lf;
			}
			else if ( o1 != null)
			{
				out += TrackElementManager.metaWeCanChange[x];
				out += " matches '" + o1.toString()+"'"+lf;
			}
		}
		
		out += compareOne("File Size", t.getSize()+"", cmp.getSize()+"")+lf;

		// Checksums are compared when both tracks have a CRC or neither does; in the second case
		// the two crcString values are compared as they are.
		if (t.hasCRC() == cmp.hasCRC())
		{
			out += compareOne("Data Checksum", t.crcString()+"",cmp.crcString()+"")+lf;
		}


		if (t.getExtension().equals(cmp.getExtension()) == false)
		{
			out += "Extension: "+t.getExtension()+ " does not match "+cmp.getExtension()+lf;
		}

		boolean crcMatch = crcMatch(t,cmp);

		if (matchTemp)
		{
			out += "Tracks appear to match";
			if (cmp.sourceID != t.sourceID)
			{
				SimilarTrack st = t.findSimilarTrack(cmp);
				if (st == null)
				{
					out += " but is not set as similar!";
				}
				else
				{
					out += " and is set as similar: exact="+st.exact+" crc="+st.crcMatch+" sameLib"+st.sameLib;
				}
			}			
		}
		else
		{
			out += "Track files do not match exactly";
			if (crcMatch)
			{
				out += " the data CRC matches ";
			}
			
			SimilarTrack st = t.findSimilarTrack(cmp);
			if (st != null)
			{
				out += " but are similar.";
			}
		}

		// The rating shown is the one the matching rules would assign now, which may differ from
		// the link already stored on the tracks.
		TrackFlag i = findSimilarity(t, cmp);
		if (i != null)
		{
			out += lf +"Similarity rating: "+i;
			out += " "+TrackFlag.flagName(i);
		}
		
		out += lf;
		
		return out;
	}
	
	/**
	 * A null list compares every known element; kUnchecked is always skipped.
	 */
	public ArrayList<TrackElement> getMetaDifferences(Track t, Track cmp, Collection<TrackElement> list)
	{
		ArrayList<TrackElement> diffs = new ArrayList<TrackElement>();
		
		if (list == null)
		{
			list = TrackElementManager.elements;
		}
		
		for (TrackElement e : list)
		{
			if (e == kUnchecked) continue;
			
			if (metaEqual(t,cmp,e) == false)
			{
				diffs.add(e);
			}
		}
		
		return diffs;
		
	}
	
	/**
	 * A null value is replaced by the element's default before comparing, so a missing value
	 * equals a value set to that default; two nulls are equal, and if the default is itself null,
	 * a single null never equals a value.
	 */
	public static boolean metaEqual(Track t, Track cmp, TrackElement meta)
	{
		Comparable<?> c1 = t.getMetaObject(meta);
		Comparable<?> c2 = cmp.getMetaObject(meta);
		
		if (c1 == null && c2 == null)
		{
			return true;
		}
		
		if (c1==null) c1 = meta.getDefault();
		if (c2==null) c2 = meta.getDefault();
		
		if (c1 == null)
		{
			if (c2 == null)
			{
				return true;
			}
			return false;
		}
		
		return c1.equals(c2);
	}

	/**
	 * Creates, changes or removes the similarity link between t and cmp so that it matches flag,
	 * then sets flag on both tracks. Returns true only when the link was created, removed or
	 * changed. Both tracks must already be accounted for, or the call is reported and does
	 * nothing.
	 */
	private boolean setSimilar(Track t, Track cmp, TrackFlag flag)
	{
		TrackFlag oldFlag = null;
		//Hooks up flags for similar and non-similar tracks
		if (t.getFlag(kAccountedFor) == false)
		{
			DebugLog.report("setSimilar t failed");
			return false;
		}
		if (cmp.getFlag(kAccountedFor) == false)
		{
			DebugLog.report("setSimilar cmp failed");
			return false;
		}

		SimilarTrack st = t.findSimilarTrack(t, cmp);
		// No link and no similarity means there is nothing to change.
		if (flag == null && st == null)
		{
			return false;
		}

		if (st != null)
		{
			// An unchanged link across sources still has its metadata mismatch rechecked, since
			// tags may have changed since the link was made.
			if (st.flag == flag)
			{
				if (t.sourceID != cmp.sourceID)
				{
					checkMetaDifference(t,cmp);
				}
				
				return false;
			}
			oldFlag = st.flag;

			// A stored link without a flag is reported and left as it is.
			if (oldFlag == null)
			{
				DebugLog.report("sfs 5 failed");
				return false;
			}
		}

		if (flag == null)
		{
			if (st != null)
			{
				// Removing a link does not clear the old flag on the two tracks here.
				st.uninstall();
			}
		}
		else if (st == null)
		{
			st = new SimilarTrack(cmp, t, flag);
			st.install();
		}
		else
		{
			if (oldFlag != null)
			{
				// The old classification is cleared on both tracks before the link takes the new
				// one, so the flag counts move from the old flag to the new.
				setFlag(t, oldFlag, false);
				setFlag(cmp, oldFlag, false);
			}
			st.changeFlag(flag);
		}

		if (flag == kSynchronized)
		{
			if (t.sourceID != cmp.sourceID)
			{
				checkMetaDifference(t,cmp);
			}

			// Listeners hear of a sync only when the flag set here is kSynchronized, and not while
			// sources are opening or closing.
			notifyTrackSynched(t, cmp, true);
		}
		
		if (flag != null)
		{
			if (!t.getFlag(flag))
			{
				setFlag(t, flag, true);
			}
			if(!cmp.getFlag(flag))
			{
				setFlag(cmp, flag, true);
			}
		}
		return true;
	}

	
	public TrackFlag findSimilarity(Track t, Track cmp)
	{
		// A CRC match needs both checksums; two tracks without CRC never count as matching.
		boolean hasCRC = t.hasCRC() && cmp.hasCRC();
		boolean crcMatch = hasCRC && (t.getCRCValue() == cmp.getCRCValue());
		TrackFlag sim = _findSimilarity(t,cmp,crcMatch);
		return sim;
	}
	
	/**
	 * Classifies a pair of tracks as kSynchronized, kFileDuplicate, kFormatDuplicate,
	 * kPossibleDuplicateSameSource, kPossibleDuplicateDifferentSource or null (not similar). Rules
	 * are applied in order, and the first that returns decides. Strong negative evidence
	 * (different known track or disc numbers, a kNotFound mismatch) returns null unless the CRCs
	 * match.
	 */
	public static TrackFlag _findSimilarity(Track t, Track cmp, boolean crcMatch)
	{
		boolean debug = false;
	
		if (t == cmp)
		{
			// A track compared with itself is never similar.
			assert(false);
			return null;
		}

		boolean sameSize = cmp.getSize() == t.getSize();
		
		
		if (t.getSource() != cmp.getSource())
		{
			// For tracks of different sources where either has a cloud status, title, album,
			// artist (ignoring case), bitrate and any present track number and count must all
			// agree; a missing number or count is skipped, any other missing value fails.
			if (t.getCloudStatus() != null || cmp.getCloudStatus() != null)
			{
				boolean eq = true;
				
				for (TrackElement e : new TrackElement[] { kTitle, kAlbum, kArtist, kBitrate, kTrackNumber, kTrackCount})
				{
					Comparable<?> o1 = t.getMetaObjectIf(e);
					Comparable<?> o2 = cmp.getMetaObjectIf(e);
					if (o1 == null || o2 == null)
					{
						if (e == kTrackNumber || e == kTrackCount)
						{
							//knows how to handle.
							continue;
						}
						eq = false;
						break;
					}
					
					if (o1 instanceof String)
					{
						if (!((String)o1).equalsIgnoreCase((String) o2))
						{
							eq = false;
							break;
						}
					}
					else if (!o1.equals(o2))
					{
						eq = false;
						break;
					}
				}

				//rounding errors cause time differences between local and remote files??
				long delta = cmp.getTime() - t.getTime();
				// The absolute time difference counts as the same size: times 1000 and 2500 give
				// 1500, below 1900, so sameSize becomes true for the checks below.
				if (delta < 0) delta = -delta;
				if (delta < 1900)
				{
					sameSize = true;
				}
				
				if (eq) return kSynchronized;
				
				if (!sameSize)
				{
					Source.getIPodSource();
				}
			}
		}

		boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
		boolean genreMatch = t.getGenre().equals(cmp.getGenre());

		boolean sourceMatch = t.sourceID == cmp.sourceID;
		boolean albumMatch = t.albumItem.equals(cmp.albumItem);
		boolean artistMatch = t.artistItem.equals(cmp.artistItem);

		boolean hasTrack = t.hasTrackNum() && cmp.hasTrackNum();
		boolean trackMatch = t.getTrackNumberInferred() == cmp.getTrackNumberInferred();
		boolean hasCRC = t.hasCRC() && cmp.hasCRC();

		//important: never match tracks that you're sure should not be together.
		if (hasTrack && !trackMatch)
		{
			// Known track numbers 3 and 4 with different or missing checksums return null at once.
			if (!crcMatch)
			{
				return null;
			}
		}
		
		// A found track and a missing one are never paired.
		if (t.getFlag(kNotFound) != cmp.getFlag(kNotFound))
		{
			return null;
		}

		int d1 = t.getDiscNum();
		int d2 = cmp.getDiscNum();

		// Disc number 0 counts as unknown and never rules a pair out.
		if (d1 != 0 && d2 != 0 && d1 != d2)
		{
			if (!crcMatch)
			{
				return null;
			}
		}


		boolean artistAndAlbum = albumMatch && artistMatch
		&& trackMatch;

		// When album and artist both lack names, agreeing on them says little, so the titles must
		// match as well.
		if (artistAndAlbum && !t.albumItem.hasName && !t.artistItem.hasName && !titleMatch)
		{
			artistAndAlbum = false;
		}

		boolean exactMatch =  genreMatch && artistAndAlbum;

		// A CRC mismatch cancels an exact match; only when that case does not apply does a size
		// difference cancel it.
		if (exactMatch && hasCRC && !crcMatch)
		{
			exactMatch = false;
		}
		else if (sameSize == false)
		{
			exactMatch = false;
		}


		if (t.getKind().equals(cmp.getKind()) == false)
		{
			exactMatch=false;
		}

		// Across sources, the same kind with equal checksums is a sync whatever the tags say.
		if (!sourceMatch && t.getKind().equals(cmp.getKind()) && crcMatch)
		{
			return kSynchronized;
		}

		// Aliases, such as names without a leading article, count only for the looser rules below,
		// not for exactMatch.
		if (!albumMatch) albumMatch = t.albumItem.aliasMatch(cmp.albumItem);
		if (!artistMatch) artistMatch = t.artistItem.aliasMatch(cmp.artistItem);
		artistAndAlbum = albumMatch && artistMatch && trackMatch;

		if (exactMatch)
		{
			if (sourceMatch)
			{
				// Two URL tracks of one library are duplicates only when they point to the same
				// location.
				if (t.isURLTrack() && cmp.isURLTrack())
				{
					if (t.getLocation().equals(cmp.getLocation()))
					{
						return kFileDuplicate;
					}
					else
					{
						return null;
					}
				}

				//now we know that they are in the same library, but the location etc. do not match.
				if (t.getFlag(kAccountedFor) && cmp.getFlag(kAccountedFor))
				{
					File f1 = t.getFile();
					File f2 = cmp.getFile();
					if (f1 != null && f2 != null)
					{
						// Two accounted tracks on the same file are one file listed twice, not
						// duplicates, so null is returned.
						if (f1.equals(f2))
						{
							System.err.println("Error with dup files!");
							return null;
						}
					}
				}

				return kFileDuplicate;
			}
			return kSynchronized;
		}

		long delta = cmp.getTime() - t.getTime(); 
		if (delta < 0) delta = -delta; 
		// Beyond this point tracks whose times differ by more than 1900 are never similar.
		if (delta > 1900) 
		{
			return null; 
		}


		//check for checksum matches (use crc in the test)
		if (crcMatch)
		{
			// Equal checksums with the same kind: another source gives a sync; the same source
			// gives a file duplicate when the tags or the sizes agree. Equal checksums with
			// different kinds give null.
			if (cmp.getKind().equals(t.getKind()))
			{
				if (!sourceMatch)
				{
					return kSynchronized;
				}

				if (artistAndAlbum)
				{
					return kFileDuplicate;
				}

				if (sameSize)
				{
					return kFileDuplicate;
				}
			}

			return null;			
		}

		if (t.getKind().isVideoKind() != cmp.getKind().isVideoKind())
		{
			return null;
		}

		//check for title/artist match
		if (artistAndAlbum)
		{
			// Tags that agree only because both tracks lack album and artist do not count as a
			// match.
			if (!t.hasAlbum() && !t.hasArtist())
			{
				return null;
			}
		}

		//make sure we don't consider voice memos similar.
		if (! t.isVoiceMemo() && ! cmp.isVoiceMemo())
		{
			if (artistAndAlbum && trackMatch)
			{
				if (hasCRC && !crcMatch)
				{
					// A podcast with a checksum mismatch is never linked on tags alone.
					if (t.isPodcast() || cmp.isPodcast())
					{
						//don't match the named podcast else it won't sync later.
						return null;						
					}					
				}
				
				if(titleMatch == false)
				{
					// Titles that differ need at least 60 percent of their characters to agree
					// position by position, and not both times may be 0.
					double d = percentMatch(t.getTitle(), cmp.getTitle());
					if (d < .60)
					{
						return null;
					}
					
					if (cmp.getTime() == 0 && t.getTime() == 0)
					{
						return null;
					}
				}

				if (t.hasVideo() && cmp.hasVideo())
				{
					// High-definition and standard copies of a video are kept apart.
					if (t.getFlag(kHighDef) != cmp.getFlag(kHighDef))
					{
						return null;
					}
				}

				if (cmp.getKind().equals(t.getKind()) == false)
				{
					// Same tags in a different kind give kFormatDuplicate.
					return kFormatDuplicate;
				}


				// A zero-size remote track pairs with a local one as synchronized only while an
				// iPod source is open.
				if ((cmp.isRemote() && cmp.getSize() == 0 && t.isLocal()) ||
						t.isRemote() && t.getSize() == 0 && cmp.isLocal())
				{
					if (Source.getIPodSource() != null)
					{
						return kSynchronized;
					}
				}

				if (sourceMatch)
				{
					return kPossibleDuplicateSameSource;
				}

				return kPossibleDuplicateDifferentSource;
			}
		}
		return null;
	}

	/**
	 * Fraction of matching characters of two titles, ignoring case, leading articles and leading numbers.
	 * @param title1
	 * @param title2
	 * @return
	 */
	private static double percentMatch(String title1, String title2)
	{
		// Lowercases both titles and drops a leading article found by checkForAlias; titles that
		// are then equal return 1.0.
		int match = 0;
		title1 = title1.toLowerCase();
		title2 = title2.toLowerCase();
		title1 = title1.substring(checkForAlias(title1));
		title2 = title2.substring(checkForAlias(title2));
		
		if (title1.equals(title2)) return 1;
		
		//ignore leading track numbers
		title1  = stripLeadingNumbers(title1);  
		// Leading digits and spaces are removed after the equality test: "01 intro" and "intro"
		// both become "intro" and score 5 of 5 in the loop below.
		title2  = stripLeadingNumbers(title2);  
		
		int l1 = title1.length();
		int l2 = title2.length();
		
		// Lengths that differ by more than 4 score 0.
		if (Math.abs(l1-l2) > 4) return 0;
		
		String shortest = title1.length() < title2.length() ? title1 : title2;
		
		if (shortest.length() == 0) return 0;
		
		// Characters are compared position by position up to the shorter length: "love song"
		// against "love songs" matches 9 of 9, giving 1.0; an empty shorter title scores 0.
		int total = shortest.length();
		for (int x =0; x < total; x++)
		{
			int c1 = title1.charAt(x);
			int c2 = title2.charAt(x);
			
			
			if (c1 == c2)
			{
				match++;
			}
		}
		
		double d = (double) match / (double) total;
		return d;
	}

	/**
	 * Remove things like "1 ", "2 ", etc from the start of the title for matching. 
	 */
	private static String stripLeadingNumbers(String t)
	{
		// Removes every leading digit and space: "3 2 1 go" becomes "go", and a title made only of
		// digits and spaces becomes empty.
		while (t.length() > 0)
		{
			char c = t.charAt(0);
			if (!Character.isDigit(c) && c != ' ')
			{
				break;
			}
			t = t.substring(1);		
		}
		return t;
	}

	
	
	/** Check for similarity between two tracks and add a cross reference to each track if they are similar.
	 * 
	 * The getSimilarTrack member of Track is used to index similar tracks, and two tracks both contain 
	 * pointers to each other in this member reference.
	 * 
	 * Returns the flag for the set or similarity.
	 * 
	 * @param t
	 * @param cmp
	 * @return
	 */
	public TrackFlag checkForSimilarity(Track t, Track cmp)
	{
		// t must be accounted for; an unaccounted cmp returns null and no link is made. The flag
		// returned is the computed one even when setSimilar leaves the link unchanged.
		assert(t.getFlag(kAccountedFor));

		if (!cmp.getFlag(kAccountedFor)) return null;
		
		TrackFlag sim = findSimilarity(t, cmp);
		setSimilar(t, cmp, sim);
		return sim;
	}
	


	/** Look for matches using known meta data, and commit changes to the FlagCounts.
	 * 
	 * @param t
	 * @return
	 */
	private  Collection<Track> checkTagsForMatch(Track t)
	{
		// Gathers candidates sharing album, artist, size or CRC; for an accounted track it links
		// or unlinks each other candidate, sets kMissingTags, adds the track to the list and
		// reruns the perfect-album check. For an unaccounted track the candidates are returned
		// with no changes.
		Collection<Track> list = getPossibleMatchList(t);
		
		if (t.getFlag(kAccountedFor))
		{
			for (Track cmp : list)
			{
				if (t.equals(cmp) == false)
				{
					checkForSimilarity(t, cmp);
				}
			}
			boolean missing = false;
			
			if (t.supportsTags())
			{
				// Only tracks that support tags can be missing them; an empty artist, album or
				// genre sets the flag.
				missing = t.getArtist().length()==0 || t.getAlbum().length()==0 || t.getGenre().length() == 0;
			}
			
			setFlag(t, kMissingTags, missing);
		
			if (list.contains(t) == false) list.add(t);
			
			checkPerfect(t);
			return list;
		}
		else if (supersync_dev_only)
		{
			System.err.println("checkTagsForMatch not accounted: "+t);
		}
		return list;
	}
	
	private boolean exactMatch(Track t, Track cmp)
	{
		long sz = t.getSize();
		boolean sameSize = cmp.getSize() == sz;
		boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
		
		if (titleMatch == false) return false;
		boolean genreMatch = t.getGenre().equals(cmp.getGenre());
		boolean albumMatch = t.albumItem.equals(cmp.albumItem);
		boolean artistMatch = t.artistItem.equals(cmp.artistItem);
		boolean artistAndAlbum = albumMatch && artistMatch;
		boolean exactMatch =  sameSize && genreMatch && artistAndAlbum;
		return exactMatch;
	}
	
	private void clearRemoveFlags(Track t)
	{
		// Run while a file duplicate is being removed. The other tracks matching it exactly (same
		// title, size, genre, album and artist, any source) are collected; when just one remains,
		// that track has no partner left and loses kFileDuplicate. With three copies, removing one
		// changes nothing.
		Collection<Track> sameList = getMatchingAlbumArtist(t);
		ArrayList<Track> exactList = new ArrayList<Track>();
		for (Track cmp : sameList)
		{
			if (cmp == t) continue;
			
			long sz = t.getSize();
			boolean titleMatch = t.getTitle().equalsIgnoreCase(cmp.getTitle());
			
			if (titleMatch == false) continue;
			boolean sameSize = cmp.getSize() == sz;
			
			boolean genreMatch = t.getGenre().equals(cmp.getGenre());
			boolean sourceMatch = t.sourceID == cmp.sourceID;
			boolean albumMatch = t.albumItem.equals(cmp.albumItem);
			boolean artistMatch = t.artistItem.equals(cmp.artistItem);
			boolean artistAndAlbum = albumMatch && artistMatch;
			boolean exactMatch =  sameSize && genreMatch && artistAndAlbum;
			
			if (exactMatch)
			{
				exactList.add(cmp);
			}
		}
		
		if (exactList.size() == 1)
		{
			Track sMatch = exactList.get(0);
			
			setFlag(sMatch, kFileDuplicate , false);
		}
	}
	
	public void ignoreTrack(Track t)
	{
		setFlag(t,kInIgnoreList, true);
	}
	
	public void copyTrack(Track t)
	{
		setFlag(t,kCopyInProgress, true);
	}
	
	private void flagChanged(Track t, TrackFlag id)
	{
		boolean flagBigChange = false;
		
		// Only displayable flags are counted; other flags change without counts or a modified
		// mark.
		if (TrackFlag.isDisplayable(id) == false) return;
		
		int src = t.getSource();
		
		synchronized (modListLock)
		{
			if (t.getFlag(id))
			{
				// The test runs before the increment, so a total of 0 across both sources means
				// this is the first track with the flag and the filter tabs must refresh.
				if (this.getFlagCount(id) == 0)
				{
					/**
					 * First track with this flag, make sure tab counts update
					 */
				 flagBigChange=true; 
				}
				int test = ++flagCounts[src][id.ordinal()];
	
				// A count above the number of tracks in the source is only logged; the count keeps
				// the new value.
				if (test > srcCounts[src])
				{
					logger.error("assert failed setting flag "+Track.flagName(id)+" ct "+test+">"+srcCounts[src]+" on track "+t.toString());
					boolean d = TrackFlag.isDisplayable(id);
				}
			}
			else
			{
				int test = --flagCounts[src][id.ordinal()];
				if (test < 0) 
				{
					logger.error("assert failed clearing flag "+Track.flagName(id)+" ct "+test+" "+t.toString());
				}
			    // The decrement has already happened, so 0 here means the last track in either
			    // source lost the flag.
			    if (getFlagCount(id) == 0)
			    {
			    	flagBigChange=true; //flag was cleared totally
			    }
			}
		}
		
		if (flagBigChange)
		{
			SuperSync.instance.filterTableChanged = true;
		}
		
		// Every counted flag change queues the track as modified without tag changes and schedules
		// a flush.
		_modified(t,false);
	}
	
	

	
	private boolean decrementTracker(Hashtable<String, ?> items, TrackItem stats, Track t)
	{
		// When the item's total reaches 0, it is dropped from its table by hash key and true is
		// returned; a missing entry is reported.
		stats.decrementCounter(t);		
		if (stats.getTotal() == 0)
		{
			Object r = items.remove(stats.getHashKey());
			if (r == null)
			{
				DebugLog.report("TM error decrementTracker: "+stats.inspect());
			}
			return true;
		}
		return false;
	}
	
	public int albumCount() { return albums.size(); }
	public int artistCount() { return artists.size(); }
	public int genreCount() { return genres.size(); }

	public Collection<Genre> getGenres(int src, boolean sort)
	{
		ArrayList<Genre> list = new ArrayList<Genre>();
		return getItems(genres, list, src, sort);
	}
	
	public Collection<Artist> getArtists(int src, boolean sort)
	{
		ArrayList<Artist> list = new ArrayList<Artist>();
		return getItems(artists,list, src, sort);
	}
	
	public Collection<Album> getAlbums(int src, boolean sort)
	{
		ArrayList<Album> list = new ArrayList<Album>();
		return getItems(albums,list, src, sort);
	}

	public Collection<Genre> getGenres()
	{
		return this.getGenres(-1,false);
	}
	
	/** Get items, only allow those with counts.
	 * 
	 * @param items
	 * @param list
	 * @param src
	 * @param sort
	 * @return
	 */
	private ArrayList getItems(Hashtable<String, ?> items, ArrayList list, int src, boolean sort)
	{
		// src -1 returns every item; 0 or 1 keeps only items with tracks in that source; any other
		// value keeps all items. Sorting uses the items' natural order.
		if (src != -1)
		{
			for (Object t : items.values())
			{
				boolean skip = false;
				TrackItem item = (TrackItem) t;
				if (src == 0 && item.getCount(0)==0) skip = true;
				if (src == 1 && item.getCount(1)==0) skip = true;
				if (skip == false)
				{
					list.add(item);
				}
			}
		}
		else
		{
			list.addAll(items.values());
		}

		if (sort) Collections.sort(list);

		return list;
	}
	
	/**
	 * Recomputes the two possible-duplicate flags and kSynchronized from the track's current
	 * links, setting each to whether any link has that kind.
	 */
	private void updateDupFlags(Track t)
	{
		SimilarTrack[] ss = t.getSimilarTracks();
		boolean hasDupSame = false;
		boolean hasDupDiff = false;
		boolean hasSync = false;
		for (int x=0; x < ss.length; x++)
		{
			if (ss[x].isDupSame()) hasDupSame = true;
			if (ss[x].isSynced()) hasSync = true;
			if (ss[x].isDupDiff()) hasDupDiff = true;
		}
		
		setFlag(t,kPossibleDuplicateDifferentSource,hasDupDiff);
		setFlag(t,kPossibleDuplicateSameSource,hasDupSame);
		setFlag(t,kSynchronized,hasSync);
	}
	
	private synchronized int clearSync(Track deleteTrack)
	{
		int result = 0;
		// Drops every link of the track and clears its kSynchronized flag; the result is always 0.
		if (deleteTrack.hasSimilarTracks())
		{
			int localRemoved = deleteTrack.isLocal() ? 1 : 0;
			int remoteRemoved = deleteTrack.isRemote() ? 1 : 0;
			int l = 0;
			int r = 0;
			
			deleteTrack.clearSimilarTracks();
			
			setFlag(deleteTrack, kSynchronized, false);
		}
		return result;
	}	

	
	/** Notify listeners that two tracks became synced
	 * 
	 * @param t1
	 * @param t2
	 * @param b
	 */
	private void notifyTrackSynched(Track t1, Track t2, boolean b)
	{
		// Nothing is sent while sources open or close; the listener array is a copy, so a callback
		// may add or remove listeners.
		if (SourceManager.sourcesOpeningOrClosing())
		{
			return;
		}
		
		
		for (TrackListener tl : trackListeners())
		{
			tl.trackSyncChanged(t1, t2,b);
		}
	}
	
	/**
	 * Clear all desired flags
	 */
	private void clearTempFlags(int src)
	{
		// Resets the per-session flags on every track of the source and recomputes kUnableToSync.
		synchronized(tracks[src])
		{
			for (Track t : tracks[src])
			{
				setFlag(t, kCopySkipped, false);
				setFlag(t, kCopySuccess, false);				
				setFlag(t, kCopyError, false);				
				setFlag(t, kPossibleDuplicateDifferentSource, false);	
				setFlag(t, kCopyInProgress, false);	
				setFlag(t, kMetaDataMismatch, false);	
				setFlag(t,kUnableToSync,this.unableToSync(t));
			}
		}	
	}
	
	public boolean unableToSync(Track t)
	{
		// URL tracks and tracks whose file is not found cannot be synced.
		if (t.isURLTrack())
		{
			return true;
		}
		
		if (t.getFlag(kNotFound))
		{
			return true;
		}
		
		return false;
	}

	/** Update the unable-to-sync flag of all tracks.
	 */
	private void quickCheckAll()
	{
		// Recomputes kUnableToSync for all tracks of both sources.
		Source local = Source.getLocal();
		Source remote = Source.getRemote();
		
		for (Track t : getAllTracks())
		{
			setFlag(t,kUnableToSync,this.unableToSync(t));	
		}
	}
	
	/**
	 * After a source opens, every track's kUnableToSync is refreshed and the call waits for any
	 * pending flush to finish.
	 */
	@Override
	public void sourceOpened(Source s)
	{
		adding = false;
		this.quickCheckAll();
		blockFlush();
	}
	
	@Override
	public String toString()
	{
		return "TrackManager";
	}
	
	@Override
	public void sourceOpening(Source s)
	{
		adding = true;
	}

	@Override
	public void sourceClosing(Source s)
	{				
		adding = false;
		logger.println("TM: sourceClosing");
	}
	
	public void closeSource(int src)
	{		
		// Flags on the other source are cleared first, since those flags may refer to tracks about
		// to be removed.
		clearTempFlags(Source.otherSource(src));		
		// Each track is removed one by one, so links, counters and indexes are undone before
		// assertFlagsZero checks them.
		removeTracksImpl(getTracks(src));
			
		synchronized(modListLock)
		{
			// Queued modifications are dropped, since they may refer to tracks that are now gone.
			modifiedList.clear();
		}

		maxITunesID[src] = 0;
		assertFlagsZero(src);
	}
	
	private void blockFlush()
	{
		// While sources open or close, only a flush request is made, and needFlush itself returns
		// at once in that state. Otherwise the call polls every 250 ms until no flusher runs and
		// none is pending. An interruption is reported, not rethrown.
		try
		{
			if (SourceManager.sourcesOpeningOrClosing())
			{
				System.err.println("Source opening on blockflush...");
				needFlush();
				return;
			}
		
			while (flusher != null || needFlush)
			{
				Thread.sleep(250);
			}
		}
		catch(Throwable th)
		{
			DebugLog.report(th);
		}
	}
	
	private void removeTracksImpl(Collection<Track> tr)
	{
		// The collection is copied first because removeTrack takes tracks out of the very set
		// being read.
		ArrayList<Track> copy = new ArrayList<Track>();
		synchronized(tr)
		{
			copy.addAll(tr);
		}
		
		for(Track t : copy)
		{
			removeTrack(t);
		}
	}
	
	public int getTrashCount()
	{
		return getFlagCount(kInTrash);
	}
	
	/**
	 * Collects matching tracks of source 0, then source 1, into one list.
	 */
	public ArrayList<Track> getFlagTracks(TrackFlag f)
	{
		ArrayList<Track> l = new ArrayList<Track>();
		getFlagTracks(0, f, l);
		getFlagTracks(1, f, l);
		return l;
	}
	
	
	public Track[] getTracksInTrash()
	{
		ArrayList<Track> trashList = this.getFlagTracks(kInTrash);
		Track[] toTrash = new Track[trashList.size()];
		trashList.toArray(toTrash);
		return toTrash;
	}
	
	public void emptyTrash(ProgressTaskThread task, String why) throws InterruptedException
	{
		// Nothing is logged or deleted when no track is in the trash.
		ArrayList<Track> toTrash = getFlagTracks(kInTrash);
		if (toTrash.size() > 0)
		{
			TransferLog.instance.logToFile("Calling empty trash: "+why+" items: "+toTrash.size());
			emptyTrashImpl(task, toTrash);
		}		
	}
		
	private void emptyTrashImpl(ProgressTaskThread task, ArrayList<Track> toTrash) throws InterruptedException
	{
		// Each open source that can trash tracks deletes its own share. An exception from one
		// source is added to a single error message, and the other source still runs.
		String msg = "";
		ArrayList<Track> trashed = new ArrayList<Track>();
		
		for (int x = 0; x < 2; x++)
		{
			Source s = Source.getSource(x);
			if (s == null) continue;
			ArrayList<Track> sourceTracks = TrackUtil.extractBySource(toTrash, x);
			
			if (sourceTracks.size() > 0 && s.canTrashTracks())
			{
				try
				{
					trashed.addAll(s.deleteTrashTracks(sourceTracks,task));
				}
				catch(Exception e)
				{
					e.printStackTrace();
					msg += "Error deleting one or more tracks: "+e.getMessage();
				}
			}
		}
		
		if (msg.length() > 0)
		{
			MessageBoxFactory.showError(null, msg);
		}
		
		if (trashed.size() > 0)
		{
			// Tracks the sources report as deleted are marked for removal, so removeTrack also
			// calls _deleted on them; the call then waits for the flush.
			for (Track t : trashed)
			{
				setFlag(t, kMarkForRemoval, true);
				removeTrack(t);
			}
			
			this.blockFlush();			
		}
	}
	
	
	public void updateAccounting(Track t, TrackElement meta, Object old, Object value)
	{
		t.getFlag(kAccountedFor);
	}
	
	
	
	/** lookup track in an index based on some value for the unique T element.
	 * 
	 * @param e TrackElement to find index by
	 * @param v Value associated to look up the track on. Could be a seq id, persistent ID, or chk hash.
	 * @return Track or null if not found.
	 */
	public Track findIndex(int src, TrackElement e, Comparable<?> v)
	{		
		// Only unique indexes are valid here; a null value, or any other element when assertions
		// are off, returns null.
		assert(e.isUnique && e.isIndex);
		if (v != null && e.isUnique && e.isIndex)
		{
			HashMap<?,Track> map = indexes[src].get(e);
			assert(map != null);
			synchronized(mapLock)
			{
				return (Track) map.get(v);
			}
		}
		return null;
	}
	
	
	
	/** Most efficient duplication check
	 * @param t
	 * @return
	 */
	public String ok2Add(Track t)
	{
		// Returns an empty string when the track may be added, otherwise a reason. The file path
		// and persistent ID indexes of the track's source are checked first; the source has the
		// last word only when neither finds a track.
		if (t == null) return "null";
				
		t.isValidFormat();
		
		Track iTunesDup = null;
	
		Source s = Source.getSource(t);
		
		if (s == null) return "Source not open";
		
		// Only these two indexes count as duplicates here; UID and iTunes ID are not checked.
		TrackElement [] elems = 
			{
				kFilePath,
				kPersistentID
		};
		
		String msg = "";
		int indexDups = 0;		
		int nullCount = 0;
		for (TrackElement e : elems)
		{	
			Comparable<?> c = t.getMetaObject(e);
			if (c != null)
			{
				Track d = findIndex(t.sourceID, e, c);
				
				if (d != null)
				{
					iTunesDup = d;
					indexDups++;
					
					if (debugLog != null)
					{
						debugLog.println("ok2add found dup: "+t+", "+iTunesDup+" on "+e+" value "+c+" and "+iTunesDup.getMetaObject(e));
					}
					
					msg += "track exists:"+e;
				}				
			}
			else
			{
				nullCount++;
			}
		}

		// Any index hit means the track is rejected, since msg is then non-empty.
		if (iTunesDup != null)
		{
			String p1 = t.getPersistentID();
			String p2 = iTunesDup.getPersistentID();
			indexDups += nullCount;
			if (indexDups != elems.length)
			{
			}
			
			// Two non-empty, different persistent IDs belong to separate tracks sharing a path, so
			// the existing track is left as it is.
			if (p1.length() > 0 && p2.length() > 0)
			{
				if (p1.equals(p2) == false)
				{
					//different persistent IDs: keep both tracks
					return msg;
				}
			}
			
			// Otherwise the existing track takes the new track's tags and its kNotInITunes flag is
			// recomputed, while the new track is still rejected.
			updateTags(t,iTunesDup);
			setFlag(iTunesDup, kNotInITunes, iTunesDup.hasPersistentID() == false);
			
			return msg;
		}

		return s.ok2Add(t);
	}
	
	private void debugIndexes(Track t)
	{
		t.isAccounted();
	}
	
	private HashMap<?,Track> getIndex(TrackElement e, int src)
	{
		return indexes[src].get(e);
	}
	
	/**
	 * A null value is not indexed; in a unique map, a track with the same key replaces the one
	 * stored before.
	 */
	private void setIndex(Track t, TrackElement e)
	{
		Comparable<?> value = t.getMetaObject(e);
		
		synchronized(mapLock)
		{
			HashMap map = getIndex(e, t.getSource());
			if (value != null)
			{
				map.put(value, t);
				assert(map.containsKey(value));
			}
		}
	}
	
	/**
	 * In a sparse map only this track is removed under the key; in a unique map the key is removed
	 * whatever track it held.
	 */
	private void removeIndex(Track t, TrackElement e, Comparable<?> value)
	{
		if (value == null)
		{
			return;
		}
		
		synchronized(mapLock)
		{
			HashMap map = getIndex(e, t.getSource());
			
			if (map instanceof MultiMap)
			{
				MultiMap sparseMap = (MultiMap) map;
				boolean ok = sparseMap.remove(value, t);
				assert(ok);
			}
			else
			{
				Object removed = map.remove(value);
				assert(removed != null);
			}
		}
	}
	
	public void indexChanged(Track t, TrackElement e, Comparable<?> oldValue, Comparable<?> newValue)
	{
		// Changes before the track is accounted for are ignored here, since addTrack indexes the
		// track with its values at add time.
		assert(e.isIndex);
		
		if (null != debugLog && oldValue != null)
		{
			String msg = "indexChanged: "+t+"+ e="+e+", old="+oldValue+" new="+newValue;
			debugLog.println(msg);
		}
		
		if(t.getFlag(kAccountedFor) == false)
		{
			return;
		}
		
		switch(e)
		{
			case kArtist:
			case kAlbum:
			case kAlbumArtist: //not indexed.
				return;
			// A persistent ID is expected to be set once, never changed.
			case kPersistentID:
				assert(oldValue == null);
				break;
			case kSize:
				// A size change also moves the source's byte total: 4000 to 5000 adds 1000.
				bytes[t.sourceID]-= (Long) oldValue;
				bytes[t.sourceID]+=(Long) newValue;
				break;
			default:
				break;
		}
			
		// mapLock is reentrant, so the nested locks in removeIndex and setIndex do not block this
		// thread.
		synchronized (mapLock)
		{
			if (oldValue != null)
			{
				removeIndex(t,e,oldValue);
			}
			setIndex(t,e);
		}
	}



	private void warn(String string)
	{
		if (supersync_dev_only) System.err.println("tm: "+string);
		
	}




	/** Add the track to all indexes of its source.
	 */
	private void setIndexes(Track t)
	{
		// Both sources hold the same element set, so every track gets an entry in every index for
		// which it has a value.
		for (TrackElement e : getIndexKeys(t))
		{
			setIndex(t,e);
		}
		
		boolean isBeta = Version.isBeta;
	}
	
	private void removeIndexes(Track t)
	{
		for (TrackElement e : getIndexKeys(t))
		{
			removeIndex(t,e,t.getMetaObject(e));
		}
	}
	
	private synchronized void removeTrack(Track t)
	{
		// A track that was never accounted for, or was already removed, is logged and left
		// untouched.
		if (t.getFlag(kAccountedFor) == false)
		{
			logger.println("expected accounted for track on remove: "+t);
			return;
		}
		
		if (t.debugTrack())
		{
			DebugLog.println("Remove Track:"+t);
			
		}
		
		int src = t.getSource();
		// Counters drop first, while the track still has its flags and links.
		srcCounts[src]--;
		bytes[src] -= t.getSize();
		
		boolean isFileDup = t.getFlag(kFileDuplicate);
		
		if (isFileDup)
		{
			clearRemoveFlags(t);
		}
		
		clearSync(t);
		
		// The removal mark is saved because the loop below clears every flag, this one too.
		boolean needDelete = t.getFlag(kMarkForRemoval);
		
		for (TrackFlag f : TrackFlag.values())
		{
			// Flags go through setFlag so that the counts and side effects follow each change.
			if (t.getFlag(f))
			{
				setFlag(t, f,false);
			}
		}
		
		// Each item whose total reaches 0 leaves its table.
		decrementTracker(artists, t.artistItem, t);
		decrementTracker(genres, t.genreItem, t);
		decrementTracker(albums, t.albumItem,t);
		decrementTracker(artistAlbums, t.albumArtistItem,t);

		ITunesMediaKind k = t.getITunesMediaKind();

		if (k != null)
		{
			k.decrementCount(t.sourceID);			
		}
		
		setFlag(t, kAccountedFor, false);
		
		if (needDelete)
		{
			//put the removal mark back, it was cleared with the other flags
			t.setFlag(kMarkForRemoval, true);
		}
		
		synchronized(tracks[src])
		{
			boolean tremoved = tracks[src].remove(t);
			
			if (tremoved == false)
			{
				System.err.println("Error removing tracks.."+t);
			}
		}

		t.getKind().decrementLibraryCount();
		
		// Indexes are removed with the track's current values, so each index entry must match what
		// the track holds now.
		removeIndexes(t);
		
		// _deleted runs only for tracks marked for removal; _removed always queues the track for
		// the listeners.
		if (needDelete)
		{
			_deleted(t);
		}
		
		_removed(t);
	}

	public Collection<Track> getTracks(int src)
	{
		Collection<Track> out;
		// Returns a snapshot list, so callers can iterate it while tracks are added or removed.
		synchronized(tracks[src])
		{
			out = new ArrayList<Track>(tracks[src].size());
			out.addAll(tracks[src]);
		}
		return out;
	}
	
	public Track[] getTrackArray(int src)
	{
		Track[] out;
		synchronized(tracks[src])
		{
			out = new Track[tracks[src].size()];
			tracks[src].toArray(out);
		}
		return out;
	}
	
	
	public void getTracks(int src, Collection<Track> col)
	{
		synchronized(tracks[src])
		{
			col.addAll(tracks[src]);
		}
	}
	
	/**
	 * Check for table of content reported track album, if it correctly reports the track album,
	 * verify that no tracks are missing.
	 *
	 */
	public void checkPerfect(Track t)
	{
		// For tracks that support the check and have a number: a complete album clears
		// kIncompleteAlbum on all its tracks, this one included, while an incomplete one sets it
		// on this track only. Other tracks get the flag cleared.
		boolean b = false;
		if (t.supportsPerfect() && t.hasTrackNum())
		{
			Track alb[] =  findPerfectAlbum(t);
			
			if (alb != null)
			{
				for (Track tr : alb)
				{
					setFlag(tr, TrackFlag.kIncompleteAlbum, false);
				}			
			}
			else
			{
				b = true;
			}
		}
		
		setFlag(t, TrackFlag.kIncompleteAlbum, b);
	}
	
	
	/** 
	 * text to lower case.
	 * @param in
	 * @return
	 */
	String lc(String in)
	{
		return in.toLowerCase();
	}

	public int getSourceCount(int src)
	{
		return srcCounts[src];
	}
	public int getCount()
	{
		return srcCounts[0] + srcCounts[1];
	}
	
	public int localCount()
	{
		return srcCounts[0];
	}
	
	public int remoteCount()
	{
		return srcCounts[1];
	}

	public String getPercentSynced(int src)
	{
		// With no tracks in the source this divides 0.0 by 0, which in Java gives NaN.
		double d = (double) getSyncCount(src) / getSourceCount(src);
		return Util.percentString(d, 4);
	}
	
	public String getSyncStats(int src)
	{
		String out = getPercentSynced(src);
		out += "% ("+getSyncCount(src)+" of "+getSourceCount(src)+")";
		return out;		
	}
	
	public long getBytes(int src)
	{
		return bytes[src];
	}
	public String getBytesString(int src)
	{
		return NuUtils.byteCountToMB(bytes[src]);
	}
		
	public int getFlagCount(int src, TrackFlag id)
	{
		return flagCounts[src][id.ordinal()];
	}
	/**
	 * Empty for a count of 0; for example, 3 gives the count, the flag name and a trailing "s".
	 */
	public String getFlagCountString(int src, TrackFlag id)
	{
		String out = "";
		int c = getFlagCount(src, id);
		if (c > 0)
		{
			out = c+" "+TrackFlag.flagName(id);
			
			if (c > 1)
			{
				out += "s";
			}				
		}
		return out;
	}

	/**
	 * Sum over both sources.
	 */
	public int getFlagCount(TrackFlag id)
	{
		return flagCounts[0][id.ordinal()] + flagCounts[1][id.ordinal()];
	}

	/**
	 * An exact key that is not found is logged, then looked up again lowercased.
	 */
	private TrackItem getTrackItem(Hashtable<?,?> hash, String value)
	{
		// Lookup track item without adding
		TrackItem ti = (TrackItem) hash.get(value);
		if (ti == null)
		{
			logger.println("TM: getTrackItem error..."+value+" not found.");
			ti = (TrackItem) hash.get(toLowerCase(value));
		}
		
		return ti;
	}
	
	/**
	 * The lookup uses the item's lowercase name and returns null when the item has left the table.
	 */
	TrackItem getTrackItem(Hashtable<?,?> hash, TrackItem key)
	{
		TrackItem ti = (TrackItem) hash.get(key.lowercaseName);
		
		if (ti == null)
		{
			if (supersync_dev_only)
			{
				System.err.println("Warning... getTrackItem error key="+key);
				NuUtils.inspectStringHashtable(hash);
			}
		}
		
		return ti;
	}

		
	public Album newAlbum(String name, int src)
	{
		return (Album) newTrackItem(kAlbumTable, name, src);
	}	
	
	public Artist[] getArtists(boolean filter) { return (Artist[]) setTrackItems(getArtistTable(),Artist.class,filter); }
	public Album[] getAlbums(boolean filter) { return (Album[]) setTrackItems(getAlbumTable(),Album.class,filter); }
	public Genre[] getGenres(boolean filter) { return (Genre[]) setTrackItems(getGenreTable(),Genre.class,filter); }
	
	/**
	 * Items with a total of 0 are skipped. With filter set, only items the TrackFilterManager
	 * reports as filtered are kept, and when there is no manager every item is kept. Enumeration
	 * happens under the table's own lock.
	 */
	private ArrayList<TrackFilter> getTrackItems(Hashtable<?,?> map, boolean filter)
	{
		ArrayList<TrackFilter> list = new ArrayList<TrackFilter>();
		synchronized(map)
		{
			Enumeration<?> e = map.elements();
			while (e.hasMoreElements())
			{
				TrackItem ti = (TrackItem) e.nextElement();
				if (ti.getTotal() == 0)
				{
					continue;
				}
				else if (filter)
				{
					if (	TrackFilterManager.instance != null && TrackFilterManager.instance.filtered(ti)==false)
					{
						continue;
					}
				}
				list.add(ti);
			}
			return list;
		}
	}
	
	/**
	 * The array is allocated with the item class, so callers can cast it to Artist[], Album[] or
	 * Genre[]; any other class gets an empty Object[].
	 */
	private Object[] setTrackItems(Hashtable<?,?> map, Class typ, boolean filter)
	{
		ArrayList<TrackFilter> list = getTrackItems(map,filter);
		Collections.sort(list);
		Object[] out = null;

		if (typ.equals(Genre.class))
		{
			out = new Genre[list.size()];
		}
		else if (typ.equals(Album.class))
		{
			out = new Album[list.size()];
		}
		else if (typ.equals(Artist.class))
		{
			out = new Artist[list.size()];	
		}
		else if (typ.equals(Playlist.class))
		{
			out = new Playlist[list.size()];
		}
		else
		{
			logger.println("setTrackItems failed for "+typ);
			return new Object[0];
		}

		list.toArray((Object[]) out);
		return (Object[]) out;
	}

	
	/**
	 * Runs under the instance monitor. The name is normalized with Normalizer and trimmed, and the
	 * lowercase form is the table key. An existing item is returned as it is; a new one is stored
	 * under its hash key.
	 */
	private synchronized TrackItem newTrackItem(TTableID typ, String name, int src)
	{
		name = Normalizer.normalize(name).trim();							
		String lowerName = toLowerCase(name);
		TrackItem trackItem = null;
		
		switch(typ)
		{
			case kAlbumTable:
				trackItem = albums.get(lowerName); break;				
			case kGenreTable:
				trackItem = genres.get(lowerName); break;				
			case kArtistTable:
				trackItem = artists.get(lowerName); break;
			case kAlbumArtist:
				trackItem = artistAlbums.get(lowerName); break;
			default:
				DebugLog.report("newTrackItem bad case: "+typ);
				return null;
		}
		
		if (trackItem == null)
		{
			switch(typ)
			{
				case kAlbumTable:
				trackItem = new Album(name,lowerName);
				albums.put(trackItem.getHashKey(), (Album) trackItem);
				break;

				case kGenreTable:
					trackItem = new Genre(name,lowerName);
					genres.put(trackItem.getHashKey(),(Genre) trackItem);
					break;
				
				case kArtistTable:
					trackItem = new Artist(name,lowerName);
					artists.put(trackItem.getHashKey(), (Artist) trackItem);
					break;	
				
				case kAlbumArtist:
					trackItem = new Artist(name,lowerName);
					artistAlbums.put(trackItem.getHashKey(), (Artist) trackItem);
					break;	
				
				default:
					assert(false);
			}
			
			// A new name starting with an article also gets the item without it. "The Beatles"
			// creates "the beatles" and finds or creates "beatles", and each item records the
			// other in its aliases table.
			int ns = checkForAlias(lowerName);
			if (ns > 0)
			{
				String newName = name.substring(ns,name.length());
				String newLower = toLowerCase(newName);
				TrackItem alias = null;
				
				switch(typ)
				{
					case kAlbumTable:					
						alias = (Album) albums.get(newLower);
						if (alias == null)
						{
							alias = new Album(newName, newLower);						
							albums.put(newLower, (Album) alias);
						}
						break;							
					case kGenreTable:
						alias = (Genre) genres.get(newLower);
						if (alias == null)
						{
							alias = new Genre(newName, newLower);
							genres.put(newLower,(Genre) alias);
						}
						break;							
					case kArtistTable:
						alias = (Artist) artists.get(newLower);
						if (alias == null)
						{
							alias = new Artist(newName, newLower);
							artists.put(newLower, (Artist) alias);
						}
						break;
					case kAlbumArtist:
						alias = (Artist) artists.get(newLower);
						if (alias == null)
						{
							alias = new Artist(newName, newLower);
							artistAlbums.put(newLower, (Artist) alias);
						}
						break;
					default:
						DebugLog.report("newTrackItem bad case: "+typ);
						assert(false);
				}
				// The alias gets a fresh aliases table, so it keeps only this latest link, while
				// the new item adds to any table it already has.
				alias.aliases = new Hashtable<String,TrackItem>();
				alias.aliases.put(lowerName, trackItem);
				if (trackItem.aliases == null)
				{
					trackItem.aliases = new Hashtable<String,TrackItem>();
				}
				trackItem.aliases.put(newLower, alias);
			}
		}
		
		return trackItem;
	}
	
	public Artist newArtist(String name, int src)
	{
		return (Artist) newTrackItem(kArtistTable, name, src);
	}
	
	public Artist newAlbumArtist(String name, int src)
	{
		return (Artist) newTrackItem(kAlbumArtist, name, src);
	}
	
	public String toLowerCase(String in)
	{
		return in.toLowerCase();
	}

	public  synchronized Genre newGenre(String name, int src)
	{
		return (Genre) newTrackItem(kGenreTable, name, src);
	}

	/** Check for well known aliases.
	 * 
	 * @param lowerName
	 * @return length of the leading article, or 0
	 */
	static int checkForAlias(String lowerName)
	{
		// Returns the length of a leading article, including its space, or 0; "the the" keeps its
		// article.
		if (lowerName.startsWith("the ") && !lowerName.equals("the the")) return 4;
		if (lowerName.startsWith("a ")) return 2;
		if (lowerName.startsWith("an ")) return 3;
		if (lowerName.startsWith("de ")) return 3;
		if (lowerName.startsWith("la ")) return 3;
		if (lowerName.startsWith("die ")) return 4;
		return 0;
	}
	

	/**
	 * Trims the name and drops one leading quote mark or one character matched by the third test.
	 * With ignoreArticles, one leading article is cut. Tests run on the uppercased copy, so "The A
	 * Team" loses only "The ".
	 */
	public static String normalize(String instr, boolean ignoreArticles)
	{
		if (instr == null) return null;
		
		String s = instr.toUpperCase();
		s = s.trim();
		String out = instr.trim();
		
		if (s.startsWith("'") || s.startsWith("\"") || s.startsWith("\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd"))
		{
			out = out.substring(1);
			s = s.substring(1);
		}
		
		if (ignoreArticles)
		{
			if (s.startsWith("THE ") && !s.equals("THE THE")) out = out.substring(4);
			if (s.startsWith("A ")) out  = out.substring(2);
			if (s.startsWith("AN ")) out = out.substring(3);
			if (s.startsWith("DIE ")) out = out.substring(4);
			if (s.startsWith("DE ")) out = out.substring(3);
			if (s.startsWith("LA ")) out = out.substring(3);
		}
		return out;
	}
	
	
	
	public ArrayList<Track> findByCRC(int sourceID, long crc, String ext)
	{
		ArrayList<Track> list = new ArrayList<Track>();
		// A CRC of 0 means no checksum, so nothing matches.
		if (crc == 0) return list;
		
		//only tracks of the given format match
		synchronized(mapLock)
		{
			for (Track t : _getIndexTracks(sourceID, kCRC, crc))
			{
				// Candidates of another format are dropped, so equal data in another container
				// does not count.
				if (t.getKind().getFormat().equalsIgnoreCase(ext))
				{
					list.add(t);			
				}
			}
		}
		
		return list;
	}
	
	/**
	 * For internal use only, interface is synchronized.
	 * @param e
	 * @param value
	 * @return
	 */
	private Set<Track> _getIndexTracks(int sourceID, TrackElement e, Comparable value)
	{
		// The caller must hold mapLock; the set returned is the index's own.
		assert(e.isIndex);
		assert(e.isUnique == false);
		
		MultiMap map = (MultiMap) indexes[sourceID].get(e);
		return map.getValues(value);
	}
	
	private Set<Track> findByIndex(int sourceID, TrackElement e, Comparable value)
	{
		// The result is a copy made under mapLock, so callers can use it after the lock is
		// released.
		Set<Track> out = null;
		synchronized(mapLock)
		{
			Set<Track> orig = _getIndexTracks(sourceID, e,value);
			out = new HashSet<Track>(orig.size());
			out.addAll(orig);
		}
		return out;
	}

	/**
	 * Looks up a sparse index in both sources.
	 * @param e
	 * @param value
	 * @return
	 */
	private Set<Track> findByIndex(TrackElement e, Comparable value)
	{
		// Union of the matching tracks of both sources.
		Set<Track> out = null;
		synchronized(mapLock)
		{
			out = new HashSet<Track>();
			out.addAll(_getIndexTracks(0, e,value));
			out.addAll(_getIndexTracks(1, e, value));
		}
		
		return out;
	}
	
	/** Find a track that matches by CRC & extension type
	 * 
	 * @param t
	 * @return
	 */
	public ArrayList<Track> findByCRC(Track t)
	{		
		// A null track or a track without a kind is rejected with an exception; the search covers
		// only the track's own source.
		if (t == null)
		{
			throw new IllegalArgumentException("findByCRC null t");
		}
		
		if (t.getKind() == null)
		{
			throw new IllegalArgumentException("findByCRC null t");
		}
				
		return findByCRC(t.sourceID, t.getCRCValue(), t.getKind().ext);
	}

	public Set<Track> findBySize(int src, long s)
	{
		return  findByIndex(src, kSize, s);
	}

	public Set<Track> findBySize(long s)
	{
		return findByIndex(kSize, s);
	}
	
	public Set<Track> findByCRC(long s)
	{
		return findByIndex(kCRC, s);
	}
	
	/** faster then looking up by CRC.
	 * 
	 * @param uid
	 * @return
	 */
	public Track findByID(int sourceID,int uid)
	{
		// UIDs of 0 or below are never indexed, so they return null without a lookup.
		if (uid > 0)
		{
			Track t = findIndex(sourceID,kUID, uid);
			return t;
		}
		return null;
	}
	
	/** faster then looking up by CRC.
	 * 
	 * @param id
	 * @return
	 */
	public Track findByITunesID(int sourceID, int id)
	{
		// An ID of 0 or below fails the assertion when assertions are enabled; otherwise it is
		// looked up like any other.
		assert(id > 0);
		Track t = findIndex(sourceID, kTunesID, id);
		return t;
	}
	
	/** Add a collection of tracks.
	 * 
	 * @param l
	 */
	public void addTracks(Collection<Track> l, ProgressTaskThread progressTask) throws InterruptedException
	{
		// Progress is shown only for accepted tracks; after the whole list, listeners are notified
		// at once rather than through the flusher.
		int count = 0;
		int num = l.size();
		for (Track t : l)
		{
			count++;
			if (addTrack(t))
			{
				if (progressTask!=null && progressTask.needUpdate())
				progressTask.setTask("Adding track "+count+" of "+num, t.getTitle());
			}			
		}
		notifyTracksChanged();
	}
	
	

	private boolean looksLikeVoiceMemo(Track t)
	{
		// M4A files below bitrate 100 with a title of 10 to 14 characters, more than 6 digits and
		// exactly three underscores are taken as voice memos; "12_34_56_7890" qualifies.
		if (t.getKind().isM4A() && t.getBitRate() < 100)
		{
			String name = t.getTitle();
			if (name.length() > 9 && name.length() < 15)
			{
				int underscore=0, number=0, space=0, letters=0;
				for (int x=0; x < name.length(); x++)
				{
					char c = name.charAt(x);
					if (c=='_')
					{
						underscore++;
					}
					else if (Character.isDigit(c))
					{
						number++;
					}
					else if (c == ' ')
					{
						space++;
					}
					else
					{
						letters++;
					}
				}
				
				return (number > 6 && underscore==3);
			}
				
		}
		return false;
	}

	
	

	public void updateSyncFlags()
	{
	}
	
	





	private Set<TrackElement> getIndexKeys(Track t)
	{
		// Both sources have the same element keys, so the answer depends only on the source's map.
		return indexes[t.getSource()].keySet();
	}
	
	public synchronized void putInTrash(Track tr)
	{
		// Trash is a flag only; files are deleted later by emptyTrash.
		setFlag(tr,kInTrash, true);
	}
	
	public synchronized void putInTrash(ArrayList<Track> td)
	{
		for (Track t :td)
		{
			putInTrash(t);
		}
	}
	
	public void setTrash(Track t, boolean state)
	{
		if (state)
		{
			putInTrash(t);
		}
		else
		{
			removeFromTrash(t);
		}
	}
	
	
	public synchronized void removeFromTrash(Track[] td)
	{
		for (Track t : td)
		{
			removeFromTrash(t);
		}
	}
	
	public synchronized void removeFromTrash(Track t)
	{
		setFlag(t,kInTrash,false);
	}
	
	public synchronized void removeFiles(Track[] td, boolean delete)
	{
		// Every track is marked for removal before removal, so _deleted runs for each one whatever
		// delete is.
		for (int x =0; x < td.length; x++)
		{
			Track t = td[x];
			setFlag(t, kMarkForRemoval, true);
			removeTrack(t);
		}
	}

		
	public synchronized void removeTracks(Collection<Track> list, boolean delete)
	{
		// Only with delete set are tracks marked for removal and so handed to _deleted.
		Iterator<Track> it = list.iterator();
		while (it.hasNext())
		{
			Track t = it.next();
			
			if (delete)
			{			
				setFlag(t, kMarkForRemoval, true);
			}
			removeTrack(t);
		}
	}
	
	/**
	 * Add to album/artist/genre counters, add to accounting.
	 * @param t
	 */
	private void account(Track t)
	{
		// Runs once per track: counts, bytes and kAccountedFor. Flags set before this point were
		// not counted, because setFlag counts only accounted tracks.
		if (t.getFlag(kAccountedFor) == false)
		{
			srcCounts[t.sourceID]++;
			bytes[t.sourceID] += t.getSize();
			long inFlagBits = t.getFlagBits();
			
			t.setFlag(kAccountedFor,true);
			
			if (inFlagBits != 0)
			{
				//see if this was shifted in while not accounted for:
				for (TrackFlag f : TrackFlag.values())
				{
					// Each such flag is cleared quietly and set again through setFlag, so its
					// count and side effects now happen.
					if (f.isDepreciated() == false && t.getFlag(f))
					{
						/*
						 * Had to fake it or the flag wouldn't get added.
						 */
						t._setFlag(f, false);
						setFlag(t,f,true);
					}
				}				
			}
			
			if (supersync_dev_only)
			{
				if (debugTrack(t))
				{
					System.err.println(t.inspect("\n"));
				}
				
				// Development builds also check that the UID index points back at this track.
				int uid = t.getUID();
				assert(uid > 0);
				//check the uid of this track again, it may have changed
				Track test = findByID(t.getSource(), t.getUID());
				if (!t.equals(test))
				{
					t.equals(test);
					logger.println("account uid error");
				}
				
				if (t.key() != t.getUID())
				{
					logger.println("account uid error 2");
				}
			}
			
			// Item counters go up here; removeTrack lowers them through decrementTracker.
			t.artistItem.incrementCounter(t);
			t.albumItem.incrementCounter(t);
			t.genreItem.incrementCounter(t);
			t.albumArtistItem.incrementCounter(t);
			ITunesMediaKind k = t.getITunesMediaKind();
			if (k != null)
			{
				k.incrementCount(t.sourceID);
			}				
		}
		
	}

	public void ITunesMediaKindChanged(Track track, ITunesMediaKind old, ITunesMediaKind n)
	{
		// Counts move between kinds only for accounted tracks; unaccounted ones are counted when
		// account runs.
		if (track.getFlag(kAccountedFor))
		{
			if (old != null)
			{
				old.decrementCount(track.sourceID);
			}
			if (n != null)
			{
				n.incrementCount(track.sourceID);
			}
		}		
	}
	
	
	/** Update Tags of curTrack with the meta data of newTrack.
	 * @param newTrack
	 * @param curTrack
	 */
	public void updateTags(Track newTrack, Track curTrack)
	{
		// Uses every element known to TrackElementManager.
		updateTags(newTrack, curTrack, TrackElementManager.getList());
	}
	
	public void updateTags(Track newTrack, Track curTrack, Collection<TrackElement> elems)
	{		
		String out = "";
		
		boolean changed = false;
		
		// kRemoveFromITunes is cleared even when no tag differs, which keeps the track out of
		// removeMissingTracks.
		setFlag(curTrack, kRemoveFromITunes,false);
		for (TrackElement t : elems)
		{
			if (metaEqual(newTrack,curTrack,t)) 
			{
				continue;
			}			
			
			// Only elements written to XML are copied.
			if (t.inXML) 
			{
				if (t==TrackElement.kUID)
				{
					continue; //never update the UID
				}
				Comparable<?> val = newTrack.getMetaObject(t);
				// A missing value clears the element, except for CRC, persistent ID, composer and
				// media kind, which keep their current values.
				if (val == null)
				{
					//not existing meta data should not clear
					//these meta fields
					if (t==TrackElement.kCRC
							|| t == TrackElement.kPersistentID
							|| t == TrackElement.kComposer
							|| t == TrackElement.kITunesMediaKind)
					{
						continue;							
					}
					else if (supersync_dev_only)
					{
						System.err.println("Clearing meta: "+t+" from "+ curTrack.getMeta(t)+" track "+curTrack);
					}
				}
				if (t == TrackElement.kITunesMediaKind && supersync_dev_only)
				{
					out += val +" != "+curTrack.getMetaObject(t)+" for "+t+",";
				}
				curTrack.setMeta(t, val);
				changed = true;
			}
		}
		
		// Changed tags can change similarity, so the links are evaluated again and the track is
		// queued as tag-modified.
		if (changed)
		{
			recheckSimilar(curTrack);
			_modified(curTrack,true);
		}
	}
	
	private String debugTracks(Track t1, Track t2)
	{
		return "";
	}


	public void recheckSimilar(Track curTrack)
	{		
		// Works on a copy of the links, so setSimilar may change or remove links during the loop.
		List<SimilarTrack> u = curTrack.getSimilarTrackListCopy();
		if (u != null) 
		synchronized(u)
		{
			for (SimilarTrack st : u)
			{
				Track otherTrack = st.otherTrack(curTrack);
				checkForSimilarity(curTrack,otherTrack);
			}
		}
	}
	
	public static boolean check(Track t)
	{		
		return TrackManager.getInstance().checkTrack(t);
	}

	
	public boolean checkTrack(Track t)
	{
		return true;
	}
	
	/**
	 * Marks the track as modified, with kModifiedTags too when tags changed, queues it and
	 * schedules a flush; needFlush takes modListLock again, which is reentrant.
	 */
	private void _modified(Track t, boolean tags)
	{
		synchronized(modListLock)
		{
			if (tags)
			{
				t.setFlag(kModifiedTags,true);
			}
			
			if (t.getFlag(TrackFlag.kModifiedFlags) == false)
			{
				t.setFlag(TrackFlag.kModifiedFlags, true);
			}
			
			modifiedList.add(t);
			needFlush();
		}
	}
	
	private void _added(Track t)
	{
		synchronized(modListLock)
		{
			// A track already flagged kAdded is not queued twice; the repeat is logged.
			if (t.getFlag(kAdded) == false)
			{
				t.setFlag(kAdded, true);				
				addList.add(t);
			}
			else
			{
				logger.println("dup _added");
			}
			
		}		
		needFlush();	
	}
	
	private void _deleted(Track t)
	{
		// The CRC manager and the source are told only about tracks whose file is being deleted.
		crcManager.trackDeleted(t);
		Source source = t.source();
		if (source != null)
		{
			source.setNeedSave(true);
		}
	}
	
	private void _removed(Track t)
	{
		synchronized(modListLock)
		{
			// Like _added, each track is queued for removal at most once.
			if (t.getFlag(kRemoved) == false)
			{
				t.setFlag(kRemoved, true);				
				removeList.add(t);
			}
			else
			{
				logger.println("dup _deleted");
			}		
		}		
		needFlush();	
	}
	
	private void needFlush()
	{
		// While sources open or close, no flusher is started; blockFlush and sourceOpened deal
		// with pending changes afterwards.
		if (SourceManager.sourcesOpeningOrClosing())
		{
			return;
		}
		
		boolean schedule = false;
		
		synchronized(modListLock)
		{
			// At most one flusher runs at a time: none is scheduled while one exists or one is
			// already pending.
			if (flusher == null && !needFlush)
			{
				schedule = true;
				needFlush = true;
			}
		}
		
		if (schedule)
		{
			flusher = new Thread("Track Manager Flusher")
			{
				@Override
				public void run()
				{
					try
					{
						do
						{
							// Sleeps at least 250 ms and keeps waiting while sources open or
							// close, so a burst of changes turns into one notification.
							Thread.sleep(250);
						}
						while(SourceManager.sourcesOpeningOrClosing());
						
						//outer loop is like a time delay
						//give multiple sources a chance to change tracks before
						//updates are sent out (which can be heavy weight operations)
						
						
						notifyTracksChanged();
							
						if (debugLog !=null)
						{
							debugLog.flush();
						}
						
					}
					catch( Throwable th)					
					{
						DebugLog.report(th, "Error with track manager");
					}
					finally
					{
						synchronized(modListLock)
						{
							flusher = null;
						}
					}
				}
			};
			
			flusher.start();
		}
	}
	
	
	/**
	 * Adds a track and accounts for it; returns false when ok2Add rejects it.
	 * @param t
	 */
	public boolean addTrack(Track t)
	{
		// Any reason from ok2Add rejects the track and leaves it untouched.
		if (ok2Add(t).length() != 0)
		{
			return false;
		}
		
		int src = t.getSource();		
		Source source = Source.getSource(src);
		
		t.setFlag(kModifiedFlags, false);
		
		if (Source.mayBeCompilation(t))
		{
			t.setCompilation(true);
		}
		
		//queue the CRC computation
		if (t.hasCRC()==false && source.supportsCRC())
		{
			crcManager.addTrack(t);
		}
		
		// Indexes come before accounting, because indexChanged ignores unaccounted tracks and the
		// index must hold the values the track has now.
		setIndexes(t); //must get called first.
			
		synchronized(tracks[src])
		{
			tracks[src].add(t);
		}
		
		// Flags set above, before this point, are counted here by the replay in account.
		account(t);
		
		if (source != null)
		{
			source.setNeedSave(true);
			if (source.hasKnownFilePaths())
			{
				String filep  = t.getAbsoluteFilePath();
				if (filep.length() > 0)
				{
					MediaDirectory d = source.getDirectoryPath(t);					
					if (d != null)
					{
						String music = d.getDirectoryPath();
						// The path is made relative to the media directory: a path of
						// 'dir/a/b.mp3' under 'dir/' becomes 'a/b.mp3'; a path outside the
						// directory is flagged kOutsideLibrary and kept as it is.
						if (filep.startsWith(music))
						{
							filep = filep.substring(music.length());
						}
						else
						{
							setFlag(t, kOutsideLibrary, true);
						}
						
						String fixed = Source.validName(filep,true);
						
						// A path that validName would change is flagged as incompatible.
						if (fixed.equals(filep)==false)
						{
							if (Globals.getInstance().moreClient())
								logger.println("Incompatible file path: \n "+fixed+"\n "+filep);
								
							setFlag(t,TrackFlag.kIncompatibleFilePath, true);
						}
					}
				}				
			}
			
			if (source instanceof ITunesSource)
			{
				setFlag(t, kNotInITunes, t.hasPersistentID() == false);
			}
		}
		
		t.getKind().incrementLibraryCount();
		
		// Flag changes during adding are not reported as modifications; the track goes out as
		// added instead.
		t.setFlag(kModifiedFlags,false);
									
			_added(t);	
			
		return true;
	}

	/** Copy a list and removes all items from the list.
	 * 
	 * @param l
	 * @return
	 */
	private Track[] getList(HashSet<Track> l)
	{
		// Drains the set into an array; callers hold modListLock.
		Track[] t = new Track[l.size()];
		l.toArray(t);
		l.clear();
		return t;
	}

	/**
	 * Get a copy of all track listeners.
	 * @return
	 */
	private TrackListener[] trackListeners()
	{
		// Returns a copy, so listeners can register or unregister during a callback.
		TrackListener[] out;
		synchronized(trackListeners)
		{
			out = new TrackListener[trackListeners.size()];
			trackListeners.toArray(out);
		}
		return out;
	}
	
	
	/**
	 * Get the modified and added tracks, update the table and 
	 *  tabs before notifying listeners.
	 */
	private void notifyTracksChanged()
	{
		Track[] removed = null;
		Track[] modified = null;
		Track[] added = null;
		HashSet<Track> set = new HashSet<Track>();
		
		synchronized(modListLock)
		{
			// Cleared first, so a change made while this runs schedules another flush.
			needFlush = false;
			
			if (hasFilesToFlush() == false)
			{
				return;
			}
			
			set.addAll(addList);
			set.addAll(modifiedList);
		}
		
		// Rechecks run outside the lock, since they may set flags and queue more modified tracks.
		for (Track t : set)
		{
			recheckFlags(t);
		}
		
		set.clear();
		
		// While sources open or close, the queues stay full for a later flush.
		if (SourceManager.sourcesOpeningOrClosing())
		{
			return; //don't flush if source is opening.
		}
		
		synchronized(modListLock)
		{
			added = getList(addList);
			
			for (Track t : added)
			{
				// An added track that was also modified is dropped from the modified list, so
				// listeners see it once, as added.
				if (t.getFlag(kModifiedFlags))
				{
					modifiedList.remove(t);
					t.setFlag(kModifiedFlags, false);
				}
				t.getFlag(kRemoved);
			}
			removed = getList(removeList);
			modified = getList(modifiedList);
		}

		
		// The arrays are fresh, so listeners may keep them.
		for (TrackListener tl : trackListeners())
		{
			tl.tracksChanged(added, removed, modified);
		}
		
		//flags are cleared after listeners are notified.
		
		for (Track t : added)
		{
			t.setFlag(TrackFlag.kAdded, false);
		}
		
		for (Track t : modified)
		{
			t.setFlag(TrackFlag.kModifiedFlags, false);
		}
	}
	
	
	public boolean hasFilesToFlush()
	{
		// Reads the three queues without modListLock.
		if (this.addList.size() > 0 || removeList.size() > 0 || modifiedList.size() > 0)
		{
			return true;
		}
		return false;
	}

	public int getNewFileCount()
	{
		return addList.size();
	}
	
	
	public final synchronized Track[] getNewTracksCopy()
	{
		Track[] t = null;		
		synchronized(addList)
		{
			t = new Track[addList.size()];
			addList.toArray(t);
		}
		
		return t;
	}
	
	
	public String takeNewUpload(Track newTrack)
	{
		// An exact match from the same source rejects the upload, and when both files exist the
		// uploaded file is deleted.
		Track dup = findFirstExactMatch(newTrack);
		
		if (dup != null)
		{
			File existFile = dup.getFileExists();
			File newFile = newTrack.getFileExists();
			
			if (existFile != null && newFile != null)
			{
				TransferLog.instance.logTransfer(newTrack, "Upload error:\n\n dup track: "+dup.inspect(","));
				newFile.delete();
				return "accept upload failed: duplicate file or track";
			}
			System.err.println("File missing here...");
			TransferLog.instance.logTransfer(newTrack, "Upload error:\n\n dup track: "+dup.inspect(","));
			return "accept upload failed: duplicate track";										
		}
		
		
		TransferLog.instance.logTransfer(newTrack, "Received upload");
		
		// Returns an empty string on success.
		String err = ok2Add(newTrack);							
		if (err.length() > 0)
		{					
			return "accept upload failed: unable to accept new track: "+err;					
		}
		
		// The flag is set before adding, so account counts it.
		setFlag(newTrack, kNewUpload, true);
		
		addTrack(newTrack);
		
		return "";
	}
	
	
	
	/**
	 * newTrack could be null 
	 */
	public String fileCopiedOk(Track td, Track newTrack, int filesRemain)
	{
		// Copy went well.. 		
		if (td != null)
		{
			// The source track of the copy loses all copy-status flags, kCopySuccess included, and
			// kCorruptFile.
			setFlag(td, kCopyInProgress, false);				
			setFlag(td, kCopySkipped, false);
			setFlag(td, kCopyError, false);
			setFlag(td, kCorruptFile, false);
			setFlag(td, kCopySuccess, false);
		}

		// A null newTrack returns an empty string once td's flags are reset. Otherwise ok2Add may
		// reject the copy, and an exact match whose files both exist deletes the copy when it is a
		// file duplicate; a same-source possible duplicate is only logged.
		if (newTrack != null)
		{
			newTrack.getFlag(kFileDuplicate);
			String out = ok2Add(newTrack);
			if (out.length() > 0)
			{	
				return out;
			}

			//delete the copy if it duplicates an existing track
			Track firstDup = findFirstExactMatch(newTrack);
			
			if (firstDup != null)
			{
				File f =firstDup.getFileExists();
				File nf = newTrack.getFileExists();

				if (f != null && nf != null)
				{	
					String msg = compareTracks(firstDup, newTrack, "\n");					
					TrackFlag sim = findSimilarity(firstDup, newTrack);
					boolean del = false;
					
					if (sim == kFileDuplicate)
					{
						logger.println("Copied file duplicate: "+msg);
						del = true;
					}
					else if (sim == kPossibleDuplicateSameSource)
					{
						logger.println("Warning: copied similar track: "+msg);
					}
					
					if (del)
					{
						logger.println("Deleting newly copied track: "+newTrack);
						nf.delete();
						return "Copied file duplicate";
					}

				}
			}
			
			addTrack(newTrack);	
			
			// The new copy is linked to its source track right after adding.
			if (td != null) checkForSimilarity(td,newTrack); //set sync flags if appropriate			
			newTrack.getFlag(kFileDuplicate);
		}

		return "";
	}



	public int getSyncCount(int src)
	{
		return getFlagCount(src, TrackFlag.kSynchronized);
	}

	public String inspect(String sep)
	{
		String out = "TrackManager:";
		out += "Local Tracks: "+getSourceCount(0);
		
		if (getSourceCount(1) > 0)
		{
			out += " Remote Tracks: "+getSourceCount(1);
		}
		
		out+= sep;
		
		out += sep;
		out += "sync'd:"+getSyncCount(0)+", "+getSyncCount(1);
		out += sep;
		out += "kbytes:"+bytes[0]/1024+", "+bytes[1]/1024;
		out += sep;
		out += "artists:"+artists.size();
		out += sep;
		out += "albums:"+albums.size();
		out += sep;
		out += "genres:"+genres.size();
		out += sep;
		out += "crcManager: "+crcManager.toString(); 
		
		// Counts left for a source that is no longer open are reported.
		if (Source.getLocal() == null && srcCounts[0] > 0)
		{
			out += sep;
			out += "local srcCounts failure!";			
		}
		
		if (Source.getRemote() == null && srcCounts[1] > 0)
		{
			out += sep;
			out += "remote srcCounts failure!";			
		}
		
		for (MediaKind k : MediaKind.getAllMediaKinds())
		{
			if (k.getLibraryCount() > 0 || k.isRingtone())
			{
				out += sep;				
				out+= k+" count="+k.getLibraryCount(); 
			}
		}
		
		out += sep;
		out += "cloud matched count:"+this.getFlagCount(TrackFlag.kMatched);
		return out;
	}


	/** Describe a non-zero value.
	 * 
	 * @return An empty string if v is 0, else the tag and the value.
	 */
	private String assertZero(long v, String tag)
	{
		// Returns an empty string for 0, else the tag and value followed by "; ", so results can
		// be joined.
		if (v == 0)
		{
			return "";
		}
		else
		{
			return tag+" is "+v+"; ";
		}
	}
	
	
	
	/** Verify that the source has 0 of all flags set and totals.
	 * 
	 * @return A string containing any errors that were encountered. If its blank, then everything is good.
	 */
	public String assertFlagsZero(int src)
	{		
		// Called after every track of src is removed. Nonzero counters are reported while flag
		// counts, media kind counts, the track set and the indexes of src are reset; srcCounts and
		// bytes are reported but not reset. The result is empty when all is zero.
		String out = "";
		
		int check = getSourceCount(src);
		
		out += assertZero(check,"check");
		
		for (TrackFlag f : TrackFlag.values())
		{		
			out += assertZero(flagCounts[src][f.ordinal()],"Flag="+f.toString());			
			flagCounts[src][f.ordinal()] = 0;
		}
		
		out += assertZero(bytes[src],"bytes");
		out += assertZero(srcCounts[src],"srcCounts");
		
		int badSimTracks = 0;
		
		// Links from tracks of the other source into src should be gone; the first four such links
		// are logged.
		int other = Source.otherSource(src);
		
		for (Track ot : this.getTracks(other))
		{		
			if (ot.hasSimilarTracks())
			{
				SimilarTrack[] simTracks = ot.getSimilarTracks();
				for (int y=0; y < simTracks.length; y++)
				{
					if (simTracks[y].hasTrackWithSource(src))
					{
						badSimTracks++;
						if (badSimTracks < 5)
						{
							logger.error("track "+ot+" had similar track still set: "+simTracks[y]);
						}
					}
				}
			}
		}
		
		out += assertZero(badSimTracks,"badSimTracks");		
		out += assertZero(getTracks(src).size(),"tracks[src].size");
		out += assertZero(getFlagCount(other, kSynchronized),"getFlagCount(other, TrackFlag.kSynchronized)");
		
		for (ITunesMediaKind k : ITunesMediaKind.values())
		{
			out += assertZero(k.getCount(src),"mk:"+k.getName());
			k.clear(src);
		}
		
		synchronized(tracks[src])
		{
			tracks[src].clear();
		}
		
		synchronized(mapLock)
		{
			for (Map.Entry<TrackElement, HashMap<?, Track>> e : indexes[src].entrySet())
			{			
				out += assertZero(e.getValue().size(), "index: "+e.getKey());
				e.getValue().clear();
			}
		}
		
		if (supersync_dev_only && out.length() > 0)
		{
			String msg = "Error in assertFlagsZero:src="+Source.sourceName(src)+" "+out+" please send a report.";
			msg += "\nInspect:"+inspect(",");
			DebugLog.report(out);
			logger.error(inspect("\n"));
			Exception e = new Exception(msg);
		}
		
		return out;
	}

	/**
	 * Lists flags with a nonzero total: the source 0 count, then the source 1 count when above 0.
	 */
	public String inspectFlags(final String br)
	{
		String out = "TrackManager Flags:"+br;
		
		for (TrackFlag f : TrackFlag.values())
		{
			if (getFlagCount(f) > 0)
			{
				out += " "+f.ordinal()+". "+f+" "+this.flagCounts[0][f.ordinal()];
				if (this.flagCounts[1][f.ordinal()] > 0)
				{
					out+= ", "+this.flagCounts[1][f.ordinal()];
				}
				out += br;
			}
		}
		return out;
	}

	
	public Hashtable<?,?> getArtistTable()
	{
		return artists;
	}

	
	public Hashtable<?,?> getAlbumTable()
	{
		return albums;
	}

	
	public Hashtable<?,?> getGenreTable()
	{
		return genres;
	}

	private void recheckFlags(Track curTrack)
	{
		checkTagsForMatch(curTrack);
	}

	/**
	 * Copies each enabled element in one direction, to local when updateLocal holds, otherwise to
	 * remote when updateRemote holds. The link between the two tracks is then removed, and each
	 * accounted track is queued as tag-modified so the next flush rechecks and may relink them.
	 */
	public void tracksUpdated(TrackUpdateRecord tr)
	{
		logger.println("Updated track... "+tr.toString());
		
		TrackElement[] meta = tr.getUpdateList();
		
		for (int x = 0; x < meta.length; x++)
		{
			if (!tr.getEnabled(x))
				continue;
			if (tr.updateLocal())
			{
				tr.local.setMeta(meta[x], tr.remote.getMeta(meta[x]));			
			}
			else if (tr.updateRemote())
			{
				tr.remote.setMeta(meta[x], tr.local.getMeta(meta[x]));
			}
		}
		
		boolean localAccounted = tr.local.getFlag(kAccountedFor);
		boolean remoteAccounted = tr.remote.getFlag(kAccountedFor);
		boolean bothAccounted = localAccounted && remoteAccounted; 
		
		Track curTrack = tr.local;
		
		//remove their correlation to each other but
		//update both tracks artist & album correlation.
		SimilarTrack[] st = curTrack.getSimilarTracks(); 
		
		for (int x = 0; x < st.length; x++)
		{
			if (st[x].contains(tr.remote))
			{
				st[x].uninstall();
			}
		}
		
		if (localAccounted)
		{
			_modified(tr.local,true);
		}
		
		if (remoteAccounted)
		{
			this._modified(tr.remote,true);
		}					
	}

	

	/** Check the CRC to see if they match 
	 * 
	 * @param track1
	 * @param track2
	 * @return
	 */
	public static boolean crcMatch(Track track1, Track track2)
	{
		// False unless both tracks have a checksum.
		if (track1.hasCRC() && track2.hasCRC())
		{
			return track1.getCRCValue() == track2.getCRCValue();
		}
		return false;
	}

	/**
	 * Linear scan; null when no item has that uniqueID.
	 */
	public TrackItem findTrackItemByID(TrackItem[] a, int uid)
	{
		for (int x =0; x < a.length; x++)
		{
			if (a[x].uniqueID == uid)
			{
				return a[x];
			}
		}
		return null;
	}

	public Artist findArtistByID(int uid)
	{
		// Built from the sorted array, which leaves out items with a total of 0.
		return (Artist) findTrackItemByID(getArtists(false),uid);
	}

	public Album findAlbumByID(int uid)
	{
		return (Album) findTrackItemByID(getAlbums(false),uid);
	}

	public Genre findGenreByID(int uid)
	{
		return (Genre) findTrackItemByID(getGenres(false),uid);
	}
	
	
	public synchronized ArrayList<Track> search(int sourceID, SearchFilter searchFilter)
	{
		// Iterates the live set under the instance monitor, not the set's own lock.
		ArrayList<Track> list = new ArrayList<Track>();
		Collection<Track> sourceList = tracks[sourceID];
		for (Track t : sourceList)
		{
			if (searchFilter.find(t))
			{
				list.add(t);
			}
		}
		return list;
	}


	/**
	 * Waits for any flush first, then checks that all counters of the closed source are zero.
	 */
	@Override
	public void sourceClosed(Source s)
	{
		/**
		 * Accounting may be flushing
		 */
		blockFlush();
		assertFlagsZero(s.srcID);
	}

	
	public synchronized HashSet<Comparable<?>> getURLs(int src)
	{
		HashSet<Comparable<?>> s = new HashSet<Comparable<?>>();
		
		// Uses a snapshot, so URLs of tracks changed meanwhile may be stale.
		for (Track t : getTracks(src))
		{
			s.add(t.getURL());
		}
		
		return s;
	}


	public String metaUpdateText(Track track)
	{
		// Builds a short label for a metadata mismatch: "L-", "R-", both, or "?-" when the
		// direction is unknown, then the number of updates and a colon, then the record's status
		// line; "L-3:..." means three updates to the local track. Without a mismatch it returns
		// "".
		if (track == null) return "";
		
		if (track.getFlag(kMetaDataMismatch))
		{
			Track t2 = track.getFirstMetaMismatchedTrack();
			
			if (t2 != null)
			{
				TrackUpdateRecord ur = TrackManager.getInstance().createUpdateList(track, t2);
					
				if (ur != null && ur.getUpdateCount() > 0)
				{
					String out = "";
					
					if (!ur.stateIndeterminate())
					{
						if (ur.updateLocal())
						{
							out += "L-";
						}
						if (ur.updateRemote())
						{
							out += "R-";
						}
					}
					else
					{
						out += "?-";
					}
					
					out += ur.getUpdateCount()+":";
					
					out += ur.statusLine2();
					return out;
				}
			}
		}
		
		return "";
	}

	public void writeTracks(int i, Collection<TrackElement> list, ObjectOutputStream stream) throws IOException
	{
		HashSet<Track> s = new HashSet<Track>();
		
		// Tracks marked for removal or not found are left out of the stream.
		synchronized(tracks[i])
		{
			for (Track t : tracks[i])
			{
				if (t.getFlag(kMarkForRemoval) == false && t.getFlag(kNotFound) == false)
				{
					s.add(t);
				}
			}
		}
		
		writeTracks(s,list, stream);
	}
	/**
	 * Writes the count as an int, then each track with the given elements; readTracks reads the
	 * same layout.
	 */
	public void writeTracks(Collection<Track> tracks, Collection<TrackElement> list, ObjectOutputStream stream) throws IOException
	{
		stream.writeInt(tracks.size());
		
		for (Track t : tracks)
		{
			t.writeSelf(stream,list);
		}
		
		stream.flush();		
	}
	
	public ArrayList<Track> readTracks(int src, ObjectInputStream ois, ProgressTaskThread d) throws IOException, InterruptedException
	{
		// Reads the count, then that many tracks; the source is set before readSelf, and the
		// tracks are not added to the manager.
		int len = ois.readInt();
		System.err.println("Reading "+len+" tracks");
		ArrayList<Track> tracks = new ArrayList<Track>(len);
		
		for (int x =0; x < len; x++)
		{
			Track t = new Track();
			t.setSource(src);
			t.readSelf(ois);
			t.setRequired();
			tracks.add(t);
			if (d != null && d.needUpdate())
			{
				d.setTask(null, t.toString());
			}
		}
		return tracks;
	}
	
	public void recheckSimilarity()
	{
		// Only tracks of source 0 are walked; links are shared by both ends, so links to source 1
		// are covered.
		for (Track t : getTracks(0))
		{
			this.recheckSimilar(t);
		}
	}
	
	/**
	 * 
	 * @return All tracks from with local and remote
	 */
	public ArrayList<Track> getAllTracks()
	{
		// Source 0 tracks come first, then source 1.
		ArrayList<Track> l = new ArrayList<Track>(getCount());
		
		for (int x = 0; x < 2; x++)
		{
			l.addAll(getTracks(x));
		}
		return l;
	}

	public ArrayList<TrackFilter> getItems(TTableID tableKind, boolean filter)
	{
		// Filter trees and track tables return empty lists; any other kind not listed is reported
		// and returns null.
		switch(tableKind)
		{
			case kAlbumTable:
				return getTrackItems(albums, filter);
			case kGenreTable:
				return getTrackItems(genres, filter);
			case kArtistTable:
				return getTrackItems(artists, filter);
			case kFilterTree:
				System.err.println("TODO: Fix getItems in tm");
				return new ArrayList<TrackFilter>();
			case kTrackTable:
				assert(false);
				return new ArrayList<TrackFilter>();
			default:
				break;
		}
		DebugLog.report("switch def error gfi");
		return null;
	}


	/** Remove the tracks and mark them for deletion.
	 * 
	 * @param tracks
	 */
	public void removeFromITunes(ArrayList<Track> tracks)
	{
		// Tracks are marked for removal, so their files go to _deleted.
		removeTracks(tracks,true);
	}

	private int _uniqueITunesID(int srcId)
	{
		// Counts up from maxITunesID + 1 and returns the first ID with no track; each ID found
		// taken advances maxITunesID. The returned ID is not recorded, so until a track holding it
		// is indexed, another call returns it again.
		synchronized(mapLock)
		{
			while (true)
			{
				int x = maxITunesID[srcId] + 1;				
				if (findByITunesID(srcId,x) == null)
				{
					return x;
				}				
				maxITunesID[srcId] =x;
			}
		}
	}

	public void removeTrack(Track track, boolean deleteFile)
	{
		// The mark is set to deleteFile, so false also clears an earlier mark.
		setFlag(track, kMarkForRemoval, deleteFile);
		removeTrack(track);		
	}


	public Track findByFilePath(int sourceID, String fp)
	{		
		// An empty path returns null without a lookup.
		if (fp.length()==0) return null;
		Track t = findIndex(sourceID, kFilePath, fp);
		return t;
	}

	public Track findByFile(int sourceID, File f)
	{
		if (f != null)
		{
			// The index is keyed by the path string, so the absolute path must match the stored
			// one exactly.
			return findByFilePath(sourceID, f.getAbsolutePath());
		}
		return null;
	}

	public Track findByPersistentID(int sourceID, String pid)
	{
		return findIndex(sourceID,kPersistentID,pid);
	}
	
	
	public Track findByURL(int sourceID, Comparable<?> url)
	{
		// The index used is the source's URL key, so the source must be open.
		return findIndex(sourceID,Source.getSource(sourceID).getURLKey(),url);
	}
	
	public boolean hasCloudFiles(boolean includeRemote)
	{
		// Counts kMatched tracks of both sources, or only source 0.
		int c = includeRemote ? getFlagCount(TrackFlag.kMatched) : getFlagCount(0, TrackFlag.kMatched);

		if (c > 0)
		{
			return true;
		}
		return false;
	}

	public boolean getNotifyModifiedState()
	{
		return notifyModifiedState;
	}

	public void setNotifyModifiedState(boolean notifyModifiedState)
	{
		this.notifyModifiedState = notifyModifiedState;
	}


	public void markCloudFileForDownload(Track t)  throws Exception
	{
		// Throws when no iTunes source is open; otherwise the track is queued for the download
		// playlist.
		assert(t.onCloud());
		
		//get download playlist add to playlist.
		
		Playlist p = PlaylistManager.instance.getSuperSyncPlaylist(SSPlaylist.kDownloadPlaylist);
		ITunesSource s = Source.getITunesSource();
		
		if (s == null)
		{
			throw new Exception("Null track");
		}
		
		ITunesActionQueue.instance.addToPlaylist(t,p,null);
	}

	public int getITunesKindCount(ITunesMediaKind flag)
	{
		// A null kind counts 0.
		if (flag != null)
		{
			return flag.getTotal();
		}
		return 0;
	}

	public ArrayList<Track> getFilterTracks(TrackFilter filter, int src)
	{
		// Tests every track of the source under the set's lock.
		ArrayList<Track> list = new ArrayList<Track>();
		synchronized(tracks[src])
		{
			for (Track t : tracks[src])
			{
				if (filter.trackMatches(t))
				{
					list.add(t);
				}
			}
		}
		return list;
	}

	public int setFlags(Collection<Track> tracks, TrackFlag flagID, boolean newState)
	{
		// Returns how many tracks really changed.
		int anyChanges = 0;
		for (Track t : tracks)
		{
			if (this.setFlag(t, flagID, newState))
			{
				anyChanges++;
			}
		}
		
		return anyChanges;
	}

	public void trackChanged(Track track)
	{
		assert(track != null);
		_modified(track,true); //force a totals flush.
	}

	public Collection<Track> getRemoteTracks()
	{
		return getTracks(1);
	}
	
	public Collection<Track> getLocalTracks()
	{
		return getTracks(0);
	}

	public void setFlags(int srcID, TrackFlag f, boolean newState)
	{
		// Holds the set's lock while each flag is set.
		synchronized(tracks[srcID])
		{
			for (Track t : tracks[srcID])
			{
				setFlag(t, f, newState);
			}
		}
	}

	public Collection<Track> getFlagTracks(int srcID, TrackFlag f, Collection<Track> tr)
	{
		// A null collection is replaced with a new list, which is returned.
		if (tr == null)
		{
			tr = new ArrayList<Track>();
		}
		
		synchronized(tracks[srcID])
		{
			for (Track t : tracks[srcID])
			{
				if (t.getFlag(f))
				{
					tr.add(t);
				}
			}
		}
		
		return tr;
	}
	
	public ArrayList<Track> getFlagTracks(int srcID, TrackFlag f)
	{
		ArrayList<Track> l = new ArrayList<Track>();
		getFlagTracks(srcID,f,l);
		return l;
	}

	/**
	 * First half of a mark and sweep: every track of the source gets kRemoveFromITunes, and
	 * updateTags clears it on tracks whose tags are updated.
	 */
	public void flagForRemove(int srcID)
	{
		TrackManager.getInstance().setFlags(srcID, TrackFlag.kRemoveFromITunes, true);
	}

	/**
	 * Second half: each track still marked loses the mark; those whose kind has iTunes support are
	 * removed without deleting files.
	 */
	public void removeMissingTracks(int srcID)
	{
		HashSet<Track> set = new HashSet<Track>();
		TrackManager.getInstance().getFlagTracks(srcID, TrackFlag.kRemoveFromITunes,set);
		ArrayList<Track> tracks = new ArrayList<Track>();
		tracks.addAll(set);
		for (Track t : tracks)
		{
			t.setFlag(TrackFlag.kRemoveFromITunes, false);
			if (t.getKind().iTunesSupport() == false)
			{
				set.remove(t);
			}
		}
		
		
		if (set.size() > 0)
		{
			TrackManager.getInstance().removeTracks(set, false);
		}
	}
	
	public List<Track> getUnicodeTracks()
	{
		// Tracks whose absolute path holds non-ASCII characters, as NuUtils decides.
		ArrayList<Track> list = new ArrayList();
		for (Track t : getAllTracks())
		{
			if (NuUtils.hasUnicode(t.getAbsolutePath()))
			{
				list.add(t);
			}
		}
		return list;
	}

	public Track findPossibleTrack(int sourceID, Track st)
	{
		// Returns the last track of the given source among the similar set, in set order; null
		// when none.
		Track t = null;
		
		if (t == null)
		for (Track a : st.getSimilarSet())
		{
			if (a.sourceID == sourceID)
			{
				t = a;
			}
		}
		//--- last case look through similars
		return t;
	}

	
	private HashSet<Track> getPossibleMatchList(Track t)
	{
		// Union of the album's tracks, the artist's tracks, and tracks of the same size or CRC
		// from both sources.
		HashSet<Track> possibleMap = new HashSet<Track>();

		//find all tracks that match artist, album, size or CRC
		if (t.hasAlbum())
		{
			t.albumItem.addTracksTo(possibleMap);
		}

		if (t.hasArtistAlbum())
		{
			t.artistItem.addTracksTo(possibleMap);
		}

		if (t.hasArtist())
		{
			t.artistItem.addTracksTo(possibleMap);
		}

		if (t.getSize() > 0)
		{
			possibleMap.addAll(findBySize(t.getSize()));
		}

		if (t.hasCRC())
		{
			possibleMap.addAll(findByCRC(t.getCRC().longValue()));
		}

		return possibleMap;
	}
	
	public Collection<Track> getMatchingAlbumArtist(Track track)
	{				
		// Empty unless the track has an album. Otherwise only the artist's own tracks are scanned,
		// keeping those whose artist or album artist equals the track's artist or album artist.
		HashSet<Track>  set  = new HashSet<Track>();
		
		if (track.hasAlbum())
		{		
			Artist a = track.artistItem;
			Artist aa = track.albumArtistItem;
			
			for (Track t : track.artistItem.getTracks())
			{
				if ((a.equals(t.artistItem) 
						|| aa.equals(t.artistItem)
						|| a.equals(t.albumArtistItem)
						|| aa.equals(t.albumArtistItem)))
				{
					set.add(t);				
				}
			}		
			return set;
		}
		else
		{
			return set;
		}

	}


	public Track replaceTrack1(Track existingTrack, Track newTrack, File newFile) throws Exception
	{
		// The new file must have the track's size and the same extension as the existing track.
		// Its contents are copied over the existing file, and the existing track, which stays in
		// the manager, takes the new tags.
		assert(newTrack.getSize() == newFile.length());
		
		if (newTrack.getSize() != newFile.length())
		{
			throw new Exception("Unexpected file length");
		}
		
		if (newFile == null || !(newFile.exists() && newFile.length() != 0)) 
		{
			throw new Exception("valid file required");
		}
		
		File fileDest = existingTrack.getFile();
		
		if (fileDest == null)
				throw new Exception("Unknown file dest?");
		
		
		if (existingTrack.getExtension().equals(newTrack.getExtension()) == false)
		{
			throw new Exception("Incompatible file replace extensions");
		}
		
		fileDest.delete();
		
		FileShop.copy(newFile, fileDest);
		
		//Make sure all the meta data in the old tags match the new.
		TrackManager.getInstance().updateTags(newTrack, existingTrack);	
		
		return newTrack;
	}
	
	
	/** Replaces a track by adding a new track for the new file and removing the existing one.
	 * 
	 * @param existingTrack
	 * @param newTrack
	 * @param newFile
	 * @return Track that replaced the existingTrack
	 * @throws Exception
	 */
	public Track replaceTrack2(Track existingTrack, Track newTrack, File newFile) throws Exception
	{
		// The new track is added first, pointing at newFile; if that fails, nothing else has
		// changed. Playlists then move to it, the old track is removed with its file, newFile is
		// copied to the old location, and the new track keeps newFile.
		assert(newTrack.getSize() == newFile.length());
		
		if (newTrack.getSize() != newFile.length())
		{
			throw new Exception("Unexpected file length");
		}
		File fileDest = existingTrack.getFile();
		
		if (fileDest == null)
				throw new Exception("Unknown file dest?");
		
		
		newTrack.setFile(newFile);
		
		if (this.addTrack(newTrack) == false)
		{
			throw new Exception("Unable to add replacement track");
		}		
		
		PlaylistManager.instance.replaceTracks(existingTrack,newTrack);
		
		//remove the old track
		this.removeTrack(existingTrack,true);
		
		if (fileDest.exists())
		{
			DebugLog.report("Should already be deleted??");
			fileDest.delete();
		}
		
		FileShop.copy(newFile, fileDest);
		
		//set the file
		newTrack.setFile(newFile);
		
		return newTrack;
	}

	
	/**
	 * Diagnostic text listing each index value of the track and every track it maps to, made under
	 * mapLock.
	 */
	public String matchingIndexes(Track t, String sep)
	{
		String out = "";
		HashSet<Track> map = new HashSet<Track>();		
		synchronized(mapLock)
		{
			for (TrackElement e : this.getIndexKeys(t))
			{
				Comparable<?> c = t.getMetaObject(e);
				out += e+"="+c+sep;
				if (c != null)
				{
					if (e.isUnique)
					{
						Track tc = findIndex(t.sourceID, e, c);
						if (tc != null)
						{
							map.add(tc);
							out += "u: "+tc.inspectIndexes(",")+sep;
						}
					}
					else
					{
						for (Track tc : _getIndexTracks(t.sourceID, e, c))
						{ 
							out += "s: "+tc.inspectIndexes(",")+sep;
							map.add(tc);	
						}
					}
				}				
			}
			return out;
		}
	}
	
	public Track debugIndex(int src, TrackElement e, Comparable<?> key, Track target)
	{
		// Returns target when the unique index maps key to it; otherwise prints the entries
		// holding that key or that track and returns null.
		assert(e.isUnique);
		assert(e.isIndex);
		assert(target.isAccounted());
		if (e.isUnique && e.isIndex)
		{
			HashMap<?,Track> map = indexes[src].get(e);
			Track test = null;
			assert(map != null);
			synchronized(mapLock)
			{
				test = map.get(key);
				
				if (test == null || !test.equals(target))
				{
					boolean found = false;
					for (Map.Entry y : map.entrySet())
					{
						if (y.getKey().equals(key) || y.getValue().equals(target))
						{
							found = true;
							Track o = (Track) y.getValue();
							System.err.println(y.getKey());
							System.err.println(compareTracks(target,o,"\n"));
						}
					}
					
					return null;
				}
				
				return test;
			}
		}
		return null;
	}

	
	/**
	 * Iterate over a sub-set of all tracks to check their state.
	 * @param tracks2
	 */
	public void checkTracks(Collection<Track> tracks2)
	{
		// Calls checkTrack on each track; results are not gathered.
		for (Track t : tracks2)
		{
			checkTrack(t);
		}
	}




}
