package ss.filters;

import ss.tracks.TrackFlag;

class FilterSkipped extends FlagFilter {
	FilterSkipped() {
		super(FlagImageConstants.kSkippedIcon, TrackFlag.kCopySkipped, FilterGroup.rProblems);
	}
}
