/*
 * Static helpers that split track collections by source number and convert between arrays and
 * lists. The local helpers pass source 0 and the remote ones pass source 1.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.Collection;

public final class TrackUtil
{
    public static Collection<Track> extractLocal(Collection<Track> in)
    {
        return extractBySource(in,0);
    }
    
    public static Collection<Track> extractRemote(Collection<Track> in)
    {
        return extractBySource(in,1);
    }
    
    public static Track[] extractLocal(Track[] in)
    {
        return extractBySource(in,0);
    }
    
    public static Track[] extractRemote(Track[] in)
    {
        return extractBySource(in,1);
    }

    /**
     * Makes two passes over the array. The first counts matching non-null entries to size the
     * result exactly, and the second fills it; with no match a zero-length array is returned,
     * never null.
     */
    public static Track[] extractBySource(Track[] in, int src)
    {
        int count = 0;
        for (int x = 0; x < in.length; x++)
        {
            if (in[x] == null)
                continue;
            if (in[x].getSource() == src)
                count++;
        }
        Track[] out = new Track[count];
        if (count > 0)
        {
            count = 0;
            for (int x = 0; x < in.length; x++)
            {
                if (in[x] == null)
                    continue;
                if (in[x].getSource() == src)
                    out[count++] = in[x];
            }
            return out;
        }
        return out;
    }
    
    /**
     * Keeps the input's iteration order and returns a new list.
     */
    public static ArrayList<Track> extractBySource(Collection<Track> in, int src)
    {
        ArrayList<Track> out = new ArrayList<Track>();
        for (Track t : in)
        {
            if (t.getSource() == src)
                out.add(t);
        }
        return out;
    }

    public static Track[] toTrackArray(Collection<Track> ar)
    {
        // Locks the collection while it is sized and copied, so the array length matches its
        // contents for callers that synchronize on the same collection.
        synchronized (ar)
        {
            Track[] array = new Track[ar.size()];
            ar.toArray(array);
            return array;
        }
    }

    public static Collection<Track> toCollection(Track[] arr)
    {
        // The assert runs only when assertions are enabled; null entries in the array are copied
        // as they are.
        assert (arr != null);
        ArrayList<Track> l = new ArrayList<Track>();
        for (Track t : arr)
        {
            l.add(t);
        }
        return l;
    }

    public static ArrayList<Track> toCollection(Track t)
    {
        assert (t != null);
        ArrayList<Track> l = new ArrayList<Track>();
        l.add(t);
        return l;
    }

	
}
