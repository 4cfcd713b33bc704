package ss.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ss.filters.cloud.CloudLowBitrateUpgradable;
import ss.filters.cloud.CloudOnlyFilter;
import ss.filters.cloud.CloudQuotaTracks;
import ss.filters.cloud.CloudStatusFilter;
import ss.filters.cloud.CloudTotalFilter;
import ss.filters.cloud.CloudUpgradable;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.supersync.Version;
import ss.tracks.ICloudStatus;
import ss.tracks.ITunesMediaKind;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

/*
 * This works differently than iTunes.
 * 
 * There is a radio button that indicates the view that the user wants to see. Only one radio button is selected at any one time.
 * The other filters are check boxes. When one is checked the filter is active.
 * 
 * This is what music, movies, tv shows, podcasts and similiar filters do.
 * 
 * When active, the filter removes those objects that do not match the criteria on the filter.
 * 
 * For instance, if the user clicks on a radio button - source view- that says show me all remote tracks the TableTrackModel removes any rows that do not match.
 * At this point, we have one filter active. If we add the music filter as well, then we have two filter active. Tracks must match all filters.
 * The table filters the table resulting in a combined view of music and the remote tracks.
 * 
 * There is also a defaultFilter that is used to filter the left hand table view of albums and genres if the currentRadio filIn not local (ie. hasRemote)
 */

public class TrackFilterManager implements SourceListener, SuperSyncConstants, TrackListener {

	public static TrackFilterManager instance;
	private ArrayList<TrackFilter> groupFilters[];
	private ArrayList<TrackFilter> checkFilters = new ArrayList<TrackFilter>();
	ArrayList<TrackFilter> visibleFilters = new ArrayList<TrackFilter>();
	private HashSet<TrackFilter> selectFilters = new HashSet<TrackFilter>();
	private ArrayList<TrackFilter> globalFilters = new ArrayList<TrackFilter>();
	private RadioFilter currentRadio = RadioFilter.Default;
	private Object lock = new Object();

	public volatile int changeCounter = 0;
	public volatile int lastBC = 0;

	ArrayList<IFilterChangeListener> listeners = new ArrayList<IFilterChangeListener>();
	ArrayList<Track> filteredTracks = new ArrayList<Track>();

	private boolean needFlush = false;
	private boolean showAllState = true;
	public SearchFilter searchFilter = new SearchFilter();

	String filterDesc = "";

	TTableID lastClicked = TTableID.kShowAllTracks;

	private final ArrayList<TrackFilter> filters = new ArrayList<TrackFilter>();
	public static final Local kFilterLocal;
	public static final Remote kFilterRemote;
	public static final Unsynchronized kRadioUnsyncronized;
	public static final AllTracks kAllTracks;
	public static final LocalUnsynchronized kLocalUnsynchronized;
	public static final RemoteUnsynchronized kRemoteUnsynchronized;
	public static final LocalSynchronized kLocalSynchronized;
	public static final RadioRemoteSynchronized kRemoteSynchronized;
	public static final RadioNormalSourceView kDefaultFilter;
	public HashMap<String, TrackTypeFilter> typeFilters = new HashMap<String, TrackTypeFilter>();

	public static final HasFilter kHasPersonalization;
	public static final TrackFilter kFilterNotFound;
	public static TrackFilter kFilterPossibleDuplicatesSameLibrary;
	public static final TrackFilter kFilterFileDuplicates;
	public static final TrackFilter kFilterPossibleDuplicatesDifferentLibrary;
	public static final TrackFilter kCloudQuotaTracks;
	public static final TrackFilter kCloudOnlyFilter;
	public static final TrackFilter kCloudUpgradable;
	public static final TrackFilter kClouldLowBitrateUpgradable;
	public static final TrackFilter kCloudTotalFilter;
	public static final TrackFilter kNotInITunes;
	public static final TrackFilter kUnableToSync;

	CloudStatusFilter cloudStatusFilters[] = new CloudStatusFilter[ICloudStatus.values().length];

