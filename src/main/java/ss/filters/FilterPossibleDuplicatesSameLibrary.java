package ss.filters;

import ss.tracks.TrackFlag;

class FilterPossibleDuplicatesSameLibrary extends FlagFilter {
	FilterPossibleDuplicatesSameLibrary() {
		super("Possible Duplicates (same library)", FlagImageConstants.kPossibleSameLibDupIcon, TrackFlag.kPossibleDuplicateSameSource, FilterGroup.rDuplicates);
	}
}
