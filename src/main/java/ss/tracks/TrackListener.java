/*
 * Receives track batch changes (added, removed, modified) and the start or end of syncing between
 * two tracks.
 */
package ss.tracks;

public interface TrackListener {
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified);
	public void trackSyncChanged(Track t1, Track t2, boolean start);
}
