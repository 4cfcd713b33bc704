package ss.gui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import ss.gui.canvas.TiledImage;

/**
 * The two status lines of the toolbar, drawn over a tiled background.
 */
public class StatusBox extends Canvas implements PaintListener {

	public int marginWidth = 0;
	public int marginHeight = 0;

	private final String[] lines = { "", "" };
	private int align = SWT.LEFT;
	private boolean borderVisible = false;
	private TiledImage background;

	/** style -1: the default style */
	public StatusBox(Composite parent, int style) {
		super(parent, (style == -1 ? SWT.NONE : style) | SWT.DOUBLE_BUFFERED);
		addPaintListener(this);
	}

	public void setAlign(int align) {
		this.align = align;
		redraw();
	}

	public void setBorderVisible(boolean show) {
		borderVisible = show;
		redraw();
	}

	/**
	 * @return true when the line changed and needs a redraw
	 */
	public boolean setLine(int line, String text) {
		if (text == null)
			text = "";
		if (text.equals(lines[line]))
			return false;
		lines[line] = text;
		return true;
	}

	/** sets the tile drawn behind the text */
	public void updateColor(String tileName) {
		disposeResources();
		if (tileName != null)
			background = new TiledImage(tileName);
		redraw();
	}

	public void disposeResources() {
		if (background != null)
			background.dispose();
		background = null;
	}

	public void paintControl(PaintEvent e) {
		GC gc = e.gc;
		Rectangle r = getClientArea();
		if (background != null) {
			if (background.getImage() == null || !background.getImage().getBounds().equals(new Rectangle(0, 0, r.width, r.height)))
				background.createBackgroundImage(r);
			gc.drawImage(background.getImage(), 0, 0);
		} else {
			gc.fillRectangle(r);
		}
		if (borderVisible) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
		}
		gc.setForeground(getForeground());
		gc.setFont(getFont());
		int lineHeight = gc.getFontMetrics().getHeight();
		int y = marginHeight + Math.max(0, (r.height - 2 * marginHeight - 2 * lineHeight) / 2);
		for (String line : lines) {
			Point size = gc.textExtent(line);
			int x = marginWidth + 2;
			if (align == SWT.CENTER)
				x = Math.max(x, (r.width - size.x) / 2);
			gc.drawText(line, x, y, true);
			y += lineHeight;
		}
	}
}
