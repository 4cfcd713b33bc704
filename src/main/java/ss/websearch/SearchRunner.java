/*
 * Runs one web search for a track. Plain searches open the built link in the browser; store and
 * lyrics searches run as a progress task that first fetches and parses a service reply.
 * doWebSearch builds the query through WebSearchManager, picks a runner type from host text in
 * that query, and hands the runner to the track's source; run then dispatches on that type. The
 * iTunes path tries a fixed sequence of search URLs and stops at the first that yields a page to
 * open. Failures are printed, not rethrown out of run.
 */
package ss.websearch;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONML;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mortbay.util.UrlEncoded;

import ss.gui.progress.ProgressTaskThread;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.log.DebugLog;
import ss.util.shop.BrowserShop;
import ss.util.shop.FileShop;

public class SearchRunner extends ProgressTaskThread {
    
    final Track track;
    final String query;
    /**
     * Holds one of the four k constants below; run dispatches on it and reports any other value as
     * a bad runner type.
     */
    final int runnerType;
    
    /**
     * kSimpleSearch only opens the query link; the other three types fetch and parse a service
     * reply first.
     */
    static final int kSimpleSearch = 0;
    static final int kITunesStore = 1;
    static final int kLyricsFly = 2;
    static final int kLyricsWikia = 3;

    /**
     * track must not be null, because its medium title names the progress task before any field is
     * set.
     */
    public SearchRunner( Track track, String query, int typ ) {
        super( "Searching " + track.mediumTitle() );
        this.track = track;
        this.query = query;
        runnerType = typ;
    }

    boolean wasCanceled = false;

    /**
     * Does nothing when no track is selected; otherwise only the first selected track is searched.
     * Host fragments are checked in the order store, LyricsFly, lyrics wiki, so a query that
     * contains two of them takes the earlier type.
     */
    public static void doWebSearch( Shell shell, Search s ) throws Exception {
        
        Track[] tracks = SelectedTracks.getSelectedTracks();
        if ( tracks.length > 0 ) {
            
            String query = WebSearchManager.instance.getWebQuery( s, tracks[ 0 ] );
            int runnerType = SearchRunner.kSimpleSearch;
            if ( query.indexOf( "itunes.apple.com" ) != -1 ) {
                runnerType = SearchRunner.kITunesStore;
            } else if ( query.indexOf( "lyricsfly" ) != -1 ) {
                runnerType = SearchRunner.kLyricsFly;
            } else if ( query.indexOf( "lyrics.wikia.com" ) != -1 ) {
                runnerType = SearchRunner.kLyricsWikia;
            }
            // Only service searches are handed to the track's source as a progress task. A plain
            // search opens the link directly and creates no runner.
            if ( runnerType != SearchRunner.kSimpleSearch ) {
                SearchRunner runner = new SearchRunner( tracks[0], query, runnerType );
                Source.getSource( tracks[0] ).doProgressTask( shell, runner );
            } else {
                int test3 = query.indexOf( "lyricsfly" );
                BrowserShop.openLink( query );
            }
        }
    }

    /**
     * Set to this runner's query when a service search starts. queryITunes checks that it still
     * matches before it fetches the affiliate page. It is volatile so that a write from one thread
     * is seen by another.
     */
    volatile String lastQuery = "";
    
    /**
     * Turns each space into '+' and each other character that is not an ASCII letter or digit into
     * '%'. The loop scans the original string but replaces inside the output, and each replace
     * changes every occurrence of that character at once. Example: "Rock & Roll" becomes
     * "Rock+&+Roll" after the first step, then "Rock+%+Roll".
     */
    private String replaceNonPrintable( String in ) {
        String out = in;
        
        out = in.replace( ' ', '+' );
        for( int x=0; x<in.length(); x++) {
            char c = in.charAt( x );
            if ( c != ' ' && !(c>='0'&&c<='9') && !(c>='a'&&c<='z') && !(c>='A'&&c<='Z') ) {
                out = out.replace( c, '%' );
            }
        }
        
        return out;
    }

