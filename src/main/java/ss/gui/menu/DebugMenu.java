/*
 * Builds the application's Debug menu once through the owning AppMenu, with two check items and
 * one push item for each action from DebugActions. Selections go to the SuperSyncApp instance,
 * which can read the action back from each item's data.
 */
package ss.gui.menu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import ss.gui.SuperSyncApp;
import ss.supersync.DebugActions;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;

public class DebugMenu implements SuperSyncConstants, Version {
    Menu debugMenu;
    AppMenu appMenu;
    static DebugMenu instance = null;

    /**
     * Only one DebugMenu is expected, and the assertion checks this only when assertions are
     * enabled. instance is set after the menu is built.
     */
    DebugMenu(AppMenu menu) {
	assert(instance == null);
	this.appMenu = menu;
	createDebugMenu();
	instance = this;
    }

    void addDebugAction(DebugActions.Action action) {
	MenuItem item = new MenuItem(debugMenu, SWT.PUSH);
	// The action object is attached as item data, and a "gui" flag is added only for actions
	// marked gui, so the shared selection listener can tell them apart.
	item.setData(action);
	if (action.gui) 
	    item.setData("gui", Boolean.valueOf(true));
	item.setText(action.name);
	item.addSelectionListener(SuperSyncApp.instance);
    }

    public Menu createDebugMenu() {
	// Repeat calls return the menu already built instead of adding the items again.
	if (debugMenu != null) return debugMenu;

	boolean supersync_dev_only = DebugMenu.supersync_dev_only;
	boolean more = false;
	debugMenu = appMenu.newMenu("Debug");
	
	if (more) {
	    appMenu.newMItem(debugMenu, 17);
	    appMenu.newMItem(debugMenu, 18);
	    appMenu.newMItem(debugMenu, 19);
	}

	appMenu.newCheckMenuItem(debugMenu, 40);
	appMenu.newCheckMenuItem(debugMenu, 62);
	DebugActions actions = DebugActions.getInstance();
	for (DebugActions.Action a : actions.getList()) {
	    addDebugAction(a);
	} 
	return debugMenu;
    }
    
    
}
