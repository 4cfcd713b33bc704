/*
 * Models one playlist or folder of a sync source, holding its tracks as an ordered list of
 * persistent IDs backed by a hash set for fast membership tests, both changed only while locking
 * the list. Track objects are resolved on demand through TrackManager, and the parent folder is
 * resolved lazily through PlaylistManager from stored parent ids and then cached. New data for an
 * existing playlist arrives through merge, which reports what changed as bit flags. writeSelf and
 * readSelf move the fields to and from a stream in one fixed order, and toByteArray and
 * fromByteArray wrap them for byte arrays.
 */
package ss.playlists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.ITunesMediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * Represents a playlist in a given SuperSync source
 * 
 */
public class Playlist extends TrackFilter implements SuperSyncConstants, Version, Cloneable {
	/**
	 * Shared by every playlist for debug checks, id-map updates, lookups in the other source and
	 * change notices.
	 */
	static PlaylistManager mgr = PlaylistManager.instance;
	static Log log = Log.getLog("Source");
	/** The location of the .m3u file if this was an m3u playlist */
	private String m3uFilePath = "";
	/** True if this playlist is or should be considered a master playlist */
	boolean isMaster = false;
	boolean visible = true;
	private boolean allItems;
	boolean smart = false;
	boolean isFolder = false;
	boolean folderExpanded = false;
	private boolean fullySynched = false;
	private String persistentID = "";
	private String name = "";
	private int id;
	/**
	 * Taken from the static counter suid when the object is built, so each constructed playlist
	 * gets its own number, starting at 1000; compareTo falls back to it when neither id can
	 * decide.
	 */
	public final int uid = suid++;
	int level = 0;
	/**
	 * The counterpart playlist in the other source; when it is non-null, hasSync and isSynched
	 * report true and getReplacePlaylist returns it without a name search.
	 */
	private Playlist syncPlaylist;
	static boolean maxDebug = false;
	/**
	 * These ids are what is stored and written out; the Playlist object they name is looked up
	 * later and cached in parent.
	 */
	private String parentPersistentID = "";
	private int parentID = 0;
	/** Kind of iTunes distinguished playlist, 0 if this is not one */
	private int distinguishedKind;
	/** False if the user can't modify this playlist */
	private boolean modifiable = true;
	/**
	 * smart playlist criteria data
	 */
	private String smartCriteria;
	/**
	 * smart playlist info data
	 */
	private String smartInfo;
	public static final int kKindPodcast = 10;
	public static final int kKindMusic = 4;
	public static final int kKindMovies = 2;
	public static final int kKindTV_Shows = 3;
	public static final int kKindBooks = 5;
	public static final int kKindGenius = 26;
	public static final int kKindiTunes_U = 31;
	boolean death = false;
	/**
	 * Volatile so a flag set on one thread is seen by readers on another.
	 */
	private volatile boolean changed = false;
	public boolean getChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	/** database id of source we're attached to */
	public final int source;
	/**
	 * Ordered persistent IDs of the tracks; the same ID may appear more than once, while set keeps
	 * one copy of each for containsTrack. Every bulk change clears and refills both while holding
	 * the lock on this list, so they stay in step.
	 */
	ArrayList<String> tracks = new ArrayList<String>();
	/** internal debug error string */
	String errors = "";
	public boolean flagForRemove = false;
	/** 
	 * Persistent ids of the tracks, for fast lookup
	 */
	HashSet<String> set = new HashSet<String>();
	Playlist mirror = null;
	/**
	 * s is the source id; 0 makes the playlist local and 1 makes it remote.
	 */
	public Playlist(int s) {
		super(Playlist.class.toString());
		source = s;
	}
	public boolean isDistinguished() {
		if (distinguishedKind > 0)
			return true;
		return false;
	}
	public void setDistinguishedKind(int kind) {
		distinguishedKind = kind;
	}
	public int getDistinguishedKind() {
		return distinguishedKind;
	}
	public boolean isDebug() {
		return mgr.isDebug(this);
	}
	public void setLevel(int i) {
		level = i;
	}
	public int getLevel() {
		// Counts the parent hops up to the root: a playlist inside folder B, which sits inside
		// root folder A, gets 2. Past 100 hops the count is returned at once and level is not
		// updated, which stops a looping parent chain from spinning forever.
		int i = 0;
		Playlist p = parent();
		while (true) {
			if (p == null)
				break;
			i++;
			p = p.parent();
			if (i > 100)
				return i;
		}
		if (level != i)
			level = i;
		return level;
	}
	public boolean isModifiable() {
		// Each check can only refuse: a cleared modifiable flag, a master, hidden or smart
		// playlist, an empty name, or one of three fixed names. writeSelf stores this combined
		// answer, so a playlist read back keeps the refusal in its modifiable field.
		if (!modifiable) {
			return false;
		}
		if (isMaster()) {
			return false;
		}
		if (!visible) {
			return false;
		}
		if (isSmart()) {
			return false;
		}
		if (name.length() == 0) {
			return false;
		}
		if ("iTunes DJ".equals(this.getName())) {
			return false;
		}
		if ("Genius".equals(this.getName())) {
			return false;
		}
		if ("Purchased".equals(this.getName())) {
			return false;
		}
		return true;
	}
	public String canSync() {
		return PlaylistSyncManager.instance._canSync(this);
	}
	public static boolean match(Playlist first, Playlist second) {
		// Two nulls match, and a null first never matches a non-null second. Otherwise the call
		// resolves to equals(TrackFilter), so the result comes from compareTo.
		if ((first == null) && (second == null))
			return true;
		if (first != null)
			return first.equals(second);
		return false;
	}
	public void setModifiable(boolean b) {
		modifiable = b;
	}
	public void println(Object t) {
		// Prefixes each log line with the source name, the kind and the quoted name.
		String out = Source.sourceName(this.source);
		out += isFolder ? " folder" : " playlist";
		out += " '" + name + "' " + t;
		log.println(out);
		if (maxDebug && isDebug())
			System.err.println(out);
	}
	static int suid = 1000;
	public int length() {
		return tracks.size();
	}
	public Playlist parent() {
		// Resolved only while the cache is empty and ids exist. A failed lookup leaves parent
		// null, so the next call tries again.
		if ((parent == null) && hasParentIDs())
			parent = PlaylistManager.instance.find(source, parentPersistentID, parentID);
		return parent;
	}
	@Override
	public String toString() {
		// Adds a sync marker, and an error note when the counterpart reports no sync playlist of
		// its own; the id and parent details appear only with maxDebug.
		String out = Source.sourceName(this.source);
		out += isFolder ? "  Folder" : " Playlist";
		out += " '" + name + "'";
		Playlist sync = getSyncPlaylist();
		if (sync != null) {
			out += " (Synchronized)";
			if (!sync.isSynched()) {
				out += " SYNC ERROR";
			}
		}
		if (maxDebug) {
			out += " id="+getID()+" uid=" + uid+
			" count=" + length() + " fs=" + fullySynched + " sp="
					+ (getSyncPlaylist() != null)
					+ " pers=" + getPersistentID();
			out += " par="+getParentPersistentID()+"/" + parentID;
		}
		return out;
	}
	/**
	 * Binary search of a sorted array.
	 * 
	 * @return the index of the key, or -(insertion point + 1) if it isn't found
	 */
	public static int binarySearch(int[] sorted, int key) {
		// Trace for {2,5,9} with key 7: mid=1 holds 5, so first=2; mid=2 holds 9, so upto=2; the
		// loop ends and -(2+1) = -3 is returned, giving insertion point 2.
		int first = 0;
		int upto = sorted.length;
		while (first < upto) {
			int mid = (first + upto) / 2;
			if (key < sorted[mid]) {
				upto = mid;
			} else if (key > sorted[mid]) {
				first = mid + 1;
			} else {
				return mid;
			}
		}
		return -(first + 1);
	}
	public boolean isDisplayable() {
		// Playlists with any distinguished kind are not displayed.
		if (getDistinguishedKind() > 0)
			return false;
		return true;
	}
	public boolean exactMatch(Playlist p) {
		// Tracks are compared as the objects TrackManager resolves at each position, so a position
		// whose ID resolves to null on both sides counts as equal. Parent, folder and smart state
		// are not compared.
		if (!name.equals(p.name))
			return false;
		if (!persistentID.equals(p.persistentID))
			return false;
		if (getID() != p.getID())
			return false;
		if (visible != p.visible)
			return false;
		if (allItems != p.allItems)
			return false;
		if (source != p.source)
			return false;
		if (length() != p.length())
			return false;
		int len = length();
		for (int x = 0; x < len; x++) {
			if (getTrackAt(x) != p.getTrackAt(x)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Try to merge new information into the playlist. The type of change is returned.
	 * 
	 * @param p a Playlist, from the new playlist
	 * @param allowPIDChange true to also take over the id of p
	 */
	public int merge(Playlist p, boolean allowPIDChange) {
		PlaylistManager.checkThread();
		// Bits: 8 for a new name, 0x20 for a new persistent id, visibility or all-items flag, 1
		// for a new parent and 4 for a new track list. Renaming and reordering gives 8|4 = 12. A
		// source mismatch returns 0, the same as no change.
		int flags = 0;
		if (this.source != p.source) {
			println("Error-merge playlists failed.");
			return flags; // not merged
		}
		// An id change is applied through setId, so the manager's id map follows, but it sets no
		// flag.
		if (allowPIDChange && (this.getID() != p.getID())) {
			this.setId(p.getID());
		}
		// The m3u path is copied without raising a flag.
		if (!this.getM3uFilePath().equals(p.getM3uFilePath()))
			this.setM3uFilePath(p.getM3uFilePath());
		if (!name.equals(p.name)) {
			setName(p.name);
			flags |= 8;
		}
		if (!persistentID.equals(p.persistentID)) {
			setPersistentID(p.persistentID);
			flags |= 0x20;
		}
		if (visible != p.visible) {
			visible = p.visible;
			flags |= 0x20;
		}
		if (allItems != p.allItems) {
			allItems = p.allItems;
			flags |= 0x20;
		}
		boolean sameParents = PlaylistManager.sameParents(p, this);
		if (!sameParents ){
			println("Parent changed from "+parent()+" to "+p.parent());
			// The cached parent is dropped after the ids change so the next parent() call resolves
			// the new folder.
			setParentIds(p.getParentID(), p.getParentPersistentID());
			parent = null;
			flags|=1;
		}
		boolean listSame = false; String why = "";
		// Compare the two lists
		int len = p.length();
		// Order matters: [a,b] against [b,a] counts as changed. Any difference in length also
		// counts as changed.
		if (length() == p.length()) {
			listSame = true;
			for (int x = 0; x < len; x++) {
				if (!tracks.get(x).equals(p.tracks.get(x))) {
					listSame = false;
					why = "Track(s) changed.";
					break;
				}
			}
		} else {
			why = "pl track count changed from "+length()+" to "+p.length();
		}
		if (p.length() == 0) {
			why += " [cleared]";
		}
		if (!listSame) {
			// The copy goes through p's resolved Track objects, so IDs p cannot resolve are lost,
			// and a folder ignores the call even though flag 4 is still returned.
			this.setTracks(p.getTracks());
			flags|=4;
		} // const track list same
		if (flags != 0)
			println("Playlist changed: "+why);
		return flags;
	} // merge()
	@Override
	public int compareTo(TrackFilter t) {
		// Orders by source, then folders before playlists, then smart playlists last, then by
		// persistent id when both have one, then by id when both are non-zero, and finally by uid.
		// Null or non-playlist filters always give -1.
		if ((t == null) || (t instanceof Playlist == false))
			return -1;
		// both are playlists
		Playlist other = (Playlist) t;
		int i = source - other.source;
		if (i != 0)
			return i;
		if (isFolder != other.isFolder) {
			if (isFolder)
				return -1;
			return 1;
		}
		if (smart != other.smart) {
			if (smart)
				return 1;
			return -1;
		}
		if ((persistentID.length() > 0) && (other.persistentID.length() > 0)) {
			i = persistentID.compareTo(other.persistentID);
			return i;
		}
		if ((id != 0) && (other.id != 0))
			return id - other.id;
		return uid - other.uid;
	}
	/**
	 * This overloads equals for TrackFilter arguments only; equals(Object) and hashCode are
	 * inherited unchanged.
	 */
	public boolean equals(TrackFilter t) {
		if (compareTo(t) == 0)
			return true;
		return false;
	}
	public String getName() {
		return name;
	}
	public Playlist getSyncPlaylist() {
		return syncPlaylist;
	}
	public Playlist getReplacePlaylist() {
		// Without a sync partner, this falls back to a name lookup in the other source.
		if (syncPlaylist != null)
			return syncPlaylist;
		return PlaylistManager.instance.findByName(this.otherSource(), this);
	}
	public void setName(String name) {
		// Null is stored as an empty string, and names with a newline are reported to the debug
		// log.
		if (name == null)
			name = "";
		int wh = name.lastIndexOf("\n");
		if (wh != -1) {
			this.name = name.substring(wh);
			report("playlist name contains nl");
		}
		this.name = name;
	}
	public int getSource() {
		return source;
	}
	public int otherSource() {
		return Source.otherSource(source);
	}
	public String getPersistentID() {
		// A null id is normalised to an empty string, so callers can test its length safely.
		if (persistentID == null)
			persistentID = "";
		return persistentID;
	}
	public void _setPersistentID(String pid) {
		// Writes the field directly. setPersistentID instead goes through the manager, which is
		// where the manager learns of the new id.
		persistentID = pid;
	}
	public void setPersistentID(String pid) {
		PlaylistManager.instance.setPersistentID(this, pid);
	}
	public int getID() {
		return id;
	}
	/** Sets the playlist id. 
	 * @param id */
	public void setId(int id) {
		// Only a real change does anything. The manager's map is updated before the field, so
		// idChanged receives both the old id and the new one.
		if (this.id != id) {
			if (ss.supersync.SuperSyncConstants.supersync_dev_only) {
				mgr.findByID(getSource(),id);
			}
			// Only update the id map if this playlist is in the playlist manager
			if (isAccountedFor())
				mgr.idChanged(this,this.id, id);
			this.id = id;
		}
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		if ((visible == true) && (this.visible == true)) {
		} else if (visible == !this.visible) {
			// success
		} else {
			System.currentTimeMillis();
		}
		this.visible = visible;
	}
	public boolean isAllItems() {
		return allItems;
	}
	public void setAllItems(boolean allItems) {
		this.allItems = allItems;
	}
	public boolean isMaster() {
		return isMaster;
	}
	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}
	private void changed(int f) {
		// Tells the manager that this playlist changed, passing the change flags.
		mgr.playlistChanged(this, f);
	}
	private void setNeedSyncSort() {
		// Marks the sync order as needing a sort and queues this playlist for the manager's check.
		syncNeedSort = true;
		mgr.needCheck(this);
	}
	public boolean isLocal() {
		// Only source 0 counts as local and only source 1 as remote; any other source is neither.
		if (source == 0)
			return true;
		return false;
	}
	public boolean isRemote() {
		if (source == 1)
			return true;
		return false;
	}
	Track findByID(int i) {
		return TrackManager.instance.findByID(source, i);
	}
	public boolean fullySynced() {
		return fullySynched;
	}
	public Track getTrackAt(int i) {
		// Returns null when the ID at i no longer resolves in this source; an index out of range
		// throws from the list.
		Track t = TrackManager.instance.findByPersistentID(getSource(), tracks.get(i));
		return t;
	}
	public String getPIDAt(int i) {
		return tracks.get(i);
	}
	public boolean containsTrack(Track t) {
		// Tracks from the other source, or with an empty persistent id, are never members. The
		// lookup uses the hash set under the list lock, so its cost does not grow with the
		// playlist's length.
		if (source == t.getSource()) {
			String pid = t.getPersistentID();
			if (pid.length() == 0) return false;
			synchronized (tracks) {
				return set.contains(pid);
			}
		}
		return false;
	}
	public boolean isSmart() {
		return smart;
	}
	/**
	 * Returns true for smart playlists that are neither distinguished nor synched.
	 */
	public boolean canExportPlaylist() {
		// Only smart playlists that are neither distinguished nor have a sync partner qualify.
		if (isSmart() && !isDistinguished() && !isSynched())
			return true;
		return false;
	}
	public String getSmartCriteria() {
		if (smartCriteria == null)
			smartCriteria = "";
		return smartCriteria;
	}
	public void setSmart(boolean smart) {
		this.smart = smart;
	}
	void report(String s) {
		DebugLog.report(this.toString() + " error " + s);
	}
	/**
	 * Starts true, so every new playlist begins marked as needing a sync sort.
	 */
	volatile boolean syncNeedSort = true;
	@Override
	public String inspect() {
		String out = this.toString();
		out += " id=" + id;
		out += " uid=" + uid;
		out += " pid=" + getPersistentID();
		if (hasParent()) {
			out += " parent="+parentID+"/"+getParentPersistentID();
		}
		out += " track_count=" + length();
		if (errors.length() > 0)
			out += " errors=" + errors;
		if (smart)
			out += " smart";
		if (isDistinguished())
			out += " isDistinguished";
		if (isAccountedFor())
			out += " isAccountedFor";
		if (this.convertErr)
			out += " convertErr";
		return out;
	}
	public String inspect(String sep, boolean includeTitles) {
		// Walks the tracks, checking each against its first synchronized track in the other
		// source. A title mismatch adds a warning with a field comparison, and a failed uid lookup
		// sets needResync. Then it lists same-named playlists in the other source that the manager
		// reports as synched with this one.
		String out = inspect();
		boolean needResync = false;
		int count = 0;
		out += sep;
		for (Track t : getTracks()) {
			if (includeTitles)
				out += " track:" + t.mediumTitle() + " [key=" + t.key() + " id=" + t.getITunesID()
						+ " track pid=" + t.getPersistentID() + "]";
			assert t.getSource() == getSource();
			Track s = t.getFirstSynchronizedTrack();
			String syncErr = "";
			if (s != null) {
				assert s.getSource() != getSource();
				if (includeTitles)
					out += " sync=" + s.toString();
				if (!s.getTitle().equals(t.getTitle())) {
					syncErr += " WARN sync title " + s.getTitle() + " != " + t.getTitle();
					syncErr += TrackManager.instance.compareTracks(s, t, "\n");
				}
				Track t1 = TrackManager.instance.findByID(t.getSource(), t.getUID());
				Track t2 = TrackManager.instance.findByID(s.getSource(), s.getUID());
				if (t1 == null) {
					report("track pl t1 failed");
					t1 = TrackManager.instance.findByID(t.getSource(), t.getUID());
					t2 = TrackManager.instance.findByITunesID(t.getSource(), t.getITunesID());
					needResync = true;
				}
				if (t2 == null) {
					report("track pl t2 failed");
					t2 = TrackManager.instance.findByID(s.getSource(), s.getUID());
					needResync = true;
				}
			}
			if (syncErr.length() > 0) {
				out += sep + syncErr;
			}
			out += sep;
			count++;
			// After the 100th track the truncation marker is appended and the walk stops, which
			// keeps the output bounded for large playlists.
			if (count >= 100) {
				out += ".... Truncated (Showing first 100 tracks)"+sep;
				break;
			}
		}
		if (needResync) {
			out += sep + "Warning, needResync";
		}
		for (Playlist o : mgr.getPlaylists(Source.otherSource(source))) {
			String n = o.getName();
			boolean b = n.equals(this.getName());
			if (b) {
				b = mgr.areSynched(this, o);
				if (b) {
					out += sep + "Synched with: " + o;
				}
			}
		}
		return out;
	}
	public boolean setFullySynched(boolean synched) {
		// Returns true only when the stored value actually changes, and logs when it becomes true.
		if (this.fullySynched != synched) {
			this.fullySynched = synched;
			if (synched) {
				println("setFullySynched changed:" + synched);
				if (!synched) {
					new Exception(toString()).printStackTrace();
				}
			}
			if (!synched && (syncPlaylist != null)) {
				new IllegalAccessError("sync playlist set and not fully synched called");
			}
			return true;
		}
		return false;
	}
	public boolean setSyncPlaylist(Playlist p) {
		// Compares by reference, so passing the same partner again returns false and logs nothing.
		if (p != this.syncPlaylist) {
			if (isDebug()) println("Set Sync Playlist: " + p);
			this.syncPlaylist = p;
			return true;
		}
		return false;
	}
	private boolean accountedFor = false;
	public ArrayList<Track> getTracks() {
		// Builds a new list on every call. IDs that no longer resolve are skipped and counted, and
		// in dev builds the first four are named in the log. A folder always returns an empty
		// list.
		ArrayList<Track> list = new ArrayList<Track>();
		if (!isFolder()) {
			int errs = 0;
			String debug = "";
			synchronized (tracks) {
				for (String pid : tracks) {
					Track t = TrackManager.instance.findByPersistentID(source, pid);
					if (t != null)
						list.add(t);
					else {
						errs++;
						if (SuperSyncConstants.supersync_dev_only && (errs < 5)) {
							debug += pid + ",";
						}
					}
				}
			}
			if (errs > 0)
				println("getTracks failed with "+errs+" errors. "+debug);
		}		
		if (isFolder() && (list.size() > 0))
			assert false;
		return list;
	}
	public Track[] getTrackArray() {
		ArrayList<Track> list = getTracks();
		Track[] out = new Track[list.size()];
		list.toArray(out);
		return out;
	}
	public boolean hasSync() {
		if (syncPlaylist != null)
			return true;
		return false;
	}
	public boolean isSynched() {
		if (syncPlaylist != null)
			return true;
		return false;
	}
	public boolean isFolder() {
		return isFolder;
	}
	public void setFolder(boolean b) {
		isFolder = b;
	}
	public void setSmartCriteria(String s) {
		// Stored after trimBase64 strips control characters.
		smartCriteria = Playlist.trimBase64(s);
	}
	public String getParentPersistentID() {
		assert(parentPersistentID != null);
		return parentPersistentID;
	}
	public void setParentPersistentID(String s) {
		// A playlist cannot be its own parent. An empty id is allowed and clears the parent, with
		// a warning in beta builds when a parent id was set before.
		if ((s.length()>0) && getPersistentID().equals(s))
			throw new IllegalArgumentException("parent id can't equal persistant id");
		if ((s.length()==0) && (parentPersistentID.length() > 0) && isBeta) {
			System.err.println("Warning, clearing parent persistant id");
		}
		parentPersistentID = s;
	}
	public void setParent(Playlist p) {
		// Null clears both parent ids. This playlist itself and non-folders are rejected, and the
		// cache is set before the ids so that checkParent confirms the given object.
		if (p == null) {
			setParent("",0);
			return;
		}
		if (p == this) 
			throw new IllegalArgumentException("bad recursive parent.");
		if (p!=null && !p.isFolder()) {
			throw new IllegalArgumentException("setParent not to folder? "+p);
		}
		this.parent = p;
		this.setParent(p.getPersistentID(), p.getID());
	}
	protected Playlist parent = null; // cache parent lookup
	public void setParent(String pid, int id) {
		// Unlike setParentIds, this runs checkParent, which may replace both ids with the resolved
		// folder's current values.
		this.setParentPersistentID(pid);
		this.parentID = id;
		checkParent();
	}
	public String getParentPath() {
		return getParentPath("\n");
	}
	public String getParentPath(String sep) {
		// Builds the path with the root first. With root A holding folder B holding this playlist,
		// p is B first, giving "B", then A, giving "A" + sep + "B". At most 22 names are joined.
		String out = "";
		Playlist p = parent();
		int x = 0;
		while (p != null) {
			if (out.length() > 0) {
				out = p.name + sep + out;
			} else
				out = p.name;
			p = p.parent();
			if (x++ > 20)
				break;
		}
		return out;
	}
	public boolean hasParent() {
		if (parent() != null)
			return true;
		return false;
	}
	@Override
	public Object clone() {
		Playlist src = this;
		Playlist dst;
		try {
			dst = (Playlist) super.clone();
		} catch (CloneNotSupportedException cne) {
			// When cloning is refused, a blank playlist with source -1 comes back instead of a
			// copy.
			dst = new Playlist();
		}
		return dst;
	}
	/**
	 * dummy constructor invoked by Playlist.clone when cloning isn't supported
	 */
	private Playlist() {
		super(null);
		source = -1;
	}
	public boolean isAccountedFor() {
		return accountedFor;
	}
	public boolean hasPersistentID() {
		if (getPersistentID().length() == 0)
			return false;
		return true;
	}
	public static String trimBase64(String s) {
		// Keeps only characters whose code is above 20, so "ab\ncd" becomes "abcd". Null or empty
		// input gives "".
		if ((s != null) && (s.length() > 0)) {
			StringBuffer sb = new StringBuffer(s.length());
			for (int x = 0; x < s.length(); x++) {
				char c = s.charAt(x);
				if (s.charAt(x) > 20)
					sb.append(c);
			}
			s = sb.toString();
		} else
			return "";
		return s;
	}
	public void setSmartInfo(String smartInfo) {
		this.smartInfo = Playlist.trimBase64(smartInfo);
	}
	public String getSmartInfo() {
		if (smartInfo==null)
			smartInfo="";
		return smartInfo;
	}
	public boolean convertErr = false;
	public int substitutes = 0;
	/**
	 * Added to by _setTracksByIndex for each value that finds no track; it is never reset here, so
	 * it grows across repeated loads.
	 */
	public int missing = 0;
	public void writeSelf(ObjectOutputStream stream) throws IOException {
		// The field order here must match readSelf. The int, short, boolean and long zeros after
		// the folder flags hold fixed places in the format. Only tracks that getTracks can resolve
		// are written, and parent ids come from the resolved parent object, or 0 and "" when there
		// is none.
		assert getName().length()>0;
		stream.writeInt(getID());
		stream.writeUTF(getName());
		stream.writeUTF(persistentID.toString());
		stream.writeBoolean(isSmart());
		stream.writeBoolean(isFolder());
		// Written as false for non-folders.
		stream.writeBoolean(isFolder()&&folderExpanded); // write as false if not a folder
		stream.writeInt(0);
		stream.writeShort(0);
		stream.writeBoolean(isMaster);
		stream.writeBoolean(false);
		stream.writeLong(0);
		stream.writeInt(uid);
		Collection<Track> list = getTracks();
		stream.writeInt(list.size());
		for (Track t:list) {
			assert t.hasPersistentID();
			stream.writeUTF(t.getPersistentID());
		}
		// get the parent reference
		Playlist p = parent();
		if (p != null) {
			if (p.persistentID.length()==0)
				System.err.println("write playlist with missing parent id.");
			stream.writeInt(p.id);
			stream.writeUTF(p.persistentID);
		} else {
			if (hasParentIDs()) {
				System.err.println("write playlist parent error."+this);
			}
			stream.writeInt(0);
			stream.writeUTF("");
		}
		stream.writeUTF(getSmartCriteria());
		stream.writeUTF(getSmartInfo());
		stream.writeInt(getDistinguishedKind());
		stream.writeBoolean(isModifiable());
	}
	public void readSelf(ObjectInputStream stream) throws IOException {
		// Reads in exactly writeSelf's order. The placeholder values and the stored uid are read
		// and thrown away, so the object keeps its own uid. setPersistentID routes the id through
		// the manager.
		setId(stream.readInt());
		setName(stream.readUTF());
		setPersistentID(stream.readUTF());
		setSmart(stream.readBoolean());
		if (this.isDebug()) System.err.println("Read smart");
		setFolder(stream.readBoolean());
		// isFolder has just been read, so a stored expanded flag is dropped for non-folders.
		folderExpanded = stream.readBoolean() && isFolder;
		stream.readInt();
		stream.readShort();
		isMaster = stream.readBoolean();
		stream.readBoolean();
		stream.readLong();
		stream.readInt();
		int len = stream.readInt();
		ArrayList<String> pids = new ArrayList<String>(len);
		for (int x = 0; x < len; x++) {
			String pid = stream.readUTF();
			pids.add(pid);
		}
		// Java evaluates arguments left to right, so the int is read before the string, as
		// writeSelf wrote them. The parent is not resolved here; parent() resolves it on first
		// use.
		setParentIds(stream.readInt(),stream.readUTF());
		setSmartCriteria(stream.readUTF());
		setSmartInfo(stream.readUTF());
		setDistinguishedKind(stream.readInt());
		setModifiable(stream.readBoolean());
		// Tracks are resolved last, through the persistent-id index, and each ID that does not
		// resolve adds to missing.
		_setTracksByIndex(pids,TrackElement.kPersistentID);
	} // read
	
	/** Utility function to set the list of tracks by index and count missing tracks
	 * 
	 * @param list
	 * @param element the track element the list values are looked up by
	 */
	private void _setTracksByIndex(ArrayList<? extends Object> list, TrackElement element) {
		// Each value is looked up in TrackManager's index for the given element. Found tracks keep
		// their order, and the result replaces the list through setTracks, which does nothing for
		// folders.
		ArrayList<Track> list2 = new ArrayList<Track>();
		for (Object obj:list) {
			Track t = TrackManager.instance.findIndex(source, element, (Comparable)obj);
			if (t==null) {
				// try to fix itunes id problem
				String s = obj.toString();
				/* do special iTunes id lookup */
				if (s.startsWith("iTunesID=")) {
					int end = s.indexOf(",");
					if (end != -1) {
						s = s.substring(9,end);
						TrackManager.instance.findIndex(source, TrackElement.kUID,s);
					}
				}
			}
			if (t!=null) {
				list2.add(t);
			} else {
				missing++;
			}
		}
		setTracks(list2);
	}
	public void setUIDTracks(ArrayList<Integer> list) {
		// Values are track uids.
		_setTracksByIndex(list,TrackElement.kUID);
	}
	public void setITunesTracks(ArrayList<Integer> tracks) {
		// Values are iTunes track ids.
		_setTracksByIndex(tracks, TrackElement.kTunesID);
	}
	// Helper method for adding a track to the data structures
	private void _addOne(Track t) {
		// The caller must hold the lock on tracks. A duplicate ID is appended to the list again,
		// while set keeps only one copy.
		String pid = t.getPersistentID();
		if (pid.length() == 0) {
			System.err.println("_addOne PL no PID:"+t);
			if (isBeta) System.err.println(t.inspectFull("\n"));
		}
		assert pid.length()>0;
		tracks.add(pid);
		set.add(pid);
	}
	public void setITunesTracks(Collection<Integer>trackIDList, HashMap<Integer,Track>trackMap) {
		// Ids absent from trackMap are skipped quietly and, unlike _setTracksByIndex, not counted
		// in missing.
		synchronized (tracks) {
			tracks.clear();
			set.clear();
			for (int i:trackIDList) {
				Track t = trackMap.get(i);
				if (t != null) {
					_addOne(t);
				}
			}
		}
	}
	private void setParentIds(int pid, String ppid) {
		// Sets the ids without checkParent and without clearing the cache, so callers that change
		// the parent must reset parent themselves, as merge does.
		this.setParentPersistentID(ppid);
		this.parentID = pid;
	}
	
	public byte[] toByteArray() throws IOException {
	       // The bytes begin with ObjectOutputStream's stream header, which fromByteArray's
	       // ObjectInputStream expects to find.
	       ByteArrayOutputStream bas = new ByteArrayOutputStream();
	       ObjectOutputStream oos = new ObjectOutputStream(bas);
	       writeSelf(oos);
	       oos.flush();
	       oos.close();
	       bas.close();
	       return bas.toByteArray();
	}
	public void fromByteArray(byte[] b) throws IOException {
		ByteArrayInputStream bas = new ByteArrayInputStream(b);
		ObjectInputStream oos = new ObjectInputStream(bas);
		readSelf(oos);
		bas.close();
	}
	public void setAccountedFor(boolean b) {
		accountedFor = b;
	}
	@Override
	public boolean trackMatches(Track t) {
		// A playlist used as a filter matches exactly its member tracks.
		return containsTrack(t);
	}
	@Override
	public String getFilterImage() {
		return null;
	}
	@Override
	public String getFilterName() {
		return null;
	}
	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rPlaylists;
	}
	public void setFlags(TrackFlag flag) {
		// Sets the flag on each track that still resolves.
		for (Track t:this.getTracks()) {
			t.setFlag(flag, true);
		}
	}
	/** 
	 * Verify the parent of this playlist object and refresh the cached parent and its ids.
	 * @return false if the parent can't be found
	 */
	public boolean checkParent() {
		// Given parent ids, a missing or mismatched cache is looked up again, and a found parent
		// overwrites both stored ids with its own, so they follow the folder's current values.
		// Without ids, any cached parent is dropped. Returns false only when ids exist but no
		// folder is found.
		Playlist p = parent();
		if (hasParentIDs()) {
			if ((p == null) || (!p.persistentID.equals(parentPersistentID))) {
				parent = PlaylistManager.instance.find(source, parentPersistentID, parentID);
				if (parent==null) {
					return false;
				}
				// If this playlist object has the parent object, then we set the parent info props
				parentPersistentID = parent.persistentID;
				parentID = parent.id;
			}
		} else {
			if (p != null) {
				parent = null;
			}
		}
		return true;
	}
	boolean hasParentIDs() {
		// Either id alone counts as having a parent.
		if ((getParentPersistentID().length()>0) || (parentID != 0))
			return true;
		return false;
	}
	public int getParentID() {
		return parentID;
	}
	private boolean syncInProgress = false;
	public void setSyncInProgress(boolean syncInProgress) {
		// Logs only real changes, and only for debug playlists.
		if ((this.syncInProgress != syncInProgress) && isDebug())
			println("setSyncInProgress "+syncInProgress);
		this.syncInProgress = syncInProgress;
	}
	public boolean getSyncInProgress() {
		return syncInProgress;
	}
	/** Utility function to set the list of tracks directly. No check is made at this time
	 * 
	 * @param list - list of track objects (must be same source as playlist)
	 */
	public void setTracks(Collection<Track> list) {
		// Folders hold no tracks, so the call is ignored for them. Every track is expected to have
		// a persistent id; _addOne logs one that does not.
		if (isFolder())
			return;
		synchronized (tracks) {
			tracks.clear();
			set.clear();
			for (Track t:list) {
				_addOne(t);
			}
		}
	}
	/** Remove a track from this playlist
	 * 
	 * @param remTrack
	 * @return count of instances removed
	 */
	public int removeTrack(Track remTrack) {
		// Removes every instance. For example, [a,b,a] without a returns 2 and leaves [b]. The
		// rebuild goes through getTracks, so IDs that no longer resolve are dropped too. The lock
		// on tracks is reentrant, which lets getTracks and setTracks run inside it.
		int found = 0;
		if (this.containsTrack(remTrack)) {
			ArrayList<Track> list = new ArrayList<Track>();
			synchronized (tracks) {
				for (Track t:getTracks()) {
					if (t.equals(remTrack)) {
						found++;
					} else
						list.add(t);
				}
				if (found>0) {
					this.setTracks(list);
				}
			}
		}
		return found;
	}
	public void setITunesMediaKind(ITunesMediaKind k) {
		for (Track t:this.getTracks()) {
			t.setITunesMediaKind(k);
		}
	}
	public void clearTracks() {
		synchronized (tracks) {
			tracks.clear();
			set.clear();
		} 
	}
	public String getM3uFilePath() {
		return m3uFilePath;
	}
	public void setM3uFilePath(String m3uFilePath) {
		// The path is stored even when no such file exists; that case is only logged.
		this.m3uFilePath = m3uFilePath;
		File f = new File(m3uFilePath);
		if (!f.exists()) {
			System.err.println("Bad m3u file path!"+m3uFilePath);
		}
		
	}
	public void setError(String string) {
		this.errors = string;
	}
	public String getErrors() {
		return errors;
	}
	public void addError(String string) {
		assert string.length()>0;
		// Messages are joined with ", " only while the text is under 256 characters. After that,
		// further messages are dropped, so the total can exceed 256 by at most one message.
		if (errors.length() < 256) {
			if (string.length() > 0) {
				if (errors.length() > 0) {
					errors += ", "; // mult separator
				}
				errors += string;
			}
		}
	}
	/** Returns the files of this playlist's tracks that exist
	 */
	public Collection<File> getFiles() {
		// Tracks whose files are missing are left out, so the result can be shorter than the
		// playlist.
		ArrayList<File> l = new ArrayList<File>();
		for (Track t:getTracks()) {
			File f = t.getFileExists();
			if (f != null)
				l.add(f);
		}
		return l;
	}
	@Override
	public boolean shouldBeVisible() {
		return TrackFilterManager.instance.shouldBeVisible(this);
	}
	public int indexOf(Track t) {
		// Scans for the first position of the track's ID; an empty ID or no match gives -1.
		String pid = t.getPersistentID();
		if (pid.length() > 0) {
			int x = 0;
			for (String s:this.tracks) {
				if (pid.equals(s))
					return x;
				x++;
			}
			return -1;
		}
		return -1;
	}
}
