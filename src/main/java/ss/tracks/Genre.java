package ss.tracks;

import org.jaudiotagger.tag.reference.GenreTypes;

import ss.filters.FilterGroup;

public class Genre extends TrackItem {

    public Genre (String name,String lcName) {
        super(name,lcName);
    }
    public String getType() { return "genre"; }
    public FilterGroup getGroup() { return FilterGroup.rGenres; }
    public boolean trackMatches(Track t) {
        return this.equals(t.genreItem);
    }

    /**
     * @return the name of the ID3 genre number id, or null when there is none
     */
    public static String getGenre(int id) {
        if (id < 0)
            return null;
        return GenreTypes.getInstanceOf().getValueForId(id);
    }

    /**
     * Replaces an ID3 genre number, "(17)" or "17", by its name.
     */
    public static String normalizeGenre(String s) {
        String g = s.trim();
        String num = null;
        if (g.startsWith("(") && g.indexOf(')') > 1) {
            num = g.substring(1, g.indexOf(')'));
            String rest = g.substring(g.indexOf(')') + 1).trim();
            if (rest.length() > 0)
                return rest;
        } else if (g.length() > 0 && g.length() <= 3) {
            num = g;
        }
        if (num != null) {
            try {
                String name = getGenre(Integer.parseInt(num));
                if (name != null)
                    return name;
            } catch (NumberFormatException e) {
            }
        }
        return s;
    }
}
