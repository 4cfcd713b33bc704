/*
 * Asks for a user name and password, with a checkbox to remember them. Callers preset values
 * through the setters before open. createDialogArea copies them into the text fields,
 * initializeBounds focuses the first empty field, and buttonPressed copies the fields back on OK
 * or sets them to null otherwise. getPasswordForSite runs this sequence for a DaapSite and updates
 * the site only on OK.
 */
package ss.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.server.DaapSite;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * Ask for user/password for a web site.
 * 
 */

public class GetPassword extends TitleAreaDialog {
	private static final int dialogMinWidth = 320;
	private String dialogMessage;
	/**
	 * Must be non-null when the dialog opens, because createDialogArea passes them to setText and
	 * initializeBounds calls length on them. After a cancel both are null.
	 */
	private String passwordString		= "";
	private String userString			= "";
	private Text password;
	private Text user;
	private String pathOrUrl;
	private String realm;
	private Button saveData;
	private String title;
	/**
	 * Sets the checkbox's initial state; buttonPressed replaces it with the checkbox value for any
	 * button.
	 */
	boolean savePass					= true;
	boolean passwordOnly 				= false;
	
	public GetPassword(Shell parentShell, String dialogTitle, String dialogMessage, String pathOrUrl, String realm) 
	{
		super(parentShell);
		this.pathOrUrl = pathOrUrl;
		this.title = dialogTitle;
		this.passwordString = "";
		this.dialogMessage = dialogMessage;
		this.realm = realm;
	}
	
	public boolean close() {
		// Disposes the title image that createDialogArea set, then closes.
		getTitleImageLabel().getImage().dispose();

		return super.close();
	}

	
	/**
	 * Get the password entered by the user
	 */
	public String getPassword() {
		return passwordString;
	}
	
	public String getUserName() {
		return userString;
	}
	
	public void setPassword(String p) {
		passwordString = p;
	}
	
	public void setUserName(String u) {
		userString = u;
	}
	
	public boolean getSaveValue() {
		return savePass;
	}
	
	
	// store the entered values on OK, clear them otherwise
	protected void buttonPressed(int buttonId) {
		// Only OK keeps the typed values; any other button leaves both getters returning null.
		if (buttonId == IDialogConstants.OK_ID) {
			userString = user.getText();
			passwordString = password.getText();
		} else {
		    passwordString = null;
		    userString = null;
		}
		savePass = saveData.getSelection();
		
		super.buttonPressed(buttonId);
	}

