package ss.queues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.util.log.DebugLog;

/**
 * Thread that keeps a queue of tracks to add and a queue of tracks to remove,
 * and processes them off the caller's thread.
 *
 * Tracks are either handed over in blocks through doit(), or, when oneAtATime
 * is set, one by one through processAdd/processDelete.  Processing of a block
 * can be delayed until minBlockSize tracks are queued or minBlockSeconds have
 * elapsed.  Listeners are notified as tracks are queued, started and done.
 */
public abstract class AddDeleteQueue extends Thread {
    /**
     * The add and remove queues are also used as locks when their counts are read.
     */
    private TrackQueueSet addQueue = new TrackQueueSet();  // tracks waiting to be added
    private TrackQueueSet removeQueue = new TrackQueueSet();  // tracks waiting to be removed
    
    protected volatile boolean quit = false;  // tell the thread to quit
    
    protected ArrayList<AddDeleteListener> listeners = new ArrayList<AddDeleteListener>(); // objects notified on events
    
    /**
     * Every wait in waitEnough happens while holding this lock, so notice() must hold it too
     * before calling notifyAll.
     */
    Object nt = new Object();  // lock the queue thread waits on; notice() wakes it
    volatile boolean paused = false;   // should queue op be paused
    volatile boolean adding = false;  // true while an add operation executes
    volatile boolean removing = false; // true while a delete operation executes
    protected int minBlockSize = -1;   // If defined, minimum number of tracks queued
                          // before the queue processes them (adds or removes).
    protected int minBlockSeconds = -1;   // If defined, minimum wait time in seconds
                          // before queue processes the next block (adds or removes)
    protected long lastTime = System.currentTimeMillis();     // last time processing started (initially set at creation)
    protected long lastListAdd = 0;  // last time a track was queued for adding
    volatile boolean runDone = false;    // when thread has exited

    public AddDeleteQueue(String name) {
        this.setName(name);
        // A daemon thread, so the queue never keeps the JVM running on its own.
        this.setDaemon(true);
    }

    protected AddDeleteQueue() {
    }

