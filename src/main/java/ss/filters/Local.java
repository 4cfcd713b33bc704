/*
 * Radio source filter keeping tracks whose isLocal() is true, labelled with the local source's
 * short description, or "Local - All" when no local source exists.
 */
package ss.filters;

import ss.sources.Source;
import ss.tracks.Track;

public class Local extends SourceTrackFilter {
	
	Local() {
		super("Local - All");
	}
	@Override
	public String getFilterName() {
		Source s = Source.getLocal();
		if (s == null)
			return "Local - All";
		
		return s.getShortDesc();
	}

	@Override
	public String getFilterImage() {
		return "flags10/all_local.png";
	}

	@Override
	public boolean trackMatches(Track t) {
		return t.isLocal();
	}

}