	static {

		// Filter group rSource
		kFilterLocal = new Local();
		kFilterRemote = new Remote();

		// Radio Buttons
		kRadioUnsyncronized = new Unsynchronized();
		kAllTracks = new AllTracks();

		kLocalUnsynchronized = new LocalUnsynchronized();
		kRemoteUnsynchronized = new RemoteUnsynchronized();
		kLocalSynchronized = new LocalSynchronized();
		kRemoteSynchronized = new RadioRemoteSynchronized();

		// The default filter is local and remote unsynced
		kDefaultFilter = new RadioNormalSourceView();
		kHasPersonalization = new HasFilter("", TrackElement.kITunesOwner, FilterGroup.rCloud);

		// Problems filters. Most of these belong in group Problems and can be global.
		kFilterNotFound = new FilterNotOnDisk();
		kFilterPossibleDuplicatesSameLibrary = new FilterPossibleDuplicatesSameLibrary();
		kFilterFileDuplicates = new FilterExactDuplicates();
		kFilterPossibleDuplicatesDifferentLibrary = new FilterPossibleDuplicatesDifferentLibrary();
		kCloudQuotaTracks = new CloudQuotaTracks();

		// Cloud Filter Group
		kCloudOnlyFilter = new CloudOnlyFilter();
		kCloudUpgradable = new CloudUpgradable();
		kClouldLowBitrateUpgradable = new CloudLowBitrateUpgradable();
		kCloudTotalFilter = new CloudTotalFilter();

		kNotInITunes = new FlagFilter("flags10/notinitunes.png", TrackFlag.kNotInITunes, FilterGroup.rProblems);
		kUnableToSync = new FlagFilter("flags10/unabletosync.png", TrackFlag.kUnableToSync, FilterGroup.rProblems);
	}

