package ss.filters;

import ss.tracks.TrackFlag;

class IncompatibleFileName extends FlagFilter {
	IncompatibleFileName() {
		super(FlagImageConstants.kIncompatibleFileName, FlagImageConstants.kIncompatibleFileNameIcon, TrackFlag.kIncompatibleFilePath, FilterGroup.rProblems);
	}
}
