/*
 * Caches, for each track, a Directory snapshot of its parent folder, built lazily by a background
 * scan. periodicUpdate walks the tracks of sources 0 and 1 and calls updateOne, which creates one
 * Directory per folder, shares it through fileMap and records it per track in map. Track and
 * source events invalidate stale snapshots and call notice, which starts a delayed scan thread.
 * Locking on map guards both maps.
 */
package ss.tracks;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.SuperSync;

public class DirectoryManager implements TrackListener,SourceListener {
    public static DirectoryManager instance = null;
    /**
     * Creates the shared instance on first use; TrackManager.instance must already be set, because
     * the constructor registers with it.
     */
    public static DirectoryManager getInstance() {
        if (instance == null) {
            instance = new DirectoryManager();
        }
        return instance;
    }
    TrackManager tm;
    public DirectoryManager() {
        tm = TrackManager.instance;
        assert tm != null;
        tm.addTrackListener(this);
        SourceManager.instance.addSourceListener(this);
    }
    public void quit() {
        tm.removeTrackListener(this);
        SourceManager.instance.removeSourceListener(this);
    }
    public void periodicUpdate() {
        // Any Throwable, including an interrupt during the throttling sleep, ends the whole pass
        // and is only printed; tracks not yet reached are handled on a later pass.
        try {
            for (int src = 0;src < 2;src++) {
                for (Track t : tm.getTrackArray(src)) {
                    updateOne(t);
                }
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }
    private void updateOne(Track t) throws InterruptedException {
        Directory d = getDirectory(t);
        if (d == null) {
            File f = t.getFileExists();
            if (f != null) {
                File dir = f.getParentFile();
                assert dir != null;
                if (dir != null) {
                // Lookup and insert into fileMap happen under one lock, so two tracks in the same
                // folder share a single Directory instead of each scanning the folder.
                synchronized (map) {
                    d = fileMap.get(dir);
                    if (d == null) {
                        d = new Directory(t.getSource(),dir);
                        fileMap.put(dir,d);
                    }
                    map.put(t,d);
                }
                }
                // Pauses 10 ms after each new lookup to throttle disk scanning; tracks with a
                // missing file or an existing directory cost no pause.
                Thread.sleep(sleep);
            }
        }
    }
    HashMap<Track,Directory> map = new HashMap<Track,Directory>();
    HashMap<File,Directory> fileMap = new HashMap<File,Directory>();
    
    public Directory getDirectory(Track t) { 
        synchronized(map) {
            return map.get(t);
        }
    }
    int sleep = 10;
    /* Track Listener methods. */

    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        // Removed tracks drop their folder's snapshot, and added tracks drop the snapshot of the
        // folder they appear in, since its track list and counts are stale.
        for (Track t : removed) {
            invalidate(getDirectory(t));
        }
        for (Track t : added) {
            File f = t.getFileExists();
            if (f != null && f.getParentFile() != null) {
                Directory d;
                synchronized (map) {
                    d = fileMap.get(f.getParentFile());
                }
                invalidate(d);
            }
        }
        if ((added.length > 0) || (removed.length > 0)) {
            notice();
        }
    }
    public void trackSyncChanged(Track t1, Track t2, boolean synced) { }
    private void invalidate(Directory d) {
        if (d == null) {
            return;
        }
        synchronized (map) {
            // Removing through the values views deletes every entry that points at d, so every
            // track in that folder is rescanned on the next pass.
            map.values().removeAll(Collections.singleton(d));
            fileMap.values().removeAll(Collections.singleton(d));
        }
    }
    /* SourceListener methods. */
    public void sourceClosing(Source s) { }
    public void sourceOpened(Source s) { notice();  }
    public void sourceOpening(Source s) { }
    public void sourceClosed(Source s) { notice(); }
    
    volatile boolean needScan = false;
    private void notice() {
        if (needScan || SourceManager.sourcesOpeningOrClosing()) {
            return;
        }
        needScan = true;
        Thread th = new Thread("DirectoryMgr")  {
            public void run() {
                try {
                    // The 2-second delay lets a burst of events share one scan; needScan is
                    // cleared in finally so that later events can start another scan.
                    Thread.sleep(2000);
                    if (SuperSync.instance.isQuitting()) {
                        return;
                    }
                    periodicUpdate();
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
                finally {
                    needScan = false;
                }
            }
        };
        th.start();
    }
}
