package ss.filters;

import ss.tracks.TrackFlag;

class IncompleteAlbums extends FlagFilter {
	IncompleteAlbums() {
		super("Incomplete Albums", FlagImageConstants.kIncompleteIcon, TrackFlag.kIncompleteAlbum, FilterGroup.rProblems);
	}
}
