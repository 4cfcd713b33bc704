/*
 * Base filter for the cloud group: every constructor passes FilterGroup.rCloud to FlagFilter, and
 * by default a track matches when it carries the given TrackFlag.
 */
package ss.filters.cloud;

import ss.filters.FilterGroup;
import ss.filters.FlagFilter;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class CloudFilter extends FlagFilter {

	public CloudFilter(String icon, TrackFlag flag) {
		super(flag.getName(), icon, flag, FilterGroup.rCloud);
	}

	public CloudFilter(String name, String icon, TrackFlag flag) {
		super(name, icon, flag, FilterGroup.rCloud);
	}

	public CloudFilter(String name, String icon) {
		super(name, icon, null, FilterGroup.rCloud);
	}
	
	@Override
	public boolean shouldBeVisible() {
		// Without a flag there is nothing to count, so the filter shows whenever the track manager
		// reports cloud files.
		if (flag != null){
			return super.shouldBeVisible();
		} else {
			return TrackManager.instance.hasCloudFiles(true);
		}
	}
	
	@Override
	public boolean trackMatches(Track t) {
		return t.getFlag(flag);
	}
}
