/*
 * Static helpers that decide whether iTunes Match playlist setup or import is needed, and that
 * select or delete playlists through the iTunes action queue. A shared static flag says whether
 * our playlists exist, and hasCloudPlaylists only reads it, so callers must set the flag before
 * the dialog and import checks give meaningful answers.
 */
package ss.match;

import ss.itunes.ITunesActionQueue;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.playlists.SSPlaylist;
import ss.sources.Source;
import ss.tracks.TrackManager;

public class MatchUtils {

	static boolean hasOurPlaylists = false;
	public static void showSetupPlaylistsDialog() {
		if(!hasCloudPlaylists()) {
			SetupMatchPlaylists.show();
		} 
	}
	public static void setHasOurPlaylists(boolean b) {
		hasOurPlaylists = b;
	}

	public static boolean hasCloudPlaylists() {
		return hasOurPlaylists;
	}

	/**
	 * True only when the flag is false, an iTunes source exists and the track manager reports
	 * cloud files.
	 */
	public static boolean needPlaylistImport() {
		if(hasCloudPlaylists()) return false;
		if(Source.getITunesSource()==null) return false;
		
		if(!TrackManager.instance.hasCloudFiles(false)) {
			return false;
		}
		return true;
	}
	public static void selectPlaylist(SSPlaylist sspl, IProgress progressTask)
			throws Exception {
		Playlist p = PlaylistManager.instance.getSuperSyncPlaylist(sspl);
		// The playlist is selected before iTunes is activated, so iTunes comes forward already
		// showing it.
		ITunesActionQueue.instance.selectPlaylist(p, progressTask);
		ITunesActionQueue.instance.activateITunes(progressTask);
	}
	public static void uninstallSSPlaylists(IProgress progressTask) throws Exception {
		Playlist p = PlaylistManager.instance.getSuperSyncFolder();
		ITunesActionQueue.instance.deletePlaylist(p, progressTask);
	}

}
