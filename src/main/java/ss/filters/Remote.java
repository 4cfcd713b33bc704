/*
 * Source filter for remote tracks, labelled with the remote source's short description or "Remote
 * - All", and always visible instead of needing a remote source.
 */
package ss.filters;

import ss.sources.Source;
import ss.tracks.Track;

public class Remote extends SourceTrackFilter {
	
	Remote() {
		super("Remote");
	}

	@Override
	public String getFilterImage() {
		return "flags10/all_remote.png";
	}

	@Override
	public boolean trackMatches(Track t) {
		return t.isRemote();
	}

	@Override
	public String getFilterName() {
		Source s = Source.getRemote();
		if (s == null)
			return "Remote - All";
		
		return s.getShortDesc();
	}
	@Override
	public boolean shouldBeVisible() {
		return true;
	}

}
