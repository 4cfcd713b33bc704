/*
 * Represents one row of a to-do table: an action pending on a track, on a pair of tracks, or on a
 * bare file with no track. getTextValue fills the task, name and path columns. It prefers an
 * attached TrackUpdateRecord's status and task list, and uses the file when track is null. Callers
 * set doit and data after construction, and isFiltered reads data on every call.
 */
package ss.tracks;

import java.io.File;

import ss.gui.tables.MultiColumnData;
import ss.gui.tables.SuperTable;
import ss.gui.tables.SuperTableData;

public class TrackTodoItem extends MultiColumnData
{
    public final Track track;
    public final String task;
    // if the trackitem is triggered, this represents which of the tracks should receive
    //  the change, or both
    public final TrackUpdateRecord tur;
    public final TrackTodoAction action;
    public Track otherTrack;
    public boolean doit = true;
    public File file;
    public Object data;
    
    
    // column indices
    public static final int kTask = 0;
    public static final int kName = 1;
    public static final int kPath = 2;
    /**
     * Count of the column indices above; getTextValue returns null for any index outside 0..2.
     */
    public static final int kNumColumns = 3;
    
    public TrackTodoItem(Track track, String task, TrackUpdateRecord t, TrackTodoAction tid) {
        super (track);
        this.track = track;
        this.task = task;
        doit = true;
        this.tur = t;
        this.action = tid;     
    }
    
    /**
     * File-only item: chains through the three-argument constructor, so track and tur are null and
     * task is empty, and getTextValue and compareTo then use file instead.
     */
    public TrackTodoItem(File f, TrackTodoAction a) {
        this(null,"",a);
        this.file = f;
    }
    
    public TrackTodoItem(Track track, TrackTodoAction act) {
        this(track,TrackTodoAction.getTypeString(act),null,act);
    }
    
    public TrackTodoItem(Track track, String task, TrackTodoAction id) {
        this(track,task,null,id);   
    }
    
    
    /**
     * Pairs two tracks without an update record, so the task column shows the given task text and
     * the path column shows the first track's path.
     */
    public TrackTodoItem(Track t, Track otherTrack, String task,TrackTodoAction id) {
        super(t);
        this.track = t;
        this.task = task;
        this.otherTrack = otherTrack;
        doit = true;
        tur = null;
        action = id;
    }
    
    @Override
    public int getSortCol() {
        return 0;  // arbitrary
    }
    
   
    @Override
    public String getTextValue(SuperTable st,int col) {
        switch(col) {
            case kTask:
                if (tur != null)
                    return tur.getShortStatus();
                else
                    return this.task;
            case kName:
                if (this.track == null)
                    return this.file.getName();
                return this.track.getTitle();
            case kPath:
                if (tur != null)
                    return tur.getTasks(", ");
                else if (this.track == null)
                    return this.file.getAbsolutePath();
                else
                    return this.track.getAbsolutePath();
            default:
                return null;
        }
    }
    
    @Override
    public boolean isFiltered() {
        // if the data object points to a TUR
        // and if the TUR is marked done, we need to filter the trackitem
        if (data instanceof TrackUpdateRecord) {
            TrackUpdateRecord r = (TrackUpdateRecord)data;
            // Because this is re-evaluated on every call, a record marked done after the row was
            // created hides the row on the next check; when data is anything else, the inherited
            // flag is returned unchanged.
            filtered = r.done;
        }
        return filtered;
    }
    
    
    @Override
    public int compareTo(SuperTableData t) {
        if (t == null) return -1;
        TrackTodoItem that = (TrackTodoItem)t;
        // Items with a track sort before file-only items; two file-only items compare by the
        // string form of their files, which String.valueOf renders as "null" when absent.
        if (track == null || that.track == null) {
            if (track != null) return -1;
            if (that.track != null) return 1;
            return String.valueOf(file).compareTo(String.valueOf(that.file));
        }
        return track.compareTo(that.track);
    }
  
    @Override
    public String toString() {
        return task;
    }

    public boolean canFilter()
    {
        // Modified items are never filtered out.
        if (action == TrackTodoAction.Modified)
            return false;
        return true;
    }

}
