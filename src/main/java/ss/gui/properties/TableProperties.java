/*
 * Builds the table and appearance page: one check box per song-table column that may be hidden, a
 * radio group of font sizes and, on Mac only, a menu-icon check. applyToDialog loads column use,
 * font size and menu icons from Globals, and getFromDialog writes them back and then asks the
 * track table manager and the app to update. initComponents must run before either, since it sizes
 * and fills the button arrays.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import ss.gui.FontConstants;
import ss.gui.SuperSyncApp;
import ss.gui.tables.TrackTableManager;
import ss.platform.Platform;
import ss.supersync.Globals;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;

public class TableProperties extends PropertyPage implements FontConstants {
	/**
	 * Indexed by column number; entries for columns that cannot be disabled stay null, so every
	 * loop over it checks for null.
	 */
	private Button[] checkButtons;
	int items = 15;
	/**
	 * Indexed by FontSizeChoice ordinal, one radio per value.
	 */
	private Button[] fontSize;
	Text fontSizeText;
	FontSizeChoice orig = Globals.getInstance().fontSize;
	Button menuIcons;

	public TableProperties(Composite parent, int id) {
		super(parent, id);
	}

	@Override
	public void applyToDialog(Globals g) {
		TrackTableManager stm = g.trackTableManager;
		stm.inspect("applytoDialog");
		for (int x = 0; x < stm.itemCount(); x++) {
			if (checkButtons[x] != null) {
				checkButtons[x].setSelection(stm.inUse(x));
				checkButtons[x].setEnabled(stm.canDisable(x));
			}
		}
		FontSizeChoice c = g.fontSize;
		for (FontSizeChoice e : FontSizeChoice.values()) {
			// Selects only the radio whose choice equals the saved one and clears the rest.
			boolean set = e.equals(c);
			fontSize[e.ordinal()].setSelection(set);
		}
		if (menuIcons != null) {
			menuIcons.setSelection(g.getShowMenuIcons());
		}
	}

	@Override
	public void getFromDialog(Globals g) {
		TrackTableManager stm = g.trackTableManager;
		stm.inspect("getFromDialog start");
		for (int x = 0; x < stm.itemCount(); x++) {
			if (checkButtons[x] != null) {
				boolean b = checkButtons[x].getSelection();
				stm.setInUse(x, b);
			}
		}
		// Takes the first selected radio in ordinal order; if none is selected the font size stays
		// unchanged.
		for (FontSizeChoice e : FontSizeChoice.values()) {
			if (fontSize[e.ordinal()].getSelection()) {
				g.setFontSizeChoice(e);
				break;
			}
		}
		if (menuIcons != null) {
			g.setShowMenuIcons(menuIcons.getSelection());
		}

		// Runs after all settings are stored so the table and fonts are rebuilt from the new
		// values.
		stm.updateIfNeeded();
		SuperSyncApp.instance.updateFonts(g);
	}

	protected void initComponents() {
		Group settingsGroup  = newGroup(composite, "Show Song Table Columns", 2);
		TrackTableManager stm = Globals.getInstance().trackTableManager;
		checkButtons = new Button[stm.itemCount()];
		Composite sg = new Composite(settingsGroup, SWT.NONE);	

		sg.setLayout(new GridLayout(6, false));
		sg.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 6));
		sg.setFont(FontShop.dialogFont());
		
		for (int x = 0; x < stm.itemCount(); x++) {
			if (stm.canDisable(x)) {
				checkButtons[x] = newCheck(sg, stm.getDesc(x));
			}
		}
		Group group = new Group(composite, 128);
		group.setText("Font Size");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(LayoutDataShop.createGridData(1, 2));
		group.setFont(FontShop.dialogFont());

		fontSize = new Button[FontSizeChoice.values().length];
		for (FontSizeChoice e : FontSizeChoice.values()) {
			int x = e.ordinal();
			fontSize[x] = new Button(group, SWT.RADIO);
			fontSize[x].setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
			fontSize[x].setText(e.name());
			fontSize[x].setFont(dialogFont);
		}		
	
		// menuIcons stays null on other platforms, which is why apply, get and restore all guard
		// it.
		if (Platform.isMac()){
			menuIcons = newCheck(composite, "Show Menu Icons");
		}
		
		finishedComponents();
	}

	/**
	 * Resets columns to their defaults and turns menu icons on; the font size is left as it is.
	 */
	protected void restoreButtonPressed() {
		TrackTableManager stm = Globals.getInstance().trackTableManager;
		for (int x = 0; x < stm.itemCount(); x++) {
			if (checkButtons[x] != null) {
				checkButtons[x].setSelection(stm.getDef(x));
			}
		}
		if (menuIcons != null){
			menuIcons.setSelection(true);
		}
	}
}
