/*
 * Shows tracks in a virtual SWT table whose rows are filled either from the selected playlists or
 * from the filter manager's filtered tracks; it rebuilds itself when filters change. Redraw
 * requests from any thread are gathered into a shared pending set and flushed in one GUI task.
 * Each row's background comes from an eight-entry color table chosen by sync, local/remote and
 * odd/even state. A PaintItem listener draws the flag column. Sorting uses a multi-key comparator
 * whose key order is supplied by the column manager.
 */
package ss.gui.tables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.filters.IFilterChangeListener;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.playlists.Playlist;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackUtil;
import ss.util.shop.PaintShop;

public class TrackTable extends SuperTable<TrackData> implements IFilterChangeListener {
	
	/**
	 * Each odd-row index is its even index plus one, so setTableItems picks a base color and adds
	 * one for odd rows.
	 */
	static final int kLocalColor = 0;
	static final int kLocalColorOdd = 1;
	static final int kRemoteColor = 2;
	static final int kRemoteColorOdd = 3;
	static final int kLocalSyncColor = 4;
	static final int kLocalSyncColorOdd = 5;
	static final int kRemoteSyncColor = 6;
	static final int kRemoteSyncColorOdd = 7;

    
	public FlagImageManager flagMgr = new FlagImageManager();
	protected TrackTableManager stm;
	public int currentSort;
	
	boolean hilightSynced = true;
	boolean hilightRemote = true;
	
    int maxFlagWidth = 45;
    
    /**
     * Display.getCurrent() only returns a display on a UI thread, so this class must first be
     * loaded on one.
     */
    static Color redColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
    public boolean useRed = false;
    
    Image flagImage;
    Image sourceImage;
    final TTableID tableKind = TTableID.kTrackTable;
	static final int kDefaultSort = -1;
	public static TrackTable instance;
	
	static final int attributes =  SWT.VIRTUAL|SWT.MULTI|SWT.FULL_SELECTION|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL;
	
    Image localImg,remoteImg,localSyncedImage, remoteSyncedImage, playingImage;
    Image localTrashImage, remoteTrashImage;

    /**
     * Holds the UID of the playing track, or -1 for none; setTableItems compares it with each
     * row's UID to choose the now-playing image.
     */
    int playingTrack = -1;    
	/**
	 * Filled by dragStart and handed out by dragSetData, so the drag payload is fixed when the
	 * drag begins.
	 */
	String dragDataText = null;
	Track[] dragItems = null;
	String[] dragDataFiles = null;
	
	Transfer[] dragTypes = new Transfer[] {
			TextTransfer.getInstance(),FileTransfer.getInstance()
			};
	
    /**
     * The super constructor is given the manager's active column count. Registering with the
     * filter manager is what makes filtersChanged repopulate the table.
     */
    public TrackTable(TrackTableManager manager, Composite parent) {
        super(parent,manager.activeCount());
        instance = this;
        stm = manager;
        manager.inspect("TrackTable");
    	localImg = PaintShop.getImage("flags10/graydot.gif");
    	remoteImg = PaintShop.getImage("flags10/bluedot.gif");
    	localSyncedImage = PaintShop.getImage("flags10/greendot.gif");
    	remoteSyncedImage = PaintShop.getImage("flags10/cyandot.gif");
    	playingImage = PaintShop.getImage("flags10/nowplaying.gif");
    	localTrashImage = PaintShop.getImage("flags10/trash.png");
    	remoteTrashImage = PaintShop.getImage("flags10/bluetrash.png");

    	Globals g = Globals.getInstance();
    	setColors(g.getLocalColor(), g.getRemoteColor(), g.getSyncColor());
		flagImage = PaintShop.getImage("col_flag.gif");
		sourceImage = PaintShop.getImage("col_source.gif");
	    oddEvenColors = false;
        TrackFilterManager.instance.addListener(this);
    }
    
