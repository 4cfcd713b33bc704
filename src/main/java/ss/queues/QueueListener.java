package ss.queues;

public interface QueueListener {

	public void itemAdded(TrackQueueEntry e);

	public void itemRemoved(TrackQueueEntry e);

	public void pauseChanged(TrackQueue tq);

	public void startCopy(TrackQueueEntry tqe);

	public void copySkipped(TrackQueueEntry tqe);

	public void copyFinished(TrackQueueEntry tqe);

	public void copyError(TrackQueueEntry tqe);

	public void copyProgress(TrackQueueEntry tqe, long bytesTransfered, long intervalBytes, long intervalTime,
			long totalTime, String rate, double percent, String msg);
}
