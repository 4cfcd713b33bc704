/*
 * Shows the duplicate tracks proposed for the trash in a checkable table and returns whether the
 * user confirmed with OK. show copies the items into a new dialog, opens it inside SWTAsync.block
 * and reads the static dialogResult afterwards. The custom button bar sends every click to
 * buttonPressed, which acts on the checked or selected rows and then calls refresh. refresh
 * recounts checked rows by local or remote track, writes the summary into errLabel and enables OK
 * only when some checked track lies on a source that can trash tracks. createTodoTable reads that
 * trash capability before the table is built.
 */
package ss.gui.dialog;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

import ss.duplicates.RemoveDuplicateTodoItem;
import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.tables.MetaUpdateTable;
import ss.gui.tables.TrackTodoTable;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.TrackTodoItem;
import ss.util.shop.FontShop;

public class RemoveDuplicatesDialog extends TrackTodoDialog {


	private RemoveDuplicatesDialog(Shell parentShell, ArrayList<TrackTodoItem> items, String action, boolean demoDisabled) {
		super(parentShell, items, action, demoDisabled);
	}

	/**
	 * Both stay false unless createTodoTable finds the matching source and it reports
	 * canTrashTracks; refresh uses them to choose the summary wording and to leave tracks on such
	 * a source out of the counts that enable OK.
	 */
	boolean canUpdateLocal = false;
	boolean canUpdateRemote = false;

	Button swapButton;
	Button updateManually;

	private Button uncheckRemoteButton;
	private Button setLocalButton;
	private Button uncheckLocalButton;
	private Button setRemoteButton;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Ids for the extra buttons; they differ from OK_ID and CANCEL_ID, so buttonPressed and
	 * getButton can handle them before falling back to the superclass.
	 */
	static final int kSwapSelected = 900;
	static final int kUpdateManually = 901;
	static final int kUncheckLocal = 902;
	static final int kUncheckRemote = 903;
	static final int kSetAllLocal = 904;
	static final int kSetAllRemote = 905;



	public static boolean show(final Collection<RemoveDuplicateTodoItem> items) {
		// Reset to -1 so that a stale result, or an exception thrown by open (which only prints
		// the trace), makes show return false rather than true.
		dialogResult = -1;
		SWTAsync.assertGUI();
		SWTAsync.block(new SWTAsync("Todo Dialog") {
			@Override
			public void task() {
				RemoveDuplicatesDialog.dialogResult = -1;
				String action = "update";
				Shell shell = GUI.shell;
				// The dialog gets its own list, so changes to the list itself do not reach the
				// caller's collection.
				ArrayList<TrackTodoItem> copy = new ArrayList<TrackTodoItem>();
				copy.addAll(items);
				RemoveDuplicatesDialog dialog = new RemoveDuplicatesDialog(shell, copy, action, Globals.demo);
				String msg = "Confirm Remove Duplicates";
				RemoveDuplicatesDialog.title = msg;
				try {
					RemoveDuplicatesDialog.dialogResult = dialog.open();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}});
		if (dialogResult == Window.OK)
			return true;
		return false;
	}

	private Label newTextLabel(Composite composite, String s) {
		GridData gd;
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 600;
		Label l1 = new Label(composite, SWT.NONE);
		l1.setLayoutData(gd);
		l1.setText(s);
		return l1;
	}

	@Override
	protected TrackTodoTable createTodoTable(GridComposite composite) {
		// The instruction label is added before super builds the table, so it sits above the table
		// in the grid.
		newTextLabel(composite, "Carefully review the suggested duplicates to put in the trash. Uncheck all items you do not want trashed.");
		Source local = Source.getLocal();
		if (local != null)
			canUpdateLocal = local.canTrashTracks();
		Source remote = Source.getRemote();
		if (remote != null)
			canUpdateRemote = remote.canTrashTracks();
		return super.createTodoTable(composite);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case kSetAllLocal:
		case kSetAllRemote:
			setAll(buttonId);
			break;
		case kSwapSelected:
			swapSelected();
			break;
		case kUpdateManually:
			updateManuallySelected();
			break;
		case kUncheckLocal:
		case kUncheckRemote:
			uncheck(buttonId);
			break;
		default:
			super.buttonPressed(buttonId);
			break;
		}
		// OK and Cancel return without refresh; every other button refreshes the counts and
		// enabled states afterwards.
		if (buttonId == IDialogConstants.OK_ID)
			return;
		if (buttonId == IDialogConstants.CANCEL_ID)
			return;
		refresh();
	}

