package ss.filters;

import ss.tracks.TrackFlag;

class FilterPossibleDuplicatesDifferentLibrary extends FlagFilter {
	FilterPossibleDuplicatesDifferentLibrary() {
		super("Possible Duplicates (other library)", FlagImageConstants.kPossibleDifferentLibDupIcon, TrackFlag.kPossibleDuplicateDifferentSource, FilterGroup.rDuplicates);
	}
	@Override
	public boolean shouldBeVisible() {
		return TrackFilterManager.twoLibs() && super.shouldBeVisible();
	}
}
