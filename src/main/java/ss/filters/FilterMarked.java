/*
 * Flag filter for tracks with kMarked, listed under Flags and Filters and always visible.
 */
package ss.filters;

import ss.tracks.TrackFlag;

class FilterMarked extends FlagFilter  {
	FilterMarked() {
		super("Marked","flags10/marked.png",TrackFlag.kMarked, FilterGroup.rFilters);
	}
	@Override
	public boolean shouldBeVisible() {
		return true;
		
	}

}
