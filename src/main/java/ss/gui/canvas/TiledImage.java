package ss.gui.canvas;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import ss.util.shop.PaintShop;

/**
 * A background image made by repeating a tile over an area. The offsets say
 * where in the tile the area starts, so neighbouring areas join up.
 */
public class TiledImage {

	private final String tileName;
	private Image image;
	private int hoffset = 0;
	private int voffset = 0;

	public TiledImage(String tileName) {
		this.tileName = tileName;
	}

	public void setOffset(Point p) {
		hoffset = p.x;
		voffset = p.y;
	}

	public void setVoffset(int v) {
		voffset = v;
	}

	public int getHoffset() {
		return hoffset;
	}

	public int getVoffset() {
		return voffset;
	}

	public void createBackgroundImage(Rectangle bounds) {
		dispose();
		Image tile = PaintShop.getImage(tileName);
		Rectangle t = tile.getBounds();
		image = new Image(Display.getCurrent(), Math.max(1, bounds.width), Math.max(1, bounds.height));
		GC gc = new GC(image);
		try {
			int startX = -(((hoffset % t.width) + t.width) % t.width);
			int startY = -(((voffset % t.height) + t.height) % t.height);
			for (int y = startY; y < bounds.height; y += t.height)
				for (int x = startX; x < bounds.width; x += t.width)
					gc.drawImage(tile, x, y);
		} finally {
			gc.dispose();
		}
	}

	public Image getImage() {
		return image;
	}

	public void dispose() {
		if (image != null && !image.isDisposed())
			image.dispose();
		image = null;
	}
}
