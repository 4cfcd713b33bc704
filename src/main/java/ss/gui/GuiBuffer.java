/*
 * Coalesces GUI update requests: refresh marks work pending, and the heartbeat listener registered
 * at construction runs guiAction once per pending mark.
 */
package ss.gui;

import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IPeriodicEventListener;

public abstract class GuiBuffer implements IPeriodicEventListener {

	protected abstract void guiAction();

	volatile boolean needUpdate = false;

	public GuiBuffer() {
		GUIHeartbeat.instance.addListener(this);
	}

	// periodic worker task
	@Override
	public boolean runTask() throws Exception {
		if (!needUpdate) {
			return false;
		}
		// Cleared before the action so a refresh arriving during it schedules another run.
		needUpdate = false;
		try {
			guiAction();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return false;
	}

	public void block() {
		needUpdate = false;
		guiAction();
	}

	public void refresh() {
		synchronized (this) {
			needUpdate = true;
		}
	}
}
