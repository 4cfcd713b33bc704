/*
 * A library source whose tracks are media files in local directories, or on an iPod. Tracks are
 * parsed from files by fileToTrack, and non-XML sources give each one a path-based pseudo
 * persistent ID. Changes are detected by comparing file timestamps, and rescans and imports run as
 * progress threads that walk each media directory with a TrackProcessor. A portable index in the
 * main music directory can be loaded and re-pointed when the library has moved. After loading, a
 * background thread checks for missing files and offline volumes; rescanThread, rescanDialog and
 * progressCount are shared across these paths.
 */
package ss.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashSet;

import org.jaudiotagger.ToTrack;

import ss.crc.CRCTrackManager;
import ss.filters.TrackFilterManager;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialogExtended;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.trees.FilterTree;
import ss.itunes.PersistentID;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.sources.rescan.TrackProcessor;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.transcoder.FFMPEG;
import ss.util.NuUtils;
import ss.util.shop.FileShop;

public class LocalDirectorySource extends Source {
	/**
	 * Non-XML sources keep a portable index by default, since canKeepPortableIndex in this class
	 * always returns true.
	 */
	public LocalDirectorySource(int src) {
		super(src);
		if (canKeepPortableIndex() && !isXMLSource())
			keepPortableIndex = true;
	}
	
	public boolean supportsPlaylists() { return (isXMLSource() || isIPodSource()); }
	
	@Override
	public boolean isLocalDirectorySource() { return true; }
	
	/**
	 * For non-XML sources the file is re-parsed and its tags are copied over only when parsing
	 * raised no error, so a broken file leaves the existing tags intact; XML sources instead
	 * recompute the CRC asynchronously.
	 */
	public void handleModifiedTrack(Track t) throws InterruptedException {
		File f = t.getFile();
		if (f != null) {
			if (!isXMLSource()) {
				Track newTrack = fileToTrack(f);
				if (!newTrack.getFlag(TrackFlag.kParseError)) {
					t.updateTags(newTrack);
					t.setTrackDateModified(f.lastModified());
				}
			} else {
				CRCTrackManager.instance.calcCRCAsync(t);
			}
		}
	}
	
	/**
	 * Returns true only when the file exists and isModified reports a change; in that case the
	 * source is marked as needing a save before the track is refreshed.
	 */
	public boolean checkTrackModified(Track t) throws InterruptedException {
		boolean changed = false;
		File f = t.getFileExists();
		if (f != null && isModified(t, f)) {
			setNeedSave(true);
			handleModifiedTrack(t);	
			changed = true;
		}
		return changed;
	}
	/**
	 * The ID mixes the current time with the path hash, so the same path yields different IDs at
	 * different times.
	 */
	public void addPID(Track t) {
		// use the file path to generate a pseudo-PID.
		String fp = getFilePath(t, true);
		// The hash is widened to long before negation, so Integer.MIN_VALUE becomes 2147483648
		// instead of staying negative.
		long p = fp.hashCode();
			if (p < 0) p = -p; // be positive!
		PersistentID pid = new PersistentID(System.currentTimeMillis(), p);
		t.setPersistentID(pid.toString());
	}
	/**
	 * An empty result means the track may be added, and any other text is the reason for refusing
	 * it. Assigning a missing PID is a side effect.
	 */
	public String ok2Add(Track t) {
		if (fileSeparator == '/') {
			// Special check for Mac file path, avoid directory names that start with a period '.'
			String fp = getFilePath(t, true);
			// For example, "/Music/.cache/a.mp3" is refused because it contains "/.".
			if (fp.contains("/.")) return "file path includes directory starting with period. " + fp;
		}
		
		if (!t.hasPersistentID() && !isXMLSource())
			addPID(t);
		
		return "";
	}
	
	/**
	 * Any non-null track from a non-XML source is returned with a persistent ID.
	 */
	public Track fileToTrack(File f) {
		Track t = super.fileToTrack(f);
		if (t != null && !isXMLSource()) {
			if (!t.hasPersistentID())
				addPID(t);
		}
		return t;
	}
	
