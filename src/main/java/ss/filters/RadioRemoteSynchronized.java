/*
 * Source filter matching tracks that are both remote and synchronized, drawn with a cyan bullet
 * and visible only when a remote source exists.
 */
package ss.filters;

import ss.tracks.Track;

public class RadioRemoteSynchronized extends SourceTrackFilter {
	
	RadioRemoteSynchronized() {
		super("Remote - Synchronized");
	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_cyan.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isRemote() && t.isSynchronized())
			return true;
		return false;
	}

}
