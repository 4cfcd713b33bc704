/*
 * Summarises a selection of tracks or playlists into counts, per-source byte totals, flag tallies,
 * status text and menu action labels. Each constructor first settles the final tracks array and
 * then calls init, which tallies the counters and then runs updateText and setStats in that order,
 * because both read those counters. One current instance is held in a static field guarded by
 * lock; set, clear and setSelectedPlaylists replace it. set and setSelectedPlaylists also hand the
 * new instance to the registered listeners on the SWT thread through SWTAsync. canSync, canGet and
 * canPut answer from that static current instance.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ss.duplicates.DuplicateRemoval;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.tables.FlagImageManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSyncManager;
import ss.sources.Source;
import ss.sources.SourceManager;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class SelectedTracks {
	/**
	 * Tallies filled by init: toPut and toGet count tracks the remote or local source will accept,
	 * and syncd counts tracks with no pending action that are already synchronized.
	 */
	public int toPut = 0, toGet = 0;
	public int selectedCount = 0;
	public int localTracks = 0, remoteTracks = 0;
	public int syncd = 0;
	public int inSyncCount = 0;
	public int marked = 0, notMarked = 0;
	public int ignored = 0, notIgnored = 0;

	/**
	 * Indexed by the id init computes: 0 for a track from the local source, 1 for any other track.
	 */
	long[] totalBytes = new long[2];
	long[] toSyncBytes = new long[2];
	int[] numTracks = new int[2];
	int[] toSync = new int[2];

	/**
	 * Indexed by each track's sourceID and then the flag ordinal, so a sourceID outside 0..1 would
	 * overflow the first dimension.
	 */
	int[][] flagCounts = new int[2][TrackFlag.numFlags()];

	public final Track[] tracks;
	public ArrayList<Playlist> playlists = new ArrayList<>();

	public int repairableDuplicates = 0;

	/**
	 * Holds whichever reason canSync last returned; init overwrites it for every track and both
	 * sources.
	 */
	String why = null;
	public String line1 = "", line2 = "";
	public final boolean allSelected;

	/**
	 * Shared by every instance; broadcast walks it while holding its monitor.
	 */
	static ArrayList<SelectedTracksListener> listeners = new ArrayList<>();

	/**
	 * Takes every track of the playlist as an all-selected selection.
	 */
	public SelectedTracks(Playlist pl) {
		playlists.add(pl);
		tracks = pl.getTrackArray();
		allSelected = true;
		init(tracks);
	}
	/**
	 * Copies the track array so the new instance does not share the array object; Playlist entries
	 * are shared.
	 */
	public SelectedTracks(SelectedTracks s) {
		if(s.tracks == null)
			System.err.println("ST Bad");
		tracks = new Track[s.tracks.length];
		System.arraycopy(s.tracks, 0, tracks, 0, s.tracks.length);
		playlists.addAll(s.playlists);


		allSelected = s.allSelected;
		init(tracks);
	}

	/** Create a selected tracks object for playlist tracks subject to
	 * sync/get/put operations
	 * @param pl the selected playlists
	 */
	public SelectedTracks(ArrayList<Playlist> pl) {
		// The set gives fast duplicate checks while the list keeps first-seen order; playlists
		// A=[t1,t2] and B=[t2,t3] give [t1,t2,t3].
		ArrayList<Track> l = new ArrayList<>();
		HashSet<Track> h = new HashSet<>();
		Track[] tr;
		for(Playlist p: pl) {
			playlists.add(p);
			tr = p.getTrackArray();
			for(int y = 0; y < tr.length; y++) {
				if(!h.contains(tr[y])) {
					l.add(tr[y]);
					h.add(tr[y]);
				}
			}
			// For a smart playlist, also adds tracks of its sync playlist that have no
			// synchronized counterpart yet, so a get or put can reach them.
			if(p.isSmart()) {
				Playlist s = p.getSyncPlaylist();
				if(s != null) {
					tr = s.getTrackArray();
					for(int y = 0; y < tr.length; y++) {
						Track str = tr[y].getFirstSynchronizedTrack();
						if(str == null && !h.contains(tr[y])) {
							l.add(tr[y]);
							h.add(tr[y]);
						}
					}
				}				
			}
		}
		
		tracks = new Track[l.size()];
		l.toArray(tracks);
		allSelected = true;
		init(tracks);
	}
	public SelectedTracks() {
		tracks = new Track[0];
		allSelected = false;
		init(tracks);
	}
	/**
	 * Null entries are dropped, and a null array gives an empty selection.
	 */
	public SelectedTracks(Track[] t, boolean all) {
		ArrayList<Track> list = new ArrayList<>();
		if(t != null) {
			for(Track tr: t) {
				if(tr != null)
					list.add(tr);
			}		
		}
		tracks = new Track[list.size()];
		list.toArray(tracks);
		allSelected = all;
		init(tracks);
	}

	/**
	 * Callers always pass the tracks field, so the argument and the field hold the same tracks.
	 * Only some counters are reset here; the others rely on starting at zero because init runs
	 * once, from a constructor.
	 */
	private void init(Track[] selectedTracks) {
		assert tracks != null;
		for(Track tr: tracks)
			assert tr != null;
		toPut = toGet = localTracks = remoteTracks = syncd = 0;
		Source l = Source.getLocal();
		Source r = Source.getRemote();
		for(int x = 0; x < 2; x++) {
			for(int y = 0; y < TrackFlag.numFlags(); y++)
				flagCounts[x][y] = 0;
		}

		boolean localOnly = false;
		for(Track t: selectedTracks) {
			if(t == null)
				continue;
			selectedCount++;
			if (t.getFlag(TrackFlag.kCopyInProgress))
				inSyncCount++;
			if(t.getFlag(TrackFlag.kInIgnoreList))
				ignored++;
			else
				notIgnored++;
			if (t.getFlag(TrackFlag.kMarked))
				marked++;
			else
				notMarked++;
			for(TrackFlag f: TrackFlag.values()) {
				if(t.getFlag(f))
					flagCounts[t.sourceID][f.ordinal()]++;
			}
			// A track can be got when a local source exists, the track comes from another source
			// and the local canSync returns an empty reason. Put works the same way with the
			// remote source.
			boolean canPut = false, canGet = false;
			if(l != null && l.getSourceID() != t.getSource()) {
				why = l.canSync(t);
				if(why.length() == 0)
					canGet = true;
			}
			if(r != null && r.getSourceID() != t.getSource()) {
				why = r.canSync(t);
				if(why.length() == 0)
					canPut = true;
			}
			// A track falls into slot 1 whenever no local source exists. Example: a 5 MB remote
			// track that can be put adds 5 MB to totalBytes[1] and toSyncBytes[1], and one to
			// toSync[1].
			int id = l != null && t.getSource() == l.srcID ? 0 : 1;
			totalBytes[id] += t.getSize();
			if(canPut || canGet) {
				toSync[id]++;
				toSyncBytes[id] += t.getSize();
			} else {
				// syncd only counts tracks with nothing to put or get.
				if(t.isSynchronized())
					++syncd;
			}

			numTracks[id]++;
			if(t.isLocal())
				++localTracks;
			if(t.isRemote())
				++remoteTracks;
			if(canPut)
				++toPut;
			if(canGet)
				++toGet;
			// localOnly stays false for the whole loop.
			if (DuplicateRemoval.isRepairable(t, localOnly))
				repairableDuplicates++;
		}

		this.updateText();
		this.setStats();
	}

	/**
	 * A second add of the same listener is reported and ignored.
	 */
	public static void addListener(SelectedTracksListener r) {
		if(listeners.contains(r))
			System.err.println("Duplicate call to addListener");
		else
			listeners.add(r);
	}
	public static void removeListener(SelectedTracksListener r) {
		boolean b = listeners.remove(r);
		if(b == false)
			System.err.println("Error removeListener");
	}
	/**
	 * The listeners run later on the UI thread and receive this instance, which may already have
	 * been replaced as the current one.
	 */
	private static void broadcast(final SelectedTracks t) {
		SWTAsync.run(new SWTAsync("bc sel") {
			@Override
			public void task() {
				synchronized(listeners) {
					for(SelectedTracksListener r : listeners)
						r.selectionChanged(t);
				}
			}
		});
	}
	public Track firstTrack() {
		return tracks.length > 0 ? tracks[0] : null;
	}
	public ArrayList<Track> getLocal() {
		return getTracks(0);
	}
	public ArrayList<Track> getRemote() {
		return getTracks(1);
	}
	/**
	 * Get the selected tracks that belong to the given source.
	 * @param i source id
	 * @return the matching tracks
	 */
	public ArrayList<Track> getTracks(int i) {
		ArrayList<Track> list = new ArrayList<>();
		for(Track t: tracks) {
			if(t.getSource() == i)
				list.add(t);
		}
		return list;
	}

	/**
	 * Example: two remote tracks, one local track and toPut=1 give line2 "2 remote tracks, 1 local
	 * track selected. 1 to Put.".
	 */
	private void updateText() {
		String o = "", trackInfo = "";
		line2 = "";
		try {
			if(tracks != null) {
				switch(tracks.length) {
				case 0:
					line1 = "";
					break;
				case 1:
					Track t = tracks[0];
					if(t == null) {
						line1 = "";
						return;
					}

					line1 = "Selected " + t.getTitle();
					int i = t.getSimilarCount();
					if(i > 2)
						line1 += " [Similar to " + i + " tracks]";
					trackInfo = FlagImageManager.instance.flagText(t, true);
					break;
				default:
					// The active filter description is added in parentheses when it is not empty.
					line1 = tracks.length + " items selected.";
					o = TrackFilterManager.instance.getFilterDescription();
					if(o.length() > 0)
						line1 += " (" + o + ")";
					break;
				}
			}

			if(remoteTracks > 0) {
				line2 += remoteTracks + " remote track";
				if(remoteTracks > 1)
					line2 += "s";
			}
			if(localTracks > 0) {
				if(line2.length() > 0)
					line2 += ", " + localTracks;
				else
					line2 += localTracks;
				line2 += " local track";
				if(localTracks > 1)
					line2 += "s";
			}

			if(line2.length() > 0)
				line2 += " selected. ";

			if(toPut > 0)
				line2 += toPut + " to Put.";
			if(toGet > 0)
				line2 += " " + toGet + " to Get.";
			// The synchronized count is shown only when more than one track is synchronized.
			if(syncd > 1)
				line2 += " " + syncd + " syncd.";
			if(trackInfo.length() > 0)
				line2 += " [" + trackInfo + "]";
			// Strips the leading space left when line2 starts with a Get or syncd segment, so " 3
			// to Get." becomes "3 to Get.".
			if (line2.startsWith(" "))
				line2 = line2.substring(1, line2.length());
		} catch(Throwable t) {
			// Outside beta builds any error is swallowed and the lines keep whatever text they had
			// reached.
			if(Version.isBeta) {
				DebugLog.report(t, "unexpected error with SelectedTracks: " +
					"updateText");
				if(line1 == null)
					line1 = "";
				if(line2 == null)
					line2 = "";
			}
		}
	}

	public String getGetString() {
		String help = "";
		if(toGet > 0) {
			help = toGet + " track";
			if(toGet > 1)
				help += "s are";
			help += " available to Get from the remote library.";
		}

		// getPlaylistsAction and canGetPlaylists come from setStats, which init has already run.
		if(canGetPlaylists) {
			if(help.length() > 0)
				help += " and ";
			help += getPlaylistsAction;
		}

		return help;
	}
	public String getPutString() {
		String help = "";
		if(toPut > 0) {
			help = toPut + " track";
			if(toPut > 1)
				help += "s are";
			help += " available to Put to the remote library.";
		}
		if(canPutPlaylists) {

			if(help.length() > 0)
				help += " and ";
			help += putPlaylistsAction;
		}	
		return help;
	}
	/**
	 * sep is used only when both the Get and the Put text are non-empty.
	 */
	public String getSyncString(String sep) {
		String g = getGetString(), p = getPutString();
		if(g.length() == 0 && p.length() == 0)
			return "";
		if(g.length() == 0 && p.length() > 0)
			return p;
		if(g.length() != 0 && p.length() == 0)
			return g;
		return g + sep + p;
	}

	public int countInSyncQueue() {
		return inSyncCount;
	}
	public int flagCount(int src, TrackFlag flag) {
		return flagCounts[src][flag.ordinal()];
	}
	public int flagCount(TrackFlag flag) {
		return flagCount(0, flag)  + flagCount(1, flag);
	}
	public String inspect(String lf) {
		String out = "";
		out += line1 + lf;
		out += line2 + lf;
		out += "toPut=" + toPut;
		out += " toGet=" + toGet;
		out += " selectedCount=" + selectedCount;
		out += " localTracks=" + localTracks;
		out += " remoteTracks=" + remoteTracks;
		out += " syncd="+syncd;
		out += " inSyncCount="+inSyncCount;
		return out;
	}

	public boolean contains(Track t) {
		return getHashSet().contains(t);
	}

	/**
	 * Built on first use and cached; no lock guards it.
	 */
	private HashSet<Track> hashSet = null;

	public HashSet<Track> getHashSet() {
		if(hashSet == null) {
			hashSet = new HashSet<>();
			for(Track t : tracks) {
				hashSet.add(t);
			}
		}
		return hashSet;
	}

	/**
	 * Gives a result only when exactly one track is selected. A remote track is swapped for its
	 * first synchronized track when an iPod, network or cloud source exists, and a track is
	 * returned only if getFileExists() is non-null.
	 */
	public Track getFirstSelectedLocalFile() {
		// TODO if a playlist selection, could check if it has a smart local count
		Track t = tracks.length == 1 ? tracks[0] : null;
		if (t != null) {
			boolean trySync = false;
			if (t.isRemote())
				if (Source.getIPodSource() != null || Source.getNetSource() != null || Source.hasCloud())
					trySync = true;
			if (trySync)
				t = t.getFirstSynchronizedTrack();
			if (t != null && t.getFileExists() != null)
				return t;
		}
		return null;
	}

	public ArrayList<Track> getTracks() {
		ArrayList<Track> list = new ArrayList<>(tracks.length);
		for (Track t : tracks)
			list.add(t);
		return list;
	}

	/**
	 * Returns a new list, so callers can change it without affecting this selection.
	 */
	public ArrayList<Playlist> getPlaylists() {
		ArrayList<Playlist> c = new ArrayList<>();
		c.addAll(playlists);
		return c;
	}

	public Playlist getFirstSelectedPlaylist() {
		List<Playlist> l = this.getPlaylists();
		if (l.size() > 0)
			return l.get(0);
		return null;
	}

	/**
	 * The current selection starts as an empty one; lock guards every replacement and read of it.
	 */
	static SelectedTracks selectedTracks = new SelectedTracks();
	static Object lock = new Object();

	public static void clear() {
		synchronized(lock) {
		selectedTracks = new SelectedTracks();
		}
	}

	public static SelectedTracks getInstance() {
		synchronized(lock) {
		return selectedTracks;
		}
	}

	/**
	 * Returns the current instance's own array, not a copy.
	 */
	public static Track[] getSelectedTracks() {
		return getInstance().tracks;
	}

	public boolean firstIsSynced = false;

	public Track firstSelected = null;
	public boolean hasFilesInTrash = false;
	public boolean canTrashFiles = false;
	public boolean canMark = false;
	public boolean canUnmark = false;
	public boolean canCheck = false;
	public boolean canUncheck = false;

	public String syncTracksAction = "Sync Tracks";
	public String getTracksAction = "Get Tracks";
	public String putTracksAction = "Put Tracks";

	public String syncPlaylistsAction = "Sync Playlists";
	public String getPlaylistsAction = "Get Playlists";
	public String putPlaylistsAction = "Put Playlists";

	public boolean hasSelection;
	public boolean hasOneSelected;
	public boolean hasLocal, hasRemote;


	public boolean readyToSyncPlaylists = false;
	public boolean allowPlaylistReplace = false;

	public boolean canSyncTracks;
	public boolean canPutTracks = false;
	public boolean canGetTracks = false;

	public int playlistsToGet = 0, playlistsToPut = 0;
	public int foldersToGet = 0, foldersToPut = 0;

	public boolean canGetPlaylists = false;
	public boolean canPutPlaylists = false;

	String deletePlaylistAction = "";

	private void setStats() {
		final SelectedTracks selection = this;

		// An all-selected selection never counts as a selection here, so the mark, check and trash
		// flags stay false for it.
		hasSelection = selection.selectedCount > 0 && !selection.allSelected;
		hasOneSelected = selection.selectedCount==1;

		firstIsSynced = false;
		firstSelected = null;
		hasFilesInTrash = false;
		canTrashFiles = false;
		canMark = false;
		canUnmark = false;
		canCheck = false;
		canUncheck = false;
		hasLocal = Source.hasLocal();
		hasRemote = Source.hasRemote();
		boolean hasITunes = Source.hasITunes();

		canSyncTracks = hasLocal && hasRemote;

		if(hasSelection) {
			for(Track t: selection.tracks) {

				if (t != null) {
					if(t.getFlag(TrackFlag.kMarked))
						canUnmark = true;
					else
						canMark = true;

					// Check and uncheck are offered only for local tracks, and only when an iTunes
					// source exists.
					if(t.isLocal() && hasITunes) {
						if(t.getFlag(TrackFlag.kUnchecked))
							canCheck = true;
						else
							canUncheck = true;
					}
					// A track already in the trash sets hasFilesInTrash; otherwise SourceManager
					// decides whether it can be trashed.
					if(t.getFlag(TrackFlag.kInTrash))
						hasFilesInTrash = true;
					else if(SourceManager.canTrashTrack(t))
						canTrashFiles = true;
				}
			}
		}

		if(hasOneSelected) {
			Track t = firstSelected = selection.tracks[0];
			if(t == null)
				hasOneSelected = false;
			else
				firstIsSynced = t.getSimilarCount() > 0;

		}

		// An empty string means the playlists can be synced.
		String canSyncPlaylistErr = PlaylistSyncManager.instance.canSync(playlists);

		readyToSyncPlaylists = Source.hasLocal() && Source.hasRemote() && playlists.size() > 0 && canSyncPlaylistErr.length() == 0;
		allowPlaylistReplace = !readyToSyncPlaylists && Source.hasLocal() && Source.hasRemote() && playlists != null && playlists.size() > 0 && canSyncPlaylistErr.length() == 0;

		syncTracksAction = "Sync Tracks";
		getTracksAction = "Get Tracks";
		putTracksAction = "Put Tracks";


		// canSyncTracks narrows to needing both a get and a put. Example: toGet=2 and toPut=1 give
		// "Get 2 Tracks", "Put 1 Track" and "Sync 3 Tracks".
		if(canSyncTracks) {
			canGetTracks = selection.toGet > 0 && SourceManager.instance.canDownload();
			canPutTracks = selection.toPut > 0 && SourceManager.instance.canUpload();
			canSyncTracks = canGetTracks && canPutTracks;
			if(canGetTracks) {
				getTracksAction = "Get "+selection.toGet+" Track";
				if(selection.toGet==1) {			
				} else {
					getTracksAction+="s";
				}
			}
			if(canPutTracks) {
				putTracksAction = "Put "+selection.toPut+" Track";
				if(selection.toPut==1) {			
				} else {
					putTracksAction+="s";
				}
			}	
			if(canSyncTracks) {
				int c = selection.toPut + selection.toGet;
				syncTracksAction = "Sync "+c+" Track";
				if(c==1) {			
				} else {
					syncTracksAction+="s";
				}
			}
		}

		// The playlist and folder counters are not reset here and start from zero, since setStats
		// runs once per instance.
		syncPlaylistsAction = "";
		putPlaylistsAction = "";
		getPlaylistsAction = "";
		Playlist firstLocal = null, firstRemote = null;
		if(readyToSyncPlaylists) {
			for(Playlist p: playlists) {
				String e = p.canSync();
				// A playlist is counted only when its own canSync returns an empty string; local
				// ones count as puts and remote ones as gets.
				if(p.isLocal() && e.equals("")) {
					if(firstLocal == null)
						firstLocal = p;
					if(p.isFolder())
						foldersToPut++;
					else
						playlistsToPut++;
				}
				if(p.isRemote() && e.equals("")) {
					if(firstRemote == null)
						firstRemote = p;
					if(p.isFolder())
						foldersToGet++;
					else
						playlistsToGet++;
				}
			}	
			if(playlistsToPut > 0) {
				putPlaylistsAction = "Put "+playlistsToPut+" Playlist";
				if(playlistsToPut == 1) {
				} else {
					putPlaylistsAction+="s";
				}
			}
			if(foldersToPut > 0) {
				if(putPlaylistsAction.length() > 0)
					putPlaylistsAction+= ", ";
				putPlaylistsAction+="Put "+foldersToPut+" Folder";
				if(foldersToPut == 1) {
				} else {
					putPlaylistsAction+="s";
				}
			}
			if(playlistsToGet > 0) {
				getPlaylistsAction = "Get "+playlistsToGet+" Playlist";
				if(playlistsToGet == 1) {			
				} else {
					getPlaylistsAction+="s";
				}
			}

			if(foldersToGet > 0) {
				if(getPlaylistsAction.length() > 0)
					getPlaylistsAction+= ", ";
				getPlaylistsAction+="Get "+foldersToGet+" Folder";
				if(foldersToGet == 1) {
				} else {
					getPlaylistsAction+="s";
				}
			}

			// A single playlist or folder replaces the count with the playlist's string form.
			if(foldersToGet + playlistsToGet == 1 && firstRemote != null)
				getPlaylistsAction = "Get "+firstRemote;

			if(foldersToPut + playlistsToPut == 1 && firstLocal != null)
				putPlaylistsAction = "Put "+firstLocal;

			// Joins both labels, for example "Get 2 Playlists, Put 1 Folder".
			syncPlaylistsAction = getPlaylistsAction;
			if(putPlaylistsAction.length() > 0) {
				if(syncPlaylistsAction.length() > 0)
					syncPlaylistsAction+= ", ";
				syncPlaylistsAction+=""+putPlaylistsAction;
			} 

			canGetPlaylists = playlistsToGet + foldersToGet > 0;
			canPutPlaylists = playlistsToPut + foldersToPut > 0;
		}

		// Labels left empty fall back to their generic text.
		if(syncPlaylistsAction.length() == 0)
			syncPlaylistsAction = "Sync Playlists";
		if(getPlaylistsAction.length() == 0)
			getPlaylistsAction = "Get Playlists";
		if(putPlaylistsAction.length() == 0)
			putPlaylistsAction = "Put Playlists";

	}// setStats

	/**
	 * Reads the static current selection, not this instance.
	 */
	public boolean canSync() {
		if(selectedTracks.canSyncTracks)
			return true;
		if(selectedTracks.canPutPlaylists)
			return true;
		if(selectedTracks.canGetPlaylists)
			return true;
		return false;
	}

	public boolean canGet() {
		if(selectedTracks.canGetTracks)
			return true;
		if(selectedTracks.canGetPlaylists)
			return true;
		return false;
	}

	public boolean canPut() {
		if(selectedTracks.canPutTracks)
			return true;
		if(selectedTracks.canPutPlaylists)
			return true;
		return false;
	}

	/**
	 * Builds a new current selection from this one's data and broadcasts it. When playlists are
	 * present the tracks are gathered again from them, so changed playlist contents are picked up.
	 */
	public void refresh() {
		set(tracks, allSelected, playlists);
	}
	/**
	 * A non-empty playlist list takes precedence over the given tracks.
	 */
	private static void set(Track[] t, boolean all, ArrayList<Playlist> selectedPlaylists) {
		synchronized(lock) {
			if(selectedPlaylists != null && selectedPlaylists.size() > 0)
				selectedTracks = new SelectedTracks(selectedPlaylists);
			else
			selectedTracks = new SelectedTracks(t, all);
			broadcast(selectedTracks);
		}
	}
	/**
	 * The list is marked all-selected, so hasSelection stays false for it.
	 */
	public static void setSelectAll(ArrayList<Track> list) {
		set(TrackUtil.toTrackArray(list), true, null);
	}
	public static void setSelected(ArrayList<Track> list) {
		set(TrackUtil.toTrackArray(list), false, null);
	}

	/**
	 * Get the first track selected, or null if none
	 * @return null or the first selected track.
	 */
	public static Track firstSelected() {
		SelectedTracks st = getInstance();
		Track[] tracks = st.tracks;
		if(tracks != null && tracks.length > 0)
			return tracks[0];
		return null;
	}

	public static Collection<Track> getSelectedTracksList(){
		return TrackUtil.toCollection(getInstance().tracks);
	}
	public static ArrayList<Playlist> getSelectedPlaylists() {
		return getInstance().getPlaylists();
	}
	/**
	 * A null or empty list leaves the current selection in place and sends no notice.
	 */
	public static void setSelectedPlaylists(ArrayList<Playlist> list) {
		synchronized(lock) {
			if(list != null && list.size() > 0) {
				selectedTracks = new SelectedTracks(list);
				broadcast(selectedTracks);
			}
		}
	}
	/**
	 * Matches with Playlist.equals, not by identity.
	 */
	public boolean containsPlaylist(Playlist playlist) {
		Iterator<Playlist> iterator = playlists.iterator();
		while(iterator.hasNext()) {
			Playlist p = iterator.next();
			if(p.equals(playlist))
					return true;
			}
		return false;
	}
}
