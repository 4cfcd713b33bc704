/*
 * Shows a JFace dialog where the user types or pastes a 10-character activation code and sends it
 * for network activation, plus static helpers that react to the current license state. The static
 * activate method builds and opens the dialog inside an SWTAsync task. Inside the dialog, every
 * edit of the code field calls refresh to enable or disable OK, OK runs doActivateRequest under a
 * progress dialog, and Paste reads the clipboard through doImport. showLicenseMessage loops over
 * license states, shows a message or prompt for each, and may open this dialog or the license web
 * page.
 */
package ss.gui.dialog;

import java.security.GeneralSecurityException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.license.Activate;
import ss.license.LicenseManager;
import ss.license.LicenseState;
import ss.supersync.Globals;
import ss.util.StringUtil;
import ss.util.log.Log;
import ss.util.shop.BrowserShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.URLShop;
import ss.util.shop.WidgetShop;

public class ActivateDialog extends Dialog
{
	private static final int dialogMinWidth = 320;
	/**
	 * Button ID for Paste. buttonPressed handles it itself, and JFace's own buttonPressed only
	 * acts on the standard OK and Cancel IDs, so that call does nothing for it.
	 */
	private static final int kIMPORT = 99;

	static Log logger = Log.getLog("EventManager");

	private Text code;
	private Text name;

	/**
	 * Static copy of the name field's text, refreshed at the start of every button press only when
	 * a name field exists.
	 */
	public static String nameValue = "";

	// control autoupdate
	private static boolean autoUpdate = true;
	
	Button ok;
	Button cancel;
	Button importButton;
	boolean isImport = false;
	Color bgColor;
	/**
	 * One Activate per dialog. Its cid is shown in the help text and checked in refresh, and it
	 * also performs the server request and the clipboard import.
	 */
	Activate activate = new Activate();
	
	/**
	 * Builds the dialog inside an SWTAsync task handed to SWTAsync.block. After open returns, the
	 * shell is hidden if it still exists and has not been disposed.
	 */
	public static void activate(final Shell s)
	{
		SWTAsync task = new SWTAsync("activate") {
			@Override
			public void task() {
				ActivateDialog ld = new ActivateDialog(s);
				ld.open();
				Shell lds = ld.getShell();
				if (lds != null && !lds.isDisposed()) {
					lds.setVisible(false);
				}
			}			
		};
		SWTAsync.block(task);
	}

	/**
	 * Sends the code field's raw text, not the upper-cased, stripped form that refresh checks, to
	 * activate.run on a progress task. A failure is reported in a message box that includes the
	 * computer ID and the error text.
	 */
	private void doActivateRequest() 
	{
		String reg = code.getText();
		final String user = "";
		
		// 1st ping activate server
		ProgressDialog.doProgressTaskIgnoreErrors(null, new ProgressTaskThread("Activating...") {
			boolean canceled = false;
			@Override
			public void userCanceled()
			{
				// Cancelling the progress task ends the whole process through System.exit, not
				// just the request.
				super.userCanceled();
				canceled = true;
				System.exit(0);
			}

			@Override
			public void run() {
				setName("Activation request");
				boolean success = activate.run(reg, "", this);
				if (!success)
				{
					String err = activate.error;
					String msg;
					msg = "Sorry! An error occurred connecting to the activation server. \n\nPlease try later. \nIf you do not have network access, you may register manually at:\nhttp://vendor.example/gencode.php \n\nYou can also register by emailing your reg code and computer ID [" + activate.cid + "] to support@vendor.example  \n\nThe error message is: " + err;
					// Wraps the long error text at 60 columns so the message box stays narrow.
					msg = StringUtil.wrap(msg, 60);
					MessageBoxFactory.showError(null, "Activation Error", msg);
				}
			}
			
		});
		
		
	}
	
	private ActivateDialog(Shell parentShell) {
		super(parentShell);	
	}

	/**
	 * OK is enabled only when the upper-cased text, after stripNonAscii, has exactly 10
	 * characters. It is also disabled when that text equals the computer ID, which raises an error
	 * box, or, outside demo mode, when it equals the code already stored in Globals.
	 */
	private void refresh()
	{
		String text = activate.stripNonAscii(code.getText().toUpperCase());
		// Example: a 10-character entry that matches the installed licenseCode while demo is off
		// first gives en true, then the later check sets it false.
		boolean en = text.length() == 10;
		if (activate.cid.equals(text)) {
			MessageBoxFactory.showError(getShell(), "Oops", "You've entered your computer ID, not your activation code!\n\nYour activation code should be in an email message or on a card that came with your order.");
			en = false;
		}
		if (!Globals.demo && text.equals(Globals.getInstance().licenseCode)) {
			en = false;
		}
		ok.setEnabled(en);
	}

