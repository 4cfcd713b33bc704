/*
 * Shows pending track meta-data updates in a checkable table so the user can choose, per track,
 * which side gets updated before confirming. updateSelectedMetaInfo must be called on the GUI
 * thread. It builds and opens the dialog inside a blocking SWTAsync task and returns true only
 * when open() returned 0 (OK). Each button passes its id to buttonPressed, which hands it to
 * uncheck, setAll, swapSelected or updateManuallySelected and then calls refresh to recount the
 * checked rows and re-enable the buttons. The static current field holds the instance while it is
 * open, so a second call returns false instead of opening another dialog.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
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

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.tables.MetaUpdateTable;
import ss.gui.tables.TrackTodoTable;
import ss.supersync.Globals;
import ss.tracks.TrackTodoItem;
import ss.tracks.TrackUpdateRecord;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;

public class BatchMetaDataUpdateDialog extends TrackTodoDialog {
	

	private BatchMetaDataUpdateDialog(Shell parentShell,ArrayList<TrackTodoItem> items,String action, boolean demoDisabled) {
        super(parentShell,items,action,demoDisabled);
	}
	
	/**
	 * Set in createTodoTable: true when the matching SuperSyncApp check returned an empty message.
	 */
	boolean canUpdateLocal = false;
	boolean canUpdateRemote = false;
	
	Button swapButton;
	Button updateManually;
	private Button uncheckRemoteButton;
	private Button setLocalButton;
	private Button uncheckUnknownButton;
	private Button uncheckLocalButton;
	private Button setRemoteButton;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Ids for the custom buttons, kept apart from 0 and 1, which getButton and buttonPressed treat
	 * as OK and Cancel.
	 */
	static final int kSwapSelected = 900;
	static final int kUpdateManually = 901;
	static final int kUncheckLocal = 902;
	static final int kUncheckRemote = 903;
	static final int kUncheckUnknown = 906;
	static final int kSetAllLocal = 904;
	static final int kSetAllRemote = 905;
	
	/**
	 * The dialog currently shown, or null; set and cleared inside the blocking task in
	 * updateSelectedMetaInfo.
	 */
	static BatchMetaDataUpdateDialog current = null;
	
	public static boolean isOpen() {
		if (current != null)
			return true;
		return false;
	}
	
	/**
	 * dialogResult is reset to -1 so that a failure in open() leaves it non-zero and the method
	 * returns false.
	 */
	public static boolean updateSelectedMetaInfo(final ArrayList<TrackTodoItem> items) {
		if (current != null)
			return false;
		dialogResult = -1;
		
		SWTAsync.assertGUI();

		SWTAsync.block(new SWTAsync("Todo Dialog") {
        	public void task() {
        		// If an earlier instance's shell is already disposed, it is cancelled before a new
        		// dialog replaces it.
        		if (current != null && current.getShell()!=null && current.getShell().isDisposed()) {
        			current.cancelPressed();
        		}
        		dialogResult = -1;
        		String action = "update";
        		current = new BatchMetaDataUpdateDialog(GUI.shell,items,action, Globals.demo);
            	String msg = "Confirm Update Track Meta Data";
            	title = msg;
            	try {
					// open() blocks until the dialog closes; a Throwable is only printed, leaving
					// dialogResult at -1, and current is cleared either way.
					dialogResult = current.open();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				current = null;
        	}
		});
		if (dialogResult == 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * The label fills its row horizontally, with a preferred width of 600 pixels so long messages
	 * get room.
	 */
	private Label newTextLabel(Composite c,String txt) {
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 600;
		
		Label l = new Label(c,SWT.NULL);
		l.setLayoutData(gd);
		l.setText(txt);
		return l;
	}
	
	protected TrackTodoTable createTodoTable(GridComposite composite) {
		newTextLabel(composite,"Carefully review the meta data updates. Uncheck all items you do not want updated.");
		
		// An empty string means local updates are allowed; a non-empty one explains why not and is
		// shown as a label above the table.
		String s = SuperSyncApp.instance.canUpdateLocalMeta();
		canUpdateLocal = (s.length() == 0);
		if (s.length() > 0)
			newTextLabel(composite,s);
		
		s = SuperSyncApp.instance.canUpdateRemoteMeta();
		canUpdateRemote = (s.length() == 0);
		if (s.length() > 0)		
			newTextLabel(composite,s);
				
		// The warning labels are created before delegating, so they come before the table in the
		// composite.
		return super.createTodoTable(composite);
	}
	
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case kSwapSelected:
			swapSelected();
			break;
		case kUpdateManually:
			updateManuallySelected();
			break;
		case kUncheckLocal:
		case kUncheckRemote:
		case kUncheckUnknown:
			uncheck(buttonId);
			break;
		case kSetAllLocal:
		case kSetAllRemote:
			setAll(buttonId);
			break;
		default:
			super.buttonPressed(buttonId);
			break;
		}
		// Ids 0 and 1 go through the superclass's default handling without a refresh; every other
		// id recounts the rows and updates the button states.
		if (buttonId != 0 && buttonId != 1)
			refresh();
	}
	
	/**
	 * Only checked rows are changed, and a row is redrawn only when its direction actually
	 * changes; unchecked rows are left as they are.
	 */
	private void setAll(int buttonId) {
		TableItem[] ti = trackTable.getTable().getItems();
		for (int x=0; x<ti.length;x++) {
			TrackTodoItem todo = (TrackTodoItem)ti[x].getData();
			if (ti[x].getChecked()) {
				switch (buttonId) {
				case kSetAllLocal:
					if (!todo.tur.updateLocal()) {
						todo.tur.setUpdateLocal();
						trackTable.redrawTableItem(ti[x]);
					}
					break;
				case kSetAllRemote:
					if (!todo.tur.updateRemote()) {
						todo.tur.setUpdateRemote();
						trackTable.redrawTableItem(ti[x]);
					}
					break;
				}
			}
		}
		
	}
	/**
	 * Clears the check on each checked row whose record matches the button's category (local,
	 * remote or indeterminate); no row is ever re-checked here.
	 */
	private void uncheck(int buttonId) {
		TableItem[] ti = trackTable.getTable().getItems();
		for (int x=0; x<ti.length;x++) {
			TrackTodoItem todo = (TrackTodoItem)ti[x].getData();
			if (ti[x].getChecked()) {
				switch (buttonId) {
				case kUncheckLocal:
					if (todo.tur.updateLocal())
						ti[x].setChecked(false);
					break;
				case kUncheckRemote:
					if (todo.tur.updateRemote())
						ti[x].setChecked(false);
					break;
				case kUncheckUnknown:
					if (todo.tur.stateIndeterminate())
						ti[x].setChecked(false);
					break;				
				}
			}
		}
	}
	
	/**
	 * Only rows that are both selected and checked are passed on; an empty selection still passes
	 * an empty array. Afterwards the table is repopulated from its data.
	 */
	private void updateManuallySelected() {
		TableItem[] ti = trackTable.getSelection();
		ArrayList<TrackTodoItem> selected = new ArrayList<TrackTodoItem>();
		for (int x=0; x<ti.length;x++) {
			if (ti[x].getChecked()) {
				TrackTodoItem todo = (TrackTodoItem)ti[x].getData();
				selected.add(todo);
			}
		}
		TrackTodoItem[] items = new TrackTodoItem[selected.size()];
		selected.toArray(items);
		TrackUpdateDialog.updateSelectedMetaInfo(getShell(),items);
		trackTable.populateData();
	}
	
	/**
	 * Acts on every selected row whether or not it is checked, and logs each record's state before
	 * and after the swap.
	 */
	private void swapSelected() {
		TableItem[] ti = trackTable.getSelection();
		for (int x=0; x<ti.length;x++) {
			TrackTodoItem todo = (TrackTodoItem)ti[x].getData();
			TrackUpdateRecord tur = todo.tur;
			DebugLog.println("Swap:"+tur.getState()+", "+tur.getShortStatus());
			tur.swap();
			DebugLog.println("Swap:"+tur.getState()+", "+tur.getShortStatus());
		}
		trackTable.redrawSelected();
	}
	
	/**
	 * Ids without a field of their own fall back to the superclass, and a null result there throws
	 * IllegalAccessError naming the id.
	 */
	protected Button getButton(int index) {
		switch (index) {
		case 0: return okButton;
		case 1: return cancelButton;
		case kSwapSelected:  return swapButton;
		case kUpdateManually:  return updateManually;
		case kUncheckLocal:  return uncheckLocalButton;
		case kUncheckRemote:  return uncheckRemoteButton;
		case kSetAllLocal:  return setLocalButton;
		case kSetAllRemote:  return setRemoteButton;
		case kUncheckUnknown: return uncheckUnknownButton;
		default:
			Button b = super.getButton(index);
			if (b == null) {
				throw new IllegalAccessError("id:"+index);
			}
			return b;
		}
	}
	
	protected TrackTodoTable newTrackTodoTable(Composite composite) {
		return new MetaUpdateTable(composite);
	}
	
	/**
	 * The id is stored as the widget's data so the shared listener can route the click to
	 * buttonPressed; the default button also becomes the shell's default button.
	 */
	protected Button newButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = new Button(parent,SWT.PUSH);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		button.setData(new Integer(id));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData()).intValue());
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
	/**
	 * Two columns: the action buttons group on the left and the OK/Cancel group aligned to the
	 * right.
	 */
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent,SWT.NULL);
		// create a layout with spacing and margins appropriate for the font
		// size.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL);
		composite.setLayoutData(data);
		createButtonsForButtonBar(composite);
		return composite;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Action buttons in a four-column grid
		Composite buttonGroup =  new Composite(parent,SWT.NULL);
		buttonGroup.setLayout(new GridLayout(4, true));
		buttonGroup.setFont(FontShop.dialogFont());
		// Eight buttons fill two rows of four, so the order of these calls sets where each button
		// sits.
		uncheckLocalButton 		= newButton(buttonGroup,kUncheckLocal,"Uncheck Local",false);
		uncheckRemoteButton 	= newButton(buttonGroup,kUncheckRemote,"Uncheck Remote",false);
		uncheckUnknownButton 	= newButton(buttonGroup,kUncheckUnknown,"Uncheck Unknown",false);
		getInfoButton 			= newButton(buttonGroup,kGetInfo,"Compare...",false);
		setLocalButton 			= newButton(buttonGroup,kSetAllLocal,"Force Local",false);
		setRemoteButton 		= newButton(buttonGroup,kSetAllRemote,"Force Remote",false);
		swapButton 				= newButton(buttonGroup,kSwapSelected,"Swap Selected",false);
		updateManually 			= newButton(buttonGroup,kUpdateManually,"Update...",false);
		
		// OK and Cancel, right-aligned after a spacer label
		buttonGroup =  new Composite(parent,SWT.NULL);
		buttonGroup.setLayout(new GridLayout(3, true));
		buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		buttonGroup.setFont(FontShop.dialogFont());
		// The empty label takes the first of the three columns, so OK and Cancel sit in the last
		// two.
		new Label(buttonGroup, SWT.NULL);
		okButton = newButton(buttonGroup, 0, IDialogConstants.OK_LABEL, true);
		cancelButton = newButton(buttonGroup, 1, IDialogConstants.CANCEL_LABEL, false);
		
	}
	protected void refresh() {
		int numChecked = 0;
		int numUnchecked = 0;
		TableItem[] ti = trackTable.getTable().getItems();
		for (int x=0; x<ti.length;x++) {
			if (ti[x].getChecked())
				numChecked++;
			else
				numUnchecked++;
		}
		int selectedCount = trackTable.getSelection().length;
		updateManually.setEnabled(selectedCount > 0);
		getInfoButton.setEnabled(selectedCount == 1);
		swapButton.setEnabled(selectedCount > 0);
		updateManually.setEnabled(selectedCount > 0);

		
		
		String s = numChecked+" item";
		if (numChecked != 1)
			s += "s";
		s += " to ";
		s+= actionStr;
		s += ". ";
		if (numChecked > 0)
			s += "Click OK to proceed.";
		

		if (demoDisabled)
			getButton(0).setEnabled(false);
		
		int localCount = 0;
		int remoteCount = 0;
		int unknownCount = 0;
		// Counts checked rows by getState: -1 unknown, 0 local, 1 remote; any other value is not
		// counted.
		for (int x=0; x<ti.length;x++) {
			TrackTodoItem todo = (TrackTodoItem)ti[x].getData();
			if (ti[x].getChecked()) {
				TrackUpdateRecord tur = todo.tur;
				switch (tur.getState()) {
				case -1: unknownCount++; break;
				case 0: 	localCount++; break;
				case 1: 		remoteCount++; break;
				}
			}
		}
		s="";	
		boolean canLocal = Globals.getInstance().metaLocalEnabled;
		boolean canRemote = Globals.getInstance().metaRemoteEnabled;
		// Example: 3 checked local rows with local enabled and 1 remote row with remote disabled
		// give "3 local tracks to update. 1 remote track cannot be updated (remote meta updates
		// disabled) ".
		s += state(localCount,"local",canLocal);
		s += state(remoteCount,"remote",canRemote);
		if (unknownCount > 0) {
	        s += unknownCount + " track";
	        if (unknownCount > 1) s += "s";
	        s += " are undefined.";
	        
		}
      
		// The counts are zeroed for disabled sides after the message is built, so the uncheck
		// buttons and OK ignore tracks that cannot be updated. Example: 0 local and 2 remote with
		// remote disabled leaves OK disabled.
		if (!canLocal) localCount = 0;				
		if (!canRemote) remoteCount = 0;
		
		getButton(kUncheckRemote).setEnabled(remoteCount > 0);
		getButton(kUncheckLocal).setEnabled(localCount > 0);
		getButton(kUncheckUnknown).setEnabled(unknownCount > 0);
		
		setLocalButton.setEnabled(true);
		
		
		boolean canOk = !demoDisabled && (localCount+remoteCount) > 0;
		getButton(0).setEnabled(canOk);
		errLabel.setText(s);
	}
	
	/**
	 * Returns an empty string when num is 0, so the side adds nothing to the message.
	 */
	private String state(int num,String type,boolean canUpdate) {
		String out = "";
		if (num > 0) {
			out += num+" "+type+" track";
			if (num > 1) out += "s";
			if (canUpdate)
				out += " to update. ";
			else
				out += " cannot be updated ("+type+" meta updates disabled) ";
		}
		return out;
	}
	/**
	 * Uses only the first selected row; refresh enables the Compare button only when exactly one
	 * row is selected.
	 */
	public void getInfo() {
		TableItem[] ti = trackTable.getSelection();
		if (ti.length >= 1) {
			TrackTodoItem t = (TrackTodoItem)ti[0].getData();
			DuplicateInspectorWindow.open(GUI.shell,t.tur.getTracks());						
		}
	}
}
