/*
 * Reads the native callbacks of an SWT Table once, at construction, and keeps two copies: the
 * original set and one with item comparison cleared. disableCallbacks installs the second set and
 * enableCallbacks restores the first, so the two should be called in pairs.
 */
package fenlato;

import org.eclipse.swt.internal.carbon.DataBrowserCallbacks;
import org.eclipse.swt.internal.carbon.OS;
import org.eclipse.swt.widgets.Table;

public class MacTable {
	
	Table table;
	DataBrowserCallbacks defaultCallbacks; 
	DataBrowserCallbacks noCompareCallbacks; 

	private MacTable() {
	}
	
	public MacTable(Table t) {
		table = t;
		initCallbacks();
	}

	void initCallbacks() {
		defaultCallbacks = new DataBrowserCallbacks();
		noCompareCallbacks = new DataBrowserCallbacks();
		// Both copies are read here, so enableCallbacks restores only the callbacks present at
		// construction.
		OS.GetDataBrowserCallbacks(table.handle, noCompareCallbacks);
		OS.GetDataBrowserCallbacks(table.handle, defaultCallbacks);
		// Same callbacks as the table's, but without item comparison.
		noCompareCallbacks.v1_itemCompareCallback = 0; 
	}

	public void disableCallbacks() {
		OS.SetDataBrowserCallbacks(table.handle, noCompareCallbacks);
	}

	public void enableCallbacks() {
		OS.SetDataBrowserCallbacks(table.handle, defaultCallbacks);
	}


}
