package ss.itunes;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implement this interface to hear back from the ITunesXMLReader
 */
public interface ITunesXMLListener {

	/**
	 * Callbacks from ITunesXMLReader for library info, tracks and playlists; each may throw
	 * InterruptedException.
	 */
	public void takePlaylist(Map<String,Object> tags, ArrayList<Integer> trackIDs) throws InterruptedException;

	public void takeTrack(Map<String,Object> tags) throws InterruptedException;

	public void takeLibraryInfo(String key, Object tags) throws InterruptedException;

}
