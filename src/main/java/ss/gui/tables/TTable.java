/*
 * Shows one kind of track grouping as a single-column virtual SWT table whose rows wrap TrackItem
 * filters, with a synthetic first row that matches every track. The constructor adds that row.
 * init configures the widget, the shared colours and the sort menu, then registers with
 * TrackFilterManager. Selecting rows reports the chosen TrackFilter list back to the manager
 * through tableClicked. When the manager reports a change, repopulate rebuilds the rows from the
 * TrackManager and populateData sorts them through compare by sortMode. saveSelection and
 * restoreSelection mirror the widget selection into each filter's selected flag, and rows carry
 * cached pie chart icons when a remote source exists.
 */
package ss.gui.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.filters.FilterGroup;
import ss.filters.IFilterChangeListener;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.sources.Source;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.tracks.Track;
import ss.tracks.TrackItem;
import ss.tracks.TrackManager;
import ss.util.shop.PaintShop;

/**
 * TTables (Track Tables) display filterable lists of SWT TableItems using TrackFilter instances as models.
 *
 * TTables listen for changes to the TrackFilterManager instance and repopulate accordingly.
 */
public class TTable extends SuperTable<TTData> implements SuperSyncConstants, IFilterChangeListener {
	/**
	 * Position values given to TTData rows: 0 for the synthetic all-items row and 1 for items
	 * whose TrackItem has no name; kAllItemsPos is also the index the bulk loops start after.
	 */
	public static final int kMissingPos = 1;
	public static final int kAllItemsPos = 0;
	// What kind of table this is
	public final TTableID tableKind;
	
	protected TrackManager trackManager;

	boolean haveBlanks = false;
	/**
	 * Single-colour icons returned by getTrackerImage when one slice reaches 100 percent, so no
	 * pie has to be drawn.
	 */
	Image gray12 = PaintShop.getImage("gray12.gif");
	Image green12 = PaintShop.getImage("green12.gif");
	Image blue12 = PaintShop.getImage("blue12.gif");
	Image transparent12 = PaintShop.getImage("transparent12.gif");

	/**
	 * Sort modes come in pairs, with the even value the forward order and the odd value its
	 * reverse; columnClicked cycles through them and updateSortByIndicator tests oddness to show
	 * the reverse marker.
	 */
	public static final int kSortByName = 0;
	public static final int kSortByNameReverse = 1;
	public static final int kSortByCount = 2;	
	public static final int kSortByCountReverse = 3;
	public static final int kSortBySyncd = 4;
	public static final int kSortBySyncdReverse = 5;
	
	/**
	 * Both arrays are indexed by sortMode: sortName gives the header label and sortMenuNames the
	 * menu entries, so they must stay aligned with the mode constants.
	 */
	public static final String sortName[] = { "name", "name", "count", "count", "synchronized","synchronized" };
	public static final String sortMenuNames[] = { "Sort by Name", "Sort by Name Reverse", "Sort by Count", "Sort by Count (low to high)",
			"Sort by Synchronized","Sort by Synchronized (reverse)"};
	public static final int kMaxSortMode = 5;
	public int sortMode = kSortByName;
	
	/**
	 * Shared by every table and filled on the first init; invalid names are drawn in badNameColor
	 * only while useRed is set.
	 */
	static Color badNameColor = null;
	static Color normalTextColor = null;
	public boolean useRed = false;

	static RGB rowColors[] = null;

	/**
	 * The synthetic row is created once by addAllTrackItems and re-added after every clear, so the
	 * same TTData instance survives repopulation.
	 */
	private TTData allTT;
	
	/**
	 * Sets up the table style, colors, sort menu and filter listener.
	 */
	@Override
	public void init(int zType) {
		
	    // VIRTUAL and FULL_SELECTION are forced on, whatever style the caller passes, before the
	    // base table builds the widget.
	    zType |= SWT.VIRTUAL;
	    zType |= SWT.FULL_SELECTION;
		super.init(zType);
		setNoScroll(true);
		int st = table.getStyle();
		
		table.setLinesVisible(true);

		// The class lock guards one-time creation of the shared pie slice colours; indices 0, 1
		// and 2 are gray, blue and green, matching the gray12, blue12 and green12 icons.
		synchronized (getClass()) {
			if (pieColors == null) {
				pieColors = new Color[3];
				pieColors[0] = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
				pieColors[1] = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
				pieColors[2] = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
			}
		}
		
		createSortMenu(sortMenuNames);
		
		if (badNameColor == null) {
			badNameColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			normalTextColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK	);
		}
		
