package ss.gui.dialog;

import org.eclipse.swt.widgets.Shell;

import ss.util.shop.LayoutShop;

/**
 * Placing of the dialog windows.
 */
class Util {

	/** centers the window over its parent, or on the screen */
	static void centerWindow(Shell shell) {
		LayoutShop.positionShell(shell);
	}
}
