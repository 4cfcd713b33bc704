package ss.filters;

import ss.tracks.TrackFlag;

class FilterPurchased extends FlagFilter {
	FilterPurchased() {
		super(FlagImageConstants.kPurchasedIcon, TrackFlag.kPurchased, FilterGroup.rFilters);
	}
}
