/*
 * Pairs a local track with a counterpart and holds the metadata elements that differ between them,
 * each with an enabled flag, plus a direction state saying which side gets overwritten. The
 * two-track constructor finds the changeable elements that differ and picks a direction from
 * empty-tag counts, modification dates, play count and rating. The blob constructor copies stored
 * local values into a clone of the local track and fixes the direction to local. The art-file
 * constructor builds an empty task list with local direction. listToByteArray and
 * createList(byte[]) write and read the same versioned binary format; when run as a queue action,
 * the record is handed to the iTunes accessor and then the track manager is notified.
 */
package ss.tracks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ss.itunes.ITunesAccessor;
import ss.queues.QueueAction;
import ss.supersync.Globals;
import ss.util.log.DebugLog;

public class TrackUpdateRecord extends QueueAction implements Comparable
{

    /*
     * This class provides functionality to construct and execute meta data
     * updates on one or two tracks.
     * 
     * Construct from one track and the meta blob of the unmatched track, or
     * from two tracks. A record may be executed against an iTunes track.
     */
    public final Track local;
    /**
     * In the two-track constructor this is the non-local track; in the blob and art-file
     * constructors it is the result of local.clone(1).
     */
    public final Track remote;
    /**
     * Parallel to tasks: index x enables or disables tasks[x], and init sets every entry to true.
     */
    private boolean[] taskEnabled;
    private TrackElement[] tasks;
    public static final int kUpdateUnknown = -1;
    public static final int kUpdateLocal = 0;
    public static final int kUpdateRemote = 1;
    /**
     * Holds kUpdateUnknown, kUpdateLocal or kUpdateRemote; the last two double as indices into the
     * track list built by init, where local is added first and remote second.
     */
    int state = -1;
    public final File localFile;
    /**
     * Written first by listToByteArray; createList(byte[]) rejects any blob whose first int
     * differs.
     */
    final int kVersion = 1;
    public boolean done = false;
	public File[] artFiles;
	public boolean needFile = false;
	public File replaceFile = null;
    /**
     * Set by init: true when every task is soft meta according to TrackElementManager, which
     * includes an empty task list.
     */
    private boolean onlyITunesMeta = false; 
    
  

    public void setState(int k)
    {
        state = k;
    }

    public void setUpdateLocal()
    {
        setState(kUpdateLocal);
    }

    public void setUpdateRemote()
    {
        setState(kUpdateRemote);
    }

    public boolean stateIndeterminate()
    {
        if (state == kUpdateUnknown)
            return true;
        return false;
    }

    /**
     * Indexes the track list with state, so kUpdateLocal (0) yields local and kUpdateRemote (1)
     * yields remote, relying on the order in init.
     */
    public Track getUpdateTrack()
    {
        if (state == kUpdateUnknown)
            return null;
        return (Track)getTracks().get(state);
    }

    /**
     * Delegates to the two-track constructor, so the same extension, source and local-file checks
     * apply.
     */
    public TrackUpdateRecord(SimilarTrack st) throws Exception
    {
        this(st.track1(), st.track2());
    }

    public TrackUpdateRecord(Track t1, byte[] metaData) throws Exception
    {
        // init from a track (probably a local track ) and a meta data list
		if (t1.isLocal() == false)
			throw new Exception("track not local");
		this.local = t1;
        // The clone receives the blob's stored values, so the local track's own fields are not
        // written here.
        this.remote = t1.clone(1);
        if (remote == null) {
            throw new Exception("Track Update failed with clone of local track: " + local);
        }
		localFile = local.getFileExists();
		// A track on the cloud is accepted without a file on disk; localFile then stays null.
		if (localFile == null && !local.onCloud())
			throw new Exception("local file missing for " + local);
        if (metaData == null)
            throw new Exception("Unable to read meta data");
        // remote must already be assigned because createList(byte[]) writes the decoded values
        // into it.
        init(createList(metaData));
        setUpdateLocal();       
    }
    
    public TrackUpdateRecord(Track t1, File[] artFiles) throws Exception
    {
        // init from a local track and a set of art files
		if (t1.isLocal() == false)
			throw new Exception("track not local");
		this.local = t1;
        this.remote = t1.clone(1);    
        localFile = local.getFileExists();
        if (localFile == null && !local.onCloud())
			throw new Exception("local file missing for " + local);
        // With no tasks, getUpdateCount returns 0 and init leaves onlyITunesMeta true; the art
        // files are kept for the later update.
        init(new ArrayList<Comparable>());
        setUpdateLocal();  
        this.artFiles = artFiles;
    }
    
