package ss.queues;

import ss.tracks.Track;

public interface AddDeleteListener {

	/**
	 * A track event of an AddDeleteQueue.
	 * @param event 0 queued, 2 started, 3 done
	 * @param state 2 add, 3 delete
	 */
	public void queueAction(AddDeleteQueue q, Track t, int event, int state, String msg);
}
