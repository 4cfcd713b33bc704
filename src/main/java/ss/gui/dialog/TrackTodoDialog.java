/*
 * Shows a list of pending track actions in a checkable table and, on OK, copies each row's check
 * state into the item's doit flag so the caller can process only the checked items. Three static
 * entry points set the static title, open the dialog and translate its return code;
 * createDialogArea reads that title and then clears it, so the title must be set before open().
 * The custom buttons and row selection changes all route through refresh(), which keeps button
 * enablement and the summary label in step with the table. The dialog is resizable and not
 * application modal. doRescanDialog runs on the GUI thread through SWTAsync and passes the result
 * back through the static dialogResult.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.tables.TrackTodoTable;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.tracks.TrackTodoAction;
import ss.tracks.TrackTodoItem;
import ss.util.log.DebugLog;

/**
 * Dialog that displays the queued up track todo items.  The user can check or uncheck
 * the items to process, open Get Info on them, and confirm the action with OK.
 */
public class TrackTodoDialog extends Dialog implements SelectionListener {

    /**
     * Custom button ids passed to createButton and handled in buttonPressed; they must differ from
     * the IDialogConstants ids the base class reacts to.
     */
    final static int kGetInfo = 998;

    final static int kCheckAll = 996;
    final static int kUncheckAll = 997;

    ///////////////////////////////////////////////////////////////////////////////

    Button getInfoButton;
    /**
     * The caller's items; only those passing canFilter() are shown, but the caller reads doit on
     * these same objects after OK.
     */
    final ArrayList<TrackTodoItem> list;
    TrackTodoTable trackTable;

    /**
     * Fills the summary sentence, e.g. "3 items to permanently delete."
     */
    final String actionStr;
    /**
     * When set, OK stays disabled and check states are never copied into doit.
     */
    final boolean demoDisabled;

    // call to test
    public static void test() {

        // The title is set before construction because createDialogArea reads it during open().
        title = "Test";
        Track t = TrackManager.instance.getAllTracks().get(0);
        ArrayList<TrackTodoItem> items = new ArrayList<TrackTodoItem>();

        items.add(new TrackTodoItem(t, TrackTodoAction.kManualCompare));
        TrackTodoDialog d = new TrackTodoDialog(GUI.shell, items, "test", false);

        d.open();
    }

    public TrackTodoDialog(Shell parentShell, ArrayList<TrackTodoItem> items, String action, boolean demoDisabled) {
        super(parentShell);
        this.demoDisabled = demoDisabled;
        list = items;
        actionStr = action;
    }

    // Allow user to resize; not application modal
    @Override
    protected void setShellStyle(int newShellStyle) {
        // Clears the application-modal bit and adds RESIZE, so other windows stay usable while
        // this one is open.
        int s = newShellStyle & ~SWT.APPLICATION_MODAL;
        super.setShellStyle(s | SWT.RESIZE);
    }

    ///////////////////////////////////////////////////////////////////////////////
    public static int doTrackTodoDialog(Shell shell, ArrayList<TrackTodoItem> items, String action, boolean demoDisabled) {
        TrackTodoDialog dialog;

        dialog = new TrackTodoDialog(shell, items, action, demoDisabled);
        // Setting the title after construction still works, because it is read only during open().
        TrackTodoDialog.title = action;

        // Only OK maps to SWT.OK; Cancel or closing the window both give SWT.CANCEL.
        if (dialog.open() == IDialogConstants.OK_ID) return SWT.OK;
        return SWT.CANCEL;
    }

    /**
     * Shared by all instances: dialogResult carries the GUI-thread result back to the caller, and
     * title hands the window text to createDialogArea.
     */
    static int dialogResult = -1;
    static String title = null;

