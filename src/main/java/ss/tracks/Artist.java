/*
 * Artist track item whose type is "artist" and group is rArtists; a track matches when its
 * artistItem equals this object.
 */
package ss.tracks;

import ss.filters.FilterGroup;

public class Artist extends TrackItem {

    public Artist (String name,String lcName) {
        super(name,lcName);
    }
    public String getType() { return "artist"; }
    public FilterGroup getGroup() { return FilterGroup.rArtists; }
    public boolean trackMatches(Track t) {
        return this.equals(t.artistItem);
    }

}
