/*
 * Keeps a static registry of media kinds keyed by lowercase file extension, built once by init()
 * when the class loads. Each kind records its Format, its broad Kind (audio, movie, book), codec
 * traits and whether iTunes handles it. Lookups by file name, extension or iTunes kind string all
 * end in the kinds table, and unknown input falls back to kUnknown. A per-kind library count
 * tracks how many tracks use the kind. Sorting puts the most-used kinds first, and the filter tree
 * is told to refresh whenever a count reaches or leaves zero.
 */
package ss.tracks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import ss.gui.trees.FilterTree;
import ss.platform.Platform;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.shop.PaintShop;

public class MediaKind implements Comparable<MediaKind>, SuperSyncConstants, Version {

	/**
	 * Normalized extension as produced by key(); it is what toString and getFormat return and the
	 * tie-break in compareTo.
	 */
	String ext;

	public enum Format { 
		kUnknownFormat, kMP3Format, kAACFormat, kM4AFormat, kM4BFormat, kMP4Format, 
		kAIFFFormat, kWAVFormat, kM4PFormat, kMovFormat, kAVIFormat, kM4VFormat, 
		kPDFFormat, kMPGFormat, kOGGFormat, kM4RFormat, kAAFormat, kITLPFormat,
		kMPGA, kAIFF, kAIFC, kCDA, kCDDA, kMP2, kFLAC }

	public enum Kind	{
		kMediaKindUnknown, kMediaKindAudio, kMediaKindMovie, kMediaKindImage,
		kMediaKindPDF, kMediaKindITLP, kMediaKindRingtone, kMediaKindBook, kMediaKindOther}

	private Kind kind = Kind.kMediaKindUnknown;
	protected Format format = Format.kUnknownFormat;
	/**
	 * Registry keyed by extension; get, validMediaType and the substring search in
	 * getFromITunesKind read it.
	 */
	static Hashtable<String, MediaKind> kinds = new Hashtable<String, MediaKind>();
	/**
	 * Maps iTunes kind descriptions to kinds; init seeds it and getFromITunesKind adds every
	 * answer it works out.
	 */
	static Hashtable<String, MediaKind> iTunesKind = new Hashtable<String, MediaKind>(); 

	static Hashtable<?, ?> ids = new Hashtable<Object, Object>(20);
	/**
	 * Every registered kind in registration order, the source for the array and incompatibility
	 * queries.
	 */
	static ArrayList<MediaKind> list = new ArrayList<MediaKind>(20);
	static ArrayList<MediaKind> audioKinds = new ArrayList<MediaKind>(20);
	static ArrayList<MediaKind> videoKinds = new ArrayList<MediaKind>(20);

	boolean isAAC = false;
	boolean isMP3 = false;
	private boolean hasVideo = false;
	private boolean lossless = false;
	boolean isAIFF = false;
	/**
	 * Number of library tracks of this kind; only the synchronized increment and decrement change
	 * it.
	 */
	private int libraryCount = 0;

	boolean iTunesSupport = true;

	// declared before the static block so that init() replaces it with the registered kind
	public static MediaKind kUnknown = new MediaKind("unk", Format.kUnknownFormat, false);

	static {
		init();
	}

	/**
	 * Keeps only the text after the last dot, lowercased, so "Song.MP3" and "mp3" both give "mp3",
	 * "a.tar.gz" gives "gz", and null is treated as "unk".
	 */
	public static String key(String ext) {
		if(ext == null) ext = "unk";
		int ch = ext.lastIndexOf('.');
		if(ch != -1) {
			return ext.substring(ch + 1, ext.length()).toLowerCase();
		}
		else {
			return ext.toLowerCase();
		}
	}

	private static MediaKind add(Format id, String ext) {
		return add(id, ext, false);
	}

