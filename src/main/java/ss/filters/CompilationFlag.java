package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackFlag;

class CompilationFlag extends FlagFilter {
	CompilationFlag() {
		super(FlagImageConstants.kCompilationIcon, TrackFlag.kCompilation, FilterGroup.rFilters);
	}
	@Override
	public boolean trackMatches(Track t) {
		return t.isCompilation();
	}
}
