package fenlato;

import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.carbon.HICommand;
import org.eclipse.swt.internal.carbon.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.menu.AppMenu;
import ss.supersync.EventManager;

public class MacMenu extends AppMenu {

    /**
     * Each ID packs four ASCII characters into one int, first character in the high byte; these
     * values must match the system's command IDs exactly or the switch below never matches.
     */
    private static final int
        kHICommandPreferences = ('p'<<24)|('r'<<16)|('e'<<8)|('f'<<0), // 'pref'
        kHICommandAbout = ('a'<<24)|('b'<<16)|('o'<<8)|('u'<<0),     // 'abou'
        kHICommandServices = ('s'<<24)|('e'<<16)|('r'<<8)|('v'<<0);  // 'serv'

	public MacMenu(Shell ma,EventManager em) {
		super(ma, em);
	}

    @Override
    public void initComponents() {
        // Hook the Mac application menu so that the "About" and "Preferences"
        // items open the application's own windows.
        hookMacMenu(Display.getDefault());

        // Continue initializing the Menu as usual.
        super.initComponents();
    }

    protected void hookMacMenu(Display display) {
        final String aboutMen = "About SuperSync";

        Object target = new Object () {
            // Native signature with three int arguments; returning noErr consumes the event, while
            // eventNotHandledErr passes it on to the next handler.
            int commandProc (int nextHandler, int theEvent, int userData) {
                int eventKind = OS.GetEventKind (theEvent);
                switch (eventKind) {
                    case OS.kEventProcessCommand:
                        HICommand command = new HICommand ();
                        OS.GetEventParameter (theEvent, OS.kEventParamDirectObject, OS.typeHICommand, null, HICommand.sizeof, null, command);
                        switch (command.commandID) {
                            case kHICommandAbout:
                                // About menu item. Open new About window.
                                EventManager.instance.showAbout();
                                // Return 0 to handle the event.
                                return OS.noErr;
                            case kHICommandPreferences:
                                // Preferences item. Open new Preference window.
                                EventManager.instance.showPreferences();
                                // Return 0 to handle the event.
                                return OS.noErr;
                        }
                        // Other commands fall through so the default handlers still process them.
                        break;
                }
                return OS.eventNotHandledErr;
            }
        };
        // The method name and argument count must match commandProc above.
        final Callback commandCallback = new Callback(target, "commandProc", 3); //$NON-NLS-1$
        long commandProc = commandCallback.getAddress();
        // A zero address means no native entry point was made; the menu is then left untouched.
        if (commandProc == 0) {
            commandCallback.dispose();
            return;
        }

        // Pass commands to our Java listener first.
        int[] mask = new int[]{OS.kEventClassCommand, OS.kEventProcessCommand};
        // The mask holds class/kind pairs, so its length halved gives the number of event types
        // (one here).
        OS.InstallEventHandler(OS.GetApplicationEventTarget(), commandProc, mask.length / 2, mask, 0, null);

        // Insert an "About" item and a separator at the top of the menu
        // that holds the Preferences item.
        final int[] outMenu = new int[1];
        short[] outIndex = new short[1];
        if (OS.GetIndMenuItemWithCommandID(0, kHICommandPreferences, 1, outMenu, outIndex) == OS.noErr) {
            if (outMenu[0] != 0) {
                final int menu = outMenu[0];
                int titleLength = aboutMen.length();
                char[] buffer = new char[titleLength];
                aboutMen.getChars(0, titleLength, buffer, 0);
                final int handle = OS.CFStringCreateWithCharacters(OS.kCFAllocatorDefault, buffer, titleLength);

                // Create the "About" menu item.
                OS.InsertMenuItemTextWithCFString(menu, handle, (short)0, 0, kHICommandAbout);
                // Created by a Create call, so it is released here once inserted.
                OS.CFRelease(handle);

                // Separator after the About item.
                OS.InsertMenuItemTextWithCFString(menu, 0, (short)1, OS.kMenuItemAttrSeparator, 0);

                // Enable 'Preferences' and disable 'Services'.
                OS.EnableMenuCommand(menu, MacMenu.kHICommandPreferences);
                OS.DisableMenuCommand(menu, MacMenu.kHICommandServices);
            }
        }

        final Callback finalCallback = commandCallback;
		// The handler stays installed for the display's lifetime, so the callback is freed only
		// when the display goes away.
		display.disposeExec(new Runnable() {
			public void run() {
				finalCallback.dispose();
			}
		});
    }
}
