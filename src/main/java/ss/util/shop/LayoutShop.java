package ss.util.shop;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates grid layouts and places shells on the screen.
 */
public class LayoutShop {

	public static GridLayout createGridLayout(int columns, int marginWidth, int marginHeight) {
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		return layout;
	}

	public static GridLayout createGridLayout(int columns, int marginWidth, int marginHeight, int spacing) {
		return createGridLayout(columns, marginWidth, marginHeight, spacing, spacing, false);
	}

	public static GridLayout createGridLayout(int columns, int marginWidth, int marginHeight,
			int horizontalSpacing, int verticalSpacing, boolean equalWidth) {
		GridLayout layout = createGridLayout(columns, marginWidth, marginHeight);
		layout.horizontalSpacing = horizontalSpacing;
		layout.verticalSpacing = verticalSpacing;
		layout.makeColumnsEqualWidth = equalWidth;
		return layout;
	}

	/** centers the shell on the display's primary monitor */
	public static void centerShell(Display display, Shell shell) {
		center(shell, display.getPrimaryMonitor().getClientArea());
	}

	/** centers the shell over its parent shell, or on the screen when it has none */
	public static void positionShell(Shell shell) {
		if (shell.getParent() instanceof Shell && shell.getParent().isVisible())
			center(shell, ((Shell) shell.getParent()).getBounds());
		else
			centerShell(shell.getDisplay(), shell);
	}

	private static void center(Shell shell, Rectangle area) {
		Rectangle r = shell.getBounds();
		int x = area.x + (area.width - r.width) / 2;
		int y = area.y + (area.height - r.height) / 2;
		shell.setLocation(Math.max(x, 0), Math.max(y, 0));
	}

	/** lays out the composite and all of its children again, e.g. after their texts changed */
	public static void packAll(Composite composite) {
		composite.layout(true, true);
	}
}
