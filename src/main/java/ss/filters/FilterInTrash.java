/*
 * Flag filter for tracks with the kInTrash flag, listed under Flags and Filters and shown even
 * when no track is flagged.
 */
package ss.filters;

import ss.tracks.TrackFlag;

class FilterInTrash extends FlagFilter  {
	FilterInTrash() {
		super("In Trash", "flags10/trash.png",TrackFlag.kInTrash, FilterGroup.rFilters);
	}
	@Override
	public boolean shouldBeVisible() {
		return true;
	}

}
