/*
 * Keeps a map from each Track to a CacheEntry describing its downloaded file, and holds the cache
 * within fixed limits. Each newEntry adds the file's length to a running byte total, then starts a
 * background thread that deletes the oldest entries until there are at most four, the total is at
 * most 50 MB and no entry is over an hour old. The cache registers itself as a source listener, so
 * closing a source removes that source's entries and files. Methods lock both this object and the
 * map; quit deletes every temporary file and clears the shared instance.
 */
package ss.tracks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.util.log.DebugLog;

/**
 * Music Files that are not on local disk must be downloaded.
 * These downloads are temporary files.
 *
 * This class is a source listener, and purges the cache
 * when a source closes.
 *
 */
public class TrackCache implements SourceListener
{
    /**
     * Set by each constructor call, so it points at the newest cache; quit clears it only when it
     * still refers to the cache being shut down.
     */
    public static TrackCache instance;
    /**
     * Holds one entry per track, as decided by Track equality; putting a track that is already
     * present replaces its old entry.
     */
    HashMap<Track,CacheEntry> map = new HashMap<Track, CacheEntry>();

    public TrackCache()
    {
        // SourceManager.instance must already exist when the cache is built, or this line throws.
        SourceManager.instance.addSourceListener(this);

        // A second cache is reported but still takes over instance.
        if(instance != null)
            DebugLog.report("TrackCache error");
        instance = this;
    }

    /**
     * Decimal megabyte: a 50 MB limit is 50,000,000 bytes.
     */
    final long MB = 1000000l;
    /**
     * 3600 * 1000 = 3,600,000 ms, one hour.
     */
    long deleteAge = 3600 * 1000l;
    int deleteCount  = 4;       // items
    long deleteBytes = 50 * MB;

    /**
     * Running sum of entry lengths: the CacheEntry constructor adds to it, removeTempFile
     * subtracts, and calculateTotalBytes rebuilds it from the map.
     */
    long totalBytes;

    /**
     * Get time cut off time.
     */
    long getDeleteAge() { return System.currentTimeMillis() - deleteAge; }

    /**
     * True when there are more than deleteCount entries (5 entries with a limit of 4), when the
     * byte total is over deleteBytes, or when any entry was created or reset before the one-hour
     * cutoff.
     */
    private boolean needCachePurge()
    {
    if(map.size() > deleteCount) return true;
    if(totalBytes > deleteBytes) return true;
    long delAge = System.currentTimeMillis() - deleteAge;
    synchronized(map)
        {
        for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
            {
            CacheEntry ce = next(i);
            if(ce.age < delAge) return true;
            }
        }
    return false;
    }

    /**
     * Inner class, so its constructor can add its length to the enclosing cache's totalBytes.
     */
    public class CacheEntry
    {
    /**
     * Time of creation or of the last resetAge, in ms; a smaller value means older, which is what
     * getOldest and the purge compare.
     */
    long  age = System.currentTimeMillis();
    final Track track;
    final File file;
    boolean complete = false;
    boolean okToDelete = false;
    boolean deleted = false;
    final long length;
    boolean isTempFile = true;

    public void resetAge() { age = System.currentTimeMillis(); }
    public String toString()
    {
       long t = System.currentTimeMillis() - age;

    return file.getName() + " track " + track
       + " age=" +  t/1000
       + " length=" +  length
       ;
    }


    CacheEntry(Track t, File f, boolean temp)
        {
        track = t;
        file = f;
        isTempFile = temp;
        // Length is read once; File.length gives 0 for a missing file, and later growth of the
        // file is not counted in totalBytes.
        length = file.length();
        totalBytes += length;
        }
    }

    /**
     * Returns the recorded file, or null for an unknown track; whether the file still exists is
     * not checked.
     */
    public File getTrack(Track t)
    {
    CacheEntry ce = get(t);
    if(ce != null)
        {
        return ce.file;
        }
    return null;
    }

    protected synchronized void deleteExpired() throws Exception
    {
    // Removes the oldest entry one at a time; the loop stops when no limit is exceeded or the map
    // is empty and deleteOldest finds nothing.
    while(needCachePurge())
        {
        boolean deletedOne = deleteOldest();
        if(!deletedOne) break;
        }
    }

    /**
     * Call to check cache over capacity.
     */
    protected synchronized void deleteExpiredAsync()
    {
    if(!needCachePurge()) return;
    // The purge runs on its own thread so newEntry returns at once; any exception from the purge
    // is dropped.
    new Thread("Track Cache Purge")
     {
     public void run()
        {
        try { deleteExpired(); }  catch(Exception e) {}
        }
     }.start();
    }


    /**
     * A duplicate or non-temporary entry is only reported, and the new entry is still stored.
     */
    public synchronized CacheEntry newEntry(Track t, File f, boolean temp)
    {
    if(get(t) != null) DebugLog.report("duplicate error CacheEntry newEntry");

    if(!temp) DebugLog.report("CacheEntry newEntry !temp");

    CacheEntry ce = new CacheEntry(t, f, temp);
    map.put(t, ce);
    CacheEntry ceCheck = get(t);
    if(ceCheck != ce) DebugLog.report("CacheEntry newEntry failed.");
    // Checked after insertion, so the new entry counts toward the limits and, as the newest, is
    // deleted last.
    deleteExpiredAsync();
    return ce;
    }


    protected synchronized CacheEntry get(Track t)
    {
    CacheEntry ce = map.get(t);
    return ce;
    }


