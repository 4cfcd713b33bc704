package ss.queues;

import ss.tracks.Track;

public interface PlayerListener {

	public void nowPlaying(Track t);

	public void stopPlaying(Track t);
}
