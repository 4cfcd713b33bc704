package ss.gui.controls;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import ss.util.shop.PaintShop;

/**
 * Universal dispose listener. <br />
 * <br />
 * Gui elements share this dispose listener so that their images
 * are disposed properly when the widget goes away. Images held by
 * PaintShop are left alone.<br />
 */
public class DisposeListenerImpl implements DisposeListener {
	private static DisposeListenerImpl disposeListenerImpl;

	private DisposeListenerImpl() {
	}

	public static DisposeListenerImpl getInstance() {
		if (disposeListenerImpl == null) {
			disposeListenerImpl = new DisposeListenerImpl();
		}
		return disposeListenerImpl;
	}

	private void disposeIf(Image i) {
		if (i != null && !i.isDisposed() && !PaintShop.contains(i)) {
			i.dispose();
		}
	}

	public void widgetDisposed(DisposeEvent e) {
		if (e.widget instanceof CLabel) {
			disposeIf(((CLabel) e.widget).getImage());
		}
		if (e.widget instanceof Label) {
			disposeIf(((Label) e.widget).getImage());
		}
		if (e.widget instanceof CTabItem) {
			disposeIf(((CTabItem) e.widget).getImage());
		}
		if (e.widget instanceof MenuItem) {
			disposeIf(((MenuItem) e.widget).getImage());
		}
		if (e.widget instanceof ToolItem) {
			disposeIf(((ToolItem) e.widget).getImage());
			disposeIf(((ToolItem) e.widget).getDisabledImage());
		}
		if (e.widget instanceof Button) {
			if (((Button) e.widget).getImage() != null) {
				((Button) e.widget).getImage().dispose();
			}
		}
	}
}