    public synchronized boolean hasTempFile(Track t)
    {
    CacheEntry ce = get(t);
    if(ce != null)
        {
        // True only when an entry exists and its file is on disk.
        return ce.file.exists();
        }
    return false;
    }


    /**
     * Deletes the file only for temporary entries, but always subtracts the length and drops the
     * entry; returns whether the track had an entry.
     */
    public synchronized boolean removeTempFile(Track t)
    {
    CacheEntry ce = get(t);
    if(ce != null)
        {
        if(ce.isTempFile && ce.file.exists())
            {
            ce.file.delete();
            }

        totalBytes -= ce.length;
        map.remove(t);
        return true;
        }
    return false;
    }


    /**
     * Recomputes the byte total from the current entries and stores it, replacing any drift in the
     * running total.
     */
    public synchronized long calculateTotalBytes()
    {
    long v = 0;
    for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
        {
        CacheEntry ce = next(i);
        v += ce.length;
        }
    totalBytes = v;
    return v;
    }


    /**
     * With removeFile true, removeTempFile has already dropped the entry and subtracted its
     * length. The size check throws when the map did not shrink, meaning the track had no entry.
     */
    public synchronized void remove(CacheEntry ce, boolean removeFile) throws Exception
    {
    synchronized(map)
        {
        if(ce != null)
            {
            int s1 = map.size();
            if(removeFile)
                {
                removeTempFile(ce.track);
                }
            map.get(ce.track);
            map.remove(ce.track);
            int s2 = map.size();
            if(s1 == s2) throw new Exception("delete map entry error");
            }
        }
    }



    /**
     * ms is an absolute time in ms, compared with each entry's age stamp, so
     * deleteOlderThan(getDeleteAge()) removes entries older than one hour.
     */
    public void deleteOlderThan(long ms) throws Exception
    {
    synchronized(map)
        {//map
        // collect first, removing while iterating the map would fail
        ArrayList<CacheEntry> old = new ArrayList<CacheEntry>();
        for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
            {
            CacheEntry ce = next(i);
            if(ce.age < ms)
                {
                old.add(ce);
                }
            }
        for(int x=0;x < old.size();++x)
            {
            remove(old.get(x), true);
            }
        }//map
    }


    public void sourceOpened(Source s)
    { }

    public void sourceOpening(Source s)
    { }



    /**
     * A source that is closing takes its cached tracks and their files with it.
     */
    public void sourceClosing(Source s)
    {
    deleteAllSource(s.srcID);
    }



public String toString() { return "TrackCache"; }


    public void sourceClosed(Source s)
    { }



    /**
     * Matches on track.sourceID; entries are gathered under the map lock and then removed one by
     * one, and any failure is logged rather than thrown.
     */
    public void deleteAllSource(int srcID)
    {
    try {
    ArrayList<CacheEntry> ar = new ArrayList<CacheEntry>();
    synchronized(map)
        {
        for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
            {
            CacheEntry ce = next(i);
            if(ce.track.sourceID == srcID) ar.add(ce);
            }
        }
    for(int x=0;x < ar.size();++x)
        {
        remove(ar.get(x), true);
        }
    } catch(Exception e) { DebugLog.report(e); }

    }


    /**
     * Returns false only when the map is empty, which ends the purge loop in deleteExpired.
     */
    public boolean deleteOldest() throws Exception
    {//deleteOldest
    synchronized(map)
        {
        CacheEntry oldest = getOldest();
        if(oldest != null)
            {
            remove(oldest, true);
            return true;
            }
        }
    return false;
    }//deleteOldest



    /**
     * Steps a raw entry-set iterator and returns the entry's CacheEntry value.
     */
    public CacheEntry next(Iterator<?> i)
    {
    @SuppressWarnings("unchecked")
    Map.Entry<Track,CacheEntry> me = (Map.Entry<Track,CacheEntry>) i.next();
    return me.getValue();
    }



    public CacheEntry getOldest()
    {
    CacheEntry oldest = null;
    synchronized(map)
        {//map
        for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
            {//loop
            CacheEntry ce = next(i);
            if(oldest == null)
                {
                oldest = ce;
                continue;
                }
            // A strict comparison, so when two ages are equal the first one found is kept.
            if(ce.age < oldest.age)
                {
                oldest = ce;
                }
            }//loop
        }//map

    return oldest;
    }



public synchronized void quit()
{
synchronized(map)
    {
    // Iterates over a copy, because removeTempFile removes entries from the live map during the
    // loop.
    for(Iterator<?> i = new HashMap<Track,CacheEntry>(map).entrySet().iterator();i.hasNext();)
        {
        CacheEntry ce = next(i);
        removeTempFile(ce.track);
        }
    if(this == instance) instance = null;
    }
}



    public void inspect()
    {
    synchronized(map)
        {
        for(Iterator<?> i = map.entrySet().iterator();i.hasNext();)
            {
            CacheEntry ce = next(i);
            DebugLog.println(ce.toString());
            }
        }
    }


    public synchronized String inspectHeader()
    {
    String b;
    // 5,000,000 bytes is under 10,485,760, so it shows as 5000000/1024 = "4882Kb"; 20,000,000
    // bytes shows as 20000000/MB = "20Mb".
    if(totalBytes < 1024) b = totalBytes + " bytes";
    else
    if(totalBytes < 10 * 1024 * 1024)
       {
       b = totalBytes/1024 + "Kb";
       }
    else b = totalBytes/MB + "Mb";
    String out = "Cache: " + map.size() + " entries. " + b;
    return out;
    }

/**
 * Returns the live map, not a copy.
 */
public HashMap<Track,CacheEntry> getMap() { return map; }


}
