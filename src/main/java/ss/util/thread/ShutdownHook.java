/*
 * When run, calls the GUI's abnormal shutdown only if Platform still reports being alive.
 */
package ss.util.thread;

import ss.gui.controls.GUI;
import ss.platform.Platform;

public class ShutdownHook extends Thread {
	private GUI gui;

	public ShutdownHook(GUI gui) {
		this.gui = gui;
		this.setName("Shutdown Hook Thread");
	}
	
	public void run() {
		if (Platform.isAlive()) {
			gui.abnormalShutDown();
		}
	}

}
