/*
 * Holds the shared logger for the track manager; instances carry no state.
 */
package ss.tracks;

import ss.supersync.SuperSyncConstants;
import ss.util.log.Log;

public class SimilarTrackManager implements SuperSyncConstants {
  public final static Log logger = Log.getLog("GUI-TrackManager");

  public SimilarTrackManager()	{
	}
}
