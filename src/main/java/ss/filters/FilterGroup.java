/*
 * Defines the groups filters are sorted into, each with a display name and an optional icon path;
 * the icon also decides whether the group appears in the tree.
 */
package ss.filters;

public enum FilterGroup {

	rSource ("Library Sources",	"16x16.png"),
	rTrackKinds			("Track Kinds", "icons16/books.gif"), 

	rFilters 			("Flags and Filters",	"icons16/filters.png"),
	rDuplicates			("Duplicates", "icons16/approximate.png"),
	rProblems			("Problems",	"icons16/attention.png"),
	rCloud				("iCloud Status", "icons16/cloud.png"),
	rFileTypes			("File Types",			"icons16/filetypes.png"),

	rPlaylists			("Playlists",			"icons16/sync_playlist.gif"), 

	rArtists			("Artists",				null),
	rAlbums				("Albums",				null),
	rGenres				("Genres",				null)
	;

	public final String name;
	public final String image;
	public final int id;

	private FilterGroup(String name, String icon) {
		this.name = name;
		this.image = icon;
		// id equals the ordinal, so it follows declaration order and shifts if constants are
		// reordered or inserted.
		this.id = this.ordinal();
	}
	public static int size() {
		return values().length;
	}
	@Override
	public String toString() {
		return name;
	}
	/**
	 * Only groups with an icon show in the tree: rArtists, rAlbums and rGenres have null and
	 * return false.
	 */
	public boolean showInTree() {
		if (image != null) {
			return true;
		}
		return false;
	}
}
