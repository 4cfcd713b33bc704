package ss.filters;

import ss.tracks.Track;

/** The default view: all local tracks and the remote tracks not yet synchronized */
public class RadioNormalSourceView extends SourceTrackFilter {
	
	RadioNormalSourceView() {
		super("Default View");
	}

	@Override
	public String getFilterImage() {
		return FlagImageConstants.kDefaultViewIcon;
	}

	@Override
	public boolean trackMatches(Track t) {
		if (t.isLocal())
			return true;
		if (t.isRemote() && !t.isSynchronized())
			return true;
		return false;
	}

}
