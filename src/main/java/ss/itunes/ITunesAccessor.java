/*
 * Defines the base for iTunes access backends: a single registered instance, fetched through
 * getInstance, which asserts that the caller is the action queue thread. Queued actions reach
 * doAction, which switches on the action kind and routes each to an operation that subclasses
 * implement for playlists, tracks, artwork and the library XML. Default bodies either do nothing,
 * return empty results, or simulate adds by logging each track to the transfer log. Reporting
 * helpers forward add, remove and error events to the transfer log and to the running app
 * instance.
 */
package ss.itunes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import ss.gui.SuperSyncApp;
import ss.logs.TransferLog;
import ss.playlists.Playlist;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackUpdateRecord;
import ss.tracks.TrackUtil;
import ss.util.AppleScript;
import ss.util.log.Log;

// This is the abstract superclass for any individual way of accessing
// itunes.

public    
abstract class ITunesAccessor
{
    /**
     * Shared by every accessor; the println and report helpers write through it.
     */
    protected static Log log = Log.getLog("iTunes");
    /**
     * Holds the one accessor registered by the constructor; getInstance returns it.
     */
    private static ITunesAccessor instance = null;
    /**
     * getInstance compares the calling thread against this object, so only the queue's own thread
     * passes that assertion.
     */
    protected ITunesActionQueue addDeleteQueue = ITunesActionQueue.instance;

    static Object lock = new Object();

    /**
     * Set by quit() and never cleared here.
     */
    public boolean quit = false;

    public ITunesAccessor()
    {
        // With assertions enabled, constructing a second accessor fails; with them disabled the
        // newer object silently replaces the registered one.
        assert instance == null;

        instance = this;
    }

    public static ITunesAccessor getInstance()
    {
        assert instance != null;

        // Restricts access to the queue thread so that iTunes calls are serialized through one
        // thread.
        assert
        Thread.currentThread().equals(instance.addDeleteQueue);

        return instance;
    }

    public abstract Playlist updatePlaylist(
        Playlist playlist,
        Playlist updatedPlaylist
    ) throws Exception;

    public abstract void setEnabled(
        ArrayList<Track> tracks,
        boolean      enabled
    ) throws Exception;

    /**
     * Backends that can read playlist contents must override this; the default fails the
     * assertion, or returns null when assertions are off.
     */
    public Collection<Track> getTracks(Playlist playlist) 
    throws Exception
    {
        assert false;
        return null;
    }

    public void initOnce() throws Exception
    {

    }

    public abstract String getLibraryXMLPath() throws Exception;

    public abstract void updateTrack(TrackUpdateRecord utr)
    throws Exception;

    public abstract void updateTrack(
            Track track, TrackElement[] changedMetas)
    throws Exception;
    
    public abstract String getPath(Track t) throws Exception;

    /**
     * An empty array signals that no artwork was found.
     */
    public File[] getTrackArtwork(Track t, File dir) 
    {
        return new File[0];
    }
    
    /**
     * Backends without artwork support leave this default, so kSetArt actions fail with an
     * exception.
     */
    public void setTrackArtwork(Track t, File[] files) throws Exception
    {
        throw new Exception("Not supported");
    }
    
    public abstract void forceXMLUpdate() throws Exception;

    public void quit()
    {
        quit = true;
    }

    /**
     * Falls back to a stack trace on standard error when a subclass offers no UI for errors.
     */
    protected void displayError(Throwable e)
    {
        //let subclass do this if it wants to
        e.printStackTrace();
    }

    public void testTracks(Track tracks[])
    {


    }

    public abstract void checkITunes() throws Exception;

    public void debugAction(Object data) throws Exception
    {


    }

    public abstract void testMetaUpdate(
            Track track, ArrayList<TrackElement> metas) throws Exception;

    public void removeFromITunes(ArrayList<?> tracks)
    {


    }

    /**
     * The transfer log receives the object first and the message second.
     */
    private void reportOne(String s, Object obj)
    throws InterruptedException
    {
        TransferLog.instance.logTransfer(
            obj, s
        );
    }

    protected void reportITunesError(
        String         op,
        Object         obj,
        Throwable      e,
        AppleScript    script
    )
    throws InterruptedException
    {
        SuperSyncApp.instance.reportITunesError(
            op, obj, e, script
        );
    }

    /**
     * Records the add in the transfer log before notifying the app, so the log entry exists even
     * if the app callback throws.
     */
    protected void reportAdd(Object obj)
    throws InterruptedException
    {
        reportOne("add track to iTunes: ", obj);
        SuperSyncApp.instance.reportITunesAdd(obj);
    }

    protected void reportRemove(Object obj)
    throws InterruptedException
    {
        reportOne("remove file from iTunes: ", obj);
        SuperSyncApp.instance.reportITunesRemove(obj);

    }

    // can override this
    //
    public ArrayList<Track> addTracks(Collection<Track> copyTracks)
    throws InterruptedException
    {
        // The default only simulates: every track counts as succeeded and nothing reaches iTunes;
        // three input tracks log "###3 item(s)..." and return all three.
        ArrayList<Track> succeeded = new ArrayList<Track>();
        int n = copyTracks.size();
        println("###"+n+" item(s) should be added to iTunes..");

        for (Track t : copyTracks) {
        
            succeeded.add(t);
            reportOne("Simulated add to iTunes", t);
        }
        return succeeded;
    }

