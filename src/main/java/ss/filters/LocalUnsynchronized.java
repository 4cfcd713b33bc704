/*
 * Source filter matching local tracks whose isSynchronized() is false; its inherited visibility
 * requires a remote source to exist.
 */
package ss.filters;

import ss.tracks.Track;

public class LocalUnsynchronized extends SourceTrackFilter {
	
	LocalUnsynchronized() {
		super("Local - Unsynchronized");
	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_gray.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isLocal() && ! t.isSynchronized())
			return true;
		return false;
	}

}
