/*
 * Keeps the ordered list of named web searches with a lookup by name, and expands a search's URL
 * template with a track's fields. The single instance is created when the class loads, and its
 * constructor runs init. init falls back to the built-in defaults when load reports nothing
 * loaded, which the load shown here always does. SearchRunner uses getWebQuery and the static
 * replace and searchAndReplace helpers to build its request URLs.
 */
package ss.websearch;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import ss.supersync.Globals;
import ss.tracks.Track;
import ss.util.NuUtils;

public class WebSearchManager {

    static final boolean kAllowSave = false;

    public static WebSearchManager getInstance() {
        return instance;
    }

    private final static String lineSeparator = System.getProperty( "line.separator" );

    static final int kVersion = 1;

    protected WebSearchManager() {
        init();
    }

    File prefFile = new File( Globals.getEtcDir(), "websearch" + kVersion + ".txt" );

    String iTunes = "iTunes=http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?term=%ARTISTORTITLE%&limit=10";
    String amazon = "Amazon=http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Ddigital-music&tag=AMAZON_TAG&field-keywords=%ARTISTORTITLE%&x=0&y=0";
    String googleMusic = "Google Music=http://www.google.com/search?hl=en&q=%QUERY%&btnG=Search+for+Music";
    String youtube = "YouTube=http://www.youtube.com/results?search_query=%QUERY%&aq=f";
    String lyricsFly = "LyricsFly=http://api.lyricsfly.com/api/api.php?i=%LFAPIKEY%&a=%ARTIST%&t=%TITLE%";
    String lyricsWikia = "Lyric Wiki=http://lyrics.wikia.com/api.php?artist=%ARTIST%&song=%TITLE%&fmt=xml";
            
    String musicBrains = "MusicBrains=http://musicbrainz.org/search/textsearch.html?query=%22%TITLE%%22+AND+artist:%22%ARTIST%%22&type=track&adv=on";
    String lastFM = "last.fm=http://www.last.fm/search?q=%ARTIST%+%TITLE%&from=ac";
    String pandora = "Pandora=http://www.pandora.com/music/artist/%ARTISTORTITLE%";
    String wiki = "Wikipedia=http://en.wikipedia.org/w/index.php?title=Special%3ASearch&search=%QUERY%";
    String rhapsody = "Rhapsody=http://www.rhapsody.com/search?query=%ARTIST%";

    /**
     * This order sets each default's zIndex and so its function key: the first entry is F1 and the
     * tenth is F10.
     */
    String[] defaultSearches = new String[] { iTunes, amazon, googleMusic, lyricsWikia, youtube, wiki, lastFM, pandora, rhapsody, musicBrains };

    /**
     * Built during class initialization. Instance field initializers run before the constructor
     * body, so defaultSearches is set by the time init reads it.
     */
    public static WebSearchManager instance = new WebSearchManager();

    public final static int maxSearches = 12;

    ArrayList<Search>  list = new ArrayList<Search>();
    HashMap<String, Search> map = new HashMap<String, Search>();
    
    
    /**
     * A search whose name already exists replaces the old one: the old entry leaves the list, the
     * new one is appended at the end, and map points the name at it. zIndex is the list position
     * after appending, so adding the ten defaults to an empty list gives 0 through 9. A null
     * argument is returned and nothing is stored.
     */
    public Search add( Search s ) {
        if (s!=null) {
            try {
                Search exist = map.get( s.name );
                if ( exist != null ) {
                    map.remove( exist );
                    list.remove( exist );
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            map.put( s.name, s );
            list.add( s );
            s.zIndex = list.indexOf( s );
        }
        return s;
    }
    
    public final ArrayList<Search> getList() {
        return list;
    }
    
    /**
     * A load failure is printed and treated as nothing loaded. The defaults are then added in
     * array order and saved; a save error is only printed.
     */
    public void init() {
        boolean loaded = false;
        try {
            loaded = load();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if ( !loaded ) {

            for ( int x = 0; x < defaultSearches.length; x++ ) {
                add( new Search( defaultSearches[ x ] ) );
            }
            
            try {
                save();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    private void save( ) throws IOException {
    }
    
    /**
     * 
     * @return whether the file was loaded
     * @throws Exception
     */
    private boolean load( ) throws Exception {
        return false;
    }

    /**
     * Returns null when zIndex is at or past the end of the list.
     */
    public Search get(int zIndex) {
        if (zIndex < list.size())
            return list.get(zIndex);
        return null;
    }
    
    
    /**
     * With urlEncode, the replacement is encoded by URLEncoder.encode, which turns spaces into
     * '+', and every '+' already in the template becomes %20 before substitution. Example:
     * template a+%ARTIST% with artist "Big Band" gives a%20Big+Band.
     */
    static String replace( String in, String match, String replace, boolean urlEncode ) {
        
        if ( urlEncode ) {
            replace = URLEncoder.encode(replace);
            in = NuUtils.searchAndReplace( in, "+", "%20" );
        }
        
        in = NuUtils.searchAndReplace( in, match, replace );
        
        return in;
    }
    
    
    /**
     * %QUERY% becomes the title plus " by " and the artist, or plus " on " and the album when
     * there is no artist, or the title alone. %ARTISTORTITLE% takes the artist when there is one,
     * else the title. Example: title Song and artist Band give "Song by Band", which encodes to
     * Song+by+Band.
     */
    static String searchAndReplace( String out, Track t, boolean urlEncode ) {
        String query = t.getTitle();
        if ( t.hasArtist()  ) {
            query += " by " + t.getArtist();
        } else if ( t.hasAlbum() ) {
            query += " on " + t.getAlbum();
        }

        out = replace( out, "%QUERY%", query, urlEncode );

        out = replace( out, "%ARTIST%", t.getArtist(), urlEncode );
        out = replace( out, "%ALBUM%", t.getAlbum(), urlEncode );
        out = replace( out, "%TITLE%", t.getTitle(), urlEncode );
        
        if ( t.hasArtist() ) {
            out = replace( out, "%ARTISTORTITLE%", t.getArtist(), urlEncode );
        } else {
            out = replace( out, "%ARTISTORTITLE%", t.getTitle(), urlEncode );
        }
        return out;
    }
    
    
    
    public String getWebQuery(Search s, Track t) {
        String out = searchAndReplace(s.query, t, true);
        return out;
    }

    /**
     * Lists every search as name=query followed by sep, in list order.
     */
    public String inspect( String sep ) {
        String out = "";
        for ( int x=0; x<list.size(); x++ ) {
            out += list.get( x ).toString() + sep;
        }
        return out;
    }

    
}
