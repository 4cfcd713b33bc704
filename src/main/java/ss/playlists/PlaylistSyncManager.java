/*
 * Decides whether playlists can be mirrored between the open source and its counterpart, and
 * carries out that mirroring and playlist deletion. Check methods return an empty string for
 * "allowed" and a readable reason otherwise, and the bulk helpers build on the per-playlist check
 * Playlist.canSync. syncPlaylist first syncs any parent folder, then createMirrorPlaylist builds a
 * copy in the other source from matched tracks, the two playlists are linked to each other, and
 * the destination source performs the write. A playlist whose sync-in-progress flag is set is
 * refused a second sync.
 */
package ss.playlists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesActionQueue;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class PlaylistSyncManager {

    /**
     * Eagerly created shared instance; the class has no instance fields, so every caller gets the
     * same behaviour.
     */
    public static PlaylistSyncManager instance = new PlaylistSyncManager();

    /**
     * Shared playlist registry used here for lookups by source, name and parent.
     */
    static PlaylistManager pm = PlaylistManager.getInstance();

    /**
     * Per-playlist eligibility check: returns "" when p may be mirrored into the other source, or
     * the first failing reason. The order is source availability, busy flag, protected playlist
     * kinds (checked only when the destination is not headless), read-only destination, existing
     * link, limits on the same-named playlist that would be replaced, and finally the source
     * pairing.
     */
    String _canSync(Playlist p) {
        Source src = Source.getSource(p.source);
        Source dst = Source.otherSource(src);

        if (dst == null) return "Destination library not open";
        if (src == null) return "Playlist source no longer available";

        if (p.getSyncInProgress()) {
            return "Synchronization already in progress";
        }
        if (!dst.isHeadless()) {
            if (p.isDistinguished())
                return "Distinguished playlist type" + " [" + p.getDistinguishedKind() + "] is not modifiable";
            if (p.isMaster()) return "Master Library not modifiable";
            // A non-modifiable playlist is rejected here only when it already belongs to the
            // destination source.
            if (!p.isModifiable() && p.source == dst.srcID) return "Playlist not modifiable";
        }
        if (dst.isReadOnly()) return "Destination source is read only";

            /* Playlist is already synched */
        if (p.getSyncPlaylist() != null) {
            return "Playlist Synchronized";
        }

            /* can't update Smart playlist to Apple*/
        Playlist replace = getReplacePlaylist(p);

        // The same-named playlist in the destination would be overwritten, so it must itself be
        // modifiable; smart and distinguished ones are refused only for iTunes destinations.
        if (replace != null) {
            if (dst.isITunesSource()) {
                if (replace.isSmart()) return "Cannot update smart playlist from this computer";
            }
            if (dst.isITunesSource()) {
                if (replace.isDistinguished()) return "Cannot update distinguished playlists";
            }
            if (!replace.isModifiable()) return "Cannot update unmodifiable playlist";
        }

            /* Playlist could be synchronized -- find out what type */

        if (dst.isITunesSource() && dst.isLocal()) return dst.canSyncPlaylist(p);

        // Local iTunes destinations decide for themselves just above; otherwise only
        // iTunes-to-network, iTunes-to-cloud and cloud-to-iTunes pairings pass, each returning "".
        if (src.isITunesSource() && (dst.isNetSource()) ) return "";

        if (src.isITunesSource() && (dst.isCloud()) ) return "";

        if (dst.isITunesSource() && (src.isCloud()) ) return "";

        return "Source mismatch for playlist synchronization: dest: " + dst.toString() + " src=" + src.toString();
    }

    /**
     * Succeeds as soon as any one playlist in the list can sync, otherwise reports only the last
     * failure. For example, [A fails with "x", B fails with "y"] gives "Cannot sync B y", [A
     * fails, B ok] gives "", and an empty list gives "".
     */
    public String canSync(Collection<Playlist> list) {
        String err = "";
        for(Playlist p : list) {
            String e = p.canSync();
            if (e.length() <=0)
                return "";
            err = "Cannot sync "+ p.toString() + " " + e;
        }
        return err;
    }

    /**
     * Looks for a same-name, same-parent playlist in the other source that is not p's current
     * partner. A match is only returned when p already has a sync playlist, so an unlinked p
     * yields null.
     */
    private Playlist firstNonSynchedOther(Playlist p) {
        Collection<Playlist> reps = pm.getPlaylists(p.otherSource());
        for (Playlist o : reps) {
            if (pm.nameAndParentMatch(p, o)) {
                if (p.getSyncPlaylist() != null) {
                    if (!p.getSyncPlaylist().equals(o)) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Status text for display: "synchronized" first, then "ready to replace" when the check passes
     * and firstNonSynchedOther found a match, "ready to synchronize" when it passes without one,
     * and otherwise the failure reason.
     */
    public String canSyncString(Playlist p) {
        if (p.isSynched()) return "synchronized";
        String out = p.canSync();
        Playlist possibleMatch = firstNonSynchedOther(p);

        if (out.length() == 0) {
            if (possibleMatch != null) {
                return "ready to replace";
            }
            return "ready to synchronize";
        }
        out = p.canSync();
        if (out.length() == 0) return "ok to attempt synchronize";
        return "not able to synchronize: " + out;
    }

    /**
     * Returns "" when p may be deleted. Distinguished and master playlists are always refused; for
     * remote playlists an open network source must allow deletion, and without one the global
     * deletePlaylists setting decides.
     */
    public String canDelete(Playlist p) {
        String out = "";
        if (p.isDistinguished()) {
            return "Distinguished";
        }
        if (p.isMaster()) return "Master Playlist";

        if (p.isRemote()) {
            NetSource net = Source.getNetSource();
            if (net != null) {
                if (!net.remoteSupportsDeletePlaylists()) {
                    return "Remote server not configured to allow deletion of playlists";
                }
            } else if (!Globals.getGlobals().deletePlaylists) {
                return "Remote delete disabled";
            }
        }

        return out;
    }

    /**
     * Counts how many of the selection pass canDelete(Playlist); an empty list gives 0.
     */
    public int canDelete(ArrayList<Playlist> selectedPlaylist) {
        int count=0;
        for (Playlist p : selectedPlaylist)
            if (canDelete(p).length() == 0) count++;
        return count;       
    }

    /**
     * Returns a count message for playlists that would be fetched, or the reason fetching is
     * blocked; "" when allowed but nothing qualifies.
     */
    public String getGetTasks() {
        String why = canGet();
        if ("".equals(why)) {
            ArrayList<Playlist> list = getPlaylistsToGet();
            if (list.size() > 0) return list.size() +
                    " playlist(s) can be sync'd from remote library to local library";
        }
        return why;
    }

    /**
     * Shared precondition for get and put: local and remote must be open and support playlists,
     * then the side written to must not be read-only. writeToSrc is a source ID handed to
     * Source.getSource.
     */
    private static String canGetPut(int writeToSrc) {
        Source remote = Source.getRemote();
        Source local = Source.getLocal();
        Source writeTo = Source.getSource(writeToSrc);

        if (local == null) return "No local library source open";
        if (remote == null) return "No remote library source open. Open a Remote Library to sync playlists.";
        if (!remote.supportsPlaylists()) return("Remote library does not support playlists");
        if (!local.supportsPlaylists()) return("Local library does not support playlists");

        // Reached only after local and remote are confirmed non-null.
        if (writeTo.isReadOnly()) {
            return "Destination is read-only";
        }
        return "";
    }

    private static String canPut() {
        return canGetPut(1);
    }

    private static String canGet() {
        return canGetPut(0);
    }

    /**
     * Counterpart of getGetTasks for the opposite direction, using canPut and getPlaylistsToPut.
     */
    public String getPutTasks() {
        String why = canPut();
        if ("".equals(why)) {
            ArrayList<Playlist> list = getPlaylistsToPut();
            if (list.size() > 0) return list.size() +
                    " playlist(s) can be sync'd from local library to remote library";
        }
        return why;
    }

    public boolean canGetPlaylists() {
        ArrayList<Playlist> list = getPlaylistsToGet();
        if (list.size() > 0) return true;
        return false;
    }

    /**
     * Collects every playlist of source 1 whose per-playlist check passes; canGetPlaylists is only
     * a non-empty test on this list.
     */
    public ArrayList<Playlist> getPlaylistsToGet() {
        ArrayList<Playlist> list = new ArrayList<Playlist>();
        for (Playlist p : pm.getPlaylists(1)) {
            if (p.canSync().length() == 0) {
                list.add(p);
            }
        }
        return list;
    }

    public boolean canPutPlaylists() {
        ArrayList<Playlist> list = getPlaylistsToPut();
        if (list.size() > 0) return true;
        return false;
    }

    /**
     * Same as getPlaylistsToGet but over source 0, backing canPutPlaylists and getPutTasks.
     */
    public ArrayList<Playlist> getPlaylistsToPut() {
        ArrayList<Playlist> list = new ArrayList<Playlist>();
        for (Playlist p : pm.getPlaylists(0)) {
            if (p.canSync().length() == 0) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Builds an unsaved copy of p in the other source with the same name and folder flag, linking
     * the two through their mirror fields but not their sync-playlist fields, which syncPlaylist
     * sets afterwards. Throws if either source is missing or p is already linked.
     */
    private Playlist createMirrorPlaylist(Playlist p) throws Exception {
        Source src = Source.getSource(p.source);
        Source other = Source.otherSource(src);

        if ( (other == null) ||(src == null)) {
            throw new Exception("Create mirror playlist failed sources null");
        }

        if (p.getSyncPlaylist() != null ) {
            throw new Exception("_createMirrorPlaylist already synchronized!!");
        }
        int otherSrc = Source.otherSource(p.source);

            /* list of tracks that get assigned to new playlist */

        Playlist outPlaylist = new Playlist(other.getSourceID());
        outPlaylist.setName(p.getName());
        outPlaylist.isFolder = p.isFolder;

        ArrayList<Track> trackList = new ArrayList<Track>();

        if ( !p.isFolder ) {
            for ( Track t : p.getTracks() ) {
                if ( !t.hasPersistentID() )
                    System.err.println("No pid for mirror:" + t.inspect(","));

                // Prefer the track already synchronized with t, otherwise a likely match in the
                // other source. Example: 10 tracks, 7 already synced, 2 matched, 1 unmatched gives
                // 9 tracks, substitutes 2, missing 1, so the copy is not marked fully synched.
                Track syncTrack = t.getFirstSynchronizedTrack();

                if ( syncTrack == null ) {
                    syncTrack = TrackManager.instance.findPossibleTrack(otherSrc, t);
                    if ( syncTrack == null )
                        outPlaylist.missing++;
                    else
                        outPlaylist.substitutes++;
                }

                if (syncTrack != null) {
                    // A source track without a persistent ID is only logged, but a chosen
                    // destination track without one aborts the whole mirror.
                    if ( !syncTrack.hasPersistentID() ) {
                        System.err.println("No pid for mirror:" + syncTrack.inspect(","));
                        throw new Exception("Playlist mirror track missing PID: " + syncTrack);
                    }
                    trackList.add(syncTrack);
                }
            }

            outPlaylist.setTracks(trackList);
        }

        // Folders skip the track loop, so no missing tracks are counted for them here.
        if (outPlaylist.missing == 0) {
            outPlaylist.setFullySynched(true);
        }

        // Marks the copy busy so a further sync of it is refused while the transfer runs.
        outPlaylist.setSyncInProgress(true);

        // playlist are now references to eachother.
        p.mirror = outPlaylist;
        outPlaylist.mirror = p;
        trackList.clear();

        /* fix up parenting for new playlist.  The parent playlist has already been assigned */
        {
            // The parent must already have a sync partner, which syncPlaylist arranges by syncing
            // the parent folder first; the copy is attached under that partner.
            Playlist parent = p.parent();
            if (parent != null) {
                Playlist op = parent.getSyncPlaylist();
                assert(op != null);
                if (op == null) {
                    throw new Exception("Cannot sync playlist [" + p.toString() + "].. " +
                                        "unable to create parent playlist: [" + parent.toString() + "]");
                }
                outPlaylist.setParent(op);
                Playlist test = outPlaylist.parent();
                assert(test == op);
            }
        }
        println("_createMirror: \n" + p.toString() + "\n" + outPlaylist.toString());

        return outPlaylist;
    }

    /**
     * Returns the other-source counterpart of t, ignoring a synchronized track flagged as
     * copy-skipped, not-found or copy-error, and falling back to TrackManager's likely match; may
     * return null.
     */
    public static Track getSyncTrack(Track t) {
        Track syncTrack = t.getFirstSynchronizedTrack();
        if ( syncTrack != null ) {
            if (syncTrack.getFlag(TrackFlag.kCopySkipped)) syncTrack = null;
            if (syncTrack != null && syncTrack.getFlag(TrackFlag.kNotFound)) syncTrack = null;
            if (syncTrack != null && syncTrack.getFlag(TrackFlag.kCopyError)) syncTrack = null;
        }

        if ( syncTrack == null ) {
            syncTrack = TrackManager.instance.findPossibleTrack(t.otherSource(), t);
        }

        return syncTrack;
    }

    /* returns the possible synchronize tracks for a playlist to substitute or sync a playlist */
    public ArrayList<Track> getMirrorTracks(Playlist p) {
        ArrayList<Track> out = new ArrayList<Track>();

        if ( p.isFolder ) return out;

        // Null slots and tracks with no counterpart are skipped, so the result can be shorter than
        // p.
        for (int x = 0; x < p.length(); x++) {
            Track t = p.getTrackAt(x);
            if (t != null) {
                Track syncTrack = getSyncTrack(t);
                if (syncTrack != null) {
                    String pid = syncTrack.getPersistentID();
                    Track test = TrackManager.instance.findByPersistentID(p.otherSource(), pid);
                    assert(test == syncTrack);
                    out.add(syncTrack);
                }
            }
        }

        return out;
    }
    /**
     * Mirrors p into the other source, recursing up through parent folders first so the copy can
     * be placed under a synced parent. The eligibility check is repeated after the parent and
     * source checks, so a parent sync that leaves p ineligible is caught. Throws with a reason on
     * any refusal or failure.
     */
    public void syncPlaylist(Playlist p, IProgress task) throws Exception {

        Platform.assertNot();
            /* get playlist to replace */

        Playlist replacePlaylist = getReplacePlaylist(p);

        {
            String c = p.canSync();
            if (c.length() > 0) throw new Exception(c);
        }
            /* must have parenting correct.
             parent playlist must exist and be sync'd */

        Playlist folder = p.parent();

        if ( folder != null) {
            if (!folder.isSynched()) {
                syncPlaylist(folder, task);
                // Re-read the parent after the recursive call and confirm it is now linked;
                // otherwise p has nowhere to be placed.
                folder = p.parent();
                if (!folder.isSynched()) {
                    throw new Exception("Unable to sync: " + folder);
                }
            }
        }

        Source src = Source.getSource(p.source);
        Source dst = Source.otherSource(src);

        if ((dst == null) || (src == null)) {
            throw new Exception("Can't sync with only one source open.");
        }

            /* Synchronize the playlist */
        if (p.getSyncInProgress()) {
            throw new Exception("Sync already in progress.");
        }

        String err = src.canSyncPlaylist(p);
        if (err.length() > 0) {
            throw new Exception("Can not sync playlist " + p + " with source " + src + " " + err);
        }

        {
            String c = p.canSync();
            if (c.length() > 0) throw new Exception(c);
        }
        if (task != null)
            task.setTaskAsync(null, "Creating mirror playlist");
        // The two sync-playlist links are set right after so each side finds the other through
        // getSyncPlaylist.
        Playlist pl = createMirrorPlaylist(p);

        assert(pl != null);
        p.setSyncPlaylist(pl);
        pl.setSyncPlaylist(p);

        {
            Playlist test1 = pl.getSyncPlaylist();
            Playlist test2 = p.getSyncPlaylist();
            assert(test1 == p);
            assert(test2 == pl);
        }

        startPlaylistTransfer(pl);
        if (task != null)
            task.setTaskAsync(null, "Transfering playlist");

        /* cloud playlists get a new persistent id and need valid track ids */
        if (dst.isCloud()) {
            // Cloud copies get a persistent ID from the current time in milliseconds, and every
            // track must carry an iTunes ID other than -1 before the destination write.
            pl.setPersistentID(String.valueOf(System.currentTimeMillis()));
            Track[] t = pl.getTrackArray();
            for (int x = 0; x < t.length; x ++) {
                if (t[x].getITunesID() == -1) {
                    int uid = t[x].getUID();
                    int iTunesId = t[x].getITunesID();
                    Comparable url = t[x].getURL();
                    println("Bad id for " + t[x] + " i1=" + uid + " i2=" + iTunesId + " u=" + url);
                    throw new Exception("Track id bad");
                }
            }
            dst.syncPlaylist(pl, replacePlaylist);
        }
        else {
            dst.syncPlaylist(pl, replacePlaylist);
            println("plSync:" + pl + " syncd " + pl.isSynched()); 
            // For other destinations success is judged by isSynched after the write; on failure
            // both links and the busy flag are cleared, flushing is blocked and an exception is
            // thrown.
            if (!pl.isSynched()) {
                println("Sync playlist failed...");
                PlaylistManager.instance.blockFlush();
                p.setSyncPlaylist(null);
                pl.setSyncPlaylist(null);
                pl.setSyncInProgress(false);
                throw new Exception("Sync playlist failed: " + p);
            }
        }
        return;
    }

    /**
     * The destination playlist that p would overwrite, found by name in the other source.
     */
    public static Playlist getReplacePlaylist(Playlist p) {
        return pm.findByName(Source.otherSource(p.source), p);
    }

    /**
     * Returns "" when deletion was handed off, or a reason when the remote refuses. Local
     * playlists go through the iTunes action queue when an iTunes source is open, otherwise
     * straight to the playlist manager; remote ones need a network source that allows deletion.
     */
    public String deletePlaylist(Playlist p, ProgressTaskThread task) throws Exception {
        if (p.isLocal()) {
            if (Source.getITunesSource() != null) {
                ITunesActionQueue.instance.deletePlaylist(p, task);
            }
            else {
                PlaylistManager.instance.deletePlaylist(p);
            }
        }
        else {
            NetSource ns = Source.getNetSource();
            if (ns == null) {
                return "Remote does not support playlists.";
            }
            else {
                if (!ns.remoteSupportsDeletePlaylists()) {
                    // A read-only remote gets its own message; otherwise the user is pointed at
                    // the remote's upload preferences.
                    if (ns.isReadOnly())
                        return "Remote library set to read-only";
                    return "Remote library is not set to allow remote delete of playlists. \n\n" +
                            "Change the Upload preferences on the remote SuperSync.";
                }

                ns.deletePlaylist(p);
            }
        }

        return "";
    }
    /**
     * Logging goes through the playlist manager's println.
     */
    private void println(Object s) {
        pm.println(s);
    }

    /**
     * Flags the copy as busy; createMirrorPlaylist has already set this, so the call repeats the
     * same state.
     */
    private void startPlaylistTransfer(Playlist p) {
        p.setSyncInProgress(true);
    }
}
