package ss.gui.dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

import ss.artwork.ArtworkTodoItem;
import ss.gui.SWTAsync;
import ss.gui.canvas.ImageCanvas;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.tables.ArtworkTodoTable;
import ss.sources.ArtworkScanner;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackTodoItem;

public class ArtworkTodoDialog  extends Dialog implements SelectionListener {



	
	 /**
	  * Custom button ids, kept apart from IDialogConstants.OK_ID (0) and CANCEL_ID (1) so
	  * buttonPressed can tell every button apart.
	  */
	 static final int kGetInfo = 998;

	static final int kCheckAll = 996;

	static final int kUncheckAll = 997;

	static final int kUpdateSelected = 995;

    
    Button getInfoButton;
	Button updateSelectedButton;
	final ArtworkTodoItem[] list;
	ArtworkTodoTable trackTable;
	final String actionStr;
	final boolean demoDisabled;
	ImageCanvas imageCanvas;
	/**
	 * The file last handed to imageCanvas; refresh compares against it so the same image is not
	 * loaded again.
	 */
	File curImage = null;
	/**
	 * Index into the scanner's art file list for the selected row; refresh previews the file at
	 * this position.
	 */
	int imageIndex = 0;
	ArtworkScanner scanner;
	TableItem curItem = null;
	
