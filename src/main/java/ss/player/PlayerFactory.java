/*
 * Chooses a player for a track: canPlay filters by format and createAudioPlayer builds an
 * AudioPlayer4 for accepted tracks.
 */
package ss.player;

import java.io.File;

import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

public class PlayerFactory implements SuperSyncConstants {
	private static AudioPlayer newAudioPlayer4(File f) throws Exception {			
		AudioPlayer ap = new AudioPlayer4(f);
		return ap;		
	}
	
	/**
	 * Lossless and video tracks are refused before the codec checks, so a lossless M4A is not
	 * playable.
	 */
	public static boolean canPlay(Track t) {
		if (t.getFlag(TrackFlag.kLossless))
			return false;
		
		if (t.hasVideo())
			return false;
		
		if (t.isMP3() || t.isAAC() || t.isM4A() || t.isM4B()) {
			return true;
		}
				
		return false;
	}
	
	/**
	 * Throws rather than returning null for a track canPlay refuses.
	 */
	public static AudioPlayer createAudioPlayer(File f, Track t ) throws Exception {
		
		if (canPlay(t)) {
			return newAudioPlayer4(f);
		} else
			throw new Exception("Unsupported media type");
	}
}
