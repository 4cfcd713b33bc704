/*
 * Defines the shared base for the local and remote library sources, each registered in a static
 * two-slot table under its ID when constructed. A source owns its media directories, which
 * _addDirectory keeps indexed by directory kind, by media kind and as a sorted path array; these
 * decide where a track's file goes and how its relative path is formed. Track and playlist data
 * live in TrackManager and PlaylistManager keyed by the source ID. save() writes them to an index
 * file after a versioned header, and load() reads them back, so both must keep the same field
 * order. Subclasses supply track reading, input streams and rescan tasks, which readLibrary() and
 * startRescan() drive.
 */
package ss.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Shell;
import org.jaudiotagger.ToTrack;

import ss.crc.ArtworkCache;
import ss.crc.CRCTrackManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressDialogExtended;
import ss.gui.progress.ProgressTaskThread;
import ss.logs.TransferLog;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.queues.TrackQueueEntry;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Directories;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.transcoder.FFProbe;
import ss.util.EventTimer;
import ss.util.NVP;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.WorkProgressTimer;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.log.LogFile;
import ss.util.shop.FileShop;

/**
 * This class is the abstract class for SuperSync library sources.  A Source is typically
 * a list of tracks somewhere on the local disk or on a network.  On the local disk those
 * are typically iTunes libraries and local directories.  On the network, those are directories
 * on a remote server.
 */

public abstract class Source implements SuperSyncConstants
{
	/**
	 * Path of the serialized index; save() falls back to getDefaultIndexFile() when it is null,
	 * while load() and peekKind() need it to be set already.
	 */
	File indexFile = null;
    public static final int kLocal = 0;
    public static final int kRemote = 1;
    /**
     * Either kLocal or kRemote for constructed sources; the constructor rejects other values. It
     * is also the slot in sourceList and the key passed to TrackManager and PlaylistManager.
     */
    public final int srcID;
    protected ProgressTaskThread progressTask = null;
    /**
     * Changed only through setOpenState(), which reports unexpected transitions; notOpen() treats
     * every state other than opened as not open.
     */
    private OpenState openState = OpenState.kSourceClosed;
    /**
     * Volatile so a cancel set from another thread is seen by code that polls
     * getUserCanceledLoad().
     */
    volatile  boolean userCanceledLoad = false;
    public ArtworkCache artCache = null; 
    /**
     * Separator of the library's own file system, which can differ from the local one;
     * readHeader() restores it from the index, and relative paths are split and rebuilt with it.
     */
    public char fileSeparator = File.separatorChar;
    boolean exportToXML = false;	
    static final String sep = "\t";
    static final String lf = "\n";
    private boolean needSave = false;
    private boolean readOnly = false;
    /**
     * Written into the header slot that readHeader() loads into fileHasPlaylists, so files saved
     * here always tell load() to read playlists.
     */
    static final boolean readWritePlaylists = true;
    boolean fileHasPlaylists = false;
    boolean keepPortableIndex = false;
    LogFile logfile = null;
    String name = "";
    protected String libraryPersistentID = "";
	int rescanIntervalSeconds = 0;
	boolean downloadAllowed = true;
	/**
	 * Maps each media kind to a non-main directory that claims it; every _addDirectory call
	 * rebuilds it from scratch.
	 */
	private HashMap<MediaKind, MediaDirectory> kindDirectoryMap = new HashMap<MediaKind, MediaDirectory>();
	private ArrayList<MediaDirectory> mediaDirectories = new ArrayList<MediaDirectory>();
	/**
	 * Sorted copy of the directory paths, replaced by a new array on each add rather than edited
	 * in place.
	 */
	private String[] mediaPaths = new String[0]; 
	/**
	 * One slot per MediaDirectory.Kind, indexed by ordinal; setMediaDirectories() throws when two
	 * directories share a kind.
	 */
	private MediaDirectory firstLibrary[] = new MediaDirectory[MediaDirectory.Kind.values().length];
	/**
	 * Kinds that _addDirectory accepts; the constructor fills it with every kind.
	 */
	protected HashSet<MediaDirectory.Kind> allowedDirectoryKinds = new HashSet<MediaDirectory.Kind>(); 
    public boolean compressIndex = false;
    public IRescanner rescanThread = null;
    static Log log = Log.getLog("Source");
	TrackManager tm;
	WorkProgressTimer uploadProgressTimer = new WorkProgressTimer();
	WorkProgressTimer downloadProgressTimer = new WorkProgressTimer();
	private SourceKind sourceKind = SourceKind.kKindUnknown;
	/**
	 * Slot 0 holds the local source and slot 1 the remote one; constructors fill a slot and
	 * close() empties it.
	 */
	static Source[] sourceList = new Source[2];
    ProgressDialogExtended rescanDialog = null;
    /**
     * readHeader() requires the stored major version to equal this one exactly; the minor version
     * is written but ignored on read.
     */
    final int kMajorVersion = 6;
    final int kMinorVersion = 1;
    /**
     * Written at both ends of the header and before the track data; load() takes kMagic+1 in the
     * track-data position to mean the file holds no tracks.
     */
    final int kMagic = 0x840;
	/**
	 * Grows across all calls with one entry per distinct character that validName() has replaced,
	 * each formatted as a switch case line.
	 */
	public static String badChars = "";
	/**
	 * Headless runs try the Java tag reader first; GUI runs try FFProbe first.
	 */
	ProbeMode probeMode = Platform.isHeadless() ? ProbeMode.preferJava : ProbeMode.preferProbe;
	private String uid = "";
	boolean isIpod = false;
	boolean isIPhone = false;
	/**
	 * Saved in and restored from the header; setLastRescanTime() also marks the source dirty.
	 */
	private long lastRescanTime = 0;

	public MediaDirectory getMediaDirectory(MediaDirectory.Kind k)
	{
		return firstLibrary[k.ordinal()];
	}

	/**
	 * Prefers the Main directory and falls back to the Music one, so callers such as
	 * getMainDirectoryPath() and getDirectoryPath(Track) get null only when neither is set.
	 */
	public MediaDirectory getMainLibrary() 
	{
		if(firstLibrary[MediaDirectory.Kind.Main.ordinal()] != null)
		{
			return firstLibrary[MediaDirectory.Kind.Main.ordinal()];
		}
		if(firstLibrary[MediaDirectory.Kind.Music.ordinal()] != null)
		{
			return firstLibrary[MediaDirectory.Kind.Music.ordinal()];
		}
		return null;
	}

	public String getMainDirectoryPath() 
	{
		if(getMainLibrary() != null)
		{
			return getMainLibrary().getDirectoryPath();
		}
		return "";
	}

	/**
	 * Returns a read-only view of the live list, so it reflects later changes made by
	 * _addDirectory and setMediaDirectories().
	 */
	public Collection<MediaDirectory> getMediaDirectories()
	{
		Collection<MediaDirectory> list = Collections.unmodifiableList(mediaDirectories);

		if(list.size() == 0)
		{
			boolean f = this instanceof LocalDirectorySource; 
		}

		return list;
	}

	/**
	 * Registers one directory. Disallowed kinds are dropped with a printed stack trace. Otherwise
	 * the directory becomes the current one for its kind, and any existing entry with the same
	 * path is replaced rather than duplicated. Afterwards the kind map and the sorted path array
	 * are rebuilt from the whole list.
	 */
	private void _addDirectory(MediaDirectory mediaDirectory)
	{
		MediaDirectory toRemove = null;
		
		MediaDirectory dup = firstLibrary[mediaDirectory.kind.ordinal()];
		if(dup != null)
		{
			assert (dup.equals(mediaDirectory));
		}
		boolean ok = allowedDirectoryKinds.contains(mediaDirectory.kind);
		if(!ok)
		{
			new Exception("Warning, ignorning directory: ").printStackTrace();
			return;
		}
		
		firstLibrary[mediaDirectory.kind.ordinal()] = mediaDirectory;

		for(MediaDirectory m : mediaDirectories)
		{
			if(m.getDirectoryPath().equals(mediaDirectory.getDirectoryPath()))
			{
				toRemove = m;
			}
		}
		if(toRemove != null)
		{
			boolean t = mediaDirectories.remove(toRemove);
			assert(t);
		}
		
		mediaDirectories.add(mediaDirectory);
		int mainCount = 0;
		
		// Rebuilt from the whole list because a replaced directory may have claimed media kinds;
		// when two non-main directories claim one kind, the later one in the unsorted list wins.
		kindDirectoryMap.clear();
		for(MediaDirectory m : mediaDirectories)
		{
			if(!m.isMainLibrary())
			{
				for(MediaKind k : m.kinds)
				{
					kindDirectoryMap.put(k, m);
				}				
			} else
			{
				mainCount++;
			}
		}
		
		assert(mainCount <= 1);
		assert(mediaDirectories.size() > 0);
		
		// The sort comes after the kind map is built, so it does not change which directory wins a
		// kind; mediaPaths then follows the sorted order.
		Collections.sort(mediaDirectories);

		String temp[] = new String[mediaDirectories.size()];
		int count = 0;
		for(MediaDirectory d : mediaDirectories)
		{
			temp[count++] = d.path;
		}
		mediaPaths = temp;
	}
	
	/**
	 * Swaps the directory equal to modified for a new one of the same kind at f, then reapplies
	 * the whole set through setMediaDirectories(), which rebuilds the kind map and paths too; the
	 * new list is returned.
	 */
	public ArrayList<MediaDirectory> updateDirectory(MediaDirectory modified, File f) throws Exception
	{
		// remove
		ArrayList<MediaDirectory> l = new ArrayList<MediaDirectory>();
		for(MediaDirectory m : getMediaDirectories())
		{
			if(!m.equals(modified))
			{
				l.add(m);
			}
		}
		
		l.add(new MediaDirectory(modified.kind, f));
		setMediaDirectories(l);
		return l;
	} 