    /**
     * Fills the API template with the key and the cleaned artist and title, fetches the XML reply,
     * and converts it with JSONML. In that form each element is an array of tag name, an optional
     * attribute object, then its children. A view link is logged when a child carries both id and
     * cs values. The browser then opens the artist search page whatever the reply held. Any
     * failure, network errors included, is printed and ends the search.
     */
    public void doLyricsFlySearch() {
        lastQuery = query;
        try {
         
            String ar = track.getArtist();
            String title = track.getTitle();
            
            ar = replaceNonPrintable( ar );
            title = replaceNonPrintable( title );
            
            String q = query;
            
            q = WebSearchManager.replace( q, "%LFAPIKEY%", "LYRICSFLY_API_KEY", true );

            q = WebSearchManager.replace( q, "%ARTIST%", ar, true );

            q = WebSearchManager.replace( q, "%TITLE%", title, true );
            
            println( q );
            
            setTask( "Search: " + WebSearchManager.searchAndReplace( "%ARTISTORTITLE%", track, false ), "Accessing LyricsFly.com" );
            
            String s = FileShop.getContent( new URL( q ) );

            JSONArray array = JSONML.toJSONArray( s );
            
            println( "arrayLen = " + array.length() );
            
            // Replies of two entries or fewer are not scanned.
            if ( array.length() > 2 ) {
                
                String ar0 = array.getString( 0 );
                
                for ( int x = 1; x < array.length(); x++ ) {
                    
                    Object o = array.get( x );

                    // Reset for each child, so an id and a cs are only paired when they come from
                    // the same child element.
                    String firstID = "";
                    String firstCS = "";
                    
                    if ( o instanceof JSONArray ) {

                        JSONArray a = (JSONArray) o;

                        if ( a.length() > 0 ) {

                            for ( int i = 0; i < a.length(); i++ ) {

                                Object t = a.get( i );

                                if ( t instanceof JSONArray ) {
                                    JSONArray elem = (JSONArray) t;
                                    // Index 0 of a sub-element array is its tag name, and index 1
                                    // is taken as its text.
                                    if ( elem.getString(0).equals( "id" ) ) {
                                        firstID = elem.getString(1);
                                    }
                                    if ( elem.getString(0).equals( "cs" ) ) {
                                        firstCS = elem.getString(1);
                                    }
                                }

                            }
                        }
                    }
                    
                    if ( firstID.length() > 0 && firstCS.length() > 0 ) {
                        
                        String url = "http://lyricsfly.com/search/view.php?"+firstCS+"&view="+firstID;
                        
                        String viewurl = url + ("&artist=" + URLEncoder.encode( ar ) + "&title=" + URLEncoder.encode( title )+"&hl=%20&opt=main");
                        println( track.mediumTitle() + "--> " + viewurl );
                    }
                }
                
            }

            // Opens whether or not the scan found anything. The artist here is the raw track value
            // encoded with URLEncoder, not the cleaned one.
            BrowserShop.openLink( "http://lyricsfly.com/search/search.php?ar=" + URLEncoder.encode( track.getArtist() ) );
                        
                        
        } catch ( Throwable t ) {
              
            t.printStackTrace();
              
        }
    }

    /**
     * Fills artist and title into the template, fetches the XML reply and converts it with
     * JSONML.toJSONObject, where each element is an object with tagName and childNodes. Children
     * are read in order. A lyrics element whose text is "Not found" stops the scan. The first url
     * element that has text also stops it, and its text is opened only if it is an http or https
     * link. So a link opens only when it comes before any not-found marker.
     */
    public void doLyricsWikia() {
        lastQuery = query;
        try {
         
            String ar = track.getArtist();
            String title = track.getTitle();
            
            ar = replaceNonPrintable( ar );
            title = replaceNonPrintable( title );
            
            String q = query;
            
            q = WebSearchManager.replace( q, "%ARTIST%", ar, true );

            q = WebSearchManager.replace( q, "%TITLE%", title, true );
            
            println( q );
            
            setTask( "Search: " + WebSearchManager.searchAndReplace( "%ARTISTORTITLE%", track, false ), "Accessing lyrics.wikia.com" );
            
            String s = FileShop.getContent( new URL( q ) );

            println( s );

            // Catches parse errors here, including a ClassCastException when a child node is plain
            // text instead of an element. Such errors end the scan without reaching the outer
            // handler.
            try {
                JSONObject obj = JSONML.toJSONObject( s );
                JSONArray children = obj.getJSONArray( "childNodes" );
                for ( int x = 0; x < children.length(); x++ ) {
                    JSONObject t = (JSONObject) children.get( x );
                    if ( "lyrics".equals( t.get( "tagName" ) ) ) {
                        JSONArray a = (JSONArray) t.get( "childNodes" );
                        if ( a.length() > 0 ) {
                            String lyrics = a.getString( 0 );
                            println( lyrics );
                            if ( "Not found".equals( lyrics ) )
                                break;
                        }
                    }
                    if ( "url".equals( t.get( "tagName" ) ) ) {
                        JSONArray a = (JSONArray) t.get( "childNodes" );
                        if ( a.length() > 0 ) {
                            String u = a.getString( 0 );
                            if ( isWebLink( u ) ) {
                                BrowserShop.openLink( u );
                            }
                            break;
                        }
                    }
                }
            } catch ( Throwable t ) {
                t.printStackTrace();
            }
                        
                        
        } catch ( Throwable t ) {
              
            t.printStackTrace();
              
        }
    }