	private TrackFilterManager() {
		try {
			init();
			determineVisibleFilters();
			TrackManager.instance.addTrackListener(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A duplicate is reported but still added, so that listener would be notified twice.
	 */
	public void addListener(IFilterChangeListener i) {
		synchronized (listeners) {
			if (listeners.contains(i)) {
				DebugLog.report("Error - duplicate");
			}
			listeners.add(i);
		}
	}

	public void removeListener(IFilterChangeListener i) {
		synchronized (listeners) {
			listeners.remove(i);
		}
	}

	/**
	 * Snapshot, so callbacks run without holding the listeners lock and a listener may remove
	 * itself while being notified.
	 */
	IFilterChangeListener[] listeners() {
		IFilterChangeListener[] list = null;
		synchronized (listeners) {
			list = new IFilterChangeListener[listeners.size()];
			listeners.toArray(list);
		}
		return list;
	}

	/**
	 * Skipped while sources open or close. Delivering clears needFlush, so a pending flush is
	 * dropped.
	 */
	public void notifyFiltersChanged(TTableID clicked, Collection<TrackFilter> af, HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracks) {
		if (SourceManager.sourcesOpeningOrClosing())
			return;
		needFlush = false;

		if (clicked == null) {
			DebugLog.report("notify listeners clicked==null");
		}
		for (IFilterChangeListener i : listeners()) {
			i.filtersChanged(clicked, af, accountingChanged, tracks);
		}
	}

	static boolean twoLibs() {
		if (Source.hasLocal() && Source.hasRemote())
			return true;
		return false;
	}

	/**
	 * The LocalOnly slot of cloudStatusFilters is never filled, so that status maps to
	 * kCloudOnlyFilter instead.
	 */
	public TrackFilter getCloudStatusFilter(ICloudStatus i) {
		if (i == ICloudStatus.LocalOnly)
			return kCloudOnlyFilter;
		return cloudStatusFilters[i.ordinal()];
	}

	private void init() {
		assert filters.size() == 0;
		groupFilters = new ArrayList[FilterGroup.size()];
		for (int x = 0; x < groupFilters.length; x++)
			groupFilters[x] = new ArrayList<TrackFilter>();

		// Quick select filters
		// Global filters that can persist and are not short lived. Unsorted list (for now).
		// This is the list that goes in the TrackFilters menu. These are the filters that are not show by default or would be
		// overwhelming.
		// These are for experts. The novice user doesnt need to see all these.

		for (RadioFilter r : RadioFilter.values()) {
			// The flag passed to add decides whether the filter is offered in
			// getPossibleGlobalFilters.
			add(r.filter, false);
		}
		add(new FlagFilter("flags10/mismatch.gif", TrackFlag.kMetaDataMismatch, FilterGroup.rProblems), false); // This doesnt seem terribly useful.

		for (ITunesMediaKind k : ITunesMediaKind.values()) {
			add(FilterITunesKind.getFilter(k), true);
		}

		for (MediaKind k : MediaKind.getAllMediaKinds()) {
			TrackTypeFilter tf = new TrackTypeFilter(k);
			add(tf, true);
			typeFilters.put(k.getFormat(), tf);
		}

		add(new FilterPurchased(), true);

		// Filters where the source is iCloud
		add(kCloudQuotaTracks, true);
		add(kCloudOnlyFilter, true);
		add(kCloudUpgradable, true);
		add(kClouldLowBitrateUpgradable, true);
		add(kCloudTotalFilter, true);

		for (ICloudStatus i : ICloudStatus.values()) {
			if (i != ICloudStatus.LocalOnly) {
				cloudStatusFilters[i.ordinal()] = (CloudStatusFilter) add(new CloudStatusFilter(i, ""), true);
			}
		}

		// filters that help the user find trouble tracks
		// These are confusing and should really only be exposed in DebugMode or ini settings.

		add(kFilterNotFound, true);
		add(kFilterFileDuplicates, false);
		add(new FilterFormatDuplicate(), false);
		add(kFilterPossibleDuplicatesSameLibrary, false); // collapse all these
		add(kFilterPossibleDuplicatesDifferentLibrary, false);
		add(new CompilationFlag(), true);
		add(new FilterDisabled(), true);
		add(new FilterMissingTags(), true);
		add(new FilterNoTrackNum(), true);
		add(new FlagFilter("flags10/puterr.png", TrackFlag.kCopyError, FilterGroup.rProblems), false);
		add(new FilterSkipped(), false);
		add(new IncompatibleFileName(), true);
		add(new OutsideLibrary(), true);
		add(kNotInITunes, false);
		add(kUnableToSync, false);
		add(new IncompleteAlbums(), true);
		add(new NoArtwork(), true);

		// Filter that are generally transient.
		add(new TransferQueue(), false);
		add(new NewUploads(), false);

		// Misc
		add(new FilterMarked(), true);
		add(new FilterInTrash(), true);
		add(new FlagFilter("flags10/lossless.png", TrackFlag.kLossless, FilterGroup.rFilters), false);
	}

	/**
	 * Returns f so callers can keep a typed reference, as init does for the cloud status filters.
	 * Filters without a group are kept only in filters.
	 */
	private TrackFilter add(TrackFilter f, boolean canGlobalFilter) {
		if (supersync_dev_only) {
			assert !filters.contains(f);
		}
		f.canBeGloballyFiltered = canGlobalFilter;
		filters.add(f);
		if (f.getGroup() != null) {
			groupFilters[f.getGroup().id].add(f);
		}
		return f;
	}

	// Run through all tracks and update the quick select counters

	private void quickAccount() {
		ArrayList<Track> tracks = TrackManager.instance.getAllTracks();
		for (TrackFilter tf : filters) {
			tf.zero();
			for (Track t : tracks) {
				tf.account(t);
			}
		}
	}

	/**
	 * Coalesces bursts of change requests. Only one background recount runs at a time, and it
	 * waits 300 ms so further calls in that window are absorbed. Nothing happens while sources are
	 * opening or closing.
	 */
	public void needRefresh() {
		if (SourceManager.sourcesOpeningOrClosing())
			return;

		boolean doit = false;
		synchronized (this) {
			if (!needRefresh) {
				needRefresh = true;
				doit = true;
			}
		}

		if (doit) {
			Thread t = new Thread("TFM-reset") {
				public void run() {
					try {
						sleep(300);
						HashSet<TrackFilter> changed = account();
						TTableID clicked = lastClicked;
						if (clicked != null) {
							notifyFiltersChanged(clicked, selectFilters, changed, filteredTracks);
						} else {
							notifyFiltersAccounted(false);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						synchronized (this) {
							needRefresh = false;
							needAccount = false;
						}
					}
				}
			};

			t.start();
		}
	}

	private void refilter(TTableID id) {
		tableClicked(id, new ArrayList<TrackFilter>());
	}

	public void refilter() {
		needRefresh();
	}

	/**
	 * Source-group filters follow the group's visibility rather than their own. When playlists or
	 * filters are hidden globally, their filters are neither visible nor applied. Filters that end
	 * up neither applied nor non-null are reset.
	 */
	private void determineVisibleFilters() {
		ArrayList<TrackFilter> vF = new ArrayList<TrackFilter>();
		ArrayList<TrackFilter> sFilter = new ArrayList<TrackFilter>();

		synchronized (lock) {
			for (TrackFilter f : filters) {
				boolean v = f.shouldBeVisible();
				boolean g = f.isGlobalFiltered();
				boolean selected = f.isSelected();

				if (f.getGroup().equals(FilterGroup.rSource)) {
					v = isVisible(f.getGroup());
				} else if (f.getGroup().equals(FilterGroup.rPlaylists)) {
					if (!Globals.getInstance().showPlaylists) {
						v = g = selected = false;
					}
				} else {
					// NB. There other filters anywhere else we need to add
					// conditional showing it ie. CloudStatusFilter - depends on hasTracks
					if (!Globals.getInstance().showFilters) {
						v = g = selected = false;
					}
				}

				if (v) {
					vF.add(f);
				}

				if (g || selected) {
					if (!f.nullFilter()) {
						sFilter.add(f);
						continue;
					}
				}

				f.reset();
			}

			visibleFilters.clear();
			visibleFilters.addAll(vF);
			// Bumped once after the visible list changes and again after the selection is rebuilt.
			changeCounter++; // bump change counter
			selectFilters.clear();
			selectFilters.addAll(sFilter);
			updateFilterDesc();
			changeCounter++;
		}
	}

	private void notifyFiltersAccounted(boolean quick) {
		if (SourceManager.sourcesOpeningOrClosing())
			return;

		for (IFilterChangeListener i : listeners()) {
			i.filtersAccounted(quick);
		}
	}

	public TrackFilter[] getPossibleGlobalFilters() {
		ArrayList<TrackFilter> l = new ArrayList<TrackFilter>();
		for (TrackFilter tf : filters) {
			if (tf.canBeGloballyFiltered)
				l.add(tf);
		}

		TrackFilter[] out = new TrackFilter[l.size()];
		l.toArray(out);
		return out;
	}

	public String globalFiltersToString() {
		String out = inspect(globalFilters);
		return out;
	}

	/**
	 * Created lazily on the first call.
	 */
	public static TrackFilterManager getInstance() {
		if (instance == null) {
			instance = new TrackFilterManager();
		}
		return instance;
	}

	public boolean isGloballyFiltered(Track t) {
		return isFiltered(t, globalFilters);
	}

	private boolean isFiltered(Track t, ArrayList<TrackFilter> l) {
		synchronized (lock) {
			for (TrackFilter tf : l) {
				if (tf.trackMatches(t))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the track passes the selection, meaning it is shown. Non-radio select
	 * filters are OR'ed: any one match passes. A radio filter found in the set is AND'ed on top.
	 * Null and globally filtered entries are skipped. With no counted filters the result is the
	 * radio result, which is true if none was seen. Example: two select filters, one matching,
	 * radio matching, gives true.
	 */
	private boolean isSelectFiltered(Track t) {
		// Special case. If marked for removal this is always removed regardless
		// of selection criteria
		if (t.getFlag(TrackFlag.kMarkForRemoval))
			return true;

		boolean f = false;
		boolean radio = true;
		int count = 0;

		synchronized (selectFilters) {
			for (TrackFilter tf : selectFilters) {
				if (tf.nullFilter())
					continue;

				if (tf.isGlobalFiltered())
					continue;

				if (tf.isRadioButton) {
					DebugLog.report("Radio button in select");
					radio = tf.trackMatches(t);
					continue;
				}

				count++;
				boolean filt = tf.trackMatches(t);
				if (filt)
					f = true;
			}
		}

		if (count == 0)
			f = radio;
		boolean out = f && radio;
		return out;
	}

	public void tableClicked(TTableID clicked, Collection<TrackFilter> filters) {

		// clicked must not be null; it is dereferenced here before any null test.
		boolean quick = clicked.equals(TTableID.kQuickSelect);

		searchFilter.setSelected(false);

		// If the user preselects using the quick select and then clicks on a table do not clear the selection
		// but if the user clicks on the quick select in succession clear everything.

		if (TTableID.kQuickSelect.equals(lastClicked)) {
			if (!quick)
				clearSelectFilters(true);
		}
		lastClicked = clicked;

		// Every click except the filter tree and quick select drops the current select filters,
		// keeping the default radio.
		if (clicked != null && clicked != TTableID.kFilterTree) {
			if (!quick)
				clearSelectFilters(true);
		}

		switch (clicked) {
			case kAlbumTable:
				clearSelectedItems(TTableID.kFilterTree);
				clearSelectedItems(TTableID.kArtistTable);
				clearSelectedItems(TTableID.kGenreTable);
				clearSelectedItems(TTableID.kSelectedPlaylists);
				break;
			case kGenreTable:
				clearSelectedItems(TTableID.kArtistTable);
				clearSelectedItems(TTableID.kAlbumTable);
				clearSelectedItems(TTableID.kFilterTree);
				clearSelectedItems(TTableID.kSelectedPlaylists);
				break;
			case kArtistTable:
				clearSelectedItems(TTableID.kAlbumTable);
				clearSelectedItems(TTableID.kFilterTree);
				clearSelectedItems(TTableID.kGenreTable);
				clearSelectedItems(TTableID.kSelectedPlaylists);
				break;
			case kFilterTree:
				clearSelectedItems(TTableID.kArtistTable);
				clearSelectedItems(TTableID.kAlbumTable);
				clearSelectedItems(TTableID.kGenreTable);
				clearSelectedItems(TTableID.kSelectedPlaylists);
				break;
			case kSearchTracks:
				searchFilter.setSelected(true);
				// Adds to the caller's collection, so it must be mutable.
				filters.add(searchFilter);
				break;
			case kShowAllTracks:
				setShowAllState(true);
				assert filters.size() == 0; // Should always have zero filters selected
				// Empties the caller's collection; showAllFilters passes a fresh list so nothing
				// shared is lost.
				filters.clear();
				break;
			default:
		}

		notifyFiltersChanging(clicked, filters);

		boolean changed = clearSelectedItems(clicked); // table was clicked on so clear stuff not on

		for (TrackFilter fd : filters) {
			if (!fd.isSelected()) {
				fd.setSelected(true);
				changed = true;
			} else {
				// A playlist already selected is set again and always counts as a change.
				if (fd instanceof Playlist) { // Playlist can be already selected
					fd.setSelected(true);
					changed = true;
				}
			}
		}

		synchronized (lock) {
			selectFilters.addAll(filters);
		}

		// changeCounter lets readers detect that the selection moved.
		if (changed == true)
			changeCounter++;

		needRefresh();
	}

	/**
	 * Returns the previous radio filter when the radio changes, or an empty list when it is
	 * already current. t must be a SourceTrackFilter or the cast throws ClassCastException.
	 */
	public ArrayList<TrackFilter> radioClicked(TrackFilter t) {
		// radio buttons change the tree of what we are looking at
		// eg. Library vs Remote. Normal people dont see remotes tracks.
		SourceTrackFilter v = (SourceTrackFilter) t;
		ArrayList<TrackFilter> changed = new ArrayList<TrackFilter>();

		if (!currentRadio.filter.equals(v)) { // not sure why we need this
			changed.add(currentRadio.filter);
			currentRadio = RadioFilter.fromFilter(t);
		}
		return changed;
	}

	/**
	 * Turning on a null filter is ignored and returns false. Otherwise the filter is added to or
	 * removed from selectFilters and true is returned.
	 */
	public boolean selectFilterChanged(TrackFilter t, boolean state) {
		if (t.nullFilter() && state == true) {
			// can happen when a user filter disappears.
			// forums[] -> disapears so now forums_[20, 20] reverts back an empty filter which reverts back to forums_[20,20] again.
			// so it click, clicks...nothing happens.
			return false;
		} else {
			filterStateChange(t, selectFilters, state);
			return true;
		}
	}

	/**
	 * Adding does not deduplicate in lists; a duplicate is only reported in beta builds. Removing
	 * a SearchFilter that is absent is tolerated without a report.
	 */
	private void filterStateChange(TrackFilter t, Collection<TrackFilter> list, boolean state) {
		synchronized (lock) {
			if (state) {
				if (Version.isBeta) {
					if (list.contains(t)) {
						DebugLog.report("Dup in list");
					}
				}
				list.add(t);
			} else {
				boolean ok = list.remove(t);
				if (!ok && !(t instanceof SearchFilter)) {
					DebugLog.report("TFM: filterStateChange error. Not in list: " + t + " state=" + state);
				}
			}
			filtersChanged();
		}
	}

	/**
	 * Comma-joined names, skipping filters without a name; empty when none have one.
	 */
	private String inspect(Collection<TrackFilter> filters) {
		String v = "";
		for (TrackFilter t : filters) {
			if (t.getFilterName() == null)
				continue;
			if (v.length() > 0)
				v += ",";
			v += t.getFilterName();
		}
		return v;
	}

	/**
	 * needFlush is set only when the description text actually changes; flush() turns that into a
	 * refilter.
	 */
	private String updateFilterDesc() {
		String v = "Showing: " + currentRadio.filter.getFilterName();
		String checks = inspect(checkFilters);
		String globals = inspect(globalFilters);
		String selected = inspect(selectFilters);

		if (checks.length() > 0)
			v += "; Filtering: " + checks;
		if (globals.length() > 0)
			v += "; Global Filters: " + globals;
		if (selected.length() > 0)
			v += "; Selected: " + selected;

		if (!filterDesc.equals(v)) {
			filterDesc = v;
			needFlush = true;
		}

		// Show-all holds only with no select filters and the default radio view.
		setShowAllState(selectFilters.size() == 0 && isDefaultView());

		return filterDesc;
	}

	public boolean isDefaultView() {
		return TrackFilterManager.kDefaultFilter.equals(currentRadio.filter);
	}

	public String debug(TrackFilter n) {
		return n.toString() + " " + n.filterCount + " of " + n.filterTotal + " sel=" + n.selectCount + " " + n.isSelected();
	}

	public String inspect(String lf) {
		String sep = ",";
		String out = "";
		out += "selectFilters: " + selectFilters.size() + " {";
		synchronized (selectFilters) {
			for (TrackFilter t : selectFilters) {
				out += debug(t);
				out += sep;
			}
		}

		out += "}" + lf;
		out += lf + "allFilters: " + filters.size();
		out += lf + "visibleFilters: " + visibleFilters.size() + " {";
		for (int x = 0; x < visibleFilters.size(); x++) {
			if (x > 0)
				out += lf;
			out += visibleFilters.get(x).inspect();
		}
		out += "}" + lf;
		return out;
	}

	private void zeroAccounting(ArrayList<TrackFilter> l) {
		for (TrackFilter tf : l)
			tf.zero();
	}

	private void addChanged(ArrayList<TrackFilter> l, HashSet<TrackFilter> changed) {
		for (TrackFilter tf : l) {
			if (tf.changedSinceZero())
				changed.add(tf);
		}
	}

	/**
	 * Order matters. All counters are zeroed first, then every track is accounted, and only then
	 * are changed items collected. The whole pass runs under lock so selection changes cannot
	 * interleave. Only genre, artist and album items are reported as changed.
	 */
	private HashSet<TrackFilter> account() {
		HashSet<TrackFilter> changed = new HashSet<TrackFilter>();
		synchronized (lock) {
			ArrayList<TrackFilter> ge = TrackManager.instance.getItems(TTableID.kGenreTable, false);
			ArrayList<TrackFilter> ar = TrackManager.instance.getItems(TTableID.kArtistTable, false);
			ArrayList<TrackFilter> at = TrackManager.instance.getItems(TTableID.kAlbumTable, false);

			zeroAccounting(filters); // BG zero filters.
			zeroAccounting(ge); // reset the GA display variables in all the objects
			zeroAccounting(ar);
			zeroAccounting(at);

			accountTracks();

			addChanged(ge, changed);
			addChanged(ar, changed);
			addChanged(at, changed);
		}
		return changed;
	}

	/**
	 * Rebuilds filteredTracks in place and returns that same shared list, not a copy.
	 */
	public ArrayList<Track> accountTracks() {
		synchronized (filteredTracks) {
			filteredTracks.clear();
			ArrayList<Track> tracks = TrackManager.instance.getAllTracks();

			for (Track t : tracks) {
				if (account(t))
					filteredTracks.add(t);
			}
			return filteredTracks;
		}
	}

	/**
	 * Every track is counted into its album, genre and artist items and all filters, even hidden
	 * ones, so counts stay complete. Returns true only when the track is not hidden and passes the
	 * selection.
	 */
	public boolean account(Track t) {
		boolean filtered = filterCheck(t);
		boolean selectFiltered = isSelectFiltered(t);
		t.albumItem.account(filtered, selectFiltered);
		t.genreItem.account(filtered, selectFiltered);
		t.artistItem.account(filtered, selectFiltered);

		for (TrackFilter tf : filters) {
			tf.account(t);
		}

		if (filtered)
			return false;
		return selectFiltered;
	}

	/**
	 * Deselects every selected item in the given table except kDefaultFilter. Returns true only if
	 * some setSelected call reported a change. Show-all, search and quick select have no items, so
	 * they return false.
	 */
	public boolean clearSelectedItems(TTableID kind) {
		TrackFilter[] groupItems = null;
		switch (kind) {
		case kAlbumTable:
			groupItems = TrackManager.getInstance().getAlbums(false);
			break;
		case kGenreTable:
			groupItems = TrackManager.getInstance().getGenres(false);
			break;
		case kArtistTable:
			groupItems = TrackManager.getInstance().getArtists(false);
			break;
		case kFilterTree:
			groupItems = new TrackFilter[filters.size()];
			filters.toArray(groupItems);
			break;
		case kShowAllTracks:
		case kSearchTracks:
		case kQuickSelect:
			break;
		case kSelectedPlaylists:
			ArrayList<Playlist> l = getSelectedPlaylists();
			groupItems = new TrackFilter[l.size()];
			l.toArray(groupItems);
			break;
		default:
			if (supersync_dev_only) {
				System.err.println("TFM: Unknown case clearSelectedItems " + kind);
			}
		}

		if (groupItems == null)
			return false;

		boolean changed = false;

		for (int x = 0; x < groupItems.length; x++) {
			if (groupItems[x].isSelected() && !kDefaultFilter.equals(groupItems[x])) {
				if (groupItems[x].setSelected(false)) {
					changed = true;
				}
			}
		}

		return changed;
	}

	public TrackFilter[] toArray(Collection<TrackFilter> l) {
		synchronized (l) {
			TrackFilter[] tf = new TrackFilter[l.size()];
			l.toArray(tf);
			return tf;
		}
	}

	private void notifyFiltersChanging(TTableID clicked, Collection<TrackFilter> filters) {
		for (IFilterChangeListener i : listeners()) {
			i.filtersChanging(clicked, filters);
		}
	}

	@Override
	public void sourceOpening(Source s) {
	}

	@Override
	public void sourceOpened(Source s) {
		showAllFilters();
	}

	@Override
	public void sourceClosing(Source s) {
		// When source closes usually because of an exit or disconnection from internet go back to the radio button default view.
		// If the user exits while in remote it makes it look like they only have remote music next time they launch
		radioClicked(kDefaultFilter);
	}

	@Override
	public void sourceClosed(Source s) {
		needRefresh();
	}

	public String toString() {
		return ("TrackFilterManager");
	}

	/**
	 * Works on an array snapshot of selectFilters rather than the live set. With keepDefault, the
	 * default filter stays selected and the radio returns to the default view.
	 */
	public void clearSelectFilters(boolean keepDefault) {
		TrackFilter[] act = toArray(selectFilters);
		for (TrackFilter tf : act) {
			if (keepDefault) {
				if (tf.equals(TrackFilterManager.kDefaultFilter))
					continue;
			}
			tf.setSelected(false);
		}

		if (keepDefault)
			radioClicked(kDefaultFilter);
	}

	public void showAllFilters() {
		refilter(TTableID.kShowAllTracks);
	}

	public List<TrackFilter> getAllFilters(FilterGroup g) {
		return Collections.unmodifiableList(groupFilters[g.ordinal()]);
	}

	public ArrayList<TrackFilter> getVisibleFilters(FilterGroup g) {
		ArrayList<TrackFilter> l = new ArrayList<TrackFilter>();

		synchronized (visibleFilters) {
			if (!g.equals(FilterGroup.rPlaylists)) {
				if (!isVisible(g)) {
					return l;
				}

				for (TrackFilter tf : groupFilters[g.ordinal()]) {
					if (g.equals(tf.getGroup())) {
						l.add(tf);
					}
				}
			} else {
				for (Playlist p : PlaylistManager.getInstance().getAllSorted()) {
					if (shouldBeVisible(p)) {
						l.add(p);
					}
				}
			}
		}

		return l;
	}

	public boolean filtered(TrackFilter ti) {

		if (ti.isSelected())
			return true;
		return false;
	}

	public int numSelectFilters() {
		return selectFilters.size();
	}

	private ArrayList<Playlist> getSelectedPlaylists() {
		ArrayList<Playlist> l = new ArrayList<Playlist>();
		synchronized (selectFilters) {
			for (TrackFilter tf : selectFilters) {
				if (tf instanceof Playlist) {
					l.add((Playlist) tf);
				}
			}
		}
		return l;
	}

	/**
	 * Reflects the selection state of the shared static filter, not of this instance.
	 */
	public boolean filterRemote() {
		return kFilterRemote.isSelected();
	}

	public boolean filterLocal() {
		return kFilterLocal.isSelected();
	}

	public void search() {
		refilter(TTableID.kSearchTracks);
	}

	public void quickSelect(TrackFilter filter) {
		ArrayList<TrackFilter> l = new ArrayList<TrackFilter>();
		l.add(filter);
		quickSelect(l);
	}

	/**
	 * src 0 adds the local source filter and 1 the remote one. Any other value trips the assertion
	 * and adds neither.
	 */
	public void quickSelect(TrackFilter filter, int src) {
		ArrayList<TrackFilter> l = new ArrayList<TrackFilter>();
		l.add(filter);
		if (src == 0) {
			l.add(kFilterLocal);
		}

		else if (src == 1) {
			l.add(kFilterRemote);
		} else {
			assert false;
		}
		quickSelect(l);
	}

	/**
	 * Radio filters in the list switch the view and are left out of the selection. Listeners are
	 * told about the full list, but only the non-radio filters are selected. Because lastClicked
	 * becomes kQuickSelect, a following table click keeps this selection.
	 */
	public void quickSelect(ArrayList<TrackFilter> l) {
		clearSelectFilters(false);

		ArrayList<TrackFilter> copy = new ArrayList<TrackFilter>();

		for (TrackFilter tf : l) {
			if (tf.isRadioButton) {
				radioClicked(tf);
				continue;
			}
			copy.add(tf);
			tf.setSelected(true);
		}

		notifyFiltersChanging(TTableID.kQuickSelect, l);

		tableClicked(TTableID.kQuickSelect, copy);
	}

	public ArrayList<TrackFilter> getAllVisible() {
		return visibleFilters;
	}

	// Specific to local tracks
	public boolean filterPlaylist(Playlist p) {
		return false;
	}

	public String getFilterDescription() {
		return filterDesc;
	}

	public void globalFilterChanged(TrackFilter trackFilter) {
		filterStateChange(trackFilter, globalFilters, trackFilter.isGlobalFiltered());
	}

	public boolean showTrack(Track t) {
		if (filterCheck(t))
			return false;
		return isSelectFiltered(t);
	}

	/**
	 * Returns true when the track is hidden. Marked-for-removal, any global match or any check
	 * match hides it. Otherwise it is hidden unless the current radio filter matches. Global and
	 * check filters therefore exclude on match, unlike select filters.
	 */
	private boolean filterCheck(Track t) {
		// Tracks marked for removal are always filtered
		if (t.getFlag(TrackFlag.kMarkForRemoval))
			return true;

		if (isFiltered(t, globalFilters))
			return true;

		if (isFiltered(t, checkFilters))
			return true;

		if (currentRadio.filter.trackMatches(t)) // should be before filters
			return false;

		return true;
	}

	public ArrayList<Track> getFilteredTracks() {
		return filteredTracks;
	}

	public void checkFilterChanged(TrackFilter trackFilter) {
		filterStateChange(trackFilter, checkFilters, trackFilter.isCheckFiltered());
	}

	private void filtersChanged() {
		updateFilterDesc();
	}

	public boolean flush() {
		if (needFlush) {
			needFlush = false;
			refilter(TTableID.kFilterChanged);

			return true;
		}
		return false;
	}

	private RadioFilter getCurrentRadio() {
		return currentRadio;
	}

	public TrackFilter getCurrentRadioFilter() {
		return currentRadio.filter;
	}

	private void setShowAllState(boolean showAllState) {
		this.showAllState = showAllState;
	}

	public boolean getShowAllState() {
		return showAllState;
	}

	public boolean isAllTracksView() {
		return kAllTracks.equals(currentRadio.filter);
	}

	/**
	 * The source group is shown only when a remote source exists. The cloud group also needs cloud
	 * files present.
	 */
	public boolean isVisible(FilterGroup g) {
		switch (g) {
		case rSource:
			return Source.hasRemote();
		case rTrackKinds:
			return Globals.getInstance().showFilters;
		case rCloud:
			if (Globals.getInstance().showFilters && TrackManager.instance.hasCloudFiles(true))
				return true;
			return false;
		case rPlaylists:
			return Globals.getInstance().showPlaylists;
		default:
		}

		return Globals.getInstance().showFilters;
	}

	/**
	 * A full refilter runs only when some removed track was marked for removal. Otherwise only the
	 * quick select counters are recounted.
	 */
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
		int deleted = 0;
		for (Track t : removed) {
			if (t.getFlag(TrackFlag.kMarkForRemoval))
				deleted++;
		}
		if (deleted > 0)
			refilter();
		else
			quickAccount(); // re-account to update the quick select filters
	}

	volatile boolean needRefresh = false, needAccount = false;

	public void trackSyncChanged(Track t1, Track t2, boolean synced) {
		// not sure what to do here
	}

	public String isFiltered(Track st) {
		return null;
	}

	// TODO: Optimize this.
	public boolean shouldBeVisible(Playlist playlist) {
		switch (currentRadio) {
		case Default:
			if (playlist.isLocal())
				return true;
			if (playlist.isRemote() && !playlist.isSynched()) // unsynced remote playlists show up in default view.
				return true;
			return false;
		case Unsynchronized:
			if (!playlist.isSynched())
				return true;
			return false;
		case Local:
			return playlist.isLocal();
		case LocalUnsynchronized:
			if (!playlist.isSynched() && playlist.isLocal())
				return true;
			return false;
		case LocalSynchronized:
			if (playlist.isSynched() && playlist.isLocal())
				return true;
			return false;
		case Remote:
			return playlist.isRemote();
		case RemoteUnsynchronized:
			if (!playlist.isSynched() && playlist.isRemote())
				return true;
			return false;
		case RemoteSynchronized:
			if (playlist.isSynched() && playlist.isRemote())
				return true;
			return false;
		case All:
			return true;
		default:
			assert false;
		}
		return false;
	}
}