	private void setAll(int buttonId) {
		TableItem items[] = trackTable.getTable().getItems();
		for (int x = 0; x < items.length; x++) {
			RemoveDuplicateTodoItem todo = (RemoveDuplicateTodoItem) items[x].getData();
			if (items[x].getChecked()) {
				switch (buttonId) {
				case kSetAllLocal:
					break;
				case kSetAllRemote:
					break;
				}
			}
		}
	}

	private void uncheck(int buttonId) {
		TableItem items[] = trackTable.getTable().getItems();
		for (int x = 0; x < items.length; x++) {
			RemoveDuplicateTodoItem todo = (RemoveDuplicateTodoItem) items[x].getData();
			if (items[x].getChecked()) {
				switch (buttonId) {
				case kUncheckLocal:
					if (todo.updateLocal())
						items[x].setChecked(false);
					break;
				case kUncheckRemote:
					if (todo.updateRemote())
						items[x].setChecked(false);
					break;
				}
			}
		}
	}

	private void updateManuallySelected() {
		// Only rows that are both selected and checked are gathered before the table is
		// repopulated from its data.
		TableItem items[] = trackTable.getSelection();
		ArrayList<RemoveDuplicateTodoItem> selected = new ArrayList<RemoveDuplicateTodoItem>();
		for (int x = 0; x < items.length; x++) {
			if (items[x].getChecked()) {
				RemoveDuplicateTodoItem todo = (RemoveDuplicateTodoItem) items[x].getData();
				selected.add(todo);
			}
		}
		RemoveDuplicateTodoItem items2[] = new RemoveDuplicateTodoItem[selected.size()];
		selected.toArray(items2);
		trackTable.populateData();
	}

	private void swapSelected() {
		TableItem items[] = trackTable.getSelection();
		for (int x = 0; x < items.length; x++) {
			RemoveDuplicateTodoItem todo = (RemoveDuplicateTodoItem) items[x].getData();
			todo.swap();
		}
		trackTable.redrawSelected();
	}

	@Override
	protected Button getButton(int index) {
		switch (index) {
		case IDialogConstants.CANCEL_ID:
			return cancelButton;
		case IDialogConstants.OK_ID:
			return okButton;
		case kSwapSelected:
			return swapButton;
		case kSetAllLocal:
			return setLocalButton;
		case kSetAllRemote:
			return setRemoteButton;
		case kUncheckLocal:
			return uncheckLocalButton;
		case kUncheckRemote:
			return uncheckRemoteButton;
		case kUpdateManually:
			return updateManually;
		default:
			Button b = super.getButton(index);
			if (b == null)
				throw new IllegalAccessError("id:" + index);
			return b;
		}
	}

	protected TrackTodoTable newTrackTodoTable(Composite composite) {
		return new MetaUpdateTable(composite);
	}

	/**
	 * The id is stored as an Integer in the widget data, and the listener reads it back to call
	 * buttonPressed. When defaultButton is set, the button becomes the shell's default.
	 */
	protected Button newButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = new Button(parent, SWT.PUSH);

