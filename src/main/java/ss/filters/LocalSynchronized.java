/*
 * Source filter matching local tracks that carry the kSynchronized flag, shown only while
 * TrackFilterManager.twoLibs() is true.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackFlag;

public class LocalSynchronized extends SourceTrackFilter {
	
	LocalSynchronized () {
		super("Local - Synchronized");
	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_green.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.getFlag(TrackFlag.kSynchronized) && t.isLocal())
			return true;
		return false;
	}
	@Override
	public boolean shouldBeVisible() {
		return TrackFilterManager.twoLibs();
	}

}