	/**
	 * Rejects an extension already registered with IllegalArgumentException, so running init() a
	 * second time fails on the first entry. Each new kind goes into exactly one of the audio or
	 * video lists, chosen by the video flag.
	 */
	public static MediaKind add (Format id, String ext, boolean mov) {
		String key = MediaKind.key(ext);
		if(kinds.get(key) != null){
			throw new IllegalArgumentException("bad id-in use");
		}
		MediaKind n = new MediaKind(ext, id, mov);
		if(id == Format.kPDFFormat) { 
			n.kind = Kind.kMediaKindPDF;
		}
		if(n.hasVideo){
			videoKinds.add(n);
		} 
		else {
			audioKinds.add(n);
		}
		list.add(n); 
		kinds.put(ext,n);
		return n;
	} 

	/**
	 * Returns the registry's own list, not a copy, so changes made by callers alter it.
	 */
	public static Collection<MediaKind> getVideoKinds() {
		return videoKinds;
	}

	public static Collection<MediaKind> getAudioKinds() {
		return audioKinds;
	}

	/**
	 * Kind follows the video flag (movie or audio); init later overrides it for audiobooks.
	 */
	public MediaKind(String extension, Format fmt, boolean video) {
		ext = key(extension);
		hasVideo = video;
		format = fmt;
		if(hasVideo){
			kind = Kind.kMediaKindMovie;
		} 
		else {
			kind = Kind.kMediaKindAudio;
		}
	}

	public int getLibraryCount() {
		return libraryCount;
	}

	/**
	 * Only the step from 0 to 1 asks the filter tree to refresh, because that is when the kind
	 * first appears among used kinds.
	 */
	public synchronized void incrementLibraryCount() {
		if(libraryCount == 0) {
			libraryCount = 1;
			if(!Platform.isHeadless()) {
				FilterTree.instance.needRefresh();
			} 
		}
		else {
			libraryCount++;
		} 
	}

	/**
	 * Refreshes when the count falls back to 0 so the now-unused kind can drop out of the filter
	 * tree.
	 */
	public synchronized void decrementLibraryCount() {
		libraryCount--;
		if(libraryCount == 0 && !Platform.isHeadless()) {
			FilterTree.instance.needRefresh();
		}
	}

	@Override
	public String toString() {
		return ext;
	}

