/*
 * Shows one side, zIndex 0 or 1, of a PlaylistSimilarity comparison of two playlists as a virtual
 * single-column table. setPlaylist rebuilds the rows on the GUI thread, one PlaylistRowData per
 * track index. setTableItems fills each visible row with numbered title text, a background from
 * the table built by setColors, and red text for problem statuses. Selecting rows pushes the
 * chosen tracks to SelectedTracks, adding the matching track from the other side when a single row
 * is selected. A default selection plays the tracks chosen by getTracksToPlay.
 */
package ss.gui.tables;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.menu.AppMenu;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSimilarity;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackUtil;

public class PlaylistTable extends SuperTable<PlaylistRowData> {

	/**
	 * Indexes into the row color table where the local and remote color pairs begin; both are set
	 * by setColors.
	 */
	int kLocalColor;
	int kRemoteColor;
	boolean hilightSynced = true;
	boolean hilightRemote = true;
	PlaylistSimilarity sim = new PlaylistSimilarity();	
	final int zIndex;
	final int otherIndex;
	Color warnTextColor;
	Color blackColor;
	final String defaultName;
	
	static final int attributes = SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI;
	static final int colorConst = 204; 
	
	public PlaylistTable(Composite c, int zIndex) {
		super(c, 1);
		assert(zIndex >= 0 && zIndex <= 1);
		Globals globals = Globals.getInstance();
		setColors(globals.getLocalColor(), globals.getRemoteColor(),globals.getSyncColor());
		this.defaultName = "Playlist " + (zIndex + 1);
		oddEvenColors = false;
	
		this.zIndex = zIndex;
		// Maps 0 to 1 and 1 to 0, the side holding the counterpart tracks.
		otherIndex = (zIndex +1) % 2;
	}
	
	String getTextValue(int row, PlaylistSimilarity.MatchStatus stat) {
		String o = "";
		Playlist p = playlist();
		if (p != null) {
			Track t = p.getTrackAt(row);
			if (t == null) {
				p.getTrackArray();
				p.getPIDAt(row);
				return "NULL";
			}
			// Rows 0 to 8 get a leading zero, so numbering reads 01 to 09 and continues with 10.
			if (row < 9) o = "0";
			o += ((row + 1) + ".  " + t.getTitle());
		}
		// The match status is shown only when both a local and a remote source exist.
		if ( Source.hasLocal() && Source.hasRemote() ) {
			o += " (" + stat.displayName() + ")";
		}
		return o;
	}
	
	public boolean setColors(RGB local, RGB remote, RGB synced) {
		// Layout: a base color and an adjustColor(-15) shade for each MatchStatus, then the local
		// pair, then the remote pair; with n statuses the local pair starts at 2n and the remote
		// pair at 2n + 2, filling all 2n + 4 slots.
		RGB[] c = new RGB[PlaylistSimilarity.MatchStatus.values().length * 2 + 4];
		int index = 0;
		for (PlaylistSimilarity.MatchStatus m : PlaylistSimilarity.MatchStatus.values()) {
			c[index++] = getColor(m);
			c[index++] = adjustColor(getColor(m), -15);
		}
		kLocalColor = index; // remember where they start
		c[index++] = local;
		c[index++] = adjustColor(local, -15);
		kRemoteColor = index;
		c[index++] = remote;
		c[index++] = adjustColor(remote, -15);
		
		warnTextColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		blackColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		return setRowColors(c);
	}
	
	private RGB getColor(PlaylistSimilarity.MatchStatus m) {
		RGB r = null;
		switch (m) {
		case Synchronized:
			r = new RGB(colorConst, 255, colorConst);
			break;
		case Substitute:
			r = new RGB( colorConst, 100,  colorConst);
			break;
		case Contains_Track:
			r = new RGB( 44, 100, 44);
			break;
		case Mismatch:
			r = new RGB( 44, colorConst, 44);
			break;
		case In_Both_Libraries:
			r = new RGB( colorConst, 100, colorConst);
			break;
		 case To_Be_Transfered:
			 r = new RGB( colorConst, 100, colorConst);
			 break;
		 case Can_Not_Copy:
			 r = new RGB( colorConst, 255, colorConst);
			 break;
		 case Waiting_For_iTunes:
			 r = new RGB( colorConst, 100, colorConst);
			 break;
		 case Invalid:
			 r = new RGB( colorConst, 0, colorConst);
			 break;
		 default:
			 assert(false);
			 break;
		}
		return r;
	}

	public void rowsSelected(SelectionEvent selEvent) {
		// get tracks from local and remote version and set them both selected
		ArrayList<Track> list = new ArrayList<Track>();
		// The selected data are row indexes into this side's playlist.
		ArrayList<Integer> ints = (ArrayList) getSelectedData();
		// If one or more tracks was not found, tell the playlist to refresh
		boolean needRefresh = false;
		for (Integer e : ints) {
			Track t = playlist().getTrackAt(e);
			if (t == null) {
				needRefresh = true;
			}
			if (t != null) {
				list.add(t);
				// With exactly one row selected, the counterpart track from the other side is
				// selected too.
				if ( ints.size() == 1) {
					Track other = sim.trackAt(otherIndex, e);
					if (other != null) {
						list.add(other);
					}
					String stat2 = "";
					if (sim.trackAt(otherIndex, e) != null) {
						stat2 = sim.getStatus(otherIndex, e).toString();
					}
				}
			}
		}
		if ( list.size() > 0 ) {
			SelectedTracks.setSelected(list);
		}
		// A row with no track causes the rows to be rebuilt from sim.
		if (needRefresh) {
			this.refresh(sim);
		}
	}