	/**
	 * Returns true when the count differs or when any incoming directory differs from the current
	 * one of its kind. The old set is cleared before the new one is added, so an exception for a
	 * repeated kind leaves only the directories added before it.
	 */
	public boolean setMediaDirectories(Collection<MediaDirectory> dirs) throws Exception
	{
		boolean changed = false;
		assert(dirs != null);
		
		if(dirs.size() == mediaDirectories.size())
		{
			for(MediaDirectory m : dirs)
			{
				if(!m.equals(firstLibrary[m.kind.ordinal()]))
				{
					changed = true;
				}
			}
		} else
		{
			changed = true;
		}
		
		mediaDirectories.clear();
		for(MediaDirectory.Kind k : MediaDirectory.Kind.values())
		{
			firstLibrary[k.ordinal()] = null;    		
		}
		
		for(MediaDirectory d : dirs)
		{
			if(firstLibrary[d.kind.ordinal()] != null)
			{
				throw new Exception("Old format for media libraries... please re-do library setup.");
			}
			_addDirectory(d);
		}
		if(firstLibrary[MediaDirectory.Kind.Flac.ordinal()] != null)
		{
			// FLAC files belong only to the FLAC directory
			for(MediaDirectory d : dirs)
			{
				if(!d.kind.equals(MediaDirectory.Kind.Flac))
				{
					d.kinds.remove(MediaKind.get("flac"));
				}
			}
		}
		return changed;
	}

	/**
	 * Returns the internal array itself; each later add swaps in a new array and leaves this one
	 * as it was.
	 */
	public String[] getMediaPaths() 
	{
		return mediaPaths;
	}

	public File getMusicDir() 
	{
		return new File(getMainDirectoryPath());
	}

