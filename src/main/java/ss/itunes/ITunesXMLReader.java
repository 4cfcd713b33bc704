/*
 * Builds Track and Playlist objects from an iTunes library XML file by acting as listener to a
 * SuperSyncITunesXMLParser that it creates for each read. The parser calls takeLibraryInfo,
 * takeTrack and takePlaylist. Tracks are cached by Track ID so that takePlaylist can resolve each
 * playlist's item IDs, and the cache is emptied when readLibrary returns. A playlist therefore
 * finds only tracks taken earlier in the same read, and results stay in tracks, playlists and
 * libInfo until clear is called.
 */
package ss.itunes;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.ITunesMediaKind;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.util.NuUtils;
import ss.util.log.DebugLog;

public class ITunesXMLReader implements ITunesXMLListener {

	final String xmlPath;
	ArrayList<Track> tracks = new ArrayList<Track>();
	ArrayList<Playlist> playlists = new ArrayList<Playlist>();	
	/**
	 * Source ID given to every Track and Playlist created here.
	 */
	final int srcID;
	boolean skipTracks = false; 

	ITunesXMLReadable reader;
	private boolean usePiccolo = false;
	ITunesXMLListener listener = this; 
	public String urlKey = null;
	/**
	 * Track ID to Track, filled by takeTrack and read by takePlaylist.
	 */
	HashMap<Integer, Track> cache = new HashMap<Integer, Track>();
	HashMap<String, Object> libInfo = new HashMap<String, Object>(3);

	/**
	 * Placeholder tokens that stand in for '#' and '?' while a location is parsed as a URL.
	 */
	static final String poundReplace = "__askr442__";
	static final String questReplace = "__ffsr442__";
	
	public ITunesXMLReader(String p, int src) {
		xmlPath = p;
		srcID = src;
	}
	
	ITunesXMLReadable createReader(boolean justInfo) {
		// A null listener falls back to this object; a new parser is made on every call.
		if (listener==null) listener = this;
		reader = new SuperSyncITunesXMLParser(new File(xmlPath), listener);		
		return reader;
	}
	
	public void readLibrary(boolean justInfo, String lastDate) throws Exception {
		skipTracks = justInfo;
		reader = createReader(justInfo);
		reader.readLibrary(justInfo);
		// Clearing after the read means the cache is empty between reads.
		cache.clear();
	}
	
	public void readLibrary() throws Exception {
		readLibrary(false, null);
	}

	public void clear() {
		tracks.clear();
		playlists.clear();
		libInfo.clear();
	}
	
	public Object getLibInfo(String key) {
		return libInfo.get(key);
	}
	
	public String string(Map<String, Object> m, String key) {
		String s = null; if (m!=null) s = (String)m.get(key);
		// A null map, a missing key or a null value all give an empty string; a non-String value
		// throws ClassCastException.
		if (s==null) s = "";
		return s;
	}

	/**
	 * Accepts a Boolean or the exact strings "true" and "false"; anything else gives def.
	 */
	public boolean getBoolean(Map<String, Object> m, String key, boolean def) {
		Object t = m.get(key);
		if (t!=null) {
			if (t instanceof Boolean) return ((Boolean)t).booleanValue();
			if ("true".equals(t)) return true;
			if ("false".equals(t)) return false;
		}
		return def;
	}
	
	
	public int getInt(Map<String, Object> m, String key, int def) {
		Object t = m.get(key);
		if (t==null) return def;
		// Long values are clamped to the int range, so 3000000000L gives Integer.MAX_VALUE; other
		// values are parsed from their text, and def is returned when that fails.
		if (t instanceof Long) {
			long l = ((Long)t).longValue();
			if (l < Integer.MIN_VALUE) return Integer.MIN_VALUE;
			if (l > Integer.MAX_VALUE) return Integer.MAX_VALUE;
			return (int)l;
		}
		if (t instanceof Integer) return ((Integer)t).intValue();
		try {
			return Integer.parseInt(t.toString());
		} catch (NumberFormatException nfe) { }
		return def;
	}
	public int getInt(Map<String, Object> m, String key) {
		return getInt(m, key, 0);
	}

