/*
 * Lets the user pick a remote music library from a table of known sites, or type a host, user name
 * and password, and keeps the wizard's site and Next state in step with those fields.
 * createDialogArea builds the form and prefills it from the wizard's current site and then from
 * the last host typed. Every key release, table pick or checkbox toggle runs refresh, which
 * rebuilds a DaapSite from the fields, stores it on the wizard and re-enables or disables Next.
 * The static lastHost carries the most recent entry over to later instances of this panel.
 */
package ss.gui.configwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import ss.gui.controls.GUI;
import ss.gui.tables.DaapSiteTable;
import ss.gui.wizard.IWizardPanel;
import ss.server.DaapSite;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.WidgetShop;

public class ChooseServerPanel extends AbstractConfigurePanel implements
		SelectionListener, Listener {
	Text url;
	Text user;
	Text password;
	Button saveData;
	
	DaapSiteTable table;
	/**
	 * Shared by every instance: refresh always overwrites it, and a new dialog area refills its
	 * fields from it, so reopening the panel restores what was typed last.
	 */
	static DaapSite lastHost = null;
	

	public ChooseServerPanel(ConfigureWizard wizard, IWizardPanel previous) {
		super(wizard, previous);
	}

	protected Control createComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		 GridLayout layout = new GridLayout();
		 layout.marginHeight = 0;
		 layout.marginWidth = 0;
		 layout.verticalSpacing = 0;
		 layout.horizontalSpacing = 0;
		 composite.setLayout(layout);
		 composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite.setFont(parent.getFont());
		return composite;
	}

	 protected Control createDialogArea(Composite parent) {
		 Composite composite = new Composite(parent, SWT.NONE);
		 {
			 // Two columns: labels on the left, text fields on the right; the table and the
			 // checkbox row fit into this grid.
			 GridLayout layout = new GridLayout(2, false);	
			 composite.setLayout(layout);
			 composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 }
		 
		 table = new DaapSiteTable(composite);
		 table.addSelectionListener(this);
		 {
			 GridData tableGD = new GridData(GridData.FILL_BOTH);
			 // Spans both columns so the table sits above the label/field pairs at full width.
			 tableGD.horizontalSpan = 2;
			 tableGD.grabExcessHorizontalSpace = true;
			 tableGD.widthHint = 480;
			 tableGD.heightHint = 200;
			 table.getTable().setLayoutData(tableGD);
		 }
		 table.populateData();
		 // Highlights the wizard's current site in the table, if it is listed.
		 table.setSelected(config.site);
		 {
			 Label urlLabel = new Label(composite, SWT.WRAP);
			 urlLabel.setText("Host:");
			 urlLabel.setLayoutData(LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
			 urlLabel.setFont(FontShop.dialogFont());
		 }
		 {
			 url = new Text(composite, SWT.SINGLE | SWT.BORDER);
			 {
				 GridData urlGD = new GridData(GridData.FILL_HORIZONTAL);
				 url.setLayoutData(urlGD);
			url.setFont(FontShop.dialogFont());

			url.setFocus();
			url.addSelectionListener(this);
			// KeyUp reaches handleEvent, so refresh and the Next state are redone on each
			// keystroke, not only when focus leaves the field.
			url.addListener(SWT.KeyUp, this);
				 
			 }
		 }
		 {
			 
			 Label userLabel = new Label(composite, SWT.NONE);
			 userLabel.setText(GUI.i18n.getTranslation("User") + ": ");
			 userLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
			 userLabel.setFont(FontShop.dialogFont());
			 
			user = new Text(composite, SWT.SINGLE | SWT.BORDER);
			user.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			user.setFont(FontShop.dialogFont());
			user.addSelectionListener(this);
			user.addListener(SWT.KeyUp, this);
			 
		 }
		 {
			 
			 Label passwordLabel = new Label(composite, SWT.NONE);
			 passwordLabel.setText(GUI.i18n.getTranslation("LABEL_PASSWORD") + ": ");
			 passwordLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
			 passwordLabel.setFont(FontShop.dialogFont());
			 
			password = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
			password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			password.setFont(FontShop.dialogFont());
			password.addSelectionListener(this);
			password.addListener(SWT.KeyUp, this);
			WidgetShop.tweakTextWidget(password);
			 
		 }	 
		 {
			// Empty filler in the label column so the checkbox lines up under the text fields.
			new Label(composite, SWT.NONE);
			saveData = new Button(composite, SWT.CHECK);
			saveData.setFont(FontShop.dialogFont());
			saveData.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
			saveData.setText(GUI.i18n.getTranslation("LABEL_REMEMBER_AUTH"));
			saveData.addSelectionListener(this);
		 }	 
		 
		// Prefills from the site the wizard already holds; the box is ticked when the site asks to
		// save its password or already carries a non-empty one.
		if (config.site != null) {
			String temp =  config.site.getDecryptedPass();
			password.setText(temp);
			url.setText(config.site.hostAndPort());
			saveData.setSelection(config.site.savePassword || temp.length() > 0);
		}
		
		// Runs after the prefill above, so the last host typed in this session replaces values
		// taken from config.site.
		if (lastHost != null)
			update(lastHost);
		composite.pack();
	    return composite;
	    
	 }


	public void show() {
		// A source id of 0 is the local library, which this panel refuses.
		if (this.config.srcID == 0) 
			throw new IllegalArgumentException("src local not supported");
		wizard.setTitle("Connect to a Remote Music Library"); 
		wizard.setCurrentInfo(getString("Select the music library to connect to, or enter its IP address."));
		Composite rootPanel = wizard.getPanel();
		createDialogArea(rootPanel);
		rootPanel.setVisible(true);
		rootPanel.pack();
		rootPanel.getSize();
		// Computes the initial Next state from the freshly filled fields.
		refresh();
		
	}
	
	/**
	 * Result of the last refresh, handed back by isNextEnabled.
	 */
	boolean nextEnabled = false;
	
	
	public void refresh() {
		nextEnabled = true;
		// A blank host, or a bare port such as ":3689", leaves no host to connect to, so Next
		// stays off.
		if (url.getText().equals("") || url.getText().startsWith(":")) {
			nextEnabled = false;
		}
		DaapSite newSite = new DaapSite(url.getText());
		newSite.savePassword = saveData.getSelection();
	
		if (password.getText().length() > 0) {
			newSite.setDecryptedPassword(password.getText());
		}
		else {
			// An empty password field drops any password the new site might carry instead of
			// keeping an old one.
			newSite.clearPassword();
		}
		newSite.setUserName(user.getText());
		// The wizard's site is only replaced when the address is non-empty, so clearing the host
		// field keeps the previous site on the wizard while still disabling Next.
		if (newSite.getAddress().equals("")) {
			nextEnabled = false;
		} 
		else {
			config.site = newSite;
		}
		lastHost = newSite;
		config.setNextEnabled(nextEnabled);
	}

	@Override
	public boolean isNextEnabled() {
		return nextEnabled;
	}

	@Override
	public IWizardPanel getNextPanel() {
		// Both branches lead to a FinishPanel built on this panel.
		if (config.abreviated)
			return new FinishPanel(config, this);
		else
			return new FinishPanel(config, this);
	}

	@Override
	public void itemSelected(int index) {
		
	}

	/**
	 * Copies a site into the form, or clears every field and unticks the box when given null; it
	 * does not call refresh itself.
	 */
	private void update(DaapSite ds) {
		if (ds != null) {
			url.setText(ds.hostAndPort());
			String pass = ds.getDecryptedPass();
			password.setText(pass);
			user.setText(ds.getUserName());
			saveData.setSelection(ds.savePassword);
		}
		else {
			user.setText("");
			url.setText("");
			password.setText("");
			saveData.setSelection(false);
		}
	}
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	public void widgetSelected(SelectionEvent e) {
		// Only a table row pick copies a site into the fields; text and checkbox selections skip
		// straight to refresh.
		if (e.item instanceof TableItem) {
			DaapSite ds = table.getFirstSelected();
			config.logger.println(ds + " " + e);
			update(ds);
		}
		refresh();
	}
	@Override
	public void handleEvent(Event event) {
		refresh();
	}
		
	}
