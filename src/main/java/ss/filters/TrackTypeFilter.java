/*
 * Filters tracks by media format: the extension is uppercased for the name, so "mp3" gives "MP3
 * Files", and lowercased for comparison with the track kind's format. The filter shows only while
 * the MediaKind for that extension has a library count above zero.
 */
package ss.filters;

import ss.tracks.MediaKind;
import ss.tracks.Track;

public class TrackTypeFilter extends TrackFilter {
	
	String	image;
	String ext;
	
	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rFileTypes;
	}

	public TrackTypeFilter(String e, String icon) {
		super(e.toUpperCase() + " Files");
		image = icon;
		ext = e.toLowerCase();
		
	}

	public TrackTypeFilter(MediaKind kind) {
		this(kind.getFormat(), MediaKind.getFileImagePath(kind));
	}

	public String getFilterImage() {
		return image;
	}

	@Override
	public boolean trackMatches(Track t) {
		return ext.equals(t.getKind().getFormat());
		
	}

	@Override
	public boolean shouldBeVisible() {
		MediaKind k = MediaKind.get(ext);
		if (k.getLibraryCount() > 0)
			return true;
		return false;
	}
	public String toString() {
		return name + ", " + ext + ", " + image;
	}

}
