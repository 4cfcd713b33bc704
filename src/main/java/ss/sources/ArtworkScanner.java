/*
 * Collects pending artwork copies between local iTunes tracks and network tracks into a map keyed
 * by target track, shows them in a dialog, and then applies the ones the user keeps. run() opens
 * the sources, runs the comparison inside a progress task, and either reports that nothing is
 * needed or opens ArtworkTodoDialog. When the dialog returns 0, doTodoList applies each item
 * marked doit through doTodoItem and then saves the local art cache. compareArtwork walks the
 * local source and, if one is open, the remote source, and every proposed change passes through
 * addToList. The map is cleared at the end of run(), so pending items last for one run only.
 */
package ss.sources;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.widgets.Shell;

import ss.artwork.ArtworkTodoItem;
import ss.crc.ArtworkCache;
import ss.crc.ArtworkCacheEntry;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.ArtworkTodoDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesActionQueue;
import ss.platform.IProgress;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;

public class ArtworkScanner
{
    /**
     * Shared instance, created on the first getInstance call.
     */
    static ArtworkScanner instance;
    /**
     * getCache returns lcache for local tracks and rcache for all other tracks.
     */
    ArtworkCache        lcache;
    ArtworkCache        rcache;
    ITunesSource        lsrc;
    NetSource           rsrc;
    /**
     * Holds the message of the last Throwable caught inside a progress task; run() returns it, and
     * it is empty until a failure occurs.
     */
    String              err           = "";
    /**
     * Pending work keyed by the track that receives art. addToList keeps the first item for each
     * track and ignores later proposals for that track.
     */
    HashMap<Track, ArtworkTodoItem>     todoHashMap = new HashMap<Track, ArtworkTodoItem>();
    /**
     * Progress sink that addToList and compareArtwork use for status text.
     */
    IProgress           task;

    public static ArtworkScanner getInstance()
    {
        if (instance == null)
            instance = new ArtworkScanner();
        return instance;
    }

    /**
     * Returns "No local iTunes source open" when there is no local source; otherwise it returns
     * err after the compare and apply steps.
     */
    public String run()
    {
        lsrc = Source.getITunesSource();
        if (lsrc == null)
            return "No local iTunes source open";
        rsrc = Source.getNetSource();
        // Failures inside the task are reported and stored in err rather than thrown, so the
        // dialog step below still runs.
        lsrc.doProgressTaskIgnoreErrors(GUI.shell, new ProgressTaskThread("Artwork Compare...")
        {
            public void run()
            {
                try
                {
                    setTask("Comparing Artwork", "");
                    compareArt(getProgressDialog());
                    setTask("Done.", "");
                }
                catch (Throwable t)
                {
                    GUI.report(t);
                    err = t.getMessage();
                }
            }
        });

        if (todoHashMap.size() == 0)
        {
            MessageBoxFactory.showGeneral(GUI.shell, 2, "No changes required", "No artwork updates are required at this time");
        }
        else
        {
            ArtworkTodoItem[] items = new ArtworkTodoItem[todoHashMap.size()];
            todoHashMap.values().toArray(items);
            
            // The dialog is opened with a null Shell parent.
            Shell s = null;
            ArtworkTodoDialog d = new ArtworkTodoDialog(s, items, this, false);
            int v = d.open();
            // Only a dialog result of 0 applies the list; any other result discards it when the
            // map is cleared below.
            if(v == 0)
            {
                doTodoList(todoHashMap.values());
            }
        }
        todoHashMap.clear();
        return err;
    }

