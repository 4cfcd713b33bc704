package ss.filters;

import ss.tracks.TrackFlag;

class FilterMissingTags extends FlagFilter {
	FilterMissingTags() {
		super(FlagImageConstants.kMissingTagsIcon, TrackFlag.kMissingTags, FilterGroup.rProblems);
	}
}