	public void init() {
		super.init(attributes);
		this.setNoScroll(false);
		this.getTable().setMenu(AppMenu.instance.createPlaylistTrackMenu(this));
	}
	
	/**
	 * Left empty so the base class's alternating colors stay off; setTableItems applies its own
	 * alternating shades.
	 */
	public void enableBasicOddEvenColors() {
		// do not turn this back on
	}
	
	public void setPlaylistAsync(final PlaylistSimilarity c) {
		// Schedules setPlaylist through SWTAsync for callers off the GUI thread, since setPlaylist
		// asserts it runs on that thread.
		SWTAsync.run(new SWTAsync("setPlaylistAsync") { public void task() {
			setPlaylist(c);
		}});
	}
	
	public void refresh(PlaylistSimilarity c) {
		boolean redraw = true;
		if (redraw) {
			setPlaylist(c);
		} else {
			sim = c;
		}
	}
	
	public void setPlaylist(PlaylistSimilarity c) {
		SWTAsync.assertGUI();
		// Holds the list lock while rows are cleared and added again.
		synchronized (this.list) {
			this.clear();
			this.sim = c;
			Playlist p = playlist();
			if (p != null) {
				int count = p.length();
				// A folder playlist gets no rows.
				if (!p.isFolder()) {
					for (int x = 0; x < count; x++) {
						PlaylistRowData row = new PlaylistRowData(x);
						add(row);
					}
				} else {
					System.currentTimeMillis();
				}
			}
			this.getTable().getColumn(0).setText(getTitle());
			// Sorting is turned off so rows stay in playlist order, matching the row indexes that
			// sim uses.
			this.needSort = false; // disable sorting
	
			// recalc the table layout. OK to call this when data is updated
			resetVirtual();
		}
	}
	
	private Playlist playlist() {
		return sim.playlist[zIndex];
	}
	
	public String getColumnName(int column) {
		assert(column == 0);
		assert(sim != null);
		if (sim.p1 == null) {
			return defaultName;
		}
		return playlist().toString();
	}

	public String getTitle() {
		if (playlist() == null) {
			return defaultName;
		}
		return playlist().toString();
	}
	
	public String toString() {
		return "Playlist Table:" + playlist();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		Track[] pl = getTracksToPlay();
		SuperSyncApp.instance.playTracks(pl);
	}

	public void setTableItems(PlaylistRowData td, TableItem ti) {
		// set the track text, the alternating row background color
		// and the warning text color
		
		PlaylistSimilarity.MatchStatus stat = sim.getStatus(zIndex, td.row);
		ti.setText(0, getTextValue(td.row, stat) );
		int row = td.row;
		int color = 0;
		// The color pair is chosen by whether this side's playlist is remote or local.
		if ( playlist().isRemote() ) {
			color = kRemoteColor;
		} else {
			color = kLocalColor;
		}
		boolean warn = false;
		// Can_Not_Copy, Invalid and Substitute rows are drawn in red text, and all others in
		// black.
		if ( stat == PlaylistSimilarity.MatchStatus.Can_Not_Copy
				|| stat == PlaylistSimilarity.MatchStatus.Invalid
				|| stat == PlaylistSimilarity.MatchStatus.Substitute) {
			warn = true;
		}
		if (warn) {
			ti.setForeground(warnTextColor);
		} else {
			ti.setForeground(blackColor);
		}
		// Even rows take the base color and odd rows the darker shade, so row 5 of a remote
		// playlist uses tableColors[kRemoteColor + 1].
		color += row % 2;
		ti.setBackground(tableColors[color]);
	}

	/**
	 * Get the array of tracks to play.
	 * There are three choices:  If nothing is selected, return every track. If one track
	 * is selected, return every track from the selected on to the end of list. If more than
	 * one track is selected, return just the selected tracks.
	 */
	public Track[] getTracksToPlay() {
		if (playlist() == null ) return new Track[0];
		TableItem[] ti = this.getSelection();
		switch (ti.length) {
		case 0:
			return playlist().getTrackArray();
		case 1:
			ArrayList<Track> list = new ArrayList<Track>();
			Track[] pl = playlist().getTrackArray();
			PlaylistRowData entry = (PlaylistRowData) ti[0].getData();	
			// Plays from the selected row to the end: row 3 of a ten-track playlist gives tracks 3
			// to 9, seven in all.
			int start = entry.row;
			for (int x=start;x<pl.length;x++) {
				list.add(pl[x]);
			}
			return TrackUtil.toTrackArray(list);
		default:
			list = new ArrayList<Track>();
			for (TableItem item : ti) {
				entry = (PlaylistRowData) item.getData();
				// When several rows are selected, each track is found through sim.trackAt for this
				// side, while the single-row case reads the playlist's track array directly.
				Track t = this.trackAt(entry.row);
				assert(t != null);
				if (t != null) {
					list.add(t);
				}
			}
			return TrackUtil.toTrackArray(list);
		}
	}
	
	/** Get the track of this table's side at the specified row */
	private Track trackAt(int row) {
		return sim.trackAt(zIndex, row);
	}
	
	
}