		TableColumn tc = table.getColumn(0);
		tc.setResizable(false);
		tc.setMoveable(false);

		// Registration happens here, so filtersChanged and filtersAccounted only start arriving
		// after init has run.
		TrackFilterManager.instance.addListener(this);
        
	}

	/**
	 * Reverse sorting in the base class is turned off because reverse order is carried by the odd
	 * sortMode values; the all-items row is added straight away.
	 */
	public TTable(Composite parent, TTableID kind,TrackManager tm) {
		super(parent, 1);
		this.tableKind = kind;
		setTableName(kind.getPlurelName());
		allowReverseSort = false;
		trackManager = tm;
		
		addAllTrackItems();
		
	}
	/**
	 * Pseudo item that matches every track and is labelled from the table kind; it has no type or
	 * group and reports itself as a null filter.
	 */
	class AllTrackItems extends TrackItem {

		AllTrackItems(){
			super( "All "+tableKind.getPlurelName());
		}
		@Override
		public String getType() {
			return null;
		}
		@Override
		public boolean trackMatches(Track t) {
			return true;
		}

		@Override
		public boolean nullFilter() {
			return true;
		}

		@Override
		public FilterGroup getGroup() {
			return null;
		}
		
	}
	/**
	 * Reuses allTT if it already exists, so a call after clear puts back the same row object.
	 */
	public void addAllTrackItems() {
		if (allTT == null) {
			allTT = new TTData(this,new AllTrackItems(),kAllItemsPos);
		}
		add(allTT);
		
	}

	@Override
	public void rowsSelected(SelectionEvent e) {
		updateSelectedItemList();
	}

	/**
	 * Items without a name get pos kMissingPos; needSort is set so the next populateData reorders
	 * the list.
	 */
	public void add(TrackItem tr) {

		TTData ttd = new TTData(this,tr);
		if (!tr.hasName) 
			ttd.pos = TTable.kMissingPos;
		add(ttd);
		needSort = true;
	}

	public void resetListIDs() {
	}


	/**
	 * Looks the row up by case-insensitive text and refreshes its widget only if a live TableItem
	 * is attached.
	 */
	public void redrawTableItem(String s) {
		TTData ttd = find(s);
		if (ttd == null) return;
		TableItem ti = getTableItem(ttd);
		if (ti != null && ! ti.isDisposed())
			setTableItems(ttd,ti);
	}
	
	@Override
	public void sortList() {
		super.sortList();
		resetListIDs();
	}

	private boolean contains(String item) {
		if (find(item) !=null) return true;
		return false;
	}

	/**
	 * Linear scan comparing each row's string without regard to case; returns the first match, or
	 * null.
	 */
	private TTData find(String item) {
		int len = getListCount();
		for (int x = 0; x < len; x++) {
			TTData i = get(x);
			if (item.equalsIgnoreCase(i.getString())) {
				return i;
			}
		}
		return null;
	}
	
	/**
	 * Expects an already lowercased string. A prefix match returns at once; otherwise the first
	 * row containing the text anywhere wins. Example: typing be over rows Abe then Beck keeps Abe
	 * as a fallback but returns Beck, since beck starts with be.
	 */
	private TTData nearest(String lcStr) {
		TTData contains = null;
		int len = getListCount();
		for (int x = 0; x < len; x++) {
			TTData i = get(x);
			TrackItem ti = (TrackItem)i.getTrackItem();
			int ch = ti.lowercaseName.indexOf(lcStr);
			if (ch == 0) {
				return i;
			}
			if (ch != -1 && contains == null) {
				contains = i;
			}
		}
		return contains;
	}
	

	@Override
	public TTData processKeyboardText(String keyboardText) {
		// A single space toggles player pause instead of searching, and returns null so no row is
		// chosen.
		if (keyboardText.equals(" ")) { //$NON-NLS-1$
			SuperSync.instance.player.togglePause();
			return null;
		}
		String lc = keyboardText.toLowerCase();
		TTData td = nearest(lc);
		return td;
	}

	@Override
	public void itemSelectedByKeyboard(TTData sd) {
		super.itemSelectedByKeyboard(sd);
		updateSelectedItemList();
	}

	static int findttcount = 0;

	/**
	 * Matches by equals on the TrackItem rather than by name; the cost is linear in the row count.
	 */
	public TTData findTTData(TrackItem item) {
		findttcount++;
		int len = getListCount();
		for (int x = 0; x < len; x++) {
			TTData i = get(x);
			if (i.getTrackItem().equals(item)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Pushes the current selection to TrackFilterManager, tagged with this table's kind.
	 */
	private void updateSelectedItemList() {
		TrackFilterManager.getInstance().tableClicked(this.tableKind, getSelectedFilters());
	}

	private Object getGroup() {
		return null;
	}
	
	/**
	 * Items with no TTData attached are skipped, so the result can be shorter than the widget
	 * selection.
	 */
	public ArrayList<TrackFilter> getSelectedFilters() {
		TableItem[] items = this.getTable().getSelection();
		ArrayList<TrackFilter> selection = new ArrayList<TrackFilter>(items.length);
		for (int x=0;x<items.length;x++) {
			TTData tt = (TTData)items[x].getData();
			if (tt != null )
				selection.add(tt.getFD());
		}
		return selection;
	}

	/**
	 * Each header click advances sortMode by one and wraps after kMaxSortMode; the synchronized
	 * modes drop back to 0 when there is no remote source. Example: at mode 3 with no remote, the
	 * click gives 4, which is reset to 0.
	 */
	@Override
	public void columnClicked(int col, int count) {
		clearSelection();
		if (++sortMode > kMaxSortMode) sortMode = 0;
		if (sortMode >= kSortBySyncd && Source.getRemote() == null) {
			sortMode = 0;
		}
		needSort = true;
		println("sort by =" + sortMode);
		populateData();
	}
	
	/**
	 * Redraws the widgets of the selected rows only, leaving the other rows as they are.
	 */
	public void refresh() {
		Table t = getTable();
		boolean ns = needSort;
		int top = t.getTopIndex();
		int i = t.getItemCount();
		int sel[] = t.getSelectionIndices();
		for (int x=0;x<sel.length;x++) {
			TTData std = get(sel[x]);
		  TableItem ti = getTableItem(std);
		  if (ti != null && ! ti.isDisposed())
		  	setTableItems(std,ti);
		}
	}
	/**
	 * clear restores the all-items row, then only items with a positive select count are added
	 * before populateData sorts and shows them.
	 */
	public void repopulate() {
		ArrayList<TrackFilter> l = trackManager.getItems(this.tableKind, false);
		clear();
		for (int x=0;x<l.size();x++) {
			TrackItem ti = (TrackItem)l.get(x);
			if (ti.getSelectCount() > 0) {
				add(ti);
			}
		}
		
		populateData();
	}
	/**
	 * Clears this table's selection, unfilters and deselects every row after index 0, and scrolls
	 * back to the top.
	 */
	public void otherTTClicked(boolean v) {
		clearSelection();
		setFilterAll(false);
		int len = getListCount();
		for (int x = 1; x < len; x++) {
			TTData tt = get(x);
			tt.getFD().setSelected(false);
		}
		table.setTopIndex(0);
		
	}

	/**
	 * Starts past index kAllItemsPos, so the entry at that index keeps its state; the return value
	 * is the full row count including it.
	 */
	public int setFilterAll(boolean value) {
		int len = getListCount();
		for (int x = kAllItemsPos+1; x < len; x++) {
			TTData i = get(x);
			i.setFiltered(value);
			i.getFD().setSelected(value);
		}
		return len;
	}

	/**
	 * A row is marked filtered when its filter's filterTotal equals its filterCount; the entry at
	 * index kAllItemsPos is skipped and the full row count is returned.
	 */
	public int browsing() {
		int len = getListCount();
		for (int x=kAllItemsPos+1;x<len;x++) {
			TTData i = get(x);
			TrackFilter fd = i.getFD();
			boolean f = i.isFiltered();
			f=fd.isSelected();
			f=fd.filterTotal == fd.filterCount;
			i.setFiltered(f);
		}
		return len;
	}
	public void setFiltered(TrackItem listItem,boolean value) {
		System.err.println("error");
	}

	@Override
	public String getColumnName(int zIndex) {
		return getTableName();
	}

	/**
	 * Clears the selected flag on every row's filter, then sets it for each row selected in the
	 * widget and returns how many were set.
	 */
	public int saveSelection() {
		int count=0;
		int len = getListCount();
		for (int x = 0 ; x < len;x++) {
	    	TTData i = get(x);
			i.getFD().setSelected(false);
		}	

		TableItem[] ti = table.getSelection();
		for (int x=0;x<ti.length;x++) {
			TTData tt = getTableData(ti[x]);
			tt.getFD().setSelected(true);
			count++;
		}
		return count;
	}
	
	/**
	 * Reads the first widget item, so it expects a non-empty table.
	 */
	public boolean firstItemSelected() {
		TableItem ti[] = table.getItems();
		TTData tt = getTableData(ti[0]);
		return tt.getFD().isSelected();
	}
	/**
	 * Selects the widget items whose filter is flagged selected and returns that count, or returns
	 * -1 as soon as an item has no data. When the count differs from expectedDebug, the table is
	 * logged and the count is taken again before the selection is applied. With zero flagged rows,
	 * the widget selection is left unchanged.
	 */
	public int restoreSelection(int expectedDebug) {
		TableItem[] ti = table.getItems();
		int count = 0;
		for (int x = 0; x < ti.length; x++) {
			TTData tt = getTableData(ti[x]);
			if (tt == null) 
				return -1;
			boolean b = tt.getFD().isSelected();
			if (b) {
				count++;
			} 
		}
		if (count != expectedDebug) {
			println("restoreSelection: "+count+" expected:"+expectedDebug);
			inspectTable(10);
			TableItem[] sel = table.getSelection();
			println("sel:"+sel.length);
			count=0;
			for (int x = 0; x < ti.length; x++) {
				TTData tt = getTableData(ti[x]);
				if (tt == null) 
					return -1;
				boolean b = tt.getFD().isSelected();
				if (b) {
					count++;
				} 
			}
		}
		if (count > 0) {
			TableItem[] selected = new TableItem[count];
			count = 0;
			for (int x = 0; x < ti.length; x++) {
				TTData tt = getTableData(ti[x]);
				if (tt == null) 
					return -1;
				boolean b = tt.getFD().isSelected();
				if (b) {
					selected[count++]=ti[x];
				} 
			}
			     
			table.setSelection(selected);
			return count;
		} else {
			return count;
		}
		
	}

	
	/**
	 * Pie images shared by every table, keyed by truncated percentages; disposeResources releases
	 * each cached image and empties the cache, so images handed out earlier must not be used after
	 * it.
	 */
	static Hashtable<String, Image> imageCache = new Hashtable<String, Image>();
	public static void disposeResources() {
		Image i[] = new Image[imageCache.size()];
		imageCache.values().toArray(i);
		for (int x = 0; x < i.length; x++) {
			i[x].dispose();
		}
		imageCache.clear();
	}
	static Color pieColors[];
		
	/**
	 * Returns a pie chart icon for the item's percentages, cached by those percentages.
	 *
	 * @param i The TrackItem whose percentages are drawn
	 * @return The pie chart Image
	 */
	public Image getTrackerImage(TrackItem i) {

		// The solid icons are checked before any cache lookup or drawing.
		double[] percents = i.getPercents();

		// A single full slice uses a plain icon
		if (percents[0] == 100) {
			return gray12;
		}
		if (percents[1] == 100) {
			return blue12;
		}
		if (percents[2] == 100) {
			return green12;
		}
		if (percents[0] == 100 && percents[1] == 100 && percents[2] == 100) {
			return transparent12;
		}
		// The key is built from the values truncated to int before the small-slice clamp, so
		// percentages with the same integer parts share one image. Example: 1.5, 48.5 and 50 give
		// key 1_48_50, and the first slice is drawn at 3.
		String h = (int) percents[0] + "_" + (int) percents[1] + "_"
				+ (int) percents[2];
		// Keep small non-zero slices visible
		for (int x = 0; x < 3; x++)
			if (percents[x] > 0 && percents[x] < 3)
				percents[x] = 3;

		Image img = imageCache.get(h);
		if (img != null)
			return img;
		if (img == null) {
			img = PaintShop.createPieChartImage(Display.getCurrent(),
					percents, pieColors, Display.getCurrent().getSystemColor(
							SWT.COLOR_GRAY), null, 12);
		}
		imageCache.put(h, img);
		return img;
	}

	/**
	 * Name modes return the case-insensitive name comparison at once; the count and synchronized
	 * modes fall back to it on ties. kSortByCount puts the larger filterTotal first: comparing
	 * totals 5 and 9 gives 9 - 5 = 4, so the 9 row sorts ahead. Synchronized modes break ties on
	 * getCount(1), then on getCount(0).
	 */
	public int compare(TTData t1, TTData t2) {
		int r = 0;
		TrackItem s1 = t1.getTrackItem();
		TrackItem s2 = t2.getTrackItem();
		switch (sortMode) {
		case kSortByName:
			return s1.name.compareToIgnoreCase(s2.name);
		case kSortByNameReverse:
			return s2.name.compareToIgnoreCase(s1.name);
		case kSortByCount:
			r = t2.getFD().filterTotal - t1.getFD().filterTotal;
			break;
		case kSortByCountReverse:
			r = t1.getFD().filterTotal - t2.getFD().filterTotal;
			break;
		case kSortBySyncd:
			// Most synced first
			r = s2.numSynced() - s1.numSynced();
			if (r == 0)
				r = s2.getCount(1) - s1.getCount(1);
			if (r == 0)
				r = s2.getCount(0) - s1.getCount(0);
			break;
		case kSortBySyncdReverse:
			// Least synced first
			r = s1.numSynced() - s2.numSynced();
			if (r == 0)
				r = s1.getCount(1) - s2.getCount(1);
			if (r == 0)
				r = s1.getCount(0) - s2.getCount(0);
			break;
		}
		
		if (r == 0) r = s1.name.compareToIgnoreCase(s2.name);
		
		return r;
	}

	/**
	 * Takes the index directly as sortMode, marks the list for sorting and repopulates the widget.
	 */
	@Override
	protected void sortBy(int x) {
		sortMode = x;
		needSort = true;
		populateData();
	}

	/**
	 * Odd modes are flagged as reverse; the header shows the kind's name plus the sort label,
	 * except in plain name order.
	 */
	@Override
	public void updateSortByIndicator() {
		TableColumn ftc = table.getColumn(0);
		boolean rSort = sortMode % 2 == 1;
		String name = tableKind.getName() + (
		(sortMode != kSortByName ? " sorted by " + sortName[sortMode] : ""));
		setSortColumn(ftc, name, rSort);
	}

	/**
	 * Each clear puts the all-items row back, so the list is never left without it.
	 */
	@Override
	public void clear() {
		super.clear();
		addAllTrackItems();
	}

	/**
	 * Pie icons appear only with a remote source; otherwise the image is set to null, which
	 * removes any earlier icon. A non-null image is set only when it differs from the current one,
	 * and the text turns red only for an invalid name while useRed is on.
	 */
	@Override
	protected void setTableItems(TTData ttd,TableItem ti) {
		super.setTableItems(ttd,ti);

		TrackItem stats = (TrackItem) ttd.getTrackItem();
		Image img = null;
		if (stats == null || ti == null) {
			return;
		}

		if (Source.hasRemote()) {
			img = getTrackerImage(stats);
		}
		Image oldImage = ti.getImage();
		if (img != null) {
			if (img != oldImage) {
				ti.setImage(img);
			}
		} else {
			ti.setImage(img);
		}
		
		if ( ! stats.validName && useRed) {
			ti.setForeground(badNameColor);
		}
		else {
			ti.setForeground(normalTextColor);
			
		}

	}
	public String getKind() {
		return this.tableKind.getName();
	}

	@Override
	public String toString() {
		return tableName;
	}

	/**
	 * The work is deferred to an SWTAsync task. This table repopulates when another table was
	 * clicked, or when it was clicked itself with its all-items row selected. A click on ordinary
	 * rows of this same table leaves it unchanged, which keeps that selection.
	 */
	@Override
	public void filtersChanged(TTableID clicked, Collection<TrackFilter> filtersClicked, HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracksToDisplay) {
		
			SWTAsync.block(new SWTAsync("TTable:filtersChanged") {
				@Override
				public void task() {
					TableItem[] ti = TTable.this.getSelection();
					boolean repop = !TTable.this.tableKind.equals(clicked);
					if (! repop) {
						for (int x = 0; x < ti.length; x++) {
							TTData td = (TTData) ti[x].getData();
							Object tt = td.getData();
							if (tt instanceof AllTrackItems) {
								repop = true;
								break;
							}
						}
					}
					if (repop) {
						TTable.this.repopulate();
					}
				}
			});
	}

	@Override
	public void filtersChanging(TTableID clicked,
			Collection<TrackFilter> filtersClicked) {
		
	}

	/**
	 * Repopulates immediately, without the SWTAsync wrapper that filtersChanged uses.
	 */
	@Override
	public void filtersAccounted(boolean quick) {
		repopulate();
		
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	
}
