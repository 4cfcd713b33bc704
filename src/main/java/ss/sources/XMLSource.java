/*
 * Keeps a library source's tracks and playlists in step with an iTunes XML library file on disk.
 * checkITunes decides whether a read is due: a path is set, no scan is running, and the file is
 * newer than lastImport. importITunesXML reads the file through ITunesXMLReader, fixes paths, adds
 * tracks and replaces this source's playlists, then stamps lastImport. load calls
 * doInitialXMLImport, which drops tracks and playlists that were not found, but only after a
 * successful read. Background refreshes run on a QuickITunesImport thread held in qit, and
 * checkITunes declines to start while qit or rescanThread is set.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesXMLReader;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.supersync.Version;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.Util;
import ss.util.log.DebugLog;

public class XMLSource extends LocalDirectorySource {
	
	protected String iTunesXMLPath = null;
	/**
	 * Threshold used by checkTooOld: 1000*60*60*24 = 86,400,000 ms.
	 */
	static final long XML_TOO_OLD_MS = 1000*60*60*24; // 24 hours
	/**
	 * Non-null while a background import may be running; QuickITunesImport.run clears it in its
	 * finally block.
	 */
	private QuickITunesImport qit = null;
	/**
	 * While true, periodicTask skips its background refresh.
	 */
	volatile boolean checkInProgress = false;
	/**
	 * When true, the source reports read-only, cannot save, passes quickValidate, never refreshes
	 * and stops load before the XML import.
	 */
	private boolean debugFaultyLibrary = false;

	/**
	 * True only for source ID 1; load then discards that source's stored tracks before
	 * reimporting, and canSave returns false.
	 */
	boolean needPathTransform = false;
	private String libraryPersistentID = "";
	public String lastITunesLoadDateTime = "";
	/**
	 * Wall-clock ms of the last successful import; 0 means never imported, which makes checkITunes
	 * accept any existing file.
	 */
	public long lastImport = 0;
	public int lastITunesCount = 0;
	  
    private String urlKey = null;
	
    public XMLSource(int srcID){
    	super(srcID);
    	// Source ID 1 is also forced read-only by isReadOnly.
    	this.needPathTransform = srcID == 1; 
    }
    
	public boolean hasITunesXML(){ 
		if (iTunesXMLPath != null) return true; 
		return false;
	}
	
	public boolean supportsPlaylists(){
		return true;
	}
	
	public java.io.File getITunesXMLFile(){
		if (hasITunesXML()){
			return new java.io.File(iTunesXMLPath);
		}else{
			return null;
		}
	}
	
	/** Returns a message if the iTunes XML File hasn't been modified in
	 * more than 24 hours, otherwise an empty string.
	 * @return
	 */
	public	String checkTooOld(){
		// A missing file gives an age of -1, so it is never reported as too old.
		long msAge = iTunesXMLAge(); 
		if ( msAge > XML_TOO_OLD_MS){
			return  "iTunes XML Library has not been modified in "+
			 getITunesXMLFileAgeString();
		}
		return "";
	}

	public String quickValidate(){
		if (debugFaultyLibrary) return "";
		String test = super.quickValidate(); 
		if (isReadOnly()){
			if (test.length() <= 0) return "";
		}
		return test;
	}
	
	public String getITunesXMLPath(){
		return iTunesXMLPath;
	}
	
	public String getITunesXMLFileAgeString(){
		long msAge = iTunesXMLAge(); 
		// -1 means no file; return an empty string rather than format a negative age.
		if (msAge < 0) return "";
		return Util.timeStringLong(msAge);	
	}
	
	public boolean isReadOnly(){
		if (srcID == 1) return true;
		if (debugFaultyLibrary) return true;
		return super.isReadOnly();
	}
	public void setITunesXMLPath(String path){
		println("setITunesXMLPath:"+path);
		// Null and "" both clear the path, so hasITunesXML then returns false.
		if ((path == null) || path.equals("")){
			this.iTunesXMLPath = null;
		}else{
			this.iTunesXMLPath = path;
		}
	}

	public SourceKind getKind(){
		return SourceKind.kKindXML;
	}
	
	public void setITunesXMLFile(java.io.File f){
		setITunesXMLPath(f.getAbsolutePath());
	}
	/**
	 * Reads all the track and playlist info from the iTunes XML file,
	 * then removes tracks and playlists of this source that were not found.
	 */
	public void doInitialXMLImport() throws Exception{
		setTask("Reading iTunes", "Checking file");
		checkITunes();
		PlaylistManager.instance.blockFlush();
		// Both managers are flagged before reading so the removeMissing calls below can act on
		// whatever this import did not find.
		PlaylistManager.instance.flagForRemove(srcID);
		TrackManager.instance.flagForRemove(srcID);
		setTask("Reading iTunes Tracks","");
		// importITunesXML swallows its own errors and only advances lastImport on success, so this
		// snapshot is the only way to detect a failed read.
		long importBefore = lastImport;
		this.importITunesXML(true);
		if (lastImport == importBefore) return; // library not read; keep existing tracks and playlists
		setTask("Finishing import", "");
		TrackManager.getInstance().removeMissingTracks(srcID);
		PlaylistManager.instance.removeMissingPlaylists(srcID);
	}
	
	public void readLibrary() throws Exception {
		importITunesXML(true);
	}	
	String lastLibDate = "";
	public int importITunesXML (boolean setLibrary){
		// The reader is bound to the current path and source ID, so a path change takes effect on
		// the next import.
		ITunesXMLReader i = new ITunesXMLReader(iTunesXMLPath, this.getSourceID());
		i.setURLKey(this.urlKey);
		int added = 0;
		
		try {
			i.readLibrary();
			
			String date = i.getLibraryDate();
			this.setLibraryPersistentID(i.getLibraryPersistentID());
			// Only with setLibrary does the XML's music library path become the main music
			// directory.
			if (setLibrary){
				String path = i.getMusicLibraryPath();
				setMainMusicDirectory(path);
		
			}
			// Paths are transformed before tracks are counted or added, so every later step sees
			// the final locations.
			FixXMLTracks.transformPaths(this,  i);

			ArrayList<Track> tracks = i.getTracks();
			this.lastITunesCount = tracks.size();
			// Example: if the count and library date both match the previous read, the slow
			// removed-file check is skipped.
			if ((lastITunesCount != getCount()) 
				|| ! lastLibDate.equals(date)) {
				// this is slow. Only do it when needed.
				checkForRemovedFiles(tracks);
			}
			lastLibDate = date;
			addTracks(tracks);
			
			ArrayList<Playlist> pls = i.getPlaylists();
			pls.size();

			PlaylistManager.instance.updateAll(pls, this.getSourceID());
			i.clear();
			// Reached only if every step above succeeded; an exception leaves lastImport and the
			// load time unchanged.
			lastImport = System.currentTimeMillis();
			lastITunesLoadDateTime = Util.shortDateTime(new Date());
		} catch (Throwable th){
			DebugLog.report(th, "Error reading iTunes XML Library");
		}
		i.clear();
		return added;
	}
	/**
	 * Thread that runs one full import, wakes any threads waiting on it, and always clears qit
	 * when it ends.
	 */
	class QuickITunesImport extends Thread{
		QuickITunesImport(){
			super("Quick ITunes Import");
			// The thread is built before being assigned to qit, so a non-null qit here means an
			// earlier import is still referenced.
			if (qit != null)println("Duplicate SuperSync QIT.");
		}
		
		public void run(){
			try {
				importITunesXML(true);
				synchronized(this){
					this.notifyAll();
				}
			}catch (Throwable t){
				println("QuickTime update: "+t.getMessage());
			}finally{
				// Clearing in finally lets checkITunes and rescanInProgress see the import as
				// finished even after an error.
				qit = null;
			}
		}
	}
	/**
	 * Reimports the iTunes XML library if the XML file is newer than the last import,
	 * either blocking or in a background thread. Returns false if no import was started.
	 * After execution, rescanXMLInProgress() returns true while a background
	 * import is still running.
	 */
	public synchronized boolean refreshITunes(boolean block, ProgressTaskThread progress){
		if (debugFaultyLibrary) return false;
		if (isRemote()) return false;
		// The method is synchronized and checkITunes rejects a running qit, so two concurrent
		// calls cannot both start an import.
		if (checkITunes() == false) return false;
		if (block){
			if (progress != null){
				try {
					// An interrupted progress update is ignored and the import still runs.
					progress.setTask("Reading iTunes Library", "");
				}catch (InterruptedException ie){}
			}
			this.importITunesXML(true);
		}else{
			qit = new QuickITunesImport();
			qit.start();
		}
		return true;
	}
	
	public void quickImport(){
		if (debugFaultyLibrary) return;
		// Unlike refreshITunes, this starts an import without checking whether the file changed or
		// another import is running.
		qit = new QuickITunesImport();
		qit.start();	
	}
	
	public boolean rescanInProgress(){
		if ((rescanThread == null) && (qit == null))return false;
		return true;
	}
	public void periodicTask(){
		if (!checkInProgress)refreshITunes(false, null);
		super.periodicTask();
	}
	public boolean rescanXMLInProgress(){
		if (qit != null) return true;
		return false;
	}
	
	/**
	 * @return How old (in milliseconds)
	 * the iTunes XML file is
	 */
	public long iTunesXMLAge(){
		java.io.File f = this.getITunesXMLFile();
		// -1 covers both a missing path and a missing file.
		if (f == null || ! f.exists()) return -1;
		long newMod = f.lastModified();
		// Example: a file modified two hours ago gives 7,200,000.
		return System.currentTimeMillis() - newMod;
		
	}
	// only checks iTunes
	public boolean checkITunes(){
		if (hasITunesXML() == false) return false;
		if (this.rescanThread != null) return false;
		if (this.qit != null) return false;
		java.io.File f = getITunesXMLFile();
		if (f == null || ! f.exists()) return false;
		// On the first import the file's modification time is not compared.
		if (lastImport == 0) return true;
		long newMod = f.lastModified(); 
		// File.lastModified returns 0 on error; example: lastImport 1000 and newMod 900 gives
		// false.
		if (newMod == 0 || newMod <= lastImport) return false;
		return true;
	}
	
	
	
	public synchronized void load() throws Exception , InterruptedException {
		try {
			super.load();
			for (Track t:TrackManager.instance.getTracks(srcID)) {
				t.setCloudStatus(null); // force initial computation
			}
		} catch (Throwable th) {
			DebugLog.report(th, "problem loading source:"+this);			
		}
		// Runs even if super.load failed, because that failure is caught above.
		if (this.supportsArtwork()){
			this.getArtworkCache(this.progressTask.getProgressDialog());
		}
		// Counted before the reimport so the save decision below can compare sizes.
		int startCount = this.getLibrarySize();
		if (this.debugFaultyLibrary) return;	
		if (needPathTransform) {
			tm.removeTracks(tm.getTracks(srcID), false);
		}
		this.setTask("Reading iTunes tracks.","");
		this.doInitialXMLImport();
		int endCount = this.getLibrarySize();
		this.setTask("Read "+endCount+" tracks", "");	
		// Example: 100 tracks becoming 120 marks a save; 100 becoming 90 does not.
		if (startCount == 0) {
			setNeedSave(true);
		} else if (endCount > startCount) {
			// tracks were added
			setNeedSave(true);
		}

		return;
	}

	public void setLibraryPersistentID(String pid){
		this.libraryPersistentID = pid;
	}
	public String getLibraryPersistentID(){
		return this.libraryPersistentID;
	}
	/**
	 * Provides the file corresponding to the location in the XML document,
	 * falling back to the track's file path; null for URL tracks or if neither is set.
	 * */
	public java.io.File getTrackFile(Track t){
		if (t.getFlag(TrackFlag.kURLTrack)) return null;
		super.getTrackFile(t);

		String loc = t.getMeta(TrackElement.kLocation);
		// An empty result means the XML location gave no usable file, so the stored file path is
		// tried next.
		String fileName = ITunesXMLReader.locationToAbsoluteFilePath(loc);
		if (fileName.equals("")){
			if(t.isURLTrack()) return null;
			fileName = t.getMeta(TrackElement.kFilePath);
		}
		
		if (! fileName.equals("")) return new File(fileName);
		// Missing locations are logged only in beta builds and only for tracks not on the cloud.
		if (Version.isBeta && ! t.getFlag(TrackFlag.kOnCloud))
		this.println("ItunesSource track getTrackFile: No file location for iTunes track: "
				+ t + t.getCloudStatus());
		return null;
	}
    
	public void setArtworkFiles(Track t, File[] artFiles) throws Exception{
		try {
		assert(false);
		} catch (Throwable th){
			th.printStackTrace();
		}
	}	
	public boolean setRequired(Track t){
		// Tracks not on the cloud need a non-empty location to be marked required.
		if (!t.onCloud())
			{
				String loc = t.getLocation();
				if (loc.length() == 0) return false;
			}
		return super.setRequired(t);
	}
	
	/**
	 * XML sources cannot be exported to XML.
	 * @return boolean
	 */
	public boolean canExportToXML(){
		return false;
	}
	public boolean supportsKind(MediaKind kind){
		return kind.iTunesSupport();
	}	

	/**
	 *	Returns true if any updates can be saved back out to iTunes
	 */
	public boolean canSave(){
		if (debugFaultyLibrary) return false;
		if (needPathTransform) return false;
		return super.canSave();
	}
	public boolean isXMLSource(){
		return true;
	}
	
	
}
