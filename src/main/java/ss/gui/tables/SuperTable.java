package ss.gui.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import fenlato.MacTable;
import ss.platform.Platform;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * An SWT table over a list of row data. The list is sorted and filtered here and shown
 * in the table (a virtual table asks for each row as it comes into view). Subclasses name
 * the columns and fill the rows.
 *
 * sortIndex of a row data is its row in the table, listIndex its place in the list.
 */
public abstract class SuperTable<E extends SuperTableData> implements SelectionListener {

	static final int kDefaultAttributes = SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
			| SWT.FULL_SELECTION | SWT.MULTI;

	protected final Composite parent;
	protected Table table;
	protected int numColumns;

	/** all row data, sorted */
	protected final ArrayList<E> list = new ArrayList<E>();
	/** the rows shown: the list without the filtered ones */
	private final ArrayList<E> rows = new ArrayList<E>();
	/** data object -> row data */
	protected final HashMap<Object, E> map = new HashMap<Object, E>();

	public boolean needSort = true;
	public int sortCol = -1;
	public boolean reverseSort = false;
	public boolean allowReverseSort = true;
	public boolean showIDs = false;
	private boolean keepSorted = true;
	private boolean noScroll = false;

	protected String tableName = "";
	protected Color[] tableColors;
	private RGB[] rowRGBs;
	protected boolean oddEvenColors = true;

	private int[] columnWidths;
	private int lastClickedCol = -1;
	private int clickCount = 0;

	private String keyboardText = "";
	private long lastKeyTime = 0;

	private MacTable macTable;

	protected Log log = Log.getLog("Table");

	public SuperTable(Composite parent, int numColumns) {
		this.parent = parent;
		this.numColumns = numColumns;
	}

	public abstract String getColumnName(int column);

	public Image getColumnImage(int column) {
		return null;
	}

	public int getColumnWidth(int column) {
		if (columnWidths != null && column < columnWidths.length)
			return columnWidths[column];
		return 100;
	}

	public void init() {
		init(kDefaultAttributes);
	}

