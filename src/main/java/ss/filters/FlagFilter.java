/*
 * Base filter that matches tracks with one TrackFlag set, carrying an icon and a group, and shown
 * only when at least one track has the flag.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class FlagFilter extends TrackFilter {

	protected final TrackFlag flag;
	protected final String img;
	protected final FilterGroup group;

	public FlagFilter(String name, String icon, TrackFlag flag, FilterGroup g) {
		super(name);
		this.group = g;
		this.img = icon;
		this.flag = flag;
	}
	/**
	 * This constructor takes the display name from TrackFlag.flagName instead of a given string.
	 */
	public FlagFilter(String icon, TrackFlag flag, FilterGroup g) {
		super(TrackFlag.flagName(flag));
		this.group = g;
		this.flag = flag;
		this.img = icon;
	}
	public String getFilterImage() {
		return img;
	}
	public boolean trackMatches(Track t) {
		return t.getFlag(flag);
	}
	
	public boolean shouldBeVisible() {
		// Visibility follows TrackManager's count for the flag; subclasses that must always show
		// override this.
		if (TrackManager.instance.getFlagCount(flag) > 0) {
			return true;
		}
		return false;
		
	}
	public FilterGroup getGroup() {
		return group;
	}

}
