package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Movie box holding the movie header, the object descriptor, the tracks and
 * the user data.
 */
public class MovieBox extends Container {

	/* Standard boxes */
	private MovieHeaderBox movieHeader = null;  //mvhd
	/**
	 * Tracks are keyed by the track id from each track's header, not by their position.
	 */
	private ObjectDescriptorBox objectDescriptor = null;  //iods

	/* Track related map for easy access */
	private Hashtable tracks = null;  //0..N trak

	/* Other boxes */
	private Vector userData = null;
	
	public MovieBox() throws BoxException {
		tracks = new Hashtable();
		userData = new Vector();
		super.init(null, "moov", null);
	}

	/**
	 * The movie header contains general inforrmation about the entire file.
	 * @return mvhd instance
	 */
	public MovieHeaderBox getMovieHeader() {
		return movieHeader;
	}

	/**
	 * Returns the smallest track id above trackId. 0 starts from the first track, and 0 is
	 * returned when none is left. Example: with ids 1, 3 and 7, 0 gives 1, 3 gives 7, and 7 gives
	 * 0. A nonzero id that is not present throws.
	 */
	public int nextTrackId(int trackId) throws BoxException {
		int nextTrackId = 0;
		if (trackId != 0 && !tracks.containsKey(new Integer(trackId))) {
			throw new BoxException();
		}
		Enumeration en = tracks.keys();
		while (en.hasMoreElements()) {
			int key = ((Integer) en.nextElement()).intValue();
			if (key > trackId) {
				if (nextTrackId == 0) {
					nextTrackId = key;
				}
				else if (key < nextTrackId) {
					nextTrackId = key;
				}
			}
		}
		return nextTrackId;
	}

	public ObjectDescriptorBox getObjectDescriptor() {
		return objectDescriptor;
	}

	/**
	 * Gets track box by track id.
	 * @param track track id
	 * @return TrackBox instance
	 * @throws BoxException on invalid track
	 */
	public TrackBox getTrack(int track) throws BoxException {
		if (!(tracks.containsKey(new Integer(track)))) {
			throw new BoxException();
		}
		return (TrackBox) tracks.get(new Integer(track));
	}

	public int getTrackCount() {
		return tracks.size();
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		// At most one movie header and one object descriptor are allowed. A second one throws and
		// stops the parse.
		if (box instanceof MovieHeaderBox) {
			if (movieHeader != null) {
				throw new BoxException();
			}
			movieHeader = (MovieHeaderBox) box;
		}
		else if (box instanceof ObjectDescriptorBox) {
			if (objectDescriptor != null) {
				throw new BoxException();				
			}
			objectDescriptor = (ObjectDescriptorBox) box;
		}
		else if (box instanceof TrackBox) {
			TrackBox track = (TrackBox) box;
			Integer trackid = new Integer(track.getTrackHeader()
					.getTrackId());
			// Each track needs a header. A repeated id replaces the earlier map entry, though both
			// tracks stay as children.
			tracks.put(trackid, track);
		}
		else if (box instanceof UserDataBox) {
			userData.addElement(box);
		}
	}
}
