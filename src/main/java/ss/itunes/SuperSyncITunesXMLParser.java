/*
 * Reads an iTunes XML library file as a raw character stream, cutting it at '<' and '>' into tag
 * text and the text that comes before each tag, with no general XML parser. readLibrary sends
 * opening tags to takeTag, which counts dict and array nesting and emits booleans. It sends
 * closing tags to takeData, which converts the element text to a typed value and passes it, with
 * the most recent key, to takeKey. takeKey routes each value by dict depth into library info, a
 * playlist map or a track map, and takeDictEnd hands each finished track or playlist to the
 * listener and clears those shared buffers. The depth counters and the inTracks/inPlaylists flags
 * are instance state updated in file order, and readLibrary(true) stops as soon as the music
 * folder path is known.
 */
package ss.itunes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import ss.util.EventTimer;
import ss.util.NuUtils;
import ss.util.log.DebugLog;

/**
 * Streaming parser for the iTunes XML library file.
 * <P>
 * Implements a listener framework that provides callbacks for library info,
 * for each track as it is read from the file, and for each playlist.
 */
public class SuperSyncITunesXMLParser extends ITunesXMLReadable {
    /**
     * When true, debug() prints and playlist parsing dumps extra diagnostics; it is static, so it
     * affects every instance.
     */
    protected static boolean maxDebug = false;
    // extra debug output
    boolean moreDebug = false;
    int debugCount = 0;

    
    /**
     * Library file read by readLibrary; the constructor substitutes
     * ITunesUtil.getDefaultXMLFile(true) when given null.
     */
    File itunesXML;
    static final String lf = "\n";
    /**
     * Local path built from the root "Music Folder" entry; it is null until that entry is read,
     * and its being set is what ends a quick parse.
     */
    String musicLibraryPath;
    /**
     * Set by readLibrary from its argument; when true, the read loop stops once musicLibraryPath
     * is set and the unbalanced-dict check is skipped.
     */
    protected boolean quickParse = false;
    int tracksRead = 0;
    int playlists = 0;
    /**
     * Counts tags read, one per '<...>' pair, not text lines.
     */
    int lines = 0;

    /**
     * Persistent ID of the local iTunes library.
     */
    private String libraryPersistentID = "";

    /**
     * true while inside the Tracks section of the XML file
     */
    boolean inTracks = false;
    /**
     * True from the "Playlists" key until the closing tag that brings arrayLevel back to 0.
     */
    boolean inPlaylists = false;

    /**
     * map of the current track information
     */
    HashMap<String, Object> trackMap = new HashMap<>();

    /**
     * Holds the level-2 entries of the playlist dict being read; it is handed to the listener and
     * then cleared, so a listener that keeps it must copy it.
     */
    HashMap<String, Object> plMap = new HashMap<>();

    /**
     * list of Track ID values for playlist
     */
    ArrayList<Integer> playListItems = new ArrayList<>();

    /** track array depth (ie playlists) */
    int arrayLevel = 0;

    /* Diagnostic attributes for last parser usage */

    /** Number of lines read in last parser run */
    public static int lastLines = 0;
    /**
     * Exception from the most recent failed readLibrary; it is static and not reset on success.
     */
    public static Throwable lastError = null;

    public int tracksRead() {
        return tracksRead;
    }

    public int playListsRead() {
        return this.playlists;
    }

    /**
     * A null listener is replaced by an ITunesXMLListenerBase, so the listener calls below always
     * have a target.
     */
    public SuperSyncITunesXMLParser(File xmlFile, ITunesXMLListener l) {
        super(((l == null) ? (ITunesXMLListener) new ITunesXMLListenerBase() : l));
        if (xmlFile == null) {
            xmlFile = ITunesUtil.getDefaultXMLFile(true);
        }
        this.itunesXML = xmlFile;
    }

    /**
     * The 'Z' is matched as a literal character, so the zone comes from the GMT time zone set in
     * the static block below.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");

    String lastKey;
    /**
     * Value converted from the latest closing tag; it stays null for structural tags, which keeps
     * takeKey from being called for them.
     */
    Object lastValue;

