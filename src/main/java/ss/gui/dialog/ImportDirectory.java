/*
 * Modal JFace title-area dialog that asks for a path, either typed or picked through a file
 * chooser, and exposes it through getDirectoryPath after the dialog closes. JFace builds the
 * dialog area before the button bar. createDialogArea makes a two-column row with the text field
 * and a file button, plus a separator below. createButtonsForButtonBar then adds OK and Cancel in
 * platform order and keeps OK disabled until the field has text. buttonPressed saves the field's
 * text for any button, and close disposes the title image.
 */
package ss.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.controls.GUI;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/** Dialog to input a file or dir path to be "imported" **/
public class ImportDirectory extends TitleAreaDialog {

  // Minimum dialog width in dialog units
  private static final int dialogMinWidth = 320;
  /**
   * Holds the field text captured when a button was pressed; stays null if no button was pressed.
   */
  private String directoryPath ;
  private String dialogMessage ;
  private String dialogTitle ;

  Text filePath ;
  Button okButton ;

  public ImportDirectory(Shell parentShell, String dialogTitle, String dialogMessage) {
    super(parentShell);
    this.dialogTitle = dialogTitle ;
    this.dialogMessage = dialogMessage ;
  }

  /**
   * Frees the title image loaded in createDialogArea before the dialog closes.
   */
  public boolean close() {
    getTitleImageLabel().getImage().dispose();
    return super.close();
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  /**
   * Runs for Cancel as well as OK, so directoryPath holds text even after Cancel; callers tell the
   * two apart by the dialog's return code.
   */
  protected void buttonPressed(int buttonId) {
    // Remember the entered path, then let the dialog close
    directoryPath = filePath.getText() ;
    super.buttonPressed(buttonId);
  }

  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    if ( !ss.platform.Platform.isMac() )
    	shell.setImages ( ss.util.shop.PaintShop.appIcon );
    shell.setText(dialogTitle);
  }

  protected void createButtonsForButtonBar(Composite parent) {
  	// On Mac, Cancel comes before OK; elsewhere OK comes first. In both orders OK is the default
  	// button.
  	if ( ss.platform.Platform.isMac() ) {
  		Button btn = createButton(parent, IDialogConstants.CANCEL_ID,
  	      GUI.i18n.getTranslation("BUTTON_CANCEL"), false);
	  	btn.setFont(FontShop.dialogFont());

  		okButton = createButton(parent, IDialogConstants.OK_ID,
  				GUI.i18n.getTranslation("BUTTON_OK"), true);
  	} else {
  		okButton = createButton(parent, IDialogConstants.OK_ID,
  				GUI.i18n.getTranslation("BUTTON_OK"), true);
  		Button btn = createButton(parent, IDialogConstants.CANCEL_ID,
  				GUI.i18n.getTranslation("BUTTON_CANCEL"), false);
  		btn.setFont(FontShop.dialogFont());
  	}
  	
  	// filePath already exists here because the dialog area is built first. OK starts disabled
  	// until the modify listener sees text.
  	filePath.setFocus() ;
  	okButton.setEnabled(false) ;
  	okButton.setFont(FontShop.dialogFont());
  }

  protected Control createDialogArea(Composite parent) {
    // Create the main composite
    Composite parentComposite = (Composite) super.createDialogArea(parent);
    Composite composite = new Composite(parentComposite, SWT.NONE);

    // Build the grid layout
  	composite.setLayout(LayoutShop.createGridLayout(2, 5, 20));

    // Set the layout for the main composite
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // This image is the one disposed in close.
    setTitleImage(PaintShop.getImage( "import_big.gif" ));

    // Set the message
    // This will change the main message in the title
    setMessage(dialogMessage, IMessageProvider.INFORMATION);

    filePath = new Text(composite, SWT.SINGLE | SWT.BORDER);
    filePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    filePath.setFont(FontShop.dialogFont());
   
    filePath.addModifyListener(new ModifyListener(){

			@Override
      public void modifyText( ModifyEvent e )
      {
				// Any non-empty text, even only spaces, enables OK; clearing the field disables it
				// again.
				okButton.setEnabled( ! filePath.getText().equals("")) ;  
      }
    });
    WidgetShop.tweakTextWidget(filePath);

		
		Button openFromFileButton = new Button(composite, SWT.PUSH);
		openFromFileButton.setText(GUI.i18n.getTranslation("BUTTON_FILE")  );
		openFromFileButton.setFont(FontShop.dialogFont());
		openFromFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String[] fmts ;
				int target ;
					// The "*" filter and the SWT.OPEN mode are passed to FileShop; a null result
					// leaves the field unchanged, and a chosen path fires the modify listener,
					// which enables OK.
					fmts = new String [] {"*"} ;
				target =  SWT.OPEN;
				String file = ss.util.shop.FileShop.getFilePath(fmts, target) ;
				if ( file != null ) {
					filePath.setText(file) ;
				} 
				
			}
		});

    // Added to the outer parent, not to the input grid, so the separator lies below the whole
    // input row.
    Composite sepHolder = new Composite(parent, SWT.NONE);
    sepHolder.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
    sepHolder.setLayout(LayoutShop.createGridLayout(1, 0, 0));
    Label separator = new Label(sepHolder, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    return composite;
  }
  
  protected void initializeBounds(){
    super.initializeBounds();
    // The width is fixed at 320 dialog units converted to pixels, the height is computed for that
    // width, and JFace picks the position.
    Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth) , SWT.DEFAULT);
    Point location = getInitialLocation(bestSize);
    getShell().setBounds(location.x, location.y, bestSize.x, bestSize.y);
  }
  protected void setButtonLayoutData(Button button) {
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
    // Each button is at least the standard JFace button width, and wider if its label needs more
    // space.
    data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    button.setLayoutData(data);
  }

}
