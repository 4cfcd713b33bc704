/*
 * Radio choices for the source filters, each bound to a filter instance held in
 * TrackFilterManager; fromFilter maps a filter back to its choice by equals.
 */
package ss.filters;

public enum RadioFilter {
	
	Default(TrackFilterManager.kDefaultFilter), 
	Unsynchronized(TrackFilterManager.kRadioUnsyncronized),
	Local(TrackFilterManager.kFilterLocal), 
	LocalUnsynchronized(TrackFilterManager.kLocalUnsynchronized),
	LocalSynchronized(TrackFilterManager.kLocalSynchronized),
	Remote(TrackFilterManager.kFilterRemote), 
	RemoteUnsynchronized(TrackFilterManager.kRemoteUnsynchronized),
	RemoteSynchronized(TrackFilterManager.kRemoteSynchronized),
	All(TrackFilterManager.kAllTracks);
	
	private RadioFilter(TrackFilter f) {
		filter = f;
	}
	
	public final TrackFilter filter;
	
	static public RadioFilter fromFilter(TrackFilter t) {
		for (RadioFilter r : RadioFilter.values())
			if (r.filter.equals(t))
				return r;
		// An unknown filter fails this assertion when assertions are enabled and otherwise yields
		// null, so callers must handle null.
		assert false;
		return null;
			
	}

}
