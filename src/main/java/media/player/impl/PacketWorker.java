/*
 * Drains a ring buffer of AudioFrame packets for one track on its own thread. Each packet goes to
 * the subclass's process method. When shouldDeliver returns true, the listener is enabled, the
 * timeline's tryStart gets the packet timestamp, and the listener's onStart follows. start
 * launches the thread. stop closes the source, sets stopped, and joins the thread while notifying
 * its timeline channel, then removes that channel.
 */
package media.player.impl;

public abstract class PacketWorker extends BaseStreamHandler
                            implements Runnable {
    public long sleepInterval = 0L;
    private boolean firstRun = false;
    /**
     * These copies exist because the matching fields in BaseStreamHandler are private to it.
     */
    private final RingBufferStream source2;
    private final Timeline sink2;
    private final Controllable listener2;
    private final int channelId;
    public volatile boolean stopped = false;
    private int failures = 0;
    private int counter = 0;
    private Thread thread = null;

    public PacketWorker (RingBufferStream ring, Timeline timeline,
                        Controllable listener) {
        super (ring, timeline, listener);
        sleepInterval = 49L;
        this.firstRun = true;
	this.source2 = ring;
	this.sink2 = timeline;
	this.listener2 = listener;
	this.channelId = ring.getTrackId ();
    }

    public abstract void process (AudioFrame packet) throws ChunkException;

    public boolean shouldDeliver () {
        return true;
    }

    public void run () {
        try {
            for (; ; ) {
		int size = source2.blockCount ();
		AudioFrame packet = null;
		// An empty buffer is polled every sleepInterval milliseconds (49 by default). A count of
		// -1 ends the loop.
		if (size == 0 && !stopped) {
                    Thread.sleep (sleepInterval);
		    continue;
		}
		if (stopped || size == -1) {
                    break;
                }
                packet = source2.takeBlock ();
                // stopped is checked again after each blocking call so that a stop during the wait
                // ends the loop before more work is done.
                if (stopped) {
                    break;
                }
                try {
                    process (packet);
                    if (shouldDeliver ()) {
                        listener2.enable ();
                        sink2.tryStart (packet.timestamp, channelId);
                        if (stopped) {
                            break;
                        }
                        listener2.onStart ();
                    }
                    if (this.firstRun) {
                        this.firstRun = false;
                    }
                } catch (ChunkException chunkError) {
                    // skip the packet and go on with the next one
                }
            }
        } catch (Exception e) {
            // the source is closed below
        } catch (Throwable t) {
            // An Error still closes the source and clears the thread reference before it is
            // rethrown.
            try { source2.close (); }
            catch (Exception e) { }
            thread = null;
            throw t;
        }

        try { source2.close (); }
        catch (Exception e) { }
        thread = null;
    }

    public final void setSleepInterval (long sleepInterval) {
        this.sleepInterval = sleepInterval;
    }

    public final void start (String name) {
        stopped = false;
        thread = new Thread (this);
        thread.start ();
    }

    @Override
    public void stop () {
        // The source is closed before stopped is set, and the loop keeps notifying the channel and
        // joining in 49 ms steps until the thread has ended. Interrupts are ignored.
        try { source2.close (); }
        catch (Exception e) { }
        Thread it = thread;
        stopped = true;
        if (it != null) {
            while (it.isAlive ()) {
                sink2.notifyChannel (channelId);
                try {
                    it.join (49L);
                } catch (InterruptedException ex) {
                }
            }
        }
        sink2.removeChannel (channelId);
    }

}
