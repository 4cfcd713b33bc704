/*
 * Lists pending metadata updates, one TrackTodoItem per row, with a check box for whether to run
 * it and an icon for which side was updated.
 */
package ss.gui.tables;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

import ss.tracks.TrackTodoItem;
import ss.util.shop.PaintShop;

public class MetaUpdateTable extends TrackTodoTable {
	static Image unknownIcon = PaintShop.getImage("flags10/inqueue.png");
	public MetaUpdateTable(Composite parent) {
		super(parent);
		int[] widths = new int[] { 200, 200, 600 };
		this.setColumWidths(widths);
	}

	/** Column headers of the update table */
	public String getColumnName(int zIndex) {
		// Indexes outside 0 to 2 are reported and then passed to the superclass.
		switch (zIndex) {
		case 0:
			return "Action";
		case 1:
			return "Track Title";
		case 2:
			return "Task(s)";
		}
		report("Error with getColumnName");
		return super.getColumnName(zIndex);
	}
	
	public void setTableItems(TrackTodoItem d, TableItem ti) {
		super.setTableItems(d, ti);
		TrackTodoItem todo = (TrackTodoItem) d;
		ti.setChecked(todo.doit);
		// state: -1 unknown, 0 local updated, 1 remote updated
		switch (todo.tur.getState()) {
		case -1:
			ti.setImage(0, unknownIcon);
			break;
		case 0:
			ti.setImage(0, localIcon);
			break;
		case 1:
			ti.setImage(0, remoteIcon);
			break;
		}

		for (int i = 0; i < numColumns; i++) {
			ti.setText(i, d.getTextValue(this, i));
		}
	}
	

}
