/*
 * Serves source 0's library to a playback client as a lazily created shared instance. It filters
 * playlists and tracks by a format-compatibility test and lists albums, artists and genres through
 * TrackManager. findTracks dispatches on the type of a category object, and getStream opens a
 * track's file by its ID. Every library query goes through the src constant, so this class never
 * sees the other source.
 */
package ss.tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.util.log.DebugLog;

public class TrackSource{

	/**
	 * Read from the managers' singletons when this object is built, so a later replacement of
	 * either singleton is not seen here.
	 */
	protected TrackManager tm = TrackManager.instance;
	protected PlaylistManager pm = PlaylistManager.instance;
	static TrackSource ts = null;
	
	static final int src = 0;
	
	
	public static TrackSource getInstance() {
		// Created on first call and reused afterwards.
		if (ts == null)
			ts = new TrackSource();
		return ts;
	}
	public void standaloneInit() {	
		pm.init();
	}

	public void println(Object t) {
		DebugLog.println(t);
	}
	
	
	//compatible with your device.
	public Collection<Playlist> getPlaylists(boolean isIPhone) {
		// Skips folders, empty playlists and master playlists of more than 500 tracks; the rest
		// are kept if any track passes trackCompatible, then sorted by the playlist manager.
		ArrayList<Playlist> l = pm.getLocalPlaylists();
		ArrayList<Playlist> subset = new ArrayList<Playlist>();
		
		for (int x = 0; x < l.size(); x++) {
			Playlist p = (Playlist)l.get(x);
			if (p.isFolder())
				continue;
			if (p.length() == 0)
				continue;
			if (p.isMaster() && p.length() > 500)
				continue;
			
			Track [] t = p.getTrackArray();  
			boolean ok = false;
			for (int i = 0; i < t.length; i++) {
				if (trackCompatible(t[i], isIPhone)) {
					ok = true;
					break; // allow partial compatibility. 
				}
			}				
			
			if (ok) {			
				subset.add(p);
			}
		}
		pm.sort(subset);
		return subset;
	}
	
	/**
	 * Keeps only compatible tracks, in playlist order.
	 */
	public ArrayList<Track> getPlaylistTracks(Playlist p) {		
		ArrayList<Track> l = new ArrayList<Track>();
		for (Track t : p.getTrackArray()) {
			// making sure it's supported..
			if (trackCompatible(t))
				l.add(t);
		}
		return l;
	}
	
	
	public Collection<Album> getAlbums() {	
		return (TrackManager.instance.getAlbums(src, true));
	}

	private ArrayList<Comparable> sort(HashSet<Comparable> m) {
		ArrayList<Comparable> l = new ArrayList<Comparable>(m.size());
		l.addAll(m);
		Collections.sort(l);
		return l;
	}
	
	public Collection<Artist> getArtists() {		
		return TrackManager.instance.getArtists(src, true);		
	}

	public Collection<Genre> getGenres() {
		return TrackManager.instance.getGenres(src, true);
	}	
	
	/**
	 * MP4 tracks need only nonzero video dimensions. Other formats also need transcoding enabled
	 * by both the constant and the global setting, a kind that may have video, and hasVideo true.
	 */
	public boolean isVideoCompatible(Track t) {
			if (t.isMP4()) {				
				if (t.getVideoHeight() == 0)
					return false;
				if (t.getVideoWidth() == 0)
					return false;
				return true;
			} else {
				if (!SuperSyncConstants.kAllowTranscodeVideo)
					return false;
				if (!Globals.getGlobals().enableTranscode) 
					return false;					
				if (!t.getKind().mayHaveVideo()) 
					return false;
				
				if (t.getVideoWidth() == 0 || t.getVideoHeight() == 0)
					return false;
				
				if (t.hasVideo()) {
					return true;
				} else {
					// Both branches give false, so a non-MP4 track without video is never listed.
					if (t.isMP3())
						return false;
					// we have transcode & its mayhavevideo...
					
					return false;
				}
			}
	}
	
	public Collection<Track> getVideos() {		
		ArrayList<Track> m = new ArrayList<Track>();
		// Sorted afterwards by Track's natural order.
		for (Track t: tm.getTracks(src)) {
			if (isVideoCompatible(t)) {
				m.add(t);
			}				
		}
		Collections.sort(m);
		return m;
	}

	/**
	 * isIPhone does not affect the result: MP3 always passes, and MPG or MP4 kinds pass only in
	 * dev-only builds.
	 */
	public boolean trackCompatible(Track t, boolean isIPhone) {
		if (t.isMP3())
			return true;
		if (SuperSyncConstants.supersync_dev_only) {
			if (t.getKind().isMPG())
				return true;
			if (t.getKind().isMP4())
				return true;
		}
		return false;
	}
	
	// Defaults to a non-iPhone device..
	private boolean trackCompatible(Track t) {
		return trackCompatible(t, false);
	}
	
	ArrayList<Track> findGenere(Genre ge) {
		ArrayList<Track> ar = new ArrayList<Track>();		
		for (Track t : tm.getTracks(src)) {
			// Uses TrackItem.equals, so the match is by uniqueID, or by lowercase name in dev-only
			// builds.
			if (t.genreItem.equals(ge))
				ar.add(t);
		}
		return ar;
	}

	ArrayList<Track>  findAlbum(Album ge) {
		ArrayList<Track> ar = new ArrayList<Track>();		
		for (Track t: tm.getTracks(src)) {
			if (t.albumItem.equals(ge)) {
				ar.add(t);
			}	
		}
		return ar;
	}
	
	ArrayList<Track> findArtist(Artist ge) {
		ArrayList<Track> ar = new ArrayList<Track>();
		for (Track t: tm.getTracks(src)) {
			if (t.artistItem.equals(ge)) {
				ar.add(t);
			}
		}
		return ar;
	}
	
	public ArrayList<Track> getDisplayable() {
		ArrayList<Track> ar = new ArrayList<Track>();		
		for (Track t: tm.getTracks(src)) {
			if (trackCompatible(t))
				ar.add(t);
		}
		return ar;		
	}
	
	
	/**
	 * A null argument returns every compatible track. A Playlist returns its own tracks unfiltered
	 * and unsorted. Any other unknown type is logged and, like any Throwable caught here, yields a
	 * new empty list.
	 */
	public ArrayList<Track> findTracks(Object ti) {
		ArrayList<Track> ar = null;
		try {		
			if (ti == null){
				ar = getDisplayable();
			} else if ( ti instanceof Genre ) {
				ar = findGenere((Genre)ti); 
			} else if (ti instanceof Album) {
				ar =findAlbum((Album)ti); 
			} else if (ti instanceof Artist) {
				ar = findArtist((Artist)ti); 
			} else if (ti instanceof Playlist) {
				return ((Playlist)ti).getTracks();
			} else {					
				println("bad find ti: " + ti);
			}
			if (ar != null){
				Collections.sort(ar);
				return ar;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new ArrayList<Track>();	
	}

	
	
	public InputStream getStream(int index) throws IOException {
		// Looks the ID up in source 0; an unknown ID, an incompatible format or a missing file
		// each end in IOException.
		Track t = tm.findByID(0, index);
		if (t != null) {
			if (!trackCompatible(t)) {
				throw new IOException("Track "+ t.getTitle() +" can't be played on tivo - file type:" + t.getKind().toString());
			}
			File f = t.getFileExists();
			if (f != null)				
				return new FileInputStream(f);
			throw new IOException ("file reference unavailable for track:"+t);
		}
		throw new IOException("track not found index:" + index);
	}
	
}
