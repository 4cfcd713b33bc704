package ss.filters;

import ss.tracks.TrackFlag;

/** Tracks waiting in the transfer (copy) queue */
class TransferQueue extends FlagFilter {
	TransferQueue() {
		super("Transfer Queue", FlagImageConstants.kTransferQueueIcon, TrackFlag.kCopyInProgress, FilterGroup.rFilters);
	}
}
