/*
 * Builds and runs the application's main SWT window. Construction registers the instance in the
 * static gui field and initialises the platform. startUp loads the language, creates the shell
 * through initComponents and applies the saved user settings. showGui opens the shell and blocks
 * in the event loop until isClosing is set. Display, shell, i18n and gui are static, so other code
 * reaches them without a reference. Closing the shell sets isClosing, and disposing it releases
 * fonts and images through shutDown.
 */
package ss.gui.controls;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.dialog.AboutDialog;
import ss.gui.dialog.BugReportDialog;
import ss.gui.menu.AppMenu;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.i18n.Dictionary;
import ss.util.i18n.ITranslatable;
import ss.util.i18n.SyncI18n;
import ss.util.log.Log;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.xml;

/**
 * Base for an swt gui application: startup routines, the main shell,
 * the event loop, shutdown and error reporting.
 */
public class GUI implements ITranslatable 
{
	/**
	 * Default translator, english until startUp selects the configured language.
	 */
	public static Dictionary i18n = new SyncI18n(new Locale("en"));

	/**
	 * In-house logging
	 */
	public static final Log logger = Log.getLog("APP");

	/**
	 * The most recently constructed GUI; each constructor overwrites it.
	 */
	public static GUI gui;
	public static Shell shell;

	public static Display display;
	/**
	 * Set by onClose; it makes isAlive return false and ends runEventLoop the next time the
	 * display wakes.
	 */
	public static boolean isClosing = false;
	public static String userArgs; // Any main args dynamically set
	private FakeToolTip fakeToolTip;

	public static boolean timetogo = false;

	public AppMenu appMenu;
	public EventManager eventManager;
	
	public Globals getGlobals() {
		return Globals.getGlobals();
	}

	public GUI(Display display) {
		// Assigns the static display shared by isAlive, initComponents and the event loop.
		this.display = display;
		gui = this;		
		Platform.initPlatform(SWT.getPlatform());
	}
	public GUI() {
		// Display stays null here, so isAlive returns false until display is assigned elsewhere.
		this.display = null;
		gui = this;		
		Platform.initPlatform(SWT.getPlatform());
	}
	
