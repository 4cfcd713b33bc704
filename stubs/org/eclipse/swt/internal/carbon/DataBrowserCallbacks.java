// Stand-in for SWT's Mac Carbon org.eclipse.swt.internal.carbon.DataBrowserCallbacks (not in SWT for GTK): used only by fenlato.MacTable, which Linux never loads.
package org.eclipse.swt.internal.carbon;

public class DataBrowserCallbacks {
	public int v1_itemCompareCallback;
}
