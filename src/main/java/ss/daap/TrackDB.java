package ss.daap;

import java.io.InputStream;

import ss.tracks.Track;

/**
 * Gives access to a database of tracks and serves
 * their contents as streams.
 */
public interface TrackDB {
	public String getName();
	public void setName(String name);
	public String getUID();
	public void setUID(String uid);
	public Track [] getAllTracks();
	/**
	 * May throw any checked exception, so callers must catch or declare Exception.
	 */
	public InputStream getInputStream(Track t)
	  throws Exception;
}
