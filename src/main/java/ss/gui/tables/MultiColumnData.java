package ss.gui.tables;

/**
 * Row data of a table with several columns, compared column by column by their texts.
 */
public abstract class MultiColumnData implements SuperTableData<Object> {

	protected Object data;

	protected boolean filtered = false;
	protected int sortIndex = -1;
	protected int listIndex = -1;

	public MultiColumnData(Object data) {
		this.data = data;
	}

	public abstract String getTextValue(SuperTable table, int col);

	/** the column this data sorts by when the table has no sort column */
	public abstract int getSortCol();

	public int compareTo(SuperTable table, SuperTableData that, int col) {
		String a = getTextValue(table, col);
		String b = that.getTextValue(table, col);
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareToIgnoreCase(b);
	}

	public int compareTo(SuperTableData that) {
		return compareTo(null, that, Math.max(0, getSortCol()));
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public void setSortIndex(int index) {
		sortIndex = index;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setListIndex(int index) {
		listIndex = index;
	}

	public int getListIndex() {
		return listIndex;
	}

	public Object getObject() {
		return data;
	}
}
