package ss.filters;

import ss.tracks.TrackFlag;

class FilterFormatDuplicate extends FlagFilter {
	FilterFormatDuplicate() {
		super(FlagImageConstants.kFormatDuplicateIcon, TrackFlag.kFormatDuplicate, FilterGroup.rDuplicates);
	}
}