	public static String locationToAbsoluteFilePath(String value) {
		// Only file: URLs are converted; anything else, or a result of three characters or fewer,
		// or a URL that fails to parse, gives an empty string.
		if (value!=null && value.indexOf("file:")==0) {
			value = ITunesUtil.unescapeURL(value);
			
			try {
				boolean hasPound = false;
				// '#' and '?' would be read as URL delimiters, so each is swapped for its
				// placeholder before parsing and restored in the file part afterwards; hasPound
				// marks either case.
				if (value.indexOf('#')>=0) { //url.getFile cant handle
					value = NuUtils.searchAndReplace(value, "#", poundReplace);
					hasPound = true;
				}
				if (value.indexOf('?')>=0) { //url.getFile cant handle
					value = NuUtils.searchAndReplace(value, "?", questReplace);
					hasPound = true;
				}
				
				URL u = new URL(value);
				String file = u.getFile();
				
				if (hasPound) {
					file = NuUtils.searchAndReplace(file, poundReplace, "#");
					file = NuUtils.searchAndReplace(file, questReplace, "?");					
				}
				
				if (file!=null && file.length()>3) {
					// On Windows a slash before a drive letter is dropped and slashes become
					// backslashes: "/C:/Music/a.mp3" becomes "C:\Music\a.mp3".
					if (Platform.isWindows()) {
						if (file.charAt(0)=='/' && file.charAt(2)==':') file = file.substring(1, file.length());
						file = file.replace('/', '\\');			
					} 
					return file;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public void takeTrack(Map<String, Object> map) throws InterruptedException {
		Track t = new Track(srcID);
		try {
			// Each XML key known to TrackElementManager is copied into the track; unknown keys are
			// logged in beta builds only.
			for (Map.Entry<String, Object> e : map.entrySet()) {
				TrackElement elem = TrackElementManager.instance.findByXML(e.getKey());
				if (elem!=null) {
					t.setMeta(elem, e.getValue());								
				} else {
					if (Version.isBeta) {
						DebugLog.println("XML Not found: "+e.getKey()+"="+e.getValue());						
					}	
				}
			}
			
			// Every XML flag is set explicitly, and is false when its key is absent.
			for (TrackElement e : TrackElementManager.xmlFlagBooleans) {
				Object b = map.get(e.xmlName());
				if (b==null) {
					t.setFlag(e.flag, false);						
				} else {
					t.setFlag(e.flag, ((Boolean)b).booleanValue());				
				}
				
			}
			
			String location = (String)map.get("Location");
			if (location!=null) {
				assert location.length()>0;
				String fullPath = locationToAbsoluteFilePath(location);
				// A resolvable file location gives a local file and clears the cloud flag;
				// otherwise the raw location is kept, and http or ftp locations are marked as URL
				// tracks.
				if (fullPath.length()>0) {					
					t.setFile(new File(fullPath));
					t.setFlag(TrackFlag.kOnCloud, false);					
				} else {
					if (!location.startsWith("file")) {
						if ("URL".equals(map.get("Track Type"))) t.setITunesMediaKind(ITunesMediaKind.URL); 
						if (location.startsWith("http") || location.startsWith("ftp")) {
							t.setFlag(TrackFlag.kURLTrack, true);
						}
							
						if (SuperSyncConstants.supersync_dev_only && !t.getFlag(TrackFlag.kURLTrack))
							DebugLog.println("file location err... "+location);	
					}
					t.setLocation(location);		
				}
			} else {
				//remote track type=Remote
				String trackType = (String) map.get("Track Type");
				// Only Remote tracks get the cloud flag set and the not-found flag cleared; the
				// null location is stored either way.
				if ("Remote".equals(trackType)) {
					t.setFlag(TrackFlag.kOnCloud, true);
					t.setFlag(TrackFlag.kNotFound, false);
				}
				t.setLocation(location);
			}
			// When urlKey is set, its value replaces the location; a track without that key
			// returns here and is neither added nor cached.
			if (urlKey!=null) {
				String loc = (String)map.get(urlKey);
				if (loc==null) return;
				t.setLocation(loc);				
			}
			
			t.setRequired();
			
			// unknown format: derive the media kind from the iTunes "Kind" value
			if (t.formatUnknown()) {
				String k = (String)map.get("Kind");
				if (k!=null) {
					MediaKind mk = MediaKind.getFromITunesKind(k, t.getExtension());
					if (mk!=null) t.setKind(mk);
				}
			}
			
			// The track joins the list before it is cached, so a missing or non-numeric Track ID
			// throws after it was already added.
			tracks.add(t);
			cache.put(Integer.parseInt(map.get("Track ID").toString()), t);
		} catch (Throwable th) {
			// Errors are swallowed: setRequired still runs, and the map and track are dumped in
			// beta builds only.
			t.setRequired();
			if (Version.isBeta) {
				th.printStackTrace();
				NuUtils.inspectMap(map);				
				DebugLog.report("error taking track:"+t.inspect(","));
			}
		}
	}
	
	public void takePlaylist(Map<String, Object> map, ArrayList<Integer> intList) throws InterruptedException {
		Playlist pl = new Playlist(srcID); 
		int firstMissing = 0;
		try {
			pl.setAllItems(getBoolean(map, "All Items", false));
			pl.setMaster(getBoolean(map, "Master", false));
			pl.setDistinguishedKind(getInt(map, "Distinguished Kind", 0));
			pl.setVisible(getBoolean(map, "Visible", true));
			pl.setName(string(map, "Name"));
			pl.setId(getInt(map, "Playlist ID", -1));
			pl.setPersistentID(string(map, "Playlist Persistent ID"));
			pl.setParentPersistentID(string(map, "Parent Persistent ID"));
			pl.setFolder(getBoolean(map, "Folder", false));
			pl.setSmart(map.containsKey("Smart Info")||map.containsKey("Smart Criteria"));
			// Master, smart and distinguished playlists are marked as not modifiable.
			pl.setModifiable(!(pl.isMaster()||pl.isSmart()||pl.isDistinguished()));
			
			pl.setSmartCriteria((String)map.get("Smart Criteria"));
			pl.setSmartInfo((String)map.get("Smart Info"));
			
			ArrayList<Track> tracks = new ArrayList<Track>(intList.size());
			int missing = 0;
			// Found tracks keep item order, and missing IDs are counted with the first one kept:
			// items [5, 9, 12] with only 5 cached give "Unable to find 2 track(s) by ID example:9"
			// and a track list holding just 5.
			for (Integer i : intList) {
				Track t = cache.get(i);
				if (t!=null) { 
					tracks.add(t);
				} else {
					++missing; if (missing==1) firstMissing = i.intValue();
				}
			}
			if (missing>0) {
				pl.setError("Unable to find "+missing+" track(s) by ID example:"+firstMissing);
				pl.println("Error with Preset: "+pl);
			}
			pl.setTracks(tracks);
			
			playlists.add(pl);
		} catch (Throwable th) {
			// A failure drops the playlist and reports it.
			DebugLog.report(th, "error taking playlist:"+pl.inspect(",", false));
		}
	}
	
	public ArrayList<Track> getTracks() {
		return tracks;
	}
	
	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}

	public String getLibraryPersistentID() {
		// Taken from the raw library info value, which is not unescaped here.
		Object v = libInfo.get("Library Persistent ID");
		if (v!=null) return v.toString();
		return "";
	}

	public String getLibraryDate() {
		Object v = libInfo.get("Date");
		if (v!=null) return v.toString();
		return "";
	}
	
	public String getMusicLibraryPath() {
		// reader is set by readLibrary, so this must be called after a read.
		String path = reader.getMusicLibrary();
		if (path!=null) {
			if (path.startsWith("file://localhost")) {
				path = path.substring(16);
				if (path.length()>3) {
					if (path.charAt(0)=='/' && path.charAt(2) == ':')
						path = path.substring(1);
				}
			}
		}
		return path;		
	}

	public void takeLibraryInfo(String key, Object data)
			throws InterruptedException {
		libInfo.put(key, data);
	}

	public void setURLKey(String k) {
		urlKey = k;
	}	
}
