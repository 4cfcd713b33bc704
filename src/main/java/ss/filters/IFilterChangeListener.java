package ss.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ss.supersync.TTableID;
import ss.tracks.Track;

public interface IFilterChangeListener {

	public void filtersChanging(TTableID clicked, Collection<TrackFilter> filtersClicked);

	public void filtersChanged(TTableID clicked, Collection<TrackFilter> filtersClicked, HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracksToDisplay);

	public void filtersAccounted(boolean quick);
}
