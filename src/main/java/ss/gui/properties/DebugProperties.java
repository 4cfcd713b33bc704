/*
 * Property page for debugging options: a text field for the source item limit and check boxes for
 * debug mode, showing list IDs and loading the default library, read into Globals by getFromDialog
 * and shown from Globals by applyToDialog.
 */
package ss.gui.properties;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import ss.supersync.Globals;

public class DebugProperties extends PropertyPage
{
	private Button debugCheck,showIDsCheck,minimalStartup;
	private Text maxItemsText;

	public DebugProperties(Composite parent, int id)
	{
		super(parent, id);
	}

	public void applyToDialog(Globals g)
	{
		// The limit is shown as decimal text so getFromDialog can parse it back with getInt.
		maxItemsText.setText(""+g.getMaxSourceItems());
		showIDsCheck.setSelection(g.getShowIDs());
		minimalStartup.setSelection(g.isLoadDefaultLibrary());
	}

	public void getFromDialog(Globals g)
	{
		g.setDebug(debugCheck.getSelection());
		g.setMaxSourceItems(getInt(maxItemsText,-1,Integer.MAX_VALUE,-1));
		g.setShowIDs(showIDsCheck.getSelection());
		g.setLoadDefaultLibrary(minimalStartup.getSelection());
	}

	protected void initComponents()
	{
		Group settingsGroup = newGroup(composite, "General Settings");
		maxItemsText = newShortTextInput(settingsGroup, "Track Number Limit");
		debugCheck = newCheck(settingsGroup, "Enable Debug Mode");
		showIDsCheck = newCheck(settingsGroup,"Show List IDs (debugging)");
		minimalStartup = newCheck(settingsGroup,"Load local on startup");
		finishedComponents();
	}

	protected void restoreButtonPressed()
	{
		// Defaults are a limit of -1 and every option off.
		maxItemsText.setText("-1");
		showIDsCheck.setSelection(false);
		debugCheck.setSelection(false);
		minimalStartup.setSelection(false);
	}



}