	static private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	public boolean isModified(Track t, File f) throws InterruptedException {
		boolean modified = false;
		if (f != null) {
			long diskSize = t.getTrackSizeOnDisk();
			if (diskSize == 0) {
				println("Zero length media file on track "+t+" at "+f.getAbsolutePath());
				t.setSize(diskSize);
				modified = true;
			}
			
			// The stored date is replaced by the disk date on any difference, so a second call on
			// an unchanged file returns false.
			long mod = f.lastModified();
			long cur = t.getFileDateModified();
			long diff = mod - cur;
			
			if (diff != 0) {
				t.setFileDateModified(mod);
				if (diff != 0)
					setNeedSave(true);
					
				if (diff != 0) {
					if (diff < 0) diff = -diff;
					// The window is 3,590,000 to 3,610,000 ms. A difference of -3,600,500 becomes
					// 3,600,500 and returns false, while a difference of 5,000 returns true.
					if (diff > (60*60*1000)-10000 && diff < (60*60*1000)+10000) {
						// exclude timezone changes
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * URL-encodes the path for diagnostics, then restores "/" so the directory structure stays
	 * readable; for example, "/Music/a+b.mp3" becomes "/Music/a%2Bb.mp3".
	 */
	private String simpleEncoded(String s) {
		String out = URLEncoder.encode(s);
		out = NuUtils.searchAndReplace(out, "%2F", "/");
		out = NuUtils.searchAndReplace(out, "%20", " ");
		return out;
	}
	/**
	 * Builds a one-line diagnostic: an OK: or NF: existence prefix, the absolute path, its encoded
	 * form and hex bytes. The canonical path is appended only when it differs.
	 */
	private String debugFile(File f) {
		String out;
		out = f.exists() ? "OK:" : "NF:";
		String canonicalPath;
		try {
			canonicalPath = f.getCanonicalPath();
		} catch (IOException ioe) {
			// When canonical resolution fails, the exception message takes its place and is
			// printed as the canonical part.
			canonicalPath = ioe.getMessage();
		} 
		String absolutePath = f.getAbsolutePath();
		out += absolutePath;
		out += " [" + simpleEncoded(absolutePath) + "]";
		out+=" bytes=" + NuUtils.debugHexString(absolutePath);
		if (!canonicalPath.equals(absolutePath)) {
			out += " CANONICAL: " +canonicalPath + " ["+simpleEncoded(canonicalPath)+"]"+" bytes=" + NuUtils.debugHexString(canonicalPath);;			
		}
		return out;
	}
	public boolean debugTrack(String title, Track t, Track dup) throws Exception {
		return false;
	}
	
	/**
	 * Scan over each directory to load tracks. Invokes parsing of each file. 
	 * @param scanner processor
	 * @throws Exception
	 */
	public void getMediaFilesOnDisk(TrackProcessor scanner) throws Exception {
		assert scanner != null;
		// The finally block clears the in-progress flag even if processing throws or is
		// interrupted. Directories that are absent are skipped with a status line, and only
		// required ones log a warning.
		try {
			scanner.setInProgress(true);
			for (MediaDirectory m : getMediaDirectories()) {
				if (m.has() == true) {
					scanner.task.setTaskAsync(" - Scanning " + m, "");
					scanner.process(m.getDir());		
				} else {
					scanner.task.setTaskAsync(m+" not on disk", "");
					if (m.required()) println("Warning: Unable to find required rescan start point: "+m);
				}
			}
		} finally {
			scanner.setInProgress(false);
		}
	}
	public String sourceName() { return sourceName(srcID); }
	
	@Override
	public boolean rescanToFront() {
		// The field is read once into a local, so a concurrent reset to null between the check and
		// the call cannot cause a NullPointerException.
		ProgressDialogExtended copy = rescanDialog;
		if (copy != null) {
			copy.toFront();
			return true;
		}
		return false;
	}
	@Override
	public boolean rescanInProgress() { 
		ProgressTaskThread r = rescanThread;
		if (r != null) {
			// A finished thread is dropped, so later calls answer false without consulting it.
			if (r.isDone()) {
				rescanThread = null;
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public IRescanner createRescanTask(RescanOptions o) {
		// The rescanner is kept so that rescanInProgress can report on it.
		rescanThread = new LocalRescanner(this, o);
		return rescanThread;
	}
	@Override
	public void refreshTracks() throws Exception {
		// Disk libraries rescan without a dialog; iPod sources use the base refresh.
		if (getKind() != SourceKind.kKindDiskLibrary)
			super.refreshTracks();
		else
			headlessRescan();
	}
	/**
	 * Runs in two phases: TrackProcessor first collects the file list and counts, then each file
	 * is parsed and added while progress advances by one per file.
	 */
	public class ImportFiles extends ProgressTaskThread {
		File base;
		int numFiles = 0;
		ImportFiles(File baseDir) { 
			super("Read Media Files from Disk");
			this.base = baseDir; 
		}
		public void run() {
			try {
				// A progress dialog is required except in headless mode, where progress may stay
				// null throughout.
				if (progress == null && !Platform.isHeadless())
					throw new Exception("Progress required for operation");
				
				setTask("Scanning.. "+base.getAbsolutePath(), "This may take a while...");
				TrackProcessor cs = new TrackProcessor(this);
				cs.process(base);
				if (progress!= null && progress.canceled())
					return;
				beginWork("Importing... "+base.getAbsolutePath(), cs.fileCount);
				numFiles = cs.fileCount;
				// the count is per imported directory
				progressCount = 0;
				
				println ("Contains "+cs.fileCount+" files and "+cs.dirCount+" directories. time="+cs.getProcessTime());
				println("Starting import.. "+base.getAbsolutePath());
				
				for (File f : cs.getFiles()) {
					boolean stop = processFile(f);
					if (stop) 
						break;
				}
				println("done");
			} catch (Exception e) {
				log.report(e, "Error importing files!");
			}
		}
		public boolean processFile(File f) 
		throws IOException, InterruptedException
		{
			// Stops the loop once every counted file has been handled.
			if (progressCount == numFiles) return true;
			if (progress != null) progress.worked(1);
				
			progressCount++;
			String fname = f.getName();
			// Dot-files still count toward progress but are not imported.
			if (fname.startsWith("."))  {
				return false;
			}	
			
			Track s = fileToTrack(f);		
			if (s != null) {
				if (!isXMLSource())
					s.setPersistentID(""+f.hashCode());
				add(s);
			}
			if (progress != null && progress.needUpdate()) {
				String p = "Reading "+progressCount+" of "+numFiles;
				setTask(p, fname);
			}
			return false;
		}
	}
	/**
	 * Shared by every ImportFiles of this source and reset at the start of each run.
	 */
	int progressCount = 0;
	
	private void importFiles(File dir) throws Exception {
		ImportFiles importer = new ImportFiles(dir);
		doProgressTask(null, importer);
	}
	
	/**
	 * Import the files of each media directory.
	 * @return
	 * @throws Exception
	 */
	public boolean importMusicDirectoryFiles() throws Exception {
		// Each directory gets its own progress task, in list order; exceptions propagate, and
		// otherwise the result is always true.
		for (MediaDirectory m : getMediaDirectories()) 
			importFiles(m.getDir());
		return true;
	}
	@Override 
	public boolean fastInputStream(Track t) { return true; }
	@Override 
	public InputStream getInputStream(Track t) throws Exception {
		// Throws an IOException naming the recorded path when the file is missing; the caller owns
		// the returned stream and must close it.
		File f = t.getFileExists();
		if (f == null)
			throw new IOException("File not found " + t.getFile());
		return new FileInputStream(f);
	}
	@Override
	public String isUploadAllowed() {
		// An empty string means uploads are allowed. The iPod check comes first, so an iPod gets
		// its own message even when it is also read-only.
		if (isIPodSource())  {
			return "iPods are read-only in SuperSync";
		}
		if (isReadOnly())
			return "Library set to read only";
		return "";
	}
	
	@Override
	public SourceKind getKind() {
		if (isIPodSource())
			return SourceKind.kKindIPod;
		return SourceKind.kKindDiskLibrary;
	}
	
	/**
	 * Stays true, because checkDiskSpace here does nothing; periodicTask still calls the hook
	 * before the base task so subclasses can update it.
	 */
	boolean hasDiskSpace = true;
	public boolean hasDiskSpace() { return hasDiskSpace; }
	// no disk space check is done for local libraries.
	protected void checkDiskSpace() {	
	}
	@Override
	public void periodicTask() {
		checkDiskSpace();
		super.periodicTask();
	}
	@Override
	public void close()  {
		// Aborts any open rescan dialog before the base close runs.
		ProgressDialogExtended rd = rescanDialog;
		if (rd != null) rd.abort();
		super.close();
	}
	@Override
	public File exportToXML() throws Exception {
		XMLLibraryWriter xml = new XMLLibraryWriter();
		return xml.export(this);
	}
	@Override
	public boolean canExportToXML() { return false; }
	@Override
	public boolean supportsCRC() { return true; }
	
	String portableFileName = "index.supersync";
	@Override
	public void save(File f) throws Exception {
		super.save(f);
	}
	
	@Override
	public boolean canKeepPortableIndex() { return true; }
	
	/**
	 * The current main path is captured before load, because load replaces it with the saved one.
	 * Returns true whenever the index file exists, and false otherwise.
	 */
	public boolean loadPortableIndexFile() throws InterruptedException, Exception {
		String curMusicPath = getMainDirectoryPath();
		File tmp = new File(curMusicPath, portableFileName);
		if (tmp.exists()) {
			load(tmp);
			String savedMusicPath = getMainDirectoryPath();
			// Resets the separator to the local one, since the loaded index may come from another
			// platform.
			this.fileSeparator = File.separatorChar;
			if (!curMusicPath.equals(savedMusicPath)) {
				// the media library has moved.
				setMainMusicDirectory(curMusicPath); // overrides what was just loaded.
				
				for (Track t : TrackManager.instance.getTracks(srcID)) {
					String rp = (String) t.metaData.get(TrackElement.kRelPath);
					if (rp != null && rp.length() > 0) {
						// Relative paths are stored with '|' separators. For example,
						// "Artist|Album|01.mp3" under /Volumes/M resolves to
						// /Volumes/M/Artist/Album/01.mp3.
						rp = rp.toString().replace('|', fileSeparator);
						// establish file pointer.
						File p = new File(curMusicPath, rp);
						t.setFile(p);
					}
				}
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The background check makes at most three passes. Each pass counts tracks whose not-found
	 * flag is clear before getFileExists and set after it, and collects their volumes. A pass
	 * repeats only if offline volumes were reported and fewer are offline after the user dismisses
	 * the message.
	 */
	public void postLoad() {
		super.postLoad();
		if (Globals.getInstance().doStartupLibraryCheck && !Platform.isHeadless()) {
			Thread t = new Thread("Background File Check") {
				public void run() {
					int bad = 0;
					try {
						for (int attempt=0; attempt < 3; attempt++) {
							bad = 0; // reset out total.
							HashSet<String> volumes = new HashSet<String>(); // validation of volumes.
							for (Track t : getAllTracks()) {
								
								boolean b1 = t.getFlag(TrackFlag.kNotFound);
								volumes.add(t.getVolume());
								File f = t.getFileExists();
								// Throttles the scan by 10 ms for each file found.
								if (f != null) Thread.sleep(10); // small delay.
								boolean b2 = t.getFlag(TrackFlag.kNotFound);
								
								if (!b1 && b2)
									bad++;
								
								// Stops walking tracks once the source is closing; the volume
								// check still runs on what was gathered.
								if (isClosing())
									break;
								
								if (f != null)
									updateTrackDirectory(t, f);
							}
							
							// Check volumes
							int volsOffline=0, volsOffline2;
							String volErrors = "";
							for (String s : volumes) {
								if (s!=null && s.length() != 0) {
									File vol = new File(s);
									if (!vol.exists()) {
										volsOffline++;
										if (volErrors.length() > 0)
											volErrors += "\n";
										volErrors += "Volume "+s+" offline or not accessible.";
									}
								}
							}
							if (volErrors.length() > 0 && bad > 0) {
								volErrors += "\n\nTracks located on these volume(s) will show as 'Not Found' until the volume is accessible."; 
								MessageBoxFactory.showGeneral(null, 4, "Disk Drive Volumes offline or not found:", volErrors);
								
								// check again
								volsOffline2=0;
								for (String s : volumes) {
									if (s!=null && s.length() != 0) {
										File vol = new File(s);
										if (!vol.exists()) 
											volsOffline2++;
									}
								}
								if (volsOffline2 < volsOffline) {
									// some volumes came back, check the tracks again
									continue;
								}
							}
							break; // don't try again
						}
						// Uses the count from the last pass. For example, bad=1 gives "1 track was
						// not found" and bad=3 gives "3 tracks were not found".
						if (bad > 0) {
							// some tracks were not found - tell the user.
							if (TrackFilterManager.instance != null)
								TrackFilterManager.instance.needRefresh();
							String tracks = " track";
							if (bad > 1)
								tracks+="s were";
							else 
								tracks += " was";
							String message = bad + tracks +" not found in "+getShortDesc()+".\n";
							message += "These tracks have been marked with the 'Track not Found' flag.\n";
							message += "This may indicate that you need to do Analyze and Repair this library from the "+(isLocal() ? "Local":"Remote")+" menu.\n\n";
							message += "Click Yes to see these track(s), or No to continue.";
							
							// The prompt appears only when hasITunes() is true; answering Yes
							// selects the not-found filter in the tree.
							if (hasITunes()) {
								SourceManager.instance.waitUntilReady();
								boolean b = MessageBoxFactory.showGeneralYesNo(null, "View Missing Tracks?", message);
								if (b) {
									FilterTree.instance.simulateClick(TrackFilterManager.kFilterNotFound);
								}
							}
						}
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			};
			t.start();
		}
	}
	// no directory correction is done for moved tracks.
	private void updateTrackDirectory(Track t, File f) {
	}
	/**
	 * Embedded artwork is tried first. When FFMPEG is available, a JPEG is extracted into the temp
	 * directory under the PID, or under the path hash when the PID is empty, and an existing file
	 * there is reused. The base class is consulted only when FFMPEG is absent.
	 */
	public File[] getArtwork(Track t) throws Exception {
		File[] out = ToTrack.getArtwork(t, Globals.getTempDir());
		if (out.length > 0)
			return out;
		if (Globals.getInstance().hasFFMPEG()) {
			File src = t.getFileExists();
			if (src != null) {
				String name = t.getPersistentID();
				if (name.equals("")) 
					name = ""+src.getAbsolutePath().hashCode();
				File f = new File(Globals.getTempDir(), name + ".jpg");
				if (!f.exists()) {
					try {
						FFMPEG.getArtwork(src, f);
					} catch (Throwable th) {
						th.printStackTrace();						
					}
				}
				if (f.exists()) {
					File[] ret = new File[1];
					ret[0] = f;
					return ret;
				}
			}
			// With FFMPEG present but nothing extracted, an empty array is returned rather than
			// falling back to the base class.
			return new File[0];
		}
		return super.getArtwork(t);
	}
	public String quickValidate() {
		String out = super.quickValidate();
		return out;
	}
	/** Replace an existing copy of this track
	 * 
	 * @param existingTrack - this gets REMOVED
	 * @param newTrack - this gets ADDED to the library
	 * @return
	 */
	public Track replaceTrack(Track existingTrack, Track newTrack, File newFile) throws Exception {
		return TrackManager.instance.replaceTrack1(existingTrack, newTrack, newFile);
	}
	/** Copy the track's file to destFile and replace the track with one read from the copy.
	 * 
	 * @param track - track to move files for
	 * @param destFile
	 * @return the new track
	 * @throws Exception
	 */
	public Track moveTrack(Track track , File destFile) throws Exception {
		File srcFile = track.getFileExists();
		if (srcFile == null)
			throw new Exception("Source track file not found");
		
		// double-check
		if (destFile.exists())
			throw new Exception("Destination file exists.");
		
		FileShop.copy(srcFile, destFile);
	
		Track t = fileToTrack(destFile);
		boolean ok = TrackManager.instance.addTrack(t);
		if (ok) {
			// update playlists
			PlaylistManager.instance.replaceTracks(track, t);
			TrackManager.instance.removeTrack(track, true);
			
			return t;
		}
		destFile.delete();
		throw new Exception("Unable to add new track: "+ok);
	}
	/**
	 * An empty string means metadata updates are allowed.
	 */
	public String canUpdateMetaData() {
		return "";
	}
	public void updateMetaData(TrackUpdateRecord tur) throws Exception {
		println("updateMetaData");
		Track t = tur.local;
		assert t != null;
		assert t.isLocal();

		File newFile = tur.replaceFile;

		if (newFile != null) {
			// The replacement is validated before the destination is deleted, so a missing or
			// empty replacement leaves the existing file untouched.
			if (!newFile.exists() || newFile.length() == 0) throw new Exception("valid file required");
			File fileDest = t.getFile();
			if (fileDest == null) throw new Exception("Unknown file dest?"); 
			fileDest.delete();
			FileShop.copy(newFile, fileDest);
			
			// and for consistency...
			TrackManager.instance.tracksUpdated(tur);
		} else {
			// With no replacement file, the record is flagged to show that a file must be
			// supplied.
			tur.needFile = true;
		}
	}
}