    /**
     * Returns true only for http or https URLs; null, or text that java.net.URL cannot parse,
     * gives false. Links taken from service replies pass this check before they are opened.
     */
    private static boolean isWebLink( String link ) {
        if ( link == null )
            return false;
        try {
            String protocol = new URL( link ).getProtocol();
            return "http".equalsIgnoreCase( protocol ) || "https".equalsIgnoreCase( protocol );
        } catch ( MalformedURLException e ) {
            return false;
        }
    }

    /**
     * Always writes to the debug log, and also to standard error when the development flag is set.
     */
    private static void println( Object s ) {
        DebugLog.println( s );
        if ( SuperSyncConstants.supersync_dev_only ) {
            System.err.println( s );
        }
    }
    
    /**
     * Expands the template with the track fields and fetches the JSON reply. Errors in that first
     * fetch or parse propagate to the caller. Returns false when resultCount is missing or zero,
     * or when no result gives a usable link, so doITunesSearch moves on to its next template.
     * Otherwise it picks one link and returns true after trying to open it, even when that attempt
     * throws.
     */
    private boolean queryITunes( Track track, String iTunes ) throws Exception {
        
        iTunes = WebSearchManager.searchAndReplace( iTunes, track, true );
        
        String pos = null;
        String exact = null;
        String any = null;
        
        setTask( "Search: " + track.mediumTitle(), "Accessing iTunes Database" );
        
        String s = FileShop.getContent( new URL( iTunes ) );

        JSONTokener tok = new JSONTokener( s );
        JSONObject v = (JSONObject)tok.nextValue();

        if ( !v.has( "resultCount" ) ) {

            // probably an error message...
            println( s );
            
            return false;
        }

        int r = v.getInt( "resultCount" );

        println( "iTunes Search: " + iTunes + " results: " + r );
        
        if ( r == 0 ) {
            return false;
        }
        
        JSONArray ar = v.getJSONArray( "results" );
        // Each result gives at most one link: the first present of artist view, artist link,
        // collection view and track view URLs. That link is dropped unless it is http or https.
        for ( int x = 0; x < ar.length(); x++ ) {
            
            JSONObject obj = ar.getJSONObject( x );
            
            println( obj );            

            String url = null;
            if ( obj.has( "artistViewUrl" ) ) {
                url = obj.getString( "artistViewUrl" );
            }
            if ( url == null ) {
                if ( obj.has( "artistLinkUrl" ) ) {
                    url = obj.getString( "artistLinkUrl" );
                }
            }
            if ( url == null ) {
                if ( obj.has( "collectionViewUrl" ) ) {
                    url = obj.getString( "collectionViewUrl" );
                }
            }
            if ( url == null ) {
                if ( obj.has( "trackViewUrl" ) ) {
                    url = obj.getString( "trackViewUrl" );
                }
            }

            if ( url != null && !isWebLink( url ) ) {
                url = null;
            }

            if ( url == null ) {
                println( "No URL for object:" + obj.toString() );
            }

            // any keeps the first usable link, exact the first whose artist name equals the
            // track's artist, and pos the first whose artist is only similar. The result that
            // fills exact is not also used for pos.
            if ( url != null ) {
                if ( any == null )
                    any = url;
                if ( obj.has( "artistName" ) ) {
                    String an = obj.getString( "artistName" );
                    if ( exact == null && track.getArtist().equals( an ) ) {
                        exact = url;
                    } else if ( pos == null && track.artistItem.similar( an ) ) {
                        pos = url;
                    }
                }
            }
        }

        // Preference is exact, then pos, then any. Example: results by an unrelated artist, a
        // similar artist and the exact artist, in that order, set any to the first, pos to the
        // second and exact to the third, so the third link opens.
        String url = any;
        // The follow-redirects setting is JVM-wide in HttpURLConnection. It is saved here, turned
        // off before the affiliate fetch, and restored in the finally block.
        final boolean followRedirects = HttpURLConnection.getFollowRedirects();
        
        if ( pos != null )
            url = pos;
        if ( exact != null )
            url = exact;
        if ( url == null )
            return false;
        
        try {
                        
            // Affiliate with itunes via LinkShare

            println( url );

            // double encoded manually
            String affiliate = "http://click.linksynergy.com/fs-bin/stat?id=AFFILIATE_ID&offerid=146261&type=3&subid=0&tmpid=1826&RD_PARM1=" + UrlEncoded.encodeString( url )
                    + "%2526partnerId%253D30";

            println( affiliate );

            
            // Fetch the redirect page from LinkShare
            
            HttpURLConnection.setFollowRedirects( false );
            
            // Returns without opening anything if lastQuery no longer equals this runner's query;
            // the finally block still restores the redirect setting.
            if ( !query.equals( lastQuery ))
                return false;

            URL u = new URL( affiliate );
            s = FileShop.getContent( u );
            int ch = s.indexOf( "<a href=\"" );
            println( s );

            if ( ch != -1 ) {
                int end = s.indexOf( '"', ch + 10 );                
                s = s.substring( ch+9, end );
                                
                if ( isWebLink( s ) ) {
                    if ( s.startsWith( "http://" ) ) {
                        s = "itms" + s.substring( 4 );
                    }
                    
                    println( s );

                    BrowserShop.openLink( s );
                    
                    return true;
                }
            }

            
            // fall back to opening the store URL directly
            
            if ( url.startsWith( "http://" ) ) {
                url = "itms" + url.substring( 4 );
            }
            
            url += "&partnerId=30" + "&siteID=SITE_ID";

            BrowserShop.openLink( url );

            return true;
            
        } catch (Throwable th) {
            // A failure after a link was chosen is printed, and the method still returns true, so
            // no further template is tried.
            th.printStackTrace();
        } finally {
            HttpURLConnection.setFollowRedirects( followRedirects );
        }
        return true;
    }

