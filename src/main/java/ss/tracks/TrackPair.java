/*
 * Immutable holder of two tracks, readable through its fields or its accessors, with both tracks
 * shown in toString.
 */
package ss.tracks;

// pair of tracks.
public class TrackPair {
	public final Track track1;
	public final Track track2;
	
	public TrackPair(Track t1, Track t2) {
		track1 = t1;
		track2 = t2;
	}
	
	public final Track track1() { return track1; }
	public final Track track2() { return track2; }
	
	public String toString() {
		return "TrackPair<"+ track1+","+track2+">";
	}
}