    public Image getColumnImage(int col) {
    	TrackColumn c = stm.columnToEnum(col);
    	if (c != null) {
    		switch (c) {
    		case kSource:  return sourceImage;
    		case kFlags:  return flagImage;
    		}
    	}
    	return null;
    }
    
       
    public void initDragSource() {
    	DragSource dragSource = new DragSource(table, DND.DROP_COPY);
		dragSource.setTransfer(dragTypes);
		dragSource.addDragListener(new  DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				println(">>dragStart: " + event);
				dragItems = getSelectedTracks();
				// An empty selection cancels the drag, so dragSetData never runs with stale
				// arrays.
				if (dragItems.length == 0) {
					event.doit = false;
					return;
				}
				
				// fill in drag representations
				ArrayList<String> files = new ArrayList<String>();
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < dragItems.length; i++) {
					// One line per track, "sourceID,UID"; for example, source 1 and UID 42 give
					// "1,42\n". Tracks without a file still get a text line but add no path.
					buffer.append("" + dragItems[i].sourceID+ "," + dragItems[i].getUID() + "\n");
					File f = dragItems[i].getFile();
					if (f != null)
						files.add(f.getAbsolutePath());
				}
				dragDataText = buffer.toString();
				dragDataFiles = new String[files.size()];
				files.toArray(dragDataFiles);
				println("data:" + dragDataText);
				
				// doit is reset here and turned back on by the loop only when a transfer type has
				// data to offer.
				event.doit = false;
				for (int i=0; i<dragTypes.length; i++) {
					if (dragTypes[i] instanceof TextTransfer && dragDataText != null)
						event.doit = true;
					if (dragTypes[i] instanceof FileTransfer && dragDataFiles != null && dragDataFiles.length == 0)
						event.doit = true;
				}
				println(">>dragStart done: " + event.doit + " dragDataText=" + dragDataText + " files:" + dragDataFiles);
			}

			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = dragDataText;
				}
				if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = dragDataFiles;
				}
				println(">>dragSetData: " + event);
			}
		});
    }
     
    /**
     * Odd-row shades are the base colors darkened by 15 through adjustColor. Remote synced rows
     * reuse the local synced pair, so synced rows look the same on both sides.
     */
    public boolean setColors(RGB local, RGB remote, RGB synced) {
        RGB[] colors = new RGB[8];
        colors[kLocalColor] = local;
        colors[kRemoteColor] = remote;
        colors[kLocalSyncColor] = synced;
        colors[kLocalColorOdd] = adjustColor(local, -15);
        colors[kRemoteColorOdd] = adjustColor(remote, -15);
        colors[kLocalSyncColorOdd] = adjustColor(synced, -15);
        colors[kRemoteSyncColor] = colors[kLocalSyncColor];
        colors[kRemoteSyncColorOdd] = colors[kLocalSyncColorOdd];

        return setRowColors(colors);
    }

	private Track[] getSelectedTracks() {
		// The cast relies on getSelectedData returning an ArrayList of Track.
		ArrayList<Track> outList =(ArrayList<Track>)getSelectedData();
		Track[] result = new Track[outList.size()];
		outList.toArray(result);
		return result;
	}
    
    @Override
	public TrackData processKeyboardText(String keyboardText) {
    	TrackData td = null;

    	// A space toggles playback pause. td is never assigned, so typed text never selects a row.
    	if (keyboardText.equals(" ")) {
    		SuperSync.instance.player.togglePause();
    		return null;
    	}
    	
    	return td;
    }
    
    /**
     * Publishes the selection to SelectedTracks and queues a redraw of those rows, so
     * selection-dependent state refreshes.
     */
    public void rowsSelected(SelectionEvent e) {
        ArrayList<Track> list = (ArrayList<Track>)getSelectedData();
        SelectedTracks.setSelected(list);
        redrawItems(TrackUtil.toTrackArray(list));
    }

    public void setPlayingTrack(Track track) {
    	playingTrack = track != null ? track.getUID() : -1;
    }
    
    private TrackData td(Track t) {
    	TrackData td = getTableData(t);
    	return td;
    }
    
    /**
     * Holds the list lock for the whole batch and skips tracks that already have table data, so
     * repeated tracks are not duplicated.
     */
    public void add(Track[] tracks) {
    	ArrayList<TrackData> list = getList();
    	synchronized (list) {
    		needSort = true;
	    	for (int x = 0; x<tracks.length; x++) {
	    		if (td(tracks[x]) == null) {
	    			list.add(new TrackData(tracks[x]));
	    		}
	    	}    		
    	}
    }
    
    /**
     * Unlike the array version, this appends the TrackData even when one already existed for the
     * track.
     */
    public TrackData add(Track track) {
    	TrackData td = getTableData(track);
    	if (td == null) {
    		td = new TrackData(track);
    	}
    	getList().add(td);
    	needSort = true;
        return td;
    }
    
    /**
     * Converts a column kind into its current visual column index through the manager.
     */
    private int col(TrackColumn c) {
        return stm.IDToColumn(c.ordinal());
    }

    public void init() {
    	super.init(attributes);
    	setColumWidths();
    	setNoScroll(false);
        // kDefaultSort (-1) means no sort column is chosen; sortList passes it to the manager for
        // the default key order.
        sortCol = kDefaultSort;
        table.addListener(SWT.PaintItem, new OurItemPainter());
    }
    
    
    // override updateSortByIndicator to convert visual index to storage index
    public void updateSortByIndicator() {
    	// With the default sort there is no column to map, so the indicator is left alone.
    	if (sortCol != kDefaultSort) {
    		currentSort = stm.columnToID(sortCol);
    		super.updateSortByIndicator();
    	}
    }
    
    @Override
    public boolean setDefaultSort() {
    	// Returns true only when the sort actually changed, so callers can skip a resort when it
    	// was already default.
    	if (sortCol != kDefaultSort) {
			reverseSort = false;
			sortCol= kDefaultSort;
        	needSort = true;
    		updateSortByIndicator();
    		return true;
    	}
    	return false;
    }
    
    private void redrawOne(Track track) {
    	TrackData td = td(track);
    	if (td == null)
    		return;
    	
    	// Flags are marked changed before the filtered check, so a filtered row still gets fresh
    	// flags when it is shown again.
    	td.flagsChanged();
    	
        TableItem ti = getTableItem(td);
        if (ti != null) {
        	if (td.filtered)
        		return;   
        	setTableItems(td, ti);
        }
    }
    
    /**
     * Accepts TrackData or Track objects. Anything else, and any entry without a TableItem, is
     * dropped; selecting an empty list clears the selection.
     */
    public void setSelectedList(Collection<?> list) {
    	if (list.size() == 0) {
    		clearSelection();
    		return;
    	}

    	ArrayList <Integer> ints = new ArrayList<Integer>();
    	for (Object o: list) {
    		TrackData td = null;
    		if (o instanceof TrackData)
    			td = (TrackData)o;
    		else if (o instanceof Track)
    			td = td((Track)o);
    		
    		
    		if (td != null) {
    			TableItem ti = getTableItem(td);
    			if (ti != null) {
    				ints.add(td.getListIndex());
    			}
    		}
    	}
    	int[] indices = new int[ints.size()];
    	for (int x = 0; x<ints.size(); x++) {
    		indices[x] = ints.get(x);
    	}
    	
    	table.select(indices);
    }
    
    
    private void _redrawSet() {
        Track[] list = null;
        
        // The set is copied and emptied under its lock, so new requests can collect while this
        // batch is drawn.
        synchronized(itemsToRedraw) {
        	list = new Track[itemsToRedraw.size()];
        	itemsToRedraw.toArray(list);
        	itemsToRedraw.clear();
        }
        
        for (Track t: list) {
        	// A disposed track means the row set is stale, so the whole virtual table is reset and
        	// the rest of the batch is skipped.
        	if (t.isDisposed()) {
        		resetVirtual();
        		break;
        	}
        		
        	redrawOne(t);
        }
    }
    public void resetVirtual() {
    	super.resetVirtual();
    }

    /**
     * Pending redraws shared between callers and the GUI task; being a set, a track queued twice
     * is drawn once.
     */
    HashSet<Track> itemsToRedraw = new HashSet<Track>();
    
    public void redrawItem(Track t) {
    	Track[] list = {t};
    	redrawItems(list);
    }
    public void redrawItems(Track[] list) {
    	
    	
    	// Redraws are dropped while sources are opening or closing.
    	if (SourceManager.sourcesOpeningOrClosing() || list.length == 0) 
    		return;   	
    	
    	boolean callRedraw = false;
    	
    	synchronized (itemsToRedraw) {
	    	// Only the request that finds the set empty schedules a flush. For example, three
	    	// calls before the flush runs queue one _redrawSet that draws all three tracks.
	    	if (itemsToRedraw.size() == 0)
	    		callRedraw = true;
	    	for (Track t: list) {
	    			itemsToRedraw.add(t);
	    	}  
    	}
    	
    	if (callRedraw) {
    		SWTAsync.run(new SWTAsync("trackTable _redrawSet") {
				public void task() {
					_redrawSet();
				}
    		});
    	}
    }
    
 @Override
 	public void enableBasicOddEvenColors() {
 	   }

	public void setColumWidths() {
    	int[] widths = SuperSync.instance.getGlobals().getTrackTableWidths();
    					
		boolean reset = false;
    					
		// Saved widths are indexed by column ID. When none are saved, or their count differs from
		// the number of column kinds, every column keeps its current width.
		if (widths == null)
			reset = true;
		else if (widths.length != TrackColumn.values().length) {
			reset = true;
		}
		
    	int columnCount = getColumnCount();
    	for (int x=0; x<columnCount; x++) {
    		TableColumn tc = table.getColumn(x);
			int index = stm.columnToID(x);
    		if (!reset) {
    			int width = widths[index];
    			// A saved width under 2 pixels falls back to the column's current width, so a
    			// column never collapses to nothing.
    			if (width < 2)
    				width = tc.getWidth();
    			tc.setWidth(width);
    			tc.setResizable(true);
    		}
    	}
    }

    public void displayPlaylist(Playlist pl) {
    	displayTracks(pl.getTracks());
    }
    
    /**
     * Lets non-GUI callers hand a track list to displayTracks on the GUI thread.
     */
    public void displayTracksAsync(final ArrayList<Track> tracks) {
    	SWTAsync.run(new SWTAsync("displayTracksAsync") {
			public void task() {
				displayTracks(tracks);
			}
    		
    	});
    }
    public void displayTracks(ArrayList<Track> tracks) {
    	synchronized(list) {
    		// Must run on the GUI thread. needSort is cleared, so rows stay in the given order
    		// until a sort is requested.
    		SWTAsync.assertGUI();
    		clear();
    		for (Track t: tracks)
    			add(new TrackData(t));
        	needSort = false;
        	resetVirtual();
    	}
    }
    
    @Override
    public void sortList() {
    	// Nothing is sorted unless keep-sorted is on and the list changed since the last sort.
    	if (!getKeepSorted())
    		return;
    	if (needSort) {
    		int[] sortBy = stm.getCompareOrder(sortCol);
    		Collections.sort(getList(),  new TrackDataComparator(this, sortBy, reverseSort));
    		needSort = false;
    	}
    }
    
    /**
     * Compares by each key in sortOrder in turn; the first non-zero result decides, negated when
     * the order is reversed. A null entry sorts first whether or not the order is reversed.
     */
    static class TrackDataComparator implements Comparator<SuperTableData> {
        final int[] sortOrder; 
        final boolean reverseOrder;
        final SuperTable st;
        
        public TrackDataComparator(SuperTable st, int[] sort, boolean reverseOrder) {
        	this.sortOrder = sort;
        	this.reverseOrder = reverseOrder;
        	this.st = st;
        }
        
		@Override
		public int compare(SuperTableData t1, SuperTableData t2) {
			if (t1 == null) 
				return -1;
			if (t2 == null)
				return 1;
			assert sortOrder != null;
			for (int x = 0; x < sortOrder.length; x++) {
				int v = t1.compareTo(st, t2, sortOrder[x]);
				if (v != 0)
					return reverseOrder ?  -v : v;
			}
			return 0;
		}
    };
    
    
    @Override
    public void setTableItems(final TrackData td, TableItem ti) {

        boolean syncd = td.track.isSynchronized();
        boolean uploaded = td.track.getFlag(TrackFlag.kCopySuccess) && td.track.isLocal();
        boolean inTrash = td.track.getFlag(TrackFlag.kInTrash);

        boolean green =  syncd || uploaded;
        
        // A disposed track is removed from the data map and its item disposed, so the row vanishes
        // before any color or text is set.
        if (td.track.isDisposed()) {
            Object object = td.getObject();
            if (object != null) {
            	map.remove(object);
            }
            ti.dispose();
            return;
        }

        if (SuperSyncConstants.supersync_dev_only && uploaded && !syncd)
        	println("WARNING.... uploaded && !syncd " + td.track);
                
        boolean odd = td.getSortIndex() % 2 == 1;
        	
        int color = kLocalColor;
        if (green) {
        	if (hilightSynced) {
        		color = td.track.isLocal() ? kLocalSyncColor : kRemoteSyncColor;
        	}
        } else {
	        if (hilightRemote && !td.track.isLocal()) {
	        	color = kRemoteColor;
	        } 
        }
        if (odd)
	           color++;

        ti.setBackground(tableColors[color]);
        
        // No path between here and enableCallbacks returns early, so callbacks are always turned
        // back on.
        disableCallbacks();
        
        // set image
        if (stm.inUse(TrackColumn.kSource.ordinal())) {
        	Image img = null;
        	
        	// Image priority is trash, now playing, synced, then source 0 or 1. Any other source
        	// ID gets no image. A synced track whose counterpart is in the trash shows the other
        	// side's trash icon.
        	if (inTrash) {
        		img = td.track.isLocal() ? localTrashImage : remoteTrashImage;
        	} else if (td.track.getUID() == playingTrack) {
        		img = playingImage;
        	} else if (green) {
	        	img = td.track.isLocal() ? localSyncedImage : remoteSyncedImage;
	        	Track t  = td.track.getFirstSynchronizedTrack();
	        	if (t != null && t.getFlag(TrackFlag.kInTrash)) {
	        		img = td.track.isLocal() ? remoteTrashImage : localTrashImage;
	        	}
	        } else if (td.track.sourceID == 0) 
	        	img = localImg;
	        else if (td.track.sourceID == 1) 
	        	img = remoteImg;
        	
        	setTableItemImage(ti, img, TrackColumn.kSource.ordinal());
        }

        for (int i = 0; i < numColumns; ++i) {
        	ti.setText(i, td.getTextValue(this, i));
        }
        
    	if (stm.inUse(TrackColumn.kFlags)) {
        	boolean changed = td.setFlags();
        	if (changed) {
        		int flagCol = col(TrackColumn.kFlags);
        		
        		// Setting the text to " " and then "" changes the cell twice, so SWT repaints it
        		// and OurItemPainter draws the new flag images.
        		ti.setText(flagCol, " ");
        		ti.setText(flagCol, "");
        	}
        }
    	
    	if (useRed) {
	    	if (td.track.getFlag(TrackFlag.kIncompatibleFilePath))
	        	ti.setForeground(2, redColor);
    	}
    	enableCallbacks();

    }
    
    public String getColumnName(int column) {
    	// Columns shown as an icon get an empty title.
    	if (getColumnImage(column) != null) {
    		return "";
    	}
    	return stm.getName(stm.columnToID(column));
    }
    
	public int getColumnWidth(int col) {
		return stm.getWidth(stm.columnToID(col));
	}
	
	public void changeTableLayout(TrackTableManager manager) {
		// The column count comes from stm, while the passed manager decides which numeric columns
		// are right-aligned.
		super.changeTableLayout(stm.activeCount());
	       if (manager.inUse(TrackColumn.kSize)) {
	            table.getColumn(col(TrackColumn.kSize)).setAlignment (SWT.RIGHT);
	        }
	       if (manager.inUse(TrackColumn.kBitrate)) {
	            table.getColumn(col(TrackColumn.kBitrate)).setAlignment (SWT.RIGHT);
	        }
	       if (manager.inUse(TrackColumn.kTime)) {
	            table.getColumn(col(TrackColumn.kTime)).setAlignment (SWT.RIGHT);
	        }
	 }
	
	/**
	 * Paints flag images only in the flag column. Images are computed lazily on first paint and
	 * drawn 2 pixels below the cell top.
	 */
	private class OurItemPainter implements Listener {

		@Override
		public void handleEvent(Event event) {
			if (event.index == col(TrackColumn.kFlags) && stm.inUse(TrackColumn.kFlags)) {
				final TableItem ti = (TableItem) event.item;
				Object object = ti.getData();
				if (object instanceof TrackData) {
					TrackData td = (TrackData)object;
					if (td.flagImages == null)
						td.setFlags();
					flagMgr.drawFlags(td.flagImages, event.gc, event.x, event.y+2);

				}
			}
		}
		
	}

	public void flagsChanged(Track t) {
		redrawItem(t);
	}
	

	
	private void repopulate() {
    	ArrayList<Playlist> playlists = SelectedTracks.getSelectedPlaylists();     	
	        clear();
	        // With playlists selected, rows are the union of their tracks, made unique by the
	        // HashSet. Otherwise all filtered tracks are shown and marked as select-all.
	        if (playlists.size() > 0) {
	        	
	        	HashSet<Track> set = new HashSet<Track>();
	        	for (Playlist p: playlists) {
	        		ArrayList<Track> tracks = p.getTracks();
	        		set.addAll(tracks);
	        	}
	        	for (Track t: set)
	        		add(t);        		
	        }
	        else {       	
	        	 for (Track t: TrackFilterManager.getInstance().getFilteredTracks()) {
	        		add(t);
	        	}
	            SelectedTracks.setSelectAll(TrackFilterManager.getInstance().getFilteredTracks());
	        }
	        populateData();
	}
	
	@Override
	public void filtersChanged(TTableID clicked, Collection<TrackFilter> filtersClicked, HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracksToDisplay) {
	   	// Repopulation runs on the GUI thread through SWTAsync.block, because it clears and
	   	// refills the widget's data.
	   	SWTAsync.block(new SWTAsync("filtersChanged") { public void task() { repopulate();  }});   	
	}
	
	@Override
	public void filtersChanging(TTableID clicked, Collection<TrackFilter> filtersClicked) {
	}

	@Override
	public void filtersAccounted(boolean quick) {
	}


	public String toString() {
		return "Track Table";
	}
	
	public Track[] getTracksToPlay() {
		ArrayList<Track> tracks = new ArrayList<Track>();

		TableItem[] ti = getSelection();
		// No selection plays every row. One selection plays up to 100 rows starting there; for
		// example, selecting row 5 of 50 plays rows 5 to 49, which is 45 tracks. Several
		// selections play only those rows.
		switch (ti.length) {
		case 0: // send all
			for (Object t: list) {
				tracks.add(((TrackData)t).track);
			}
			break;
		case 1:
			TrackData td = (TrackData)ti[0].getData();
			int start = td.listIndex;
			for (int x = 0; x<100; x++) {
				if (list.size() > x + start) {
					td = (TrackData)list.get(x + start);
					tracks.add(td.track);
				}
				else break;
			}
			break;
			default:
				for (TableItem item: ti) {
					tracks.add(((TrackData)item.getData()).track);
				}
				break;
		}
		return TrackUtil.toTrackArray(tracks);
	}
	
	/**
	 * A default selection (double-click or Enter) plays the tracks chosen by getTracksToPlay.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		SuperSyncApp.instance.playTracks(getTracksToPlay());
	}
}
