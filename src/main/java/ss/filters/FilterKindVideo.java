/*
 * Matches video tracks under Track Kinds, counting a track as video by either its flag or its
 * kind.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackFlag;

class FilterKindVideo extends TrackFilter {

	FilterKindVideo() {
		super("Video Files");

	}

	@Override
	public String getFilterImage() {
		return "flags10/video.png";
	}
	@Override
	public boolean trackMatches(Track t) {
		// False only when both tests fail, so a track with the video flag but a non-video kind
		// still matches.
		if (!t.getFlag(TrackFlag.kFlagHasVideo) && !t.getKind().isVideoKind())
			return false;
		return true;
	}
	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rTrackKinds;
	}

}
