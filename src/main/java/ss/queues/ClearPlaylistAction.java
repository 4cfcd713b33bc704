/*
 * Clears a playlist's contents through the shared ITunesAccessor instance, as a queued action that
 * first reports its task name.
 */
package ss.queues;

import ss.itunes.ITunesAccessor;
import ss.playlists.Playlist;

public class ClearPlaylistAction extends QueueAction {
	
        public ClearPlaylistAction(Playlist p) {
            playlist = p;
        }
        
        public void executeQueueTask() throws Exception {
            setTask(null, "Clearing playlist " + playlist.getName());
            ITunesAccessor.getInstance().clearPlaylist(playlist);
        }
}
