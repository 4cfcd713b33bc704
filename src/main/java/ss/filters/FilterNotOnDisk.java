/*
 * Flag filter for kNotFound tracks, grouped under Problems and always visible.
 */
package ss.filters;

import ss.tracks.TrackFlag;

class FilterNotOnDisk extends FlagFilter  {
	public FilterNotOnDisk() {
		super("Track not Found", "flags10/notondisk.png",TrackFlag.kNotFound, FilterGroup.rProblems);
	}

	@Override
	public boolean shouldBeVisible() {
		return true;
	}
}
