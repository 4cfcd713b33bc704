package ss.gui.wizard;

import org.eclipse.swt.SWT;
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
import ss.util.shop.FontShop;
import ss.util.shop.LayoutShop;

/**
 * A window that steps through IWizardPanels: a title and info line on top, the current
 * panel in the middle and Previous / Next / Finish / Cancel below.
 */
public class Wizard implements Listener {

	private final Display display;
	private final Shell shell;
	private final Label titleLabel;
	private final Label infoLabel;
	private Composite panel;
	private final Button previousButton, nextButton, finishButton, cancelButton;

	private IWizardPanel currentPanel;

	public Wizard(Display display, String title, boolean modal) {
		this.display = display;
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | (modal ? SWT.APPLICATION_MODAL : SWT.NONE));
		shell.setText(GUI.i18n.getTranslation(title));
		shell.setLayout(new GridLayout(1, false));

		Composite header = new Composite(shell, SWT.NONE);
		header.setLayout(new GridLayout(1, false));
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		titleLabel = new Label(header, SWT.NONE);
		titleLabel.setFont(FontShop.dialogFontBold());
		titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoLabel = new Label(header, SWT.WRAP);
		infoLabel.setFont(FontShop.dialogFont());
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		panel = new Composite(shell, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 560;
		gd.heightHint = 360;
		panel.setLayoutData(gd);

		new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(4, true));
		buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		previousButton = newButton(buttons, "< Previous");
		nextButton = newButton(buttons, "Next >");
		finishButton = newButton(buttons, "Finish");
		cancelButton = newButton(buttons, "Cancel");

		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				onClose();
			}
		});
	}

	private Button newButton(Composite parent, String text) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(FontShop.dialogFont());
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b.addListener(SWT.Selection, this);
		return b;
	}

	/** shows the first panel and opens the window */
	public void setFirstPanel(IWizardPanel first) {
		showPanel(first);
		shell.pack();
		LayoutShop.centerShell(display, shell);
		shell.open();
	}

	protected void showPanel(IWizardPanel p) {
		if (p == null)
			return;
		currentPanel = p;
		for (Control c : panel.getChildren())
			c.dispose();
		p.show();
		panel.layout(true, true);
		updateButtons();
	}

	public void updateButtons() {
		if (currentPanel == null || shell.isDisposed())
			return;
		previousButton.setEnabled(currentPanel.isPreviousEnabled());
		nextButton.setEnabled(currentPanel.isNextEnabled());
		finishButton.setEnabled(currentPanel.isFinishEnabled());
		shell.setDefaultButton(currentPanel.isFinishEnabled() ? finishButton : nextButton);
	}

	public void handleEvent(Event e) {
		if (e.widget == previousButton) {
			showPanel(currentPanel.getPreviousPanel());
		} else if (e.widget == nextButton) {
			showPanel(currentPanel.getNextPanel());
		} else if (e.widget == finishButton) {
			if (!currentPanel.isFinishSelectionOK())
				return;
			IWizardPanel f = currentPanel.getFinishPanel();
			if (f == currentPanel)
				currentPanel.finish();
			else
				showPanel(f);
		} else if (e.widget == cancelButton) {
			shell.dispose();
		}
	}

	/** after finishing only Close is left */
	public void switchToClose() {
		if (shell.isDisposed())
			return;
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		finishButton.setEnabled(false);
		cancelButton.setText(GUI.i18n.getTranslation("Close"));
	}

	public void setNextEnabled(boolean enabled) {
		if (!nextButton.isDisposed())
			nextButton.setEnabled(enabled);
	}

	public void setTitle(String title) {
		titleLabel.setText(GUI.i18n.getTranslation(title));
	}

	public void setCurrentInfo(String info) {
		infoLabel.setText(info);
		infoLabel.getParent().layout();
	}

	/** the composite the current panel fills */
	public Composite getPanel() {
		return panel;
	}

	public Shell getWizardWindow() {
		return shell;
	}

	public Display getDisplay() {
		return display;
	}

	/** called when the window closes */
	public void onClose() {
	}
}
