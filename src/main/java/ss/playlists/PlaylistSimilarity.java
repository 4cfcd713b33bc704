package ss.playlists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

/**
 * A class to report the similarities of two playlists.
 */
public class PlaylistSimilarity {

	/**
	 * Track similarity enum. these are the main visually important indications of track matching.
	 * names of these suggest text to display.
	 * 
	 */
	public enum MatchStatus {
		Synchronized,				// Marker Persists	
		Substitute,					// Marker and Track Persists
		Contains_Track,				// Another track of same name. PRE Persists
		Mismatch, 					// tracks appear different
		In_Both_Libraries,			// No Marker
		To_Be_Transfered,			// empty
		Can_Not_Copy, 				// Not in iTunes		
		Waiting_For_iTunes,			// no iTunes id.
		Invalid;
		
		/**
		 * To_Be_Transfered becomes "To Be Transfered".
		 */
		public String displayName() {
			return name().replace('_', ' ');
		}
	}

	// the two playlists in input order.
	final public Playlist playlist[];
	final public Playlist p1, p2;
	final public Playlist local, remote;
	final public int bigPlaylist;
	
	final Track tracks[][] = new Track[2][];
	final int maxTracks;
	final boolean sourceMatch;
	final boolean twoPlaylists;
	final int account[][];
	final boolean areSynched;
	final boolean syncable;		// only valid when 2 playlists.
	
	/**
	 * this is an ambiguous statistics class for two playlists (either pair or single)
	 * to the caller it looks based on input order.
	 * 
	 * @param p1 local or left hand playlist may be local
	 * @param p2 remote or right hand playlist may be local, if not the same source as p1
	 */

	public PlaylistSimilarity(Playlist p1, Playlist p2) {
		
		this.p1 = p1;
		this.p2 = p2;
		
		// local and remote indexes;
		playlist = new Playlist[] { p1, p2 };
			
		for (int x = 0; x < 2; x++) {
			tracks[x] = playlist[x] != null ? playlist[x].getTrackArray() : new Track[0];
		}
		
		maxTracks = Math.max(total(0), total(1));
		
		// quik and durty
		bigPlaylist = tracks[1].length < tracks[0].length ? 1 : 0;
		
		boolean m = false;
		if (p1 != null && p2 != null) {
			twoPlaylists = true;
			m = p1.getSource() == p2.getSource() ; 
			// True only when p2 is p1's replace playlist; always false with fewer than two
			// playlists.
			syncable = p2.equals(PlaylistSyncManager.getReplacePlaylist(p1));
		} else {
			twoPlaylists = false;
			syncable = false;
		}
					
		sourceMatch = m;
		// One row of counters per table, indexed by MatchStatus ordinal, so adding an enum value
		// resizes it automatically.
		account = new int[2][MatchStatus.values().length];
		account();		
		areSynched = p1 != null && p2 != null && PlaylistManager.instance.areSynched(p1, p2);
		
		// Local and remote are only resolved when the sources differ, so a same-source pair leaves
		// both null. With one playlist, only that playlist's side is set.
		if (!sourceMatch) {
			if (p1 != null && p1.isLocal()) {
				local = p1;
			} else if (p2 != null && p2.isLocal()) {
				local = p2;
			} else {
				local = null;
			}

			if (p1 != null && p1.isRemote()) {
				remote = p1;
			} else if (p2 != null && p2.isRemote()) {
				remote = p2;
			} else {
				remote = null;
			}

		} else {
			// both are the same. 
			local = null;
			remote = null;
		}
	}
	

	/**
	 * Clear Account.
	 */
	private void clear() {
		for (int x = 0; x < 2; x++) {
			for (MatchStatus s : MatchStatus.values()) {
				account[x][s.ordinal()] = 0;
			}
		}
	}

