/*
 * Provides one shared filter per ITunesMediaKind, built eagerly in a static map and fetched
 * through getFilter, with the constructor kept private. Each filter matches tracks of its kind and
 * carries a fixed icon chosen per kind, and it is shown only when some track matched it.
 */
package ss.filters;

import java.util.HashMap;

import ss.tracks.ITunesMediaKind;
import ss.tracks.Track;

public class FilterITunesKind extends TrackFilter {

	protected final ITunesMediaKind mKind; 
	protected final String img;
	static HashMap<ITunesMediaKind, FilterITunesKind> map;
	static {
		map = new HashMap<ITunesMediaKind, FilterITunesKind>();
		for (ITunesMediaKind k : ITunesMediaKind.values()) {
			map.put(k, new FilterITunesKind(k));
		}
	}
	
	private FilterITunesKind(ITunesMediaKind k) {
		super(k.toString());
		mKind = k;
		img = getIcon(k);
	}

	@Override
	public String getFilterImage() {
		return img;
	}
	@Override
	public boolean trackMatches(Track t) {
		
		// Podcasts, voice memos and URL tracks are matched by the track's own tests rather than by
		// its media kind; every other kind compares kinds with equals.
		switch (mKind) {
		case Podcast:return t.isPodcast();
		case VoiceMemo:return t.isVoiceMemo();		
		case URL:return t.isURLTrack();		
		default: return mKind.equals(t.getITunesMediaKind());
		}
	}
	@Override
	public boolean shouldBeVisible() {
		// The filter is visible when either matched count is positive.
		if (matched[0] > 0 || matched[1] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rTrackKinds;
	}

	private static String getIcon(ITunesMediaKind k) {
		String out = null;
		switch (k) {
		case Music: out  = "flags10/note.gif"; break;
		case MusicVideo: out  = "flags10/musicvideo.png"; break;
		case Movie: out  = "flags10/movie.png"; break;
		case TVShow: out  = "flags10/tvshow.png"; break;
		case Podcast: out = "flags10/podcast.png" ; break;
		case ITunesU: out = "flags10/itunesu.png"; break;
		case AudioBook: out =  "files10/m4b.png"; break;
		case VoiceMemo: out =  "flags10/voicememo.png"; break;
		case ITunesExtras: out = "files10/unk.png"; break;
		case URL: out = "flags10/url.png"; break;
		// A kind without a case trips the assertion when assertions are enabled and otherwise
		// leaves the icon null.
		default:assert(false);
		}
		return  out;
	}
	public static FilterITunesKind getFilter(ITunesMediaKind k) {
		return map.get(k);
	}
}
