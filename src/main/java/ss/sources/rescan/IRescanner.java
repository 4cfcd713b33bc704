package ss.sources.rescan;

import ss.gui.progress.ProgressTaskThread;
import ss.platform.IProgress;

public abstract class IRescanner extends ProgressTaskThread {
	public IRescanner(IProgress p,String name){
		super(p, name);
	}
	public IRescanner(String name){
		super(name);
	}
	
	/**
	 * 	@param sep	The separator string to use between the different task/subtask strings 
	 */
	public abstract String getScannerStatus(String sep);
	/**
	 * True while the scan is running and has not been canceled.
	 */
	public abstract boolean inProgress();
	
}
