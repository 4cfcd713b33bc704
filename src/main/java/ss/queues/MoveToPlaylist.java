/*
 * Queued action that adds its tracks to a non-folder playlist through the iTunes accessor;
 * executeQueueTask stores the returned list, which getOut returns once the action is done.
 */
package ss.queues;

import java.util.ArrayList;

import ss.itunes.ITunesAccessor;
import ss.playlists.Playlist;
import ss.tracks.Track;

public class MoveToPlaylist extends QueueAction {
    private ArrayList<Track> out;

    public MoveToPlaylist(ArrayList<Track> list, Playlist p) {
        playlist = p;
        setTracks(list);
        assert p != null;
        assert !p.isFolder();
    }

    @Override
    public void executeQueueTask() throws Exception {
        setOut(ITunesAccessor.getInstance().addTracksToPlaylist(tracks, playlist, true));
    }

    public ArrayList<Track> getOut() {
        assert(isDone());
        return out;
    }

    private void setOut(ArrayList<Track> out) {
        this.out = out;
    }

}
