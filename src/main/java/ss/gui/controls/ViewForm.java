package ss.gui.controls;

import org.eclipse.swt.widgets.Composite;

/**
 * The toolbar's frame: SWT's view form with the status on the left and the controls on the right.
 */
public class ViewForm extends org.eclipse.swt.custom.ViewForm {

	public ViewForm(Composite parent, int style) {
		super(parent, style);
	}
}
