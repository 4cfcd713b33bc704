// Stand-in for SWT's Mac Carbon org.eclipse.swt.internal.carbon.HICommand (not in SWT for GTK): used only by fenlato.MacMenu, which Linux never loads.
package org.eclipse.swt.internal.carbon;

public class HICommand {
	public static final int sizeof = 14;
	public int attributes;
	public int commandID;
}
