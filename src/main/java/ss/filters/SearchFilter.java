/*
 * Holds search terms per field and tests tracks against them. Setters store each term as given and
 * lowercased, together with a match mode. prepare() switches off empty fields and tells
 * TrackFilterManager when search becomes active or inactive. find(Track) then returns true on the
 * first field that hits. A match-only track set replaces the field tests, and a 16-character title
 * is also tried against persistent IDs.
 */
package ss.filters;

import java.util.Collection;
import java.util.HashSet;

import ss.tracks.Track;
import ss.tracks.TrackUtil;

/**
 * Matches tracks whose genre, artist, title, album, file name or file path contain a specific search string.
 * 
 */

public class SearchFilter extends TrackFilter
{
	public
	SearchFilter()
	{
		super("Search");
		// setDefault fills every term with an empty string, so later length() and equals calls
		// never meet null.
		clear();
	}

	/**
	 * Activity state last reported by prepare(); only prepare and setDefault change it.
	 */
	boolean searchActive = false;
	private
	String	genre;
	private
	String	artist;
	private
	String	album;
	private
	String	title;
	private
	String	filename;
	private
	String	genreSearch;
	private
	String	artistSearch;
	private
	String	albumSearch;
	/**
	 * Prefix compared case-sensitively with the raw file path; null means no path search.
	 */
	private
	String	filePathSearch = null;
	private
	String	titleSearch;
	private
	String	filenameSearch;
	
	/**
	 * Modes read by find(int, String, String): substring test, whole-string equality, or prefix
	 * test.
	 */
	public static final int kDontSearch = 0;
	public static final int kContains = 1;
	public static final int kMatches = 2;
	public static final int kStartsWith = 3;
	
	/**
	 * setDefault leaves filenameState at kDontSearch, while the other four modes default to
	 * kContains.
	 */
	public int genreState		= kDontSearch;
	public int albumState 		= kDontSearch;
	public int artistState 		= kDontSearch;
	public int titleState 		= kDontSearch;
	public int filenameState	= kDontSearch;
	
	/**
	 * Set when the title is exactly 16 characters long; find then compares the title with the
	 * track's persistent ID, ignoring case, before any other test.
	 */
	boolean searchPID = false;
	
	/**
	 * Each setter requires a non-null string because toLowerCase is called on it; the mode is
	 * stored even for an empty term and is switched off later by prepare.
	 */
	public void  setTitle(String s, int st)
	{
		title 		= s;
		titleSearch = s.toLowerCase();
		titleState 	= st;
		
		if (s.length() == 16)
		{
			searchPID = true;
		} else
			searchPID = false;
	}
	public void  setFileName(String s, int st)
	{
		filename 		= s;
		filenameSearch 	= s.toLowerCase();
		filenameState	= st;
	}
	public void  setArtist(String s, int st)
	{
		artist 		= s;
		artistSearch= s.toLowerCase();
		artistState	= st;
	}
	public void  setGenre(String s, int st)
	{
		genre = s;
		genreSearch = s.toLowerCase();
		genreState	= st;
	}
	public void  setAlbum(String s, int st)
	{
		album 		= s;
		albumSearch = s.toLowerCase();
		albumState	= st;
	}
	
	public void setTitle(String s)  		{ setTitle(s, kContains); 		}
	/**
	 * Unlike the field setters, this keeps the case of s and takes no mode; an empty string is
	 * stored as null, so isClear sees no path search.
	 */
	public void setFilePath(String s)  		{ filePathSearch = s;
	if ("".equals(filePathSearch))
		filePathSearch = null;
	}
	public void setFileName(String s)  		{ setFileName(s, kContains); 	}
	public void setArtist(String s)			{ setArtist(s, kContains); 		}
	public void setGenre(String s)			{ setGenre(s, kContains); 		} 
	public void setAlbum(String s)			{ setAlbum(s, kContains); 		}
	
	/**
	 * Exact variants: the lowercased term must equal the whole lowercased field, so "rock" matches
	 * genre "Rock" but not "Rock Pop".
	 */
	public void matchTitle(String s)		{ setTitle(s, kMatches); 		}
	public void matchArtist(String s)		{ setArtist(s, kMatches); 		}
	public void matchGenre(String s)		{ setGenre(s, kMatches); 		} 
	public void matchAlbum(String s)		{ setAlbum(s, kMatches); 		}
	
	public void clear()
	{
		setDefault();
	}
	
	/**
	 * When non-null, find returns membership in this set in place of every field test; only the
	 * persistent-ID check runs before it.
	 */
	HashSet<Track>	matchOnlyList = null;
	public void setMatchOnly(Collection<Track> l)
	{
		// clear() runs first, so a match-only search drops all field terms; an empty collection
		// leaves the set null and the filter clear.
		clear();
		if (l.size() > 0)
		{
			matchOnlyList = new HashSet<Track>();
			matchOnlyList.addAll(l);
		}
	}
	public void setMatchOnly(Track[] t) {
		
		setMatchOnly(TrackUtil.toCollection(t));
	}

