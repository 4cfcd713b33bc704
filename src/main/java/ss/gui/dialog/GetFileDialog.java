package ss.gui.dialog;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;

/**
 * Asks the user for a folder.
 */
public class GetFileDialog {

	private final DirectoryDialog dialog;
	private String filePath;

	public GetFileDialog(Shell parent, String title, String message, String path) {
		dialog = new DirectoryDialog(parent);
		dialog.setText(GUI.i18n.getTranslation(title));
		dialog.setMessage(GUI.i18n.getTranslation(message));
		if (path != null)
			dialog.setFilterPath(path);
	}

	/**
	 * @return the chosen path, or null when the user cancelled
	 */
	public String open() {
		filePath = dialog.open();
		return filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
