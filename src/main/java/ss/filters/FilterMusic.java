/*
 * Music filter under Track Kinds; it passes kFlagHasVideo to FlagFilter but overrides both
 * matching and visibility.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackFlag;

class FilterMusic extends FlagFilter {
	FilterMusic() {
		super("Music","flags10/note.gif",TrackFlag.kFlagHasVideo, FilterGroup.rTrackKinds);
	}
	@Override
	public boolean trackMatches(Track t) {
		// Music videos match first; any other track matches only if it has no video and is neither
		// podcast nor book, so a podcast without video gives false.
		if (t.isMusicVideo())
			return true;
		if (!t.hasVideo() && !t.isPodcast() && !t.isBook()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean shouldBeVisible() {
		return true;
	}
}