    /**
     * Returns the cached path when an earlier read set it; otherwise runs a quick parse, which
     * yields null if the file has no root "Music Folder" entry.
     */
    public String parseMusicLib() throws Exception {
        if (this.musicLibraryPath != null) {
            return this.musicLibraryPath;
        }
        readLibrary(true);
        return this.musicLibraryPath;
    }

    public static String parserStats() {
        StringBuilder bdr = new StringBuilder();

        return bdr.toString();
    }

    /**
     * Decodes %XX escapes and two-digit &#NN; references into bytes, then reads those bytes as
     * UTF-8, so "a%20b" gives "a b" and "%C3%A9" gives "é".
     */
    public static String unescapeURL(String s) {
        if (s == null) {
            return null;
        }
        // Each input character produces at most two bytes, so four bytes per character is ample.
        byte[] data = new byte[s.length() * 4];
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Needs two characters after '%'; a '%' whose hex is invalid is kept as it is.
            if ((ch == '%') && (i < (s.length() - 2))) {
                // uri escape code
                String num = s.substring(i + 1, i + 3);
                try {
                    ch = (char) Integer.parseInt(num, 16);
                    i += 2;
                } catch (NumberFormatException e) {
                }
            } else if ((ch == '&') && (i < (s.length() - 4)) && (s.charAt(i + 1) == '#') && (s.charAt(i + 4) == ';')) {
                // numeric character reference
                try {
                    // Only two decimal digits are read and the index always jumps to the ';', e.g.
                    // "&#38;" gives '&'; non-digits become '?'.
                    ch = (char) Integer.parseInt(s.substring(i + 2, i + 4), 10);
                } catch (NumberFormatException e) {
                    ch = '?';
                }
                i += 4;
            }
            // Zero characters, e.g. from "%00", are dropped.
            if (ch != 0) {
                // Characters above 255 are stored as their high byte followed by their low byte.
                if (ch > 255) {
                    byte b1 = (byte) (ch >> 8);
                    byte b2 = (byte) (ch & 255);
                    b1 = (byte) (b1 & 255);
                    data[length++] = b1;
                    data[length++] = b2;
                } else {
                    data[length++] = (byte) ch;
                }
            }
        }
        try {
            String result = new String(data, 0, length, "UTF-8");
            return result;
        } catch (Exception f) {
            f.printStackTrace();
            // Falls back to the platform default charset if UTF-8 decoding throws.
            return new String(data, 0, length);
        }

    }

    /**
     * Decodes named entities through XMLUtil.fromXML, then decimal references of any length, e.g.
     * "&#8217;" becomes U+2019.
     */
    public static String unescapeString(String s) {
        if (s == null) {
            return null;
        }
        s = XMLUtil.fromXML(s);
        int wh = s.indexOf('&');
        if (wh == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '&') {
                int pound = s.indexOf('#', i);
                // Only a '&' immediately followed by '#' starts a reference; other ampersands are
                // copied.
                if (pound == (i + 1)) {
                    int stem = s.indexOf(';', pound);
                    if (stem != -1) {
                        String num = s.substring(i + 2, stem);
                        try {
                            ch = (char) Integer.parseInt(num);
                            i = stem;
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }
            }
            // Zero characters are dropped.
            if (ch != 0) {
                b.append(ch);
            }
        }
        String result = b.toString();
        return result;
    }

    protected void status() throws InterruptedException {
    }

    /**
     * Called at the start of each readLibrary, so parseMusicLib and the quick-parse stop condition
     * only see a music path set by the current read.
     */
    public void clear() {
        this.dictLevel = 0;
        this.tracksRead = 0;
        this.musicLibraryPath = null;
    }

    public void readLibrary() throws Exception {
        this.readLibrary(false);
    }

    /**
     * @return true when only the library path was requested and the Music
     *         Folder has been read
     */
    public boolean takeKey(String key, Object value, int dictLevel) throws InterruptedException {
        // Routes one key/value pair by the depth of the dict holding it: 1 is the root dict, 2 a
        // playlist dict inside the Playlists array, 3 a track dict inside Tracks or an item dict
        // in a playlist's item array. takeData and takeTag ignore its return value; readLibrary
        // checks musicLibraryPath instead.
        if (key.equals("Music Folder")) {
           debug("Music Folder: " + dictLevel);
        }
        switch ((int) dictLevel) {
            // handle root level keys
            case 1:
                if (key.equals("Tracks")) {
                    inTracks = true;
                    inPlaylists = false;
                } else if (key.equals("Playlists")) {
                    inPlaylists = true;
                    inTracks = false;
                }
                // Root entries outside the Tracks and Playlists sections are library info.
                if (!inTracks && !inPlaylists) {
                    listener.takeLibraryInfo(key, value);
                    if (key.equals("Library Persistent ID")) {
                        setLibraryPersistentID(unescapeURL(value.toString()));
                    }
                    if (key.equals("Music Folder") && (value != null)) {
                        String filePath = unescapeURL(value.toString());    
                        try {
                            String fileLocal = "file://localhost";
                            String fileURL = "file://"; 
                            if (filePath.startsWith(fileLocal)) {
                                filePath = filePath.substring(fileLocal.length(), filePath.length());
                            } else if (filePath.startsWith(fileURL)) {
                                filePath = filePath.substring(fileURL.length(), filePath.length());
                            }                            
                            File test = new File(filePath);
                            // Uses the canonical path when the folder exists, otherwise the
                            // unresolved absolute path, so a path is still reported.
                            if (test.exists()) {
                                musicLibraryPath = test.getCanonicalPath();
                            } else {
                                musicLibraryPath = test.getAbsolutePath();
                                DebugLog.println("Read iTunes XML: Music Folder not found: " + value);
                            }
                            if (quickParse) {
                                return true;
                            }
                        } catch (Throwable e) {
                            // Failures are printed and the parse carries on without a music path.
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // handle playlist entries (level=2)
            case 2:
                // handle playlist data
                if (inPlaylists) {
                    if (maxDebug) {
                        if (plMap.containsKey(key)) {
                            System.err.println("Overwrite: " + key + " " + value);
                        }
                    }
                    // A repeated key overwrites the earlier value.
                    plMap.put(key, value);
                }
                break;

            case 3:
                if (this.inTracks) {
                    if (value != null) {
                        // Track fields collect here until the track dict closes.
                        trackMap.put(key, value);
                    }
                } else if (this.inPlaylists && key.equals("Track ID")) {
                    // The Integer cast holds for IDs within int range, which takeData's integer
                    // branch stores as Integer.
                    this.playListItems.add((Integer) value);
                }
                break;

        }
        return false;
    }

    public boolean takeDictEnd(int dictLevel) throws InterruptedException {
        // Fires when a track dict closes (depth 3 to 2); when the Tracks dict itself closes, the
        // map is already empty.
        if (inTracks && (trackMap.size() > 0)) {
            listener.takeTrack(trackMap);
            tracksRead++;
            trackMap.clear();
        }
        // Fires when a playlist dict closes back to the root depth.
        if (inPlaylists && (dictLevel == 1)) {
            playlists++;
            if (maxDebug) {
                if (playlists != debugCount) {
                    System.err.println("take playlist:" + playlists);
                }
                NuUtils.inspectMap(plMap);
            }

            // The listener gets the live map and list, which are cleared right after the call.
            listener.takePlaylist(plMap, playListItems);
            plMap.clear();
            playListItems.clear();
        }
        return false;
    }

    // appends characters to io until c is read; returns true at end of stream
    boolean readUntil(BufferedReader r, char c, StringBuffer io) throws Exception {
        // The stop character is consumed but not appended; text read before the end of the stream
        // stays in io.
        while (true) {
            int ch = r.read();
            if (ch == -1) {
                return true;
            }
            if (ch == c) {
                return false;
            }
            io.append((char) ch);
        }
    }

    /**
     * Current dict nesting depth; the root plist dict is 1.
     */
    int dictLevel = 0;
    /**
     * Text of the most recent key; it is cleared after each value, so it pairs with one value
     * only.
     */
    String curKey;
    static {
        // Sets the zone of the shared dateFormat once, before any parse.
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        dateFormat.setTimeZone(gmt);
    }

    /**
     * Handles opening tags: dict and array raise the depth counters, self-closing true/ and false/
     * tags deliver a Boolean for curKey directly, and when keyTypes is set any other tag is
     * recorded against the current key.
     */
    public void takeTag(String s) throws InterruptedException {
        if ("key".equals(s)) {
            lastKey = s;
        } else if (s.equals("dict")) {
            this.dictLevel++;
        } else if (s.equals("array")) {
            this.arrayLevel++;
        } else if ("Folder".equals(s)) {
            // ignored
        } else if ("true/".equals(s)) {
            // handle booleans explicitly
            takeKey(curKey, Boolean.TRUE, dictLevel);
        } else if ("false/".equals(s)) {
            // handle booleans explicitly
            takeKey(curKey, Boolean.FALSE, dictLevel);
        } else if (keyTypes != null) {
            // debugger...
            keyTypes.put(s, curKey);
        }
    }

    /**
     * Handles closing tags, where d is the element text that came before the tag. Any failure
     * except interruption is printed and swallowed, so one bad value does not stop the read.
     */
    public void takeData(String k, String d) throws InterruptedException {

        lastValue = null;
        String typ = null;
        try {
            if (moreDebug) {
                System.err.println(
                        "data:" + k + "=" + d + " inPl:" + inPlaylists + " tracks:" + inTracks);
            }
            if ("/key".equals(k)) {
                // toggle flags so we can track the MAPs

                this.curKey = d;
                // The section flags flip as soon as the key is read, before its dict or array
                // opens.
                if ("Tracks".equals(d)) {
                    inTracks = true;
                    inPlaylists = false;
                } else if ("Playlists".equals(d)) {
                    inPlaylists = true;
                    inTracks = false;
                }
            } else if ("/integer".equals(k)) {
                typ = k;
                long l = Long.parseLong(d);
                // The range is exclusive at both ends, e.g. 2147483647 becomes a Long while
                // 2147483646 stays an Integer.
                if ((l > Integer.MIN_VALUE) && (l < Integer.MAX_VALUE)) {
                    this.lastValue = new Integer((int) l);
                } else {
                    this.lastValue = new Long(l);
                }
            } else if ("/string".equals(k)) {
                typ = k;
                d = unescapeString(d);
                this.lastValue = d;
            } else if ("/date".equals(k)) {
                typ = k;
                // An unparsable date yields null, so that key is skipped.
                this.lastValue = parseDate(d);
            } else if ("/data".equals(k)) {
                typ = k;
                this.lastValue = d;
            } else if ("/true".equals(k)) {
                typ = k;
                this.lastValue = Boolean.TRUE;
            } else if ("/false".equals(k)) {
                typ = k;
                this.lastValue = Boolean.FALSE;
            } else if ("/dict".equals(k)) {
                // Decrements first, so takeDictEnd receives the depth the closed dict sat in.
                dictLevel--;
                takeDictEnd(dictLevel);
            } else if ("/array".equals(k)) {
                arrayLevel--;
                assert (arrayLevel >= 0);
                // The Playlists array is level 1; item arrays nested in playlists only return to
                // 1, which keeps the flag set.
                if (inPlaylists && arrayLevel == 0) {
                    inPlaylists = false;
                }
            } else if ("/plist".equals(k)) {
                // all done
            } else {
                System.err.println("not handled: takeData=" + k + " data=" + d);
            }
            if (this.lastValue != null) {
                if (moreDebug) {
                    System.err.println(this.curKey + "=" + d + " [" + this.dictLevel + "]");
                }
                takeKey(this.curKey, this.lastValue, this.dictLevel);
                // Clearing curKey means a later value with no key of its own is filed under "".
                this.curKey = "";
            }
        } catch (Throwable th) {
            // Interruption is rethrown, so a cancelled read stops.
            if (th instanceof InterruptedException) {
                throw (InterruptedException) th;
            }
            th.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing on text the format rejects.
     */
    private java.util.Date parseDate(String str) {
        try {
            Date d = dateFormat.parse(str);
            return d;
        } catch (Throwable th) {
            if (maxDebug) {
                System.err.println("Unable to parse date: " + str);
            }
            return null;
        }
    }

    @Override
    public void readLibrary(boolean justGetLibrary) throws Exception {
        // Streams the file by alternating a text read up to '<' with a tag read up to '>'; each
        // tag is dispatched with the text before it.
        quickParse = justGetLibrary;
        BufferedReader in = null;
        File libFile = itunesXML;
        long startTime = System.currentTimeMillis();
        // Resets the depth, track count, music path and section flags, so a second read starts
        // from the root state.
        clear();
        inTracks = false;
        inPlaylists = false;
        int errors = 0;
        StringBuffer tag = new StringBuffer(1024);
        StringBuffer data = new StringBuffer(1024);
        boolean done = false;
        if (!this.itunesXML.exists()) {
            throw new IOException("Unable to find iTunes XML '" + this.itunesXML.getCanonicalPath() + "'");
        }
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(libFile), "UTF-8"));
            while (!done) {
                tag.setLength(0);
                data.setLength(0);
                // End of stream in either read ends the loop, and the partial text is dropped.
                if (readUntil(in, '<', data)) {
                    break;
                }
                if (readUntil(in, '>', tag)) {
                    break;
                }
                lines++;
                if (inPlaylists && maxDebug) {
                    System.err.println("TD:" + tag + ":" + data);
                }
                // Closing tags start with '/'; everything else, including the XML declaration,
                // DOCTYPE and self-closing tags, goes to takeTag.
                if (tag.indexOf("/") == 0) {
                    takeData(tag.toString(), data.toString());
                } else {
                    this.takeTag(tag.toString());
                }
                done = quickParse && (musicLibraryPath != null);
            }
            lastLines = lines;
            // A full read must close every dict it opened; a quick parse stops early and is
            // exempt.
            if ((dictLevel != 0) && (quickParse == false)) {
                this.clear();
                throw new IOException("XML File incomplete read (" + dictLevel + ") Unexpected end of file. " + itunesXML);
            }
            DebugLog.println("iTunes XML: read " + tracksRead + " tracks, " + playlists + " playlists dir=" +
                    musicLibraryPath + " time=" + (System.currentTimeMillis() - startTime)
                    + " lines=" + lines + " errors=" + errors);
        } catch (Exception e) {
            // Recorded for diagnostics, then rethrown.
            lastError = e;
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Prints only when maxDebug is true.
     */
    protected static void debug(Object t) {
        if (maxDebug) {
            System.out.println(t);
        }
    }

    @Override
    public String getMusicLibrary() {
        return musicLibraryPath;
    }

    /**
     * Debug map from unhandled opening-tag text to the key it followed; takeTag skips it while it
     * is null.
     */
    public static HashMap<String, Object> keyTypes = null;

    /**
     * Prints each keyTypes entry through debug, so nothing shows unless maxDebug is set.
     */
    public void dumpKeys() {
        if (keyTypes != null) {
            Set<String> s = keyTypes.keySet();
            Object[] t = s.toArray();
            ArrayList<Object> l = new ArrayList<>();
            for (int x = 0; x < t.length; x++) {
                l.add(t[x]);
            }
            for (int x = 0; x < keyTypes.size(); x++) {
                Object k = l.get(x);
                debug(k + "=" + keyTypes.get(k));
            }
        }
    }

    /**
     * Diagnostic run: a full parse of a fixed file with maxDebug on and keyTypes collected, then a
     * dump of the collected tags.
     */
    public static void main(String[] args) {
        try {
            SuperSyncITunesXMLParser.maxDebug = true;
            EventTimer evt = new EventTimer();
            File f = null;
            f = new File("S:\\Test\\iTunes Library.xml");
            System.out.println(f.getCanonicalPath() + " exists=" + f.exists());
            ITunesXMLListenerBase base = new ITunesXMLListenerBase();
            SuperSyncITunesXMLParser itp = new SuperSyncITunesXMLParser(f, base);
            keyTypes = new HashMap<>();
            itp.readLibrary(false);
            System.out.println("Done " + evt + " " + itp);
            itp.dumpKeys();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setLibraryPersistentID(String libraryPersistentID) {
        this.libraryPersistentID = libraryPersistentID;
    }

    @Override
    public String getLibraryPersistentID() {
        return this.libraryPersistentID;
    }
}
