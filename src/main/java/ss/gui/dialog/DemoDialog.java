package ss.gui.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A message of the demo version, with the demo banner beside the text.
 */
public class DemoDialog extends MessageDialog {

	private final Image banner;

	public DemoDialog(Shell parentShell, String title, Image titleImage, String message, int imageType,
			String[] buttonLabels, int defaultIndex, Image banner) {
		super(parentShell, title, titleImage, message, imageType, buttonLabels, defaultIndex);
		this.banner = banner;
	}

	@Override
	public Image getImage() {
		if (banner != null)
			return banner;
		return super.getImage();
	}
}
