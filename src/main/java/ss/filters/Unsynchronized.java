package ss.filters;

import ss.tracks.Track;

public class Unsynchronized extends SourceTrackFilter {
	
	Unsynchronized() {
		super("All - Unsynchronized");
	}

	@Override
	public String getFilterImage() {
		return FlagImageConstants.kAllUnsynchronizedIcon;
	}

	@Override
	public boolean trackMatches(Track t) {
		return !t.isSynchronized();
	}

}
