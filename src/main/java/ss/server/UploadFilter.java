/*
 * Holds one on/off flag per upload category, covering file formats, library kinds, tag problems
 * and duplicate checks, in an array indexed by the k constants. Each constant is the index of its
 * display label in kNames, so numFilters and the array size both come from kNames.length (25).
 * kGlobalNames is a separate, shorter list of 20 labels. clone copies the flag array so that
 * copies can be changed independently.
 */
package ss.server;

import ss.supersync.Globals;

public class UploadFilter implements Cloneable {
	/**
	 * The indices run from 0 (kMP3) to 24 (kTypeDups) and must stay in the same order as kNames.
	 */
	static final int kMP3 = 0;
	static final int kM4A = kMP3+1;
	static final int kM4B = kM4A+1;
	static final int kAAC = kM4B+1;
	static final int kWAV = kAAC+1;
	static final int kAIF = kWAV+1;			
	static final int kMP4 = kAIF+1;
	static final int kMOV = kMP4+1;
	static final int kAVI = kMOV+1;
	static final int kM4R = kAVI+1;
	static final int kM4P = kM4R+1;
	static final int kM4V = kM4P+1;
	static final int kMPG = kM4V+1;
	static final int kOGG = kMPG+1;
	static final int kAA = kOGG+1;
	
	static final int kPodcasts = kAA + 1;
	static final int kTVShows = kPodcasts + 1;
	static final int kMovies = kTVShows + 1;
	static final int kPurchased = kMovies + 1;
	
	static final int kMissingArtist = kPurchased + 1;
	static final int kMissingAlbum = kMissingArtist + 1;
	static final int kGenreMismatch = kMissingAlbum + 1;
	static final int kIncompleteTags = kGenreMismatch + 1;
	public static final int kPossibleDups = kIncompleteTags + 1;

	public static final int kTypeDups = kPossibleDups + 1;
		
	/**
	 * Index 17 (kMovies) is labelled "Video Files (all)" and index 21 (kGenreMismatch) is labelled
	 * "Missing Genre".
	 */
	static final String[] kNames = { "MP3", "M4A", "M4B",
					"AAC", "WAV", "AIF", "MP4 (movie)", "MOV (movie)", 
						"AVI (movie)", "M4R (ringtones)",
						"M4P", "M4V", "MPG", "OGG", "AA (Audible)", "Podcasts", "TV Shows", 
						"Video Files (all)", "Purchased",
						"Missing Artist", "Missing Album", 
						"Missing Genre", "Incomplete Tags",
						"Possible Duplicates", "Format Duplicates" };
	
	static final String[] kGlobalNames = { "MP3", "M4A", "M4B",
		"AAC", "WAV", "AIF", "MP4 (movie)", "MOV (movie)", 
			"AVI (movie)", "M4R (ringtones)",
			"M4P", "M4V", "MPG", "OGG", "AA (Audible)", "Podcasts", "TV Shows", 
			"Video Files (all)", "Purchased",
			"Format Duplicates" };
			
	boolean[] filter = new boolean[numFilters()];
	
	/**
	 * Removes spaces, cuts at the first "(" and lower-cases the result, so "MP4 (movie)" becomes
	 * "mp4" and "TV Shows" becomes "tvshows".
	 */
	public static final String xmlName(int i) {
		String s = kNames[i];
		s = s.replaceAll(" ", "");
		s = s.replaceAll(" ", "");
        int c = s.indexOf("(");
	    if (c != -1) {
	    	s = s.substring(0, c);
	    }
		return s.toLowerCase();
	}
	
	public boolean filterMP3() {
		return filter[kMP3];
	}
	
	public boolean filterM4A() {
		return filter[kM4A];
	}
	public boolean filterM4B() {
		return filter[kM4B];
	}
	
	public boolean filterWAV() {
		return filter[kWAV];
	}
	public boolean filterAIF() {
		return filter[kAIF];
	}
	public boolean filterAVI() {
		return filter[kAVI];
	}
	public boolean filterAAC() {
		return filter[kAAC];
	}
	public boolean filterMP4() {
		return filter[kMP4];
	}	
	public boolean filterMOV() {
		return filter[kMOV];
	}	
	public boolean filterMissingArtist() {
		return filter[kMissingArtist];
	}
	public boolean filterMissingAlbum() {
		return filter[kMissingAlbum];
	}
	public boolean filterGenreMismatch() {
		return filter[kGenreMismatch];
	}
	public boolean filterIncompleteTags() {
		return filter[kIncompleteTags];
	}
	public boolean filterM4R() {
		return true;
	}
	public boolean filterM4P() {
		return filter[kM4P];
	}	
	public boolean filterM4V() {
		return filter[kM4V];
	}
	public boolean filterMPG() {
		return filter[kMPG];
	}
	public boolean filterOGG() {
		return filter[kOGG];
	}
	public boolean filterAA() {
		return filter[kAA];
	}
	public boolean filterPodcasts() {
		return filter[kPodcasts];
	}
	public boolean filterTVShows() {
		return filter[kTVShows];
	}
	public boolean filterMovies() {
		return filter[kMovies];
	}
	public boolean filterPurchased() {
		return filter[kPurchased];
	}
	/**
	 * In demo mode this returns true whatever the flag holds; otherwise it returns the stored
	 * flag.
	 */
	public boolean filterPossibleDups() {
		if (!Globals.demo) {
			if (!filter[kPossibleDups]) {
				return false;
		}}
		return true;
	}
	private boolean filterTypeDups() {
		if (!Globals.demo) {
		if (!filter[kTypeDups]) {
			return false;
		}}
		return true;
		
	}
	
	public UploadFilter() {
		// getDefault gives false for every index, so a new filter starts with all flags off.
		for (int x = 0; x < numFilters(); x++) {
		    filter[x] = getDefault(x);
		}
	}
	
	public final static int numFilters() {
		return kNames.length;
	}
	
	public final static int numGlobalFilters() {
		return kGlobalNames.length;
	}
	
	public final static String getGlobalName(int i) {
		return kGlobalNames[i];
	}
	
	public final static String getName(int i) {
		return kNames[i];
	}
	
	public boolean getFilter(int i) {
		return filter[i];
	}
	
	public static boolean getDefault(int i) {
		return false;
	}
	
	public void setFilter(int i, boolean b) {
		filter[i] = b;
	}
	
	public Object clone() {		
		try {
		UploadFilter f = (UploadFilter) super.clone();
		
		// A fresh array is needed because super.clone would otherwise leave both objects sharing
		// one filter array.
		f.filter = new boolean[numFilters()];
		
		for (int x = 0; x < numFilters(); x++) {
		    f.filter[x] = filter[x];
		}
		return f;
		} catch (CloneNotSupportedException cne) {
			return null;
		}
	}
	
}
