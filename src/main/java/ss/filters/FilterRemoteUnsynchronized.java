/*
 * Source filter for tracks whose sourceID is 1 and which are not synchronized.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackManager;

class FilterRemoteUnsynchronized extends SourceTrackFilter {

	FilterRemoteUnsynchronized() {
		super("Remote Unsynchronized");

	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_blue.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.sourceID == 1 && !t.isSynchronized())
			return true;
		return false;
	}
	@Override
	public boolean shouldBeVisible() {
		// Shown only while TrackManager reports at least one remote track, so the entry disappears
		// when the remote count is 0.
		if (TrackManager.instance.remoteCount() > 0) {
			return true;
		}
		return false;
		
	}

}
