/*
 * Counts the library info entries, playlists and tracks an ITunesXMLReader reports, ignoring their
 * content. toString prints the three totals, which helps after a read, and subclasses can override
 * only the callbacks they need.
 */
package ss.itunes;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base listener that only counts what the ITunesXMLReader reports
 */
public class ITunesXMLListenerBase implements ITunesXMLListener {

	public int	infos;
	public int	playlists;
	public int	tracks;

	@Override
	public void takeLibraryInfo(String key, Object tags) throws InterruptedException {
		infos++;

	}

	@Override
	public void takePlaylist(Map<String,Object> tags, ArrayList<Integer> trackIDs) throws InterruptedException {
		playlists++;

	}

	@Override
	public void takeTrack(Map<String,Object> tags) throws InterruptedException {
		tracks++;

	}

	@Override
	public String toString() {
		return "XML Reader: infos: " + infos + " playlists: " + playlists + " tracks: " + tracks;
	}

}
