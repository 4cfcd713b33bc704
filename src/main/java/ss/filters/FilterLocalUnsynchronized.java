/*
 * Source filter that matches tracks which are local and not synchronized, shown with the gray
 * bullet icon.
 */
package ss.filters;

import ss.tracks.Track;

class FilterLocalUnsynchronized extends SourceTrackFilter {

	FilterLocalUnsynchronized() {
		super("Local Unsynchronized");

	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_gray.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isLocal() && !t.isSynchronized())
			return true;
		return false;
	}
}
