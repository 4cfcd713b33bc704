package ss.itunes.win;

import java.util.ArrayList;
import java.util.Collection;

import ss.itunes.ITunesAccessor;
import ss.playlists.Playlist;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackUpdateRecord;

/**
 * Stand-in for the access to iTunes on Windows (through its COM interface), a host
 * that is not here: every action fails with kNotAvailable.
 */
public class ITunesAccessorWin extends ITunesAccessor {

	public static final String kNotAvailable = "iTunes for Windows is not available on this computer";

	private static Exception notAvailable() {
		return new Exception(kNotAvailable);
	}

	@Override
	public String getConnectionError() {
		return kNotAvailable;
	}

	@Override
	public Playlist updatePlaylist(Playlist playlist, Playlist updatedPlaylist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void setEnabled(ArrayList<Track> tracks, boolean enabled) throws Exception {
		throw notAvailable();
	}

	@Override
	public String getLibraryXMLPath() throws Exception {
		return "";
	}

	@Override
	public void updateTrack(TrackUpdateRecord utr) throws Exception {
		throw notAvailable();
	}

	@Override
	public void updateTrack(Track track, TrackElement[] changedMetas) throws Exception {
		throw notAvailable();
	}

	@Override
	public String getPath(Track t) throws Exception {
		throw notAvailable();
	}

	@Override
	public void forceXMLUpdate() throws Exception {
		throw notAvailable();
	}

	@Override
	public void checkITunes() throws Exception {
		throw notAvailable();
	}

	@Override
	public void testMetaUpdate(Track track, ArrayList<TrackElement> metas) throws Exception {
		throw notAvailable();
	}

	@Override
	public ArrayList<Track> addTracksToPlaylist(ArrayList<Track> tracks, Playlist playlist,
			boolean selectAddedTracksInStartOrder) throws Exception {
		throw notAvailable();
	}

	@Override
	public int getPlaylistContents(Playlist playlist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void clearPlaylist(Playlist p) throws Exception {
		throw notAvailable();
	}

	@Override
	public void playTrack(Track t) throws Exception {
		throw notAvailable();
	}

	@Override
	public void revealTrack(Track track) throws Exception {
		throw notAvailable();
	}

	@Override
	public void revealPlaylist(Playlist playlist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void selectPlaylist(Playlist playlist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void deletePlaylist(Playlist playlist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void createPlaylist(Playlist playlist) throws Exception {
		throw notAvailable();
	}

	@Override
	public void deleteTracks(Collection<Track> tracks) throws Exception {
		throw notAvailable();
	}

	@Override
	public void activateITunes() throws Exception {
		throw notAvailable();
	}
}