	/**
	 * Returns true only when the clipboard was imported and the dialog closed. Filling the code
	 * field with a short code, or failing, returns false, so the dialog stays open.
	 */
	private boolean doImport() 
	{
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		TextTransfer data = TextTransfer.getInstance();
		String content = (String) clipboard.getContents(data);
		// if it looks like just the code, use it here
		if (content != null)
		{
			// if it looks like it might be just the code, test it and use it.
			if (content.length() < 20)
			{
				String test = activate.stripNonAscii(content);
				// A clip under 20 characters that stripNonAscii reduces to exactly 10 is treated
				// as the bare code and put in the field, which fires refresh through the modify
				// listener.
				if (test.length() == 10)
				{
					code.setText(test);
					return false;
				}
			}
			// check for the check code
			boolean ok = activate.doImport(content);
			// Any longer text, or short text that does not reduce to 10 characters, goes to
			// activate.doImport. Success closes the dialog at once.
			if (ok) {
				close();
				return ok;
			}
		}
		// Reached for empty or non-text clipboard content and for content that doImport rejects.
		MessageBoxFactory.showError(getShell(), "Unable to import your reg code. Please select the emailed code and copy it, then try again.");
		return false;
	}


	@Override
	public boolean close() {
		// Disposes the dialog's color before the shell closes, if one was set.
		if (bgColor != null) {
			bgColor.dispose();
		}
		return super.close();
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (name != null) nameValue = name.getText();
		
		switch ( buttonId ) 
		{
			case IDialogConstants.OK_ID:
				isImport = false;
				// Activation runs before okPressed. The progress dialog handles its outcome, and
				// the dialog closes afterward either way.
				doActivateRequest();
				okPressed();
				break;
			case kIMPORT:			
				// Checks the raw field length. With exactly 10 characters present, Paste acts as a
				// plain OK that closes without contacting the server.
				if (code.getText().length() != 10) {
					isImport = doImport();
				} else {
					// assume the 'paste' is just junk and they're doing a final ok
					isImport = false;
					okPressed();
				}
				break;
			default: 
				break;
		}
		// Cancel reaches only this call, which lets JFace run its standard cancel handling.
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Network Activation of your SuperSync License");
		shell.setImages(PaintShop.getAppIconList());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		((GridLayout) parent.getLayout()).marginHeight = 10;
		((GridLayout) parent.getLayout()).marginWidth = 10;

		// Paste is created first, so the bar runs Paste, Cancel, OK, with OK as the default
		// button.
		importButton = createButton(parent, kIMPORT, GUI.i18n.getTranslation("Paste"), false);
		cancel = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		ok = createButton(parent, IDialogConstants.OK_ID, GUI.i18n.getTranslation("BUTTON_OK"), true);
		cancel.setFont(FontShop.dialogFont());
		ok.setFont(FontShop.dialogFontBold());
		importButton.setFont(FontShop.dialogFont());
		// Called here because the OK button only exists once the button bar is built, and JFace
		// builds the dialog area first.
		refresh();
	}



