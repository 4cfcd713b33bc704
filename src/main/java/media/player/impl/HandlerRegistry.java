/*
 * Keeps a synchronized map from integer stream ids to holders, and can create ChunkQueue entries
 * on demand. put, createEntry and remove each bump a version counter. tickAll calls onTick on
 * every stored value, records the version it saw and reports whether the counter is nonzero.
 * flushAll calls onStop on every value and subtracts that recorded version.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;

public class HandlerRegistry implements SyncSource {
    private Hashtable table = null;
    private int version = 0;
    private int lastVersion = 0;

    public HandlerRegistry () {
 	table = new Hashtable (89);
        version = lastVersion = 0;
    }

    public synchronized void put (int key, StreamHandlerOutput holder) {
        table.put (new Integer (key), holder);
        version++;
    }

    public synchronized StreamHandlerOutput get (int key) {
        return((StreamHandlerOutput)table.get (new Integer (key)));
    }

    public synchronized boolean tickAll () {
        Enumeration enumeration = table.elements ();
        while (enumeration.hasMoreElements ()) {
            ((StreamHandlerOutput)enumeration.nextElement ()).onTick ();
        }
        lastVersion = version;
        // Example: two puts and then tickAll set lastVersion to 2 and return true. A later
        // flushAll subtracts 2, so version goes back to 0 unless other changes came in between.
        return version != 0 ? true : false;
    }

    public synchronized ChunkQueue createEntry (int key) {
        ChunkQueue queue = new ChunkQueue ();
        table.put (new Integer (key), queue);
        version++;
        return queue;
    }

    public synchronized void remove (int key) {
        table.remove (new Integer (key));
        version++;
    }

    public synchronized void flushAll () {
        Enumeration enumeration = table.elements ();
        while (enumeration.hasMoreElements ()) {
            ((StreamHandlerOutput)enumeration.nextElement ()).onStop ();
        }
        version -= lastVersion;
    }

}