	/**
	 * Set Account
	 */
	private void account() {
		// Recounts every row from scratch. Counts reflect manager state at this call, not later
		// changes.
		clear();
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < tracks[x].length; y++) {
				MatchStatus stat = getStatus(x, y);
				// adds to account
				account[x][stat.ordinal()]++;
			}
		}
	}

	/**
	 * get a list of tracks with the current status.
	 */
	public List<Track> getTracks(int table, MatchStatus s) {
		ArrayList<Track> list = new ArrayList<Track>();
		for (int x = 0; x < tracks[table].length; x++) {
			if (s.equals(getStatus(table, x))) {
				list.add(tracks[table][x]);
			}
		}
		return list;
	}
	
	/**
	 * Returns the count of tracks having the status.
	 * @param table local 0 or remote 1
	 * @param s Status to search for.
	 * @return count of tracks with matching status
	 */
	public int getStatusCount(int table, MatchStatus s) {
		// Reads the counts cached by the last account() run, unlike getTracks, which recomputes
		// each row.
		return account[table][s.ordinal()];
	}

	/**
	 * 
	 * @param table 0 local 1 remote and return the status of corresponding
	 * @param index track in that list
	 * @return the match status of that track
	 */
	public MatchStatus getStatus(int table, int index) {
		
		// Rows are paired across the two tables by index, so row 3 of table 0 is judged against
		// row 3 of table 1. Reordering either array changes every status.
		int other = (table + 1) % 2;
		Track t1 = trackAt(table, index);
		Track t2 = trackAt(other, index);	
				
		// Both are null only when index is past the end of both arrays.
		if (t1 == null && t2 == null) {
			assert (false);
			return MatchStatus.Invalid;
		}
			
		// An empty cell is filled with the sync partner of the other side's track. If that
		// partner's first synchronized track is a different track, the row is a substitute.
		if (t1 == null) {
			t1 = getSyncTrack(t2);
			if (t1 != null && !t2.equals(t1.getFirstSynchronizedTrack())) {
				return MatchStatus.Substitute;
			}
		}
		
		if (t2 == null) {
			t2 = getSyncTrack(t1);
			if (t2 != null && !t1.equals(t2.getFirstSynchronizedTrack())) {
				return MatchStatus.Substitute;
			}
		}
		
		if (t2 != null) {
				// Checked before similarity, so a partner without a persistent ID always reports
				// Waiting_For_iTunes.
				if (!t2.hasPersistentID()) {
					return MatchStatus.Waiting_For_iTunes;
				}
	
				TrackFlag flag = TrackManager.instance.findSimilarity(t1, t2);
				if (flag != null) {
					if (TrackFlag.kSynchronized.equals(flag)) {
						return MatchStatus.Synchronized;
					} else if (TrackFlag.kPossibleDuplicateDifferentSource.equals(flag)) {
						return MatchStatus.Substitute;	
					} else if (TrackFlag.kPossibleDuplicateSameSource.equals(flag)) {
						return MatchStatus.Substitute;	
					}
				}
		}
		
		// Reached when no similarity flag matched. A track present elsewhere in the other
		// playlist, just not at this row, is a substitute.
		if ( playlist[other] != null && playlist[other].containsTrack(t1)) {
			return MatchStatus.Substitute;
		}

		Track r1 = TrackManager.instance.findPossibleTrack(other, t1);

		
		// A copy error on the found counterpart wins over In_Both_Libraries.
		if (r1 != null) {
			if (r1.getFlag(TrackFlag.kCopyError)) {
				return MatchStatus.Can_Not_Copy;
			}
			return MatchStatus.In_Both_Libraries;
		}
		
		// Only reached when no counterpart exists; any of these flags keeps the track from being
		// transferred.
		if (t1 != null && t1.getFlag(TrackFlag.kNotFound)) {
			return MatchStatus.Can_Not_Copy;
		}
		if (t1 != null && t1.getFlag(TrackFlag.kCopyError)) {
			return MatchStatus.Can_Not_Copy;
		}if (t1 != null && t1.getFlag(TrackFlag.kNotInITunes)) {
			return MatchStatus.Can_Not_Copy;
		}

		// not found, no error.
		return MatchStatus.To_Be_Transfered;
	}

	
	public Track getSyncTrack(Track t) {
		return PlaylistSyncManager.getSyncTrack(t);
	}

	/**
	 * empty list.
	 */
	public PlaylistSimilarity() {
		// Both tables are empty, so every count is zero and local and remote are null.
		this(null, null);
	}
	
	/**
	 * Not to be used by gui.
	 * @param i array index
	 * @return tracks
	 */
	public Track[] tracks(int i) {
		// Returns the internal array itself.
		return tracks[i];
	}
	
	/**
	 * Track count of the playlist at index i, 0 if there is none.
	 */
	private int total(int i) {
		if (playlist[i] != null) {
			return	playlist[i].length();
		}
		return 0;
	}

	/**
	 * generate a string describing the playlists 
	 */
	public String getTrackInfo(int x) {
		
		if ( playlist[x] == null) {
			return "";
		}

		if (playlist[x].isFolder()) {
			return "";
		}
		
		String out = "";

		out += "Tracks: " + total(x);
		
		if (total(x) > 0) {
			out += " {";
			for (MatchStatus s : MatchStatus.values()) {
				if (account[x][s.ordinal()] > 0) {
					// One status covering every track prints e.g. "Tracks: 5 { all tracks
					// Synchronized}". Otherwise counts are listed, e.g. "Tracks: 5 {
					// Synchronized:3 Mismatch:2}".
					if ( account[x][s.ordinal()] == total(x))
						out += " all tracks " + s.name().replaceAll("_", " ") ;
					else
						out += " " + s.name() + ":" + account[x][s.ordinal()] ;
				}
			}
			out += "}";
			return out;
		}
		
		return out;
	}

	public String getSimilartyString() {
		String out = ""; 
		if ( p1 != null && p2 != null) {
			out = PlaylistManager.instance.comparePlaylists(p1,p2);
		}  else {
			out = "N/A";
		}
		return out;
	}
	
	/**
	 * this method contains a critical algorithm for the playlistmanager synch
	 * button.
	 * 
	 * @return String describing action.
	 */
	public String getTrackSyncAction(int which) {
		String out = "";

		// which is the source playlist.
		Playlist p = playlist[which];

		Collection<Track> list = getTracksToSync(which);
		if (p != null && list.size() > 0) {
			// Stays empty unless this side was the last one prerolled and has tracks to send.
			out = p.isLocal() ? "Put" : "Get";
			out += " " + list.size() + " track(s).";
		}
		return out;
	}

	/**
	 * this method contains a critical algorithm for the playlistmanager synch
	 * button. it check to see if it will sync or update the playlist.
	 * 
	 * @return String describing action. uses playlist manager status.
	 */
	public String getSyncAction(int which) {
		String out = "";
		
		
		String trackSyncAction = getTrackSyncAction(which);

		// which is the source playlist.
		Playlist p = playlist[which];
		if (p != null)  {
			String action = p.isLocal() ? "Put" : "Get";
			Collection<Track> list = getTracksToSync(which);
			if (list.size() > 0) {
				out += action + " " + list.size() + " tracks. ";
			} 
			if (canSync(which)) {
				out += action + " playlist. ";
			} else if (canUpdate(which)) {
				out += action + " " + p + " updating " + playlist[(which+1) % 2];
			} else  {
				// Reached when neither action applies, which relies on canSync() giving a
				// non-empty reason.
				assert(p.canSync().length() > 0);	
				out += "Playlist " + p.canSync();
			}
		}
		
		if (trackSyncAction.length() > 0) {
			return trackSyncAction + " " + out; 
		} else {
			return out;
		}
	}

	
	/**
	 * determine playlist action button text for which 0/local 1/remote. 
	 * @param which 0/local 1/remote
	 * @return the text. never null
	 */
	public String syncActionButtonText(int which) {
		String lm = "";		
		String what = "Playlist";
		
		if (playlist[which] != null) {
			lm = playlist[which].isLocal() ? "Local " : "Remote ";
			if (playlist[which].isFolder()) { 
				what = "Folder";
			}
		}
				
		// The verb comes from the column index here, not from whether the playlist is local as in
		// getSyncAction.
		String action = which == 0 ? "Put" : "Get";
		
		String out = action + " " + lm + what;
		
		if (canUpdate(which)) {
			out += " (Update)";
		}
		
		return out;
	}
	
	/**
	 * generate the help string.
	 */
	public String syncActionButtonHelp(int which) {
		String out = "Click to " + (which == 0 ? "Put Playlist" : "Get Playlist" );
		
		if (playlist[which] != null) {
			syncActionButtonState(which);
		}
	
		return out;
	}
	
	/**
	 * determine if we can do action on which side
	 */
	public boolean syncActionButtonState(int which) {

		if (canUpdate(which) || canSync(which)) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * @param which source 0 local; 1 remote
	 * @return true if the destination already has the playlist.
	 */
	public boolean canUpdate(int which) { 
		Playlist src = playlist[which];
		Playlist dst = playlist[ (which+1) % 2];
		if (src != null && dst != null) {
			// Needs both sides and an empty sync message from the source. canSync needs the
			// destination absent, so the two are never both true.
			return src.canSync().length() == 0;
		}
		return false;
	}
	
	/**
	 * determine if a playlist can be put on the other side. 
	 * this is a playlist sync
	 * NOT TRACK Sync use getTracksToSync()
	 * 
	 * @param which 0 local; 1 remote 
	 * @return true if we can do a playlist sync
	 */
	public boolean canSync(int which) {
		Playlist src = playlist[which];
		Playlist dst = playlist[ (which+1) % 2];
		if (src != null && dst == null) {
			String s = src.canSync();
			return  s.length() == 0;
		}
		return false;
	}
	
	/**
	 * get Track at position. if there is one.
	 */
	public Track trackAt( int which,int row){

		Track [] l = tracks[which];
		// Rows past the end of this array give null; a negative row throws.
		if ( row < l.length) {
			return l[row];
		}
		return null;
	}


	public Playlist getLocal() {
		return local;
	}
	
	public Playlist getRemote() {
		return remote;
	}
	
	// diagnostics.
	ArrayList<Track> missingTracks = new ArrayList<Track>();
	ArrayList<Track> cloudTracks = new ArrayList<Track>();
	ArrayList<Track> substituteTracks = new ArrayList<Track>();
	
	HashSet<Track> tracksToSync = new HashSet<Track>();
	Playlist prerolled = null;
	HashSet<String> errors = new HashSet<String>();
	HashSet<String> warnings = new HashSet<String>();
	int syncdTracks = -1;

	/**
	 * Get a list of tracks that should be transferred to the opposite side.
	 * @param which 0 local 1 remote
	 * @return List of tracks that are copyable to the opposite.
	 */
	public Collection<Track> getTracksToSync(int which) {
		// Only the playlist last passed to prerollSync gets the shared set, which the next preroll
		// clears; any other side gets a new empty set.
		if (prerolled == null || !prerolled.equals(playlist[which])) {
			return new HashSet<Track>();
		}
		return tracksToSync;
	}
	
	
	
	/**
	 * diagnostics only. On this object.
	 * will clear lists. will fillin information, but only with a playlist that is on this page
	 */
	public void prerollSync(int i ) {
		prerollSync(playlist[i]);
	}
	
	/**
	 * Every diagnostic is reset first, so an early return leaves at most the one error message.
	 */
	public void prerollSync(Playlist p ) {
	
		
		// remove all of the intials.
		errors.clear();
		warnings.clear();
		missingTracks.clear();
		substituteTracks.clear();
		cloudTracks.clear();
		syncdTracks = -1;
		tracksToSync.clear();
		// Set before validation, so a playlist that fails a check still makes getTracksToSync
		// return the shared, empty set.
		prerolled = p;
		account();
		
		// get interesting playlist report diagnostic message.
		if (p == null) {
			return;
		} else if ( !p.equals(p1) && !p.equals(p2) ) {
			assert(false);
			errors.add("Playlist Not Found");
			return; 
		}
		
		Source src = Source.getSource(p.source);
		if (src == null) {
			errors.add("Playlist Source Not Found");
			return ;
		}
		Source dst = Source.otherSource(src);
		if (dst == null) {
			errors.add("Playlist Destination Not Found");
			return ;
		}
		String err = p.canSync();
		if (err.length() > 0) {
			errors.add(err);
			return;
		}

		if (!p.isFolder()) {
			// -1 means nothing was counted (null playlist, failed check or folder). Otherwise this
			// counts tracks that already have a synchronized partner.
			syncdTracks = 0;
			for (Track t : p.getTracks()) {
				// Cloud and disk checks apply to local playlists only; a cloud track is never also
				// counted as missing.
				if (p.isLocal()) {
					if (t.onCloud()) {
						cloudTracks.add(t);
					} else if (t.getFileExists() == null) {
						missingTracks.add(t);
					}
				}
				
				Track syncTrack = t.getFirstSynchronizedTrack();
				
				if (syncTrack == null) {
					// no connection in cache, see if we can craete sync
					// can we create a synch with the other side?
					String msg = dst.canSync(t);
					boolean canSync = msg.length() == 0;
					
					// A track the destination accepts is queued. Otherwise a matching track on the
					// other source, if found, is recorded as a substitute; the other-side track is
					// stored, not t.
					if (canSync) {
						tracksToSync.add(t);
					} else {
						syncTrack = TrackManager.instance.findPossibleTrack(p.otherSource(), t);
						if (syncTrack != null) {
							substituteTracks.add(syncTrack);
						}
					}
				} else {
					syncdTracks += 1;
				}
			}
		}

		// Cloud tracks go to errors and block the sync; missing and substituted tracks are only
		// warnings.
		if (cloudTracks.size() > 0) {
			errors.add("(" + cloudTracks.size() + ") Local Tracks on Cloud must be downloaded first");
		}
		
		if (missingTracks.size() > 0) {
			warnings.add("(" + missingTracks.size() + ") Local Tracks not found on disk.");
		}

		if (substituteTracks.size() > 0) {
			warnings.add("(" + substituteTracks.size() + ") tracks were substituted.");
		}

		account();
	}

	/**
	 * extended diagnostics. creates multiline string listing of stuff.
	 * @param sep line separator
	 */
	public String inspect(String sep) {
		String out = "";
		
		for (int x = 0; x < 2; x++) {
			if (playlist[x] != null) {
				out += inspect(playlist[x], sep);
			}
		}
		
		return out;
	}
	
	/**
	 * return inspection of particular playlist.
	 * @param p the playlist on this object. returns error if not found.
	 * @param sep line separator
	 */
	public String inspect(Playlist p, String sep) {
		String out = "";
		
		if (p != null) {
			out += p.toString();
			out += sep;
			
			out += p.inspect();
			
			// Overwrites this object's diagnostic state, so inspect(sep) leaves the state of the
			// last playlist inspected.
			prerollSync(p);
				
			if (tracksToSync.size() > 0) {
				out += "Tracks To Sync: " + tracksToSync.size() + " of " + p.length() + sep;
			}
			
			out += sep;

			out += "Warnings: " + warnings.size() + sep;
			for (String w : warnings) {
				out += w + sep;
			}
			out += "Errors: " + errors.size() + sep;
			for (String w : errors) {
				out += w + sep;
			}

			out += "CanSync: "+ p.canSync() ;  
				
		} else {
			out = "No Playlist";
		}
		
		
		return out;
	}

	public Collection<String> getSyncErrors() {
		return errors;
	}

	public Collection<String> getSyncWarnings() {
		return warnings;
	}


	/**
	 * Compare this particular object and decide if we should do a full redraw. as ultimately when you 
	 * replace a playlist to a remote you generate a new playlist. and execute comparison
	 * with list of same tracks, but completely different object.
	 *  
	 * @param cmp other class to compare to
	 * @param zIndex 0 local, 1 remote 
	 * @return true if need to make the copy object (cllassically the menu like button) 
	 */
	public boolean needRedraw(PlaylistSimilarity cmp, int zIndex) {
		// No previous comparison means a redraw.
		if (cmp == null)
			return true;

		Playlist p1 = playlist[zIndex];
		Playlist p2 = cmp.playlist[zIndex];

		if (p1 == null && p2 != null) {
			// asserts laways new comparison.
			return true;
		}
		if (p2 == null && p1 != null) {
			return true;
		}
		if (p1 != null && p2 != null) {
			if (p1.length() != p2.length()) {
				// added or removed something
				return true;
			}
			
			if (p1.isSynched() != p2.isSynched()) {
				return true;
			}
			
			
			// look at the various calculated statuses.
			for (MatchStatus e : MatchStatus.values()) {
				// Equal per-status counts count as unchanged even when different tracks carry
				// them.
				if (account[zIndex][e.ordinal()] != cmp.account[zIndex][e.ordinal()]) {
					return true;
				}
			}
		}
		
		return false;
	}


}
