/*
 * Album track item whose type is "album" and group is rAlbums; a track matches when its albumItem
 * equals this object.
 */
package ss.tracks;

import ss.filters.FilterGroup;

public class Album extends TrackItem {
    public Album (String name,String lcName) {
        super(name,lcName);
    }
    public String getType() { return "album"; }
    public FilterGroup getGroup() { return FilterGroup.rAlbums; }
    public boolean trackMatches(Track t) {
        return this.equals(t.albumItem);
    }

}