		// Set the button's text
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		button.setData(new Integer(id));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData())
						.intValue());
			}
		});

		if (defaultButton) {
			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
		}
		setButtonLayoutData(button);
		return button;
	}
	
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// create a layout with spacing and margins appropriate for the font
		// size.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);

		createButtonsForButtonBar(composite);

		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		// A four-column grid of equal width, so the seven action buttons fill one row of four and
		// a second row of three.
		c.setLayout(new GridLayout(4, true));
		c.setFont(FontShop.dialogFont());

		uncheckLocalButton = newButton(c, kUncheckLocal, "Uncheck Local", false);
		
		uncheckRemoteButton = newButton(c, kUncheckRemote, "Uncheck Remote", false);
		
		getInfoButton = newButton(c, kGetInfo, "Compare...", false);
		setLocalButton = newButton(c, kSetAllLocal, "Force Local", false);
		setRemoteButton = newButton(c, kSetAllRemote, "Force Remote", false);

		swapButton = newButton(c, kSwapSelected, "Swap Selected", false);
		updateManually = newButton(c, kUpdateManually, "Update...", false);

		c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, true));
		c.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		c.setFont(FontShop.dialogFont());
		
		// The empty label fills the first of the three columns, so OK and Cancel take the last
		// two.
		new Label(c, SWT.NONE);

		
		okButton = newButton(c, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		cancelButton =  newButton(c, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	
	@Override
	protected void refresh() {
		// The counts come from every row in the table; the enabled state of the selection buttons
		// comes from the selected rows alone.
		int numChecked = 0;
		int numUnchecked = 0;
		TableItem items[] = trackTable.getTable().getItems();
		for (int x = 0; x < items.length; x++)
			if (items[x].getChecked())
				numChecked++;
			else
				numUnchecked++;
		int selectedCount = trackTable.getSelection().length;

		updateManually.setEnabled(selectedCount > 0);
		// Compare needs exactly one selected row; Swap and Update need at least one.
		getInfoButton.setEnabled(selectedCount == 1);
		swapButton.setEnabled(selectedCount > 0);
		updateManually.setEnabled(selectedCount > 0);

		String text = numChecked+ " item";
		
	
		if (numChecked != 1)
			text = text + "s";
		text += " to ";
		text += actionStr;
		text += ". ";
		if (numChecked > 0)
			text += "Click OK to proceed.";
		if (demoDisabled) { 
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		int localCount = 0;
		int remoteCount = 0;
		int u = 0;

		for (int x = 0; x < items.length; x++) {
			RemoveDuplicateTodoItem todo = (RemoveDuplicateTodoItem) items[x].getData();
			if (items[x].getChecked())
				if(todo.track.isLocal())
					localCount++;
				else
					remoteCount++;
		}


		text = "";
		boolean canLocal = canUpdateLocal;
		boolean canRemote = canUpdateRemote;


		// Example: 2 checked local tracks with trashing allowed and 1 checked remote track where
		// it is not allowed give "2 local tracks to put in trash. 1 remote track cannot be
		// trashed.".
		text += state(localCount, "local", canLocal);
		text += state(remoteCount, "remote", canRemote);

		// Counts for a source that cannot trash tracks are zeroed, so neither its Uncheck button
		// nor OK is enabled by those tracks alone; in the example above Uncheck Remote stays
		// disabled and OK is enabled by the 2 local tracks.
		if (!canLocal)
			localCount = 0;
		if (!canRemote)
			remoteCount = 0;

		getButton(kUncheckRemote).setEnabled(remoteCount > 0);
		getButton(kUncheckLocal).setEnabled(localCount > 0);
		setLocalButton.setEnabled(true);


		// Demo mode keeps OK disabled whatever the counts are.
		boolean canOk = !demoDisabled;
		canOk = canOk && ((localCount + remoteCount) > 0);
		getButton(IDialogConstants.OK_ID).setEnabled(canOk);

		errLabel.setText(text);
	}

	/**
	 * Returns "" when num is 0; the plural "s" is added only for num above 1, so 1 gives "1 local
	 * track to put in trash. ".
	 */
	private String state(int num, String typ, boolean can) {
		String out = "";
		if (num > 0) {
			out = num + " " + typ + " track";
			if (num > 1)
				out = out + "s";
			if (can)
				out = out + " to put in trash. ";
			else 
				out = out + " cannot be trashed.";
		}
		return out;
	}

	/**
	 * Opens the inspector for the tracks of the first selected row; with no selection nothing
	 * happens.
	 */
	public void getInfo() {
		TableItem items[] = trackTable.getSelection();
		if (items.length >= 1) {
			final RemoveDuplicateTodoItem t = (RemoveDuplicateTodoItem) items[0].getData();
			DuplicateInspectorWindow.open(GUI.shell,t.st.tracks);
		}
	}
}
