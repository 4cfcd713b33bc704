package ss.gui.wizard;

/**
 * One page of a Wizard. show() fills the wizard's panel; the wizard asks the page
 * which buttons are enabled and where Previous, Next and Finish lead.
 */
public interface IWizardPanel {

	public void show();

	public boolean isPreviousEnabled();

	public boolean isNextEnabled();

	public boolean isFinishEnabled();

	public IWizardPanel getPreviousPanel();

	public IWizardPanel getNextPanel();

	public IWizardPanel getFinishPanel();

	public boolean isFinishSelectionOK();

	public void finish();
}