	/**
	 * Replaces all directories with a single Main one; failures from setMediaDirectories() are
	 * printed rather than thrown.
	 */
	public void setMainMusicDirectory(String musicLibraryPath)
	{
		ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();
		assert mediaDirectories.size() <= 1;
		MediaDirectory mediaDirectory = new MediaDirectory(MediaDirectory.Kind.Main, musicLibraryPath);
		dirs.add(mediaDirectory);
	
		try
		{
			setMediaDirectories(dirs);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
	}

	/**
	 * Chooses the destination directory for a track in this order: AudioBooks for books, then
	 * TVShows for TV shows (which wins if a track is both), then any directory claiming the
	 * track's media kind, then the main library. Returns null only when none of these is set.
	 */
	public MediaDirectory getDirectoryPath(Track t)
	{
		MediaDirectory d = null;
		
		if(t.isBook()) 
		{
			d = firstLibrary[MediaDirectory.Kind.AudioBooks.ordinal()];
		}

		if(t.isTVShow()) 
		{
			d = firstLibrary[MediaDirectory.Kind.TVShows.ordinal()];
		}
		
		if(d == null)
		{
			d = kindDirectoryMap.get(t.getKind());
		}
		if(d == null)
		{
			d = getMainLibrary();
		}
		return d;
	}

	/**
	 * Builds the target file under the chosen directory. A leading folder named after the
	 * directory kind is stripped so it is not repeated: for example, path "Music/Abba/Gold/01
	 * SOS.mp3" going into a Music directory becomes "Abba/Gold/01 SOS.mp3". The rest is shortened
	 * so that the directory plus path stays within kMaxFileNameLength.
	 */
	public File getDestFile(Track t, String path) throws Exception 
	{
		MediaDirectory d = getDirectoryPath(t);
		if(d == null)
		{
			throw new Exception("No file destination for files of type "+t);
		}
		
		String dir = d.getDirectoryPath();
		assert(dir.length() > 0);
		
		if(dir.length() == 0)
		{
			throw new Exception("bad file destination for files of type "+t);
		}

		assert(path != null && path.length() > 0);
		
		switch (d.kind)
		{
		case AudioBooks:
			path = removePath(path, "audio books");
			path = removePath(path, "books");
			break;
		case TVShows:
			path = removePath(path, "tv shows");
			path = removePath(path, "tvshows");
			break;
		case Video:
			path = removePath(path, "video");
			break;
		case Music:
			path = removePath(path, "music");
			break;
		case Flac:
			path = removePath(path, "flacs");
			path = removePath(path, "flac");
			break;
		case Main:
			break;
		}
		path = validPathLen(path, kMaxFileNameLength - dir.length());
		return new File(dir, path);
	}

	/**
	 * Compares case-insensitively, so match must be lower case, and strips only a whole leading
	 * folder. "Music\x" becomes "x", but "Musical/x" and a bare "music" stay unchanged, because
	 * the character after the match must be a slash or backslash.
	 */
	private String removePath(String path, String match) 
	{
		String p = path.toLowerCase();
		if(p.startsWith(match))
		{
			int len = match.length();
			if(path.length() > len)
			{
				char c = path.charAt(len);
				if(c == '/' || c == '\\')
				{
					return path.substring(len+1);
				}
			}
		}
		return path;
	}

	public final static Source [] sources()		 
	{ 
		return sourceList; 
	}

	/**
	 * A sourceID of -1 marks a track with no source; any other ID indexes sourceList directly, so
	 * the result is null while that source is closed.
	 */
	public static Source getSource(Track t)
	{
		if(t.sourceID != -1)
		{
			Source s = sourceList[t.sourceID];
			return s;
		}
		return null;
	}

	public static boolean hasLocal() 
	{
		if(sourceList[kLocal] != null) 
		{
			return true;
		}
		return false;
	}

	public static boolean hasRemote() 
	{
		if(sourceList[kRemote] != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Any value other than the two IDs maps to 0, the local ID.
	 */
	public static int otherSource(int s)
	{
		if(s == kLocal) return kRemote;
		if(s == kRemote) return kLocal;
		return 0;
	}

	public void userCanceledLoad()
	{
		userCanceledLoad = true;
	}

	public boolean getUserCanceledLoad() 
	{
		return userCanceledLoad;
	}

	public String getOpenStateString()
	{
		return openState.toString();
	}
	
	public boolean notOpen()
	{
		if(openState != OpenState.kSourceOpened)
		{
			return true;
		}
		return false;
	}

	public boolean isOpening()
	{
		if(openState == OpenState.kSourceOpening)
		{
			return true;
		}
		return false;
	}

	public boolean isClosing()
	{
		if(openState == OpenState.kSourceClosing)
		{
			return true;
		}
		return false;
	}

	public boolean isOpen()
	{
		if(openState == OpenState.kSourceOpened)
		{
			return true;
		}
		return false;
	}

	/**
	 * Notifies SourceManager first, then checks the previous state: closed should follow closing,
	 * opened should follow opening, and opening should follow closed, while closing may come from
	 * any state. A mismatch is only printed, and the new state is still stored. Entering closed
	 * also closes the per-source log file.
	 */
	public void setOpenState(OpenState i)
	{
		SourceManager.instance.setOpenState(this, i);
		OpenState expected = null;

		switch(i)
		{
		case kSourceClosed: {
			expected = OpenState.kSourceClosing;
			sourceClosed();
			break; 
		}
		case kSourceOpened: expected = OpenState.kSourceOpening; break;
		case kSourceOpening: expected = OpenState.kSourceClosed	; break;
		case kSourceClosing: expected = null; break; 
		}

		if(expected != null && expected != openState)
		{
			System.err.println("Source State: "+openState + " to "+i+" expected "+expected);
		}
		
		openState = i;
	}
	
	private void sourceClosed()
	{
		logfile.close();
	}

	/**
	 * Collects name/value rows for display: name, kind, one row per directory, a dirty flag when
	 * set, and in headless mode the index path and its modified date.
	 */
	public ArrayList<NVP> getLibraryInfo()
	{
		ArrayList<NVP> l = new ArrayList<NVP>();
		l.add(new NVP("Name", getName()));
		l.add(new NVP("Kind", sourceKind()));

		for(MediaDirectory m : getMediaDirectories())
		{
			l.add(new NVP("Directory: "+m.getType(), m.getDirectoryPath()));
		}
		
		if(needSave)
		{
			l.add(new NVP("Need Save", "true"));
		}
		
		if(Platform.isHeadless()) 
		{
			File f = this.getIndexFile();
			if(f != null)
			{
				l.add(new NVP("Index", f.getAbsolutePath()));
				l.add(new NVP("Saved", FileShop.modDate(f)));
			}
		}
		return l;
	}

	public boolean getNeedSave()
	{
		return needSave;
	}

	public void setNeedSave(boolean v)
	{
		needSave = v;
	}

	public static String sourceKind(SourceKind i)
	{
		return i.displayName();
	}

	/**
	 * Maps the two slot IDs to display names; any other ID gives "??".
	 */
	public static String sourceName(int id)
	{
		switch(id)
		{
		case kLocal: return "Local";
		case kRemote: return "Remote";
		}
		return "??";
	}
	
	protected void setSourceKind(SourceKind i)
	{
		this.sourceKind = i;
	}

	/**
	 * Checks copying playlist p to the opposite source of the one p belongs to, which need not be
	 * this one. Returns the first failing reason, or an empty string when allowed. A local
	 * destination must also report true from isITunesSource().
	 */
	public String canSyncPlaylist(Playlist p)
	{
		Source plSource = getSource(p.getSource());
		Source dstSource = otherSource(plSource);
		
		if(plSource == null)
		{
			return "Playlist Source not open";
		}
		if(dstSource == null)
		{
			return "Playlist destination not open";
		}
		
		if(dstSource.isReadOnly())
		{
			return "Destination is read only";
		}

		if(dstSource.isLocal())
		{
			if(!dstSource.isITunesSource())
			{
				return "Destination is not an iTunes source";
			}
		}
		if(!dstSource.supportsPlaylists())
		{
			return "Destination does not support playlists.";
		}
		return "";
	}

	/**
	 * Runs the checks above, additionally requires this source to support playlists, then hands
	 * both playlists to PlaylistManager; replacePlaylist itself is not checked.
	 */
	public void syncPlaylist(Playlist newPlaylist, Playlist replacePlaylist) throws Exception 
	{
		String err = canSyncPlaylist(newPlaylist);
		if(err.length() != 0)
		{
			throw new Exception(err);
		}
		if(!supportsPlaylists())
		{
			throw new Exception("Source does not support playlists");
		}
		PlaylistManager.instance.playlistTransferred(newPlaylist, replacePlaylist);
	}

	/**
	 * Saves pending changes except while the source is still opening. A failed save shows an error
	 * and clears the dirty flag, so the next period does not retry until something marks the
	 * source dirty again.
	 */
	public void periodicTask()
	{
		if(getNeedSave() && openState != OpenState.kSourceOpening)
		{
			try {
				save();
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.report(e, "Error saving");
				MessageBoxFactory.showError(GUI.shell, "Warning, unable to save library changes. "+e.getMessage());
				setNeedSave(false);
			}
		}
	}

	public abstract SourceKind getKind();

	/**
	 * Resolves the kind from getKind() on first use and caches it. A remote source of the
	 * ITunesLibrary kind reports the XML kind's display name instead.
	 */
	public String sourceKind()
	{
		if(sourceKind == SourceKind.kKindUnknown)
		{
			setSourceKind(getKind());
		}
		if(sourceKind == SourceKind.kITunesLibrary && isRemote())
		{
			return sourceKind(SourceKind.kKindXML);
		}
		return sourceKind(sourceKind);
	}

    public int getSourceID() 
    {
    	return srcID;
	}

	/**
	 * Drops the reference once the rescan reports done, so a finished task reads as null and
	 * startRescan() is free to create a new one.
	 */
	public IRescanner getRescanTask() 
	{
		IRescanner i = rescanThread;
		if(i != null)
		{
			if(i.isDone())
			{
				rescanThread = null;
			}
		}
		return rescanThread;
	}
	
	/**
	 * Registers the new source in sourceList under src after checking that the ID is valid and the
	 * slot is free; the SourceManager notification runs before those checks. It also deletes and
	 * recreates the per-source log file and allows every directory kind.
	 */
	public Source(int src)
    {
		name = sourceName(src);
		tm = TrackManager.instance;
    	this.srcID = src;
    	SourceManager.instance.notifySourceOpening(this);

    	if(src != kLocal && src != kRemote)
    	{
    		throw new IllegalArgumentException("bad source ID.");
    	}
    	
    	if(sourceList[src] != null)
    	{
    		Source o = sourceList[src];
    		throw new IllegalArgumentException("Source already open: '"+o.toString()+"' opening "+this.toString());
    	}

    	File f = new File(Directories.instance.getLogDir(), name+"_log.txt");
    	if(f.exists())
    	{
    		f.delete();
    	}
    	logfile = new LogFile(f, 10 * 1024);
    	
    	println("new source:"+src+" "+name+" log file:"+f.getAbsolutePath());
    	sourceList[src] = this;

		for(MediaDirectory.Kind k : MediaDirectory.Kind.values())
		{
			allowedDirectoryKinds.add(k);
		}
	}

    /**
     * Leaves srcID at -1, which both isLocal() and isRemote() reject.
     */
    private Source()
    {
    	this.srcID = -1;
	}
    /**
     * Returns true if this is the local source
     * @return true if local
     */
	public boolean isLocal() 
	{
		if(srcID == kLocal)
		{
			return true;
		}
		return false;
	}
    /**
     * Returns true if this is the remote source
     * @return true if remote
     */

	public boolean isRemote() 
	{
		if(srcID == kRemote)
		{
			return true;
		}
		return false;
	}

	public boolean isReadOnly() 
	{
		return readOnly;
	}

	public void setReadOnly(boolean b) 
	{
		readOnly = b;
	}

    /**
     * We do <b>not</b> allow directories to have a subdirectory 
     * @param filePath
     * @return true if supported and files overlap
     */

	public boolean checkFileOverlapping(String filePath) 
	{
		// Returns true when filePath equals, lies inside, or contains any media directory, but
		// only for kinds where supportsOverlapCheck() is true; empty paths are skipped.
		if(supportsOverlapCheck())
		{
			for(MediaDirectory md : getMediaDirectories())
			{
				String f1 = md.getDirectoryPath();	
				String f2 = filePath;
				if(f1 != null && f2 != null && f1.length() > 0 && f2.length() > 0)
				{
					boolean within1 = isPathWithin(f1, f2); 
					boolean within2 = isPathWithin(f2, f1);
					
					if(within1 || within2)
					{
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Prefix test that respects folder boundaries. With parent "/m/Music", the children
	 * "/m/Music/a" and "/m/Music" match, while "/m/Music2" fails because the next character is '2'
	 * rather than a separator. A parent that ends in a separator matches any child it prefixes.
	 */
	private static boolean isPathWithin(String child, String parent)
	{
		if(!child.startsWith(parent))
		{
			return false;
		}
		if(child.length() == parent.length())
		{
			return true;
		}
		char last = parent.charAt(parent.length()-1);
		char next = child.charAt(parent.length());
		return last == '/' || last == '\\' || next == '/' || next == '\\';
	}
	
    /**
     * Development builds print to stderr; other builds write to the shared log with a Local or
     * Remote prefix. In both cases the line is also copied to the per-source log file when one
     * exists.
     */
    public void println(Object s) 
	{
    	if(SuperSyncConstants.supersync_dev_only)
    	{
    		System.err.println(s);
    	} else
    	{
    		log.println((isLocal() ? "Local: " : "Remote: ")+ s);
    	}
    	if(logfile != null) logfile.println(s);
    }
	
	public void report(Throwable t, String s)
	{
		log.report(t, s);
		if(logfile != null)
		{
			logfile.report(t, s);
		}
	}
	
	/**
	 * Wraps the message in a new Exception so the log records the caller's stack; unlike
	 * report(Throwable, String), it does not write to the per-source log file.
	 */
	public void report(String s)
	{
		log.report(new Exception((isLocal() ? "Local: " : "Remote: ")+s));
	}

	public String getName() 
	{
		return name;
	}

	public Track findByID(int uid) 
	{
		return tm.findByID(getSourceID(), uid);
	}

	public abstract InputStream getInputStream(Track t) throws Exception;

	public abstract boolean fastInputStream(Track t);

    @Override
	public String toString()
    {
    	return getShortDesc();
    }

	public static Source getSource(int i) 
	{
		return sourceList[i];
	}

	public static Source getLocal() 
	{
		return getSource(0);
	}
	
	/**
	 * Only the local slot is checked.
	 */
	public static ITunesSource getITunesSource()
	{
		Source s = getSource(0);
		if(s != null && s.isITunesSource())
		{
			return (ITunesSource) s;
		}
		return null;
	}

	/**
	 * Only the remote slot is checked; either device flag qualifies.
	 */
	public static Source getIPodSource()
	{
		Source s = getSource(kRemote);
		if(s != null && (s.isIPodSource() || s.isIPhoneSource()))
		{
			return s;
		}
		return null;
	}

	public static Source getRemote()
	{
		return getSource(kRemote);
	}

	public static NetSource getNetSource()
	{
		Source s = getRemote();
		if(s != null && s.isNetSource())
		{
			return (NetSource) s;
		}
		return null;
	}

	public static boolean hasHeadless() 
	{
		if(getLocal() != null && getLocal().isHeadless())
		{
			return true;
		}
		if(getRemote() != null && getRemote().isHeadless())
		{
			return true;
		}
		return false;
	}

	/**
	 * Combines sourceName() with the kind's display name, giving "Local " or "Remote " followed by
	 * the kind and " Library".
	 */
	public String getShortDesc() 
	{
		String out = sourceName(getSourceID())+" ";
		out += sourceKind()+" Library";
		return out;
	}

	/**
	 * Frees the slot in sourceList so another source with this ID can be constructed. It does not
	 * save; pending changes are only logged.
	 */
	public void close()
	{
		println("closing "+this);
		sourceList[srcID] = null;
		if(getNeedSave())
		{
			println("source needs save.");
		}
	}

	protected Globals getGlobals()
	{
		return Globals.getInstance();
	}

	public File getDefaultIndexFile() 
	{
		if(isLocal())
		{
			return Directories.instance.getLocalDataFile();
		}
		if(isRemote())
		{
			return Directories.instance.getRemoteDataFile();
		}

		DebugLog.report("Err");
		return null;
	}

	/**
	 * Writes to a .tmp file first, moves the old index aside to .tmp2, then renames .tmp into
	 * place. If that last rename fails, the old index is moved back from .tmp2; on success .tmp2
	 * is deleted. If the old index cannot be renamed, it is deleted instead, so no backup remains
	 * for that save.
	 */
	public synchronized void save() throws Exception
	{
		if(getIndexFile() == null)
		{
			setIndexFile(getDefaultIndexFile());
		}
		
		if(!canSave())
		{
			return;
		}
		
		if(indexFile == null)
		{
			return;
		}
		File tmp = new File(indexFile.getAbsolutePath()+".tmp");
		File tmp2 = new File(indexFile.getAbsolutePath()+".tmp2");
		
		{
			// The index is always written uncompressed from here, and writeHeader() records this
			// false value.
			compressIndex = false;
			save(tmp);
			if(indexFile.exists())
			{
				boolean ok = indexFile.renameTo(tmp2);
				if(!ok)
				{
					ok = indexFile.delete();
					println("Error renaming "+indexFile.getAbsolutePath()+" to "+tmp2.getAbsolutePath()+" exists="+indexFile.exists());
				}
			}
			boolean ok2 = tmp.renameTo(indexFile);
			if(!ok2)
			{
				println("Error renaming temp "+tmp.getAbsolutePath()+" to "+indexFile.getAbsolutePath()+" exists1="+tmp.exists()+" index exists:"+indexFile.exists());
				tmp2.renameTo(indexFile);
			} else
			{
				tmp2.delete();
			}
		}
	}


	/**
	 * Field order must match readHeader() exactly, including the placeholder booleans, ints and
	 * strings, because the reader consumes them by position. The directory count comes before the
	 * directories, and each directory is told whether there are several. The final int after the
	 * second kMagic is the current track count, which readHeader() returns.
	 */
	protected void writeHeader(ObjectOutputStream fos) throws Exception
	{
		fos.writeInt(kMagic);
		fos.writeUTF("SuperSync");
		fos.writeInt(kMajorVersion);
		fos.writeInt(kMinorVersion);
		fos.writeUTF(getName());
	 	fos.writeUTF(this.getClass().getName());
	 	fos.writeUTF(SuperSync.getPublicKey());
	 	fos.writeUTF(SuperSync.getAppNameAndVersion());
	 	fos.writeLong(System.currentTimeMillis());
	 	fos.writeInt(0); // flags
	 	fos.writeInt(rescanIntervalSeconds);
	 	fos.writeUTF(getITunesXMLPath());
	 	fos.writeUTF(""+fileSeparator);
	 	fos.writeByte((byte) getKind().ordinal());
		fos.writeBoolean(isReadOnly());

		Collection<MediaDirectory> list = getMediaDirectories();
		int dirCount = list.size();
		fos.writeInt(dirCount);
		for(MediaDirectory m : list)
		{
			m.writeSelf(fos, (dirCount>1));
		}
		
		fos.writeBoolean(compressIndex);
		fos.writeBoolean(exportToXML);
		fos.writeBoolean(readWritePlaylists);
		fos.writeBoolean(keepPortableIndex);
		for(int x=0;x<3;x++)
		{
			fos.writeBoolean(false);
		}

		fos.writeLong(lastRescanTime);
		for(int x=0;x<4;x++)
		{
			fos.writeInt(0);
		}
		fos.writeUTF(libraryPersistentID);

		for(int x=0;x<5;x++)
		{
			fos.writeUTF("");
		}
		// Count of extra bytes for the reader to skip; always 0 when written here.
		fos.writeInt(0); // skip
		fos.writeInt(kMagic);
		fos.writeInt(getCount()); // cross check
	}
	public void setITunesXMLPath(String path)
	{
	}

	/**
	 * Rejects files whose leading magic differs or whose major version is not exactly
	 * kMajorVersion; the minor version and most descriptive strings are read and discarded. The
	 * stored kind byte indexes SourceKind.values(), so that enum's order must stay stable between
	 * saves. Returns the track count recorded by writeHeader().
	 */
	protected int readHeader(ObjectInputStream fis) throws Exception
	{
		int magic = fis.readInt();
		if(magic != kMagic)
		{
			throw new IOException("Does not appear to be a valid "+SuperSync.getAppName()+" document.");
		}
		fis.readUTF();
		int major = fis.readInt();
		fis.readInt();
		if(major < kMajorVersion)
		{
			throw new IOException("Sorry, the library you were trying to open is not compatible with this version of SuperSync. \nThe document is too old to read. Re-import is required. ");
		}
		if(major > kMajorVersion)
		{
			throw new IOException("Sorry, the library you were trying to open was created by a newer, incompatible version of "+SuperSync.getAppName()+"."); 
		}
		fis.readUTF();//name
		fis.readUTF(); // class name
		fis.readUTF(); // public key
		fis.readUTF(); // app version
		fis.readLong(); // write date
		fis.readInt(); // bool flags
	 	rescanIntervalSeconds = fis.readInt();
	 	setITunesXMLPath(fis.readUTF());
	 	String fs = fis.readUTF();
	 	if(fs.length() != 1) 
	 	{
	 		fileSeparator = File.separatorChar;
	 	} else
	 	{
	 		fileSeparator = fs.charAt(0);
	 	}

	 	int kind = fis.readByte();
	 	setSourceKind(SourceKind.values()[kind]);
		setReadOnly(fis.readBoolean());
		// Device sources stay read-only whatever flag the file holds.
		if(isIPodSource())
		{
			setReadOnly(true);
		}

		int dirCount = fis.readInt();
		ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();
		for(int x=0;x<dirCount;x++)
		{
			MediaDirectory md = MediaDirectory.readSelf(fis, dirCount > 1);
			dirs.add(md);
		}
		// Throws if the file lists two directories of the same kind.
		setMediaDirectories(dirs);

		compressIndex = fis.readBoolean();
		exportToXML = fis.readBoolean();
		fileHasPlaylists = fis.readBoolean();
		keepPortableIndex = fis.readBoolean();
		for(int x=0;x<3;x++)
		{
			fis.readBoolean();
		}
		lastRescanTime = fis.readLong();

		for(int x=0;x<4;x++)
		{
			fis.readInt();
		}
		libraryPersistentID = fis.readUTF();

		for(int x=0;x<5;x++)
		{
			fis.readUTF();
		}
		// Lets a header carry extra bytes that this reader does not parse.
		int skip = fis.readInt(); // skip
		if(skip > 0)
		{
			fis.skip(skip);
		}
		int magicCheck = fis.readInt(); // magic
		if(magicCheck != kMagic)
		{
			throw new IOException("Invalid data in file.");
		}
		return fis.readInt();
	}

	protected void writeSourceInfo(ObjectOutputStream fos) throws IOException
	{
	}

	protected void writeTracks(ObjectOutputStream fos) throws Exception
	{
		TrackManager.instance.writeTracks(getSourceID(), null, fos);
	}

	protected void writePlaylists(ObjectOutputStream fos) throws Exception
	{
		PlaylistManager.instance.writePlaylists(getSourceID(), fos);
	}

	public boolean canExportToXML() 
	{
		return false;
	}

	/**
	 * Writes the header and subclass source info. For a NetSource only the kMagic+1 marker
	 * follows; other sources write kMagic, tracks, playlists, reserved fields and a closing
	 * kMagic. The finally block closes the stream, tries the XML export and clears the dirty flag
	 * even when writing failed, so the caller gets the exception but the source no longer reads as
	 * dirty.
	 */
	public void save(File f) throws Exception
	{
		if(!canSave()) return;

		boolean writeTracksAndPlaylists = true;
		if(this instanceof NetSource)
		{
			writeTracksAndPlaylists = false;
		}
		
	    ObjectOutputStream fos = null;
		try 
		{
		    FileOutputStream fileOut = new FileOutputStream(f);
		    fos = new ObjectOutputStream(fileOut);
		    writeHeader(fos);
		    writeSourceInfo(fos);
		    // The early return still runs the finally block below.
		    if(this instanceof NetSource)
		    {
			    fos.writeInt(kMagic+1);
		    	return;
		    }
			fos.writeInt(kMagic);

	    	writeTracks(fos);
	    	writePlaylists(fos);

	    	for(int x=0;x<5;x++)
		    {
		    	fos.writeBoolean(false);
		    }
		    for(int x=0;x<5;x++)
		    {
		    	fos.writeUTF("");
		    }

	    	fos.writeInt(kMagic);
		} finally 
		{
			if(fos != null) fos.close();
			
			// save a copy of the index to xml
			try {
				if(exportToXML && canExportToXML())
				{
					exportToXML();
				}
			} catch (Throwable th)
			{
				report(th, "Error exporting to XML.");
			}
			setNeedSave(false);
		}
	}

	protected void readSourceHeader(ObjectInputStream fis) throws Exception
	{
	}

	/**
	 * Reads this source's tracks from the stream and adds them; the base version never reports a
	 * cancel and returns false.
	 */
	protected boolean loadTracks(ObjectInputStream fis) throws Exception, InterruptedException
	{
	 	Collection<Track> list = TrackManager.instance.readTracks(getSourceID(), fis, null);
		addTracks(list);
		return false; // not user canceled
	}

	/**
	 * Reads only the header to learn the stored kind, and falls back to getKind() if the header
	 * left it unknown. Requires indexFile to be set. Side effects of readHeader(), such as
	 * replacing the media directories, still apply.
	 */
	public SourceKind peekKind() throws Exception 
	{
		setSourceKind(SourceKind.kKindUnknown);
		ObjectInputStream fis = null;
		try 
		{
			fis = new ObjectInputStream(new FileInputStream(indexFile));
			readHeader(fis);
		} finally
		{
			if(fis != null)
			{
				fis.close();
			}
		}
	 	if(sourceKind == SourceKind.kKindUnknown)
	 	{
	 		sourceKind = getKind();
	 	}
		return sourceKind;
	}

	public TrackElement getURLKey()
	{
		return TrackElement.kUID;
	}

	/**
	 * Requires indexFile to be set; a missing file leaves the source empty without any error.
	 */
	public synchronized void load() throws Exception, InterruptedException 
	{
		if(indexFile.exists())
		{
			load(indexFile);
		}
	}

	/**
	 * Reads sections in the order save(File) wrote them. The kMagic+1 marker means the file holds
	 * header data only, so loading stops there with the source clean. Playlists and the reserved
	 * trailer are read only when the header flagged playlists and track loading was not canceled.
	 * A canceled load asks the app to close this source.
	 */
	public synchronized void load(File index) throws Exception, InterruptedException
    {
		EventTimer et = new EventTimer();
	    ObjectInputStream fis = new ObjectInputStream(new FileInputStream(index));
	    readHeader(fis);
	    readSourceHeader(fis);
		int magic = fis.readInt();
	    if(magic != kMagic)
	    {
	    	fis.close();
	    	if(magic == kMagic+1)
	    	{
	    		setNeedSave(false);
	    		return;
	    	}
	    	throw new IOException("Not compatible file type.");
	    }
	    setNeedSave(false);
	    boolean stopped = false;
	    try
	    {
		    stopped = loadTracks(fis);
		    if(!stopped && fileHasPlaylists)
		    {
			    loadPlaylists(fis);
			    for(int x=0;x<5;x++)
			    {
			    	fis.readBoolean();
			    }
			    for(int x=0;x<5;x++)
			    {
			    	fis.readUTF();
			    }
			    assert( kMagic == fis.readInt());
		    }
	    } finally
	    {
		    fis.close();
	    }

		if(stopped)
		{
			println("Loading canceled.");
		}
	    println(et.reportString("finished loading... "+getCount()+" track(s) and "+getPlaylists().size()+" playlist(s)."));
	    if(stopped)
	    {
	    	SuperSyncApp.instance.closeSource(this);
	    }
    }

	/**
	 * Adds playlists read for this source ID, passing the current progress task, which may be
	 * null.
	 */
	protected void loadPlaylists(ObjectInputStream fis) throws Exception, InterruptedException 
	{
		Collection<Playlist> list = PlaylistManager.instance.readPlaylists(getSourceID(), fis, progressTask);
		PlaylistManager.instance.add(list);
	}

	/**
	 * Does nothing when no progress task is attached.
	 */
	void setTask(String task, String subtask) throws InterruptedException
	{
		if(progressTask != null)
		{
			progressTask.setTask(task, subtask);
		}
	}

	/**
	 * Passes null as the task so that only the subtask text is supplied.
	 */
	void setSubtask(String subtask) throws InterruptedException
	{
		if(progressTask != null)
		{
			progressTask.setTask(null, subtask);
		}
	}

	/**
	 * Hands the batch to TrackManager together with the current progress task, which may be null.
	 */
	public void addTracks(Collection<Track> tracks) throws InterruptedException
	{
		tm.addTracks(tracks, progressTask);
	}

	/**
	 * Counts come from TrackManager, not from any list held here.
	 */
	public int getCount()
	{
		return tm.getSourceCount(srcID);
	}

	/**
	 * Marks the source dirty for the next periodicTask() save, and updates the progress text only
	 * when the task asks for an update. Always returns false.
	 */
	public synchronized boolean add(Track s) throws InterruptedException 
	{
		tm.addTrack(s);
		needSave = true;

		if(progressTask != null && progressTask.needUpdate()) 
		{
			progressTask.setTask(null, "Added track "+getCount()+" "+s.getTitle());
		}
		return false;
	}

	String replaceChars(String in, char search, char replace)
	{
		return in;
	}

	public static String validName(String in)
	{
		return validName(in, false, -1);
	}

	/**
	 * Strings shorter than maxLen are kept; a string of maxLen characters or more goes to
	 * FileShop.truncateLongFileName().
	 */
	public static String validPathLen(String in, int maxLen)
	{
		if(in.length() < maxLen)
		{
			return in;
		}
	
		return FileShop.truncateLongFileName(in, maxLen);
	}

	public static String validName(String in, boolean isDirPath)
	{
		return validName(in, isDirPath, -1);
	}
	
	/**
	 * After validName(), leading dots and spaces are removed, and a trailing dot or space is
	 * swapped for an underscore, so "Gold." becomes "Gold_".
	 */
	public static String validDirectoryName(String in, int maxLen)
	{
		in = validName(in, false, maxLen);
		while(in.startsWith(".") || in.startsWith(" "))
		{
			in = in.substring(1, in.length());
		}
		while(in.endsWith(".") || in.endsWith(" "))
		{
			in = in.substring(0, in.length()-1)+ "_";
		}
		return in;
	}
	
	/**
	 * @param in the string to convert
	 * @param isDirPath true if directory path
	 * @return converted file name
	 */
	public static String validName(String in, boolean isDirPath, int maxLen)
	{
		boolean hasSpace = false;
		boolean hasPeriod = false;
				    
		for(int x=0;x<in.length();x++)
		{
			boolean replace = false;
			char c = in.charAt(x);
			
			if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
			{
				// allowable
				continue;
			}
			
			if(c < ' ')
			{
				replace = true;
			}
		
			switch(c)
		    {
		    	default: {
					if((c >= 32 && c <= 55295) || (c >= 57344 && c <= 65533) || (c >= 65536 && c <= 1114111))
					{
						// ok, we hope this works across platforms... I think these are always allowed
					} else
					{
						replace = true;
					}
		    		break;
		    	}
		    	case ' ': {
		    		hasSpace = true;
		    		break;
		    	}
		    	case '(':
		    	case '&':
		    	case '+':
		    	case ')':
		    	case '-':
		    	case ',':
		    		{
		    		// allowable
			    	break;
		    	}
		    	case '*':
		    	case '?':
		    	case '"':
		    	case '<':
		    	case '>':
		    	case '|': {
		    		replace = true;
			    	break;
		    	}
		    	case '.': {
		    		hasPeriod = true;
			    	break;
		    	}
		    	case 0xFEFF: 
		    	case 0xFFFE: 
		    			
		    	case 0x200d:
		    	case 0x00a0: 
	    		{
		    		replace = true;
			    	break;
		    	}
		    	case 0xFFFD: {
		    		replace = true;
			    	break;
		    	}
		    	case '\\':
		    	case '/': 
			    {
			    	if(!isDirPath) // no slashes or backslashes in file names. 
			    	{
			    		replace = true;
			    	}
					break;
				}
		    	case ':': {
		    		if(isDirPath) 
		    		{
		    			if(x != 1) // colon OK in Windows "C:\" only..
		    			{
		    				replace = true;
		    			}
		    		}else
		    		{
		    			replace = true;
		    		}
			    	break;
		    	}
		    	case ';': {
		    		replace = true;
			    	break;
		    	}
		    	case 173:{ // invisible dash
		    		replace = true;
			    	break;
		    	}
		    }
			if(replace)
			{
				in = in.replace(c, '_');
				
				// Records each distinct replaced character once in badChars, formatted as a case
				// label with the character.
				String id = "case "+(int)c+":";
				if(badChars.indexOf(id) == -1)
				{
					badChars += id+" // '"+c+"'\n";
				}
			}
		}
		in = in.trim();
	    if(!isDirPath)
	    {
		    while(in.startsWith(".")) // the file names we recommend are not 'hidden' files
		    {
		    	in = in.substring(1,in.length());
		    }
		    if(maxLen > 0 && in.length() > maxLen)
		    {
		    	in = in.substring(0,maxLen);
		    }
		    
		    while(in.endsWith(" ")) // track names we don't like "foo " (with space at the end)
		    {
		    	in = in.substring(0,in.length()-1);
		    }
	    	return in;
	    } 
	    
	    // An over-long directory name is only logged and is returned unchanged.
	    if(in.length() > kMaxFileNameLength)
	    {
	    	log.println("warn long dir name "+in.length()+":"+in);
	    	return in;
	    }

	    return in;
	}
	
	/**
	 * Treats a track as a possible compilation when it is flagged as one, when the artist starts
	 * with VARIOUS or with MULTIPLE and a space, or when the genre is soundtrack, speech or audio
	 * books or starts with COMPILATION. Both fields are upper-cased first, so case does not
	 * matter.
	 */
	public static boolean mayBeCompilation(Track t)
	{
		if(t.isCompilation())
		{
			return true;
		}
		
		String genre = t.getGenre().toUpperCase();
		String artist = t.getArtist().toUpperCase();
		if(artist.startsWith("VARIOUS"))
		{
			return true;
		} else
		if(artist.startsWith("MULTIPLE "))
		{
			return true;
		} else
		if(genre.equals("SOUNDTRACK"))
		{
			return true;
		} else
		if(genre.startsWith("COMPILATION"))
		{
			return true;
		} else
		if(genre.equals("SPEECH"))
		{
			return true;
		} else
		if(genre.equals("AUDIO BOOKS"))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Attaches t as the current progress task and clears its old exception. Headless runs call
	 * t.run() on the calling thread; otherwise ProgressDialog runs it. Exceptions recorded on t
	 * are not rethrown here; doProgressTaskThrowing() does that.
	 */
	public void doProgressTask(Shell s, ProgressTaskThread t) throws Exception
	{
		progressTask = t;
		t.exception = null;
		if(Platform.isHeadless())
		{
			t.run();
		} else
		{
			ProgressDialog.doProgressTask(s, t);
		}
	}


	/**
	 * Always uses the dialog, even when headless, and prints any exception from it instead of
	 * throwing.
	 */
	public void doProgressTaskIgnoreErrors(Shell s, ProgressTaskThread t)
	{
		progressTask = t;
		t.exception = null;
		try {
			ProgressDialog.doProgressTask(s, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doProgressTaskThrowing(Shell s, ProgressTaskThread t) throws Exception
	{
		progressTask = t;
		t.exception = null;

		ProgressDialog.doProgressTask(s, t);
		if(t.exception != null)
		{
			throw t.exception; // rethrow the task's exception
		}
	}

	/**
	 * Reads the field once into a local, so the null check and clearAsync() act on the same task
	 * after the field is cleared.
	 */
	public void clearProgressTask() 
	{
		ProgressTaskThread p = progressTask;
		progressTask = null;
		if(p != null)
		{
			p.clearAsync();
		}
	}

	/**
	 * Builds a library-relative path from tags, with sep between folders. TV shows go under "TV
	 * Shows" and the artist, podcasts under "Podcasts" and the album, and ringtones, movies and
	 * music videos under one folder each. Other non-video tracks get an optional top folder (mode
	 * 2 gives "Music", mode 1 the genre), then the artist or album artist (or "Compilations" or
	 * "Unknown Artist"), then the album or "Unknown Album". Video tracks that match none of these
	 * get no folders.
	 */
	public String organizedPath(Track t, char sep, int mode)
	{
		int fileNameMaxLen = -1;
		String out = "";
		String artist = validDirectoryName(t.getAlbumArtistOrArtist(), fileNameMaxLen);
		String album = validDirectoryName(t.getAlbum(), fileNameMaxLen);
		String title = t.getTitle();
		int track = t.getTrackNumber();
		
		if(t.isTVShow()) 
		{
			out = "TV Shows"+sep;
			if(artist.length() > 0)
			{
				out += artist;
				out += sep;
			}
			 
			// TV episodes are numbered by episode order when it is present, otherwise by track
			// number.
			track = t.getMetaInt(TrackElement.kEpisodeOrder, -1);
			if(track < 0)
			{
				track = t.getTrackNumber();
			}
		} else
		if(t.isPodcast()) 
		{
			out = "Podcasts"+sep;
			if(album.length() > 0)
			{
				out += album+sep;
			}
		} else
		if(t.isRingtone()) 
		{
			out = "Ringtones"+sep;
		} else
		if(t.isMovie()) 
		{
			out = "Movies"+sep;
		} else
		if(t.isMusicVideo()) 
		{
			out += "Music Videos"+sep;
		} else
		if(!t.hasVideo())
		{
			if(mode == 2)
			{
				out = "Music"+sep;
			}
			if(mode == 1)
			{
				if(t.hasGenre())
				{
					String genre = validDirectoryName(t.getGenre(), fileNameMaxLen);
					if(genre.length() > 0)
					{
						out = genre+sep;
					}
				}
			}
			if(t.isCompilation())
			{
				String test = validDirectoryName(t.getAlbumArtist(), fileNameMaxLen);
				if(test.length() == 0) 
				{
					test = "Compilations";
				}
				out += test+sep;
			}	else
			if(artist.length() > 0)
			{
				out += artist+sep;
			} else
			{
				out += "Unknown Artist"+sep;
			}
			
			if(album.length() > 0)
			{
				out += album+sep;
			} else
			{
				out += "Unknown Album"+sep;		
			}
		}

		{
			// Builds the file name. For example, disc 2, track 5 and title "SOS" give "2-05 SOS"
			// plus the suffix. Disc 1 of 1 drops the disc prefix, tracks below 10 get a leading
			// zero, and the prefix is not added twice when the title already starts with it.
			// High-definition tracks get " (HD)" before the extension.
			if(title.endsWith(t.getExtension()))
			{
				title = title.substring(0,title.lastIndexOf("."));
			}
			if(track > 0)
			{
				String trackInfo = "";
				int disc = t.getDiscNum();
				if(disc > 0)
				{
					if(disc != 1 || t.getDiscCount() != 1)
					{
						trackInfo += disc+"-";
					}
				}
				
				if(track < 10)
				{
					trackInfo += "0";
				}
				trackInfo += Integer.toString(track);
				trackInfo += " ";
				if(!title.startsWith(trackInfo))
				{
					title = trackInfo+title;
				}
			}
			
			String suffix = "";
			if(t.getFlag(TrackFlag.kHighDef))
			{
				if(title.indexOf("(HD)") == -1)
				{
					suffix += " (HD)";
				}
			}
			suffix += t.getExtension();
			// fileNameMaxLen is -1, so the limit passed here is negative and validName() does not
			// truncate.
			out += validName(title, false, fileNameMaxLen - suffix.length());
			out += suffix;
		}
		// Strips leading dots from the whole path, which can appear when the first folder name
		// began with one.
		while(out.startsWith("."))
		{
			out = out.substring(1, out.length());
		}
		return out;
	}

	/**
	 * Returns title unchanged; dirs does not affect the result.
	 */
	public String organizedPath(String[] dirs, String title)
	{
		String out = title;
		return out;
	}

	/**
	 * Returns the top-level folder for a track's kind, plus the artist or album folder for TV
	 * shows and podcasts, or null for video tracks that fit no category.
	 */
	private String[]  xxgetSpecialDirs(Track t)
	{		
		String out[] = null;

		if(t.isTVShow()) 
		{
			if(t.getArtist().length() > 0)
			{
				out = new String[2];
				out[1] = validName(t.getArtist(),false);
			} else
			{
				out = new String[1];
			}
			out[0] = "TV Shows";
			return out;
		} else
		if(t.isPodcast()) 
		{
			if(t.getAlbum().length() > 0)
			{
				out = new String[2];
				out[1] = validName(t.getAlbum());
			} else
			{
				out = new String[1];
			}
			out[0] = "Podcasts";
			return out;
		} else
		if(t.isRingtone()) 
		{
			out = new String[1];
			out[0] = "Ringtones";
		} else
		if(t.isMovie()) 
		{
			out = new String[1];
			out[0] = "Movies";
		} else
		if(t.isMusicVideo()) 
		{
			out = new String[1];
			out[0] = "Music Videos";
		} else
		if(!t.hasVideo())
		{
			out = new String[1];
			out[0] = "Music";
		}
		return out;
	}

	/**
	 * Unlike canSave(), also requires the index to be writable; File.canWrite() reports false for
	 * a file that does not exist yet.
	 */
	public boolean hasIndexFile()
	{
		if(indexFile == null)
		{
			return false;
		}
		if(!indexFile.canWrite())
		{
			return false;
		}
		return true;
	}

	public boolean canSave()
	{
		if(indexFile != null)
		{
			return true;
		}
		return false;
	}

	public File setIndexFile(File f)
	{
		indexFile = f;
		return f;
	}

	public boolean canTrashTracks() 
	{
		return !isReadOnly();
	}

	public File getIndexFile() 
	{
		return indexFile;
	}

	public File getTrackFile(Track t)
	{
		String m = t.getMeta(TrackElement.kFilePath);
		if(m != null)
		{
			return new File(m);
		}
		
		return null;
	}

	/**
	 * Returns the text after the last dot, lower-cased: "Song.MP3" gives "mp3", and a name with no
	 * dot gives an empty string.
	 */
	public static String getExtension(File f) 
	{
		String name = f.getName();
		int i = name.lastIndexOf(".");
		if(i == -1)
		{
			return "";
		}
		return name.substring(i+1).toLowerCase();
	}
	
	/**
	 * Builds a Track from a media file, returning null for unsupported types, empty files or any
	 * error thrown while parsing. Size is capped just below Integer.MAX_VALUE, and tags come from
	 * determineTrackTagsInFile(). A missing title falls back to the file name without its
	 * extension, and a CRC is computed when enabled. Parses that take over 1100 ms are logged.
	 */
	public Track fileToTrack(File f)
	{
		if(!Track.validMediaType(f))
		{
			println("bad format for file: "+f.getAbsolutePath());
			return null;
		}
		
		try 
		{
			String ext = getExtension(f);
			if(!MediaKind.validMediaType(ext))
			{
				println("Unsupported file format for file: "+f.getAbsolutePath());
				return null;
			}
	    	Track tr = new Track();
		    tr.setSource(srcID);
		    tr.setFormat(ext);
	
			long startTime = System.currentTimeMillis();
	
			long fileSize = f.length();
	
	    	if(fileSize >= Integer.MAX_VALUE)
	    	{
	    		fileSize = Integer.MAX_VALUE - 1;// too big ...
	    	}
	    	// Zero-length files are reported to the rescan dialog when one is open, otherwise to
	    	// the log, and never produce a track.
	    	if(fileSize == 0) 
	    	{
	    		if(rescanDialog != null)
	    		{
	    			boolean exists = f.exists();
	    			String e = exists ? " (on disk)" : "";
	    			rescanDialog.println("Media file length zero: "+f.getAbsolutePath()+e); 
	    			if(f.getName().indexOf(".") != 0 && exists)
	    			{
	    				tr.setFlag(TrackFlag.kCorruptFile, true);
	    			}
	    		} else
	    		{
	    			log.println("file length zero!"+f.getAbsolutePath());
	    		}
	    		return null;
	    	}
			tr.setSize(fileSize);
		    tr.setFile(f);
	    	tr.setTrackDateModified(f.lastModified());
		    
		    determineTrackTagsInFile(f, tr);
		    tr.setRequired();
		    if(tr.getTitle().length() == 0)
		    {
		    	String title = f.getName();
		    	int wh = title.lastIndexOf(".");
		    	if(wh != -1)
		    	{
		    		title = title.substring(0,wh);
		    	}
		    	tr.setTitle(title);
		    }
		    long delta = System.currentTimeMillis() - startTime;
		    if(delta > 1100)
		    {
				println("Parse took "+delta+"ms on file:"+f.getAbsolutePath());
		    }
			if(Globals.getInstance().crcEnabled)
	    	{
	    		CRCTrackManager.instance.calcCRC(tr);
	    	}
		    return tr;
		} catch(Throwable e) 
		{
			if(f != null)
			{
				log.report(e, "Unforseen error processing file: "+f.getAbsolutePath());
			}
			return null;
		}
	}

    /**
     * Order in which determineTrackTagsInFile() tries FFProbe and the Java tag reader.
     */
    enum ProbeMode
    {
    	preferProbe,
    	preferJava,
    	javaOnly
    }
    
	/**
	 * Returns false when FFProbe is unavailable or throws, so the caller can fall back to
	 * tagTrack().
	 */
	boolean probeTrack(File f, Track tr)
	{
		if(FFProbe.hasProbe())
		{
	    	try 
			{
			    FFProbe.updateTrack(tr, f);
			    return true;
	    	} catch (Throwable th)
	    	{
	    		th.printStackTrace();
	    		return false;
			} 
		}
		return false;
	}

	/**
	 * Stores the error message on the track and returns false when reading fails.
	 */
	boolean tagTrack(File f, Track tr) 
	{
		try {
			ToTrack st = new ToTrack(f, tr);
			st.updateTags();
			return true;
		} catch (Throwable th) 
		{
			tr.setParseError(th.getMessage());
			th.printStackTrace();
			return false;
		}
		
	}

	/**
	 * Records the file's modified time first, then tries the readers in probeMode order. The
	 * fallback runs only when the preferred reader returns false, and javaOnly has no fallback.
	 */
	public void determineTrackTagsInFile(File f, Track tr) 
	{
		tr.setMeta(TrackElement.kFileDateModified, f.lastModified());

	    switch(probeMode)
	    {
	    	case preferProbe: {
				if(probeTrack(f, tr))
				{
					return;
				}
	    		tagTrack(f, tr);
	    		return;
	    	}
	    	case preferJava: {
				if(tagTrack(f, tr))
				{
					return;
				}
	    		probeTrack(f, tr);
	    		return;
	    	}
	    	case javaOnly: {
	    		tagTrack(f, tr);
	    		return;
	    	}
		}
	}

	public void setName(String n)
	{
		this.name = n; 
	}

	/**
	 * Generates a random UUID on the first call and returns the same value afterwards for this
	 * instance.
	 */
	public String getUID()
	{
		if(uid.length() == 0)
		{
			UUID id = UUID.randomUUID();
			uid = id.toString();
		}
		return uid;
	}

	public void setUID(String UID)
	{
	}

	public int getLibrarySize()
	{
		return tm.getSourceCount(srcID);
	}

	public Track[] getAllTracks()
	{
		return tm.getTrackArray(srcID);
	}

	public boolean rescanInProgress()
	{
		return false;
	}

	public boolean rescanToFront()
	{
		return false;
	}

	/**
	 * Returns a reason, or an empty string when downloads are allowed; the explicit flag is
	 * checked before read-only.
	 */
	public String isDownloadAllowed() 
	{
		if(!downloadAllowed)
		{
			return "download not allowed";
		}
		if(isReadOnly())
		{
			return "Library is read-only";
		}
		return "";
	}

	public void setDownloadAllowed(boolean downloadAllowed) 
	{
		this.downloadAllowed = downloadAllowed;
	}

	public String isUploadAllowed() 
	{
		if(isReadOnly())
		{
			return "Library is read-only";
		}
		return "";
	}

	public boolean isIPodSource() {
		return isIpod;
	}

	public boolean isIPhoneSource() {
		return isIPhone;
	}

	public boolean isLocalDirectorySource() {
		return false;
	}

	public boolean isNetSource() {
		return false;
	}

	public String getITunesXMLPath() {
		return "";
	}

	public boolean isITunesSource() {
		return false;
	}

	public boolean isXMLSource() {
		return false;
	}

	/**
	 * Always forces read-only, even when b is false.
	 */
	public void setIPodSource(boolean b) {
		isIpod = b;
		setReadOnly(true);
	}

	public void statusUpdate(String msg) throws InterruptedException {
	} 

	public void commandDone() {
	} 
	public void commandError(Exception err)		{
	} 

	/**
	 * Checks only directories marked required; the result is empty when all of them are present.
	 */
	public String quickValidate() 
	{
		String out = "";
		for(MediaDirectory m : getMediaDirectories())
		{
			if(m.required())
			{
				if(!m.has())
				{
					out += "Directory not found: "+m.toString()+"\n";
					out += "\n";
					out += "Check to see if the directory is offline.\n";
				}
			}
		}
		return out;
	}

	/**
	 * Returns the folder part of the track's path below its media directory: the file
	 * "/m/Music/Abba/Gold/01.mp3" under "/m/Music" gives "Abba/Gold". Files outside the directory,
	 * or directly in it, give an empty string.
	 */
	public String relativeDir(Track t) 
	{
		File f = t.getFile();
		if(f != null)
		{
			MediaDirectory d = getDirectoryPath(t);
			if(d != null)
			{
				String music = d.getDirectoryPath();
				String filep = f.getAbsolutePath();
				if(filep.startsWith(music))
				{
					String dir = filep.substring(music.length()+1);
					int ch = dir.lastIndexOf(File.separator);
					if(ch != -1)
					{
						return dir.substring(0,ch);
					}
				}
			}
		}
		return "";
	}

	public ArrayList<Playlist> getPlaylists()
	{
		return PlaylistManager.instance.getPlaylists(getSourceID());
	}

	public boolean supportsPlaylists() 
	{
		return true;
	}

	/**
	 * Targets the opposite source from the track's own.
	 */
	public static String copyPath(Track t)
	{
		return copyPath(t, otherSource(t));
	}

	/**
	 * Returns "" when the destination is missing, a device or read-only. A NetSource destination
	 * gets the stored relative path, or "-" when none is stored. Otherwise, with useParentPath set
	 * and a non-device origin, the stored relative path is reused with its '|' separators
	 * converted. If that path is empty, or useParentPath is off, organizedPath() builds the path
	 * with the destination's separator and file mode.
	 */
	public static String copyPath(Track t, Source destSource)
	{
		String path = null;

		if(destSource == null || destSource.isIPodSource() || destSource.isReadOnly())
		{
			return "";
		}
	
		if(destSource.isNetSource())
		{
			path = t.getMeta(TrackElement.kRelPath);
			if(path.length() == 0)
			{
				path = "-";
			}
			return path;
		} else
		if(SuperSync.instance.getGlobals().useParentPath && !getSource(t).isIpod)
		{
			path = t.getMeta(TrackElement.kRelPath);
			if(path.length() > 0)
			{
				return path.replace('|', destSource.fileSeparator);
			}
			path = destSource.organizedPath(t, destSource.fileSeparator, SuperSync.instance.getGlobals().fileMode);
		} else
		{
			path = destSource.organizedPath(t, destSource.fileSeparator, SuperSync.instance.getGlobals().fileMode);
		}
		if(path == null || path.length() == 0)
		{
			return "";
		}
		return path;
	}

	/**
	 * Prefers the stored relative path, whose separators are '|'. Otherwise it strips the media
	 * directory and one separator from the absolute path and converts separators to fileSep. A
	 * file path equal to the directory itself makes substring throw, which is caught to give an
	 * empty string; a track with no absolute path returns that empty path.
	 */
	public String relativeFilePath(Track t, char fileSep)
	{
		String rp  = (String) t.metaData.get(TrackElement.kRelPath);
		if(rp != null)
		{
			return rp.toString().replace('|', fileSep);
		}
	
		String filep = t.getAbsoluteFilePath();
		String f = "";
		if(filep.length() > 0)
		{
			MediaDirectory d = getDirectoryPath(t);
			if(d != null)
			{
				String music = d.getDirectoryPath();
				if(filep.startsWith(music) && music.length() > 0)
				{
					try {
						f = filep.substring(music.length()+1, filep.length());

						if(fileSep != fileSeparator)
						{
							f = NuUtils.searchAndReplace(f, ""+fileSeparator, ""+fileSep);
						}
					} catch (IndexOutOfBoundsException io)
					{
						io.printStackTrace();
						f = "";
					}
				}
			}
		} else
		{
			return filep;
		}
		return f;
	}

	/**
	 * With showAbs false, returns the path relative to the track's media directory; for tracks
	 * with no absolute path it returns the stored relative path using this source's separator.
	 * Otherwise, or when no relative form is found, returns the absolute path, which may be empty.
	 */
	public String getFilePath(Track t, boolean showAbs)
	{
		String filep = t.getAbsoluteFilePath();
		String f = "";
		if(!showAbs)
		{
			if(filep.length() == 0)
			{
				String s = t.getMeta(TrackElement.kRelPath);
				if(s.length() > 0)
				{
					return s.replace('|', fileSeparator);
				}
			} else
			{
				MediaDirectory d = getDirectoryPath(t);
				if(d != null)
				{
					String music = d.getDirectoryPath();
					if(filep.startsWith(music) && music.length() > 0)
					{
						f = filep.substring(music.length()+1, filep.length());
						return f;
					}
				}
			}
		}
		return filep;
	}

	public boolean canChangeReadOnly() 
	{
		if(isIPodSource())
		{
			return false;
		}
		return true;
	}

	public File[] getArtwork(Track t) throws Exception 
	{
		return new File[] {};
	}

	public ArtworkCache getArtworkCache(IProgress d) throws Exception
	{
		return null;
	}

	public boolean canRescan() 
	{
		return true;
	}

	public boolean supportsArtwork()
	{
		return false;
	}

	public void setArtworkFiles(Track t, File artFiles[]) throws Exception
	{
		throw new Exception("Not supported");
	}

	public Track replaceTrack(Track oldTrack, Track newTrack, File newFile)	throws Exception
	{
		throw new Exception("not implemented");
	}

	public Track moveTrack(Track track, File newLocation) throws Exception
	{
		throw new Exception("not implemented");
	}

	/**
	 * Check for tracks that are missing 
	 * @param newTracks the tracks just read from the library
	 * @throws InterruptedException
	 */
	
	protected void checkForRemovedFiles(ArrayList<Track> newTracks) throws InterruptedException 
	{
		// Collects persistent IDs of the freshly read tracks; if any track lacks one, the whole
		// check is abandoned and nothing is removed.
		HashSet<String> nm = new HashSet<String>(); 
		
		for(Track t : newTracks)
		{
			String pid = t.getPersistentID();
			if(pid.length() > 0)
			{
				nm.add(pid);
			} else
			{
				if(SuperSyncConstants.supersync_dev_only) System.err.println("pid not found on track:"+t);
				return;
			}
		}
		int c = 0;
		ArrayList<Track> toRemove = new ArrayList<Track>();
		setTask("Finding tracks that have moved", "");
		// An existing track whose ID is absent is removed only if its file is gone. When an
		// ITunesSource is open, local tracks of kinds it does not support are kept.
		for(Track existingTrack : getAllTracks())
		{
			if(nm.contains(existingTrack.getPersistentID()))
			{
				continue;// id is OK
			} else
			{
				if(existingTrack.isLocal() && hasITunes())
				{
					if(!existingTrack.getKind().iTunesSupport())
					{
						continue; // local only track
					}
				}

				File f = existingTrack.getFileExists();
				if(f == null)
				{
					c++;
					toRemove.add(existingTrack);
					setTask(null, existingTrack+" "+existingTrack);
				}
			}
		}
		nm.clear(); // save space
		if(toRemove.size() > 0)
		{
			println("checkForRemovedFiles found "+toRemove.size()+" tracks");
			for(int x=0;x<toRemove.size();x++)
			{					
				Track t = toRemove.get(x);
				// clearITunesID() runs on each track before TrackManager removes the batch.
				t.clearITunesID();
				println("Track not on disk: "+t);
			}
			TrackManager.instance.removeTracks(toRemove, false);
		}
	}

	public Collection<Playlist> readPlaylists() throws Exception 
	{
		throw new Exception("Not implemented...");
	}

	public ArrayList<Track> readTracks() throws Exception
	{
		throw new Exception("Not implemented...");
	}

	public void readLibraryStart() throws Exception {
	} 
	
	public void readLibraryEnd() {
	} 
	
	/**
	 * Template for a full reread. The subclass hooks readLibraryStart(), readTracks() and
	 * readPlaylists() supply the data; removed files are pruned before the fresh tracks are added,
	 * and PlaylistManager.updateAll() replaces the playlists. readLibraryEnd() always runs, even
	 * after a failure. The base readTracks() and readPlaylists() throw, so a subclass that uses
	 * this method must override them.
	 */
	public void readLibrary() throws Exception
	{
		try {
			setTask(null,"Reading Library");
			readLibraryStart();
			setTask(null,"Reading Tracks");
			ArrayList<Track> tracks = readTracks();
			setTask(null,"Checking for Changed Tracks");
			checkForRemovedFiles(tracks);
			setTask(null,"Indexing Tracks");
			addTracks(tracks);
			setTask(null,"Reading Playlists");
			PlaylistManager.instance.updateAll(readPlaylists(), getSourceID());
		} finally
		{
			readLibraryEnd();
		}
	}

	/**
	 * Rereads the library, then has TrackManager recheck similarity across all tracks, updating
	 * the given task's text between the steps.
	 */
	public void refreshTracks(ProgressTaskThread task) throws Exception
	{
		task.setTask(null, "Updating library");
		readLibrary();
		task.setTask(null, "Checking for similar tracks");
		TrackManager.instance.recheckSimilarity();
	}

	/**
	 * Runs the refresh as a progress task. Errors are shown in a message box inside the task, so
	 * this method does not rethrow them.
	 */
	public void refreshTracks() throws Exception 
	{
		doProgressTask(GUI.shell, new ProgressTaskThread("Refreshing "+getShortDesc()+"...")  {
			@Override
			public void run() 
			{
				try 
				{
					setTask("Refreshing "+Source.this.getShortDesc(), "");
					Source.this.refreshTracks(this);
					SuperSyncApp.instance.showAll();
				} catch (Throwable t)
				{
					MessageBoxFactory.showError(null, "Unable to refresh tracks", t);
				}
			}
		});
	}

	/**
	 * Pattern.quote keeps a backslash separator from being read as a regex escape;
	 * "Abba\Gold\01.mp3" splits into three parts.
	 */
	public String[] getPathAsArray(Track t)
	{
	    String path = getFilePath(t, false);
	    String subDirs[] = path.split(Pattern.quote(""+fileSeparator));
	    return subDirs;
	}

	/**
	 * Joins the first index+1 components, each followed by the separator: index 1 on
	 * "Abba/Gold/01.mp3" gives "Abba/Gold/". index must be less than the number of components, or
	 * the array access throws.
	 */
	public String getDirectoryLevel(Track t, int index) 
	{
		String out = "";
		String path[] = getPathAsArray(t);
		for(int x=0;x<index+1;x++)
		{
			out += path[x];
			out += fileSeparator;
		}
		return out;
	}

	public Track postTrack(TrackQueueEntry tqe) throws Exception
	{
		throw new Exception("not imple");
	}

	/**
	 * Returns the last component of the relative path, or the whole path when it contains no
	 * separator.
	 */
	public String getFileName(Track t)
	{
		String path = getFilePath(t, false);
		int ch = path.lastIndexOf(fileSeparator);
		if(ch != -1)
		{
			path = path.substring(ch+1, path.length());
		} 
		return path;
	}

	public File exportToXML() throws Exception
	{
		report("XML export not supported");
		return null;
	}

	public boolean supportsCRC() 
	{
		return true;
	}

	/**
	 * The option is stored only if this source can export.
	 */
	public void setExportToXML(boolean selection) 
	{
		exportToXML = selection && canExportToXML();
	}

	public boolean getExportToXML()
	{
		if(exportToXML && canExportToXML())
		{
			return true;
		} else
		{
			return false;
		}
	}

	public boolean isCloud()
	{
		if(sourceKind == SourceKind.kCloud)
		{
			return true;
		}
		return false; 
	}
	
	public static boolean hasCloud()
	{
		Source r = getRemote();
		if(r != null)
		{
			if(r.isCloud())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes each track's file and returns the tracks whose file was removed; missing files are
	 * logged and skipped. The first failed delete throws, so tracks deleted earlier in the loop
	 * are not returned. A read-only source deletes nothing.
	 */
	public ArrayList<Track> deleteTrashTracks(ArrayList<Track> list, ProgressTaskThread task) throws Exception 
	{
		ArrayList<Track> out = new ArrayList<Track>();
		if(isReadOnly())
		{
			return out;
		}
		
		for(Track t : list)
		{
			File f = t.getFileExists();
			if(f != null)
			{
				{
					TransferLog.instance.logTransfer(t, "Deleting trash file");
				}
				boolean ok = f.delete();
				if(!ok)
				{
					TransferLog.instance.logTransfer(t, "Unable to delete file, check directory permissions.");
					throw new Exception("Unable to delete file "+f.getAbsolutePath()+" for "+t+".  Check directory permissions.");
				} else
				{
					out.add(t);
				}
			} else
			{
				TransferLog.instance.logTransfer(t, "Unable to find trash file to delete: "+t.getFilePath()+" f="+t.getFile());
			}
		}
		
		return out;
	}

	/**
	 * True once any directory has been added.
	 */
	public boolean hasKnownFilePaths()
	{
		if(mediaPaths.length > 0)
		{
			return true;
		}
		return false;
	}

	public IRescanner createRescanTask(RescanOptions o)
	{
		return null;
	}

	/**
	 * Starts a rescan with the add, delete and verbose options. If one is already running, it
	 * brings that one forward and returns false instead. True means startRescan() was called, not
	 * that a task was created.
	 */
	public boolean headlessRescan() 
	{
		RescanOptions o = new RescanOptions();
		o.clear();
		o.enable(RescanOptions.OPT.ADD);
		o.enable(RescanOptions.OPT.DEL);
		o.enable(RescanOptions.OPT.VERBOSE);
		if(rescanInProgress())
		{
			rescanToFront();
			return false;
		}
		startRescan(o);
		return true;
	}
	
	/**
	 * Must be called on the GUI thread. Creates the subclass's rescan task, makes it the current
	 * progress task and runs it in a dialog until done, then shows any recorded exception and
	 * refreshes the view. Returns null on every path; an already-running rescan is only brought to
	 * the front. The debug string records how far the method got and is attached to any
	 * NullPointerException report.
	 */
	public IRescanner startRescan(RescanOptions o)
	{
		String debug = "startRescan {";
		try  {
			if(rescanThread != null)
			{
				debug += "rtf,";
				rescanToFront();
				debug += "rtfd,";
				return null;
			}
			debug += "crt,";
			rescanThread = createRescanTask(o);
			debug += "e,";
			
			if(rescanThread == null)
			{
				return null;
			}
			progressTask = rescanThread;
			SWTAsync.assertGUI();
			
			ProgressDialogExtended d = new ProgressDialogExtended(null, rescanThread);
			// Stays set after this method returns, and fileToTrack() and printlnToRescan() write
			// to it.
			rescanDialog = d;
			debug += "open,";
			d.open();
			debug += "opened,";
			Shell s = d.getShell();
			if(s != null)
			{
				s.setText("Rescan library results");
			}
			debug += "running task,";
			d.runTask();
			debug += "closing,";
			d.close();
			debug += "closed,";
			if(progressTask != null && progressTask.exception != null)
			{
				String m = progressTask.exception.getMessage();
				if(m == null)
				{
					m = progressTask.exception.toString();
				}
				DebugLog.report(progressTask.exception, "Got exception in rescan..."+debug);
				MessageBoxFactory.showError(null, m);
			}
			SuperSyncApp.instance.showAll();
			return null;
		} catch (NullPointerException npe)
		{
			DebugLog.report(npe, "Error with startRescan:"+debug);
			throw npe;
		}
	}

	/**
	 * Switches on the cached sourceKind field rather than sourceKind(), so a kind that has not
	 * been resolved yet falls into the default branch and returns false.
	 */
	public boolean supportsOverlapCheck() 
	{
		switch(sourceKind)
		{
		default: 
			{
				System.err.println("Need case check at supportsOverlapCheck");
				return false;
			}
		case kCloud:
		case kKindIPhone: 
		case kKindIPod: 
		case kKindNetworkOther: 
		case kKindNetworkSuperSync: 
		{ 
			return false;
		}
		case kKindDiskLibrary: 
		case kITunesLibrary: 
		{ 
			return true;
		}
		}
	}

	/**
	 * Copies the dialog reference once so the null check and the write use the same dialog;
	 * returns false when there is none or the write is interrupted.
	 */
	public boolean printlnToRescan(Object t)
	{
		ProgressDialogExtended pde = rescanDialog;
		if(pde != null && t != null)
		{
			try {
				pde.println(t.toString());
				return true;
			} catch (InterruptedException ie)
			{
				ie.printStackTrace();
				return false;
			}
		} 
		return false;
	}

	public static Source otherSource(Source s) 
	{
		if(s == null) return null;
		if(s.isRemote()) return getLocal();
		if(s.isLocal()) return getRemote();
		return null;

	}

	/**
	 * A local track maps to the remote source, and any other track to the local source.
	 */
	public static Source otherSource(Track track) 
	{
		if(track != null)
		{
			return track.isLocal() ? getRemote() : getLocal();
		}
		return null;
	}

	public static boolean hasSource(int src)
	{
		if(sourceList[src] != null)
		{
			return true;
		}
		return false;
	}

	public void exploreLibrary() 
	{
		File f = getMusicDir();
		if(f != null)
		{
			PlatformUtils.showFileWithError(f);
		}
	}

	public boolean setRequired(Track t) 
	{
		return true;
	}

	public String ok2Add(Track t) 
	{
		return "";
	}

	public OpenState getOpenState() 
	{
		return this.openState;
	}

	/**
	 * Adds a copy-in-progress check to canCopy(); an empty result means the track may be synced.
	 */
	public String canSync(Track t) 
	{
		assert t != null;
		String out = canCopy(t);
		if(out.length() == 0)  
		{ 
			if(t.getFlag(TrackFlag.kCopyInProgress))
			{
				out =  "Copy in Progress";
			}
		}
		return out;
	}

	/**
	 * Called on the destination source; returns the first reason, in the order checked here, why
	 * the track cannot be copied, or an empty string.
	 */
	public String canCopy(Track t) 
	{
		assert t != null;

		String out = "";
		if(t == null)
		{
			out = "error, track null";
		} else
		if(t.getSource() == this.getSourceID())
		{
			out = "Cannot sync to self";
		} else
		if(this.isReadOnly())
		{
			out = this.toString()+" is set to read only";
		} else
		if(!t.isValidFormat())
		{
			out = "Tracks of this type cannot be copied by SuperSync";
		} else
		if(t.onCloud())
		{
			out = "Track is on cloud and must be downloaded first";
		} else
		if(t.isSynchronized())
		{
			out = "Track already synchronized";
		} else
		if(t.notOnDisk())
		{
			out = "Track not available on disk";
		} else
		if(t.isURLTrack())
		{
			out = "URL Tracks can't be synchronized";
		}
		return out;
	}

	public boolean canKeepPortableIndex() 
	{
		return false;
	}

	/**
	 * The option is kept only if it is supported, and the source is marked dirty only when the
	 * stored value changes.
	 */
	public void setKeepPortableBackup(boolean selection) 
	{
		boolean b = keepPortableIndex;
		keepPortableIndex = selection && canKeepPortableIndex();
		if(b != keepPortableIndex)
		{
			needSave = true;
		}
	}

	public boolean getKeepPortableBackup() 
	{
		if(keepPortableIndex && canKeepPortableIndex())
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean hasITunes() 
	{
		if(getITunesSource() != null)
		{
			return true;
		}		
		return false;
	}

	public void postLoad() 
	{
	}

	public boolean supportsKind(MediaKind kind)
	{
		return true;
	}

	public void updateMetaData(TrackUpdateRecord tur) throws Exception
	{
		throw new Exception("Track update not supported");
	}

	/**
	 * Names the temp file after the persistent ID plus extension, falling back to the current time
	 * in milliseconds when the ID is empty; extension must carry its own dot.
	 */
	public File getTranscodeFileDest(Track t, String extension) 
	{	
		String cn = t.getPersistentID();
		if(cn.equals(""))
		{
			cn = ""+System.currentTimeMillis();
		}
		File cache = new File(Globals.getTempDir(), cn+extension);
		return cache;
	}

	public long getLastRescanTime() 
	{
		return lastRescanTime;
	}

	public void setLastRescanTime(long l) 
	{
		lastRescanTime = l;
		setNeedSave(true);
	}

	/**
	 * Stamps the current time, which also marks the source for saving.
	 */
	public void rescanFinished() 
	{
		setLastRescanTime(System.currentTimeMillis());
	}

	public boolean isHeadless() 
	{
		return false;
	}

	public static LocalDirectorySource getLocalDirectorySource() {
		if(getLocal() instanceof LocalDirectorySource)
		{
			return (LocalDirectorySource) getLocal();
		}
		return null;
	}

	/**
	 * Returns the live set, so changes made by callers alter which kinds _addDirectory accepts.
	 */
	public HashSet<MediaDirectory.Kind> getAllowedDirectoryKinds() 
	{
		return allowedDirectoryKinds;
	}

	/**
	 * Returns a sorted copy, so callers can change it freely.
	 */
	public List<MediaDirectory.Kind> getAllowedDirectoryList()
	{
		ArrayList<MediaDirectory.Kind> l = new ArrayList<MediaDirectory.Kind>();
		l.addAll(allowedDirectoryKinds);
		Collections.sort(l);
		return l;
	}

	public String canUpdateMetaData() {
		return "meta update not supported with this library type.";
	}

	public String canReplaceFile() 
	{
		if(isReadOnly())
		{
			return "replace file not supported with this library type.";
		}
		return "";
	}
	
	public boolean checkTrackModified(Track t) throws Exception
	{
		return false;
	}
}
