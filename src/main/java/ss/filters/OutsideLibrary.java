package ss.filters;

import ss.tracks.TrackFlag;

class OutsideLibrary extends FlagFilter {
	OutsideLibrary() {
		super(FlagImageConstants.kOutsideLibraryIcon, TrackFlag.kOutsideLibrary, FilterGroup.rProblems);
	}
}
