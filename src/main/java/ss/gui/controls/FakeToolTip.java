package ss.gui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ss.util.shop.FontShop;

/**
 * A tooltip window of our own, for controls whose tip changes with the row under the mouse.
 */
public class FakeToolTip {

	private Shell tip;
	private Label label;

	private void create() {
		Display display = Display.getCurrent();
		tip = new Shell(GUI.shell, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		tip.setLayout(new FillLayout());
		label = new Label(tip, SWT.NONE);
		label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label.setFont(FontShop.dialogFont());
		tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
	}

	/** shows the text just below the mouse, over the control */
	public void updateFakeTooltipOver(String text, Control over) {
		if (tip == null || tip.isDisposed())
			create();
		label.setText(text);
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point mouse = over.getDisplay().getCursorLocation();
		tip.setBounds(mouse.x + 8, mouse.y + 16, size.x, size.y);
		tip.setVisible(true);
	}

	public void hide() {
		if (tip != null && !tip.isDisposed())
			tip.setVisible(false);
	}
}