    /**
     * Items whose doit flag is false are skipped. A Throwable stops the remaining items, but the
     * cache save after the try block still runs.
     */
    public void doTodoList(final Collection<ArtworkTodoItem> list)
    {
        lsrc.doProgressTaskIgnoreErrors(GUI.shell, new ProgressTaskThread("Artwork Compare...")
        {
            public void run()
            {
                try
                {
                    setTask("Updating Artwork ", "");
                    for (Iterator<ArtworkTodoItem> it = list.iterator(); it.hasNext();)
                    {
                        ArtworkTodoItem i = it.next();
                        if (i.doit)
                        {
                            setTask(null, i.track.mediumTitle());
                            doTodoItem(i, getProgressDialog());
                        }
                    }
                 }
                catch (Throwable t)
                {
                    GUI.report(t);
                    err = t.getMessage();
                }

                // The art cache is saved once after the whole list, not after each item.
                if (lsrc != null && lsrc.artCache != null)
                {
                    try
                    {
                        lsrc.artCache.save();
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        });
    }
    public boolean compareArt(IProgress d) throws Exception
    {
        return false;
    }

    /**
     * Linear scan using equals; an empty list gives false.
     */
    boolean containsArtworkCacheEntry(ArtworkCacheEntry e, ArtworkCacheEntry[] list)
    {
        for (int x = 0; x < list.length; x++)
        {
            if (e.equals(list[x]))
                return true;
        }
        return false;
    }

    /**
     * True only when the list is non-empty and no entry has a larger area. For example, e with
     * area 100 against areas 80 and 100 gives true, adding an area of 120 gives false, and an
     * empty list gives false.
     */
    boolean isBiggerThan(ArtworkCacheEntry e, ArtworkCacheEntry[] list)
    {
        boolean b = false;
        long area = e.area();
        
        for (int x = 0; x < list.length; x++)
        {
            long area2 = list[x].area();
            if (area2 > area)
                return false;
            b = true; // Has one smaller or equal
        }
        return b;
    }

    public ArtworkTodoItem findFirst(Track t)
    {
    	return todoHashMap.get(t);
    }
    
    /**
     * If the track already has a pending item, the new one is dropped. A matching uid or CRC drops
     * it silently; otherwise both items are logged to stderr.
     */
    public void addToList(ArtworkTodoItem t) throws InterruptedException
    {
    	if (t.track.debugTrack())  {
            System.err.println("Debug Track " + t.toString());
    	}
    	
    	ArtworkTodoItem dup = findFirst(t.track);
    	if (dup != null) {
    		if(t.entry.uid == dup.entry.uid)
    			return;
    		  if(t.entry.getCrc() == dup.entry.getCrc())
    			  return;
    		System.err.println("Duplicate Track " + t.track.inspect(","));    		
    		System.err.println(dup.toString());
    		System.err.println(t.toString());
    		return;
    	} 
    	todoHashMap.put(t.track, t);
        // The status line is prefixed with the current map size, e.g. "3. " followed by the item
        // text.
        if (task.needUpdate())
            task.setTaskAsync((todoHashMap.size() + ".") + " " + t.toString(), null);
    }
    public void add(Track addTo, Track getFrom, ArtworkCacheEntry entry) throws InterruptedException
    {
    	addToList(ArtworkTodoItem.createAdd(addTo, getFrom, entry));
    }

    public void replace(Track addTo, Track getFrom, ArtworkCacheEntry entry) throws InterruptedException
    {
    	addToList(ArtworkTodoItem.createReplace(addTo, getFrom, entry));
    }

    /**
     * When both entry arrays are empty, the result is false. When only entries1 has art, every
     * entry is queued as an add to track2 and the result is true. The mirror case queues adds to
     * track1 and returns false. When both tracks have art, nothing is queued.
     */
    public boolean compareTracks(Track track1, ArtworkCacheEntry[] entries1, Track track2, ArtworkCacheEntry[] entries2) throws InterruptedException
    {
        boolean changed = false, expectChange = false;
        String msg = "";
        
        if (TrackManager.instance.debugTrack(track1) || TrackManager.instance.debugTrack(track2)) {
            System.err.println("Debug Track" +track1);
        }
        
        if (track1.getArtworkCount() != track2.getArtworkCount()) {
            expectChange = true;
        }

        if (entries1.length == 0 && entries2.length == 0)
            return false;
        if(entries1.length > 0 && entries2.length == 0)
        {
            msg = "**Add artwork to " + track2 + " from " + track1;
            for (int i = 0; i < entries1.length; i++)
            {
                add(track2, track1, entries1[i]);
            }
            return true;
        }
        if(entries2.length > 0 && entries1.length == 0)
        {
            msg = "*Add artwork to " + track1 + " from " + track2;
            for (int i = 0; i < entries2.length; i++)
            {
                add(track1, track2, entries2[i]);
            }
            changed = true;
            return false;
        }

        int a = entries2.length;
        int b = entries1.length;
        
        return false;
    }

    public void compareArtwork(Track t1, Track t2)
    {

    }

    ArtworkCache getCache(Track t)
    {
        return t.isLocal() ? lcache : rcache;
    }

    /**
     * A mismatch between the cached entries and the track's artwork count is only logged; the
     * cache's array is returned as it is.
     */
    ArtworkCacheEntry[] getEntries(Track t)
    {
    	ArtworkCache cache = getCache(t);
        ArtworkCacheEntry[] e = cache.getEntries(t);
        if (e.length != t.getArtworkCount()) { 
        	System.err.println("Expected art:" + t.getArtworkCount() + " for " + t + " got " + e.length);
        }
        return e;
    }

    /**
     * For each track with artwork, it first compares the track against each of its sync partners.
     * Then, if the track has an artist, an album and at least one cached entry, each same
     * album/artist track without artwork is given an add item that uses the first entry, e[0].
     */
    public void compareArtworkSource(Source src) throws InterruptedException
    {
        Track l[] = src.getAllTracks();
        for (int x = 0; x < l.length; x++)
        {
            if(l[x].hasArtwork())
            {
            	// A fixed album/artist pair prints a debug line and does not change the result.
            	if (l[x].getAlbum().equals("Greatest Hits") && l[x].getArtist().equals("Lenny Kravitz")) {
            		System.err.println("Debug track: " + l[x]);
            	}
            	ArtworkCacheEntry e[] = getEntries(l[x]);
                // Check to see if sync track lists making sense
                if (l[x].isSynchronized())
                {
                    Track s[] = l[x].getSyncTracks();
                    for (int y = 0; y < s.length; y++)
                    {
                    	if (TrackManager.instance.debugTrack(s[y])) {
                            System.err.println("Debug Track " + s[y]);
                    	}
                        ArtworkCacheEntry de[] = getEntries(s[y]);
                        compareTracks(l[x], e, s[y], de);
                    }
                }
                // Give tracks of the same album and artist without artwork this track's first artwork
                if (l[x].hasArtist() && l[x].hasAlbum() && e.length > 0)
                {
                    for (Track tr : TrackManager.instance.getMatchingAlbumArtist(l[x]))
                    {
                        if(tr.hasArtwork()){
                        }
                        else {
                        	// Tracks that already have a pending item are skipped before a new
                        	// item is built.
                        	ArtworkTodoItem dup = findFirst(tr);
                        	if (dup == null)
                                addToList(ArtworkTodoItem.createAdd(tr, l[x], e[0]));
                        }
                        continue;
                    }

                }
            }
        }
    }

    /**
     * The local source is compared first; the remote pass runs only when a network source is open.
     */
    public void compareArtwork() throws InterruptedException
    {
        task.setTaskAsync("Comparing Local Artwork", "");
        compareArtworkSource(lsrc);
        if (rsrc != null)
        {
            task.setTaskAsync("Comparing Remote Artwork", "");
            compareArtworkSource(rsrc);
        }
        task.setTaskAsync("Finishing", "");
    }

    /**
     * The item is marked done before any work, so a failed item also stays marked done. The
     * sources are looked up again because this runs apart from run().
     */
    public boolean doTodoItem(ArtworkTodoItem todo, IProgress d)
    {
        System.err.println(todo);
        todo.done = true;

        File[] files = getArtFiles(todo.from);

        Track to = todo.getToTrack();
        rsrc = Source.getNetSource();
        lsrc = Source.getITunesSource();

        boolean ok = false;

        Source fromSource = todo.getFromTrack().source();
        Source destSource = to.source();

        try
        {

            switch (todo.action)
            {
                case kAddToLocal:
                {
                    // An add-to-local whose destination is not the local iTunes source throws; the
                    // catch below prints it, and the method returns false.
                    if (!destSource.equals(lsrc))
                        throw new Exception("Unexpected dest source type");

                    d.setTaskAsync(null, "Set art " + to.mediumTitle());
                    ITunesActionQueue.instance.setTrackArtwork(to, files);
                    // The cache is reprocessed after setting art so that the following count check
                    // sees the new artwork; a count mismatch is only printed.
                    destSource.artCache.processTrack(to, d);
                    int c = to.getArtworkCount();
                    if (c != files.length) {
                        d.println("Expected art count " + files.length + " got " + c);
                    }
                    ok = true;
                }
                    break;

                case kAddToRemote:
                {
                    d.setTaskAsync(null, "Upload art " + to.mediumTitle());
                    // Only the first art file is attached to the upload, and an empty file list
                    // leaves artFile untouched.
                    if (files.length > 0)
                        todo.artFile = files[0];
                    rsrc.uploadArtwork(todo);
                    rsrc.artCache.processTrack(to, d);
                }
                    break;

                default:
                    break;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // ok is set to true only on the add-to-local path.
        return ok;
    }

    /**
     * Any Throwable from getArtwork yields an empty array, so callers receive no files instead of
     * an exception.
     */
    public File[] getArtFiles(Track from)
    {
        try
        {
            return from.getArtwork();
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return new File[0];
    }
}