	/**
	 * Creates the table with the given style and its columns.
	 */
	public void init(int style) {
		table = new Table(parent, style);
		table.setData(this);
		table.setHeaderVisible(true);
		if (Platform.isCarbon())
			macTable = new MacTable(table);
		createColumns();

		table.addSelectionListener(this);
		if ((style & SWT.VIRTUAL) != 0) {
			table.addListener(SWT.SetData, new Listener() {
				public void handleEvent(Event e) {
					TableItem ti = (TableItem) e.item;
					int index = table.indexOf(ti);
					E d = index >= 0 && index < rows.size() ? rows.get(index) : null;
					if (d != null)
						fillItem(d, ti);
				}
			});
		}
		table.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				keyTyped(e);
			}
		});
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				if (noScroll)
					noHorizontalScroll();
			}
		});
		enableBasicOddEvenColors();
	}

	private void createColumns() {
		for (int x = 0; x < numColumns; x++) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			String name = getColumnName(x);
			tc.setText(name == null ? "" : name);
			Image img = getColumnImage(x);
			if (img != null)
				tc.setImage(img);
			tc.setWidth(getColumnWidth(x));
			tc.setResizable(true);
			final int col = x;
			tc.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					clickCount = col == lastClickedCol ? clickCount + 1 : 1;
					lastClickedCol = col;
					columnClicked(col, clickCount);
				}
			});
		}
	}

	/**
	 * Makes the table show numColumns columns, filled again from the list.
	 */
	public void changeTableLayout(int numColumns) {
		this.numColumns = numColumns;
		if (table == null)
			return;
		table.setRedraw(false);
		try {
			table.removeAll();
			for (TableColumn tc : table.getColumns())
				tc.dispose();
			createColumns();
			populateData();
		} finally {
			table.setRedraw(true);
		}
	}

	public Table getTable() {
		return table;
	}

	public void setTableName(String name) {
		tableName = name;
	}

	public String getTableName() {
		return tableName;
	}

	public void setKeepSorted(boolean b) {
		keepSorted = b;
	}

	public boolean getKeepSorted() {
		return keepSorted;
	}

	public void setNoScroll(boolean b) {
		noScroll = b;
		if (b && table != null)
			noHorizontalScroll();
	}

	/**
	 * Sizes the last column to the space the others leave, so no horizontal scroll bar shows.
	 */
	public void noHorizontalScroll() {
		if (table == null || table.isDisposed() || table.getColumnCount() == 0)
			return;
		Rectangle area = table.getClientArea();
		int others = 0;
		int last = table.getColumnCount() - 1;
		for (int x = 0; x < last; x++)
			others += table.getColumn(x).getWidth();
		int w = area.width - others;
		if (w > 20)
			table.getColumn(last).setWidth(w);
	}

	public int getColumnCount() {
		if (table != null)
			return table.getColumnCount();
		return numColumns;
	}

	public void setColumWidths(int[] widths) {
		columnWidths = widths;
		setColumWidths();
	}

	public void setColumWidths() {
		if (table == null)
			return;
		int count = table.getColumnCount();
		for (int x = 0; x < count; x++) {
			TableColumn tc = table.getColumn(x);
			tc.setWidth(getColumnWidth(x));
			tc.setResizable(true);
		}
	}

	public int[] getColumWidths() {
		int count = table.getColumnCount();
		int[] w = new int[count];
		for (int x = 0; x < count; x++)
			w[x] = table.getColumn(x).getWidth();
		return w;
	}

	// ----------------------------------------
	// Colors
	// ----------------------------------------

	public static RGB adjustColor(RGB c, int delta) {
		return new RGB(clamp(c.red + delta), clamp(c.green + delta), clamp(c.blue + delta));
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/**
	 * Sets the row background colors.
	 * @return true when they changed
	 */
	public boolean setRowColors(RGB[] rgbs) {
		if (rowRGBs != null && java.util.Arrays.equals(rowRGBs, rgbs))
			return false;
		Color[] old = tableColors;
		tableColors = new Color[rgbs.length];
		for (int x = 0; x < rgbs.length; x++)
			tableColors[x] = new Color(parent.getDisplay(), rgbs[x]);
		rowRGBs = rgbs.clone();
		if (old != null)
			for (Color c : old)
				c.dispose();
		if (table != null && !table.isDisposed())
			resetVirtual();
		return true;
	}

	/** white and light gray rows */
	public void enableBasicOddEvenColors() {
		if (oddEvenColors && tableColors == null)
			setRowColors(new RGB[] { new RGB(255, 255, 255), new RGB(245, 245, 245) });
	}

	// ----------------------------------------
	// The list
	// ----------------------------------------

	public ArrayList<E> getList() {
		return list;
	}

	public int getListCount() {
		return list.size();
	}

	public E get(int index) {
		return list.get(index);
	}

	/** the data objects of all rows */
	public ArrayList<?> getDataList() {
		ArrayList<Object> out = new ArrayList<Object>();
		synchronized (list) {
			for (E e : list)
				out.add(e.getObject());
		}
		return out;
	}

	public void add(E e) {
		synchronized (list) {
			list.add(e);
			map.put(e.getObject(), e);
			needSort = true;
		}
	}

	public void remove(E e) {
		synchronized (list) {
			list.remove(e);
			map.remove(e.getObject());
		}
	}

	public void clear() {
		synchronized (list) {
			list.clear();
			rows.clear();
			map.clear();
			needSort = true;
		}
		if (table != null && !table.isDisposed())
			table.setItemCount(0);
	}

	public E getTableData(TableItem ti) {
		return (E) ti.getData();
	}

	/** the row data of a data object */
	public E getTableData(Object object) {
		return map.get(object);
	}

	/**
	 * @return the table item showing the row data, or null when it is not shown
	 */
	public TableItem getTableItem(E d) {
		if (table == null || table.isDisposed() || d == null || d.isFiltered())
			return null;
		int index = d.getSortIndex();
		if (index < 0 || index >= table.getItemCount() || index >= rows.size() || rows.get(index) != d)
			return null;
		return table.getItem(index);
	}

	public int getItemCount() {
		return table.getItemCount();
	}

	/** the number of rows the table shows */
	public int virtualCount() {
		return rows.size();
	}

	// ----------------------------------------
	// Sorting and showing
	// ----------------------------------------

	/**
	 * Sorts the list by the sort column (or the natural order of the data without one).
	 */
	public void sortList() {
		if (!keepSorted || !needSort)
			return;
		synchronized (list) {
			if (sortCol < 0) {
				Collections.sort(list);
			} else {
				final int col = sortCol;
				Collections.sort(list, new Comparator<E>() {
					public int compare(E a, E b) {
						int v = a.compareTo(SuperTable.this, b, col);
						return reverseSort ? -v : v;
					}
				});
			}
			needSort = false;
		}
	}

	/**
	 * Sorts the list and shows it.
	 */
	public void populateData() {
		sortList();
		updateSortByIndicator();
		resetVirtual();
	}

	/**
	 * Shows the list as it is now: numbers the rows and has the table fetch them again.
	 */
	public void resetVirtual() {
		synchronized (list) {
			rows.clear();
			map.clear();
			for (int x = 0; x < list.size(); x++) {
				E e = list.get(x);
				e.setListIndex(x);
				map.put(e.getObject(), e);
				if (e.isFiltered()) {
					e.setSortIndex(-1);
					continue;
				}
				e.setSortIndex(rows.size());
				rows.add(e);
			}
		}
		if (table == null || table.isDisposed())
			return;
		table.setItemCount(rows.size());
		if ((table.getStyle() & SWT.VIRTUAL) != 0) {
			table.clearAll();
		} else {
			for (int x = 0; x < rows.size(); x++)
				fillItem(rows.get(x), table.getItem(x));
		}
	}

	private void fillItem(E d, TableItem ti) {
		ti.setData(d);
		setTableItems(d, ti);
	}

	/**
	 * Fills the table item from its row data: the column texts and the row color.
	 */
	protected void setTableItems(E d, TableItem ti) {
		for (int i = 0; i < numColumns; i++) {
			String s = d.getTextValue(this, i);
			ti.setText(i, s == null ? "" : s);
		}
		if (oddEvenColors && tableColors != null && tableColors.length > 0) {
			int row = Math.max(0, d.getSortIndex());
			ti.setBackground(tableColors[row % tableColors.length]);
		}
	}

	public void setTableItemImage(TableItem ti, Image img, int col) {
		if (ti.getImage(col) != img)
			ti.setImage(col, img);
	}

	/** fills the selected rows again from their data */
	public void redrawSelected() {
		for (TableItem ti : table.getSelection())
			redrawTableItem(ti);
	}

	public void redrawTableItem(TableItem ti) {
		E d = getTableData(ti);
		if (d != null)
			setTableItems(d, ti);
	}

	public void columnClicked(int col, int count) {
		if (col == sortCol && allowReverseSort) {
			reverseSort = !reverseSort;
		} else {
			sortCol = col;
			reverseSort = false;
		}
		needSort = true;
		populateData();
	}

	/** back to the natural order; true when it changed */
	public boolean setDefaultSort() {
		if (sortCol == -1)
			return false;
		sortCol = -1;
		reverseSort = false;
		needSort = true;
		updateSortByIndicator();
		return true;
	}

	/** sort menu choice x: sort by column x */
	protected void sortBy(int x) {
		sortCol = x;
		reverseSort = false;
		needSort = true;
		populateData();
	}

	/**
	 * A menu on the table (right click) with one entry per way to sort.
	 */
	public void createSortMenu(String[] names) {
		Menu m = new Menu(table);
		for (int x = 0; x < names.length; x++) {
			MenuItem mi = new MenuItem(m, SWT.PUSH);
			mi.setText(names[x]);
			final int index = x;
			mi.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					sortBy(index);
				}
			});
		}
		table.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event e) {
				// the sort menu shows on the header, the table's own menu on the rows
				org.eclipse.swt.graphics.Point p = table.toControl(e.x, e.y);
				if (p.y >= 0 && p.y < table.getHeaderHeight()) {
					m.setLocation(e.x, e.y);
					m.setVisible(true);
					e.doit = false;
				}
			}
		});
	}

	public void updateSortByIndicator() {
		if (table == null || table.isDisposed())
			return;
		if (sortCol >= 0 && sortCol < table.getColumnCount()) {
			table.setSortColumn(table.getColumn(sortCol));
			table.setSortDirection(reverseSort ? SWT.DOWN : SWT.UP);
		} else {
			table.setSortColumn(null);
			table.setSortDirection(SWT.NONE);
		}
	}

	public void setSortColumn(TableColumn tc, String name, boolean reverse) {
		tc.setText(name);
		table.setSortColumn(tc);
		table.setSortDirection(reverse ? SWT.DOWN : SWT.UP);
	}

	// ----------------------------------------
	// Selection
	// ----------------------------------------

	public TableItem[] getSelection() {
		return table.getSelection();
	}

	public void clearSelection() {
		table.deselectAll();
	}

	public void selectAll() {
		table.selectAll();
		rowsSelected(null);
	}

	public void selectNone() {
		table.deselectAll();
		rowsSelected(null);
	}

	/** the data objects of the selected rows */
	public ArrayList<?> getSelectedData() {
		ArrayList<Object> out = new ArrayList<Object>();
		for (TableItem ti : table.getSelection()) {
			E d = getTableData(ti);
			if (d != null)
				out.add(d.getObject());
		}
		return out;
	}

	public void addSelectionListener(SelectionListener l) {
		table.addSelectionListener(l);
	}

	/** Ctrl/Cmd+A selects every row */
	public void addSelectAllListener() {
		table.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'a' || e.keyCode == 'A'))
					selectAll();
			}
		});
	}

	public void rowsSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		rowsSelected(e);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	// ----------------------------------------
	// Typing to find a row
	// ----------------------------------------

	private void keyTyped(Event e) {
		if (e.character < ' ' || (e.stateMask & (SWT.MOD1 | SWT.MOD3)) != 0)
			return;
		long now = System.currentTimeMillis();
		if (now - lastKeyTime > 1000)
			keyboardText = "";
		lastKeyTime = now;
		keyboardText += e.character;
		E d = processKeyboardText(keyboardText);
		if (d != null)
			itemSelectedByKeyboard(d);
	}

	/** the row the typed text leads to, or null */
	public E processKeyboardText(String keyboardText) {
		return null;
	}

	public void itemSelectedByKeyboard(E d) {
		int index = d.getSortIndex();
		if (index >= 0 && index < table.getItemCount()) {
			table.setSelection(index);
			table.showSelection();
		}
	}

	// ----------------------------------------
	// Mac table callbacks
	// ----------------------------------------

	public void disableCallbacks() {
		if (macTable != null)
			macTable.disableCallbacks();
	}

	public void enableCallbacks() {
		if (macTable != null)
			macTable.enableCallbacks();
	}

	// ----------------------------------------
	// Logging
	// ----------------------------------------

	public void println(String s) {
		log.println(tableName + ": " + s);
	}

	public void report(String s) {
		DebugLog.report(tableName + ": " + s);
	}

	/** logs the first rows of the list with their indexes */
	public void inspectTable(int max) {
		synchronized (list) {
			println("list=" + list.size() + " rows=" + rows.size()
					+ " items=" + (table == null ? -1 : table.getItemCount()) + " needSort=" + needSort);
			for (int x = 0; x < list.size() && x < max; x++) {
				E e = list.get(x);
				println(x + ": sortIndex=" + e.getSortIndex() + " listIndex=" + e.getListIndex()
						+ " filtered=" + e.isFiltered() + " " + e);
			}
		}
	}
}
