/*
 * A read-only library for a mounted device volume that holds a track database. setVolume brings
 * the path up to the volume root and keeps a lock file open there until close. loadTracks opens an
 * IPod at that location and copies its database file on a background thread. It turns each
 * TrackItem into a Track keyed by iTunes ID, then builds playlists by resolving their ID lists
 * through that map and hands them to PlaylistManager. Saving, rescanning, trashing, artwork, CRC
 * and uploads are turned off, and reading a saved file just reloads from the device.
 */
package ss.sources;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.priverel.elems.Database;
import org.priverel.elems.Playlist;
import org.priverel.elems.TrackItem;
import org.priverel.ipod.IPod;

import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressTaskThread;
import ss.playlists.PlaylistManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.util.NVP;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class IPodSource  extends LocalDirectorySource {

	/**
	 * Always uses source number 1.
	 */
	public IPodSource() {
		super(1);
		setIPodSource(true);
	}
	public IPodSource(String dir) {
		super(1);
		setIPodSource(true);
		// The volume is set before the main directory, so location and the lock file exist first.
		setVolume(new File(dir));
		this.setMainMusicDirectory(dir);
	}

	/**
	 * Tracks are keyed by iTunes ID, the same value loadTracks uses as map key and persistent ID.
	 */
	public TrackElement getURLKey() {
		return TrackElement.kTunesID;
	}
	
	RandomAccessFile iPodFileLock = null;
	File iPodFileLockFile = null;
	
	/**
	 * Example: "/mnt/dev/iPod_Control" becomes "/mnt/dev". A stale supersync.txt is deleted before
	 * a new one is opened and written, and it is also set for deletion on exit. If opening or
	 * writing fails, the lock stays null and the file is deleted, so close skips it.
	 */
	public void setVolume(File volume) {
		String n = volume.getName();
		if ("iPod_Control".equals(n) || "iTunes_Control".equals(n)) {
			volume = volume.getParentFile();
		}
		this.location = volume.getAbsolutePath();
		// create a file on device to prevent autoejecting
		this.iPodFileLockFile = new File(volume, "supersync.txt");
		iPodFileLockFile.deleteOnExit();
		if (this.iPodFileLockFile.exists()) {
			this.println("Warning, deleting old lock iPod supersync.txt file.");
			iPodFileLockFile.delete();
		}
		try  {
			this.iPodFileLock = new RandomAccessFile(this.iPodFileLockFile,"rw");
			this.iPodFileLock.write("This file can be safely deleted. It keeps your iOS device from being unmounted by iTunes.".getBytes());
		} catch(Exception e) {
			iPodFileLock = null;
			this.iPodFileLockFile.delete();
		}
	}
	public IPodSource(File volume) {
		this(volume.getAbsolutePath());
	}
	/**
	 * The device's contents are never saved, so this always reports false.
	 */
	public boolean getNeedSave() {
		return false;
	}
	public boolean canTrashTracks() {
		return false;
	}
	public String deviceType() {
		return "iPod";
	}
	String iPodName = "";
	String location = "";
	/**
	 * True only when loadTracks completes. An IOException shows a plug-in hint, and a cancel is
	 * only logged. Any other Throwable turns on maxDebug and shows the path of the archived
	 * database copy.
	 */
	public boolean importMusicDirectoryFiles() {
		try {
			loadTracks();
			return true;
		} catch(IOException e) {
			this.log.report(e, "Error importing iPod.");
			MessageBoxFactory.showError(null, 
			             "Unable to import your " + deviceType() + 
			             ". \nPlease check that it is plugged in via USB cable and try again. " +
			             "\n"+
					     e.getMessage()
					     );
		} catch(InterruptedException e) {
			this.log.report(e, "User canceled " + deviceType() + " import.");				
		} catch(Throwable e) {
			this.maxDebug=true;
			this.log.report(e, "unexpected error importing iPod.");
			MessageBoxFactory.showError(null, 
         "Error reading "+deviceType()+".\nA copy of your "+deviceType()+" database has been saved.. " +
         "\nPlease email it to us at support@support.example (subject: iPod bug report) " +
         "\nand we'll try to resolve your issue.\nThe file is located:\n " + 
         this.getLastIPodFile().getAbsolutePath());
		}
		return false;
	}
	
	protected void checkDiskSpace() {
	}
	
	/**
	 * Turns a null field into "" so the string setters never get null.
	 */
	private String str(String s) {
		if (s!=null) return s;
		return "";
	}
	
	/**
	 * Joins location and the device-relative path with the platform separator.
	 */
	protected File pathToFile(String path) throws IOException {
		return new File(location + File.separator + path);			
	}
	/**
	 * Starts from the dev-only constant and is turned on after an unexpected import error; it
	 * enables extra per-item printing.
	 */
	boolean maxDebug = SuperSyncConstants.supersync_dev_only;
	/**
	 * Returns null instead of throwing, for an unsupported kind or any error while reading. The
	 * location is set only when the device gives a path, and the file only when location is
	 * non-empty.
	 */
	protected Track fromIPodTrackItem(IPod ipod, TrackItem in) throws IOException  {
		Track out = new Track();
		try {
			out.setSource(getSourceID());
			out.setAlbum(str(in.getAlbum()));
			out.setArtist(str(in.getArtist()));
			out.setGenre(str(in.getGenre()));
			out.setBitRate( in.getBitrate());
			out.setComment(in.getComment());
			out.setDiscNum(in.getDiscNumber());
			out.setTrack(in.getTrackNumber());
			out.setSize( in.getFilesize());
			out.setTitle(str(in.getTitle()));
			out.setITunesID(in.getID());
			out.setDiscCount( in.getTotalDiscCount());
			out.setTrackCount( in.getTotalTrackCount());
			out.setTime(in.getDurationMillis());
			
			String path = ipod.getTrackPath(in);
			if (path!=null) {
				out.setLocation(path);
				out.setFormat(path);
				
				if (location.length()>0) {
					File f = pathToFile(path);
					out.setFile(f);
				}
			} else {
				println("Unable to read file location iPod entry for " + in.toString());
			}				
			
			out.setRequired();
			if (!out.getKind().supported()) return null;
		} catch(Throwable t) {
			t.printStackTrace();
			this.println("Unable to read iPod entry for " + in.toString() + " message=" + t.getMessage());
			return null;
		}
		return out;
	}

	/**
	 * Device tracks are never written to the saved file; loadTracks(ObjectInputStream) reads them
	 * again from the device.
	 */
	@Override
	protected void writeTracks(ObjectOutputStream fos) throws IOException {
		return;
	}
	
	public static File getLastIPodFile() {
		File dst = new File(Globals.getEtcDir(), "last_ipod_db.dat");
		return dst;
	}
	
	/**
	 * Skips a missing or empty database, and also an archive of the same length. Length is the
	 * only comparison made, so same-size changes are not copied. A copy failure is only logged.
	 */
	public void archiveIPod(File db) {
		if (!db.exists()) return;
		long len = db.length();
		if (len<=0) return;			
		File dst = getLastIPodFile();
		if (dst.exists()) {
			if (dst.length()==len) return;
			dst.delete();
		}
		try {
			FileShop.copy(db, dst);
			this.println("Last iPod saved to " + dst.getAbsolutePath());
		} catch (IOException e) {
			DebugLog.report(e, "Unable to archive ipod db");
		}
	}

	public IPod getIPod() throws Exception {
		final IPod ipod = new IPod(this.location);
		final File f = ipod.getDatabaseFile();
		
		// The copy runs on its own thread so loading is not delayed; it may still be running after
		// loadTracks returns.
		new Thread("archive ipod " + f.getName()) {
			public void run() {
				archiveIPod(f);
			}
		}.start();
		return ipod;
	}
	public void loadTracks() throws Exception, InterruptedException {
		println("Loading "+ deviceType());
		IPod ipod = getIPod();

		setSubtask("Reading iPhone database...");
		
		Database db = ipod.getDatabase();
		try {
			iPodName = ipod.getName();
		} catch(Throwable t) {
		}
		
		if (db==null) {
			throw new IOException("Unable to read useful data from " + deviceType());
		}
		println("loaded ipod data: name=" + iPodName + " version=" + db.getVersionAsString());
		List<TrackItem> tracks = db.findElementsByClass(TrackItem.class);
		List<Playlist> playlists = db.findElementsByClass(Playlist.class);
		println("Number of tracks in database: " + tracks.size());
		println("Number of playlists in database: " + playlists.size());
		println("Number of database elements: " +  db.findAllElements().size());
		
		setSubtask("Reading "+tracks.size()+" tracks...");
		int errs = 0;
		// Keyed by iTunes ID; a later item with the same ID replaces the earlier one.
		HashMap<Integer, Track> map = new HashMap<Integer, Track>(); 
		Iterator<?> it = tracks.iterator();
		while (it.hasNext()) {			
			TrackItem item = (TrackItem) it.next();
			 
			Track t = fromIPodTrackItem(ipod, item);
			if (t!=null) {
				int id = t.getITunesID(); 
				assert(id!=-1);
				// same persistent ID.
				t.setPersistentID(id + "");
				map.put(id, t);
			} else {
				if (maxDebug) {
					println("Unable to create track from iPod:" + item);
				}
				errs++;
			}
			// A cancel stops only the track loop: tracks read so far are still added and playlists
			// are still built.
			if (progressTask!=null && progressTask.wasCanceled()) break;
		}
		println("iPod import: size=" + map.size());
		// read playlists
		ArrayList<ss.playlists.Playlist> ssPlaylists = new ArrayList<ss.playlists.Playlist>();
		// Tracks are added before the playlists are built, and each playlist resolves its IDs
		// through the same map.
		this.addTracks(map.values());
		setSubtask("Reading "+ playlists.size() + " playlists...");
		it = playlists.iterator();
		while (it.hasNext()) {			
			Playlist item = (Playlist) it.next();			
			if (maxDebug) println("load iPod PL:" + item);
			
			ss.playlists.Playlist pl = new ss.playlists.Playlist(getSourceID());
			int count = item.getTrackCount();
			ArrayList<Integer> ints =  item.getPlaylistTrackIDList();
			ArrayList<Track> ipodTracks = new ArrayList<Track>();
			
			// A mismatch is only logged; the ID list is what gets used.
			if (count!=ints.size()) println("iPod pl count != size ");
			pl.setId(item.getID());
			// Example: playlist ID 7 gives persistent ID "_7;".
			pl.setPersistentID("_" + item.getID()+";");
			pl.setName(item.getName());
			
			pl.setITunesTracks(ints, map);
			
			if (maxDebug)println("iPod Playlist:" +pl.toString());
			ssPlaylists.add(pl);			
		}
		// All playlists for this source are handed over in one call, then the local list is
		// cleared.
		PlaylistManager.instance.updateAll(ssPlaylists, srcID);
		ssPlaylists.clear();		
		setSubtask("Finishing iPhone setup...");
	}

	/**
	 * Ignores the stream and reloads from the device, returning false.
	 */
	@Override
	protected boolean loadTracks(ObjectInputStream fis)
			throws Exception, InterruptedException {
		loadTracks();
		return false;
	}
	public boolean isIPodSource() {
		return isIpod;
	}
	@Override
	public String isUploadAllowed() {
		return "Apple Mobile Devices are read-only by 3rd party applications.";
	}
	
	public SourceKind getKind() {
		return SourceKind.kKindIPod;
	}
	/**
	 * The parent closes first; nulling the lock afterwards makes a second close skip this block.
	 */
	public void close() {
		super.close();
		if (this.iPodFileLock!=null) {
			try {
				iPodFileLock.close();
			} catch (IOException e) {
				this.log.report(e, "warning: unable to close iPod lock");
			}
			iPodFileLock = null;
			this.iPodFileLockFile.delete();
		}
	}
	public boolean canSave() {
		return false;
	}
	public boolean canRescan() {
		return false;
	}
	public boolean supportsArtwork() {
		return false;
	}
	public String getDeviceName() {
		return iPodName;
	}
	@Override
	public boolean fastInputStream(Track t) {
		return false;
	}
	@Override
	public boolean canChangeReadOnly() {
		return false;
	}
	@Override
	public boolean supportsCRC() {
		return false;
	}
	/**
	 * Always throws; device tracks cannot be trashed.
	 */
	@Override
	public ArrayList<Track> deleteTrashTracks(ArrayList<Track> list, ProgressTaskThread task) throws Exception {
		throw new Exception("not supported");
	}
    /**
     * Adds a "<device> name" entry, which is empty until loadTracks has read the name.
     */
    @Override
    public ArrayList<NVP> getLibraryInfo() {
        ArrayList<NVP> l = super.getLibraryInfo();
        l.add(new NVP(deviceType()+" name", this.getDeviceName()));
        return l;
    }
    @Override
    public boolean setRequired(Track t) {
        return true;
    }
	@Override
	public boolean canKeepPortableIndex() {
		return false;
	}

}
