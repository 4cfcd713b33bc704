/*
 * Pairs two tracks that a comparison found alike and tags both with a TrackFlag. The constructor
 * sets the flag on each track, fixes whether both come from the same source and records the CRC
 * match from TrackManager. install() adds the pair to each track's similar-track list, creating
 * the list if needed. uninstall() removes the pair from those lists and clears a track's flag only
 * when no remaining pair of that track still carries it.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.List;

import ss.util.log.DebugLog;

public class SimilarTrack {
	boolean exact;
	public final boolean sameLib;
	boolean crcMatch;
	public final Track[] tracks = new Track[2];
	public TrackFlag flag;

	public SimilarTrack (Track t1, Track t2, TrackFlag f)
	{
		tracks[0] = t1; tracks[1] = t2; flag = f;
		exact = flag == TrackFlag.kSynchronized;
		// Computed once from sourceID; changeFlag never updates it.
		sameLib = (track1().sourceID ==  track2().sourceID);
		changeFlag(f);
		
		// A pair of one track with itself is only reported, and construction still completes.
		if(t1.equals(t2) || t1.getUID() == t2.getUID()) {
			DebugLog.report("t1==t2 for ST");
		}
	}

	public final Track track1() { return tracks[0];}
	public final Track track2() { return tracks[1];}

	public boolean isExact() { return exact;}

	public boolean isSynced() 
	{ 	
		if(exact && !sameLib) return true;
		return false; }

	// true if both tracks have this flag
	public boolean hasFlag(TrackFlag f)
	{ 	
		if(track1().getFlag(f) && track2().getFlag(f)) return true;
		return false; 
	}

	/**
	 * Sets the new flag on both tracks but leaves any previous flag set on them.
	 */
	public void changeFlag(TrackFlag i)
	{ 
		this.flag = i;
		exact = (flag == TrackFlag.kSynchronized);
		crcMatch = TrackManager.crcMatch(track1(), track2());
		track1().setFlag(flag, true);
		track2().setFlag(flag, true);
	}

	public boolean isSameLib() { return sameLib; }
	public boolean isDupDiff() 
	{
		if((!sameLib) && (!exact)) return true;
		else return false;
	}
	public boolean isDupSame() { return sameLib;}
	public boolean isCrcMatch() 
	{ 
		return crcMatch;
	}

	public void setCrcMatch(boolean b)
	{
		this.crcMatch = b;
	}

	// true if t equals one of the two tracks
	boolean hasTrack(Track t)
	{
		if(t==null) return false;
		if(t.equals(tracks[0]) || t.equals(tracks[1])) return true;
		return false;
	}

	/**
	 * Scans t's own similar-track list under its lock for another pair with flag f that contains
	 * t.
	 */
	public boolean hasFlag(Track t, TrackFlag f)
	{
		List<SimilarTrack> list = t.getSimilarTrackList();
		synchronized(list) {
			for(SimilarTrack st: list) {
				if(st.flag == f)  // same track flag
					if(st.hasTrack(t)) // t is one of its tracks
						return true;
			}
		}
		return false;
	}

	/**
	 * Removal from the lists comes first so the flag check below no longer sees this pair; an
	 * emptied list is replaced by null.
	 */
	public void uninstall() {
		
	    if (track1().debugTrack() && track2().debugTrack() && track1().isLocal() && track2().isLocal())
	    {
	    	System.err.println ("Uninstall Debug Track.");
	    }

		boolean ok = true;
		for(Track t : this.tracks) {
			if(t.hasSimilarTracks()) {
				List<SimilarTrack> l = t.getSimilarTrackList();
				synchronized(l)	{
					ok = l.remove(this);
					assert ok;
					if(ok){
						if(l.size() == 0) {
							t.setSimilarTrackList(null);
						} else {
							t.setSimilarTrackList(l);
						}
					}
				}
			}
		}

		for(Track t: this.tracks) {
			if(!this.hasFlag(t, flag)) {
				TrackManager.instance.setFlag(t, flag, false);
			}
		}
	}

	/**
	 * Locks the track before the list so two installs on one track cannot each create a fresh
	 * list.
	 */
	public void install() {
		
	    for (Track t : tracks) {
			TrackManager.instance.setFlag(t, flag, true);
			List<SimilarTrack> l;
			synchronized(t) {
				if(t.hasSimilarTracks()) {
					l = t.getSimilarTrackList();
				} else {
					l = new ArrayList<SimilarTrack>(tracks.length);
					t.setSimilarTrackList(l);
				}
				synchronized(l) {
					l.add(this);
				}
			}
		}
	}

	public boolean hasTrackWithSource(int src) {
		for(Track t: tracks) {
			if(t.getSource() == src){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first track not equal to findTrack; only when both equal it does it report and
	 * return null.
	 */
	public Track otherTrack(Track findTrack) {
		for(Track t : this.tracks) {
			if(!t.equals(findTrack))	{
				return t;
			}
		}
		DebugLog.report("error with otherTrack in SimilarTrack");
		return null;
	}
	
	public String toString() {
		return "SimilarTrack: " + TrackFlag.flagName(flag) +
		 " track1=" + track1() +
		 " track2=" + track2();
	}

	public boolean contains(Track track) {
		if (track == null) return false;
		if(!track.equals(track1())) 
	    if(!track.equals(track2())) return false;
		return true;
	}
	
}
