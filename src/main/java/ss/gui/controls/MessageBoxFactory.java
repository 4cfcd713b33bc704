/*
 * Static helpers that show modal JFace message dialogs (errors, information, yes/no,
 * yes/no/cancel, demo and reconnect prompts) and return the index of the button the user chose.
 * Most paths end in doMessageDialogGUI, which builds a MessageDialog inside SWTAsync.block and
 * hands the choice back through the shared static field demoresult; showDemo does the same with a
 * DemoDialog. When the platform reports headless, no dialog is built: the default index is
 * returned, and the error and generic dialog paths also log. Titles, messages and button labels go
 * through GUI.i18n translation on most paths.
 */
package ss.gui.controls;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.DemoDialog;
import ss.platform.Platform;
import ss.supersync.EventManager;
import ss.util.log.DebugLog;
import ss.util.shop.BrowserShop;
import ss.util.shop.PaintShop;

/**
 * Every member is static, so callers use the class directly.
 */
public class MessageBoxFactory {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private MessageBoxFactory() {

	}

	/**
	 * Read once when the class loads, and checked by every path that would open a window.
	 */
	static boolean headless = Platform.isHeadless();

	public static void showError(Shell shell, String title, Throwable error) {
		// Reported before the headless check, so the error is logged even when no dialog can be
		// shown.
		DebugLog.report(error, title);
		if (headless)
			return;

		error.getLocalizedMessage();

		String message = error.toString();
		// replaceAll takes a regex, so "." matches any character; for example
		// "java.lang.Exception: disk full" becomes "disk full", and
		// "java.lang.IllegalStateException: x" becomes "IllegalStateException: x".
		message = message.replaceAll("java.lang.Exception: ", "");
		message = message.replaceAll("java.lang.", "");
		showError(shell, title, message);
	}

	public static void showError(Shell shell, String message) {
		if (headless)
			return;
		showError(shell, "Error", message);
	}

