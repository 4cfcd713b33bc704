/*
 * Builds the library page: a track-limit field, an update check box and a button that picks the
 * local music library folder. applyToDialog fills the field and path label from Globals, and
 * getFromDialog stores only the track limit back.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.dialog.GetFileDialog;
import ss.supersync.Globals;

/**
 * Dialog for setting Miscellaneous Options
 * 
 */
public class TemplateProperties extends PropertyPage {

	private Button checkButton;
	private Text numberText;
	private Button regButton;
	private Label pathLabel;

	public TemplateProperties(Composite parent, int id) {
		super(parent, id);
	}

	public void applyToDialog(Globals g) {
		// copy from app to dialog
		numberText.setText("" + g.getMaxSourceItems());
		// An empty path is shown as a placeholder rather than a blank label.
		if (g.getMainLibraryPath().length() == 0) {
			pathLabel.setText("<not set>");
		} else {
			pathLabel.setText(g.getMainLibraryPath());
		}
	}

	public void getFromDialog(Globals g) {
		// Load globals from text boxes
		g.setMaxSourceItems(getInt(numberText, -1, Integer.MAX_VALUE, -1));
	}

	protected void initComponents() {
		Group settingsGroup = newGroup(composite, "Library Settings");
		numberText = newShortTextInput(settingsGroup, "Track Number Limit");
		checkButton = newCheck(settingsGroup, "Check for product updates");

		Label pathHelp = new Label(settingsGroup, SWT.LEFT);
		pathHelp
				.setText("Click to set the location of your local music library.");
		newButton(settingsGroup, "Set Path", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell s = SuperSyncApp.shell;
				GetFileDialog gfd = new GetFileDialog(s, "Get Directory",
						"Message", null);
				gfd.open();
				String file = gfd.getFilePath();
				// When no path comes back nothing changes; otherwise the path goes into the
				// dialog's pending globals and applyToDialog reruns, which refreshes the label and
				// also resets the limit field to the pending value.
				if (file != null) {
					dialog.changedGlobals.setMainLibraryPath(file);
					applyToDialog(dialog.changedGlobals);
				}
			}
		});

		pathLabel = new Label(settingsGroup, SWT.LEFT);
		finishedComponents();
	}

	/**
	 * Restore only re-ticks the update check.
	 */
	protected void restoreButtonPressed() {
		checkButton.setSelection(true);
	}

}
