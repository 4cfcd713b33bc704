/*
 * Identifies the library tables and views, each with a display name and a plural name.
 */
package ss.supersync;

public enum TTableID
{
	kAlbumTable, kGenreTable, kArtistTable, kFilterTree, kTrackTable, 
		kSearchTracks, kShowAllTracks, kSelectedPlaylists, kFilterChanged,kQuickSelect, kAlbumArtist;
	
	
	/**
	 * Indexed by ordinal(), so entry i must match the i-th constant; adding a constant without
	 * adding an entry here and in kPlurelName throws ArrayIndexOutOfBoundsException.
	 */
	public final String[] kTableName =
	{ 
		"Album",
		"Genre",
		"Artist",
		"Filter",
		"Track",
		"Search",
		"Show All",
		"Playlist",
		"Filter Changed",
		"Quick Select",
		"Album Artist"
	};
	
	public final String[] kPlurelName =
	{ 
		"Albums",
		"Genres",
		"Artists",
		"Filters",
		"Tracks",
		"Search",
		"Show All",
		"Playlists",
		"Filters Changed",
		"Quick Select",
		"Album Artist"
	};
	
	public final String getName()
	{
		return kTableName[ordinal()];
	}
	
	public final String getPlurelName()
	{
		return kPlurelName[ordinal()];
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
