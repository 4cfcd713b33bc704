/*
 * Runs a progress task through ProgressDialog, then polls its done flag every 100 ms before
 * returning the task's file, which run leaves untouched.
 */
package ss.gui.configwizard;

import java.io.File;

import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;

public class FindIPodAsync extends ProgressTaskThread {

	public FindIPodAsync() {
		super("Finding iPod...");
	}

	public File f = null;
	public boolean done = false;


	@Override
	public void run() {
		done = true;
	}

	static public File getIPodDirWithProgress() throws Exception {
		
		FindIPodAsync thread = new FindIPodAsync();
		ProgressDialog.doProgressTask(null, thread);
		
		try {
			
			
			// An interrupt ends the wait early and returns whatever f holds.
			while (thread.done == false)
				Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		return thread.f;
	}

}
