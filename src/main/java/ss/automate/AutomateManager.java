/*
 * Runs at most one automation task at a time through the shared singleton. idle checks canAutomate
 * and the schedule's needScan, then starts an AutomateTask. startWorking and doneWorking bracket
 * the task and flip the options' working flag, which stamps the run time at the start and advances
 * the schedule at the end. setRemote keeps a copy of the remote library's index file that the task
 * later reopens.
 */
package ss.automate;

import java.io.File;

import ss.gui.SWTAsync;
import ss.platform.Platform;
import ss.sources.Source;
import ss.supersync.Directories;
import ss.util.shop.FileShop;
import ss.util.shop.xml;

public class AutomateManager {
	public static AutomateManager instance = new AutomateManager();
	public final AutoSyncOptions options  = new AutoSyncOptions();

	AutomateTask automateTask = null;

	/**
	 * An empty string means a task may start. Any other text names the reason it cannot.
	 */
	public String canAutomate() {
		if (!options.enabled())
			return "Automate off";
		if (automateTask != null)
			return "Task in progress";
		return "";
	}

	// idle event:
	public void idle() {
		if (!Platform.isHeadless())
			SWTAsync.assertNot();

		if (canAutomate().length() > 0)
			return;

		// scan if ready:
		if (options.needScan()) {
			startTask(false);
		}
	}

	public AutoSyncOptions getOptions() {
		return options;
	}

	public AutoSyncOptions load(xml xml) {
		options.load(xml);
		return options;
	}

	public void save(xml xml) {
		options.save(xml);
	}

	public void quit() {
		// The field is copied first because doneWorking on the task thread may null it during the
		// wait. The join gives up after five seconds.
		AutomateTask task = automateTask;
		if (task != null) {
			task.quit();
			try {
				task.join(5000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void startTask(boolean doit) {
		assert (!options.isWorking() && automateTask == null);

		AutomateTask task = new AutomateTask(options);
		startWorking(task);

		task.doit = true;
		task.start();
	}

	public void startWorking(AutomateTask t) {
		options.setWorking(true);
		synchronized (this) {
			this.automateTask = t;
		}
	}

	public void doneWorking(AutomateTask t) {
		options.setWorking(false);
		synchronized (this) {
			this.automateTask = null;
		}
	}

	File getRemoteFile()
	{
		return new File(Directories.instance.getEtcDir(), "automate.dat");
	}
	
	public void setRemote(Source r) throws Exception
	{
		if (r != null) {
			File f = r.getIndexFile();
			
			if (f == null)
				throw new Exception("Error no index file");
			
			// copy file to safe keeping:
			File remoteFile = getRemoteFile();
			
			// Any earlier copy is removed so the new library's index replaces it at the path
			// openRemote reads.
			if (remoteFile.exists())
				remoteFile.delete();
			
			FileShop.copy(f, remoteFile);
			
			options.setRemoteLibrary(r);
		}
	}
	

}
