/*
 * Relays a periodic tick onto the GUI thread. Each runTask queues one shared UpdateAllTask through
 * SWTAsync, and that task calls runTask on every registered listener in registration order. The
 * queued flag, guarded by updateAllTask's monitor, keeps at most one pass pending; the task's
 * finally block clears it. The listener list is guarded by its own monitor, which add, remove, the
 * pass itself and quit all share. An exception from any listener is logged critically and quits
 * the application.
 */
package ss.gui.controls;

import java.util.ArrayList;
import java.util.Iterator;

import ss.gui.SWTAsync;
import ss.supersync.SuperSync;
import ss.util.PeriodicEvent;
import ss.util.log.DebugLog;

/**
 * A continual changing stream of updates on the main gui thread.
 */
public class GUIHeartbeat extends PeriodicEvent {

	private ArrayList<IPeriodicEventListener> listeners = new ArrayList<IPeriodicEventListener>();	
	
	public static long appexp = 0;
	
	public static GUIHeartbeat instance; 
	
	public GUIHeartbeat(SuperSync g) {
		super(1, "GUI Heartbeat");
		// The assert is checked only when assertions are enabled; otherwise a second construction
		// silently replaces instance.
		assert(instance == null);
		instance = this;
	}
	
	public void addListener(IPeriodicEventListener listener) {
		
		synchronized (listeners) {
			if( listeners.contains(listener) ) {
				DebugLog.report("addListener gui duplicate not allowed.." + listener);
				return;
			}
			listeners.add(listener);
		}			
	}

	public void removeListener(IPeriodicEventListener listener) {
		synchronized (listeners) {
			if( !listeners.remove(listener) ) {
				DebugLog.report("GUIHB: removeListener not found.." + listener);
			}			
		}	
	}
	
	class UpdateAllTask extends SWTAsync {
		UpdateAllTask() { super("guiHeartbeat task"); }
		public void task() {
			try {
				// The list stays locked for the whole pass, so add and remove calls from other
				// threads wait until it finishes.
				synchronized(listeners) {
					for (IPeriodicEventListener item : listeners) {
						// Checked before each listener so that quit can stop a pass partway
						// through.
						if ( isStopped() )
							return;
						item.runTask();
					}		
				}				
			} catch (Throwable e) {
				e.printStackTrace();
				SuperSync.logger.logCritical("GUI Heartbeat error", e);
				SuperSync.instance.quit();
			} finally {
				synchronized( updateAllTask ) {
					// allow the next heartbeat to queue the task again
					queued = false;
				}
			}
		}
	}

	UpdateAllTask updateAllTask = new UpdateAllTask();
	/**
	 * Written under updateAllTask's monitor and volatile for readers.
	 */
	volatile boolean queued = false;

	private void updateAll() {
		synchronized(updateAllTask) {
			// Already waiting
			if ( queued ) {
				return;
			}
			// No point in waiting if we are quitting
			if( SWTAsync.quit ) {
				return;
			}
			queued = true;
		}
		SWTAsync.run(updateAllTask);
	}

	/**
	 * Returns whether the heartbeat has stopped, checked after the pass is queued.
	 */
	public boolean runTask() throws Exception {
		updateAll();
		if( isStopped() )
			return true;
		return false;
	}

	/**
	 * Sets quit and wakes any waiters and the periodic thread. It logs listeners still registered,
	 * clears them so no later pass calls them, and then runs the base quit.
	 */
	public void quit() {
		quit = true;
		synchronized(updateAllTask) {
			updateAllTask.notifyAll();
		}
		wake();
		synchronized(listeners) {
			if( listeners.size() > 0 ) {
				for(int x=0; x < listeners.size(); x++) {
					DebugLog.println("GUI heartbeat registered:" + listeners.get(x)); 
				}
				listeners.clear();
			}
		}
		super.quit();
	}
}
