package ss.gui.configwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import ss.gui.wizard.AbstractWizardPanel;
import ss.gui.wizard.IWizardPanel;
import ss.util.log.Log;

/**
 * A panel of the ConfigureWizard; config is the wizard with the settings being made.
 */
public abstract class AbstractConfigurePanel extends AbstractWizardPanel {

	protected final ConfigureWizard config;
	protected final Log logger;
	protected Button readOnlyCheck;

	public AbstractConfigurePanel(ConfigureWizard wizard, IWizardPanel previousPanel) {
		super(wizard, previousPanel);
		config = wizard;
		logger = wizard.logger;
	}

	/** the check that makes the library read-only; selecting it calls itemSelected(1000) */
	protected void createReadOnly(Composite parent) {
		Group g = newGroup(parent, "Access");
		readOnlyCheck = newButton(g, 1000, SWT.CHECK, "Read-only (SuperSync makes no changes to this library)");
	}
}
