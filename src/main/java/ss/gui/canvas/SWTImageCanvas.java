package ss.gui.canvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A canvas that shows an image file.
 */
public class SWTImageCanvas extends Canvas {

	private Image image;

	public SWTImageCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.fillRectangle(getClientArea());
				if (image != null)
					e.gc.drawImage(image, 0, 0);
			}
		});
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (image != null)
					image.dispose();
			}
		});
	}

	public void loadImage(String path) {
		Image newImage = new Image(getDisplay(), path);
		if (image != null)
			image.dispose();
		image = newImage;
		redraw();
	}

	public ImageData getImageData() {
		return image == null ? null : image.getImageData();
	}
}