	/**
	 * Any Throwable during startup prints its trace and ends the process with exit status -1.
	 */
	public void startUp(AboutDialog splashShell ) {
		try {
			startUp();
			// The demo countdown is shown only for demo licenses, and not on the first run of a
			// new version.
			if(LicenseManager.getInstance().isDemo() && getGlobals().firstTimeNewVersion == false && splashShell != null) {
				splashShell.setDemoSeconds();
			}
			if( splashShell != null ) {
				// wait for the splash screen to finish before closing it
				while( !splashShell.idle() ) {
					// Polls every 250 ms with no timeout, so this returns only once idle() reports
					// true.
					Thread.sleep(250);					
				}
				splashShell.getShell().dispose();
			}
		}  catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}	
	}
	
	/**
	 * The language is chosen first so the shell title is translated. The prefs file is read only
	 * after initComponents, because updateUserSettings restores bounds onto the shell and uses
	 * appMenu. A settings failure is reported and startup continues, and Globals.save runs either
	 * way.
	 */
	private void startUp() {
		Globals g = Globals.getInstance();		
		i18n = new SyncI18n( new java.util.Locale(g.getSelectedLanguage() ));
		applyGlobals();
	
		g.initDefaultAccelerators();
			
		PaintShop.initIcons(display);
		initComponents();	
		try {
			updateUserSettings(new xml(Directories.instance.getPrefsFile()), false);
			// Applies the globals again so the fonts reflect the settings just loaded.
			applyGlobals();
		} catch (Exception e) {
			report(e);
		}
		Globals.save();
	}

	public static boolean isAlive() {
		if( display != null && GUI.shell != null && !display.isDisposed() && !GUI.shell.isDisposed()  && !isClosing)
			return true;
		else
			return false;
	}

	public void abnormalShutDown()
	{}	
	
	public boolean trayIsTeasing() {
		return false;
	}

	public static void report(Throwable e, String s) {
		logger.report(e, s);
	}


	/**
	 * Prints the trace of a fresh exception so the caller's location appears alongside the logged
	 * message.
	 */
	public static void report(String s) {
		logger.error(s);
		new Exception(s).printStackTrace();
	}

	public static void report(Throwable e) {
		e.printStackTrace();
		logger.error(e);
	}

	public EventManager getEventManager() {
		return this.eventManager;
	}

	public FakeToolTip getFakeToolTip() {
		return fakeToolTip;
	}

	public AppMenu getAppMenu() {
		return appMenu;
	}
	
	public boolean isBusyLoading() {
		return false;
	}

	/**
	 * Needs shell and appMenu to exist. The shell is repacked because translated texts change
	 * widget sizes.
	 */
	public void updateI18N() {
		shell.setText(i18n.getTranslation("SHELL_TOPIC"));
		appMenu.updateI18N();
		LayoutShop.packAll(shell);
	}



	public static void println(String s) {
		logger.log(Level.INFO, s);
	}


	protected AppMenu createAppMenu() {
		return null;
	}


	/**
	 * Hook invoked when an OutOfMemoryError is reported; does nothing by default.
	 */
	public void handleOutOfMemory() { }

	protected void initComponents()
	{
 		logger.initFileHandler();
		shell = new Shell(display);
		shell.setLayout(LayoutShop.createGridLayout(1, 3, 2, 3));
		shell.setText(i18n.getTranslation("SHELL_TOPIC"));
		if( Platform.isWindows() )
			shell.setImages(PaintShop.appIcon);
		// A close that reaches the display is vetoed only when an event manager exists, the app is
		// not already quitting, and reallyQuit returns false; without an event manager the close
		// proceeds.
		display.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				// veto the close unless the event manager agrees to quit
				if( GUI.this.eventManager != null && !Globals.quitting && !GUI.this.eventManager.reallyQuit()) {
					e.doit = false;
				}
			}
		});
	
		// Shell disposal leads through onDispose to shutDown, which releases shared fonts and
		// images.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				onDispose();
			}
		});
	
		// The default onClose only sets isClosing and leaves the event's doit alone, so the shell
		// still closes.
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event) {
				GUI.this.onClose(event);
			}
		});
	
		shell.addListener(SWT.Iconify, new Listener() {
			public void handleEvent(Event event) {
				GUI.this.onIconify();
			}		
		});
		
	
		shell.addListener(SWT.Deactivate, new Listener() {
		    public void handleEvent(Event event) {
		    	GUI.this.onDeactivate();
		    }
		});
	
		shell.setMinimumSize(300, 50);
		fakeToolTip = new FakeToolTip();
		// Subclasses supply the menu; the default hook returns null.
		appMenu = createAppMenu();
	} // init
	
	

	/**
	 * The outer loop restarts dispatching after any Throwable, so one failing event does not end
	 * the application. Closing sets isClosing; the next wake breaks the inner loop, the outer
	 * check breaks too, and the display is then disposed.
	 */
	private void runEventLoop() 
	{	
		// keep dispatching until closing; unexpected errors are logged and the loop resumes
		while (true) {
			try {
				while (!shell.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
						if( isClosing )
							break;
					}
				}				
			} catch (Throwable t) {
				// Beta and dev builds go through logCritical, which can open a bug report dialog;
				// other builds only log.
				if(Version.isBeta || SuperSyncConstants.supersync_dev_only) {					
					logCritical("runEventLoop (Unforseen Exception)", t);
				}
				else
				{
					logger.log("runEventLoop (Unforseen Exception)", t);
				}
			}
			if( isClosing )
				break;
		}
		display.dispose();
	}
		
	/**
	 * Logs at once on the calling thread, then decides on the UI thread. An OutOfMemoryError goes
	 * to handleOutOfMemory. Messages containing "User Canceled" are dropped, and so are "Widget"
	 * messages outside beta. Everything else, including a null throwable, opens the bug report
	 * dialog.
	 */
	public void logCritical(String msg, final Throwable e) 
	{
		logger.log(msg, e);
		System.err.println(msg);
		if( e != null )
			e.printStackTrace();
		
		SWTAsync.run(new SWTAsync("logCritical") {
			public void task() {
				if (e instanceof OutOfMemoryError) {
					GUI.this.handleOutOfMemory();
				} else {
					if (e != null) {
						String ex = e.getMessage();
						if (ex != null) {
							if (ex.contains("User Canceled"))
								return;
							// widget errors only produce a bug report in beta builds
							if (ex.contains("Widget") && !SuperSync.isBeta)
								return;
						}
					}
					BugReportDialog.reportError(GUI.shell, e, "logCritical:" + msg, false);
				}
			}
		});
	} // logCritical

 	protected void scheduleStartupTasks()
	{}


	void onClose(Event event) {
		onClose(event, false);		
	}
	
	public void onClose(Event event, boolean forceExit) { 
		isClosing=true;		
	}
	
	/**
	 * Hides the fake tooltip whenever the shell loses activation.
	 */
	void onDeactivate() {
		fakeToolTip.hide();
	}
	
	protected void onDispose()
	{
		shutDown();		
	}
	
	void onIconify() {
	}


	public void applicationStarted() {}
	
	/**
	 * Blocks until the event loop ends. applicationStarted runs after the shell is visible but
	 * before dispatching begins.
	 */
	public void showGui()
	{
		shell.open();
		applicationStarted();
		runEventLoop();		
	}


	public String getTranslation(String tag) {
		return i18n.getTranslation(tag);
	}

	protected void disposeResources() {
		FontShop.disposeResources();
		PaintShop.disposeResources();
	}

	
	protected void shutDown()
	{
		disposeResources();		
	}

	/**
	 * Installs the given globals (if any) and refreshes the fonts.
	 */
	public void applyGlobals(Globals b) {
		// With null the current globals stay in place, but the fonts are still refreshed.
		if (b != null) {
			Globals.setGlobals(b);
		}
		FontShop.updateFonts();
	}

	public void applyGlobals() {
		applyGlobals(getGlobals());
	}

	/**
	 * Loads the user settings and restores the shell bounds, sash weights,
	 * accelerators and mnemonics from them.
	 */
	void updateUserSettings(xml settings, boolean isHotLoad)
	{
		// Bounds are stored under the key "Main". Saved sash weights are applied only when their
		// count matches the sash's current pane count: saved {30,70} fits a two-pane sash, while
		// three values are skipped. A failure on one sash is logged and the remaining sashes are
		// still processed.
		getGlobals().load(settings);
		getGlobals().restoreBounds(shell, "Main");
		if( sashList != null ) {
			for(Iterator i=sashList.keySet().iterator(); i.hasNext(); ) {
				String key = i.next().toString();
				SashForm sash = sashList.get(key);
				int[] w = getGlobals().getSashWeights(key);
				if ( w != null && w.length == sash.getWeights().length) {
					try {
						sash.setWeights(w);
					} catch ( Throwable t) {
						println("error setting weights " + w.length + " for sash " + key );
						t.printStackTrace();
					}
				}
			}			
		}

		// update the dynamic accelerators
		appMenu.updateAccelerators();
						
		// update the ampersand menu labels
		appMenu.initMnemonics();
	}

	public void applyGlobals(Globals g, boolean save)
	{
		// applyGlobals(g) has already installed g, so old is captured first. When old and g are
		// the same instance the method returns before disposing or saving.
		Globals old = getGlobals();
		applyGlobals(g);				
		if( old == g )
			return;

		// Disposal happens under old's monitor, which excludes other code that synchronizes on
		// that instance.
		synchronized (old) {
			System.out.println("Assign globals from " + old.toString() + " to " + g.toString());
			old.dispose();
			Globals.setGlobals(g);
		}
		
		if(save)
			Globals.save();
	}
	
	public static boolean useDragAndDrop()
	{
		if (Platform.isMac() ||
		        Platform.isWindows() ||
		        Platform.isLinux() ||
                Platform.isSolaris() )
            return true;
        else
            return false;		
	}
	
	public static boolean useInternalBrowser()
	{
		if( Platform.isWindows() || Platform.isLinux() || Platform.isMac() )	
			return true;
		else
			return false;
	}
	
	/**
	 * Maps names to sashes whose weights come from the settings. It is created lazily by
	 * registerSash, which is why updateUserSettings checks it for null.
	 */
	protected Hashtable<String, SashForm> sashList;
	
	/**
	 * Registers a sash under a name so its weights can be restored from the settings.
	 * @param sash
	 * @param name
	 * @return the sash's current weights
	 */
	public int[] registerSash( SashForm sash, String name )
	{
		// Weights are captured before registration and returned to the caller unchanged.
		int[] result = sash.getWeights(); 
		if( sashList == null ) {
			sashList = new Hashtable<String, SashForm>();
		}
		// A duplicate name is reported, but the new sash still replaces the old entry.
		if( sashList.get(name) != null ) { 
			report("duplicate entry in sashList");
		}
		sashList.put(name, sash);
		return result;
	}
	
	public void unregisterSash(String name)
	{
		// Needs an earlier registerSash call, because sashList is null until the first
		// registration.
		sashList.remove(name);
	}
	
	/**
	 * Name of the platform's file manager, for messages that point the user to it.
	 */
	public static String finderOrExplorer()
	{
		// Every non-Mac platform, Linux included, gets "Explorer".
		return Platform.isMac() ? "Finder" : "Explorer";	
	}

}