	public static void showError(final Shell shell, final String title, final String message) {
		doMessageDialogGUI(shell, title, message, MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL }, 0);
	}

	public static void showInfo(final Shell shell, final String title, final String message) {
		doMessageDialogGUI(shell, title, message, MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL },
				0);
	}

	public static void showExpired(Shell shell) {

		// Falls back to a new shell on the current display when none is usable, so the dialog
		// still has a parent.
		if (shell == null || shell.isDisposed())
			shell = new Shell(Display.getCurrent());

		String message = "\nThank you for your interest in trying SuperSync.\n\n";
		message += "Please visit http://www.product-downloads.example/ to get the latest downloads and product news.\n\n";
		message += "Again, thank you for your interest in helping us test SuperSync. We hope to hear from you soon!\n\n";
		message += "Would you like to visit the official product-downloads.example web site now?\n";

		// defaultYes is true, so "Yes" is the preselected button.
		if (askYesNo(shell, "This version of SuperSync has Expired!", message, true)) {
			BrowserShop.openLink("http://www.product-downloads.example/");
		}

	}

	public static boolean showGeneralYesNo(Shell shell, String title, String message) {
		String[] buttons = new String[] { "Yes", "No" };
		// Calls the overload with no icon and no image; only index 0 (Yes) gives true, and any
		// other value, including a dialog closed without a button, gives false.
		int result = MessageBoxFactory.showGeneral(shell, title, message, buttons, 0, null);
		if (result == 0) {
			return true;
		} else {
			return false;
		}

	}

	public static int showGeneral(Shell shell, int iconKey, String title, String message) {
		String[] buttons = new String[] { "OK" };
		int result = showGeneral(shell, iconKey, title, message, buttons, 0, null);
		return result;

	}

	public static void showDemoOK(Shell shell, String message) {
		showDemoOK(shell, "Feature disabled in demo...", message);
	}

	public static void showDemoOK(Shell shell, String title, String message) {
		// The order of the labels fixes the indexes the switch below tests.
		String[] buttons = new String[] { "Activate", "Purchase Info", "Continue" };
		int choice = showDemo(shell, title, message, buttons, 1);
		switch (choice) {
		case 0:
			EventManager.instance.activateLicense();
			break;
		case 1:
			ActivateDialog.licenseInfoWebPage();
			break;
		// Index 2 (Continue), and any other value, falls through with no action.
		default:
			// continue: nothing to do
		}

	}

	public static int showDemoYesNo(Shell shell, String title, String message) {
		String[] buttons = new String[] { "Yes", "No" };
		// Returns the raw index (0 Yes, 1 No); when headless this is always the default, 0.
		return MessageBoxFactory.showDemo(shell, title, message, buttons, 0);

	}

	public static int doMessageDialogGUI(Shell shell, final String title, final String dialogMessage,
			final int dialogImageType, final String[] dialogButtonLabels, final int defaultIndex) {

		if (headless) {
			DebugLog.report("Dialog Message: " + title + ": " + dialogMessage);
			return defaultIndex;
		}

		SWTAsync.block(new SWTAsync("Dialog") {
			@Override
			public void task() {
				// No window icon is set on Mac.
				Image shellImage = (!Platform.isMac()) ? PaintShop.getImage("16x16.png") : null;
				// May still be null, in which case MessageDialog opens without a parent shell.
				Shell s = checkShell(shell);
				MessageDialog d = new MessageDialog(s, GUI.i18n.getTranslation(title), shellImage,
						dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);

				// Stored in the static field because the anonymous task cannot return a value. The
				// outer method reads the field after SWTAsync.block returns.
				demoresult = d.open();

				// open() can return a negative value when the dialog closes without a button, so
				// the index is checked before the label lookup.
				if (demoresult >= 0)
					DebugLog.println("dialog: " + title + "\n" + dialogMessage + "\n" + dialogButtonLabels[demoresult]);
			}
		});

		return demoresult;
	}

	/**
	 * A disposed or null shell is replaced by the current display's active shell. The result is
	 * null when there is no current display or no active shell.
	 */
	public static Shell checkShell(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			shell = null;
			Display display = Display.getCurrent();
			if (display != null)
				shell = display.getActiveShell();
		}
		return shell;
	}

	public static boolean askYesNo(Shell shell, String title, String message, boolean defaultYes) {

		String[] buttons = new String[] { "Yes", "No" };

		int val = doMessageDialogGUI(shell, GUI.i18n.getTranslation(title), message, MessageDialog.QUESTION, buttons,
				defaultYes ? 0 : 1);

		if (val == 0) {
			return true;
		}

		return false;
	}

	public static boolean askOkCancel(Shell shell, String title, String message, boolean defaultYes) {

		// Cancel comes first, so OK is index 1 and the default index is inverted from askYesNo.
		String[] buttons = new String[] { "Cancel", "OK" };

		int val = doMessageDialogGUI(shell, GUI.i18n.getTranslation(title), message, MessageDialog.INFORMATION,
				buttons, defaultYes ? 1 : 0);

		// 0 == cancel
		// 1 == OK
		if (val == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Maps a dialog index to an SWT constant; -1 (closed without a button) counts as cancel.
	 */
	public static int SWTYesNoCancel(int result) {
		// 0 == YES
		// 1 == NO
		// 2 == CANCEL

		switch (result) {
		case -1:
		case 2:
			return SWT.CANCEL;
		case 0:
			return SWT.YES;
		case 1:
			return SWT.NO;
		}
		DebugLog.report("SWTYesNoCancel Bad case");
		return -1;
	}

	/**
	 * Inverse of SWTYesNoCancel, used to turn an SWT default into a button index; for example
	 * SWT.NO becomes 1, so "No" is preselected.
	 */
	public static int YesNoCancel(int result) {
		// 0 == YES
		// 1 == NO
		// 2 == CANCEL

		switch (result) {
		case SWT.YES:
			return 0;
		case SWT.NO:
			return 1;
		case SWT.CANCEL:
			return 2;
		}
		DebugLog.report("YesNoCancel Bad case");
		return -1;
	}

	/**
	 * result is an SWT constant both in and out: with SWT.CANCEL the default index is 2, and if
	 * the user presses "No" the dialog gives 1, which is returned as SWT.NO.
	 */
	public static int askYesNoCancel(final Shell shell, final String title, final String message, final int result) {

		String[] buttons = new String[] { "Yes", "No", "Cancel" };

		int choice = doMessageDialogGUI(shell, GUI.i18n.getTranslation(title), message, MessageDialog.QUESTION, buttons,
				YesNoCancel(result));

		return SWTYesNoCancel(choice);
	}

	public static int showGeneral(Shell shell, String title, String message, String[] rawButtons, int defButton,
			Image dialogImage) {
		// Icon kind 0 means no image.
		return showGeneral(shell, 0, title, message, rawButtons, defButton, dialogImage);
	}

	public static int showGeneral(Shell shell, int iconKind, String title, String message, String[] rawButtons,
			int defButton, Image dialogImage) {
		// Map SWT icon constants to MessageDialog image types;
		// anything outside the known range shows no image.
		if (iconKind == SWT.ICON_QUESTION)
			iconKind = MessageDialog.QUESTION;
		// The question mapping must run first: warning maps 8 to 4, and 4 is SWT.ICON_QUESTION, so
		// the reverse order would turn warnings into questions. SWT.ICON_ERROR (1) and
		// SWT.ICON_INFORMATION (2) already equal the MessageDialog values and pass through.
		if (iconKind == SWT.ICON_WARNING)
			iconKind = MessageDialog.WARNING;
		if (iconKind < 0 || iconKind > MessageDialog.WARNING) {
			iconKind = 0;
		}
		// Null text becomes empty before it is translated.
		if (message == null)
			message = "";
		if (title == null)
			title = "";

		// Labels are translated into a new array, so the caller's array is not changed.
		String[] buttons = new String[rawButtons.length];
		for (int i = 0; i < rawButtons.length; i++) {
			buttons[i] = GUI.i18n.getTranslation(rawButtons[i]);
		}

		message = GUI.i18n.getTranslation(message);

		return doMessageDialogGUI(shell, GUI.i18n.getTranslation(title), message, iconKind, buttons, defButton);
	}

	/**
	 * Holds the last button index from either dialog path; both tasks write it and both callers
	 * read it after their block returns.
	 */
	static int demoresult = 0;

	public static int showDemo(final Shell shell, final String title, final String message, final String[] rawButtons,
			final int defButton) {

		if (headless)
			return defButton;

		String[] buttons = new String[rawButtons.length];
		for (int i = 0; i < rawButtons.length; i++) {
			buttons[i] = GUI.i18n.getTranslation(rawButtons[i]);
		}

		// The banner is loaded before the task and passed to the DemoDialog.
		final Image banner = PaintShop.getImage("demo.png");

		SWTAsync.block(new SWTAsync("demo") {
			@Override
			public void task() {

				Image shellImage = (!Platform.isMac()) ? PaintShop.getImage("16x16.png") : null;

				Shell s = shell;
				// A new shell is created only when no shell was passed in.
				if (s == null && (shell == null || shell.isDisposed())) {
					s = new Shell(Display.getCurrent());
				}

				DemoDialog d = new DemoDialog(s, GUI.i18n.getTranslation(title), shellImage,
						GUI.i18n.getTranslation(message), 0, buttons, defButton, banner);

				demoresult = d.open();
			}
		});
		return demoresult;

	}

	public static boolean askReconnect(String err, String serverDesc) {
		String[] reconnectbuttons = new String[] { "Reconnect", "Close" };
		// The default is 1 (Close), so a headless run returns false without asking.
		int reconnectresult = MessageBoxFactory.showGeneral(GUI.shell, "Reconnect to server?",
				"SuperSync lost connection to the server.\n[" + err + "]\n" + serverDesc + "\nYou can try to reconnect or close the library.",
				reconnectbuttons, 1, null);
		// Only "Reconnect" (index 0) gives true; Close and a dialog closed without a button both
		// give false.
		if (reconnectresult == 0) {
			return true;
		} else if (reconnectresult == 1) {
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Prints fixed pairs of icon numbers that line up with the SWT-to-MessageDialog mapping in
	 * showGeneral, such as 8 to 4 for warnings.
	 */
	public static void main(String[] args) {
		System.err.println("INFORMATION=2,2");
		System.err.println("ERROR=1,1");
		System.err.println("QUESTION=4,3");
		System.err.println("WARNING=8,4");
	}

}