	@Override
	public
	boolean nullFilter()
	{
		return isClear();
	}

	public
	boolean isClear()
	{
		// Clear means no match-only set, no path prefix, and either every mode off or every term
		// empty; after setDefault the modes are kContains but all terms are empty, so this returns
		// true.
		if (matchOnlyList != null)
			return false;
		if (filePathSearch != null)
			return false;
		
		boolean	b = (genreState == kDontSearch) && (albumState == kDontSearch) && (artistState == kDontSearch) 
						&& (titleState == kDontSearch) && (filenameState == kDontSearch);
		if (b)
			return true;
		
		b =  title.equals("") && genre.equals("") && artist.equals("") && album.equals("") && filename.equals("");
		return b;
	}
	
	public 
	void setDefault()
	{
		setAlbum("");
		setArtist("");
		setGenre("");
		setTitle("");
		setFileName("");
		
		genreState		= kContains;
		albumState 		= kContains;
		artistState 	= kContains;
		titleState 		= kContains;
		filenameState 	= kDontSearch;
		filePathSearch 	= null;
		matchOnlyList 	= null;
		searchActive 	= false;
		setSelected(false);
		
	}

	
	
	/**
	 * Call after the setters and before matching. Only the five text terms count toward activity,
	 * not the path or the match-only set. Typing a first artist letter turns b from false to true,
	 * which fires selectFilterChanged once.
	 */
	public 
	void prepare()
	{
		boolean b = false;
		if (artist.length() == 0)
			artistState 	= kDontSearch;
		else
			b = true;
		
		if (album.length() == 0)
			albumState 		= kDontSearch;
		else
			b = true;
		
		if (genre.length() == 0)
			genreState 		= kDontSearch;
		else
			b = true;
		
		if (title.length() == 0)
			titleState		= kDontSearch;
		else
			b = true;
		
		if (filename.length() == 0)
			filenameState	= kDontSearch;
		else
			b = true;
		
		if (b != searchActive)
		{
			TrackFilterManager.getInstance().selectFilterChanged(this,  b);
			searchActive = b;
		}
	}
	
	/**
	 * s1 is the term and s2 the track text; an empty term never matches. A kStartsWith prefix test
	 * passes when indexOf is 0, so "/music" against "/music/a.mp3" matches.
	 */
	private boolean find(int state, String s1, String s2)
	{
		if (state == kDontSearch)
			return false;
		if (s1.length() == 0)
			return false;

		if (state == kContains)
		{
			if (s2.indexOf(s1) != -1)
				return true;
			
			return false;
		}
		if (state == kStartsWith)
		{
			if (s2.indexOf(s1) == 0)
				return true;
			
			return false;
		}
		if (state == kMatches)
		{
			return s2.equals(s1);
			
		}
		// Any other mode value falls through to no match.
		return false;
	}
	
	public
	boolean find(Track t)
	{
		// This runs before the match-only check, so a 16-character title can hit a track by
		// persistent ID even outside that set.
		if (searchPID)
		{
			String pid = t.getPersistentID();
			if (titleSearch.equalsIgnoreCase(pid))
				return true;
			
		}
		if (matchOnlyList != null)
			return matchOnlyList.contains(t);
		
		boolean found = false;
		
		// The fields are ORed in the order genre, artist, title, album, filename, then path; if
		// none hits, found is still false. Genre, artist and album use the items' stored lowercase
		// names, while title and filename are lowercased on each call.
		if (genreState != kDontSearch) 		
			if (find(genreState, genreSearch, 	t.genreItem.lowercaseName))
				return true;
		if (artistState != kDontSearch)
			if (find(artistState, artistSearch, t.artistItem.lowercaseName))
				return true;
		if (titleState != kDontSearch) 
			if (find(titleState, titleSearch, t.getTitle().toLowerCase()))
				return true;
		if (albumState != kDontSearch)
			if (find(albumState, albumSearch, t.albumItem.lowercaseName))
				return true;
		if (filenameState != kDontSearch)
			if (find(filenameState, filenameSearch, t.getFileName().toLowerCase()))
				return true;
		
		if (filePathSearch != null)
			if (find(kStartsWith, filePathSearch, t.getFilePath()))
				return true;

		return found;
	}
	
	@Override
	public
	boolean trackMatches(Track t)
	{
		return find(t);
	}

	@Override
	public
	String getFilterImage()
	{
		return "";
	}

	@Override
	public
	String toString()
	{
		// Adds only non-empty terms, in their original case, and only when not clear, for example
		// "Search artist=Abba".
		String out = super.toString();
		if (!isClear())
		{
			if (artist.length() != 0)
				out = out + " artist=" + artist;
			if (album.length() != 0)
				out = out + " album=" + album;
			if (genre.length() != 0)
				out = out + " genre=" + genre;
			if (title.length() != 0)
				out = out + " title=" + title;
			if (filename.length() != 0)
				out = out + " filename=" + filename;
		}
		return out;
	}

	@Override
	public
	FilterGroup getGroup()
	{
		// With no group, isProblem and isDuplicate both return false for this filter.
		return null;
	}
}
