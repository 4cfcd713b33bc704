/*
 * Flag filter for kNewUpload tracks in the rFilters group, shown only while TrackManager counts at
 * least one track with that flag.
 */
package ss.filters;

import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

class NewUploads extends FlagFilter {

	NewUploads() {
		super("New uploads", "flags10/newitems.png", TrackFlag.kNewUpload, FilterGroup.rFilters);
	}

	@Override
	public boolean shouldBeVisible() {
		int c = TrackManager.instance.getFlagCount(flag);
		if (c > 0)
			return true;
		return false;
	}

}
