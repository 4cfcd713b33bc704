/*
 * Base class for wizard pages that gives default navigation answers and widget helpers. Previous
 * is enabled only when a previous panel was given; Next and Finish stay disabled, with no target
 * panels, until a subclass overrides them. The helpers translate keys and apply the dialog font.
 * Buttons made through newButton store their item id as widget data and register this panel as
 * their selection listener, so handleEvent can unbox that id and pass it to itemSelected, which
 * subclasses override.
 */
package ss.gui.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

import ss.gui.canvas.SLabel;
import ss.gui.controls.GUI;
import ss.supersync.SuperSync;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;

public abstract class AbstractWizardPanel implements IWizardPanel, Listener {

	protected IWizardPanel previousPanel;
	protected Wizard wizard;

	public AbstractWizardPanel(Wizard wizard, IWizardPanel previousPanel) {
		this.previousPanel = previousPanel;
		this.wizard = wizard;
	}

	public boolean isPreviousEnabled() {
		// A panel built with a null previous panel, such as a wizard's first page, keeps Previous
		// disabled.
		return previousPanel != null;
	}

	public boolean isNextEnabled() {
		return false;
	}

	public boolean isFinishEnabled() {
		return false;
	}

	public IWizardPanel getPreviousPanel() {
		return previousPanel;
	}

	public IWizardPanel getNextPanel() {
		return null;
	}

	public IWizardPanel getFinishPanel() {
		return null;
	}
	
	public boolean isFinishSelectionOK() {
		return true;
	}
	
	public void finish() {
	}
	
	public String getString(String key) {
		String translated = GUI.i18n.getTranslation(key);		
		return translated;
	}

	/**
	 * NOTE: this only works for Labels, CLabels, SLabels and Buttons
	 */
	public void setLanguageText(Widget widget, String key) {
		// Widget types other than the four checked get no text; only a debug report is made.
		if (widget instanceof Label) {			
			((Label)widget).setText(getString(key));
		} else if (widget instanceof CLabel) {
			((CLabel)widget).setText(getString(key));
		}	else if (widget instanceof SLabel) {
			((SLabel)widget).setText(getString(key));
		} else if (widget instanceof Button) {
			((Button)widget).setText(getString(key));
		} else
			DebugLog.report("programmer error");
	}

	protected Label newLabel(Composite parent, int style, String s) {
		Label l = new Label(parent, style);
		l.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		l.setText(GUI.i18n.getTranslation(s));
		l.setFont(FontShop.dialogFont());
		return l;
	}

	protected Button newButton(Composite parent, int itemId, int style, String s) {
		Button result = new Button(parent, style);
		result.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		result.setText(GUI.i18n.getTranslation(s));
		result.setFont(FontShop.dialogFont());
		// The id is stored on the button so handleEvent can read it back when a selection event
		// arrives.
		result.setData(new Integer(itemId));
		// This panel handles selection events for every button created through this helper.
		result.addListener(SWT.Selection, this);
		return result;
	}

	protected Group newGroup(Composite parent, String s) {
		Group g = new Group(parent, 128);
		g.setText(SuperSync.i18n.getTranslation(s));
		// The group uses a two-column grid layout, so the controls added to it flow into two
		// columns.
		g.setLayout(new GridLayout(2, false));
		g.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		g.setFont(FontShop.dialogFont());
		return g;
	}

	protected Button newCheck(Composite parent, int itemId, String checkString, String info) {
		// When info text is given, a wrapping label with its translation is placed in the same
		// parent just before the check box.
		if (info != null) {
			Label l = new Label(parent, SWT.WRAP);
			l.setText(SuperSync.i18n.getTranslation(info));
		}
		Button checkButton = newButton(parent, itemId, SWT.CHECK, checkString);
		return checkButton;
	}

	protected Button addRadio(Composite parent, String key, int itemId) {
		Button result = newButton(parent, itemId, SWT.RADIO, key);
		return result;
	}

	public void itemSelected(int itemId) {
	}

	public void handleEvent(Event event) {
		// Both casts assume the event came from a button created by newButton, which carries an
		// Integer id as its data.
		Button b = (Button) event.widget;
		Integer itemId = (Integer) b.getData();
		itemSelected(itemId.intValue());
	}
}
