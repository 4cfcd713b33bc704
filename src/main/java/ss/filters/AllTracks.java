package ss.filters;

import ss.tracks.Track;

public class AllTracks extends SourceTrackFilter {
	
	AllTracks() {
		super("All Tracks");
	}

	@Override
	public String getFilterImage() {
		return FlagImageConstants.kAllTracksIcon;
	}

	@Override
	public boolean trackMatches(Track t) {
		return true;
	}

}
