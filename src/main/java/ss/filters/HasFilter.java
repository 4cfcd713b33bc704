/*
 * Filter that matches tracks having a given TrackElement's metadata, with an icon and group set at
 * construction and always visible.
 */
package ss.filters;

import ss.tracks.Track;
import ss.tracks.TrackElement;

public class HasFilter extends TrackFilter {

	protected final TrackElement element;
	protected final String img;
	protected final FilterGroup group;

	public HasFilter(String name, String icon, TrackElement e, FilterGroup g) {
		super(name);
		this.group = g;
		this.img = icon;
		this.element = e;
	}
	/**
	 * The element's own name becomes the filter name.
	 */
	public HasFilter(String icon, TrackElement e, FilterGroup g) {
		this(e.name,icon,e,g);
	}
	public String getFilterImage() {
		return img;
	}
	public boolean trackMatches(Track t) {
		// Matching defers to Track.hasMeta for the element.
		return t.hasMeta(element);
	}
	
	public boolean shouldBeVisible() {
		return true;
	}
	public FilterGroup getGroup() {
		return group;
	}

}
