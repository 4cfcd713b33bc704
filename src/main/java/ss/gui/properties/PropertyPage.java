package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.util.Util;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;

/**
 * A tab of the PreferencesDialog. The page builds its controls in initComponents,
 * shows settings with applyToDialog and reads them back with getFromDialog.
 */
public abstract class PropertyPage implements SuperSyncConstants {

	/** width at which help texts are wrapped */
	public static final int HELP_WRAP_CHARS = 80;

	public final int id;
	public final Composite composite;
	public PreferencesDialog dialog;
	protected SuperSyncApp gui = SuperSyncApp.instance;
	protected Font dialogFont = FontShop.dialogFont();

	protected Button apply;
	protected Button restore;

	public PropertyPage(Composite parent, int id) {
		this.id = id;
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setFont(dialogFont);
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		initComponents();
	}

	/** builds the page's controls in composite; ends with finishedComponents() */
	protected abstract void initComponents();

	/** shows the settings of g */
	public abstract void applyToDialog(Globals g);

	/** puts the page's settings into g */
	public abstract void getFromDialog(Globals g);

	/** sets the controls to the default settings */
	protected abstract void restoreButtonPressed();

	/** releases what the page holds; called when its composite goes */
	public void dispose() {
	}

	public void applyButtonPressed(Globals g) {
		getFromDialog(g);
	}

	/** the dialog was cancelled: the page shows the saved settings again */
	public void cancelButtonPressed(Globals saved) {
		if (!composite.isDisposed())
			applyToDialog(saved);
	}

	/**
	 * @return null when the page's settings are fine, else what is wrong with them
	 */
	public String canSwitchProperty() {
		return null;
	}

	/** true when the settings allow leaving the page (and pressing OK) */
	public boolean checkSwitch() {
		return Util.isNullOrEmpty(canSwitchProperty());
	}

	protected void setApplyButtonState(boolean enabled) {
		if (apply != null && !apply.isDisposed())
			apply.setEnabled(enabled);
	}

	/**
	 * Adds the Restore Defaults and Apply buttons below the page's controls; Apply
	 * is enabled once the user changes a setting.
	 */
	protected void finishedComponents() {
		Composite bar = new Composite(composite, SWT.NONE);
		bar.setLayout(new GridLayout(2, true));
		bar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END | GridData.GRAB_VERTICAL));
		((GridData) bar.getLayoutData()).horizontalSpan = columns(composite);
		restore = newButton(bar, "Restore Defaults", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreButtonPressed();
				setApplyButtonState(true);
			}
		});
		apply = newButton(bar, "Apply", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyButtonPressed(dialog.changedGlobals);
				gui.applyGlobals(dialog.changedGlobals);
				setApplyButtonState(false);
			}
		});
		setApplyButtonState(false);
		listenForChanges(composite, bar);
	}

	private void listenForChanges(Control c, Control skip) {
		if (c == skip)
			return;
		Listener changed = new Listener() {
			public void handleEvent(Event e) {
				setApplyButtonState(true);
			}
		};
		// only what the user does: typing and clicking (setting values sends no Selection)
		if (c instanceof Text)
			c.addListener(SWT.KeyDown, changed);
		else if (c instanceof Button)
			c.addListener(SWT.Selection, changed);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				listenForChanges(child, skip);
	}

	private static int columns(Composite c) {
		Layout l = c.getLayout();
		return l instanceof GridLayout ? ((GridLayout) l).numColumns : 1;
	}

	// ----------------------------------------
	// Controls
	// ----------------------------------------

	protected Group newGroup(Composite parent, String title) {
		return newGroup(parent, title, 2);
	}

	protected Group newGroup(Composite parent, String title, int cols) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(GUI.i18n.getTranslation(title));
		g.setLayout(new GridLayout(cols, false));
		g.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, columns(parent)));
		g.setFont(dialogFont);
		return g;
	}

	/** a label over the whole width of the parent */
	protected Label newLabel(Composite parent, String text) {
		Label l = new Label(parent, SWT.WRAP);
		l.setText(GUI.i18n.getTranslation(text));
		l.setFont(dialogFont);
		l.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, columns(parent)));
		return l;
	}

	protected Button newCheck(Composite parent, String text) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(dialogFont);
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return b;
	}

	protected Button newRadio(Composite parent, String text) {
		Button b = new Button(parent, SWT.RADIO);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(dialogFont);
		b.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, columns(parent)));
		return b;
	}

	protected Button newButton(Composite parent, int style, String text) {
		Button b = new Button(parent, style);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(dialogFont);
		return b;
	}

	protected Button newButton(Composite parent, String text, SelectionListener listener) {
		Button b = newButton(parent, SWT.PUSH, text);
		b.addSelectionListener(listener);
		return b;
	}

	/** a text field, after a label when one is given */
	protected Text newInput(Composite parent, String label, int style) {
		if (label != null) {
			Label l = new Label(parent, SWT.NONE);
			l.setText(GUI.i18n.getTranslation(label));
			l.setFont(dialogFont);
		}
		Text t = new Text(parent, style);
		t.setFont(dialogFont);
		t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return t;
	}

	protected Text newTextInput(Composite parent, String label) {
		return newInput(parent, label, SWT.SINGLE | SWT.BORDER);
	}

	protected Text newShortTextInput(Composite parent, String label) {
		Text t = newInput(parent, label, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 80;
		t.setLayoutData(gd);
		return t;
	}

	protected void setToolTipText(Control c, String tip) {
		c.setToolTipText(tip);
	}

	/**
	 * @return the number in the text, or def when it is no number or outside min..max
	 */
	protected int getInt(Text t, int min, int max, int def) {
		try {
			int v = Integer.parseInt(t.getText().trim());
			if (v < min || v > max)
				return def;
			return v;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
