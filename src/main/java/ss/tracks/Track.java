/*
 * Models one media track: typed fields hold common tags, a metaData map holds every other
 * TrackElement, and a 64-bit word holds TrackFlag bits. setMeta and getMetaObject are the central
 * routers: each element is either mapped to a typed field, turned into a flag, or kept in the map,
 * and once a track carries kAccountedFor, value changes are reported to TrackManager.instance.
 * Links to matching tracks in this or another source are kept as SimilarTrack pairs behind one
 * static lock shared by all tracks. Tracks move between processes or sources through
 * writeSelf/readSelf, byte arrays or Base64, and clone(int) re-homes a copy to another source.
 */
package ss.tracks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ss.crc.CRCTrackManager;
import ss.filters.TrackFilterManager;
import ss.filters.TrackTypeFilter;
import ss.itunes.ITunesXMLReader;
import ss.platform.Platform;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.Base64;
import ss.util.Util;
import ss.util.log.DebugLog;
import ss.util.log.Log;

public class Track implements Comparable<Track>, Cloneable, SuperSyncConstants
{
	public Album 		albumItem;
	public Artist 		artistItem;
	public Artist 		albumArtistItem;
	public Genre 		genreItem;
	
	/**
	 * Narrow tag fields. Setters guard them in different ways: setTrackCount and setPlayCount turn
	 * anything outside 0..Short.MAX_VALUE into 0, setRating clamps to 0..100, and setBitRate
	 * floors at 0. setTrack, setDiscNum and setDiscCount cast directly, so large inputs wrap.
	 */
	protected short 	bitrate			  = 0;
	protected short 	trackNumber 	  = 0;
	protected short 	trackCount  	  = 0;
	protected short 	discNumber		  = 0;
	protected short 	discCount		  = 0;
	protected short 	playcount	      = 0;
	protected byte		rating			  = 0;
	
	/**
	 * -1 means no iTunes ID; setITunesID also maps an input of 0 to -1, and getMetaObject reports
	 * both as null through toIntZeroNull.
	 */
	private int			itunesid 		  = -1;
	/**
	 * Packs two 4-bit counts: the low nibble is the iTunes artwork count and the high nibble is
	 * the artwork cache count. Each is capped at 15.
	 */
	private byte 		artworkCount	  = 0;

	/**
	 * 0 marks a local track and 1 a remote one (see isLocal/isRemote). The value is also passed to
	 * TrackManager when album, artist and genre items are created.
	 */
	public byte 		sourceID		  = -1;

	/**
	 * Holds every element without a dedicated field. getMetaObject consults it only after its
	 * switch has handled the typed cases.
	 */
	public HashMap<TrackElement, Object> metaData = new HashMap<TrackElement, Object>(4);
	/**
	 * Bit n mirrors the TrackFlag whose ordinal is n. For example, ordinal 5 uses mask 0x20.
	 */
	private long 	flagBits		  = 0;  // See TrackFlag

	/**
	 * Duration, treated as milliseconds: getSeconds divides by 1000.
	 */
	protected int 		time			  = 0;
	
	private MediaKind 		kind;
	/**
	 * Byte count of a running download. It is -1 when idle and reset to -1 once the count reaches
	 * getSize().
	 */
	private int 		downloadProgress  = -1;

	/**
	 * Next key to hand out. It starts at 1 and is only read and incremented while holding lock, so
	 * each constructed or cloned track gets a distinct key.
	 */
	static int 			suid			  = 1;

	/**
	 * Unique per-instance identity. It serves as kUID, as getUID, and as the final tie-breaker in
	 * compareTo.
	 */
	private Integer 	key;
	static Log 			log				  = Log.getLog("Track");

	/**
	 * Links to matching tracks; null means none. Reads and writes are meant to happen under
	 * similarListLock.
	 */
	private List<SimilarTrack> similarTracks = null;

	/**
	 * Returned instead of null when a track has no links. It is unmodifiable, so callers cannot
	 * add to it by mistake.
	 */
	static final List<SimilarTrack> emptySimilarTrackList = Collections
			.unmodifiableList(new ArrayList<SimilarTrack>(0));

	/**
	 * Scratch set used only by clearSimilarTracks while it holds similarListLock. It is emptied
	 * before that method leaves the lock.
	 */
	static HashSet<Track> tempSet = new HashSet<Track>();
	/**
	 * One static monitor for every track's link list. A thread holding it can therefore read other
	 * tracks' lists as well, which clearSimilarTracks relies on.
	 */
	static Object similarListLock = new Object();

	static Object lock = new Object();
	/**
	 * Value reported for kAlbumRating when the album rating is marked as computed.
	 */
	static final Integer zeroInt = new Integer(0);

	private final boolean fullCompare = false;

	/**
	 * Returns the first link involving t, scanning in list order, or null when there is no list or
	 * no link matches.
	 */
	public SimilarTrack findSimilarTrack(Track t)
	{
		synchronized (similarListLock)
		{
			if (similarTracks == null)
				return null;
			for (SimilarTrack st : similarTracks)
			{
				if (st.hasTrack(t))
					return st;
			}
		}
		return null;
	}
	
	SimilarTrack findSimilarTrack(Track t1, Track t2)
	{
		return findSimilarTrack(t1, t2, null);
	}
	
