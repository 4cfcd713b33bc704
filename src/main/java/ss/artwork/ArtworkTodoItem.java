package ss.artwork;

import java.io.File;

import ss.crc.ArtworkCacheEntry;
import ss.gui.tables.MultiColumnData;
import ss.gui.tables.SuperTable;
import ss.gui.tables.SuperTableData;
import ss.tracks.Track;
import ss.tracks.TrackTodoAction;

/**
 * An artwork change to make: give the track "to" the image entry of the track "from".
 */
public class ArtworkTodoItem extends MultiColumnData
{
    public final Track track;
    public final Track to;
    public final Track from;
    public final ArtworkCacheEntry entry;
    public final String task;
    public final TrackTodoAction action;
    public boolean doit = true;
    public boolean done = false;
    // the image file to upload
    public File artFile;

    // column indices
    public static final int kTask = 0;
    public static final int kName = 1;
    public static final int kImage = 2;

    private ArtworkTodoItem(Track to, Track from, ArtworkCacheEntry entry, String task) {
        super(to);
        this.track = to;
        this.to = to;
        this.from = from;
        this.entry = entry;
        this.task = task;
        this.action = to.isLocal() ? TrackTodoAction.kAddToLocal : TrackTodoAction.kAddToRemote;
    }

    public static ArtworkTodoItem createAdd(Track addTo, Track getFrom, ArtworkCacheEntry entry) {
        return new ArtworkTodoItem(addTo, getFrom, entry, "Add artwork");
    }

    public static ArtworkTodoItem createReplace(Track addTo, Track getFrom, ArtworkCacheEntry entry) {
        return new ArtworkTodoItem(addTo, getFrom, entry, "Replace artwork");
    }

    public Track getToTrack() {
        return to;
    }

    public Track getFromTrack() {
        return from;
    }

    @Override
    public int getSortCol() {
        return 0;
    }

    @Override
    public String getTextValue(SuperTable st, int col) {
        switch(col) {
            case kTask:
                return task;
            case kName:
                return track.mediumTitle();
            case kImage:
                return entry.getWidth() + " x " + entry.getHeight() + " " + entry.getImageType();
            default:
                return null;
        }
    }

    @Override
    public boolean isFiltered() {
        filtered = done;
        return filtered;
    }

    @Override
    public int compareTo(SuperTableData t) {
        if (t == null) return -1;
        ArtworkTodoItem that = (ArtworkTodoItem)t;
        return track.compareTo(that.track);
    }

    @Override
    public String toString() {
        return task + ": " + to + " from " + from + " " + entry;
    }
}
