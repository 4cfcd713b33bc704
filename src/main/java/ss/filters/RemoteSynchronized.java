/*
 * Source filter for synchronized remote tracks, visible only while twoLibs() is true.
 */
package ss.filters;

import ss.supersync.Globals;
import ss.tracks.Track;

class RemoteSynchronized extends SourceTrackFilter {
	
	RemoteSynchronized() {
		super("Remote - Synchronized");
	}

	@Override
	public String getFilterImage() {
		return "flags10/bullet_cyan.gif";
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isSynchronized() && t.isRemote())
			return true;
		return false;
	}

	@Override
	public void reset() {
		super.reset();
		// super.reset() does nothing for source filters, so reapplying the hide-remote-synched
		// preference is the only work a reset does here.
		setCheckFiltered(Globals.getInstance().hideRemoteSynched());
		
	}
	@Override
	public boolean shouldBeVisible() {
		return TrackFilterManager.twoLibs();
	}
}
