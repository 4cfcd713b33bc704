package ss.filters;

import ss.tracks.TrackFlag;

class IncompatibleFileName extends FlagFilter {
	IncompatibleFileName() {
		super(FlagImageConstants.kIncompatibleFileName, FlagImageConstants.kIncompatibleFileNameIcon, TrackFlag.kIncompatibleFilePath, FilterGroup.rProblems);
	}
	@Override
	public String getInfo() {
		return "These tracks have file paths with characters that are not safe on every operating system.";
	}
}
