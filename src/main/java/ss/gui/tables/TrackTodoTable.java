package ss.gui.tables;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

import ss.tracks.TrackTodoItem;
import ss.util.shop.PaintShop;

/**
 * The checkable list of tasks the todo dialogs ask the user to confirm.
 */
public class TrackTodoTable extends SuperTable<TrackTodoItem> {

	static final int attributes = SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
			| SWT.FULL_SELECTION | SWT.MULTI;

	static final int[] widths = { 120, 200, 400 };

	static Image localIcon = PaintShop.getImage("flags10/graydot.gif");
	static Image remoteIcon = PaintShop.getImage("flags10/bluedot.gif");

	public TrackTodoTable(Composite parent) {
		super(parent, TrackTodoItem.kNumColumns);
		init();
		setTableName("Tasks");
		setColumWidths(widths);
	}

	@Override
	public void init() {
		super.init(attributes);
		// the check mark is the item's doit
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.CHECK && e.item.getData() instanceof TrackTodoItem)
					((TrackTodoItem) e.item.getData()).doit = ((TableItem) e.item).getChecked();
			}
		});
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case TrackTodoItem.kTask:
			return "Task";
		case TrackTodoItem.kName:
			return "Name";
		case TrackTodoItem.kPath:
			return "Path";
		default:
			return "";
		}
	}

	@Override
	public void setTableItems(TrackTodoItem d, TableItem ti) {
		super.setTableItems(d, ti);
		ti.setChecked(d.doit);
	}
}
