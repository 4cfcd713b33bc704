/*
 * Static helpers for locating and driving iTunes on Windows and the Mac. Most of the code finds
 * files: the music folder, an attached iPod's control folder and, above all, the library XML.
 * getDefaultXMLFile resolves that file by first asking getActiveXMLPath for the active location,
 * which comes from a preferences plist on Windows or a helper executable on the Mac, and then
 * falling back to fixed default folders. Selection and playback calls forward to the iTunes source
 * updater or the action queue singleton. unescapeURL decodes percent and numeric escapes in
 * library strings.
 */
package ss.itunes;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.transport.CmdLineTransport;
import ss.util.Base64;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.ProcessShop;

public class ITunesUtil {

	public final static String		sep		= System.getProperty( "file.separator" );
	private final static File		home	= new File( System.getProperty( "user.home" ) );

	/**
	 * Shared formatter for UTC timestamps with a literal T separator and trailing Z; the static
	 * block fixes its zone, which TimeZone resolves to GMT for the ID "Z", so output does not
	 * follow the machine's local zone.
	 */
	public static SimpleDateFormat	dateFormat;

	static {
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		dateFormat.setTimeZone( TimeZone.getTimeZone( "Z" ) );
	}

	/**
	 * ------------------------------------------------------------------------
	 * getITunesMusicDir Look for the "iTunes Music" directory below the
	 * user's home folder. Only the Windows location is ever returned.
	 * 
	 * @return the directory, or null
	 */
	public static File getITunesMusicDir() {
		File iTunes = null;
		if (Platform.isWindows()) {
			iTunes = new File( ITunesUtil.home, new StringBuilder( "My Documents" ).append( ITunesUtil.sep )
					.append( "My Music" ).append( ITunesUtil.sep ).append( "iTunes" ).append( ITunesUtil.sep )
					.append( "iTunes Music" ).toString() );
			if (iTunes.exists()) {
				return iTunes;
			}
		} else if (Platform.isMac()) {
			iTunes = new File( ITunesUtil.home, new StringBuilder( "Music" ).append( ITunesUtil.sep ).append( "iTunes" )
					.append( ITunesUtil.sep ).append( "iTunes Music" ).toString() );
			if (iTunes.exists() == false) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Selection goes through the iTunes source's updater, while play uses the action queue
	 * singleton; both pass null as the second argument.
	 */
	public static void select(Track track) throws Exception {
		Source.getITunesSource().getITunesUpdater().selectTrack( track, null );
	}

	public static void play(Track track) throws Exception {
		ITunesActionQueue.instance.playTrack( track, null );
	}

	public static void select(ArrayList<Track> track) throws Exception {
		Source.getITunesSource().getITunesUpdater().selectTracks( track, null );
	}

	public static void debug(ArrayList<Track> list) throws Exception {
		ITunesActionQueue.instance.debug( list );
	}

	public static void play(ArrayList<Track> tracks) throws Exception {
		ITunesActionQueue.instance.playTracks( tracks, null );
	}

	/**
	 * Returns the iPod_Control directory of the first volume that has one, scanning the listed
	 * roots or the /Volumes entries from last to first; returns null on other platforms, when no
	 * volumes can be listed, or when none matches.
	 */
	public static File findIPodDirectory() {
		File f = null;
		File[] vol = null;

		if (Platform.isWindows()) {
			// list the roots with the security manager temporarily removed
			SecurityManager sm = System.getSecurityManager();
			SuperSync.println( "start:sm=" + sm );
			System.setSecurityManager( null ); // turn off security
			vol = File.listRoots();
			SuperSync.println( "done:sm=" + sm );
			// The saved manager is put back straight after listing, even when it was null, so the
			// rest of the program runs under the same policy as before.
			System.setSecurityManager( sm ); // put back what you got
			if (vol == null) {
				return null; // it's missing
			}
		} else if (Platform.isMac()) {
			File volumes = new File( "/Volumes" );
			vol = volumes.listFiles();
		}
		if (vol == null) {
			return f; // no volumes to look at
		}
		// look from the last volume backwards
		for (int x = 0; x < vol.length; x++) {
			// The index runs from vol.length - 1 down to 0, so later volumes are checked first;
			// with three roots the order is 2, 1, 0.
			int index = vol.length - 1 - x;
			if (vol[index].exists()) {
				SuperSync.println( "Vol:" + vol[index] + " exists=" + vol[index].exists() + " name=" + vol[index].getName() );
			} else {
				continue; // just not there
			}

			String path = vol[index].getName();
			if (Platform.isWindows()) {
				// reject items with A, B or C (note that indexOf returns -1 if item isn't found)
				if (path.indexOf( "A:" ) == 0 || path.indexOf( "B:" ) == 0 || path.indexOf( "C:" ) == 0) {
					continue;
				}
			}

			File test = new File( vol[index], "iPod_Control" );
			if (test.exists() && test.isDirectory()) {
				return test;
			}
		}
		return f;
	}

	/**
	 * ------------------------------------------------------------------------
	 * getDefaultMusicDir Use the default value for the location of the "My
	 * Music" directory or "My Documents".
	 * 
	 * @return the directory, or null
	 */
	public static File getDefaultMusicDir() {
		// Windows prefers My Documents/My Music, then My Documents; the Mac prefers Music, then
		// home itself; the result is null on other systems or when home is missing.
		if (home.exists()) {
			if (Platform.isWindows()) {
				File mydocs = new File( home, "My Documents" );
				if (mydocs.exists()) {
					// first attempt to use My Music
					File mymusic = new File( mydocs, "My Music" );
					if (mymusic.exists()) {
						return mymusic;
					}
					// else return generic my documents folder since
					// My Music doesn't exist
					else {
						return mydocs;
					}
				}
			} else if (Platform.isMac()) {
				File music = new File( home, "Music" );
				if (music.exists()) {
					return music;
				} else {
					return home;
				}
			}
		}
		return null;
	}

	/*
	 * getDefaultXMLLocation Return the path of the default iTunes library XML
	 * file
	 * 
	 * @return
	 */
	public static String getDefaultXMLLocation() {
		// Passing true lets the active location win over the fixed default folders.
		File iTunes = getDefaultXMLFile( true );
		if (iTunes != null) {
			return iTunes.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Reads the plist at f and decodes the Base64 "iTunes Library XML Location:1" entry under
	 * "User Preferences" as UTF-16LE text to get the library path; throws when either the
	 * dictionary or the entry is missing.
	 */
	public static File getXMLLocation(File f) throws Exception {

		Hashtable m = PListDictionary.load( f );

		Hashtable user = (Hashtable)m.get( "User Preferences" );
		if (user == null) {
			throw new Exception( "User Preferences not found map size=" + m.size() );
		}

		Object data = user.get( "iTunes Library XML Location:1" );
		if (data != null) {
			byte[] t = Base64.decode( data.toString().trim() );
			String v = new String( t, "UTF-16LE" );
			return new File( v );

		} else {
			throw new Exception( "Unable to find iTunes Library XML Location:1" );
		}
	}

	/**
	 * Fails fast without APPDATA, because the preferences file is found below it; errors from
	 * reading the plist propagate to the caller.
	 */
	private static File getActiveXMLFileWindows() throws Exception {
		String appData = System.getenv( "APPDATA" );
		if (appData == null || appData.length() == 0) {
			throw new Exception( "Unable to get APPDATA variable for getActiveXMLFileWindows" );
		}

		// try to read the prefs file, this is normally where you look for the
		// prefs file
		File pref = new File( appData, "Apple Computer\\iTunes\\iTunesPrefs.xml" );
		File xml = ITunesUtil.getXMLLocation( pref );

		return xml;
	}

	public static File getActiveXMLFileMac() throws Exception {
		File f = CmdLineTransport.getExecutable();
		// Runs the helper executable with the XMLPath argument and takes its trimmed output as the
		// library path.
		String[] command = { f.getAbsolutePath(), "XMLPath" };
		String path = ProcessShop.exec( command ).trim();
		// The helper signals failure with an Error: prefix; the default file is tried next, and
		// the helper's message is thrown if that also fails.
		if (path.startsWith( "Error:" )) {
			// try the default
			f = getDefaultXMLFile( false );
			if (f != null && f.exists()) {
				return f;
			} else {
				throw new Exception( path );
			}
		} else {
			DebugLog.println( "getActiveXMLFileMac: " + path );
			// Every ~ in the reported path becomes the home directory, so a path such as
			// ~/Music/... names a real file.
			path = path.replace( "~", System.getProperty( "user.home" ) );
			DebugLog.println( "getActiveXMLFileMac 2: " + path );

			// if we went into our folder, then resort to the default
			if (path.contains( "com.supersync" )) {
				DebugLog.println( "getActiveXMLFileMac avoiding container " + path );
				f = getDefaultXMLFile( false );
				if (f != null && f.exists()) {
					return f;
				}
			}

			f = new File( path );
			if (f.exists() == false) {
				throw new Exception( "File not found: " + f.getAbsolutePath() );
			}
			return f;
		}
	}

	public static File getActiveXMLPath() throws Exception {

		if (Platform.isWindows()) {
			return ITunesUtil.getActiveXMLFileWindows();
		}
		if (Platform.isMac()) {
			return ITunesUtil.getActiveXMLFileMac();
		}
		// Other systems throw here; getDefaultXMLFile catches this when tryActive is set and
		// searches the default folders instead.
		throw new Exception( "unknown os" );
	}

	/**
	 * With tryActive set, any failure to find the active path, including an Error, is swallowed
	 * and the fixed default folder is searched instead; Linux always yields null.
	 */
	public static File getDefaultXMLFile(boolean tryActive) {
		if (Platform.isLinux()) {
			return null;
		}

		File iTunes = null;

		if (tryActive) {
			try {
				return getActiveXMLPath();
			} catch (Throwable t) {
				// switch to defaults
			}
		}

		if (Platform.isWindows()) {
			File f = ITunesUtil.getDefaultMusicDir();
			if (f == null) {
				return null;
			}
			iTunes = new File( f, "iTunes" );
		} else if (Platform.isMac()) {
			iTunes = new File( ITunesUtil.home, new StringBuilder( "Music" ).append( Globals.PATH_SEPARATOR )
					.append( "iTunes" ).toString() );
		}

		// When exactly one of the two known names exists, that file is returned; when both exist
		// the newer one wins, and ties go to iTunes Library.xml because the comparison is strict.
		if (iTunes != null && iTunes.exists()) {
			File xml = new File( iTunes, "iTunes Music Library.xml" );
			File xml2 = new File( iTunes, "iTunes Library.xml" );
			if (xml.exists() && xml2.exists() == false) {
				return xml;
			}
			if (xml.exists() == false && xml2.exists()) {
				return xml2;
			}
			if (xml.exists() && xml2.exists()) {
				long d1 = xml.lastModified();
				long d2 = xml2.lastModified();
				if (d1 > d2) {
					return xml;
				} else {
					return xml2;
				}
			} else {
				// When neither name exists, every file whose name contains .xml in any case is
				// collected so the message shows what is there, and then null is returned.
				String xmlFiles = "";
				int count = 0;
				File[] f = iTunes.listFiles();
				if (f != null) {
					for (int x = 0; x < f.length; x++) {
						if (f[x].getName().toLowerCase().indexOf( ".xml" ) != -1) {
							count++;
							xmlFiles += f[x].getAbsolutePath() + "\n";
						}
					}
				}
				GUI.println( "Unable to find iTunes Music Library.xml. " + count + " xml files: " + xmlFiles );
				return null;
			}
		} else {
			GUI.println( "Unable to find default music dir: " + iTunes.getAbsolutePath() );
		}
		return null;
	}

	/**
	 * Decodes %XX hex escapes and two-digit &#NN; entities into bytes, then reads those bytes as
	 * UTF-8. For example, a%20b gives the bytes 61 20 62 and so "a b", while %C3%A9 gives two
	 * bytes that UTF-8 turns into é.
	 */
	public static String unescapeURL(String s) {
		if (s == null) {
			return null;
		}
		// Each input char adds at most two bytes, so four bytes per char leaves room to spare.
		byte[] data = new byte[s.length() * 4];
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt( i );
			// A % needs two following chars; when they are not valid hex, the % is kept as a
			// literal and i is not advanced.
			if (ch == '%' && i < (s.length() - 2)) {
				String num = s.substring( i + 1, i + 3 );
				try {
					ch = (char)Integer.parseInt( num, 16 );
					i += 2;
				} catch (NumberFormatException e) {
				}
			} else if (ch == '&' && i < (s.length() - 4) && s.charAt( i + 1 ) == '#' && s.charAt( i + 4 ) == ';') {
				try {
					ch = (char)Integer.parseInt( s.substring( i + 2, i + 4 ), 10 );
				} catch (NumberFormatException e) {
					ch = '?';
				}
				i += 4;
			}

			// Zero chars, such as those from %00, are dropped; chars above 0xff are written high
			// byte first, then low byte.
			if (ch != 0) {
				if (ch > 0xff) {
					byte b1 = (byte)((ch >> 8) & 0xff);
					byte b2 = (byte)(ch & 0xff);
					data[length++] = b1;
					data[length++] = b2;
				} else {
					data[length++] = (byte)ch;
				}
			}
		}

		String result;
		try {
			result = new String( data, 0, length, "UTF-8" );
		} catch (Exception f) {
			f.printStackTrace();
			result = new String( data, 0, length );
		}
		return result;
	}

	/**
	 * Parses the library XML at f with the reader and returns the music folder path recorded in
	 * it.
	 */
	public static String getMusicDir(File f) throws Exception {
		ITunesXMLReader r = new ITunesXMLReader( f.getAbsolutePath(), 0 );
		r.readLibrary( true, null );
		return r.getMusicLibraryPath();
	}

	public static void quitITunes() throws IOException {
		String[] win = { "wmic", "process", "where", "name=\"iTunes.exe\"", "delete" }; // WMIC command to end the iTunes process
		if (Platform.isWindows()) {
			PlatformUtils.execCommand( win );
		} else if (Platform.isMac()) {
			// nothing is done on the Mac
		}
	}

}