	public ArtworkTodoDialog(Shell parentShell,ArtworkTodoItem[] items,ArtworkScanner scanner,boolean demoDisabled) {
		super(parentShell);
		this.demoDisabled = demoDisabled;
		this.scanner = scanner;
		this.list = items;
		this.actionStr = "sync artwork";
	}
	
	
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle);
	}
	
	/**
	 * Opens a TrackTodoDialog, which blocks until closed because JFace dialogs block on open by
	 * default, and returns 256 however the dialog was closed.
	 */
	public static int doTrackTodoDialog(Shell shell,final ArrayList<TrackTodoItem> items,final String action,boolean demoDisabled) {
		TrackTodoDialog dialog = new TrackTodoDialog(shell,items,action,demoDisabled);
		dialog.open();
		return 256;
	}
	
	/**
	 * Shared between the task run by SWTAsync.block and the code in doRescanDialog that reads the
	 * result after block returns; it is set to -1 before each run so an earlier OK is not reused.
	 */
	static int dialogResult = -1;

	/**
	 * doRescanDialog writes the confirmation message here, and createDialogArea sets it back to
	 * null.
	 */
	static String title = "Testing";
	Label errLabel;
	
	private Button uncheckButton;
	private Button checkButton;
	
	
	
	/**
	 * Builds the action text: adds only gives "Add", and both counts above zero give "Add/Remove".
	 * With addCount 1 and delCount 3 the message is "Confirm Add 1 track and Remove 3 tracks".
	 * Returns true only when open returned OK.
	 */
	public static boolean doRescanDialog(Shell shell,final ArrayList<TrackTodoItem> items,int addCount,int delCount) {
		dialogResult = -1;
		SWTAsync.block(new SWTAsync("Todo Dialog") {

			public void task() {
				dialogResult = -1;
				String action ="";
				if (addCount > 0) {
					action += "Add";
				}
				if (delCount > 0) {
					if (action.length() > 0) { 
						action+= "/";
					}
					action += "Remove";
				}

				TrackTodoDialog dialog = new TrackTodoDialog(shell, items, action, Globals.demo);
				String msg = "Confirm ";
				msg += "Add " + addCount + " track";
				if (addCount != 1) {
					msg += "s";
				}
				msg += " and Remove " + delCount +  " track";
				if (delCount != 1) {
					msg += "s";
				}
				title = msg;
				dialogResult = dialog.open();
				
			}
		});
		if (dialogResult == OK) {
			return true;
		}
		return false;
	}
	
	private void setColor (Control c) {
	}
	
	
	
	/**
	 * Collects each selected row's track, plus its first synchronized track when there is one, so
	 * two selected rows that each have a partner give four tracks.
	 */
	public void getInfo() {
		ArrayList<Track> tracks = new ArrayList<Track>();
		TableItem[] ti = trackTable.getSelection();
		for (int x=0;x < ti.length;x++) {
			ArtworkTodoItem t = (ArtworkTodoItem)ti[x].getData();
			tracks.add(t.track);
			if (t.track.getFirstSynchronizedTrack() != null) {
				tracks.add(t.track.getFirstSynchronizedTrack());
			}
		}
		GetInfoDialog getInfoDialog = new GetInfoDialog(null, tracks);
		getInfoDialog.open();
	}
	
	protected ArtworkTodoTable newArtworkTodoTable(Composite composite) {
		return new ArtworkTodoTable(composite);
	}

	/**
	 * Every item is added before populateData runs. The dialog then registers as selection
	 * listener, so each click in the table calls refresh.
	 */
	protected ArtworkTodoTable createTodoTable(Composite composite) {
		trackTable = newArtworkTodoTable(composite);
		for (int x = 0;x < list.length;x++) {
			trackTable.add(list[x]);
		}
		trackTable.populateData();
		
		trackTable.addSelectionListener(this);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		gd.heightHint = 500;
		gd.widthHint = 750;
		trackTable.getTable().setLayoutData(gd);
		
		return trackTable;
		
		
	}

	/**
	 * Stacks the table above the preview and label area in a single-column grid with the standard
	 * dialog margins.
	 */
	protected Control createDialogArea(Composite parent) {

		// create composite
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(
				IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(
				IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(
				IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(
				IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);

		applyDialogFont(composite);
	    
		createTodoTable(composite);
		createCustomArea(composite);
		getShell().setText("Artwork Dialog");
		title = null;
		return composite;
	}
	

	
	/**
	 * Sets a one-column layout with no margins on the given composite; createRightSide does the
	 * same, and createMessageArea uses both.
	 */
	protected void createLeftSide(Composite composite) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(
				IDialogConstants.HORIZONTAL_SPACING );
		layout.verticalSpacing = convertVerticalDLUsToPixels(
				IDialogConstants.VERTICAL_SPACING );
		composite.setLayout( layout );
	}

	protected void createRightSide(Composite composite) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(
				IDialogConstants.HORIZONTAL_SPACING );
		layout.verticalSpacing = convertVerticalDLUsToPixels(
				IDialogConstants.VERTICAL_SPACING );
		composite.setLayout( layout );
	}

    /**
     * For OK, when demoDisabled is false, each item in the table's list takes the checked state of
     * its row as doit. In demo mode doit is left unchanged. super.buttonPressed then closes the
     * dialog for OK, while the custom ids are not handled there.
     */
    protected void buttonPressed(int buttonId) {
    	switch (buttonId) {
    	case IDialogConstants.OK_ID:
    	{
    		if (!demoDisabled) {
    			 List<ArtworkTodoItem> tiList = trackTable.getList();
    		
    			for (int x = 0;x < tiList.size();x++) {
    				ArtworkTodoItem todo = tiList.get(x);
    				todo.doit =  trackTable.getTableItem(todo).getChecked();
    			}
    			
    		}
    	}
    	break;
    	case kUpdateSelected:
    	{
    		 // Runs the scanner at once on the selected items only, then repopulates so the rows
    		 // show their new state.
    		 TableItem[] ti = trackTable.getSelection();
    		 ArrayList<ArtworkTodoItem> list = new  ArrayList<ArtworkTodoItem>();
    		 for (int x=0;x < ti.length;x++) {
    			ArtworkTodoItem todo = (ArtworkTodoItem)ti[x].getData();
    			list.add(todo);
    		}
    		scanner.doTodoList(list);
    		trackTable.populateData();
    		refresh();
    	}
    	break;
    	// Both ids change only the rows in the current selection, never unselected rows.
    	case kCheckAll:
    	case kUncheckAll:
    	{
    		TableItem[] ti = trackTable.getSelection();
    		for (int x=0;x < ti.length;x++) {
    			ti[x].setChecked((buttonId == kCheckAll));
    		}
    		refresh();
    	}
    	break;
    	case kGetInfo:
    	{
    		getInfo();
    		refresh();
    		break;
    	}
    	}
    	super.buttonPressed(buttonId);
   }
    
     public  void widgetDefaultSelected(SelectionEvent e) {
    	 refresh();
	}


	public  void widgetSelected(SelectionEvent e) {
		refresh();
	}

	/**
	 * With 3 selected rows, 2 of them checked, both Uncheck and Check stay enabled. The label
	 * instead counts checked rows over the whole list: 1 gives "1 artwork item to update.  Click
	 * OK to proceed.", and 0 gives "0 artwork items to update.  ".
	 */
	protected void refresh () {
		  int numChecked = 0;
		  int numUnchecked = 0;
     	  TableItem[] ti = trackTable.getSelection();
     	  for (int x = 0;x < ti.length;x++) {
     		  if (ti[x].getChecked()) {
     			  numChecked++;
     		  } else {
     			  numUnchecked++;
     		  }
     	  }
     	if (checkButton != null) {
     		checkButton.setEnabled(numUnchecked > 0);
     	}
     	if (uncheckButton != null) {
     		uncheckButton.setEnabled(numChecked > 0);
     	}
     	
     	if (getInfoButton != null) {
     		getInfoButton.setEnabled(ti.length > 0);
     	}

     	  if (errLabel != null && !errLabel.isDisposed()) {
     		 numChecked = 0;
     		List<ArtworkTodoItem> l =trackTable.getList();
     		for (int x = 0;x < l.size();x++) {
     			TableItem t = trackTable.getTableItem(l.get(x));
     			if (t.getChecked()) {
     				numChecked++;
     			}
     		}
     		String s  = numChecked + " artwork item";
     		if (numChecked != 1) {
     			s+= "s";
     		}
     		s += " to update.  ";
     		if (numChecked > 0) {
     			s+= "Click " + "OK" + " to proceed.";
     		}
     		errLabel.setText(s);
     	
     		// OK is disabled again on each refresh while demoDisabled is set.
     		if (demoDisabled) {
     			getButton(IDialogConstants.OK_ID).setEnabled(false);
     		}
     		// The preview shows only when exactly one row is selected and the scanner returns at
     		// least one file. In every other case, including an exception, clear stays true and
     		// the canvas is emptied.
     		boolean clear = true;
     		if (ti.length == 1) {
    			ArtworkTodoItem object = (ArtworkTodoItem)ti[0].getData();
    			try {
    				File[] files = scanner.getArtFiles(object.from);
    				if (files.length > 0) {
    					File f = files[imageIndex];
    					clear = false;
    					if (!f.equals(curImage)) {
    						imageCanvas.setImage(f);
    						curImage = f;
     					}
    				} 
    			} catch (Exception e) {
    				MessageBoxFactory.showError(getShell(), "Unexpected error getting artwork. \n" + e.getMessage());
    			}
     		} 
    		if (clear) {
    			imageCanvas.clearImage();
    			curImage = null;
     		}
     	} 
	 }
	/**
	 * Returns the stored Get Info button for kGetInfo; other ids go to Dialog's own button map,
	 * which createButton fills.
	 */
	protected Button getButton(int index) {
		switch (index) {
		case ArtworkTodoDialog.kGetInfo:
			return getInfoButton;
		default:
			return super.getButton(index);
		}
	}
	
	protected String errorState () {
		String err = "";
		return err;
	}
   /**
    * The four custom buttons are created before super adds OK and Cancel, so they sit to the left.
    * createButton grows the bar's column count for each button, and the extra column added here
    * makes room for the separator.
    */
   protected void createButtonsForButtonBar(Composite parent) {
		checkButton = createButton(parent, kCheckAll ,"Check Selected",false);
		uncheckButton = createButton(parent, kUncheckAll ,"Uncheck Selected",false);
		getInfoButton = createButton(parent,kGetInfo ,"Get Info...",false);
		updateSelectedButton = createButton(parent,kUpdateSelected ,"Update Selected...",false);
		((GridLayout)parent.getLayout()).numColumns += 1;
		Label separator = new Label(parent,SWT.SEPARATOR |  SWT.VERTICAL);
		GridData gd = new GridData();
		gd.heightHint = 20;
		separator.setLayoutData(gd);
		super.createButtonsForButtonBar(parent);
	}
    
	protected Control createButtonBar (Composite parent) {
    	Control c = super.createButtonBar(parent);
    	setColor(c);
    	return c;
    }

	
/**
 * Lays out two columns, with the 96x96 canvas beside the status label. The demo warning, when
 * present, wraps to the next grid row. The dashed placeholder text is replaced by refresh when
 * create finishes.
 */
protected Control createCustomArea(Composite parent) {
	Composite composite = new Composite(parent, SWT.NONE );
	GridLayout layout = new GridLayout();
	layout.numColumns = 2;
	imageCanvas = new ImageCanvas(composite,SWT.NONE);
	imageCanvas.setFitToSize(true);
	GridData ic;
	ic = new GridData();
	ic.widthHint = 96;
	ic.heightHint = 96;
	imageCanvas.setLayoutData(ic);
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING );
	layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
	composite.setLayout(layout);
	GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL );
	gd.grabExcessHorizontalSpace = true;
	gd.widthHint = 600;
	errLabel = new Label(composite,SWT.NONE);
	errLabel.setLayoutData(gd);
	errLabel.setText("----------------------------------------------------------------------------------------------------------------------------------------------");
	setColor(errLabel);
	
	if (demoDisabled) {
		Label demoLabel = new Label(composite, SWT.NONE);
		demoLabel.setLayoutData( new GridData(GridData.HORIZONTAL_ALIGN_FILL ));
		demoLabel.setForeground( Display.getCurrent().getSystemColor( SWT.COLOR_RED ) );
		demoLabel.setText("This task cannot be completed in the SuperSync demo.");
	}
	setColor(composite);
	setColor(parent);
	return composite;
}


/**
 * Builds a left and a right composite inside the given composite, gives each the layouts from
 * createLeftSide and createRightSide, and returns the composite it was passed.
 */
protected Control createMessageArea(Composite composite) {
	setColor( getShell() );
	Composite leftSide = new Composite( composite, 64 );
	setColor(leftSide);
	createLeftSide( leftSide );
	Composite rightSide = new Composite( composite, 64 );
    setColor(rightSide);
    createRightSide( rightSide );

	return composite;
}
	

    
    
    /**
     * Runs after super.create has built the dialog area and button bar, so refresh can use the
     * buttons. It widens the label to the shell width minus 20 pixels and sets the initial button
     * and label states.
     */
    public void create() {
    	super.create();
    	if ( errLabel != null) {
    		Rectangle r = errLabel.getBounds();
    		r.width = getShell().getBounds().width -20;
    		errLabel.setBounds(r);
    		refresh();
    	}
        
    }
    
    
	
}
