/*
 * Shows a grid with one row per constant of an enum. Each row has a bold name label followed by
 * cols value labels. Rows are indexed by ordinal, and a LiveStatGetter supplies each value's text
 * in populate. init must run before populate, because init allocates the label arrays that
 * populate writes to.
 */
package ss.gui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ss.gui.canvas.GridComposite;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;

public class LiveStatView<E extends java.lang.Enum<E>> extends GridComposite {

	/**
	 * Returns the text for a given stat and column, called once per cell on each populate.
	 */
	interface LiveStatGetter {
		public String getText(LiveStatView view, Enum stat, int col);
	}

	Composite composite;

	Color bgColor = null;
	final Class<E> enumClass;
	final Enum [] stats;
	/**
	 * Value columns per row; the layout uses cols + 1 so the name label gets its own column.
	 */
	int cols = 1;

	LiveStatGetter getter;

	Label[] labels;
	Label[][] data;
	public int index = -1;

	@SuppressWarnings("unchecked")
	public void populate() {
		try {
			for (Enum e : this.stats) {
				for (int x = 0; x < cols; x++) {
					String t = getter.getText(this, e, x);
					data[e.ordinal()][x].setText(t);
				}
			}
		} catch (Throwable th) {
			DebugLog.report(th, "Error with LiveStat");
		}
	}

	public LiveStatView(Composite parent, int cols, final Class<E> c,	LiveStatGetter g) {
		super(parent, 4);
		// The assert limits cols to exactly 1 when assertions are enabled.
		assert (cols > 0 && cols < 2 );
		enumClass = c;
		// Constants come in declaration order, so each ordinal equals its row index in labels and
		// data.
		stats = c.getEnumConstants();
		getter = g;
		composite = this;
	}

	public LiveStatView(Composite parent, int cols, LiveStatGetter g) {
		super(parent, 4);
		assert (cols > 0 && cols < 2);
		enumClass = null;
		// With no enum there are no rows, and init builds an empty grid.
		stats = new Enum[0];
		getter = g;
		composite = this;
	}

	public GridData init() {
		// With cols at 1 the grid has two columns: the name, then its value.
		GridData gd = initLayout(cols + 1, false, GridData.FILL_HORIZONTAL);
		labels = new Label[stats.length];
		data = new Label[stats.length][cols];
		for (Enum e : this.stats) {
			newStats(this, e);
		}
		populate();
		return gd;
	}

	void setLabel(Enum e, String s) {
		labels[e.ordinal()].setText(s);
	}

	/**
	 * The name label is created before its value labels so the grid fills row by row. A null
	 * bgColor keeps the default background.
	 */
	void newStats(Composite composite, Enum e) {
		// This local shadows the public index field and holds the row's ordinal.
		int index = e.ordinal();
		labels[index] = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		labels[index].setLayoutData(gd);
		labels[index].setFont(FontShop.dialogFontBold());
		labels[index].setBackground(bgColor);
		labels[index].setText(getLabel(e));

		for (int x = 0; x < cols; x++) {
			data[index][x] = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
			gd = LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 1);
			data[index][x].setLayoutData(gd);
			data[index][x].setFont(FontShop.dialogFont());
			data[index][x].setBackground(bgColor);
			data[index][x].setLayoutData(gd);
		}
	}

	public String getLabel(Enum e) {
		// Underscores become spaces, so BYTES_SENT is shown as "BYTES SENT".
		return e.name().replaceAll("_", " ");
	}

}
