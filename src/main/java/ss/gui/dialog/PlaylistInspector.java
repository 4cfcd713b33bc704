package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.PlaylistInspectorView;
import ss.platform.Platform;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * A window with the playlist inspector: the two selected playlists side by side.
 */
public class PlaylistInspector {

	static Shell shell = null;

	public static void show() {
		if (shell != null && !shell.isDisposed()) {
			shell.setActive();
			return;
		}
		shell = new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText("Playlist Inspector");
		shell.setLayout(new GridLayout(1, false));
		new PlaylistInspectorView(shell);
		WidgetShop.addCloseKeyListener(shell);
		shell.setSize(900, 650);
		Util.centerWindow(shell);
		shell.open();
	}
}