    // Opens the dialog on the GUI thread and waits for its result
    public static boolean doRescanDialog(final Shell shell, final ArrayList<TrackTodoItem> items, final int[] counts) {
        // Reset so that a task that never reaches open() leaves -1, which reports false.
        dialogResult = -1;
        SWTAsync.block(new SWTAsync("Todo Dialog") {
            public void task() {
                dialogResult = -1;
                String action = "";
                // counts is indexed by ordinal, so it needs one slot per TrackTodoAction; actions
                // with a count of zero are skipped, e.g. counts 3, 0, 2 give "A: 3, C: 2" using
                // each action's type string.
                for (TrackTodoAction todoAction : TrackTodoAction.values()) {
                    if (counts[todoAction.ordinal()] > 0) {
                        if (action.length() > 0) action += ", ";
                        action += TrackTodoAction.getTypeString(todoAction);
                        action += ": " + counts[todoAction.ordinal()];
                    }
                }

                TrackTodoDialog dialog = new TrackTodoDialog(shell, items, action, Globals.demo);
                String msg = "Confirm ";
                msg += action;
                TrackTodoDialog.title = msg;
                dialogResult = dialog.open();
            }
        });
        if (dialogResult == IDialogConstants.OK_ID) {
            return true;
        }
        else {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    public static int showTrashDetails(Shell shell, ArrayList<TrackTodoItem> items) {
        TrackTodoDialog dialog;
        // Pluralized on anything but one: 1 gives "Item", while 0 or 4 gives "Items".
        title = "Confirm File Delete of " + items.size() + " Item";
        if (items.size() != 1) title += "s";
        dialog = new TrackTodoDialog(shell, items, "permanently delete", false);

        // Returns the raw JFace return code, unlike doTrackTodoDialog, which converts it to SWT
        // constants.
        return dialog.open();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Styling hook for the dialog's controls; currently leaves them unchanged
    private void setColor(Control c) {
    }

    /**
     * Opens Get Info on the selected tracks and their synchronized counterparts.
     */

    public void getInfo() {
        // Each selected row contributes its track plus that track's first synchronized counterpart
        // if it has one, so two synced rows give four tracks.
        ArrayList<Track> tracks = new ArrayList<Track>();
        TableItem[] ti = trackTable.getSelection();
        for (int x = 0; x < ti.length; x++) {
            TrackTodoItem t = (TrackTodoItem) ti[x].getData();
            tracks.add(t.track);

            if (t.track.getFirstSynchronizedTrack() != null)
                tracks.add(t.track.getFirstSynchronizedTrack());
        }
        GetInfoDialog getInfoDialog = new GetInfoDialog(null, tracks);
        getInfoDialog.open();
    }

    /**
     * Creates and fills the table of todo items; subclasses may override this method
     *
     * @param composite parent of the table
     */
    protected TrackTodoTable createTodoTable(GridComposite composite) {
        trackTable = new TrackTodoTable(composite);

        // Items whose canFilter() is false stay in list but get no row, so buttonPressed never
        // updates their doit.
        for (TrackTodoItem i : list) {
            if (i.canFilter())
                trackTable.add(i);
        }

        trackTable.populateData();

        // The dialog itself listens, so every selection change runs refresh().
        trackTable.addSelectionListener(this);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 500;
        gd.widthHint = 750;
        trackTable.getTable().setLayoutData(gd);
        return trackTable;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The table is created before the custom area, and refresh() later needs both.
        GridComposite composite = new GridComposite(parent, SWT.NONE, GridData.FILL_BOTH);

        ///////////////////////////////////////////////////////////////////////////
        // Create Table and Populate
        createTodoTable(composite);

        //////////////////////////////////////////////////////////////////////////////
        // BOTTOM PANEL

        createCustomArea(composite);
        getShell().setText(title);
        getShell().setMinimumSize(600, 600);
        // Clearing the title stops it from leaking into the next dialog opened without one.
        title = null;

        return composite;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
        case IDialogConstants.OK_ID:
            if (!demoDisabled) {
                int errors = 0;
                // Items with no table row are counted, and their doit is left as it was.
                for (TrackTodoItem todo : trackTable.getList()) {
                    TableItem ti = trackTable.getTableItem(todo);
                    if (ti != null)
                        todo.doit = ti.getChecked();
                    else
                        errors++;
                }
                if (errors > 0) {
                    DebugLog.println("Error with getTableItem in TrackTodoDialog:");
                    trackTable.inspectTable(300);
                }
            }
            break;
        // Both ids act only on the selected rows, setting the check to true for kCheckAll and
        // false otherwise.
        case kCheckAll:
        case kUncheckAll:
            TableItem[] ti = trackTable.getSelection();

            for (int x = 0; x < ti.length; x++)
                ti[x].setChecked(buttonId == kCheckAll);
            refresh();
            break;
        case kGetInfo:
            getInfo();
            refresh();
            break;
        }
        // Called for every id; the base class acts only on OK and Cancel, so the custom buttons
        // leave the dialog open.
        super.buttonPressed(buttonId);
    }

    //////////////////////////////////////////////////////////////////
    /**
     * Reflect the number of tracks now selected for processing
     */

    protected void refresh() {
        // The first pass over the selected rows decides the buttons: Check needs an unchecked
        // selected row, Uncheck a checked one, and Get Info any selection.
        int numChecked = 0;
        int numUnchecked = 0;
        TableItem[] ti = trackTable.getSelection();
        for (int x = 0; x < ti.length; x++) {
            if (ti[x].getChecked())
                numChecked++;
            else
                numUnchecked++;
        }

        if (checkButton != null) checkButton.setEnabled(numUnchecked > 0);
        if (uncheckButton != null) uncheckButton.setEnabled(numChecked > 0);
        if (getInfoButton != null) getInfoButton.setEnabled(ti.length > 0);

        // Stops early when called before the label exists, or after the dialog is disposed.
        if (errLabel == null || errLabel.isDisposed()) return;

        // The second pass counts checked rows over the whole list, not only the selection; if any
        // item lacks a row, the table is repopulated afterwards.
        numChecked = 0;
        boolean needPopulate = false;
        for (TrackTodoItem todo : trackTable.getList()) {
            TableItem t = trackTable.getTableItem(todo);
            if (t == null) {
                t = trackTable.getTableItem(todo);
                needPopulate = true;
            }
            else {
                if (t.getChecked()) numChecked++;
            }
        }

        if (needPopulate) trackTable.populateData();

        // E.g. 1 checked gives "1 item to <action>. Click OK to proceed.", while 0 gives "0 items
        // to <action>. " with no prompt.
        String s = numChecked + " item";
        if (numChecked != 1) s += "s";
        s += " to ";

        s += actionStr;
        s += ". ";
        if (numChecked > 0) s += "Click OK to proceed.";

        if (errLabel != null) errLabel.setText(s);
        // Reapplied on every refresh so that no path re-enables OK in demo mode.
        if (demoDisabled) getButton(IDialogConstants.OK_ID).setEnabled(false);

    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    protected Button getButton(int index) {
        switch (index) {
        case kGetInfo:
            return getInfoButton;
        default:
            return super.getButton(index);
        }

    }

    protected String errorState() {
        String err = "";
        return err;
    }

    private Button checkButton;
    private Button uncheckButton;

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Added before the super call so they sit to the left of OK and Cancel.
        checkButton = createButton(parent, kCheckAll, "Check Selected", false);
        uncheckButton = createButton(parent, kUncheckAll, "Uncheck Selected", false);
        getInfoButton = createButton(parent, kGetInfo, "Get Info...", false);

        ((GridLayout) parent.getLayout()).numColumns++;

        Label separator = new Label(parent, SWT.SEPARATOR | SWT.VERTICAL);
        GridData gd = new GridData();
        gd.heightHint = 20;
        separator.setLayoutData(gd);

        super.createButtonsForButtonBar(parent);

    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control c = super.createButtonBar(parent);
        setColor(c);
        return c;
    }

    ///////////////////////////////////////////////////////////////////////////////
    Label errLabel;

    protected Control createCustomArea(Composite parent) {

        GridComposite composite = new GridComposite(parent, SWT.NONE, GridData.FILL_HORIZONTAL);

        errLabel = new Label(composite, SWT.NONE);
        // The long placeholder gives the label a wide initial size; refresh() replaces it with the
        // summary.
        errLabel.setText("----------------------------------------------------------------------------------------------------------------------------------------------");
        errLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        setColor(errLabel);

        if (demoDisabled) {
            Label demoLabel = new Label(composite, SWT.NONE);
            demoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
            demoLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
            demoLabel.setText("This task cannot be completed in the SuperSync demo.");
        }

        // these fill horizontal so that they are as wide as the table above

        setColor(composite);
        setColor(parent);
        return composite;
    }

    public void create() {

        // After super.create() all widgets exist; the label is widened to the shell width minus
        // 20, and refresh() sets its first text and the button states.
        super.create();
        if (errLabel != null) {

            Rectangle r = errLabel.getBounds();
            r.width = getShell().getBounds().width;
            r.width -= 20;
            errLabel.setBounds(r);
            refresh();
        }
    }

    /////
    public void widgetDefaultSelected(SelectionEvent e) {
        // Both single and default selection, such as a double-click, refresh the counts.
        refresh();
    }

    public void widgetSelected(SelectionEvent e) {
        refresh();
    }

}
