/*
 * Runs a remote library rescan as a thread: it asks the server for a rescan stream, relays its
 * lines to the progress object, then refreshes the source's tracks. setTask keeps local copies of
 * the task and subtask so getScannerStatus can report them. Whether the scan succeeds or fails,
 * the finally block closes the log, marks progress done, tells the source the rescan finished and
 * clears src.rescanThread.
 */
package ss.sources.rescan;

import java.io.DataInputStream;
import java.io.InputStream;

import ss.gui.progress.IProgressLogger;
import ss.net.Client;
import ss.platform.IProgress;
import ss.sources.NetSource;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class NetworkRescanner extends IRescanner  implements SuperSyncConstants, Version{
	final RescanOptions options;
	final NetSource src;
	final SuperSync sync = SuperSync.instance;
	volatile boolean canceled = false;
	String curTask = "";
	String subTask = "";
	
	/**
	 * One counter per rescan option, indexed by ordinal (7 entries).
	 */
	public int[] stats = new int[RescanOptions.OPT.values().length];


	public NetworkRescanner(NetSource s, RescanOptions options) {
		super("Local Library Rescanner");
		this.src = s;
		this.options = options;
	}
	public boolean isVerbose(){
		return options.get(RescanOptions.OPT.VERBOSE);
	}
	/**
	 * Passes interruption on to the caller; println_quiet swallows it instead.
	 */
	public void println (String o) throws InterruptedException{
		progress.println(o);
	}
	
	public void println_quiet (String o) {
		try {
			progress.println(o);
		} catch (InterruptedException e) {
			
		}
	}
	
	public void setTask (String t, String s) throws InterruptedException{
		// A null argument keeps the stored value, so setTask(null, "x") changes only the subtask.
		if (t != null) curTask = t;
		if (s != null) subTask = s;
		super.setTask(t, s);
	}
	
	// Reads the remote rescan stream: "p:" lines are log output, "t:" and "s:" set task and subtask.
	public void run(){
		assert progress != null;
		assert (progress instanceof IProgressLogger);
		
		try {

			InputStream i = Client.rescanRemote(src.getSite(), options);
			DataInputStream das = new DataInputStream(i);
			String task=null,subtask=null,line;
			while((line=das.readLine()) != null) {
				if (line.startsWith("p:")) {
					progress.println(line.substring(2));
					continue;
				}
					
				if (line.startsWith("t:")) {
					// Task and subtask persist between lines: "t:Scanning" then "s:Artwork" sends
					// ("Scanning", "Artwork").
					task = line.substring(2);	
				} else if (line.startsWith("s:")) {
					subtask = line.substring(2);
				} else {
					assert(false);
				}
				progress.setTaskAsync(task, subtask);
			}
			progress.setTaskAsync("Refreshing library", "");
			// Tracks are refreshed only after the stream ends without error.
			src.refreshTracks(this);
		} catch (Throwable err) {
			DebugLog.report(err, "Rescan did not complete");
			progress.setError(err, "Error rescanning remote library");
			try {
				progress.println("Rescan failed: "+err);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			if (progress instanceof IProgressLogger){
				IProgressLogger pde = (IProgressLogger)progress;
				pde.closeLogFile();
			}
			if (progress != null)
				progress.done();
			src.rescanFinished();
			src.rescanThread = null;
		}
	}
	
	public void userCanceled(){
		canceled = true;
		try {
			// Errors from the server cancel are ignored so the local cancel still happens.
			Client.cancelRescan(src.getSite());
		}catch (Throwable th){}
		super.userCanceled();
	}
	
	public String getScannerStatus(String sep)
	{
		IProgress p = progress;
		if (this.inProgress()){
			
			String out = this.curTask;
			String st  = this.subTask;
			// Example: task "Scanning", subtask "Artwork" and separator " - " give "Scanning -
			// Artwork".
			if (st.length() > 0){
				out += sep+st;
			}
			return out;
		}else{
			return "";
		}
	}
	public boolean inProgress(){
		if (((this.wasCanceled() == false) && this.isDone() == false) )
		return true;
		return false;
	}
}