	/**
	 * Matches the pair in either order, so (a,b) finds a link stored as (b,a). A non-null flag
	 * must equal the link's primary flag exactly; secondary flags checked by hasFlag do not count
	 * here.
	 */
	public SimilarTrack findSimilarTrack(Track t1, Track t2, TrackFlag flag)
	{
		synchronized (similarListLock)
		{
			if (similarTracks == null)
				return null;
			for (int x = 0; x < similarTracks.size(); x++)
			{
				SimilarTrack st = similarTracks.get(x);
				if (flag != null)
				{
					if (st.flag != flag)
						continue;
				}
				if (st.track1().equals(t1) && st.track2().equals(t2))
				{
					return st;
				}
				if (st.track1().equals(t2) && st.track2().equals(t1))
				{
					return st;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the first link involving deleteTrack. Calling findSimilarTrack while holding
	 * similarListLock is fine because Java monitors are reentrant. Returns false when no link
	 * matched.
	 */
	private boolean clearSync(Track deleteTrack)
	{
		synchronized (similarListLock)
		{
			if (similarTracks != null)
			{
				SimilarTrack st = findSimilarTrack(deleteTrack);
				if (st != null)
				{
					boolean ok = similarTracks.remove(st);
					return ok;
				}
			}
		}

		return false;
	}

	public boolean hasSimilarTracks()
	{
		boolean result;
		synchronized (similarListLock)
		{
			result = similarTracks != null && similarTracks.size() > 0;
		}
		return result;
	}
	
	public SimilarTrack[] getSimilarTracks()
	{
		return getSimilarTracks(null);
	}

	/**
	 * Returns a fresh array, so callers can iterate without holding the lock. With a flag, a link
	 * qualifies when the flag is its primary flag or one reported by hasFlag. Returns an empty
	 * array when there are no links.
	 */
	public SimilarTrack[] getSimilarTracks(TrackFlag flag)
	{
		synchronized (similarListLock)
		{
			if (!hasSimilarTracks())
			{
				return (new SimilarTrack[0]);
			}

			SimilarTrack[] out;

			if (flag != null)
			{
				ArrayList<SimilarTrack> matches = new ArrayList<SimilarTrack>(2);
				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (st.flag == flag || st.hasFlag(flag))
						matches.add(st);
				}
				out = new SimilarTrack[matches.size()];
				matches.toArray(out);
			} else
			{
				out = new SimilarTrack[similarTracks.size()];
				similarTracks.toArray(out);
			}

			return out;
		}
	}

	/**
	 * Returns the live list, not a copy, so later changes show through it. Use
	 * getSimilarTrackListCopy for a snapshot.
	 */
	public List<SimilarTrack> getSimilarTrackList()
	{
		synchronized (similarListLock)
		{
			List<SimilarTrack> list = similarTracks != null ? similarTracks : emptySimilarTrackList;
			return list;
		}
	}

	/**
	 * Snapshot of the links taken under the lock. When there is no list, the shared unmodifiable
	 * empty list comes back instead.
	 */
	public List<SimilarTrack> getSimilarTrackListCopy()
	{
		synchronized (similarListLock)
		{
			if (similarTracks == null)
				return emptySimilarTrackList;
			synchronized (similarListLock)
			{
				List<SimilarTrack> copy = new ArrayList<SimilarTrack>();
				copy.addAll(similarTracks);
				return copy;
			}
		}
	}

	/**
	 * Stores the caller's list object itself. Later changes the caller makes to that list affect
	 * this track.
	 */
	public void setSimilarTrackList(List<SimilarTrack> l)
	{
		synchronized (similarListLock)
		{
			similarTracks = l;
		}
	}

	/**
	 * Collects both ends of every link, drops this track, and lets the set collapse tracks reached
	 * by several links into one entry.
	 */
	public HashSet<Track> getSimilarSet()
	{
		HashSet<Track> set = new HashSet<Track>();

		for (SimilarTrack s : getSimilarTracks())
		{
			set.add(s.track1());
			set.add(s.track2());
		}

		set.remove(this);
		return set;
	}

	/**
	 * Slot 0 is always this track, followed by the other end of each link in order. For example,
	 * two links to a and b give [this, a, b].
	 */
	public Track[] getAllSimilarTracks()
	{
		SimilarTrack[] st = getSimilarTracks();
		Track[] out = new Track[st.length + 1];
		out[0] = this;
		for (int x = 0; x < st.length; x++)
		{
			if (st[x].track1().equals(this))
				out[x + 1] = st[x].track2();
			else
				out[x + 1] = st[x].track1();
		}

		return out;
	}
		
	/**
	 * Uninstalls every link of this track, then recomputes the duplicate and sync flags of this
	 * track and of every former partner, so their flags describe only the links they still have.
	 * Everything runs under the shared lock because tempSet and other tracks' lists are touched.
	 */
	public void clearSimilarTracks()
	{		
		synchronized (similarListLock)
		{
			tempSet.add(this);

			for (SimilarTrack st : getSimilarTracks())
			{
				// Each link returned for this track is expected to include it as one of its ends.
				assert st.contains(this);
				st.uninstall();

				Track t = st.otherTrack(this);
				tempSet.add(t);
			}

			// For each affected track, rebuilds five booleans from its remaining links. A flag
			// that no remaining link carries ends up cleared.
			for (Track t : tempSet)
			{
				boolean hasSync = false;
				boolean hasPossibleSame = false;
				boolean hasFileDup = false;
				boolean hasPossibleDiff = false;
				boolean hasFormatDup = false;

				for (SimilarTrack st : t.getSimilarTracks())
				{
					switch (st.flag)
					{
						case kFileDuplicate:
							hasFileDup = true;
							break;
						case kPossibleDuplicateSameSource:
							hasPossibleSame = true;
							break;
						case kPossibleDuplicateDifferentSource:
							hasPossibleDiff = true;
							break;
						case kSynchronized:
							hasSync = true;
							break;
						case kFormatDuplicate:
							hasFormatDup = true;
							break;
						default:
							assert false;
					}
				}
				t.setFlag(TrackFlag.kFileDuplicate, hasFileDup);
				t.setFlag(TrackFlag.kFormatDuplicate, hasFormatDup);
				t.setFlag(TrackFlag.kPossibleDuplicateDifferentSource, hasPossibleDiff);
				t.setFlag(TrackFlag.kPossibleDuplicateSameSource, hasPossibleSame);
				t.setFlag(TrackFlag.kSynchronized, hasSync);
			}

			// Drops the list and empties the scratch set so the next call starts from nothing.
			similarTracks = null;
			tempSet.clear();
		}
		if (similarTracks != null)
		{
			similarTracks.clear();
		}
	}

	/**
	 * Removes the first link that involves t. Returns false when there is none, and logs when the
	 * list did not contain the found link.
	 */
	public boolean removeSimilar(Track t)
	{
		SimilarTrack st = findSimilarTrack(t);
		if (st != null)
		{
			boolean ok = similarTracks.remove(st);
			if (!ok)
			{
				DebugLog.println("removeSimilar did not");
			}

			return ok;
		}
		return false;
	}

	/**
	 * Only the link's primary flag is compared, unlike getSimilarTracks(flag), which also accepts
	 * secondary flags.
	 */
	public boolean hasSimilarFlag(TrackFlag f)
	{
		if (similarTracks != null)
			for (int x = 0; x < similarTracks.size(); x++)
			{
				SimilarTrack st = similarTracks.get(x);
				if (st.flag == f)
					return true;
			}
		else
			return false;

		return false;
	}

	/**
	 * True only when the map holds the exact string "true" for k. A missing key or any other
	 * string gives false.
	 */
	public boolean isSet(HashMap<?, ?> map, String k)
	{
		String r = (String) map.get(k);
		if (r != null)
			return "true".equals(r);
		return false;
	}

	public boolean debugTrack()
	{
		return false;
	}

	/**
	 * Returns the live map, so edits through it bypass setMeta's routing and change notifications.
	 * A null map yields a new empty map.
	 */
	public HashMap<TrackElement, Object> extractMetaData()
	{
		if (metaData == null)
			return new HashMap<TrackElement, Object>(0);
		return metaData;
	}

	public void setComment(String s)
	{
		setMeta(TrackElement.kComments, s);
	}

	public String getComment()
	{
		return getMeta(TrackElement.kComments);
	}

	public void setComposer(String s)
	{
		setMeta(TrackElement.kComposer, s);
	}

	/**
	 * A CRC of 0 is treated as no CRC, because getCRCValue returns 0 when none is stored.
	 */
	public boolean hasCRC()
	{
		if (getCRCValue() != 0)
			return true;
		return false;
	}

	public boolean canCRC()
	{
		return hasURLFile();
	}

	public boolean setCRC(long l)
	{
		return setCRC(new Long(l));
	}

	/**
	 * Stores l only when it is non-null and differs from the current value, and returns whether a
	 * store happened. Example: with 0 stored, setCRC(5L) stores and returns true; repeating it
	 * returns false.
	 */
	public boolean setCRC(Long l)
	{
		long old = getCRCValue();
		boolean changed = l != null && l.equals(old) == false;

		if (changed)
			setMeta(TrackElement.kCRC, l);
		return changed;
	}

	public long getCRCValue()
	{
		return getMetaLong(TrackElement.kCRC, 0);
	}

	public Long getCRC()
	{
		return (Long) metaData.get(TrackElement.kCRC);
	}

	public boolean setCRCValue(long l)
	{
		return setCRC(new Long(l));

	}

	public String getComposer()
	{
		return getMeta(TrackElement.kComposer);
	}

	public boolean isAudio()
	{
		return getKind().isAudio();
	}

	/**
	 * Reports a missing genre only for tracks where supportsPerfect holds. The neighbouring
	 * artist, album and track-number checks follow the same rule.
	 */
	public boolean noGenre()
	{
		if (supportsPerfect() && genreItem.hasName == false)
			return true;
		return false;
	}

	public boolean noArtist()
	{
		if (supportsPerfect() && artistItem.hasName == false)
			return true;
		return false;
	}

	public boolean noAlbum()
	{
		if (supportsPerfect() && albumItem.hasName == false)
			return true;
		return false;
	}

	public boolean noTrackNum()
	{
		if (supportsPerfect() && trackNumber < 1)
			return true;
		return false;
	}

	public boolean hasTrackNum()
	{
		if (trackNumber >= 1)
			return true;
		return false;
	}

	public boolean isIncomplete()
	{
		return getFlag(TrackFlag.kIncompleteAlbum);
	}

	/**
	 * Builds e.g. "03 of 12 disc 2 of 2" for track 3 of 12 on disc 2 of 2 with zeroPad. The disc
	 * part is dropped for disc 1 of 1. Nothing after the track number appears without a track
	 * count, and the result is empty without a track number.
	 */
	public String longTrackNumberString(boolean zeroPad)
	{
		String out = "";
		if (trackNumber > 0)
		{
			if (zeroPad && trackNumber < 10)
				out += "0";
			out += Integer.toString(trackNumber);

			if (trackCount > 0)
			{
				out += " of ";
				if (zeroPad && trackCount < 10)
					out += "0";
				out += trackCount;

				if (discNumber > 0)
				{
					if (!(discNumber == 1 && discCount == 1))
					{
						out += " disc " + discNumber;

						if (discCount > 0)
							out += " of " + discCount;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Null-tolerant: a null track or a track without a kind is unsupported. Otherwise MediaKind
	 * decides.
	 */
	public static boolean supportedMediaKind(Track t)
	{
		if (t != null && t.getKind() != null)
			return t.isValidFormat();

		return false;
	}

	public boolean isValidFormat()
	{
		if (getKind() != null && getKind().supported())
			return true;
		return false;
	}

	public boolean isAAC()
	{
		return getKind().isAAC();
	}

	public boolean isM4A()
	{
		return getKind().isM4A();
	}

	public boolean isM4B()
	{
		return getKind().isM4B();
	}

	public boolean isMP4()
	{
		return getKind().isMP4();
	}

	public boolean isOther()
	{
		return getKind().isOther();
	}

	public boolean isPDF()
	{
		return false;
	}

	public boolean isM4P()
	{
		return getKind().isM4P();
	}

	public boolean isMP3()
	{
		return getKind().isMP3();
	}

	public boolean isAIFF()
	{
		return getKind().isAIFF();
	}

	/**
	 * File names starting with "._" are rejected before the extension check.
	 */
	public static boolean validMediaType(File f)
	{
		String n = f.getName();
		if (n.startsWith("._"))
			return false;
		return MediaKind.validMediaType(n);
	}

	public static String flagName(TrackFlag x)
	{
		return TrackFlag.flagName(x);
	}

	public int getITunesID()
	{
		return itunesid;
	}

	/**
	 * Treats 0 and -1 as no ID. It returns the boxed ID, or null, so setMeta can store the
	 * normalized value.
	 */
	public Integer setITunesID(int i)
	{
		if (i == 0 || i == -1)
		{
			itunesid = -1;
			return null;
		} else
		{
			itunesid = (i);
			return new Integer(i);
		}
	}

	public void clearITunesID()
	{
		itunesid = -1;
	}

	public int getSimilarCount()
	{
		return similarTracks != null ? similarTracks.size() : 0;
	}

	public Track getFirstSynchronizedTrack()
	{
		if (similarTracks != null)
		{
			synchronized (this)
			{
				for (SimilarTrack st : similarTracks)
				{
					if (st.isSynced())
						return st.otherTrack(this);
				}
			}
		}
		return null;
	}

	/**
	 * Chooses a comparison partner in priority order: the first synced link; then a CRC-matched
	 * link from another library that has a metadata mismatch; then any other-library link with a
	 * metadata mismatch; then the first link at all. Returns the other end of the chosen link, or
	 * null when there are none.
	 */
	public Track getCompareTrack()
	{
		if (similarTracks != null)
		{
			synchronized (this)
			{
				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (st.isSynced())
						return st.otherTrack(this);
				}

				// try crc
				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (st.crcMatch && !st.sameLib)
						if (st.hasFlag(TrackFlag.kMetaDataMismatch))
							return st.otherTrack(this);
				}

				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (!st.sameLib)
						if (st.hasFlag(TrackFlag.kMetaDataMismatch))
							return st.otherTrack(this);
				}

				if (similarTracks.size() > 0)
					return similarTracks.get(0).otherTrack(this);
			}
		}
		return null;
	}

	public Track getFirstMetaMismatchedTrack()
	{
		if (similarTracks != null)
		{
			synchronized (this)
			{
				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (st.crcMatch && !st.sameLib)
						if (st.hasFlag(TrackFlag.kMetaDataMismatch))
							return st.otherTrack(this);
				}

				for (int x = 0; x < similarTracks.size(); x++)
				{
					SimilarTrack st = similarTracks.get(x);
					if (!st.sameLib)
						if (st.hasFlag(TrackFlag.kMetaDataMismatch))
							return st.otherTrack(this);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the other ends of exact links that are not in the same library, or an empty array.
	 */
	public Track[] getSyncTracks()
	{
		if (hasSimilarTracks())
		{
			ArrayList<Track> l = new ArrayList<Track>();
			for (int x = 0; x < similarTracks.size(); x++)
			{
				SimilarTrack st = similarTracks.get(x);
				if (st.isExact() && !st.sameLib)
					l.add(st.otherTrack(this));
			}

			if (l.size() > 0)
			{
				Track[] out = new Track[l.size()];
				l.toArray(out);
				return out;
			}
		}
		return new Track[0];

	}

	/**
	 * With reqireExact, a link that exists but is not exact still yields false.
	 */
	public boolean isSimilarTo(Track t, boolean reqireExact)
	{
		SimilarTrack st = findSimilarTrack(t);
		if (st == null)
			return false;

		if (reqireExact && st.exact == false)
			return false;
		return true;
	}

	public int getUID()
	{
		return key;
	}

	public void setParseError(String e)
	{
		if (!getFlag(TrackFlag.kParseError))
			setFlag(TrackFlag.kParseError, true);
	}

	public final Integer key()
	{
		return key;
	}

	public Track()
	{
		this(-1);
	}

	/**
	 * The key is taken under lock so concurrent constructions never share a number.
	 */
	public Track(int srcID)
	{
		setSource(srcID);

		clearFlags();

		synchronized (lock)
		{
			key = new Integer(suid++);
		}
	}

	private void clearFlags()
	{
		if (flagBits != 0)
			flagBits = 0;
	}

	/**
	 * Sets or clears one bit and returns whether it changed. XOR detects the change: old true with
	 * v false gives changed, and old true with v true leaves the bits untouched. No TrackManager
	 * notification happens here.
	 */
	public boolean _setFlag(TrackFlag x, boolean v)
	{
		boolean changed = getFlag(x) ^ v;
		if (changed)
		{
			long mask = (1L << (long) x.ordinal());
			if (v)
				flagBits |= mask;
			else
				flagBits &= ~mask;

		}
		assert getFlag(x) == v;
		return changed;
	}

	/**
	 * Setting a deprecated flag to true is turned into the matching iTunes media kind instead of a
	 * bit. Every other change is delegated to TrackManager.instance.
	 */
	public boolean setFlag(TrackFlag x, boolean v)
	{
		if (x.isDepreciated() && v)
			return setITunesMediaKind(x);
		return TrackManager.instance.setFlag(this, x, v);
	}

	public boolean getFlag(TrackFlag f)
	{
		f.isDepreciated();
		int x = f.ordinal();

		// Shifts the word so the flag's bit lands at position 0. Example: ordinal 3 with flagBits
		// 0b1000 gives true.
		boolean b = ((flagBits >> x) & 1L) != 0;
		return b;
	}

	public Boolean getFlagBool(TrackFlag x)
	{
		return getFlag(x) ? Boolean.TRUE : Boolean.FALSE;
	}
	 
	public long getFlagBits()
	{
		return flagBits;
	}

	public boolean isLocal()
	{
		if (sourceID == 0)
			return true;
		return false;
	}

	public boolean isRemote()
	{
		if (sourceID == 1)
			return true;
		return false;
	}

	public boolean isCompilation()
	{
		return getFlag(TrackFlag.kCompilation);
	}

	public boolean isSynchronized()
	{
		if (getFlag(TrackFlag.kSynchronized))
			return true;
		return false;
	}

	public boolean isCorrupt()
	{
		return getFlag(TrackFlag.kCorruptFile);
	}

	public boolean notOnDisk()
	{
		return getFlag(TrackFlag.kNotFound);
	}

	public int getTrackNumber()
	{
		return trackNumber;
	}

	public int getTrackCount()
	{
		return trackCount;
	}

	/**
	 * Values outside 0..Short.MAX_VALUE become 0 rather than being clamped, so 40000 stores 0.
	 */
	public void setTrackCount(int i)
	{
		if (i < 0 || i > Short.MAX_VALUE)
			i = 0;
		trackCount = (short) i;
	}

	public void setTitle(String s)
	{
		setMeta(TrackElement.kTitle, s);
	}

	/**
	 * Makes a copy owned by source src, with a fresh key, no links, no album/artist/genre items,
	 * an empty map and cleared flags. Non-empty elements are then replayed through setMeta, so
	 * items are recreated for the new source and flag elements are set again. Returns null if
	 * anything throws.
	 */
	public Track clone(int src)
	{
		try
		{
			Track n = (Track) super.clone();
			synchronized (lock)
			{
				n.key = new Integer(suid++);
			}
			n.sourceID = ((byte) src);
			n.similarTracks = null;

			n.artistItem = null;
			n.albumItem = null;
			n.genreItem = null;
			n.metaData = new HashMap<TrackElement, Object>(4);
			n.clearFlags();

			// getMetaObjectIf skips empty values (false, 0, -1, ""), so only meaningful elements
			// are copied.
			for (TrackElement e : TrackElement.values())
			{
				Object t = getMetaObjectIf(e);
				if (t != null)
					n.setMeta(e, t);
			}

			// Location, persistent ID, file path and cloud state belong to the original source and
			// are cleared when the copy moves to a different one.
			if (src != sourceID)
				n.clearSourceUnclonable();

			// The iTunes ID is always reset because it is only meaningful in the original library.
			n.itunesid = -1;
			n.setRequired();

			if (supersync_dev_only)
			{
				if (n.isRemote() && Source.hasCloud())
				{
					if (n.getURL().toString().contains("."))
						System.err.println("Track: Set URL contains bad key");

				}
			}

			return n;

		} catch (Throwable e)
		{
			DebugLog.report(e, "cloning track");
			return null;

		}
	}

	/**
	 * Plain field-by-field copy from Object.clone: the copy keeps the same key and shares the
	 * metaData map and link list with this track. Returns null if cloning fails.
	 */
	@Override
	public Object clone()
	{
		try
		{
			Track n = (Track) super.clone();
			return n;

		} catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Fills in what other code assumes exists and derives values from other tags. Missing album,
	 * artist, genre and album-artist items are created with empty names. The format is taken from
	 * the location. A title prefixed with the artist is trimmed. Lossless, matched and video state
	 * is read from the kind text. The source adds its own requirements. A kind is always set, and
	 * an empty title is replaced by the file name.
	 */
	public void setRequired()
	{
		debugTrack();

		if (albumItem == null)
			albumItem = TrackManager.instance.newAlbum("", sourceID);
		if (artistItem == null)
			artistItem = TrackManager.instance.newArtist("", sourceID);
		if (genreItem == null)
			genreItem = TrackManager.instance.newGenre("", sourceID);
		if (albumArtistItem == null)
			albumArtistItem = TrackManager.instance.newAlbumArtist("", sourceID);

		// getMeta never returns null, so an empty location simply skips the format step.
		String path = getLocation();
		assert path != null;
		if (path.lastIndexOf(".") != -1)
			setFormat(path);

		// A track with a location is treated as present locally, so the on-cloud flag is turned
		// off.
		if (!("".equals(path)))
		{
			if (getFlag(TrackFlag.kOnCloud))
			{
				// can't be both
				setFlag(TrackFlag.kOnCloud, false);
			}

		}

		// Example: artist "Band" with title "Band - Song" becomes "Song", removing the artist
		// length plus the three characters of " - ".
		String artist = getArtist();
		if (artist.length() > 0)
		{
			String title = getTitle();
			if (title.startsWith(artist + " - "))
			{
				title = title.substring(artist.length() + 3);
				setTitle(title);
			}

		}

		// The free-text kind is matched case-insensitively. "lossless" sets the lossless flag true
		// and its absence sets it false; "matched" marks the cloud status Matched; "video" sets
		// the video flag. A kind object is derived from it only when none is set yet.
		String kind = getMeta(TrackElement.kKind);
		if (kind != null)
		{
			String l = kind.toString().toLowerCase();

			setLossless(l.contains("lossless"));

			boolean matched = l.contains("matched");
			if (matched)
				setCloudStatus(ICloudStatus.Matched);

			if (l.contains("video"))
				setFlag(TrackFlag.kFlagHasVideo, true);

			if (getKind() == null)
				setKind(MediaKind.getFromITunesKind(kind.toString(), getExtension()));
		}

		if (getAlbum().equals("Voice Memos") || getGenre().equals("Voice Memo"))
		{
			setITunesMediaKind(ITunesMediaKind.VoiceMemo);
		}

		// The source gets a chance to apply its own requirements before the kind fallback below.
		Source s = Source.getSource(this);
		if (s != null)
			s.setRequired(this);

		// Ensures getKind() is non-null afterwards, which many is* helpers dereference without
		// checking.
		if (getKind() == null)
			setKind(MediaKind.kUnknown);

		// Title fallback order: the resolved file's name, then the cross-platform relative path
		// after its first '|', then the absolute file path. The extension is stripped, so
		// "Music|Song.mp3" becomes "Song". Without a dot the title stays empty.
		if ("".equals(getTitle()))
		{
			File f = getFile();

			String fn = null;
			if (f != null)
				fn = f.getName();

			if (fn == null)
			{
				fn = getMeta(TrackElement.kRelPath);
				if (fn.length() != 0)
				{
					int ch = fn.indexOf('|');
					if (ch != -1)
					{
						fn = fn.substring(ch + 1);
					}
				} else
					fn = getMeta(TrackElement.kFilePath);
			}
			if (fn != null && fn.contains("."))
			{
				int ch = fn.lastIndexOf('.');
				if (ch != -1)
					fn = fn.substring(0, ch);
				setTitle(fn);
			}
		}
	}

	/**
	 * Also true when only the album or genre names mark a voice memo, even if no media kind is
	 * set.
	 */
	public boolean mayBeVoiceMemo()
	{
		if (getFlag(TrackFlag.kVoiceMemo))
			return true;
		if (ITunesMediaKind.VoiceMemo.equals(getITunesMediaKind()))
			return true;
		if (getAlbum().equals("Voice Memos") || getGenre().equals("Voice Memo"))
		{
			return true;
		}
		return false;

	}

	/**
	 * Boolean elements count as present only when true. Every other element counts as present when
	 * its string form is non-empty.
	 */
	public boolean hasMeta(TrackElement meta)
	{
		if (meta.isBoolean())
			return getMetaBool(meta);
		else
		{
			String s = getMeta(meta);
			if (s.length() != 0)
				return true;
			return false;
		}
	}

	public boolean hasComment()
	{
		return hasMeta(TrackElement.kComments);
	}

	public boolean hasEQ()
	{
		return hasMeta(TrackElement.kEqualizer);
	}

	public void setMeta(String meta, String val)
	{
		setMeta(TrackElementManager.instance.findByName(meta), val);
	}

	public void setMeta(TrackElement meta, boolean v)
	{
		setMeta(meta, v ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Central writer. A null value first removes the map entry. Flag-backed elements become a
	 * setFlag call and return early. Most other elements are routed by the switch to a typed
	 * setter or into the map. Finally, if the value changed and the track is accounted for,
	 * TrackManager is told about index and track changes.
	 */
	public void setMeta(TrackElement meta, Object value)
	{
		if (Version.isBeta && value != null && (meta.isDate() && meta.equals(TrackElement.kPlayDate) || meta.equals(TrackElement.kPlayDateUTC)))
		{
			if (value instanceof Long)
			{
				Long l = (Long) value;
				if (l != null)
				{
					Date d_ = new Date(l);
					Date d = new Date(l * 100);
				}
			}
		}

		if (value == null)
			metaData.remove(meta);

		// Elements backed by a TrackFlag never reach the map or the change notifications below.
		if (meta.flag != null)
		{
			setFlag(meta.flag, TrackElement.toBoolean(value));
			return;
		}

		Object old = null;
		// The old value is read only for indexed elements. For the rest, old stays null, so any
		// non-null value counts as a change.
		if (meta.isIndex)
		{
			old = getMetaObject(meta);
		}

		boolean addUsingMetaData = false;
		switch (meta)
		{
		// Falls through on purpose so the file modification date is stored as a long like the
		// other dates.
		case kFileDateModified:
			if (debugTrack())
				DebugLog.println("Setting file date mod: " + value);

		case kPlayDateUTC:
		case kPlayDate:
		case kDateAdded:
		case kTrackDateModified:
		case kSkipDate:
			if (value != null)
				metaData.put(meta, meta.dateToLong(value));
			else
				metaData.remove(meta);
			break;

		// Replaces value with the normalized ID (null for 0 or -1), so the change check compares
		// the stored form.
		case kTunesID:
			if (value != null)
				value = setITunesID(meta.toInt(value));
			break;

		// An empty persistent ID is turned into null, which removes the entry below rather than
		// storing "".
		case kPersistentID:
			if (value != null && value.toString().length() == 0)
			{
				value = null;
				assert false;
			}
			addUsingMetaData = true;
			break;
		// Any location starting with "http" also marks the track as a URL track. The flag is never
		// cleared here.
		case kLocation:
			addUsingMetaData = true;
			if (value != null && value.toString().startsWith("http"))
			{
				setFlag(TrackFlag.kURLTrack, true);
			}
			break;

		// These elements are neither stored in the map nor routed to a setter. Only the change
		// notification below can still fire.
		case kSampleRate:
		case kTrackType:
		case kLibraryFolderCount:
		case kFileFolderCount:
		case kSkipCount:
		case kSortAlbumArtist:
			break;

		case kAlbumArtist:
			setAlbumArtist(meta.toString(value));
			break;

		// Stored trimmed, so "  Song " is kept as "Song" and then compared in trimmed form.
		case kComments:
		case kVolumeAdjustment:
		case kTitle:
			addUsingMetaData = true;
			if (value != null)
				value = value.toString().trim();
			break;

		case kPurchased:
			assert false;
			setFlag(TrackFlag.kPurchased, TrackElement.toBoolean(value));
			break;

		case kRating:
			setRating(meta.toInt(value));
			break;

		case kHasVideo:
			assert false;
			setFlag(TrackFlag.kFlagHasVideo, TrackElement.toBoolean(value));
			break;
		case kArtworkCount:
			setArtworkCount(meta.toInt(value));
			break;

		case kTrackNumber:
			setTrack(meta.toInt(value));
			break;

		case kDiscNumber:
			setDiscNum(meta.toInt(value));
			break;

		case kDiscCount:
			setDiscCount(meta.toInt(value));
			break;

		case kTrackCount:
			setTrackCount(meta.toInt(value));
			break;
		case kGenre:
			setGenre(meta.toString(value));
			break;
		case kArtist:
			setArtist(meta.toString(value));
			break;

		case kAlbum:
			setAlbum(meta.toString(value));
			break;

		case kBitrate:
			setBitRate(meta.toInt(value));
			break;

		case kPlayCount:
			setPlayCount(meta.toInt(value));
			break;

		case kFormat:
			setFormat(meta.toString(value));
			break;

		case kTime:
			setTime(meta.toLong(value));
			break;

		case kCompilation:
			setCompilation(TrackElement.toBoolean(value));
			break;

		case kHD:
			assert false;
			setFlag(TrackFlag.kHighDef, TrackElement.toBoolean(value));
			break;

		case kExplicit:
			assert false;
			setFlag(TrackFlag.kExplicit, TrackElement.toBoolean(value));
			break;

		case kClean:
			assert false;
			setFlag(TrackFlag.kClean, TrackElement.toBoolean(value));
			break;

		case kAlbumRatingComputed:
			assert false;
			setFlag(TrackFlag.kAlbumRatingComputed, TrackElement.toBoolean(value));
			break;

		case kRatingComputed:
			assert false;
			setFlag(TrackFlag.kRatingComputed, TrackElement.toBoolean(value));
			break;

		case kExtension:
			if (value != null)
				setFormat(value.toString());
			break;

		// When the source knows its media folders, a path not starting with any of them sets
		// kOutsideLibrary. Example: folders ["/Music"] with path "/Other/a.mp3" sets the flag,
		// while "/Music/a.mp3" clears it. Sources without known paths always clear it.
		case kFilePath:
			addUsingMetaData = true;

			if (value != null)
			{
				Source s = Source.getSource(this);

				boolean outside = false;
				if (s != null && s.hasKnownFilePaths())
				{
					outside = true;
					for (String dir : s.getMediaPaths())
					{
						if (value.toString().startsWith(dir))
						{
							outside = false;
							break;
						}
					}
				}

				setFlag(TrackFlag.kOutsideLibrary, outside);
			}
			break;

		case kITunesMediaKind:
			setITunesMediaKind(ITunesMediaKind.fromString(value));
			break;

		// Any other element is stored unless the element reports that it should be ignored.
		default:
			addUsingMetaData = !meta.ignore();
		}

		// The element's cast decides the stored type. A null cast result removes the entry instead
		// of storing null.
		if (addUsingMetaData)
		{
			Object d = meta.cast(value);
			if (d != null)
			{
				metaData.put(meta, d);
			} else
			{
				metaData.remove(meta);
			}
		}

		// Example: for an indexed element with old "A" and new "B" the value changed; with old
		// null and new null it did not.
		boolean changed = false;
		if (old != null)
		{
			if (!old.equals(value))
				changed = true;
		} else
		{
			if (value != null && !value.equals(old))
				changed = true;
		}
		// Untracked tracks change silently. Indexed elements report old and new values before the
		// general change callback.
		if (changed && getFlag(TrackFlag.kAccountedFor))
		{
			if (meta.isIndex)
				TrackManager.instance.indexChanged(this, meta, (Comparable) old, (Comparable) value);

			TrackManager.instance.trackChanged(this);
		}
	}

	public String getLocation()
	{
		return getMeta(TrackElement.kLocation);
	}

	public void setLocation(String value)
	{
		setMeta(TrackElement.kLocation, value);
	}

	/**
	 * Never returns null: absent values become "", so callers can call length() directly.
	 */
	public String getMeta(TrackElement meta)
	{
		Object t = getMetaObject(meta);
		if (t != null)
			return t.toString();
		return "";
	}

	public String format(TrackElement meta)
	{
		return TrackElementFormatter.instance.format(meta, getMetaObject(meta));
	}

	/**
	 * Integers are returned as is and other values are parsed from their string form. Both a
	 * missing value and an unparsable one, such as "abc", give def.
	 */
	public int getMetaInt(TrackElement meta, int def)
	{
		Object t = getMetaObject(meta);
		if (t == null)
			return def;
		if (t instanceof Integer)
			return ((Integer) t).intValue();
		try
		{
			return Integer.parseInt(t.toString());
		} catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Same as getMetaInt for longs. In beta builds a parse failure is also reported before def is
	 * returned.
	 */
	public long getMetaLong(TrackElement meta, long def)
	{
		Object t = getMetaObject(meta);
		if (t == null)
			return def;
		if (t instanceof Long)
			return ((Long) t).longValue();
		try
		{
			return Long.parseLong(t.toString());
		} catch (NumberFormatException nfe)
		{
			if (Version.isBeta)
				DebugLog.report("Error parsing long for " + meta);
			return def;
		}
	}

	public boolean getMetaBoolean(TrackElement meta)
	{
		Boolean t = (Boolean) getMetaObject(meta);
		if (t != null)
			return t.booleanValue();
		return false;
	}

	/**
	 * Maps 0 and -1 to null, so unset counts and IDs read as absent. Example: 5 gives 5, while 0
	 * gives null.
	 */
	public static Integer toIntZeroNull(int i)
	{
		if (i != 0 && i != -1)
			return new Integer(i);
		return null;
	}

	/**
	 * Like getMetaObject, but treats "empty" values as absent: false booleans, 0 longs, 0 or -1
	 * integers and empty strings all give null. clone(int) and writeSelf rely on this to skip
	 * them. An integer that fails to parse is logged and then treated as 0, so it also gives null.
	 */
	public Comparable<?> getMetaObjectIf(TrackElement meta)
	{
		Comparable<?> t = getMetaObject(meta);
		if (t == null)
			return null;
		else
		{

			if (meta.isBoolean())
			{
				boolean b = ((Boolean) t).booleanValue();
				if (b == false)
					return null;
				return t;
			}

			if (meta.isLong())
			{
				long i = ((Long) t).longValue();
				if (i == 0)
					return null;
				return t;
			}

			if (meta.isInteger())
			{
				int i = 0;
				if (t instanceof Integer)
					i = ((Integer) t).intValue();
				else
				{
					try
					{
						i = Integer.parseInt(t.toString());
					} catch (Throwable th)
					{
						th.printStackTrace();
						DebugLog.println("Error setting int for " + meta + " with " + "value " + t);
					}
				}

				if (i == 0 || i == -1)
					return null;
				return t;
			}

			if (meta.isString())
			{
				String s = t.toString();
				if (s.length() == 0)
					return null;
				return t;
			}
			return t;
		}
	}

	/**
	 * Resolves an element to its current value. Flag-backed elements give a Boolean. Elements with
	 * typed fields are boxed, with zero counts turned into null. kRelPath is computed from the
	 * source. Everything else, including an album rating that is not computed, comes from the map.
	 */
	public Comparable<?> getMetaObject(TrackElement meta)
	{
		if (meta.flag != null)
			return getFlag(meta.flag);
		switch (meta)
		{
		case kTunesID:
			return toIntZeroNull(itunesid);
		case kPersistentID:
			String id = (String) metaData.get(meta);
			if (id != null && id.length() > 0)
				return id;
			return null;
		case kAlbumArtist:
			return getAlbumArtist();

		case kAlbumRating:
			if (getFlag(TrackFlag.kAlbumRatingComputed))
				return zeroInt;
			break;

		case kRating:
			return new Integer(getRating());
		case kArtworkCount:
			return new Integer(getArtworkCount());
		case kTrackNumber:
			return toIntZeroNull(getTrackNumber());
		case kDiscNumber:
			return toIntZeroNull(getDiscNum());

		case kDiscCount:
			return toIntZeroNull(getDiscCount());

		case kTrackCount:
			return toIntZeroNull(getTrackCount());
		case kGenre:
			return getGenre();
		case kArtist:
			return getArtist();
		case kAlbum:
			return getAlbum();

		case kBitrate:
			return new Integer(getBitRate());
		case kPlayCount:
			return toIntZeroNull(getPlayCount());
		case kFormat:
			return getFormat();

		// The relative path is recomputed on every read and cached in the map as a side effect.
		case kRelPath:
			String t = relativeFilePathCrossPlatform();
			metaData.put(meta, t);
			return t;
		case kTime:
			return new Long(getTime());

		case kUID:
			return key;

		case kExtension:
			if (getKind() != null)
				return getKind().ext;
			else
				return "";
		}

		if (metaData != null)
			return (Comparable<?>) metaData.get(meta);

		return null;
	}

	private int getAlbumRating()
	{
		if (getFlag(TrackFlag.kAlbumRatingComputed))
			return 0;

		return getMetaInt(TrackElement.kAlbumRating, 0);
	}

	public void setEQ(String e)
	{
		setMeta(TrackElement.kEqualizer, e);
	}

	public String getEQ()
	{
		return getMeta(TrackElement.kEqualizer);
	}

	public long getDateAdded()
	{
		return getMetaLong(TrackElement.kDateAdded, 0);
	}

	public void setDateAdded(long e)
	{
		setMeta(TrackElement.kDateAdded, new Long(e));
	}

	/**
	 * Falls back to the artist when the album artist is empty or made only of digits and spaces.
	 * For example, "2 " gives the artist, while "Band 2" is kept.
	 */
	public String getAlbumArtistOrArtist()
	{
		String s = getAlbumArtist();
		if (s.length() == 0)
			return getArtist();

		boolean bad = true;
		for (char c : s.toCharArray())
		{
			if (!Character.isDigit(c) && c != ' ')
				bad = false;
		}
		if (bad)
			return getArtist();

		return s;
	}

	/**
	 * Null becomes "" and the name is normalized first. A new genre item is requested from
	 * TrackManager only when the normalized name differs from the current one. The artist and
	 * album setters below follow the same skip-if-equal rule without normalizing.
	 */
	public void setGenre(String s)
	{
		if (s == null)
			s = "";

		s = Genre.normalizeGenre(s);

		TrackItem old = genreItem;

		if (old != null && old.name.equals(s))
			return;

		genreItem = TrackManager.instance.newGenre(s, sourceID);
	}

	public void setArtist(String s)
	{
		TrackItem old = artistItem;

		if (old != null && old.name.equals(s))
			return;

		artistItem = TrackManager.instance.newArtist(s, sourceID);
	}

	public void setAlbumArtist(String s)
	{
		TrackItem old = albumArtistItem;

		if (old != null && old.name.equals(s))
			return;

		albumArtistItem = TrackManager.instance.newAlbumArtist(s, sourceID);
	}

	public void setAlbum(String s)
	{
		TrackItem old = albumItem;

		if (old != null && old.name.equals(s))
			return;
		albumItem = TrackManager.instance.newAlbum(s, sourceID);
	}

	/**
	 * Stores the byte count truncated to int. Once it reaches the track size it resets to -1; for
	 * example, size 1000 with 1000 bytes gives -1.
	 */
	public void setDownloadProgress(long bytes)
	{
		downloadProgress = (int) bytes;
		if (bytes >= getSize())
			downloadProgress = -1;
	}

	public int getDownloadProgress()
	{
		return downloadProgress;
	}

	public void report(String s)
	{
		log.error(s);
	}

	public String getTitle()
	{
		return getMeta(TrackElement.kTitle);
	}

	public String relativeDir()
	{
		Source s = Source.getSource(this);
		if (s != null)
			return s.relativeDir(this);
		else
			return "";
	}

	private String relativeFilePath(boolean xp)
	{
		Source s = Source.getSource(this);
		if (s != null)
		{
			return s.relativeFilePath(this, xp ? '|' : s.fileSeparator);
		} else
			return "";
	}

	public String getFilePath()
	{
		Source s = Source.getSource(this);
		if (s != null)
		{
			return s.getFilePath(this, false);
		} else
			return "";
	}

	/**
	 * Lazily creates an empty-named artist item, so the result is never null.
	 */
	public String getArtist()
	{
		if (artistItem == null)
			setArtist("");
		return artistItem.name;
	}

	public String getAlbumArtist()
	{
		if (albumArtistItem == null)
			return "";
		else
			return albumArtistItem.name;
	}

	public String getGenre()
	{
		if (genreItem == null)
			setGenre("");
		return genreItem.name;
	}

	public String getAlbum()
	{
		if (albumItem == null)
			setAlbum("");
		return albumItem.name;
	}

	/**
	 * The element holding the URL depends on the source. Returns null when the source is unknown.
	 */
	public Comparable getURL()
	{
		Source s = Source.getSource(sourceID);
		if (s != null)
			return getMetaObject(s.getURLKey());
		return null;
	}

	public int getBitRate()
	{
		return bitrate;
	}

	public String getLyrics()
	{
		return "";
	}

	public void setBitRate(int b)
	{
		if (b < 0)
			b = 0;
		bitrate = (short) b;
	}

	public int getTime()
	{
		return time;
	}

	/**
	 * Rounds milliseconds to the nearest second, half up: 2500 gives 3 and 2499 gives 2.
	 */
	public int getSeconds()
	{
		return (int) Math.round((double) time / 1000.0D);
	}

	/**
	 * Clamps to 0..Integer.MAX_VALUE before narrowing, so -5 stores 0.
	 */
	public void setTime(long t)
	{
		if (t > Integer.MAX_VALUE)
			t = Integer.MAX_VALUE;
		else if (t < 0)
			t = 0;
		time = (int) t;
	}

	public int getPlayCount()
	{
		return playcount;
	}

	public String getGrouping()
	{
		return getMeta(TrackElement.kGrouping);
	}

	public int getYear()
	{
		return getMetaInt(TrackElement.kYear, 0);
	}

	/**
	 * With all, writes the full record from writeSelf. Otherwise it writes version 9 followed by
	 * writeSelf restricted to the keys currently in the map. setMetaData expects exactly this
	 * layout.
	 */
	public byte[] getMetaData(boolean all) throws UnsupportedEncodingException, IOException
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bas);
		if (all)
		{
			writeSelf(oos, null);
		} else
		{
			oos.writeInt(9);
			writeSelf(oos, metaData.keySet());
		}

		oos.close();
		bas.close();
		byte[] out = bas.toByteArray();
		return out;
	}

	/**
	 * Must receive bytes from getMetaData with the same all setting. The partial form checks
	 * version 9, skips the UID, then applies each element through setMeta until the terminator.
	 */
	public void setMetaData(byte b[], boolean all) throws UnsupportedEncodingException, IOException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));

		if (!all)
		{
			int vers = ois.readInt();
			if (vers != 9)
				throw new IOException("version mismatch");
			ois.readInt(); // track UID written ahead of the elements

			while (true)
			{
				// writeSelf writes its terminator with writeByte(255), which readByte returns as
				// -1.
				byte id = ois.readByte();
				if (id == -1)
					break;
				TrackElement t = TrackElementManager.instance.findByID(id);
				Object value = t.readMeta(ois);

				setMeta(t, value);
			}
		} else
			readSelf(ois);

		ois.close();
	}

	private boolean getMetaBool(TrackElement e)
	{
		Object t = getMetaObject(e);
		return TrackElement.toBoolean(t);
	}

	/**
	 * Negative counts become 0, and counts above Short.MAX_VALUE also become 0 rather than being
	 * capped.
	 */
	public void setPlayCount(int t)
	{
		if (t < 0)
			t = 0;
		if (t > Short.MAX_VALUE)
			t = 0;
		playcount = (short) t;
	}

	/**
	 * Returns 0 when the rating is marked as computed, so only user ratings are reported.
	 */
	public int getRating()
	{
		if (getFlag(TrackFlag.kRatingComputed))
			return 0;

		if (rating < 0)
			return 0;

		return rating;
	}

	/**
	 * Ratings are kept on a 0..100 scale; 120 stores 100 and -3 stores 0.
	 */
	public void setRating(int t)
	{
		if (t > 100)
			t = 100;
		if (t < 0)
			t = 0;
		rating = ((byte) t);
	}

	public void dispose()
	{
		// do nothing
	}

	public boolean isDisposed()
	{
		return getFlag(TrackFlag.kRemoved);
	}

	public void setDiscCount(int i)
	{
		discCount = ((short) i);
	}

	public void setCompilation(boolean v)
	{
		setFlag(TrackFlag.kCompilation, v);
	}

	public void setHasVideo(boolean v)
	{
		setFlag(TrackFlag.kFlagHasVideo, v);
	}

	public boolean hasVideo()
	{
		return getFlag(TrackFlag.kFlagHasVideo);
	}

	public short getDiscCount()
	{
		return discCount;
	}

	public void setDiscNum(int i)
	{
		discNumber = ((short) i);
	}

	public short getDiscNum()
	{
		return discNumber;
	}

	private static String compare1(String in, String what, long src, long cmp)
	{
		return compare1(in, what, src, cmp, 0);
	}
	
	/**
	 * Appends "what:src != cmp" to in, comma-separated, when the values differ by at least
	 * maxDiff. in stays null until the first difference. Example: "size:10 != 12".
	 */
	private static String compare1(String in, String what, long src, long cmp, long maxDiff)
	{
		long diff = src - cmp;
		if (diff == 0)
			return in;
		
		if (Math.abs(diff) < maxDiff)
			return in;
		
		if (src != cmp)
		{
			if (in == null)
				in = "";
			else
				in += ", ";
			in += what + ":" + src + " != " + cmp;
		}

		return in;
	}

	/**
	 * String fields are compared ignoring case, so "Band" and "band" do not count as a difference.
	 */
	private static String compare1(String in, String what, String src, String cmp)
	{
		if (!src.equalsIgnoreCase(cmp))
		{
			if (in == null)
				in = "";
			else
				in += ", ";
			in += what + ":" + src + " != " + cmp;
		}

		return in;
	}

	/**
	 * Returns null when every listed tag matches. Otherwise it returns one comma-separated line
	 * naming each difference.
	 */
	public static String tagCheck(Track src, Track cmp)
	{
		String out = null;
		out = compare1(out, "artist", src.getArtist(), cmp.getArtist());
		out = compare1(out, "genre", src.getGenre(), cmp.getGenre());
		out = compare1(out, "album", src.getAlbum(), cmp.getAlbum());
		out = compare1(out, "title", src.getTitle(), cmp.getTitle());
		out = compare1(out, "bitrate", src.getBitRate(), cmp.getBitRate(), 1);
		out = compare1(out, "album track count", src.getTrackCount(), cmp.getTrackCount());
		out = compare1(out, "disc count", src.getDiscCount(), cmp.getDiscCount());
		out = compare1(out, "disc num", src.getDiscNum(), cmp.getDiscNum());
		out = compare1(out, "rating", src.getRating(), cmp.getRating());
		out = compare1(out, "size", src.getSize(), cmp.getSize());
		out = compare1(out, "track number", src.getTrackNumber(), cmp.getTrackNumber());

		return out;
	}

	public String timeString()
	{
		return Util.timeString(getTime(), false);
	}

	/**
	 * Orders by artist, genre and album items, then disc number, track number, title ignoring
	 * case, and size, finally falling back to the unique key. As a result, two distinct tracks
	 * never compare as 0.
	 */
	public int compareTo(Track other)
	{
		if (other == null)
			return -1;

		if (other instanceof Track == false)
			return -1;

		Track that = (Track) other;

		int uc = 0;
		int sc = sourceID - that.sourceID;
		if (sc == 0)
		{
			Comparable url = this.getURL();
			uc = (url != null && that.getURL() != null) ? url.compareTo(that.getURL()) : 1;

			if (uc == 0 && sc == 0)
			{
				int check = that.artistItem.compareTo(artistItem);
				if (check != 0)
					log.error("check err");
			}
		}

		int i = artistItem.compareTo(that.artistItem);
		if (i != 0)
			return i;

		i = genreItem.compareTo(that.genreItem);
		if (i != 0)
			return i;

		i = albumItem.compareTo(that.albumItem);
		if (i != 0)
			return i;

		i = discNumber - that.discNumber;
		if (i != 0)
			return i;

		i = trackNumber - that.trackNumber;
		if (i != 0)
			return i;

		i = this.getTitle().compareToIgnoreCase(that.getTitle());
		if (i != 0)
			return i;

		long si = this.getSize() - that.getSize();
		if (si != 0)
			return (int) si;
		return key().compareTo(that.key());
	}


	public String getFormat()
	{
		return getKind() != null ? getKind().getFormat() : "";
	}

	/**
	 * Picks the media kind from s. Unsupported formats are still stored; they are only logged in
	 * dev builds.
	 */
	public void setFormat(String s)
	{
		setKind(MediaKind.get(s));
		boolean b = getKind().supported();

		if (!b)
		{
			if (supersync_dev_only)
				log.println("Track format not supported:" + s + " for " + this);
		}
	}

	/**
	 * Prefixes a dot, so an empty format gives ".".
	 */
	public String getExtension()
	{
		return "." + getFormat();
	}

	public void setTrack(int track)
	{
		trackNumber = ((short) track);
	}

	public void setSize(long s)
	{
		setMeta(TrackElement.kSize, Long.valueOf(s));
	}

	public long getSize()
	{
		return getMetaLong(TrackElement.kSize, 0);
	}

	public int getSizeInt()
	{
		long size = getSize();
		if (size > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) size;
	}

	public void setSource(int i)
	{
		sourceID = (byte) i;
	}

	public boolean hasURLFile()
	{
		String l = getLocation();
		if (l.startsWith("file:"))
			return true;

		File f = getFile();
		if (f != null)
			return true;

		return false;
	}

	/**
	 * Returns null for cloud tracks and for sources without known file paths. Otherwise it prefers
	 * the stored file path (a File or a String) and falls back to asking the source.
	 */
	public File getFile()
	{
		if (onCloud())
			return null;

		Source s = source();
		if (s != null && !s.hasKnownFilePaths())
			return null;

		{
			Object t = getMetaObject(TrackElement.kFilePath);
			if (t != null)
			{
				if (t instanceof File)
					return (File) t;
				if (t instanceof String)
				{
					return new File(t.toString());
				}
			}
		}

		if (s != null)
		{
			File f = s.getTrackFile(this);
			return f;
		}
		else
			return null;
	}

	/**
	 * Resolves the file and keeps kFilePath and kNotFound up to date. An existing file has its
	 * canonical path stored when that differs and has kNotFound cleared. A missing file is retried
	 * in canonical form, then through the source. Afterwards kNotFound is set whenever
	 * cloudDownloadable() is false.
	 */
	public File getFileExists()
	{
		File f = getFile();
		if (f == null)
			return null;

		if (f.exists())
		{
			String cur = f.getAbsolutePath();

			try
			{
				File c = f.getCanonicalFile();
				String actual = c.getAbsolutePath();			
				if (!(cur.equals(actual)))
					setFile(c);
			} catch (Throwable th)
			{
				th.printStackTrace();
			}

			setFlag(TrackFlag.kNotFound, false);
			return f;
		} else
		{
			try
			{
				f = f.getCanonicalFile();
				if (f.exists())
				{
					setFlag(TrackFlag.kNotFound, false);
					setFile(f);
					return f;
				}
			} catch (IOException e)
			{
			}

			Source s = source();
			if (s != null)
			{
				f = s.getTrackFile(this);
				if (f == null)
				{
					return null;
				}

				if (f.exists())
				{
					setFile(f);
					setFlag(TrackFlag.kNotFound, false);
				} else
					f = null;
			}

			if (!cloudDownloadable())
			{
				setFlag(TrackFlag.kNotFound, true);
			}
		}

		return f;
	}

	/**
	 * True only for a local track with no location whose cloud status is Matched, Uploaded or
	 * Purchased.
	 */
	public boolean cloudDownloadable()
	{
		boolean onThisComputer = onThisComputer();
		ICloudStatus i = getCloudStatus();
		boolean stateOk = ICloudStatus.Matched.equals(i) || ICloudStatus.Uploaded.equals(i) || ICloudStatus.Purchased.equals(i);
		if (isLocal() && stateOk && !onThisComputer)
			return true;

		return false;
	}
	
	/**
	 * False when there is no status or the status is any value other than Matched, Uploaded or
	 * Purchased.
	 */
	public boolean cloudMatchedUploadedPurchased()
	{
		ICloudStatus i = getCloudStatus();
		if (i != null)
		{
			if (!(ICloudStatus.Matched.equals(i) || ICloudStatus.Uploaded.equals(i) || ICloudStatus.Purchased.equals(i)))
				return false;
		
		return true;
		}
		else
			return false;
	}


	public boolean hasMatchStatus()
	{
		if (getFlag(TrackFlag.kOnCloud))
			return true;
		ICloudStatus i = getCloudStatus();
		if (i != null)
			return true;

		return false;
	}

	private boolean onThisComputer()
	{
		boolean hasLocation = hasMeta(TrackElement.kLocation);
		return hasLocation;
	}

	public Source source()
	{
		return Source.getSource(sourceID);
	}

	public int getSource()
	{
		return sourceID;
	}

	public String mediumTitle()
	{
		String out = getTitle();
		if (getArtist().length() > 0)
			out += " by " + getArtist();
		if (getAlbum().length() > 0)
			out += " on " + getAlbum();

		return out;
	}

	public String getDescription()
	{
		String out = mediumTitle();
		out += " " + getTrackMediaInfo();
		return out;
	}

	public String sourceString()
	{
		return Source.sourceName(sourceID);
	}

	@Override
	public String toString()
	{
		String out = mediumTitle();

		String fp = getFilePath();
		if (fp.length() > 0)
			out += " at " + fp + " [" + sourceString() + "]";
		return out;
	}

	/**
	 * Raw volume adjustment value, 0 when unset or unparsable.
	 */
	public int getVolumeAdjustmentByte()
	{
		int i = getMetaInt(TrackElement.kVolumeAdjustment, 0);
		return i;
	}

	/**
	 * Converts 0..255 to a percentage with two decimals: 128/255 = 0.50196, times 10000 rounds to
	 * 5020, divided by 100 gives 50.2.
	 */
	public static float convertByteToPercent(int amt)
	{
		return (float) (Math.round(((double) amt / 255.0D) * 10000.0D) / 100.0D);
	}

	public float getVolumeAdjustmentPercent()
	{
		return convertByteToPercent(getMetaInt(TrackElement.kVolumeAdjustment, 0));
	}

	public String crcString()
	{
		return CRCTrackManager.format(getCRC());
	}

	/**
	 * Multiples of 20 map to star counts. Other values in 0..100 are shown as "n of 100", and
	 * anything else as "? stars".
	 */
	public static String ratingToString(int r)
	{
		switch (r)
		{
		case 0:
			return "0 stars";
		case 20:
			return "1 star";
		case 40:
			return "2 stars";
		case 60:
			return "3 stars";
		case 80:
			return "4 stars";
		case 100:
			return "5 stars";
		default:
			if (r >= 0 && r <= 100)
				return r + " of 100";
			return "? stars";
		}
	}

	public String getRatingString()
	{
		return ratingToString(getRating());
	}

	/**
	 * Lists each present element as name=value, adding the formatted form in parentheses when it
	 * differs, then the displayable flags.
	 */
	public String inspectFull(String sep)
	{
		String out = "";

		for (TrackElement e : TrackElement.values())
		{
			if (hasMeta(e))
			{
				Object t = getMetaObject(e);
				if (t == null)
					t = "";

				String fmt = format(e);

				out += e;
				out += "=" + t;
				if (!fmt.equals(t.toString()))
					out += " (" + fmt + ")";

				out += sep;
			}
		}

		out += "flags=" + flagsString();

		return out;
	}

	public String flagsString()
	{
		String flags = "";

		for (TrackFlag f : TrackFlag.values())
		{
			if (getFlag(f))
			{
				if (TrackFlag.isDisplayable(f))
				{
					if (flags.length() > 0)
						flags += ",";
					flags += flagName(f);
				}
			}
		}

		return flags;
	}

	public String inspect(String sep)
	{
		String out = getTitle() + sep;

		if (artistItem != null)
			out += "artist=" + artistItem.name + sep;

		if (albumItem != null)
			out += "album=" + albumItem.name + sep;

		if (genreItem != null)
			out += "genre=" + genreItem.name + sep;

		// The UID here is the key(), not the iTunes ID.
		out += ("uid=" + getUID() + " pid=" + getPersistentID() + sep);

		if (getITunesID() > 0)
			out += "iid=" + getITunesID() + sep;

		out += "format=" + getFormat() + " source=" + sourceString() + sep;

		out += "crc=" + crcString() + sep;

		// Calling getFileExists here can update the stored path and kNotFound as a side effect.
		File f = getFileExists();

		if (f != null)
			out += "file=" + f.getAbsolutePath() + " exists=" + f.exists();
		else
			out += "file=" + getFilePath() + " exists=NULL";

		out += "modDate=" + getFileDateModified();

		String fs = flagsString();
		if (getFlag(TrackFlag.kAccountedFor))
			fs += "[acct]";
		if (fs.length() > 0)
			out += sep + "flags=" + fs;

		String fp = getFilePath();
		if (fp.length() > 0)
			out += sep + "path=" + fp;

		return out;
	}

	public void updateTags(Track track)
	{
		TrackManager.instance.updateTags(this, track);
	}

	/**
	 * Treats null, 0 and -1 as empty, matching toIntZeroNull.
	 */
	static public boolean isNullOrZero(Comparable<?> t)
	{
		if (t == null)
			return true;

		if (t instanceof Integer)
		{
			int i = ((Integer) t).intValue();
			if (i == 0 || i == -1)
				return true;
		}

		return false;
	}

	public long flagHash()
	{
		return flagBits;
	}

	public void setLossless(boolean b)
	{
		setFlag(TrackFlag.kLossless, b);
	}

	/**
	 * Refreshes the stored size from the file's length when the file resolves and the two differ,
	 * then returns the stored size.
	 */
	public long getTrackSizeOnDisk()
	{
		File f = getFileExists();
		if (f != null)
		{
			long old = getSize();

			long s = f.length();
			if (s != old)
			{
				setSize(s);
			}
		}

		return getSize();
	}

	public boolean isPodcast()
	{
		if (getFlag(TrackFlag.kPodcast) || ITunesMediaKind.Podcast.equals(getITunesMediaKind()))
			return true;
		return false;
	}

	public boolean isMovie()
	{
		return ITunesMediaKind.Movie.equals(getITunesMediaKind());
	}

	public boolean isRingtone()
	{
		return getKind().isRingtone();
	}

	public boolean isTVShow()
	{
		return ITunesMediaKind.TVShow.equals(getITunesMediaKind());
	}

	public boolean isBook()
	{
		if (getKind().isBook() || ITunesMediaKind.AudioBook.equals(getITunesMediaKind()))
			return true;
		return false;
	}

	public boolean isVoiceMemo()
	{
		return ITunesMediaKind.VoiceMemo.equals(getITunesMediaKind());
	}

	public boolean isMusicVideo()
	{
		return ITunesMediaKind.MusicVideo.equals(getITunesMediaKind());
	}

	/**
	 * Writes the low nibble and keeps the cache nibble. Values outside 0..255 become 0 and larger
	 * ones are capped at 15. Example: cache 2 and length 3 give 0x23. kHasArtwork follows whether
	 * either nibble is non-zero.
	 */
	public void setArtworkCount(int length)
	{
		if (length < 0 || length > 255)
			length = 0;

		artworkCount = (byte) ((artworkCount & 0xF0) | Math.min(length, 15)); // low 4 bits
		setFlag(TrackFlag.kHasArtwork, artworkCount != 0);
	}

	/**
	 * Writes the high nibble and keeps the iTunes nibble. Lengths 16..128 are stored as 15, so the
	 * read-back check then prints a mismatch.
	 */
	public void setArtworkCacheCount(int length)
	{
		if (length < 0 || length > 128)
			length = 0;

		artworkCount = (byte) ((artworkCount & 0x0F) | (Math.min(length, 15) << 4));
		setFlag(TrackFlag.kHasArtwork, artworkCount != 0);

		int check = getArtworkCacheCount();
		if (check != length)
		{
			System.err.println("ArtCacheCount failed " + check + " != " + length);
		}
	}

	/**
	 * The larger of the two nibble counts.
	 */
	public int getArtworkCount()
	{
		return Math.max(getArtworkCacheCount(), getArtworkITunesCount());
	}

	public int getArtworkCacheCount()
	{
		// Masking after the shift drops the sign bits the byte carries when the high nibble is 8
		// or more.
		int c = (artworkCount >> 4) & 15;
		return c;
	}

	public int getArtworkITunesCount()
	{
		return artworkCount & 15;
	}

	/**
	 * Requires a tag-capable audio format, no video, and that the track is not a ringtone, voice
	 * memo, podcast or URL track, with both album and artist named. The no* checks are only
	 * meaningful for such tracks.
	 */
	public boolean supportsPerfect()
	{
		if (!hasVideo() && !isRingtone() && !isVoiceMemo() && hasAlbum() && hasArtist() && !isPodcast() && !isURLTrack())
			return supportsTags();

		return false;
	}

	/**
	 * Only M4A, M4B, MP3, M4P and AIFF count as tag-capable.
	 */
	public boolean supportsTags()
	{
		if (!isM4A() && !isM4B() && !isMP3() && !isM4P() && !isAIFF())
			return false;
		return true;
	}

	/**
	 * Without a stored track number, guesses one from the title, which must be at least 3
	 * characters. A leading 1-2 digit number followed by a non-digit is used: "12 Days" gives 12
	 * and "3 Blind" gives 3. Otherwise trailing digits are used: "Song 7" gives 7. The result is 0
	 * when neither applies.
	 */
	public int getTrackNumberInferred()
	{
		int num = getTrackNumber();
		if (num == 0)
		{
			String title = getTitle();
			if (title.length() > 2)
			{
				char c0 = title.charAt(0);
				char c1 = title.charAt(1);
				if (Character.isDigit(c0) && !Character.isDigit(title.charAt(2)))
				{
					if (Character.isDigit(c1))
						num = ((c0 - '0') * 10) + (c1 - '0');
					else
					{
						num = (c0 - '0');
					}

					if (num > 99 || num < 0)
						num = 0;
				} else
				{
					c1 = title.charAt(title.length() - 1);
					if (Character.isDigit(c1))
					{
						c0 = title.charAt(title.length() - 2);
						if (Character.isDigit(c0))
							num = ((c0 - '0') * 10) + (c1 - '0');
						else
							num = (c1 - '0');
					}

				}
			}
		}
		return num;
	}

	public int otherSource()
	{
		if (isLocal())
			return 1;

		return 0;
	}



	public Source other()
	{
		return Source.otherSource(source());
	}

	public void writeSelf(ObjectOutputStream stream) throws IOException
	{
		writeSelf(stream, null);
	}

	/**
	 * Record layout: an int UID, then for each non-transient, non-empty element a one-byte ID
	 * followed by the element's own encoding, closed by byte 0xFF. A null elements argument means
	 * every known element.
	 */
	public void writeSelf(ObjectOutputStream stream, Collection<TrackElement> elements) throws IOException
	{
		stream.writeInt(getUID());

		if (elements == null)
			elements = TrackElementManager.getList();

		for (TrackElement e : elements)
		{
			if (e.isTransient())
				continue;

			Object t = getMetaObjectIf(e);

			if (t == null)
				continue;

			stream.writeByte((byte) e.getID());

			e.writeMeta(stream, t);
		}

		stream.writeByte(255);
	}

	/**
	 * Reads a writeSelf record. The leading int becomes the iTunes ID only for remote tracks. It
	 * stops at 0xFF or after TrackElement.count() entries, throws IOException on an unknown
	 * element ID, and applies values through setMeta.
	 */
	public void readSelf(ObjectInputStream stream) throws IOException
	{

		int id = stream.readInt();
		if (isRemote())
			setITunesID(id);

		for (int x = 0; x < TrackElement.count(); x++)
		{
			// Masking makes the unsigned ID, so the 0xFF terminator reads as 255 here, not -1.
			int elemID = (stream.readByte() & 0xFF);

			if (elemID == 255)
				break;
			TrackElement e = TrackElementManager.instance.findByID(elemID);

			if (e == null)
			{
				throw new IOException("Unable to find elem:" + elemID);
			}
			Object t = e.readMeta(stream);

			// the remote iTunes ID was already taken from the header
			if (e.equals(TrackElement.kTunesID) && this.isRemote())
					;
			else
			{
				if (!e.isTransient)
					setMeta(e, t);
			}
		}
	}

	public boolean isGloballyFiltered()
	{
		TrackTypeFilter tf = TrackFilterManager.getInstance().typeFilters.get(getKind().ext);
		if (tf != null && tf.isGlobalFiltered())
			return true;
		return false;
	}

	public boolean hasArtwork()
	{
		if (getArtworkCount() > 0)
			return true;
		return false;
	}

	public void setPersistentID(String pid)
	{
		setMeta(TrackElement.kPersistentID, pid);
	}

	public String getPersistentID()
	{
		return getMeta(TrackElement.kPersistentID);
	}

	public int getVideoWidth()
	{
		return getMetaInt(TrackElement.kVideoWidth, 0);
	}

	public int getVideoHeight()
	{
		return getMetaInt(TrackElement.kVideoHeight, 0);
	}

	public boolean hasArtist()
	{
		return artistItem.hasName;
	}

	public boolean hasAlbum()
	{
		return albumItem.hasName;
	}

	public boolean hasArtistAlbum()
	{
		return albumArtistItem.hasName;
	}

	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bas);

		writeSelf(oos);

		oos.close();

		return bas.toByteArray();
	}

	/**
	 * Builds a fresh track with a new key, then assigns the source. Source-bound fields are
	 * dropped when the data came from elsewhere.
	 */
	public static Track fromByteArray(byte[] b, int src, boolean fromAnotherSource) throws IOException
	{
		Track t = new Track();
		ByteArrayInputStream bas = new ByteArrayInputStream(b);
		t.readSelf(new ObjectInputStream(bas));
		bas.close();
		t.setSource(src);
		if (fromAnotherSource)
			t.clearSourceUnclonable();
		return t;
	}

	public static Track fromBase64(String s, int src, boolean fromAnotherSource) throws Exception
	{
		return fromByteArray(Base64.decode(s), src, fromAnotherSource);
	}

	/**
	 * Line breaks inserted by the encoder are removed so the result fits on one line.
	 */
	public String toBase64() throws IOException
	{
		String s = new String(Base64.encode(toByteArray()));
		s = s.replaceAll("\n", "");
		s = s.replaceAll("\r", "");
		return s;
	}

	public String relativeFilePathCrossPlatform()
	{
		return relativeFilePath(true);
	}

	public String getAbsolutePath()
	{
		String s = getMeta(TrackElement.kFilePath);
		return s;
	}

	/**
	 * Uses the absolute path, or the relative path when that is empty, and keeps the part after
	 * the last separator. The separator comes from the source, or the platform's if the source is
	 * unknown.
	 */
	public String getFileName()
	{
		String f = getAbsolutePath();
		if (f.length() == 0)
			f = getMeta(TrackElement.kRelPath);

		char sep;
		sep = (source() != null) ? source().fileSeparator : File.separatorChar;

		int ch = f.lastIndexOf(sep);
		if (ch != -1)
			return f.substring(ch + 1, f.length());
		else
			return f;
	}

	public void setSampleRate(short readShort)
	{
	}

	public void setYear(int y)
	{
		setMeta(TrackElement.kYear, new Integer(y));
	}

	public Boolean getEnabledBool()
	{
		return new Boolean(!getFlag(TrackFlag.kUnchecked));
	}

	public boolean hasGenre()
	{
		return genreItem.hasName;
	}

	/**
	 * For local tracks without a stored path, derives one from the iTunes location.
	 */
	public String getAbsoluteFilePath()
	{
		String s = getMeta(TrackElement.kFilePath);
		if (s.length() == 0 && this.isLocal())
		{
			s = ITunesXMLReader.locationToAbsoluteFilePath(getLocation());
		}
		return s;
	}

	public void setFile(File newFile)
	{
		assert newFile != null;
		setMeta(TrackElement.kFilePath, newFile.getAbsolutePath());
	}

	public boolean onCloud()
	{
		return getFlag(TrackFlag.kOnCloud);
	}

	public long getTrackDateModified()
	{
		return getMetaLong(TrackElement.kTrackDateModified, 0);
	}

	public void setTrackDateModified(long l)
	{
		setMeta(TrackElement.kTrackDateModified, new Long(l));
	}

	public long getFileDateModified()
	{
		return getMetaLong(TrackElement.kFileDateModified, 0);
	}

	public void setFileDateModified(long l)
	{
		setMeta(TrackElement.kFileDateModified, new Long(l));
	}

	/**
	 * An explicit iTunes media kind decides: only Music counts. Without one, any track lacking
	 * video counts as music.
	 */
	public boolean isMusic()
	{
		ITunesMediaKind x = getITunesMediaKind();
		if (x != null)
		{
			if (x == ITunesMediaKind.Music)
				return true;
			else
				return false;
		}

		if (!hasVideo())
			return true;

		return false;
	}

	/**
	 * Stores or removes the status when it differs. kMatched is always set to whether the status
	 * is Matched.
	 */
	public void setCloudStatus(ICloudStatus i)
	{
		ICloudStatus old = getCloudStatus();
		if (old != i)
		{
			if (i != null)
				metaData.put(TrackElement.kICloudStatus, i);
			else
				metaData.remove(TrackElement.kICloudStatus);
		}

		boolean b = ICloudStatus.Matched.equals(i);

		setFlag(TrackFlag.kMatched, b);
	}

	public boolean isMatched()
	{
		return ICloudStatus.Matched.equals(getCloudStatus());
	}

	/**
	 * Stores the given cloud status and media kind, each only when non-null.
	 */
	private void updateCloudStatus(ICloudStatus status, ITunesMediaKind iTunesMediaKind)
	{
		Boolean onComputer = null;
		Boolean notOnComputer = null;
		Boolean onCloud = null;
		Boolean notOnCloud = null;

		if (status != null)
		{
			setCloudStatus(status);
			switch (status)
			{
			case Matched:
				onCloud = true;
				break;
			case Purchased:
				onCloud = true;
				break;
			case Uploaded:
				onCloud = true;
				break;
			case Duplicate:
				notOnCloud = true;
				onComputer = true;
				break;
			case Error:
				notOnCloud = true;
				break;
			case Ineligible:
				notOnCloud = true;
				break;
			case LocalOnly:
				notOnCloud = true;
				break;
			}
		}

		if (iTunesMediaKind != null)
		{
			setITunesMediaKind(iTunesMediaKind);
			switch (iTunesMediaKind)
			{
			}
		}

	}

	public String getCloudStatusString()
	{
		return ICloudStatus.getName(getCloudStatus());
	}

	public ICloudStatus getCloudStatus()
	{
		return ICloudStatus.fromString(getMetaObject(TrackElement.kICloudStatus));
	}

	public boolean hasPersistentID()
	{
		boolean inMap = metaData.containsKey(TrackElement.kPersistentID);
		boolean nonEmpty = getPersistentID().length() > 0;
		assert inMap == nonEmpty;
		return inMap;
	}

	public ITunesMediaKind getITunesMediaKind()
	{
		return (ITunesMediaKind) getMetaObject(TrackElement.kITunesMediaKind);
	}

	/**
	 * Records a new media kind and sets related flags: video for MusicVideo and Movie, podcast for
	 * Podcast, and URL for URL. VoiceMemo is not stored when the album or genre name already
	 * identifies a voice memo. URL does not replace an existing kind, though the URL flag is still
	 * set. TrackManager hears about the change before the map is updated.
	 */
	public boolean setITunesMediaKind(ITunesMediaKind k)
	{
		ITunesMediaKind old = getITunesMediaKind();
		if (old != k)
		{
			if (k != null)
				switch (k)
				{
				case Music:
					break;
				case MusicVideo:
					setFlag(TrackFlag.kFlagHasVideo, true);
					break;
				case Movie:
					setFlag(TrackFlag.kFlagHasVideo, true);
					break;
				case Podcast:
					setFlag(TrackFlag.kPodcast, true);
					break;
				case TVShow:
					break;
				case AudioBook:
					break;
				case VoiceMemo:
					if (getAlbum().equals("Voice Memos") || getGenre().equals("Voice Memo"))
					{
						return false;
					}
					break;

				case URL:
					setFlag(TrackFlag.kURLTrack, true);
					if (old != null)
						return false; // Don't override other settings
					break;
				case ITunesU:
					break;
				default:
					break;

				}

			TrackManager.instance.ITunesMediaKindChanged(this, old, k);

			if (k != null)
				metaData.put(TrackElement.kITunesMediaKind, k);
			else
				metaData.remove(TrackElement.kITunesMediaKind);

			return true;
		}
		return false;
	}

	/**
	 * Maps each deprecated media-kind flag to its iTunes media kind. Any other flag returns false.
	 */
	public boolean setITunesMediaKind(TrackFlag x)
	{
		switch (x)
		{
		case kTVShow:
			return setITunesMediaKind(ITunesMediaKind.TVShow);

		case kMusicVideo:
			return setITunesMediaKind(ITunesMediaKind.MusicVideo);

		case kMovie:
			return setITunesMediaKind(ITunesMediaKind.Movie);

		case kPodcast:
			return setITunesMediaKind(ITunesMediaKind.Podcast);

		case kITunesU:
			return setITunesMediaKind(ITunesMediaKind.ITunesU);

		case kAudioBook:
			return setITunesMediaKind(ITunesMediaKind.AudioBook);

		case kVoiceMemo:
			return setITunesMediaKind(ITunesMediaKind.VoiceMemo);
		}
		return false;
	}

	public boolean availableOnCloud()
	{
		ICloudStatus i = getCloudStatus();
		if (i != null)
			return i.availableOnCloud();
		return false;
	}

	/**
	 * Returns "Computer", "iCloud", "Computer & iCloud" or "Not Found", depending on whether the
	 * file resolves and the cloud status reports availability.
	 */
	public String getCloudLocationString()
	{
		File f = getFileExists();
		String out = "";
		if (f != null)
			out = "Computer";

		if (availableOnCloud())
		{
			if (out.length() > 0)
				out += " & ";
			out += "iCloud";
		}
		if (out.length() == 0)
			out = "Not Found";
		return out;
	}

	public boolean isURLTrack()
	{
		if (getFlag(TrackFlag.kURLTrack) || ITunesMediaKind.URL.equals(getITunesMediaKind()))
			return true;
		return false;
	}

	public boolean formatUnknown()
	{
		if (getKind() == null || !getKind().supported())
			return true;

		return false;
	}

	public void setKind(MediaKind k)
	{
		assert k != null;

		this.kind = k;
		getKind().supported();
	}

	public MediaKind getKind()
	{
		return this.kind;
	}

	/**
	 * Clears identity, location and cloud elements through setMeta, so flag-backed ones are
	 * cleared as flags and the map entries are removed.
	 */
	public void clearSourceUnclonable()
	{
		for (TrackElement k : new TrackElement[] { TrackElement.kPersistentID, TrackElement.kICloudStatus, TrackElement.kOnCloud, TrackElement.kLocation,
				TrackElement.kFilePath, TrackElement.kMatched, TrackElement.kOnCloud })
		{
			clearMeta(k);
		}
	}

	public void clearMeta(TrackElement meta)
	{
		setMeta(meta, null);
	}

	/**
	 * Returns the volume root of the track's path, or "" for cloud tracks and short or
	 * unrecognized paths. On Mac, "/Volumes/Disk/a.mp3" gives "/Volumes/Disk". Elsewhere, a drive
	 * path gives e.g. "C:\", and a UNC path gives "\\server\share".
	 */
	public String getVolume()
	{
		if (!onCloud())
		{
			String path = getAbsoluteFilePath();
			if (path.length() > 5)
			{
				if (Platform.isMac())
				{
					if (path.startsWith("/Volumes/"))
					{
						int ch = path.indexOf('/', 10);
						if (ch != -1)
						{
							path = path.substring(0, ch);
							return path;
						}
					}
				} else
				{
					if (path.charAt(1) == ':')
						return path.substring(0, 3);
					if (path.startsWith("\\\\"))
					{
						int ch = path.indexOf('\\', 3);
						if (ch != -1)
						{
							ch = path.indexOf('\\', ch + 2);
							if (ch != -1)
							{
								path = path.substring(0, ch);
								return path;
							}
						}
					}
				}
			}
		}
		return "";
	}

	public boolean mayHaveVideo()
	{
		if (hasVideo())
			return true;

		if (getKind().isVideoKind())
			return true;

		return false;
	}

	public File[] getArtwork() throws Exception
	{
		Source s = Source.getSource(this);
		if (s != null)
			return s.getArtwork(this);
		else
			throw new Exception("No source");
	}

	/**
	 * Builds e.g. the formatted time plus " 256kbps" plus the kind name, leaving out the time and
	 * bitrate when they are 0.
	 */
	public String getTrackMediaInfo()
	{
		String info = "";
		if (getTime() > 0)
			info += format(TrackElement.kTime);

		if (getBitRate() > 0)
			info += " " + getBitRate() + "kbps";

		info += " " + getKind().toString();
		return info;
	}

	/**
	 * Adds each present element under its name, plus a "<name>_fmt" entry when the formatted text
	 * differs from the raw value, and the displayable flags under "flags".
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject j = new JSONObject();

		for (TrackElement e : TrackElement.values())
		{
			if (hasMeta(e))
			{
				Object t = getMetaObject(e);
				if (t == null)
					t = "";

				String fmt = format(e);

				j.put(e.name, t);
				if (!fmt.equals(t.toString()))
					j.put(e.name + "_fmt", fmt);
			}
		}

		j.put("flags", flagsString());

		return j;
	}

	/**
	 * Dumps this track's values for every unique and sparse index TrackManager maintains.
	 */
	public String inspectIndexes(String sep)
	{
		String out = "";
		for (TrackElement e : TrackManager.instance.uniqueIndexes)
		{
			Object t = getMetaObject(e);
			out += e + "=" + t + sep;
		}

		for (TrackElement e : TrackManager.instance.sparseIndexes)
		{
			Object t = getMetaObject(e);
			out += e + "=" + t + sep;
		}

		return out;
	}

	public boolean isAccounted()
	{
		return getFlag(TrackFlag.kAccountedFor);
	}

}
