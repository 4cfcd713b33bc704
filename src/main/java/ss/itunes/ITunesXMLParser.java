/*
 * Reads an iTunes library XML file line by line, without an XML parser, and turns it into listener
 * callbacks. readLibrary tracks dict depth from <dict> and </dict> lines and passes each <key>
 * line to takeKey, along with the type and value cut from the end of that line. takeKey sorts each
 * pair by depth into library info, the current track map, or the current playlist map and item
 * IDs. takeDictEnd then hands a finished track or playlist to the listener and empties those
 * shared buffers. A quick parse stops as soon as the music folder has been recorded.
 */
package ss.itunes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class ITunesXMLParser extends ITunesXMLReadable {
	/**
	 * Matches "mac " with a trailing space inside the lower-cased OS name; isWin is simply its
	 * negation, so any non-Mac OS counts as Windows.
	 */
	static boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac ")!=-1;
	static boolean isWin = !isMac;
	protected static boolean maxDebug = false;

	File itunesXML;
	static final String lf = "\n";
	
	File musicDirectory;
	String musicLibraryPath;
	/**
	 * Set by readLibrary; when true, takeKey returns true right after recording the music folder,
	 * which ends the read loop.
	 */
	protected boolean quickParse = false;
	
	int tracksRead = 0;

	int playlists = 0;
	int lines = 0;
	private String libraryPersistentID = "";
	boolean inTracks = false;
	boolean inPlayLists = false;
	
	/**
	 * Reused buffers: trackMap holds the fields of the track dict being read, and plMap and
	 * playListItems hold those of the current playlist. takeDictEnd passes them to the listener
	 * and then clears them, so a listener must copy anything it keeps.
	 */
	HashMap<String, Object> trackMap = new HashMap<String, Object>();
	HashMap<String, Object> plMap = new HashMap<String, Object>();
	
	ArrayList<Integer> playListItems = new ArrayList<Integer>();
	
	/**
	 * Line count of the most recent completed read, shared by all instances.
	 */
	public static int lastLines = 0;

	/**
	 * Exception from the most recent failed readLibrary, recorded before it is rethrown.
	 */
	public static Throwable lastError = null;
	
	public int tracksRead() { return tracksRead; }
	public int playListsRead() { return playlists; }


	/**
	 * A null listener is replaced by a new ITunesXMLListenerBase, and a null file by the default
	 * XML file from ITunesUtil.
	 */
	public ITunesXMLParser(File xmlFile, ITunesXMLListener l) {
		super(l==null? new ITunesXMLListenerBase() : l);
		if (xmlFile==null) xmlFile = ITunesUtil.getDefaultXMLFile(true);
		itunesXML = xmlFile;
	}
	
	/**
	 * Shared formatter for the plist date form with literal T and Z; the static block below sets
	 * it to GMT so the trailing Z is read as UTC.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
	static {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmt);			
	}

	public String parseMusicLib() throws Exception {
		// The path is cached after the first call; otherwise a quick read runs, which stops once
		// the Music Folder key is seen.
		if (musicLibraryPath!=null) return musicLibraryPath;
		readLibrary(true);
		return musicLibraryPath;		
	}
	
	public static String parserStats() {
		return "";
	}
	
	
	/** does http type escapes in string... returns a String utf-8 encoded */
	public static String unescapeURL(String s) {
		if (s==null) return null;
		
		// Each char adds at most two bytes, so four bytes per char is always enough room.
		byte[] data = new byte[s.length()*4];		
		int length = 0;
		for (int i=0; i<s.length(); ++i) {
			char ch = s.charAt(i);
			// A % needs two more characters, and the pair is read as hex: "%20" becomes a space
			// and i skips both digits, while a bad pair such as "%zz" leaves the % as is.
			if (ch == '%' && i < s.length()-2) {
				String num = s.substring(i+1, i+3);
				try { ch = (char)Integer.parseInt(num, 16); i+=2; } catch (NumberFormatException e) { }				
			} else if (ch == '&' && i < s.length()-4 && s.charAt(i+1)=='#' && s.charAt(i+4)==';') {
				// A "&#NN;" entity takes exactly two decimal digits: "&#38;" gives char 38 and i
				// moves past the four trailing characters; non-digits give '?'.
				try { ch = (char)Integer.parseInt(s.substring(i+2, i+4), 10); } catch (NumberFormatException e) { ch = '?'; }
				i+=4;
			}			
			// Decoded NUL characters are dropped.
			if (ch == 0) continue;
				
			// Chars above 255 are written as high byte then low byte, all others as one byte, and
			// the bytes are then decoded as UTF-8, so "%C3%A9" rebuilds one two-byte character.
			if (ch > 255) {
				byte b1 = (byte)((ch >> 8) & 0xff);
				byte b2 = (byte)(ch & 0xff);
				data[length++] = b1;
				data[length++] = b2;								
			} else {
				data[length++] = (byte)ch;				
			}
		}		
		try {
			String result = new String(data, 0, length, "UTF-8");			
			return result;
		} catch (Exception f) {
			f.printStackTrace();
			return new String(data, 0, length); 
		}
	}

	protected void takeKeyValuePair(HashMap<String, String> t, String key, String value) {
		t.put(key, value);
	}

	/**
	 * does http type escapes in string with the & code (used for file xml)
	 */
	public static String unescapeString(String s) {
		if (s==null) return null;
		// Strings without '&' are returned unchanged as the same instance.
		if (s.indexOf('&')==-1) return s;
		
		StringBuffer b = new StringBuffer();
		for (int i=0; i<s.length(); ++i) {
			char ch = s.charAt(i);
 			if (ch == '&' && i < s.length()-4 && s.charAt(i+1)=='#' && s.charAt(i+4)==';') {
				try { ch = (char)Integer.parseInt(s.substring(i+2, i+4), 10); } catch (NumberFormatException e) { ch = '?'; }
				i+=4;
			}			
			if (ch == 0) continue;				
			b.append(ch);
		}
		
		String result = b.toString();
		return result;		
	}
	
	protected void status() throws InterruptedException {
	}
	
	public void clear() {
		tracksRead = 0;
		musicDirectory = null;
		musicLibraryPath = null;
	}
	
	public void readLibrary() throws Exception {
		readLibrary(false);		
	}
	
	public boolean takeKey(String key, String type, String value, int dictLevel) throws InterruptedException {
		// When the static keyTypes map is set, the first value seen for each track field is
		// recorded; keys starting with a digit are skipped because in the Tracks section those are
		// the track-ID keys of the depth-2 dict.
		if (keyTypes!=null) {
			if (inTracks)
				if (!keyTypes.containsKey(key)) 
					if (!Character.isDigit(key.charAt(0))) 
						keyTypes.put(key, value);
		}
		
		// Depth 1 is the top library dict; depth 2 holds track-ID keys or playlist fields; depth 3
		// holds track fields or playlist item entries.
		switch (dictLevel) {
			case 1:
				// The Tracks and Playlists keys switch section; every other depth-1 key before
				// them is passed on as library info.
				if (key.equals("Tracks")) {
					inTracks = true; inPlayLists = false;
				} else if (key.equals("Playlists")) {
					inTracks = false; inPlayLists = true;
				}
				if (inTracks || inPlayLists) {
				} else {
					listener.takeLibraryInfo(key, value);					
					if (key.equals("Library Persistent ID")) setLibraryPersistentID(ITunesXMLParser.unescapeURL((value)));
					// The folder URL is unescaped and its file part kept, using the canonical path
					// when the folder exists and the absolute path otherwise.
					if (key.equals("Music Folder")) {
						if (value!=null) {
							value = unescapeURL(value);
							try {
								URL u = new URL(value);
								String file = u.getFile();
								if (file!=null && file.length()>0) {
									File test = new File(file);
									if (test.exists()) {
										musicDirectory = test;
										musicLibraryPath = test.getCanonicalPath();
									} else {
										musicDirectory = test;
										musicLibraryPath = test.getAbsolutePath();										
									}
									// On a quick parse this return ends the read; a URL that fails
									// to parse is printed and the read goes on.
									return quickParse;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			case 2:
				// Depth-2 keys under Tracks are track IDs and are ignored here.
				if (inPlayLists)	plMap.put(key, value);
				break;
			case 3:
				if (inTracks) {
					// Null values, as left by keys whose value could not be cut out, stay out of
					// the track map.
					if (value!=null) trackMap.put(key, value);
				} else if (inPlayLists) {
					if (key.equals("Track ID")) {
						// Each Track ID in a playlist item dict is appended in file order; a
						// non-numeric value throws and readLibrary counts it as an error.
						playListItems.add(new Integer(Integer.parseInt(value)));
					}
				}
				break;
		}
		return false;
	}
	
	public boolean takeStartDict(int dictLevel) throws InterruptedException {
		return false;
	}
	
	public boolean takeDictEnd(int dictLevel) throws InterruptedException {
		// Called with the depth after the decrement: a track is flushed whenever a dict closes
		// while trackMap has fields, and a playlist only when depth returns to 1, when the
		// playlist dict itself closes rather than its item dicts.
		if (inTracks && trackMap.size()>0) {			
			listener.takeTrack(trackMap);
			tracksRead++;
			trackMap.clear();
		}
		if (inPlayLists && dictLevel==1) {
			playlists++;
			listener.takePlaylist(plMap, playListItems);
			plMap.clear(); 
			playListItems.clear();
		}									
		return false;
	}
	
	/** reads in tag or close off tag */
	public String readMultiLine(BufferedReader in) throws IOException {
		// Rewinds to the mark set by readLibrary and reads characters until a line break that
		// follows '>', the end of the stream, or a NUL.
		in.reset();
		StringBuffer b = new StringBuffer(1024);
		boolean gt = false;
		for(;;) {
			int c = in.read();
			if (c==-1 || c==0 || ((c=='\n' || c=='\r') && gt)) return b.toString(); 
			gt = c=='>';
			b.append((char)c);
		}		
	}
	
	@Override
	public void readLibrary(boolean justGetLibrary) throws Exception {
		quickParse = justGetLibrary;		
		BufferedReader in = null;
		File libFile = itunesXML;	
		long startTime = System.currentTimeMillis();

		// clear resets the track count and music folder but not playlists or lines, so those two
		// counters accumulate across reads on one instance.
		clear();
		int dictLevel = 0; inTracks = false; inPlayLists = false;
		int errors = 0;
		
		boolean done = false;
		if (!itunesXML.exists()) throw new IOException("Unable to find iTunes XML '"+itunesXML.getCanonicalPath()+"'");
		
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(libFile), "UTF-8"));
			while (!done) {				
				// The mark lets readMultiLine rewind to the start of this line.
				in.mark(512);
				String line = in.readLine();
				if (line==null) break;
				if (line.length()==0) continue;
				
				// A tag split over several lines is joined with \n until the text ends with '>'.
				while (!line.endsWith(">")) {
					String next = in.readLine();
					if (next==null) break;
					line = line + lf + next;
				}

				lines++;
				int ch = line.indexOf("<key>");
				if (ch !=-1) {
					try { 
						String type = null; String value = null;
						int endkey = line.indexOf("</key>");				
						// key is the text between <key> and </key>; a line without </key> throws
						// here and is counted as an error.
						String key = line.substring(ch+5, endkey);
						if (endkey<line.length()) {
							//last index past key
							String rest = line.substring(endkey+6);							
							
							//now we walk down the line to determine type of data found
							int lt = rest.indexOf('<');
							// With nothing tagged after the key, smart playlist data is gathered
							// from the lines that follow, Tracks and Playlists need no value, and
							// any other key takes its value from the next line.
							if (lt==-1) {
								if (key.equals("Smart Criteria") || key.equals("Smart Info")) {
									// Ok, we're going to need to read something out of here..
									value = readMultiLineKeyData(in, line);
								} else if (key.equals("Tracks") || key.equals("Playlists")) {
									//eat tag no work to be done here
								} else {
									rest = in.readLine();
									lt = 0;																
								}
							}															

							// A value is parsed only when its tag starts right after </key>.
							// Tracing "<integer>42</integer>": d1=8, d2=20, type="integer", r2=11,
							// value=substring(9, 11)="42"; string values are then
							// entity-unescaped.
							if (lt==0) {
								int d1 = rest.indexOf('>');
								int d2 = rest.lastIndexOf('>');
								if (d1!=d2) {
									type = rest.substring(1, d1);
									int r2 = rest.lastIndexOf('<');
									if (r2>0) {
										value = rest.substring(type.length()+2, r2);
										if ("string".equals(type)) {
											value = unescapeString(value);
										}
									} else {
										debug("bad r2 rest.."+line);
									}
								} else {
									// A single '>' means an empty tag such as <true/>, whose name
									// becomes the value "true" while type stays null.
									int wh = rest.indexOf("/>");
									if (wh>1) {
										value = rest.substring(1, wh);
									}
								}
							}
						} else {
							debug("3key="+key);
						}
						// A true return from takeKey stops the loop.
						done = takeKey(key, type, value, dictLevel);
					} catch (Throwable t) {
						// Any failure on a key line is only counted, and the read goes on.
						++errors;
					}
				} else {					
					// <dict> and </dict> are both checked on one line, so a line holding both
					// leaves the depth unchanged.
					int dict = line.indexOf("<dict>");
					if (dict!=-1) {
						dictLevel++;						
						takeStartDict(dictLevel);
					}
					if (line.indexOf("</dict>")!=-1) {
						dictLevel--;						
						takeDictEnd(dictLevel);						
					}
				}								
			}
			in.close();
			in = null;
			lastLines = lines;
			
			// A nonzero depth at end of file means the file was cut short, unless this was a quick
			// parse, which may stop before the dicts close.
			if (dictLevel!=0 && !quickParse) {
				clear();
				throw new IOException("XML File incomplete read ("+dictLevel+") Unexpected end of file.");
			}
			debug("Finished xml read, read "+tracksRead+" tracks, "+playlists+" playlists dir="+musicLibraryPath+" time="+(System.currentTimeMillis()-startTime)+" lines=" + lines+" errors="+errors);
		} catch (Exception e) {
			lastError = e;
			throw e;
		} finally {	
			if (in!=null) in.close();
		}		
	}
	
	private String readMultiLineKeyData(BufferedReader in, String line) throws IOException {
		String out = "";
		// Keeps the text after <data> on the next line, then each following trimmed line, up to
		// </data>; if the next line has no <data>, the result is empty.
		line = in.readLine();
		int ch = line.indexOf("<data>");
		if (ch != -1) {
			out += (line.substring(ch+6));
		} else {
			return out; // Can't figure out what happened - just return nothing
		}
		while (true) {
			line = in.readLine();
			if (line == null ) return out;
			ch = line.indexOf("</data>");
			if (ch != -1 ) {
				String end = line.substring(0,ch);
				out += end;
				return out;
			} else {
				out += line.trim();
			}
		} 	
	}

	protected static void debug(Object t) { if (maxDebug) System.out.println(t); }
	
	@Override
	public String getMusicLibrary() {
		return musicLibraryPath;
	}
	
	/**
	 * When non-null, takeKey fills it with one sample value per track field name; main sets it
	 * before reading.
	 */
	public static HashMap<String, String> keyTypes = null;
	
	public void dumpKeys() {
	}
		
	/**
	 * Runs a full debug read of a fixed file path with key sampling turned on.
	 */
	public static void main(String args[]) {
		try {
			maxDebug = true;
			File f = new File("C:\\bob.xml");
			f = new File("E:\\Users\\Sample\\Desktop\\iTunes Music Library.xml");			
			System.out.println(f.getCanonicalPath()+" exists="+f.exists());
			ITunesXMLListenerBase base = new ITunesXMLListenerBase(); 
			ITunesXMLParser itp = new ITunesXMLParser(f, base);
			keyTypes = new HashMap<String, String>();
			itp.readLibrary(false);
			debug("Done");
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
		return libraryPersistentID;
	}	
}
