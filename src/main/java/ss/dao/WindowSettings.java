package ss.dao;

import org.eclipse.swt.graphics.Rectangle;

/** The saved place of a window: its bounds, whether it was maximized and open */
public class WindowSettings implements Cloneable {

	public Rectangle bounds;
	public boolean maximized;
	public boolean visible;

	public WindowSettings(Rectangle bounds, boolean maximized, boolean visible) {
		this.bounds = bounds;
		this.maximized = maximized;
		this.visible = visible;
	}

	public WindowSettings(Rectangle bounds, boolean maximized) {
		this(bounds, maximized, true);
	}

	@Override
	public Object clone() {
		return new WindowSettings(new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height), maximized, visible);
	}
}