    protected void println(String s) {
        log.println(s);
    }

    /**
     * Marks plain-text errors with an "ERROR: " prefix in the iTunes log.
     */
    protected void report(String s) {
        log.println("ERROR: "+s);
    }

    protected void report(Throwable e, String s) {
        log.report(e, s);
    }

    /**
     * Lowercasing makes keys case-insensitive, so "File:/Music/A.mp3" and "file:/music/a.mp3" map
     * to the same key.
     */
    protected String urlKey(Track track) {
        return track.getURL().toString().toLowerCase();
    }
    
    public abstract ArrayList<Track>
    addTracksToPlaylist(
        ArrayList<Track> tracks, Playlist playlist,
        boolean selectAddedTracksInStartOrder
    ) throws Exception;

    public abstract int
    getPlaylistContents(Playlist playlist) throws Exception;

    public abstract void
    clearPlaylist(Playlist p) throws Exception;

    public abstract void
    playTrack(Track t) throws Exception;

    public abstract void
    revealTrack(Track track) throws Exception;

    public abstract void
        revealPlaylist(Playlist playlist) throws Exception;

    public int getErrorCount() {
        return 0;
    }

    public abstract void selectPlaylist(Playlist playlist) throws Exception;

    public abstract void deletePlaylist(Playlist playlist) throws Exception;

    public abstract void createPlaylist(Playlist playlist) throws Exception;

    public abstract void deleteTracks(Collection<Track> tracks) throws Exception;

    public void startTask() throws Exception {
        // per task initialization

    }

    public void endTask() {
        // per task termination
    }

    public abstract void activateITunes() throws Exception;

    public void doAction
    (ITunesQueueAction action) throws Exception
    {
        // Every dispatched action is logged before it runs, which helps trace failures to the
        // action that caused them.
        log.println("iTunes Action: "+action);

        // Each kind reads only the action fields it needs; kinds not listed fall to the default
        // branch and do nothing.
        switch (action.action)
        {
        case kSetEnabled :
            setEnabled(action.tracks, action.bool);
            break;

        case kCheckConnection:
            // A connection check is done by forcing an XML update, the same call that kUpdateXML
            // makes.
            forceXMLUpdate();
            break;

        case kDebug:

            debugAction(action.tracks);
            break;

        case kAdd:
            {
             // A playlist takes precedence over a track; if both are null the add does nothing.
             if (action.playlist != null)
             {
                 createPlaylist(action.playlist);
             }
             else if (action.track != null)
             {
                 addTracks(action.getTracks());
             }
            }
            break;

        case kDelete:
            // Checked in order: playlist, then single track (wrapped in a collection), then track
            // list; if none is set, the action fails instead of passing silently.
            if (action.playlist != null) {
                deletePlaylist(action.playlist);
            }
            else if (action.track != null)
            {
                deleteTracks(TrackUtil.toCollection(action.track));
            }
            else if (action.tracks != null)
            {
                deleteTracks(action.tracks);
            }
            else
            {
                throw new Exception("it delete method not implemented");
            }
            break;


        case kGetXML:
            // The XML path goes back to the caller through the action's result slot.
            action.setResult(getLibraryXMLPath());
            break;						    

        case kPlay:
            // Only the first track plays, and an action with no tracks is skipped.
            if (action.firstTrack() != null) {
                playTrack(action.firstTrack());
            }
            break;

        case kGetArt:
            // Artwork files are returned by storing them on the action itself.
            action.files = getTrackArtwork(action.track, action.dir);
            break;

        case kSetArt:
            setTrackArtwork(action.track, action.files);
            break;
            
        case kClear:
            // Clears either the single playlist or each playlist in the list, in order; if neither
            // is set an exception is thrown.
            if (action.playlist != null)
            {
                clearPlaylist(action.playlist);
            }
            else if (action.playlists != null) 
            {
                for (Playlist p : action.playlists) 
                {
                    clearPlaylist(p);
                }
            }
            else
            {
                throw new Exception("Unknown clear");
            }
            break;


        case kUpdateXML:
            forceXMLUpdate();
            break;

        case kSelect:
            // Reveals a playlist, a single track or each track in the list; an action with none of
            // these is silently ignored.
            if (action.playlist != null)
            {
                revealPlaylist(action.playlist);
            }
            else if (action.track != null) {
                revealTrack(action.track);
            } 
            else if (action.tracks != null) 
            {
                for (Track t : action.tracks) revealTrack(t);
            }
            break;        
        
        case kUpdateChangedTrack:
            {
                // The action's data must be a TrackElement array; any other type throws
                // ClassCastException here.
                TrackElement[] changedMetas = 
                    (TrackElement[]) action.data;
                if (changedMetas == null || changedMetas.length == 0)
                {
                    // no changed metadata supplied: add the track instead
                    addTracks(TrackUtil.toCollection(action.track));
                }
                else
                {
                    updateTrack(action.track, changedMetas);
                }
            }
            break;
            
        case kGetPath:
            // Like kGetXML, the path is passed back through the action's result.
            action.setResult(getPath(action.track));
            break;

        default:
            break;
        }
    }

    public String getConnectionError() {
        return "";
    }
}
