/*
 * Walks the user through track meta data updates one record at a time and shows whether each
 * update can go ahead. The record lives in the static field ur, which must be set before
 * construction because the constructor reads it. createMessageArea builds a left side with the
 * direction image and label, and a right side with the message and one checkbox per update
 * element. updateDirInfo fills both sides from ur's state, and refresh runs errorState to decide
 * whether Yes is enabled. updateSelectedMetaInfo opens one dialog per item and passes each
 * dialog's return code on as the next default button.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.sources.ITunesSource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.tracks.TrackElement;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.tracks.TrackUpdateRecord;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.PaintShop;

/**
    MessageDialog to control updating track meta data. Has "yes",
    "no" and "cancel" buttons plus "swap" and "get info" buttons.
*/
public class TrackUpdateDialog extends MessageDialog {
    /**
     * The indexes 0, 1 and 2 of these labels are the kYes, kNo and kCancel values that
     * buttonPressed and updateSelectedMetaInfo compare return codes against.
     */
    static final String[] buttons = {"Yes", "No", "Cancel"};

    /**
     * The extra button ids lie far above the standard indexes (kGetInfo is 998), so getButton and
     * buttonPressed can tell them apart from Yes, No and Cancel.
     */
    static final int kSwap = 999;
    static final int kGetInfo = kSwap-1;
    static final int kYes = 0;
    static final int kNo = 1;
    static final int kCancel = 2;

    Button swapButton;
    Button getInfoButton;
    /**
     * All instances read this one field, and the constructor's super call dereferences it, so it
     * must be assigned before new TrackUpdateDialog.
     */
    static TrackUpdateRecord ur;

    public TrackUpdateDialog(Shell shell, int defButton) {
	// The "title" text is a placeholder that updateDirInfo replaces through getShell().setText
	// once the message area is built.
	super(shell, "title", PaintShop.getShellImage(), ur.inspect("\n"), 0, buttons, defButton);
    }

    Image dirImage = null;
    Label dirLabel;
    Button[] checkBoxes;
    Label errLabel;

    private void setColor(Control c) {
	c.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    }

    public void getInfo() {
	GetInfoDialog getInfoDialog = new GetInfoDialog(null, ur.getTracks());
	getInfoDialog.open();
    }

    /**
     * Callers also call refresh afterwards so that the Yes button and the red label follow the new
     * direction.
     */
    public void swap() {
	ur.swap();
	updateDirInfo();
    }

