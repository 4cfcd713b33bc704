/*
 * Problem-group filter matching tracks whose artwork count is zero; a track with one or more
 * artworks never matches.
 */
package ss.filters;

import ss.tracks.Track;

class NoArtwork extends TrackFilter {

	NoArtwork() {
		super("No Artwork");
	}

	@Override
	public String getFilterImage() {
		return "flags10/noartwork.png";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.getArtworkCount() == 0)
			return true;
		return false;
	}

	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rProblems;
	}
	
}
