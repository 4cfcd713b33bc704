package ss.gui.canvas;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A label the wizard panels can subclass and translate.
 */
public class SLabel extends Label {

	public SLabel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
