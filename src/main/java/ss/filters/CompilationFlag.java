package ss.filters;

import ss.tracks.TrackFlag;

class CompilationFlag extends FlagFilter {
	CompilationFlag() {
		super(FlagImageConstants.kCompilationIcon, TrackFlag.kCompilation, FilterGroup.rFilters);
	}
}