	public boolean isVideoKind() {
		if(kind == Kind.kMediaKindMovie) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * Leaves format and kind unknown, so such an instance reports supported() false and isOther()
	 * true.
	 */
	public MediaKind(String extension) {
		ext = key(extension);		
	}

	/**
	 * Registration order sets the order of list and so of the audio, video and incompatible
	 * collections.
	 */
	public static void init() {
		MediaKind n;
		n = add(Format.kMP3Format,"mp3");
		n.isMP3 = true;
		iTunesKind.put("MPEG audio file", n);

		n = add(Format.kAACFormat,"aac");
		n.isAAC = true;

		n = add(Format.kM4AFormat,"m4a");
		n.isAAC = true;
		iTunesKind.put("AAC audio file", n);
		iTunesKind.put("Purchased AAC audio file", n);
		iTunesKind.put("Apple Lossless audio file", n);
		iTunesKind.put("MPEG-4 audio file", n);
		iTunesKind.put("Matched AAC audio file", n);

		n = add(Format.kM4BFormat,"m4b");
		n.isAAC = true;

		n = add(Format.kMP4Format,"mp4", true);
		n.isAAC = true;

		n = add(Format.kAIFFFormat,"aif");
		n.isAIFF = true;
		n.lossless = true;

		n = add(Format.kWAVFormat,"wav");
		iTunesKind.put("WAV audio file", n);

		// "wave" shares kWAVFormat with "wav", so equals and compareTo treat the two as the same
		// kind.
		n = add(Format.kWAVFormat,"wave");

		n = add(Format.kM4PFormat,"m4p");
		iTunesKind.put("Protected AAC audio file", n);

		n = add(Format.kMovFormat,"mov", true);

		n = add(Format.kAVIFormat,"avi", true);
		n.iTunesSupport = false;

		n = add(Format.kM4VFormat,"m4v", true);	
		iTunesKind.put("Protected MPEG-4 video file", n);
		iTunesKind.put("MPEG-4 video file", n);
		iTunesKind.put("Purchased MPEG-4 video file", n);

		n = add(Format.kMPGFormat,"mpg", true);

		n = add(Format.kMPGA,"mpga");

		n = add(Format.kAIFF,"aiff");
		n.isAIFF = true;
		n.lossless = true;
		iTunesKind.put("AIFF audio file", n);

		n = add(Format.kAIFC,"aifc");
		n.isAIFF = true;

		n = add(Format.kCDA,"cda");
		n = add(Format.kCDDA,"cdda");
		n = add(Format.kMP2,"mp2",true);

		n = add(Format.kAAFormat,"aa");
		n.kind = Kind.kMediaKindBook;
		n.iTunesSupport = false;

		iTunesKind.put("Audible file", n);

		n = add(Format.kAAFormat,"aax");
		n.kind = Kind.kMediaKindBook;
		n.iTunesSupport = false;

		n = add(Format.kOGGFormat,"ogg");		
		n.iTunesSupport = false;
		
		n = add(Format.kFLAC,"flac");
		n.lossless = true;
		n.kind = Kind.kMediaKindAudio;
		n.iTunesSupport = false;	
		// These extensions all reuse kAVIFormat and are marked as video without iTunes support.
		String[] movieTypes = {"divx", "mkv", "wmv", "asf", "flv", "ts"};
		for(String t : movieTypes) {
			n = add(Format.kAVIFormat,t,true);
			n.iTunesSupport = false;
		}
		
		// Registered last under "unk", so get("unk") and every failed lookup return this same
		// instance.
		kUnknown = add (Format.kUnknownFormat, "unk", false);
	}

	public boolean supported() {
		boolean b = format != Format.kUnknownFormat;
		return b;
	}

	/**
	 * Decided by format, or by ringtone kind, rather than by the isAAC field; m4p and mp4 count
	 * here too.
	 */
	public boolean isAAC() {
		if((format == Format.kAACFormat) || (isM4A()) 
				|| (isM4B()) || (isM4P()) || isRingtone() || format == Format.kMP4Format) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isRingtone() {
		if(kind == Kind.kMediaKindRingtone) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isM4A() {
		if(format == Format.kM4AFormat) {
			return true;
		} 
		else {
			return false;
		}
	}
	
	public boolean isOGG() {
		if(format == Format.kOGGFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isAudible() {
		if(format == Format.kAAFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isM4B() {
		if(format == Format.kM4BFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isMP4() {
		if(format == Format.kMP4Format) {
			return true;
		} 
		else {
			return false;
		}
	}


	public boolean isMPG() {
		if(format == Format.kMPGFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isM4P() {
		if(format == Format.kM4PFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isMP3() {
		return  isMP3;
	}

	public boolean hasAtomData() {
		if(isAAC() || isQTMov()) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isAIFF() {
		return isAIFF;
	}

	public boolean isQTMov() {
		if(format == Format.kMovFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean mayHaveVideo() {
		return hasVideo;
	}

	public boolean iTunesSupport() {
		return iTunesSupport;
	}

	public boolean isAudio() {
		if(kind == Kind.kMediaKindAudio) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isOther() {
		if(kind == Kind.kMediaKindUnknown) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean isWAV() {
		if(format == Format.kWAVFormat) {
			return true;
		} 
		else {
			return false;
		}
	}

	@Override
	public boolean equals(Object other) { 
		if(other == null) return false;
		// Compares format only, so "aa" and "aax" are equal; a non-MediaKind argument throws
		// ClassCastException.
		MediaKind that = (MediaKind) other;
		if(this.format == that.format) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * Same format gives 0; otherwise higher library count comes first, e.g. mp3 at 5 against m4a
	 * at 2 gives 2 - 5 = -3, so mp3 sorts ahead; equal counts fall back to extension order.
	 */
	public int compareTo(MediaKind that) {
		if(this.format == that.format) {
			return 0;
		} 
		else if (that.libraryCount == this.libraryCount) {
			return ext.compareTo(that.ext);
		} 
		else {
			return that.libraryCount - libraryCount;
		}
	}

	/**
	 * Only kinds used by at least one library track, sorted by compareTo.
	 */
	public static MediaKind[] getCurrentArray() {
		ArrayList<MediaKind> l = new ArrayList<MediaKind>();
		for(int x = 0; x < list.size(); x++) {
			MediaKind k = list.get(x);
			if(k.libraryCount > 0) {
				l.add(k);
			}
		}
		Collections.sort(l);
		MediaKind[] out = new MediaKind[l.size()];
		l.toArray(out);
		return out;
	}

	public static MediaKind[] getAllMediaKinds() {
		ArrayList<MediaKind> l = new ArrayList<MediaKind>();
		l.addAll(list);
		Collections.sort(l);
		MediaKind[] out = new MediaKind[l.size()];
		l.toArray(out);
		return out;
	}

	public static boolean validMediaType(String s) {
		MediaKind k = (kinds.get(MediaKind.key(s)));
		if(k == null) return false;
		return true;
	}

	public String getFormat() {
		return ext;
	}

	public static String getExtension(File f) {
		return MediaKind.key(f.getName());
	}

	public static String getExtension(String fname) {
		return MediaKind.key(fname);
	}

	public static MediaKind get(File f) {
		return MediaKind.get(f.getName());
	}

	/**
	 * Never returns null; unregistered extensions map to kUnknown.
	 */
	public static MediaKind get(String ext) {
		MediaKind k = kinds.get(MediaKind.key(ext));
		if(k == null){
			return kUnknown;
		}
		return k;
	}

	public boolean isBook() {
		if(isAudible() || isM4B()) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * A cached answer other than kUnknown is returned at once, so kUnknown results are worked out
	 * again on each call.
	 */
	public static MediaKind getFromITunesKind(String kind, String ext) {  
		MediaKind k = iTunesKind.get(kind);
		if(k != null && k != kUnknown) {
			return k;
		}
		// get() never yields null, so a non-empty ext always decides the result and skips the text
		// search below.
		if(ext != null && ext.length() > 0) {
			k = MediaKind.get(ext);
		}
		String lcKind = kind.toLowerCase();
		if(k == null) {
			if(lcKind.contains("mpeg audio")) {
				k = MediaKind.get("mp3");
			}
			// Runs after the "mpeg audio" check and overrides it on any match; when the text
			// contains several keys, the hashtable's iteration order decides which one wins.
			for (Map.Entry<String, MediaKind> entry : kinds.entrySet()) {			    
			    if(lcKind.contains(entry.getKey())) {
			    	k = entry.getValue();
			    	ext = entry.getKey();
			    	break;
			    }
			}
		}
		if (k == null) {
			k = kUnknown;
		}
		// Caches the answer under the exact kind string, including kUnknown.
		iTunesKind.put(kind, k);
		return k;
	}

	public boolean isFlac() {
		return MediaKind.Format.kFLAC.equals(format);
	}

	public static Collection<MediaKind> getITunesIncompatible() {
		ArrayList<MediaKind> l = new ArrayList<MediaKind>();
		for(MediaKind k : list) {
			if(!k.iTunesSupport) {
				l.add(k);
			}
		}
		return l;
	}
	
	/**
	 * When headless the built path is returned unchecked; otherwise a missing image falls back to
	 * avi.png for video kinds or file.png for the rest.
	 */
	public static String getFileImagePath(MediaKind kind) {
		String image = "files10/" + kind.getFormat().toLowerCase() + ".png";
		
	    if(!Platform.isHeadless()) {					
			if(PaintShop.getImage(image, false) == null) {
				if(kind.mayHaveVideo()) {
					image = "files10/avi.png";
				} 
				else {
					image = "files10/file.png";
				}
			} 
		}
	   return image;

	}
}
