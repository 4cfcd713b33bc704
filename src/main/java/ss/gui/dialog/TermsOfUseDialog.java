package ss.gui.dialog;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;
import ss.util.log.DebugLog;
import ss.util.shop.PaintShop;
import ss.util.shop.ResourceShop;

/**
 * Shown at the first start of a new version: the user accepts the terms of use or the program ends.
 */
public class TermsOfUseDialog {

	static final String kTermsResource = "/resources/terms.txt";

	public static void ShowTermsOfUseDialog(Display display) {
		String terms = null;
		try {
			terms = ResourceShop.getResourceString(kTermsResource);
		} catch (IOException e) {
			DebugLog.report(e, "Unable to read " + kTermsResource);
		}
		if (terms == null)
			return;

		Shell shell = new Shell(display);
		try {
			String[] buttons = { GUI.i18n.getTranslation("Accept"), GUI.i18n.getTranslation("Decline") };
			MessageDialog d = new MessageDialog(shell, GUI.i18n.getTranslation("Terms of Use"), PaintShop.getImage("16x16.png"),
					terms, MessageDialog.INFORMATION, buttons, 0);
			if (d.open() != 0) {
				display.dispose();
				System.exit(0);
			}
		} finally {
			if (!shell.isDisposed())
				shell.dispose();
		}
	}
}