    /**
     * Tries search templates in a fixed order and stops at the first one queryITunes reports as
     * handled. Podcasts first try album, title with artist, artist alone, and title, each with
     * kind=podcast. Every track then tries an artist entity search, plain artist, artist with
     * title, and finally title. Templates that need an artist or album are skipped when the track
     * lacks one.
     */
    public void doITunesSearch() throws Exception {
            
        // Preserve this query
        lastQuery = query;
        
            // queryITunes expands and URL-encodes the placeholders appended after term=.
            String iTunes = "http://itunes.apple.com/search?limit=10&term=";

            if ( track.isPodcast() ) {

                // try podcasts by album:
                if ( track.hasAlbum() ) {
                    if ( queryITunes( track, iTunes + "%ALBUM%&kind=podcast" ) ) {
                        return;
                    }
                }
                
                // try podcasts by title artist:
                if ( track.hasArtist() ) {
                    if ( queryITunes( track, iTunes + "%TITLE%%20%ARTIST%&kind=podcast" ) ) {
                        return;
                    }
                    
                    // try podcasts by artist:
                    if ( queryITunes( track, iTunes + "%ARTIST%&kind=podcast" ) ) {
                        return;
                    }

                }
                
                // try podcasts by title
                if ( queryITunes( track, iTunes + "%TITLE%&kind=podcast" ) ) {
                    return;
                }
                
            }
        
            // try by artist
            if ( track.hasArtist() ) {

                if ( queryITunes( track, iTunes + "%ARTIST%&entity=allArtist&attribute=allArtistTerm" ) ) {
                    return;
                }

                if ( queryITunes( track, iTunes + "%ARTIST%" ) ) {
                    return;
                }

                if ( queryITunes( track, iTunes + "%ARTIST%%20%TITLE%" ) ) {
                    return;
                }
            }

          // try by title
          if ( queryITunes( track, iTunes + "%TITLE%" ) ) {
              return;
          }

    }

    @Override
    public void userCanceled() {
        super.userCanceled();
        clearAsync();
        wasCanceled = true;
    }
    
    /**
     * Dispatches on runnerType. Exceptions, including those thrown by doITunesSearch, are caught
     * and printed here, so none escape run.
     */
    @Override
    public void run() {
        try {
            switch ( runnerType ) {
            case kSimpleSearch:
                BrowserShop.openLink( query );
                break;
            case kITunesStore:
                doITunesSearch();
                break;
            case kLyricsFly:
                doLyricsFlySearch();
                break;
            case kLyricsWikia:
                doLyricsWikia();
                break;
            default:
                DebugLog.report( "Bad runner type:" + runnerType );
            }
        } catch ( Throwable e ) {
            e.printStackTrace();
        }
    }

}