    public TrackUpdateRecord(Track t1,Track t2) throws Exception
    {
        if (t1.getExtension().equals(t2.getExtension()) == false)
           throw new Exception("extension mismatch");
        // Two tracks from the same source are rejected; a pair must come from different sources.
        if (t1.getSource() == t2.getSource())
            throw new Exception("source mismatch");
        // Roles are chosen by isLocal on t1 alone, then both roles are checked so a pair with two
        // local or two remote tracks fails.
        if (t1.isLocal())
        {
            this.local = t1;
            this.remote = t2;
        }
        else
        {
            this.remote = t1;
            this.local = t2;
        }        
        if (this.remote.isLocal())
            throw new Exception(" remote is local track?");
        if (this.local.isRemote())
            throw new Exception(" local is remote track?");      
        localFile = local.getFileExists();
        if (localFile == null && !local.onCloud())
            throw new Exception("Local file missing for " + local);
         // createList() may set state as a side effect before init runs; if no rule decides, state
         // stays kUpdateUnknown.
         init(createList());
    }
    
   

    /**
     * Layout is four ints (version, count of enabled tasks, two reserved zeros) followed by three
     * UTF strings per enabled task: name, local value, remote value. For example, two enabled
     * tasks give a 16-byte header and six strings; disabled tasks are not written.
     */
    public byte[] listToByteArray() throws Exception 
    {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);
        dos.writeInt(kVersion);                                   // 4 bytes
        ArrayList<TrackElement> enabled = getUpdateArray();
        dos.writeInt(enabled.size());                             // 4 bytes
        dos.writeInt(0); // for future                      // 4 bytes
        dos.writeInt(0); // for future                    // 4 bytes
        for (TrackElement meta : enabled)
        {
            String lm = local.getMeta(meta);
            String rm = remote.getMeta(meta);
            dos.writeUTF(meta.name);
            dos.writeUTF(lm);
            dos.writeUTF(rm);
        }
        dos.close();
        byte[] out = bas.toByteArray();
        return out;

    }

    /**
     * Reads the layout of listToByteArray: the reserved ints are skipped, the stored local value
     * is written into remote under the element name, and the stored remote value is discarded. A
     * truncated blob makes DataInputStream throw EOFException.
     */
    public ArrayList<Comparable> createList(byte[] in) throws Exception
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        DataInputStream dis = new DataInputStream(bis);
        int vers = dis.readInt();
        if (vers != kVersion)
            throw new Exception("updates not allowed--version mismatch");
        int items = dis.readInt();
        dis.readInt();
        dis.readInt();

        ArrayList<Comparable> out = new ArrayList<Comparable>();
        for (int x = 0; x < items; x++) {
            String meta = dis.readUTF();
            String lm = dis.readUTF();
            dis.readUTF(); // skip the stored remote value
            
            remote.setMeta(meta, lm);
            out.add(meta);
        }
        return out;
    }

    /**
     * Each list entry is resolved to a TrackElement through findByObject, so entries may be
     * element names (from a blob) or elements themselves (from createList()).
     */
    private void init(ArrayList<Comparable> l)
    {
        taskEnabled = new boolean[l.size()];
        tasks = new TrackElement[l.size()];
        for (int x = 0; x < l.size(); x++) {
            tasks[x] = TrackElementManager.instance.findByObject(l.get(x));
            taskEnabled[x] = true;
        }
        ArrayList<Track> list = new ArrayList<Track>();
        if (local != null) {
            list.add(local);
        }
        if (remote != null) {
            list.add(remote);
        }
        setTracks(list);
        
        // Starts true and is cleared by the first element that is not soft meta.
        setOnlyITunesMeta(true);
        for (TrackElement e : tasks)
        {
            if (TrackElementManager.instance.isSoftMeta(e) == false)
                setOnlyITunesMeta(false);          
        }
    }

    /**
     * Empty tags are counted for every changeable element, including ones that match, because
     * counting happens before the equality skip. Only differing elements that Globals enables are
     * returned.
     */
    public ArrayList<Comparable> createList()
    {
        ArrayList<Comparable> h = new ArrayList<Comparable>();
        int localNull = 0;
        int remoteNull = 0;
        int playCountDir = -1;
        int ratingDir = -1;

        for (TrackElement key : TrackElementManager.metaWeCanChange)
        {
            Comparable o1 = local.getMetaObject(key);
            Comparable o2 = remote.getMetaObject(key);       
            if (Track.isNullOrZero(o1))
                localNull++;
            if (Track.isNullOrZero(o2))
                remoteNull++;
            
            if (TrackManager.metaEqual(local, remote, key)) 
                continue;

            // don't add disabled elements to the list

            if (Globals.getInstance().enableMetaUpdate(key)) {
                h.add(key);
                if (TrackElement.kPlayCount.equals(key))
                {
                    // whoever has the higher meta data implies that the
					// lower one needs to be updated.
                    playCountDir = local.getPlayCount() < remote.getPlayCount() ? kUpdateLocal : kUpdateRemote;
                }
                if (key.isRating())
                {
                    int lr = key.toInt(local.getMetaObject(key));
                    int rr = key.toInt(remote.getMetaObject(key));
                    // A rating direction is set only when exactly one side is unrated; two
                    // different non-zero ratings leave it at -1.
                    if (lr == 0 && rr!=0)
                        ratingDir = kUpdateLocal;
                    if (lr!=0 && rr == 0)
                        ratingDir = kUpdateRemote;
                }
            }
        }
        
        // The side with more empty tags is updated, e.g. local 3 empty and remote 5 gives update
        // remote. On a tie the older track by modification date is updated, and equal dates leave
        // state untouched. Afterwards the play-count direction wins if state is still unknown or
        // play count is the only difference, and the rating direction applies only if state is
        // still unknown.
        if (localNull == remoteNull)
        {
            // both tracks have the same # of empty tags..
            // pick the later one
            if (local.getTrackDateModified() < remote.getTrackDateModified())
                setUpdateLocal();
            else
            if (local.getTrackDateModified() > remote.getTrackDateModified())
                setUpdateRemote();
        }
        else
        {
          if (localNull < remoteNull)
            setUpdateRemote();
          //remote has more data missing--update the remote
        else
            setUpdateLocal();
        }
        
        // play count and rating rules dominate the above generalization based on age--so update state accordingly
         // whomever gets the higher play count gets more favor

		if (playCountDir != -1 && (this.state == kUpdateUnknown || h.size()==1))
            setState(playCountDir);

        // ditto for rating--if one track is NOT rated and the other is,
		// take the rated track meta as truth
		if (ratingDir != -1 && this.state == kUpdateUnknown)
            setState(ratingDir);
        
        return h;
    }

    public void setNewestTrack(int src)
    {
        setState(src);

    }

    /**
     * Counts every task, enabled or not.
     */
    public int getUpdateCount()
    {
        if (tasks == null)
            return 0;
        return tasks.length;
    }

    /**
     * Only enabled tasks, in task order; this is what listToByteArray serializes.
     */
    public final ArrayList<TrackElement> getUpdateArray()
    {
        ArrayList<TrackElement> h = new ArrayList<TrackElement>(tasks.length);
        for (int x = 0; x < tasks.length; x++) {
            if (taskEnabled[x]) h.add(tasks[x]);
        }
        return h;
    }

    /**
     * Returns the internal array itself, so changes made by a caller alter this record.
     */
    public final TrackElement[] getUpdateList()
    {
        return tasks;
    }

    /**
     * returns true if the record will (attempt) to update local tracks with
	 * this action.
     */
    public boolean updateLocal()
    {
        if (state == kUpdateLocal)
            return true;
        return false;
    }

    public boolean updateRemote()
    {
        if (state == kUpdateRemote)
            return true;
        return false;
    }

    /**
     * With state unknown nothing is added and the result is empty; a failed canonical-path lookup
     * just omits the file line.
     */
    public String header(String sep)
    {
        String out = "";
        if (updateLocal())
        {
            out += "Update local track meta data:" + sep;
            out += local.mediumTitle() + sep;
            try 
            {
                if (localFile != null)
                    out += "File: " + localFile.getCanonicalPath() + sep;
            }
            catch (IOException e)
            {
                // bad canonical path
            }
        }
        if (updateRemote())
            out += "Update remote track: " + remote.mediumTitle() + sep;
        return out;
    }

    /**
     * Lists every task, including disabled ones; a null from getTask is appended as the text
     * "null".
     */
    public String inspect(String sep)
    {
        String out = header(sep);
        for (int i = 0; i < tasks.length; i++) {
            out += getTask(i) + sep;
        }
        return out;
    }

    public boolean getEnabled(int x)
    {
        return taskEnabled[x];
    }

    public void setEnabled(int x, boolean state)
    {
        taskEnabled[x] = state;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Toggles between local and remote; an unknown state becomes local.
     */
    public int swap()
    {
        // switches update state. if unknown, defaults to local.
        switch (state) {
            case kUpdateLocal:
                setState(kUpdateRemote);
                break;
            case kUpdateRemote:
                setState(kUpdateLocal);
                break;
            default:
                setState(kUpdateLocal);
        }
        return state;
    }

    /**
     * Ratings and byte-percent elements are shown in their formatted form. The text depends on
     * direction: when updating local, the remote value is the target and the local value is the
     * old one, e.g. lo 3 and ro 5 give "Change X to 5 from 3".
     */
    public String getTask(int x)
    {
        TrackElement meta = tasks[x];

        // handle case of the meta being something like a rating!
        Object lo = local.getMetaObject(meta);
        Object ro = remote.getMetaObject(meta);
        String lm = local.getMeta(meta);
        String rm = remote.getMeta(meta);

        if (meta.isRating())
        {
            lo = Track.ratingToString(local.getMetaInt(meta, 0));
            ro = Track.ratingToString(remote.getMetaInt(meta, 0));
        }
        
        if (meta.isBytePercent()) {
            lo = ("" + Track.convertByteToPercent(local.getMetaInt(meta, 0)));
            ro = ("" + Track.convertByteToPercent(remote.getMetaInt(meta, 0)));
        }
        // When both sides have an empty value there is nothing to describe, so the request is
        // logged and null is returned.
        if (lm.length() == 0 && rm.length() == 0)
        {
            {
                DebugLog.report("bad meta request: " + meta);
                return null;
            }
        }
        
        String out = "";
        switch (state) {
            case kUpdateUnknown:
                out += "Update " + meta;
                break;
            case kUpdateLocal:
                if (lo == null) {
                    out += "Set " + meta + " to " + ro;
                }
                else
                {
                    if (ro != null)
                        out += "Change " + meta + " to " + ro.toString();
                    else
                        out += "Clear " + meta;
                }
                if (lo != null)
                    out += " from " + lo;
                break;
            case kUpdateRemote:
                if (ro == null) {
                    out += "Set " + meta + " to " + lo;
                } else
                {
                    if (lo != null)
                        out += "Change " + meta + " to " + lo;
                    else
                     out += "Clear " + meta;
                }
                if (ro != null)
                    out += " from " + ro;
                break;
            default:
        }
        return out;
    }

    /**
     * Unknown state yields the title-based mismatch text instead of a direction.
     */
    public String statusLine1()
    {
        String out = "";
        if (!stateIndeterminate()) {
            if (updateLocal())
                out += "Update local track: " + local.toString();
            if (updateRemote())
                out += "Update remote track: " + remote.toString();
        }
        else {
            out += "Tags do not match for track " + local.getTitle();
        }
        return out;
    }
    
    public String getShortStatus() {
       String out = "";
       if (!stateIndeterminate()) {
           if (updateLocal())
               out += "Update local";
           if (updateRemote())
               out += "Update remote";
       }
       else {
           out += "Update Manually";
       }
       return out;
    }

    @Override
    public String toString()
    {
        return "Meta Update: " + statusLine1() + " tasks:" + getUpdateCount();
    }

    /**
     * The separator goes only between entries, never before the first.
     */
    public String getTasks(String sep)
    {
        String out = "";
        for (int i = 0; i < tasks.length; i++) {
            if (out.length() > 0)
                out += sep;
            out += getTask(i);
        }
        return out;
    }

    /**
     * Same joining as getTasks, with ". " as the fixed separator.
     */
    public String statusLine2()
    {
        String out = "";
        for (int i = 0; i < tasks.length; i++) {
            if (out.length() > 0)
                out += ". ";
            out += getTask(i);
        }
        return out;
    }

    /**
     * Every record compares equal to any argument.
     */
    public int compareTo(Object arg0)
    {
        return 0;
    }

    /**
     * The track manager is notified only after the iTunes update returns; an exception from the
     * update skips the notification.
     */
    public void executeQueueTask() throws Exception
    {
        ITunesAccessor.getInstance().updateTrack(this);
        TrackManager.instance.tracksUpdated(this);
    }
    
    public boolean getOnlyITunesMeta()
    {
        return onlyITunesMeta;
    }

    private void setOnlyITunesMeta(boolean onlyITunesMeta)
    {
        this.onlyITunesMeta = onlyITunesMeta;
    }
	
}
