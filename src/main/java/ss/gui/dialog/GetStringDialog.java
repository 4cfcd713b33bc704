package ss.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * Asks the user for a line of text.
 */
public class GetStringDialog extends TitleAreaDialog {

	private final String title;
	private final String message;
	private final String label;
	private final boolean selectAll;
	private String value;
	private Text text;

	public GetStringDialog(Shell parentShell, String title, String message, String label, String value, boolean selectAll) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.label = label;
		this.value = value == null ? "" : value;
		this.selectAll = selectAll;
	}

	/**
	 * @return the text entered, or null when the user cancelled
	 */
	public static String getString(Shell shell, String title, String message, String label, String value, boolean selectAll) {
		GetStringDialog d = new GetStringDialog(shell, title, message, label, value, selectAll);
		if (d.open() != IDialogConstants.OK_ID)
			return null;
		return d.value;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText(GUI.i18n.getTranslation(title));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite) super.createDialogArea(parent);
		setTitle(GUI.i18n.getTranslation(title));
		setMessage(message, IMessageProvider.INFORMATION);

		Composite composite = new Composite(dlgArea, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label l = new Label(composite, SWT.NONE);
		l.setText(GUI.i18n.getTranslation(label));
		l.setFont(FontShop.dialogFont());

		text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		text.setLayoutData(gd);
		text.setFont(FontShop.dialogFont());
		text.setText(value);
		if (selectAll)
			text.selectAll();
		WidgetShop.tweakTextWidget(text);
		return composite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		value = buttonId == IDialogConstants.OK_ID ? text.getText() : null;
		super.buttonPressed(buttonId);
	}
}
