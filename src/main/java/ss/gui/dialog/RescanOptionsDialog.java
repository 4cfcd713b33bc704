/*
 * Lets the user choose which library repair options a rescan of a source should run. Each option
 * shown gets a checkbox, initialised from the given RescanOptions and kept in buttons by the
 * option's ordinal. The help text lists the descriptions of the same options, chosen by show. Only
 * OK copies the checkbox states back into that same RescanOptions before the dialog closes, and
 * the caller then reads it through getOptions; Cancel leaves it unchanged.
 */
package ss.gui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.platform.Platform;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.rescan.RescanOptions;
import ss.sources.rescan.RescanOptions.OPT;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

public class RescanOptionsDialog extends Dialog implements SuperSyncConstants, Version  {


	public RescanOptions getOptions() {
		return options;
	}

	private static final int dialogMinWidth = 300;
	Button okButton;
	/**
	 * Sized for every OPT value, but only options passed to newCheck get an entry; the rest stay
	 * null.
	 */
	Button buttons[] = new Button[OPT.values().length];
	Text scheduleAmt;
	Combo scheduleUnits;	

	final RescanOptions options;

	final Source src;
	boolean useSchedule = isBeta;

	
	public RescanOptionsDialog(Shell parentShell, Source src, RescanOptions options) {
		super(parentShell);
		this.src = src;
		this.options = options;
	}

	/**
	 * Handle default button
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		// The checkbox states are copied into options before super handles OK, since the dialog
		// closes once super handles OK.
		case IDialogConstants.OK_ID:
			getFromDialog();
			super.buttonPressed(buttonId);
			break;
		case IDialogConstants.CANCEL_ID:
			super.buttonPressed(buttonId);
			break;
		}
	}
	/**
	 * In demo mode, clearing the Preview checkbox shows a message and checks it again, so a demo
	 * rescan keeps Preview set.
	 */
	protected void buttonPressed(Button b, OPT id) {
		switch (id) {
		case PREVIEW:
			if (SuperSync.instance.isDemo() && !b.getSelection()) {
				MessageBoxFactory.showDemoOK(getShell(),"Feature disabled in demo...", "This feature is available in the full version of SuperSync.");
				b.setSelection(true);
			}
			break;
		}
	}
	/**
	 * Options without a checkbox (ART always, and PREVIEW for a NetSource) are skipped, so they
	 * keep the value already in options.
	 */
	private void getFromDialog() {
		for (OPT c : OPT.values()) 
			if (buttons[c.ordinal()] !=null) 
				options.set(c, buttons[c.ordinal()].getSelection());
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText("Analyze and Repair Library");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		final Button b;
		// Cancel is created before OK, so it comes first in the bar; OK is the default button.
		b = createButton(parent, IDialogConstants.CANCEL_ID, GUI.i18n.getTranslation("BUTTON_CANCEL"), false);

		b.setFont(FontShop.dialogFont());
		okButton = createButton(parent, IDialogConstants.OK_ID, GUI.i18n.getTranslation("Start Rescan"), true);
		okButton.setEnabled(true);
		okButton.setFont(FontShop.dialogFont());
	}

	protected Button newCheck(Composite parent, final OPT id) {
		final Button b = new Button(parent, SWT.CHECK);
		b.setFont(FontShop.dialogFont());
		b.setText(id.getText());
		// The checkbox starts from the current option value, and the listener passes both the
		// button and its option to buttonPressed.
		b.setSelection(options.get(id));
		b.setData(id);
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonPressed(b, id);
			}
		});		
		buttons[id.ordinal()] = b;
		return b;
	}



	protected Control createDialogArea(Composite parent) {
		GridData gd;
		Composite composite = (Composite) super.createDialogArea(parent);

		Group helpGroup = new Group(composite, SWT.NONE);
		helpGroup.setLayout(new GridLayout(2, true));
		helpGroup.setText(GUI.i18n.getTranslation("About Analyze and Repair Library"));
		helpGroup.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		helpGroup.setFont(FontShop.dialogFont());
		helpGroup.setLayout(new GridLayout(2, false));
		CLabel icon = new CLabel(helpGroup, SWT.NONE);
		Image info = PaintShop.getSystemImage(SWT.ICON_INFORMATION);
		icon.setImage(info);
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		icon.setLayoutData(gd);

		CLabel helpText = new CLabel(helpGroup, SWT.NONE);
		helpText.setFont(FontShop.dialogFont());
		String msg = "A library rescan can search this library and repair inconsistances." +
				"\n\n";
				
		// Uses the same show filter as the checkboxes, so the help text lists exactly the options
		// that get a checkbox.
		for (OPT c : OPT.values()) 
			if (show(c))
				msg += "  - " + c.getDesc() + "\n";
		SuperSyncApp.instance.isDemo();
		helpText.setText(msg);
		Group optionsGroup = new Group(composite, SWT.NONE);
		optionsGroup.setLayout(new GridLayout(2, true));
		optionsGroup.setText(GUI.i18n.getTranslation("Library Repair Options"));
		optionsGroup.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		optionsGroup.setFont(FontShop.dialogFont());
		Composite checkGroupOne = new Composite(optionsGroup, SWT.NONE);
		checkGroupOne.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		checkGroupOne.setLayout(new GridLayout(1, false));

		
		// the preview option sits below the options group
		for (OPT c : OPT.values()) 
			if (show(c))
				if (c.equals(OPT.PREVIEW))
					newCheck(composite, c);
				else
					newCheck(checkGroupOne, c);
		
		// The separator holder is added to parent, not to the dialog area, so the line sits below
		// the whole dialog area.
		Composite sepHolder = new Composite(parent, SWT.NONE);

		sepHolder.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		sepHolder.setLayout(LayoutShop.createGridLayout(1,0,0));
		final Label separator = new Label(sepHolder, SWT.SEPARATOR | SWT.HORIZONTAL);

		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return composite;
	}

	private boolean show(OPT c) {
		// ART is never shown, and PREVIEW is shown only when the source is not a NetSource; every
		// other option is shown.
		if (c == OPT.ART)
			return false;
		else if (c == OPT.PREVIEW)
			return !(src instanceof NetSource); 
		else 
			return true;
	}


	protected void initializeBounds() {
		// The width is dialogMinWidth (300) dialog units converted to pixels, and the height is
		// whatever the content needs at that width.
		Point bestSize = getShell().computeSize(
				convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
		Point location = getInitialLocation(bestSize);
		getShell().setBounds(location.x, location.y, bestSize.x, bestSize.y);
	}

	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		// Each button is at least the standard dialog button width, and wider when its label needs
		// more room.
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}
}
