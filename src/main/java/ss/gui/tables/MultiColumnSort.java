package ss.gui.tables;

import java.util.Comparator;

/**
 * Sorts rows by the table's sort column (or the data's own), ties broken by the other columns in order.
 */
public class MultiColumnSort implements Comparator<SuperTableData> {

	final SuperTable table;
	final boolean reverse;

	public MultiColumnSort(SuperTable table, boolean reverse) {
		this.table = table;
		this.reverse = reverse;
	}

	public int compare(SuperTableData a, SuperTableData b) {
		int first = table.sortCol;
		if (first < 0 && a instanceof MultiColumnData)
			first = ((MultiColumnData) a).getSortCol();
		if (first < 0)
			first = 0;
		int v = a.compareTo(table, b, first);
		int cols = table.getColumnCount();
		for (int col = 0; v == 0 && col < cols; col++)
			if (col != first)
				v = a.compareTo(table, b, col);
		return reverse ? -v : v;
	}
}
