/*
 * Source filter matching remote tracks that are not synchronized, drawn with a blue bullet and
 * visible only while a remote source exists.
 */
package ss.filters;

import ss.tracks.Track;

public class RemoteUnsynchronized extends SourceTrackFilter {
	
	RemoteUnsynchronized() {
		super("Remote - Unsynchronized");
	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_blue.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isRemote() && ! t.isSynchronized())
			return true;
		return false;
	}

}
