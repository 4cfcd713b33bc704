/*
 * Walks directory trees through DirectoryProcessor and collects the media files it finds,
 * recording each visited directory and file in a set so that neither is handled twice. processFile
 * rejects invalid media types and, outside headless mode, globally filtered types, then records
 * the file, sleeps to pace the scan and posts progress. Callers read the results through getFiles
 * and getDirs. Verbose directory logging is limited to one line every ten seconds.
 */
package ss.sources.rescan;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import ss.filters.TrackFilterManager;
import ss.filters.TrackTypeFilter;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.util.DirectoryProcessor;
import ss.util.MemInfo;

public class  TrackProcessor extends DirectoryProcessor {

	private HashSet<File> files = new HashSet<File>();
	private HashSet<File> dirs = new HashSet<File>();
	public IProgress task;
	private boolean inProgress = false;
	
	long verboseTimer = 0;
	
	/**
	 * Pause per accepted file in ms; the progress-based constructor uses 2.
	 */
	final int sleep;
	
	public TrackProcessor(int sleep_ms){
		super();
		this.sleep = sleep_ms;
	}
	
	public TrackProcessor(IProgress t){
		super();
		this.sleep = 2;
		this.task = t;
	}
	
	public boolean containsFile(File f){
		return this.files.contains(f);
	}
	public boolean containsDir(File f){
		return this.dirs.contains(f);
	}
	public void processDirectory(File dir) throws Exception {
		// Skip directories that were already processed.
		if (! dirs.contains(dir)) {
			dirs.add(dir);
			if (this.verboseUpdate())
				task.println("Processing Directory " + dir + " Depth: " + this.depth  
						+ " files:" + files.size() + " dirs=" + dirs.size() + " mem=" + MemInfo.instance().getMemory());
		
			super.processDirectory(dir);			
		} else {
			if (task.isVerbose())
				task.println("Already processed dir: " + dir);
		}
	}
	
	/**
	 * Example: a call at time t returns true and sets the timer to t+10,000; calls before then
	 * return false.
	 */
	private boolean verboseUpdate(){
		if (task.isVerbose()){
			long now = System.currentTimeMillis();
			if (now > this.verboseTimer){
				verboseTimer = now + 1000 * 10;
				return true;
			}
		}
		return false;
	}
	public boolean processFile(File f) throws IOException, InterruptedException{
		if (files.contains(f)){
			if (task.isVerbose())task.println("Already processed file "+f);
			return false;
		}
		
		if (Track.validMediaType(f) == false) return false;
		if (Platform.isHeadless() == false){
			TrackTypeFilter tf = 
				TrackFilterManager.getInstance().typeFilters.get(MediaKind.getExtension(f));
			if (tf != null && tf.isGlobalFiltered()) return false;
		}
		
		// Only files that pass the filters are recorded, so rejected files are checked again if
		// met again.
		files.add(f);

		try {
			// The pause paces the scan; an interrupt makes this return true instead of throwing.
			Thread.sleep(this.sleep);
			// The subtask shows the running count and name, e.g. "42. song.mp3", only when the
			// progress object asks for an update.
			if (task != null) if (task.needUpdate()) task.setTaskAsync(null, this.files.size() + ". " + f.getName());
			return false;
		}catch (InterruptedException ie){
			return true;
		}
	}
	public HashSet<File> getFiles() {return files;}
	public HashSet<File> getDirs() {return dirs;}
	
	
	public boolean isInProgress() { return inProgress;}
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
		try {
			if (task.isVerbose()) {
				if (inProgress) {
					task.println("Starting Track Scan: " + MemInfo.instance().getMemory());
				} else  {
					task.println("Done with Track Scan: " + MemInfo.instance().getMemory());
				} 
			}
		} catch (Throwable th){th.printStackTrace();
		}
	}
	
	// Short summary of the scanned file and directory counts.
	public String getStatus(){
		String out = "";
		out+= files.size() + " file(s)";
		out+= " " + dirs.size() + " dir(s)";
		// A trailing period marks a finished scan: "12 file(s) 3 dir(s)." as opposed to no period
		// while running.
		if (inProgress == false) out+= ".";
		return out;
	}
	
}
