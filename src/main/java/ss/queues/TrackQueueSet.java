package ss.queues;

import ss.tracks.Track;

/**
 * A QueueSet of tracks.
 */
public class TrackQueueSet extends QueueSet {

	/**
	 * @return all queued tracks; the queue is empty afterwards
	 */
	public synchronized Track[] toArray() {
		Track[] t = new Track[list.size()];
		unqueueToArray(t);
		return t;
	}
}
