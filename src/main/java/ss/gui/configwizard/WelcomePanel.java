package ss.gui.configwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import ss.gui.wizard.IWizardPanel;

/**
 * The first panel of the setup: says what the wizard will do.
 */
public class WelcomePanel extends AbstractConfigurePanel {

	public WelcomePanel(ConfigureWizard wizard, IWizardPanel previous) {
		super(wizard, previous);
	}

	public void show() {
		wizard.setTitle("Welcome to SuperSync");
		wizard.setCurrentInfo(getString("This wizard sets up your music libraries."));

		Composite rootPanel = wizard.getPanel();
		rootPanel.setLayout(new GridLayout(2, false));

		newLabel(rootPanel, SWT.WRAP, "SuperSync keeps two music libraries in step: your local library and a remote one, "
				+ "such as another computer running SuperSync, a media folder or an iPod.");
		newLabel(rootPanel, SWT.WRAP, "\nFirst choose the kind of your local library. "
				+ "You can set up the remote library later from the Library menu.");
		newLabel(rootPanel, SWT.WRAP, "\nClick Next to continue.");
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public IWizardPanel getNextPanel() {
		return new SelectLibraryKind(config, this);
	}
}