	protected Group newGroup(Composite parent, String title, int cols)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(GUI.i18n.getTranslation(title));
		group.setLayout(new GridLayout(cols, false));
		// Only two-column groups get layout data spanning two cells.
		if (cols == 2)
		{
			group.setLayoutData(LayoutDataShop.createGridData(SWT.NONE, cols));
		}
		group.setFont(FontShop.dialogFont());
		return group;
	}



	@Override
	protected Control createDialogArea(Composite parent) 
	{
		parent.getShell().setBackground(bgColor);
		
		int COLS = 70;
		// Content sits in a one-column composite nested in the standard dialog area.
		Composite composite = new Composite( (Composite) super.createDialogArea(parent), SWT.NONE);

		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setBackground(bgColor);

		Label realmLabel = new Label(composite, SWT.WRAP );
		String easy = "Activate your copy of SuperSync with one of the registration codes you received.\n\n";
		easy += "Use a unique registration code for each computer. SuperSync cannot communicate with another copy of SuperSync that is using the same code.";
		easy += "\n\nClicking ok will send your license code and computer ID to us and a final license file will be created.\n\n";
		LicenseManager lm = LicenseManager.getInstance();
		boolean ok = false;
		// A GeneralSecurityException from isValid is swallowed and leaves ok false, so the text
		// for an unregistered copy is shown.
		try {
			ok = lm.isValid();
		} catch (GeneralSecurityException e) {
		
		}
		if (!lm.isDemo() && ok) {
			easy = "Your license is activated. \nYou can re-register your SuperSync by entering a new code.\n";
			easy += "Only re-register your code if you have accidentally used the same code on two computers.";
		}
		// Body texts are wrapped at 70 columns before they are set on the labels.
		realmLabel.setText(StringUtil.wrap(easy, COLS));
		realmLabel.setLayoutData(LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
		realmLabel.setFont(FontShop.dialogFont());
		realmLabel.setBackground(bgColor);

		
		GridData ld = LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1);
		// One GridData with a 200-pixel width hint is shared by the code label and the code field.
		ld.widthHint = 200;
		ld.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		ld.grabExcessHorizontalSpace  = true;

		Label codeLabel = new Label(composite, SWT.NONE);
		codeLabel.setText(GUI.i18n.getTranslation("Activation Code") + ": (10 digit)");
		codeLabel.setLayoutData(ld);
		codeLabel.setFont(FontShop.dialogFontBold());
		codeLabel.setLayoutData(ld);
		codeLabel.setBackground(bgColor);
		code = new Text(composite, SWT.BORDER | SWT.SINGLE );
		code.setLayoutData(ld);
		code.setFont(FontShop.dialogFont());
		code.setToolTipText("This code should have been provided by email or on the packaging.");
		// The stored code is set before the listeners are attached, so no refresh runs while OK is
		// still null.
		code.setText(Globals.getInstance().licenseCode);

		// Both key release and modify events call refresh, so typing and programmatic setText both
		// update OK.
		code.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				refresh();
			}
		});
		
		code.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refresh();				
			}
		});
		
		WidgetShop.tweakTextWidget(code);

		if (name != null)
			WidgetShop.tweakTextWidget(name);
		String email;
		Label debug = new Label(composite, SWT.WRAP );
		email = "If you are having problems registering, please visit vendor.example and click on the Support Link.\n\n";
		email += "Your computer ID is: " + activate.cid;
		email += "\n\nNo other information will be sent to SuperSync. Your license info, including your name, will be sent back in your license file.";
		debug.setText( StringUtil.wrap(email, COLS) );
		debug.setLayoutData( LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1) );
		debug.setFont(FontShop.dialogFont());
		debug.setBackground(bgColor);	

		// The separator holder is added to the outer parent, not the content composite, and spans
		// two columns there.
		Composite sepHolder = new Composite(parent, SWT.NONE);
		sepHolder.setLayoutData(LayoutDataShop
				.createGridData(GridData.FILL_HORIZONTAL, 2));
		sepHolder.setLayout(LayoutShop.createGridLayout(1, 0, 0));

		new Label( sepHolder, SWT.NONE );
		Label separator = new Label( sepHolder, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return composite;
	}


	@Override
	protected void initializeBounds()
	{
		super.initializeBounds();
		// Height is computed for a width of dialogMinWidth dialog units. The width is then raised
		// to the shell's natural width if that is larger.
		Point bestSize = getShell().computeSize(
		        convertHorizontalDLUsToPixels(dialogMinWidth),
		        -1);

		// force it to be at least as wide as it should be to avoid it wrapping
		int bestSizeWidth = getShell().computeSize(
		        -1, -1).x;

		// Example: if 320 DLUs convert to 480 pixels and the natural width is 520, the shell gets
		// 520 wide, while its height stays the one computed at 480.
		if (bestSizeWidth > bestSize.x)
		{
			bestSize.x = bestSizeWidth;
		}

		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());
	}

	/*
	     Sets the layout data of each button to a <code>GridData</code> with appropriate widths.
	 */
	@Override
	protected void setButtonLayoutData(Button button)
	{
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		// Each button is at least the JFace standard button width, or wider if its label needs
		// more space.
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}


	private static void setDemo()
	{
	}
	
	public static LicenseState showLicenseMessage(Shell shell) 
	{
		// this function should eventually return the new license state of a given LicenseManager
		ss.license.LicenseManager lm = ss.license.LicenseManager.getInstance();
		LicenseState initialState = lm.getState();
		LicenseState state = initialState;
		boolean done = false;
		// Loops while the state is needActivate, so the upgrade prompt can repeat. Any other state
		// ends the loop, and current or none leave by break before the final return.
		while (true) {
			state = showLicenseMessage(shell, state);
			switch (state) {
				case faulty:
				case none:
				case current:
				case unknown:
				case expiredApp:
				case expiredLicense:
					done = true;
					break;
				case needActivate:
					break;
			}
			// For current and none, the loop exits and the method returns the state after one more
			// lm.getState call. Other ending states return directly.
			if (state == LicenseState.current || state == LicenseState.none) {
				break;
			}
			if (done) {
				return state;
			}
		}
		lm.getState();
		return state;
	}
		

	public static LicenseState showLicenseMessage(Shell shell, LicenseState state) 
	{
		// this function should eventually return the new license state of a given LicenseManager
		int result = -1;
		int wrapAmt = 80;

		switch (state) {
		case current:
			break;
			
			case needActivate: {
				// this is for an upgrade
				if (autoUpdate) {
					autoUpdate = false; // only do this once
					Activate task = new Activate();
					state = task.updateLicense(null);
				} else {
					String[] nabuts = {"OK", "Run in Demo Mode"};
					String natitle = "Update Your License";
					String namsg = "SuperSync needs to check your license. It may be elligible for a free upgrade to this version. (But it might not).";
					result = MessageBoxFactory.showGeneral(
							shell, 
							natitle, 
							StringUtil.wrap(namsg, wrapAmt), 
							nabuts, 
							0, 
							null);
					// Index 0 is OK, which runs updateLicense with its result ignored. Index 1 is
					// demo mode and does nothing.
					switch (result) {
						case 0:
							Activate task = new Activate();
							task.updateLicense(null);
							break;
						case 1:
							break;
					}
				}
				break;
			}


			case none: {
				String dmsg = "SuperSync is running in demo mode.\nYou can try out many of the features in SuperSync. If you like SuperSync, we hope you'll register your copy.";
				MessageBoxFactory.showDemoOK(shell, StringUtil.wrap(dmsg, wrapAmt));
				break;
			}
	
	
			// this version of the app has expired
			case expiredApp: {
				String emsg = "This version of SuperSync has expired.\n\nWe really appreciate you trying this copy of SuperSync, but its time to get a new version.\n\nPlease visit vendor.example for options or email your developer contact.";
				MessageBoxFactory.showError(shell, emsg);
				break;
			}
	
	
			// fatal error
			case faulty: {
				MessageBoxFactory.showError(shell, 
					"A problem with your license was found. \n\nPlease reload the SuperSync application. \n\nIf you continue to experience problems, please contact Support.");
				break;
				}


			case expiredLicense: {
				String[] elbuts = {"Upgrade Info", "Activate", "Continue"};
				String eltitle = "Incompatible SuperSync License";
				String elmsg = "Your SuperSync license is too old for this version of SuperSync!\n\nSuperSync provides at least 1 year of free updates. \n\nPlease select an option: \n\nClick 'Upgrade Info' to see discounted license upgrade options. \nClick Continue to run in Demo Mode. \nClick Activate to enter a new registration code.";
				result = MessageBoxFactory.showGeneral(
					shell, 
					eltitle, 
					StringUtil.wrap(elmsg, wrapAmt), 
					elbuts, 
					0, 
					null);
				// Indexes follow elbuts: 0 opens the license web page, 1 opens the activation
				// dialog, 2 continues. In each case the original state is returned.
				switch (result) {
					case 0:
						licenseInfoWebPage();
						break;
					case 1:
						activate(shell);
						break;
					case 2:
						break;
				}
				break;
			}
			case unknown: {
				MessageBoxFactory.showError(shell, 
					"A license was not found. \n\nPlease reload the SuperSync application. \n\nIf you continue to experience problems, please contact Support.");
				break;
			}
			
			default: {
				assert(false);
				break;
			}
		}
		return state;
	}

	/**
	 * Maps null to an empty string, so the length checks below skip missing features.
	 */
	static String enc(String e) { if (e == null) return ""; else return URLShop.urlEncode(e); }
	public static void licenseInfoWebPage() 
	{
		LicenseManager lm = LicenseManager.getInstance();
		String reg = enc(lm.getFeature("REG"));
		String order = enc(lm.getFeature("Order"));
		String link = "http://vendor.example/";
		
		// The page depends on the current state. none goes to the purchase page; current and
		// expiredLicense go to the license info page with the reg, order and state values as query
		// parameters; any other state keeps the base address.
		switch (lm.getState()) {
			case none:
				link = "http://vendor.example/purchase.php";
				break;
			case current:
			case expiredLicense:
				link = "http://vendor.example/licenseinfo.php?";
				if (reg.length() > 0) link += "&r=" + URLShop.urlEncode(reg);
				if (order.length() > 0) link += "&o="  + URLShop.urlEncode(order);
				link += "&s=" + lm.getState().name();
				link += "&l=20100601";
				break;
			default:
				break;
		}
		BrowserShop.openLink(link);
	}	
	

}