	// method overriden to set shell text
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText(title);
	}
	
	/**
	 * On Mac, Cancel comes before OK; elsewhere OK comes first. OK is the default button either
	 * way.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 10;
		((GridLayout)parent.getLayout()).marginWidth = 10;
		if (Platform.isMac()) {
			createButton(parent, IDialogConstants.CANCEL_ID,
				GUI.i18n.getTranslation("BUTTON_CANCEL"), false).setFont(FontShop.dialogFont());
			createButton(parent, IDialogConstants.OK_ID,
				GUI.i18n.getTranslation("BUTTON_OK"), true).setFont(FontShop.dialogFont());		
		} else {
			createButton(parent, IDialogConstants.OK_ID,
				GUI.i18n.getTranslation("BUTTON_OK"), true).setFont(FontShop.dialogFont());
			createButton(parent, IDialogConstants.CANCEL_ID,
				GUI.i18n.getTranslation("BUTTON_CANCEL"), false).setFont(FontShop.dialogFont());
		}
	}
	
	
	// method overriden to place title in dialog and
	// location of username and password text widgets
	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite)super.createDialogArea(parent);
		Composite composite = new Composite(dlgArea, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		setTitleImage(PaintShop.getImage("baseauth.gif"));
		setMessage(dialogMessage, IMessageProvider.INFORMATION);

		// Protected by
		Label label = new Label(composite, SWT.NONE);		
	    Label realmLabel = new Label(composite, SWT.WRAP);
	    realmLabel.setText(realm);
	    realmLabel.setLayoutData(LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
	    realmLabel.setFont(FontShop.dialogFont());
	    
		// User name
		label = new Label(composite, SWT.NONE);
		label.setText(GUI.i18n.getTranslation("LABEL_USERNAME") + ": ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		label.setFont(FontShop.dialogFont());
		
		user = new Text(composite, SWT.BORDER | SWT.SINGLE);
		user.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		user.setFont(FontShop.dialogFont());
		// initializeBounds later forces focus again, so this first focus can be overridden.
		user.setFocus();
		user.setText(userString);
		
		//
		// Password
		//
		label = new Label(composite, SWT.NONE);
		label.setText(GUI.i18n.getTranslation("LABEL_PASSWORD") + ": ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		label.setFont(FontShop.dialogFont());
		
		password = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		password.setFont(FontShop.dialogFont());
		password.setText(passwordString);
		WidgetShop.tweakTextWidget(password);
		
		//
		// Blank filler
		//
		new Label(composite, SWT.NONE);
		
		//
		// Save password
		//
		saveData = new Button(composite, SWT.CHECK);
		saveData.setFont(FontShop.dialogFont());
		saveData.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		saveData.setText(GUI.i18n.getTranslation("LABEL_REMEMBER_AUTH"));
		saveData.setSelection(savePass);
			
		// Added to parent rather than composite: a blank line and a separator spanning two columns
		// under the fields.
		Composite holder = new Composite(parent, SWT.NONE);
		holder.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		holder.setLayout(LayoutShop.createGridLayout(1, 0, 0));
		new Label(holder, SWT.NONE);
		
		Label horizontalBar = new Label(holder, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		WidgetShop.initMnemonics(new Button[] {saveData});

		// Returns the inner field grid, not the title-area composite.
		return composite;
	}
	
	public boolean savePass() {
		// Reads the live checkbox, so it works only while the widget exists; getSaveValue returns
		// the stored value after the dialog closes.
		return saveData.getSelection();
	}
	
	protected void initializeBounds() {
		super.initializeBounds();
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);

		int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x; 		
		if (bestSizeWidth > bestSize.x)
			bestSize.x = bestSizeWidth;
		
		Shell shell = getShell();
		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());

		Button ok = getOKButton();
		// OK becomes the default button, and focus goes to the first empty field: an empty user
		// goes to user, user "bob" with an empty password goes to password, and when both are
		// filled it goes to OK.
		shell.setDefaultButton(ok);
		Control def = null;
		if (userString.length() == 0)
			user.forceFocus();
		else if (passwordString.length() == 0)
			password.forceFocus();
		else
			ok.forceFocus();

	}	
	
	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(61);
		data.widthHint = Math.max(widthHint, 
			button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}
	
	/**
	 * Try to get a username/password for the site.
	 * @param shell
	 * @param site
	 * @return true if a password was successfully entered
	 */
	public static boolean getPasswordForSite(Shell shell, DaapSite site) {
		// The realm is empty, so its label shows nothing. The fields are prefilled with the site's
		// user name and decrypted password.
		GetPassword passwordDialog = new GetPassword(shell, 
		    	"Password required",
		    	"Please enter a user/password for this site.",
		    	site.hostAndPort(),
		    	"");
		passwordDialog.setUserName(site.getUserName());
		passwordDialog.setPassword(site.getDecryptedPass());

		int status = passwordDialog.open();
		// Only OK writes the name, password and save flag back to the site. Any other result
		// leaves the site unchanged and returns false.
		if (status == IDialogConstants.OK_ID) {
		    site.setUserName(passwordDialog.getUserName());
		    site.setDecryptedPassword(passwordDialog.getPassword());
		    site.savePassword = passwordDialog.getSaveValue();
		    return true;
		}
		
		return false;
	}
	
}
