/*
 * Delays box batches for one stream on a background thread. enqueue stores the batch time as the
 * batch's last element. run polls every 49 ms, takes the oldest batch, removes the time, calls
 * tryStart on the timeline with it and then passes the boxes to the owner's dispatchAll. flush
 * ends the thread at its next check without draining the queue. stop sets its flag and keeps
 * notifying the channel while joining in 49 ms steps.
 */
package media.player.impl;

import java.util.Vector;

public class SendQueue implements Runnable {
    private RequestDispatcher owner = null;
    private Timeline sink = null;
    private int streamId = 0;
    private volatile boolean stopRequested = false;
    private Vector pendingQueue = null;
    private Thread worker = null;
    private volatile boolean flushRequested = false;

    public SendQueue (RequestDispatcher owner, Timeline sink, int streamId) {
        this.owner = owner;
        this.sink = sink;
        this.streamId = streamId;
        pendingQueue = new Vector ();
        worker = new Thread (this);
        worker.start ();
    }

    public void enqueue (Vector boxes, long time) {
        // The caller's vector is kept and changed, so the caller must not reuse it.
        boxes.addElement (new Long (time));
        pendingQueue.addElement (boxes);
    }

    public void run () {
        Vector boxes = null;
        try {
            for (; ; ) {
                if (stopRequested) {
                    break;
                }
                while (pendingQueue.isEmpty () && !stopRequested && !flushRequested) {
                    Thread.sleep (49L);
                }
                if (stopRequested || flushRequested) {
                    break;
                }
                boxes = (Vector)pendingQueue.firstElement ();
                pendingQueue.removeElementAt (0);
                // the last element holds the presentation time of the batch
                int size = boxes.size () - 1;
                long time = ((Long)boxes.elementAt (size)).longValue ();
                boxes.removeElementAt (size);

                sink.tryStart (time, streamId);

                // The stop flag is checked again because tryStart may have waited while stop ran.
                if (stopRequested) {
                    break;
                }
                owner.dispatchAll (boxes);
            }
        } catch (Exception e) {
        } finally {
            worker = null;
        }
    }

    public void flush () {
        flushRequested = true;
    }

    public void stop () {
        Thread t = worker;
        stopRequested = true;
        if (t != null) {
            while (t.isAlive ()) {
                sink.notifyChannel (streamId);
                try {
                    t.join (49L);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

}
