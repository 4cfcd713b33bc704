package ss.filters;

import ss.tracks.Track;

class FilterNoTrackNum extends TrackFilter {

	FilterNoTrackNum() {
		super("No Track Number");
	}

	@Override
	public String getFilterImage() {
		return FlagImageConstants.kNoTrackNumIcon;
	}

	@Override
	public boolean trackMatches(Track t) {
		return t.noTrackNum();
	}

	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rProblems;
	}
}
