// Stand-in for com.supersync.CocoaMenu (macOS Cocoa application menu, not served by any registry): only the Mac Cocoa path creates it; Linux never does.
package com.supersync;

import ss.gui.menu.AppMenu;

public class CocoaMenu extends AppMenu {
	public CocoaMenu() {
		super();
	}
}
