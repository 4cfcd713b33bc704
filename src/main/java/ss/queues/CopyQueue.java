/*
 * Copies queued tracks in one direction, "Get" for downloads or "Put" for uploads, by handing each
 * queue entry to a CopyWorker made in createWorker. Each instance registers itself in a static
 * field chosen by its copy kind. When an entry completes, entryDone sets the track's copy flags
 * from its outcome, and notifyRemove moves done entries into a finished list that callers read as
 * copies and can clear. In demo mode canAddTrack refuses tracks once 25 net accepted tracks are
 * reached.
 */
package ss.queues;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

/**
 * Get/Put copy queue.  Runs CopyWorker tasks for queued tracks and keeps
 * the finished entries.
 */
public class CopyQueue extends TrackQueue implements SuperSyncConstants {
    public final String kind; // "Get" or "Put"
    public static CopyQueue downloadQueue;
    public static CopyQueue uploadQueue;

    /**
     * Entries that were done when removed from the queue; every access locks on the list itself.
     */
    LinkedList<TrackQueueEntry> finished = new LinkedList<TrackQueueEntry>();
	public void clearFinished() {
        synchronized(finished) {
            finished.clear();
        }
    }
	public void clearFinished(TrackQueueEntry tqe) {
        synchronized(finished) {
            if (finished.contains(tqe))
            	finished.remove(tqe);
        }
    }
    
	
	/**
	 * Only ever incremented, in canAddTrack.
	 */
	int tracksAdded = 0;
	/**
	 * Skipped and errored copies don't count against the limit: with 30 added, 3 skipped and 2
	 * errors, 25 count and further tracks are refused.
	 */
	public boolean atDemoLimit() 
	{
		if ( Globals.demo)
		{
			int i = tracksAdded;
			i -= getSkipped();
			i -= getFileErrors();
			
			if ( i >= 25)
				return true;
		}
		return false;
	}
	
	/**
	 * An accepted track is counted even when demo mode is off.
	 */
	@Override public boolean canAddTrack(Track t) {
		if ( atDemoLimit()) {
			return false;
		} else {
			tracksAdded++;
			return true;
		}
	}
	
	public int demoRemain() {
		return 25 - tracksAdded;
	}
	
	@Override synchronized public Track[] removeAll() {
		Track[] result = super.removeAll();
		clearFinished();
		return result;
	}
	
    public TrackQueueEntry[] getFinishedArray() {
        synchronized(finished) {
            TrackQueueEntry[] a = new TrackQueueEntry[finished.size()];
            finished.toArray(a);
            return a;
        }
    }

    public List<TrackQueueEntry> getFinishedList() {
        ArrayList<TrackQueueEntry> out = new ArrayList<TrackQueueEntry>();
        synchronized(finished) {
            out.addAll(finished);
        }
        return out;
    }
    
    /**
     * copyKind 0 makes the download queue and 1 the upload queue; a later instance of the same
     * kind replaces the static reference.
     */
    public CopyQueue(int copyKind) {
        super(copyKind);
        switch (copyKind) {
            case 0:
                downloadQueue = this;
                kind = "Get";
                break;
            case 1:
                uploadQueue = this; 
                kind = "Put";
                break;
            default:
                assert(false);
                kind = null;
                break;
        }
    }
    
    @Override public boolean next() {
    	println("next called unexpectedly.");
    	return super.next();
    }
    
    /**
     * @return Stats on files copied or copying, pending
     * etc, or an empty string if no tasks
     */
    @Override public String getStats() {
    	int working = numWorkers();
		int qLen = queueSize();
		if (working == 0 && qLen == 0)
			return "";
        // The kind plus "ting" reads "Getting" or "Putting", e.g. one worker and three queued
        // gives "Getting 1 track. 3 queued. ".
        String status = kind + "ting " + working + " track";
        if (working != 1) {
            status += "s";
        }
        if (qLen>0) {
        	status += ". " + qLen + " queued. ";
        }
        if ( Globals.demo) {
        	status += " (" + demoRemain() + " remain for demo)";
        }
        String estTime = estimatedTimeRemaining();
        
        if ( estTime.length() > 0)
        	status += " " + estTime;
        if ( this.getFileErrors()> 0 || this.getSkipped() > 0)
        	status += " errors: " + this.getFileErrors() + ". skipped: " + this.getSkipped();

        return status;
    }

    @Override
    protected TrackQueueWorker createWorker(TrackQueueEntry t) {
        // The worker limit is reread for each new worker, and values outside 1 to 20 fall back to
        // 6.
        maxWorkers = Globals.getInstance().getConcurrentFileTransfers();
        if (maxWorkers < 1 || maxWorkers > 20) {
        	 maxWorkers = 6;
        }
        // Flags left from an earlier attempt are cleared before the copy starts.
        t.track.setFlag(TrackFlag.kCopyError, false);
        t.track.setFlag(TrackFlag.kCopySkipped, false);
        return new CopyWorker(this, t);
    }

    @Override
    public void entryDone(TrackQueueEntry t) {
        super.entryDone(t);
        // Success clears both flags, failure sets only the error flag, and a skipped entry gets
        // the skipped flag either way.
        if (!t.isError())
        {
        	t.track.setFlag(TrackFlag.kCopyError, false);
        	t.track.setFlag(TrackFlag.kCopySkipped, false);
        }
        else
        {
        	t.track.setFlag(TrackFlag.kCopyError, true);
        }
        if ( t.isSkipped())
    		t.track.setFlag(TrackFlag.kCopySkipped, true);
        if ( t.isSkipped())
        {
    		t.track.setFlag(TrackFlag.kCopySkipped, true);
        }
    	t.track.setFlag(TrackFlag.kCopyInProgress, false);
    }

    @Override 
    protected void notifyRemove(TrackQueueEntry tqe) {
    	super.notifyRemove(tqe);
    	// Entries removed before they are done are not kept.
    	if (tqe.isDone()) {
	    	synchronized(finished) {
	    		finished.add(tqe);
	    	}
    	}
    }
}
