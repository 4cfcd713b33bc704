/*
 * Holds one displayed value: its stat id, source index, label and last value. set() records a
 * value and marks the stat changed when it differs from the previous one.
 * LibraryInfoWindow.updateStat reads the changed flag and text to decide whether to update the
 * label.
 */
package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ss.util.shop.FontShop;

public class LiveStat {
	int id;
	int src;
	Label label;
	long num = -999;
	String text;
	boolean changed = false;
	Color bgColor = null;
	String name;

	
	/**
	 * num starts at -999, so any first value except -999 marks the stat changed.
	 */
	void set(long i) {
		if (i != num) { 
			num = i; text = num+""; changed = true; 
		}
	}
	/**
	 * s must not be null, since equals is called on it; comparing with a null text marks the first
	 * string as changed.
	 */
	void set(String s) {
		if (!s.equals(text)) { text = s; changed = true; }
	}
	
	protected LiveStat(int id, int src, String n, Color b) {
		this.id = id;
		this.src = src; 
		bgColor = b;
		name = n;
	}
	
	/**
	 * Takes the id from the enum ordinal and the name with underscores turned into spaces, e.g.
	 * TOTAL_SIZE gives "TOTAL SIZE"; src stays 0.
	 */
	public LiveStat (Enum e) {
		this.id = e.ordinal();
		this.name = e.name().replaceAll("_", " ");
	}
	
	Label newLabel(Composite composite) {
		return newLabel( composite, new GridData(GridData.FILL_HORIZONTAL) );
	}
	
	/**
	 * Stores the new label in the label field, which updateStat later writes; it shows "N/A" until
	 * a value is set.
	 */
	Label newLabel(Composite composite, Object layoutData) {
		label = new Label(composite, SWT.NONE);
		label.setText("N/A");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setFont(FontShop.dialogFont());
		if (bgColor != null) label.setBackground(bgColor);
		return label;
	}

}
