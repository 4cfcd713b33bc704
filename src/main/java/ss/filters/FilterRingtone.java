/*
 * Matches ringtone tracks under Track Kinds; shouldBeVisible always returns false, so the filter
 * stays hidden whatever it matches.
 */
package ss.filters;

import ss.tracks.Track;

class FilterRingtone extends TrackFilter {
	FilterRingtone() {
		super("Ringtones");
	}

	@Override
	public FilterGroup getGroup() {
		return  FilterGroup.rTrackKinds;
	}

	@Override
	public String getFilterImage() {
		return "files10/m4r.png";
	}
	@Override
	public boolean trackMatches(Track t) {
		
		return t.isRingtone();
	}
	@Override
	public boolean shouldBeVisible() {
		return false;
		
	}
}