    /**
     * @return True if queue is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Add a queue listener; it is notified of queue events for each track.
     */
    public void addListener(AddDeleteListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    /**
     * Remove a queue listener.
     */
    public void removeListener(AddDeleteListener l) {
        synchronized (listeners) {
            if (listeners.contains(l))
                listeners.remove(l);
        }
    }

    /**
     * @return Outstanding number of tracks to be added
     */
    public int getToAddCount() {
    	synchronized(addQueue) {
    		return addQueue.size();
    	}
    }

    /**
     * @return number of tracks outstanding to be deleted.
     */
    public int getToDeleteCount() {
    	synchronized(removeQueue) {
    		return removeQueue.size();
    	}
    }

    /**
     * Allows a derived class to report that an add is done.
     * @param t Track that was added
     */
    public void reportAddedTrack(Track t) {
        postEvent(t, 3, 2, null);
    }

    /**
     * Allows a derived class to report that a delete is done.
     * @param t Track that was deleted
     */
    public void reportRemovedTrack(Track t) {
        postEvent(t, 3, 3, null);
    }

    /**
     * Listeners run on the calling thread while the listeners lock is held. Event 0 means queued,
     * 2 started and 3 done; state 2 marks an add and 3 a delete.
     */
    protected void postEvent(Track t, int event, int state, String msg) {
        synchronized (listeners) {
            for (int x=0; x< listeners.size(); x++) {
                AddDeleteListener l = listeners.get(x);
                l.queueAction(this, t, event, state, msg);
            }
        }
    }    

    /**
     * Wake up the queue thread in case it is waiting
     */
    public void notice() {
        synchronized (nt) {
            nt.notifyAll();
        }
    }

    /**
     * Override to filter tracks that should not be added.
     * @param t Track to add
     * @return True if the track should not be added.
     */
    protected boolean filterAddTrack(Track t) {
    	return false;
    }
    
    /**
     * Override to filter tracks that should not be deleted.
     * @return True if the track should not be deleted.
     */
    protected boolean filterRemoveTrack(Track t) {
    	return false;
    }
    
    /**
     * Verify that we're running on this thread.
     */
    protected boolean assertThread() {
        // A wrong thread is only logged and reported as false; nothing is thrown.
        if (!Thread.currentThread().equals(this)) {
            DebugLog.report(this.getName() + " assert thread failed");
            return false;
        }
        return true;
    }

    /**
     * Add a single track.  Will immediately be queued.
     * @param t Track to add
     */
    public void addTrack(Track t) {
        Track[] l = new Track[1];
        l[0] = t;
        addTracks(l);
    }

    /**
     * Add tracks.  Will immediately be queued.
     * @param t Tracks to add
     * @return True if at least one track was newly queued.
     */
    public boolean addTracks(Track[] t) {
        boolean changed = false;

        // Filtered tracks are skipped. A track the queue refuses (queue returns false) posts no
        // event. The thread is woken only if at least one track was newly queued.
        for (int x=0; x<t.length; x++) {
        	
        	if (filterAddTrack(t[x])) continue;
           	
    		boolean added = addQueue.queue(t[x]);
    		
            if (added) {
                lastListAdd = System.currentTimeMillis();
                changed = true;
                postEvent(t[x], 0, 2, null);
            }
        }
        if (changed) {
            notice();
        }
        return changed;
    }

    /**
     * Queue a single track for removal.
     * @param t Track to delete
     */
    public void trackDeleted(Track t) {
        Track[] td = new Track[1];
        td[0] = t;
        removeTracks(td);
    }

    /**
     * Only local tracks are ever queued for removal. Both callers hold the removeQueue lock around
     * this.
     */
    private boolean _removeTrack(Track t) {
        if (!t.isLocal()) {
        	return false;
        }
    	if (filterRemoveTrack(t))
    		return false;
            boolean added = removeQueue.queue(t);
            if (added) {
                postEvent(t, 0, 3, null);
                return true;
            }
            return false;
    }

    /**
     * Remove some tracks.  Will be immediately queued.
     * @param t Tracks to remove
     */
    public void removeTracks(Track[] t) {
        boolean changed = false;
        synchronized(removeQueue) {
        	for (Track tt : t) {
        		if (_removeTrack(tt)) changed = true;
        	}
            if (changed) {
                notice();
            }
        }
    }

    /**
     * Remove a single track.  Will be immediately queued.
     * @param t Track to remove
     */
    public void removeTrack(Track t) {
    	synchronized(removeQueue) {
	        if (_removeTrack(t)) {
	            notice();
	        }
    	}
    }

    /**
     * Quit the thread and block caller until completed.
     */
    public void quit() {
        quit(0);
    }

    /**
     * Quit the thread and block caller until completed, or the given
     * timeout in seconds is reached.
     * @param seconds Number of seconds to wait for quit to complete (or 0 for no give-up)
     */
    public void quit(int seconds) {
        // A second call returns at once without waiting, even while the first call is still
        // waiting.
        if (quit) {
            return;
        }
        
        if (SuperSyncConstants.supersync_dev_only) println("Quitting queue");
        
        quit = true;
        notice();
        
        // if caller calls us from within this thread, don't wait!
        if (Thread.currentThread().equals(this))
            return;
        
        try {
            // A stop of 0 waits without limit. For example, seconds=5 gives stop = now+5000,
            // checked every 250 ms.
            long stop = 0;
            if (seconds > 0)
                stop = System.currentTimeMillis() + seconds * 1000;
            
            do {
            	if (runDone) 
            		break;
            	boolean a = isAlive();
                println("wait quit: " + a + " " + runDone);
                if (!a) {
                    break;
                }
                Thread.sleep(250);
            } while (isAlive() && (stop == 0 || System.currentTimeMillis()<=stop));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The track is removed from the list and the set together, under the list lock, so the two
     * stay in step. Returns null when the list is empty.
     */
    protected Track getNext(LinkedList<?> l, HashSet<?> s) {
        synchronized(l) {
            if (l.size()>0) {
                Track t = (Track)l.removeFirst();
                s.remove(t);
                return t;
            }
            return null;
        }
    }    

    /**
     * Override if you want to do something when queue has no tracks pending
     */
    protected void none() {
    }

    /**
     * Print message prefixed by queue name
     * @param t Anything
     */
    public void println(Object t) {
        DebugLog.println(this.getName() + " " + t);
    }
    
    /**
     * Unpause the queue thread
     */
    public synchronized void unpause() {
        if (paused) {
            paused = false;
            println("unpaused");
            notice();
        }
    }
    
    /**
     * Pause the queue thread
     */
    public synchronized void pause() {
        if (!paused) {
            paused = true;
            println("paused");
            notice();
        }
    }

    /**
     * Called with the queued blocks of tracks when oneAtATime is false.
     * @param toRemove Remove these
     * @param toAdd Add these
     * @return Result of the operation; the queue does not use it.
     */
    protected abstract boolean doit(Track[] toRemove, Track[] toAdd);
    
    /**
     * Override if using oneAtATime.  If an exception occurs, the
     * queue continues.  
     * @param t Track to add
     * @return True to stop queue thread.
     */
    protected abstract boolean processAdd(Track t) throws InterruptedException;
    
    /**
     * Override if using oneAtATime.  If an exception occurs, the
     * queue continues.
     * @param t Track to remove
     * @return True to stop queue and exit thread
     */
    protected abstract boolean processDelete(Track t) throws InterruptedException;
    
    /**
     * Call processAdd/Delete one at a time instead of doit.
     */
    protected boolean oneAtATime = false;

    /**
     * @return True while adding
     */
    public boolean isAdding() {
        return adding;
    }
    
    /**
     * @return True while deleting
     */
    public boolean isDeleting() {
        return removing;
    }
    
    /**
     * @return True if idle.
     */
    public boolean isIdle() {
        // The queue sizes are read here without taking their locks.
        if (adding || removing)
            return false;
        if (removeQueue.size()>0)
            return false;
        if (addQueue.size()>0)
            return false;
        return true;
    }

    /*
     * @return The time elapsed since processing last started
     */
    public long waitTime() {
        // With no minBlockSeconds, report a long wait so the time limit always counts as met.
        if (minBlockSeconds == -1) {
            return 100000L;
        }
        long now = System.currentTimeMillis();
        long delta = now-lastTime;
        // If the clock moves backwards past lastTime, report 0 rather than a negative time.
        if (delta < 0) {
            return 0;
        }
        return delta;
    }
    
    volatile boolean flush = false;
    
    public void flush() {
        flush = true;
        lastListAdd = 0;  // don't keep waiting on the time of the last add
        notice();
    }

    /**
     * Wait for enough elements in queue for processing.
     */
    public void waitEnough() {
    	boolean callNone=false;
        synchronized (nt) {
            try {
            	
            	// While paused, block here before any size or time check. Only unpause or quit
            	// ends the wait.
            	while (paused && !quit)
            	{
            		nt.wait();
            	}
            	
                // With neither block limit set, return as soon as anything is queued or quit is
                // set.
                if (minBlockSize == -1 && minBlockSeconds == -1) {
                    while (!quit && addQueue.size() == 0 &&
                           removeQueue.size() == 0) {
                        nt.wait();
                    }
                    return;
                }
                // need to wait for minBlockSize or minBlockSeconds elapsed
                while (!quit && !flush) {
                    int total = addQueue.size();
                    total += removeQueue.size();
                    
                    boolean idle = isIdle();
                    
                    long nextTime = 0;
                    
                    // Each new add pushes the deadline out. For example, with minBlockSeconds=10
                    // and a track added after the last run, nextTime = lastListAdd+10000.
                    if (minBlockSeconds > 0) {
                        if (lastListAdd == 0) {
                            nextTime = lastTime+(minBlockSeconds*1000);
                        } else if (lastListAdd>lastTime) {
                            // a track was queued since the last processing
                            nextTime = lastListAdd+(minBlockSeconds*1000);
                        } else {
                            nextTime = lastTime+(minBlockSeconds*1000);
                        }
                    }
                    if (total > 0 || idle) {
                        // With only a size limit, return once total >= minBlockSize. Until then,
                        // recheck at least every 5 seconds.
                        if (minBlockSize != -1 && (total >= minBlockSize || minBlockSeconds == -1)) {
                            if (total >= minBlockSize) {
                                return;
                            } 
                            nt.wait(5000);
                            continue;
                        }
                        if (minBlockSeconds == -1) {
                            return;
                        }
                        long delta = nextTime-System.currentTimeMillis();
                        if (delta <= 0) {
                            return;
                        }
                        // This is the last short wait before the deadline. It returns without
                        // checking again and clears flush.
                        if (delta < 5000) {
                            nt.wait(delta);
                            flush=false;  // resets after delay
                            return;
                        }
                        nt.wait(5000);
                        continue;
                    }
                    // nothing to process: wait for a new track or for minBlockSeconds
                    if (minBlockSeconds < 0) {
                        nt.wait();
                    } else {
                        nt.wait(minBlockSeconds*1000);
                    }
                    callNone=true;
                    break;
                }
                // Leaving through quit or flush always clears flush, so each flush() releases only
                // one block.
                flush = false;
            }
            catch (InterruptedException ie) {}
        }        
        // Called outside the nt lock.
        if (callNone) none();
    }
    
    /*
     * By default does nothing.
     */
    public void runStart() {
    }

    /**
     * Start the queue running.
     */
    public void run() {
        runDone = false;
        runStart();
        while (!quit) {
            try {
            	for(;;) {
	                waitEnough();
	                // wait until minBlockSeconds have passed since the last add
	                if (lastListAdd != 0 && minBlockSeconds>0 && !quit) {
	                	long delta = System.currentTimeMillis()-lastListAdd;
	                	if (delta<=1000*minBlockSeconds)
	                		continue;
	                }
	                break;
            	}
                if (quit)
                    break;
                								   				
			    // All queued adds are handled before any delete. Pause or quit stops between
			    // tracks, and the remaining tracks stay queued.
			    if (oneAtATime) {
				    for (;;) {
	                    Track t;
                        if (quit)
                            break;
                        if (paused) break;
                        
                        t = (Track)addQueue.unqueue();

                        if (t==null)
                            break;
                        // A filtered track has already been taken off the queue and is dropped.
                        if (filterAddTrack(t))
                        	continue;
                        lastTime = System.currentTimeMillis();
                        adding = true;
                        postEvent(t, 2, 2, null);
                        try {
                            // The done event is posted even if processAdd throws. The exception
                            // then goes to the outer catch, and the run loop keeps going.
                            if (processAdd(t))
                                quit = true;
                        } finally {
                            postEvent(t, 3, 2, null);
                        }
				    }
				    adding = false;
				    for (;;) {
                        Track t;
                        if (quit)
                            break;
                        if (paused) break;
                        t = (Track)removeQueue.unqueue();

                        if (t==null)
                            break;
                        if (filterRemoveTrack(t))
                        	continue;
                        removing = true;
                        postEvent(t, 2, 3, null);
                        try {
                            if (processDelete(t))
                                quit = true;
                        } finally {
                            postEvent(t, 3, 3, null);
                        }
                    }
                    removing = false;
		        } else {
                    Track[] torem = removeQueue.toArray();
                    Track[] toadd = addQueue.toArray();
                
                    if (quit)
                        return;
                        
                    // doit is called only when at least one array has tracks, and its result is
                    // ignored.
                    if (torem.length != 0 || toadd.length != 0) {
	                    removing = torem.length>0;
                        adding = toadd.length>0;
	                    lastTime = System.currentTimeMillis();
	                    doit(torem, toadd);
                    }
                    removing=false;
                    adding = false;
			    }
                
			    if (quit)
			    	break;
			    
                // in case add/delete called while processing,
                // sleep 2 seconds, then make sure still nothing
                // there before calling none().
                if (removeQueue.size()==0 && addQueue.size()==0) { 
                    Thread.sleep(2000);
                    if (removeQueue.size()==0 &&
                        addQueue.size()==0) {
                        none();
                    }
                }
            }
            catch (Throwable ie) {
                // Any throwable clears the busy flags, and the run loop goes on. The stack trace
                // is printed only if not quitting.
                removing = false;
                adding = false;
                if (!quit)
                    ie.printStackTrace();
            }
        }
        // Set before exitRun so that a waiting quit() can return.
        runDone = true;
        exitRun();
        if (SuperSyncConstants.supersync_dev_only) println("Queue stopped");
    }
    
    public int addQueueSize() {
    	return addQueue.size();
    }
    
    public int removeQueueSize() {
    	return removeQueue.size();
    }
    
    protected void exitRun() {
    }
    
    public void runExit() {
    }

	public boolean addQueueContains(Track t) {
		return addQueue.contains(t);
	}
    public boolean removeQueueContains(Track t) {
    	return removeQueue.contains(t);
    }

	/**
	 * Print a one-line status for the queue.
	 */
	public String getShortStatus() {
		String msg = "";
		boolean a = isAdding();
	    boolean d = isDeleting();
	    int toAdd = getToAddCount();
	    int toDel = getToDeleteCount();
	    // For example, 3 adds queued and a delete running with none queued, while paused, gives
	    // "+3/- Paused".
	    if( a || toAdd != 0)
	    {
	    	if ( a)
	    		msg += "+";
	    	else
	    		msg += "+";
	    	if ( toAdd != 0) msg += toAdd;
	    }
	    if( d || toDel != 0)
	    {
	    	if ( msg.length() > 0)
	    		msg += "/";
	    	msg += "-";
	    	if ( toDel != 0) msg += toDel;
	    }
	    if ( isPaused() )
	    {
	    	if ( msg.length() > 0) msg += " ";
	    	msg += "Paused";
	    }
	    else if ( msg.length() == 0)
	    {
	    	msg = "Idle";
	    }
	    return msg;
	}
				
	/**
	 * Print the status for the queue (adding, removing, paused, # tracks)
	 */
	public String getStatus() {
		String msg = "";
		boolean a = isAdding();
	    boolean d = isDeleting();
	    int toAdd = getToAddCount();
	    int toDel = getToDeleteCount();
	    // For example, an add running with 2 more queued gives "Adding 2 tracks. ".
	    if( a || toAdd != 0)
	    {
	    	if ( a)
	    		msg += "Adding ";
	    	else
	    		msg += "Add ";
	    	if ( toAdd == 0)
	    		msg += "track(s). ";
	    	else if ( toAdd == 1)
	    		msg += "1 track. ";
	    	else
	    		msg += toAdd + " tracks. ";
	    }
	    if( d || toDel != 0)
	    {
	    	if ( d)
	    		msg += "Removing ";
	    	else
	    		msg += "Remove ";
	    	if ( toDel == 0)
	    		msg += "track(s). ";
	    	else if ( toDel == 1)
	    		msg += "1 track. ";
	    	else
	    		msg += toDel + " tracks. ";
	    }
	    if ( isPaused() )
	    {
	    	msg += "Queue paused. ";
	    }
	    else if ( msg.length() == 0)
	    {
	    	msg = "Idle";
	    }
	    return msg;
	}    
}
