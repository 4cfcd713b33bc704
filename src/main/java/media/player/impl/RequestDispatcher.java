/*
 * Reads packets for one track from a ring buffer on a thread started in the constructor, and turns
 * their parsed boxes into player changes. Each packet is added to pending and then split. ArrayBox
 * and EntryTable boxes are dispatched right away after the timeline's isReadyAt check at the
 * packet time. All other boxes go to a SendQueue, which calls tryStart with their time and
 * dispatches them from its own thread. Dispatch creates players for new descriptor ids and
 * disposes and unregisters players on removal.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RequestDispatcher extends BaseStreamHandler
                                implements Runnable {
    /**
     * Private copies of the base-class fields, which this subclass cannot reach.
     */
    private RingBufferStream source = null;
    private Timeline sink = null;
    private Timeline ackSink = null;
    private HandlerRegistry registry = null;
    private PlayerContext factory = null;
    private OdAccessUnit pending = null;
    private volatile boolean stopped = false;
    private Hashtable handlers = null;
    private Vector readyList = null;
    private Vector doneList = null;
    private long deadline = 0L;
    private int trackId = 0;
    private SendQueue sender = null;
    private Thread thread = null;

    public RequestDispatcher (RingBufferStream source, Timeline sink,
                        Timeline ackSink, HandlerRegistry registry,
                        PlayerContext factory) {
        super (source, sink, null);
        handlers = new Hashtable ();
        readyList = new Vector ();
        doneList = new Vector ();
        deadline = Long.MAX_VALUE;
        this.source = source;
        this.sink = sink;
        this.ackSink = ackSink;
        this.trackId = source.getTrackId ();
        this.registry = registry;
        this.factory = factory;
        pending = new OdAccessUnit ();
        sender = new SendQueue (this, sink, trackId);
        thread = new Thread (this);
        thread.start ();
    }

    public void handlePacket (AudioFrame packet) throws DescriptorParseException {
        pending.add (new BitReader (packet.data), packet.channel);
    }

    /**
     * Dispatches in order and then empties the vector, which lets run reuse its immediate vector
     * for the next packet.
     */
    public void dispatchAll (Vector boxes) {
        int size = boxes.size ();
        for (int i = 0; i < size; i++) {
            dispatch ((BoxReader)boxes.elementAt (i));
        }
        boxes.removeAllElements ();
    }

    private void dispatch (BoxReader box) {
        if (box instanceof ArrayBox) {
            addStreams ((ArrayBox)box);
        } else if (box instanceof RemoveStreamsBox) {
            removeStreams ((RemoveStreamsBox)box);
        } else if (box instanceof EntryTable) {
            acceptInfo ((EntryTable)box);
        } else if (box instanceof EsDescriptorRemove) {
            acceptStatus ((EsDescriptorRemove)box);
        } else if (box instanceof EndBox) {
            acceptEnd ((EndBox)box);
        }
    }

    private void acceptStatus (EsDescriptorRemove box) {
    }

    private void acceptEnd (EndBox box) {
    }

    /**
     * For each of the first getCount ids, any player is disposed, and the registry entry is
     * removed even when no player existed.
     */
    private void removeStreams (RemoveStreamsBox box) {
        int size = box.getCount ();
        int [] array = box.getStreamIds ();
        for (int i = 0; i < size; i++) {
            AbstractPlayer handler = (AbstractPlayer) handlers.remove (new Integer (array[i]));
            if (handler != null) {
                handler.dispose ();
            }
            registry.remove (array[i]);
        }
    }

    private void acceptInfo (EntryTable box) {
    }

    public void run () {
        try {
            AudioFrame packet = null;
            Vector immediate = new Vector ();
            Vector queued = null;
            while (true) {
                if (stopped) {
                    break;
                }
                packet = source.takeBlock ();
                // A null packet or a stop sets the sender's flush flag, so its thread exits
                // without dispatching batches still queued.
                if (packet == null || stopped) {
                    sender.flush ();
                    break;
                }
                try {
                    handlePacket (packet);
                    // A fresh vector is needed for each packet because the SendQueue keeps the one
                    // it is given.
                    queued = new Vector ();
                    partition (immediate, queued);
                    if (!queued.isEmpty ()) {
                        sender.enqueue (queued, packet.timestamp);
                    }
                    if (!immediate.isEmpty ()) {
                        sink.isReadyAt (packet.timestamp, trackId);
                        // stopped is checked again because the timeline call may have waited while
                        // stop ran.
                        if (stopped) {
                            break;
                        }
                        dispatchAll (immediate);
                    }
                } catch (ChunkException chunkError) {
                    // skip the packet and go on with the next one
                }
            }
        } catch (Exception e) {
            // the source is closed below
        } catch (Throwable t) {
            try { source.close (); }
            catch (Exception e) { }
            thread = null;
            throw t;
        }
        try { source.close (); }
        catch (Exception e) { }
        thread = null;
    }

    /**
     * Sorts pending's boxes by kind and keeps their order within each vector. ArrayBox and
     * EntryTable go to immediate, and everything else goes to queued.
     */
    public void partition (Vector immediate, Vector queued) {
        int size = pending.size ();
        for (int i = 0; i < size; i++) {
            BoxReader box = pending.get (i);
            if (box instanceof ArrayBox || box instanceof EntryTable) {
                immediate.addElement (box);
            } else {
                queued.addElement (box);
            }
        }
    }

    @Override
    public void stop () {
        try { source.close (); }
        catch (Exception e) { }
        Thread t = thread;
        stopped = true;
        if (t != null) {
            while (t.isAlive ()) {
                sink.notifyChannel (trackId);
                try {
                    t.join (49L);
                } catch (InterruptedException ex) {
                }
            }
        }
        Enumeration enumeration = handlers.elements ();
        while (enumeration.hasMoreElements ()) {
            AbstractPlayer a = (AbstractPlayer) enumeration.nextElement ();
            a.dispose ();
        }
        handlers.clear ();
        sender.stop ();
        sink.removeChannel (trackId);
    }

    /**
     * Uses writeSize as the entry count. An id that already has a player is skipped, so a repeated
     * descriptor keeps its first player. A null from createHandler leaves the id free for a later
     * attempt.
     */
    private void addStreams (ArrayBox an) {
        int size = an.writeSize ();
        ObjectDescriptor odescs [] = an.getEntries ();
        for (int i = 0; i < size; i++) {
            Integer objectId = new Integer (odescs[i].getObjectDescriptorId ());
            if (!handlers.containsKey (objectId)) {
                AbstractPlayer handler = null;
                handler = createHandler (odescs[i]);
                if (handler != null) {
                    handlers.put (objectId, handler);
                }
            }
        }
    }

    /**
     * Chooses by the stream type of the first ES descriptor. Types 1 and 3 get a ChunkTrack fed by
     * a new registry ChunkQueue under the descriptor id. Types 4 and 5 go to DecoderFactory and
     * Support with the object type indication. Any other type, or any exception, yields null.
     */
    private AbstractPlayer createHandler (ObjectDescriptor odesc) {
        AbstractPlayer obj = null;
        DecoderConfigDescriptor decfgs = odesc.getEsDescriptor (0).getDecoderConfig ();
        int streamType = decfgs.getStreamType ();
        int objectType = decfgs.getObjectTypeIndication ();
        try {
            switch (streamType) {
                case 1: case 3: {
                    ChunkQueue chunkQueue = registry.createEntry (odesc.getObjectDescriptorId ());
                    obj = new ChunkTrack (odesc, factory, ackSink, chunkQueue);
                    break;
                }
                case 4: {
                    obj = DecoderFactory.createDecoder (objectType, odesc,
                                                        factory, ackSink, registry,
                                                        decfgs.getDecoderSpecificInfo ());
                    break;
                }
                case 5: {
                    obj = Support.createDecoder (objectType, odesc,
                                                factory, ackSink, registry,
                                                decfgs.getDecoderSpecificInfo ());
                    break;
                }
            }
        }
        catch (Exception e) {
	    obj = null;
        }
	if (obj == null) {
	    try { throw new Exception ("no class"); }
	    catch (Exception e) {
		obj = null;
	    }
	}
        return obj;
    }

}
