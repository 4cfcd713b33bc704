package ss.filters;

import ss.tracks.TrackFlag;

class FilterDisabled extends FlagFilter {
	FilterDisabled() {
		super(FlagImageConstants.kUncheckedIcon, TrackFlag.kUnchecked, FilterGroup.rFilters);
	}
}
