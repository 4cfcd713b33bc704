package ss.gui.tables;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

import ss.artwork.ArtworkTodoItem;

/**
 * The checkable list of artwork to copy that the artwork todo dialog asks the user to confirm.
 */
public class ArtworkTodoTable extends SuperTable<ArtworkTodoItem> {

	static final int attributes = SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
			| SWT.FULL_SELECTION | SWT.MULTI;

	static final String[] names = { "Action", "Track", "Artwork" };
	static final int[] widths = { 120, 250, 350 };

	public ArtworkTodoTable(Composite parent) {
		super(parent, names.length);
		init();
		setTableName("Artwork");
		setColumWidths(widths);
	}

	@Override
	public void init() {
		super.init(attributes);
		// the check mark is the item's doit
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.CHECK && e.item.getData() instanceof ArtworkTodoItem)
					((ArtworkTodoItem) e.item.getData()).doit = ((TableItem) e.item).getChecked();
			}
		});
	}

	@Override
	public String getColumnName(int column) {
		return names[column];
	}

	@Override
	public void setTableItems(ArtworkTodoItem d, TableItem ti) {
		super.setTableItems(d, ti);
		ti.setChecked(d.doit);
	}
}