    protected void createLeftSide(Composite composite) {
	GridLayout layout= new GridLayout();
	layout.numColumns= 1;
	layout.makeColumnsEqualWidth= true;
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
	layout.verticalSpacing = convertVerticalDLUsToPixels(4);
	composite.setLayout(layout);

	// imageLabel is inherited from the JFace dialog, and updateDirInfo sets its image.
	imageLabel = new Label(composite, SWT.NULL);
	// now create the image and the label; clicking
	// the image swaps the update direction
	imageLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING));
	// A click on the image does the same thing as the Swap button.
	imageLabel.addListener(SWT.MouseUp, new Listener() {
	    public void handleEvent(Event event) {
		swap();
		refresh();
	    }
	});
	GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);
	gd.widthHint = 200;
	dirLabel = new Label(composite, SWT.NULL);
	dirLabel.setLayoutData(gd);
	dirLabel.setText("-----------");
	setColor(dirLabel);
    }

    /**
     * The checkbox spans two grid columns, and its translated title is later overwritten by
     * updateDirInfo with the escaped task text.
     */
    protected Button newCheck(Composite parent, String title) {
	Button button = new Button(parent, SWT.CHECK);

	button.setLayoutData(
	     LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
	button.setText(GUI.i18n.getTranslation(title));
	button.setFont(FontShop.dialogFont());
	return button;
    }

    protected void createRightSide(Composite composite) {
	GridLayout layout= new GridLayout();
	layout.numColumns= 1;
	layout.makeColumnsEqualWidth= true;
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
	layout.verticalSpacing = convertVerticalDLUsToPixels(4);
	composite.setLayout(layout);

	// handle the right message area
	messageLabel = new Label(composite, getMessageLabelStyle());
	setColor(messageLabel);
	// This wrapped text is short-lived, because createMessageArea calls updateDirInfo right
	// afterwards and that sets ur.header instead.
	messageLabel.setText(StringUtil.wrap(message,60) );
	GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
	messageLabel.setLayoutData(data);
	TrackElement[] updateList = ur.getUpdateList();
	// Checkbox x pairs with ur.getTask(x), ur.setEnabled(x) and ur.getEnabled(x), so the array
	// length must match the update list.
	checkBoxes = new Button[updateList.length];
	for (int x=0; x < updateList.length; x++) {
	    
	    checkBoxes[x] = newCheck(composite, ur.getTask(x));
	    setColor(checkBoxes[x]);
	}
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
	// Checkbox states are copied into ur before any button is handled, including Cancel, so Swap
	// and Yes act on the user's current choices.
	for (int x=0; x < checkBoxes.length; x++)
	    ur.setEnabled(x, checkBoxes[x].getSelection());
	switch (buttonId) {
	case kGetInfo:
	    getInfo();
	    break;
	case kSwap:
	    swap();
	    refresh();
	    break;
	// Yes, No and Cancel go to MessageDialog, which stores the id as the return code and closes.
	default:
	    super.buttonPressed(buttonId);
	}
    }

    protected void refresh() {
	// This returns quietly when createCustomArea has not yet made the label or the dialog is gone.
	if (errLabel == null || errLabel.isDisposed()) return;
	String err = errorState();
	// Yes is enabled only when errorState returns "" and the state is 0 or 1; any other state
	// disables it.
	boolean enabled = err.length() == 0;
	String msg = "";
	switch (ur.getState()) {
	case 0:  
	    msg = "Clicking yes will replace the local meta data with the remote meta data." + 
		" This operation cannot be undone.";
	    break;
	case 1:
	    msg = "Clicking yes will replace the remote meta data with the local meta data." + 
		" This operation cannot be undone.";
	    break;
	default:
	    enabled = false;
	}
	Button yesButton = getButton(kYes);
	yesButton.setEnabled(enabled);
	// The red label shows either the undo warning or the reason Yes is disabled.
	if (enabled) 
	    errLabel.setText(msg);
	else 
	    errLabel.setText(err);
    }
	

    /**
     * MessageDialog looks buttons up by position in its array, so the ids 998 and 999 are answered
     * from this class's own fields.
     */
    protected Button getButton(int index) {
	switch (index) {
	case kGetInfo:
	    return getInfoButton;
	case kSwap:
	    return swapButton;
	}
	return super.getButton(index);
    }


    /**
     * Checks run in a fixed order: both sources first, then rules for the chosen direction. An
     * empty string means the update may go ahead.
     */
    protected String errorState() {
	ITunesSource local = Source.getITunesSource();
	NetSource remote = Source.getNetSource();
	String err = "";

	if (local == null) return "Local iTunes library not available.";
	if (remote == null) {
	    // A remote library exists but is not a NetSource.
	    if (Source.getRemote() != null) 
		return "Remote library wrong type: Must be of type SuperSync DAAP server.";
	    
	    return "Remote networked SuperSync library not available.";
	}

	switch (ur.getState()) {
	case -1: err ="Must choose library to update. "; return err;
	case 0: 
	    if (local.isReadOnly()) return "Local library is set to read only. ";
	    if (SuperSync.instance.getGlobals().isModeUpload()) 
		return "Sync mode is set to upload -- can not modify local tracks."; 
	    break;
	case 1: 
	    // Both remote reasons are collected before returning; for example, a read-only remote with
	    // updates disabled shows both sentences together.
	    if (remote.isReadOnly()) err += "Remote library is set to read only. "; 
	    if (!remote.remoteSupportsMetaUpdates()) err += "Remote library has update meta disabled. ";
	    if (err.length() > 0) return err;
	    if (SuperSync.instance.getGlobals().isModeDownload()) 
		return "Sync mode is set to download -- can not modify remote tracks."; 
	    break;
	}
	return err;
    }

    protected void createButtonsForButtonBar(Composite parent) {
	// The extra buttons are created first, so they sit left of the standard ones. createButton
	// grows the parent's column count for each button, so only the separator needs a manual
	// increment.
	swapButton = createButton(parent, kSwap, "Swap", false);
	getInfoButton = createButton(parent, kGetInfo, "Get Info...", false);

	// increase columns to account for the separator label
	((GridLayout)parent.getLayout()).numColumns++;
	
	// add a separator label between the extra buttons and the standard ones
	Label separator = new Label(parent, SWT.SEPARATOR | SWT.VERTICAL);

	GridData gd = new GridData();
	gd.heightHint = 20;
	separator.setLayoutData(gd);
	super.createButtonsForButtonBar(parent);
    }

    protected Control createButtonBar(Composite parent) {
	// The inherited button bar is painted white like the rest of the dialog.
	Control c = super.createButtonBar(parent);
	setColor(c);
	return c;
    }

    protected Control createCustomArea(Composite parent) {
	Composite composite= new Composite(parent, SWT.NULL);	
	GridLayout layout = new GridLayout();
	layout.numColumns= 1;
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
	layout.verticalSpacing = convertVerticalDLUsToPixels(4);
	GridData gd = new GridData(500,500);
	composite.setLayoutData(gd);
	composite.setLayout(layout);
	gd = new GridData(GridData.FILL_HORIZONTAL);
	gd.grabExcessHorizontalSpace = true;
	errLabel = new Label(composite, SWT.NULL);
	gd.widthHint = 600;
	errLabel.setLayoutData(gd);
	// This placeholder text is replaced when create calls refresh.
	errLabel.setText("12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890");
	errLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
	setColor(errLabel);
	setColor(composite);
	setColor(parent);
	return composite;
    }

    protected Control createMessageArea(Composite composite) {
	// Painting the shell white makes the top area match the white child composites.
	setColor(getShell()); // make the top area paint the correct color
	Composite leftSide = new Composite(composite, SWT.SHADOW_ETCHED_OUT);
	setColor(leftSide);
	createLeftSide(leftSide);
	Composite rightSide = new Composite(composite, SWT.SHADOW_ETCHED_OUT);
	setColor(rightSide);
	createRightSide(rightSide);
	// This must run after both sides exist, because it writes to dirLabel, imageLabel,
	// messageLabel and every checkbox.
	updateDirInfo();

	return composite;
    }

    private void updateDirInfo() {
	switch (ur.getState()) {
	case -1: 
	    dirLabel.setText("Click Swap...");
	    imageLabel.setImage(PaintShop.getImage("ul.gif"));
	    getShell().setText("Update Local or Remote Track?");
	    break;
	case 0: 
	    dirLabel.setText("Update Local   ");
	    imageLabel.setImage(PaintShop.getImage("dl.gif"));
	    getShell().setText("Update Local Track?");
	    break;
	case 1: 
	    dirLabel.setText("Update Remote    ");
	    imageLabel.setImage(PaintShop.getImage("ul.gif"));
	    getShell().setText("Update Remote Track?");
	    break;
	}
	messageLabel.setText(ur.header("\n"));
	for (int x=0; x < checkBoxes.length; x++) {
	    String task = ur.getTask(x);
	    // Long tasks become 99 characters plus "...", so a 150-character task shows as 102
	    // characters.
	    if (task.length() > 100) {
		task = task.substring(0,99) +"...";
	    }
	    checkBoxes[x].setText(StringUtil.escapeDialogText(task));
	    // The selection is reloaded from the record, so a swap also resets the checkboxes.
	    checkBoxes[x].setSelection(ur.getEnabled(x));
	}
    }

    /** Widens the error label to the width of the window
	and refreshes the dialog state.
    */
    public void create() {
	// super.create builds every area first, then errLabel is widened to the shell width minus 20
	// (a 640-pixel shell gives 620), and refresh sets the Yes state.
	super.create();

	Rectangle bounds = errLabel.getBounds();
	bounds.width = getShell().getBounds().width-20;
	errLabel.setBounds(bounds);
	refresh();
    }

    /** Loop through the selected items and show the meta information
	update dialog for each of them.
    */
    public static void updateSelectedMetaInfo
	(Shell shell, TrackTodoItem[] items) {
	// The first dialog receives 3, and each later dialog receives the return code of the one
	// before it.
	int defButton = 3;
	boolean ignoreErrors = false;
	for (int x=0; x < items.length; x++) {
	    if (items[x] != null) {
		TrackUpdateRecord ur =  items[x].tur;
		// The static field must be set before construction, because the constructor reads it.
		TrackUpdateDialog.ur = ur;
		TrackUpdateDialog dialog = new TrackUpdateDialog(shell, defButton);
		defButton = dialog.open();
		switch (defButton) {
		// Closing the window yields SWT.DEFAULT, which is handled like Cancel.
		case SWT.DEFAULT:
		case kCancel:
		    // if default or cancel then quit
		    x = items.length; 
		    break;
		case kYes: 
		    try {
			// The record is wrapped in a one-element list for EventManager, and done is set only
			// when no exception was thrown.
			TrackTodoItem item = new TrackTodoItem(ur.local, "update", 
							       ur, TrackTodoAction.UpdateMetaData);
			ArrayList<TrackTodoItem> list = new ArrayList<TrackTodoItem>();
			list.add(item); 
			EventManager.instance.updateMetaDataRecords
			    (list);
			ur.done = true;
			break;
		    } catch (Exception ex) {
			// The error is logged and shown with a single Cancel button, and the loop then moves
			// on to the next item.
			if (!ignoreErrors) {
			    String msg = ex.getMessage();
			    if (msg == null || msg.length() == 0) msg =  ex.toString();
			    String title = "Unable to update this track";
			    String[] errbuttons = {"Cancel"};
			    DebugLog.report(ex);
			    MessageBoxFactory.showGeneral(GUI.shell, 
							  title, msg, errbuttons, 0, PaintShop.iconError);
			}
			break;
		    } 
		// No skips this track and moves on to the next item.
		case kNo: 
		    break;
		default:
		    // Any other return code is logged and stops all remaining items.
		    DebugLog.report("Unknown button choice");
		    return;
		}
	    }
	}
    }
    
    
}
