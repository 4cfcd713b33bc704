/*
 * Starts the desktop application and turns any startup failure into a saved crash log. main
 * initializes the platform layer, runs the startup steps inherited from CommandLine, then calls
 * createApp. On Mac, createApp first loads native libraries and detects a store receipt; on every
 * platform it then requires UTF-8 file encoding. initSWT then creates the SWT Display, checks the
 * license and beta expiry, shows the terms and splash dialogs, and builds and runs SuperSyncApp.
 * When the GUI returns, initSWT disposes the display and exits the process. The static flags death
 * and guiBuilt record license failure and whether the GUI was built.
 */
package ss.supersync;

import java.awt.Desktop;
import java.io.File;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.filters.TrackFilterManager;
import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.AboutDialog;
import ss.gui.dialog.TermsOfUseDialog;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.util.BugReport;
import ss.util.NuFiles;
import ss.util.StringUtil;
import ss.util.shop.FileShop;
import ss.util.shop.FontShop;
import ss.websearch.WebSearchManager;

public class SyncLoader extends CommandLine implements SuperSyncConstants, Version
{
	/**
	 * Fixed at false, so initSWT creates a plain Display; the device-tracking branch runs only if
	 * this is set to true.
	 */
	private final boolean useSleak = false;
	/**
	 * Set only after SuperSyncApp.startUp returns, just before showGui.
	 */
	static boolean guiBuilt = false;
	public boolean winXpStyleEnabled = false;
	boolean useSplash = true;
	Display display;
	Shell invisibleShell;
	/**
	 * True when the license is invalid or its check threw; initSWT then shows the expired message
	 * and exits.
	 */
	public static boolean death = false;
	/**
	 * Set by initSWT when a beta build is past its expiry date.
	 */
	boolean expired = false;

	/**
	 * Assigned by createApp(Display); quit dereferences it, so it must not be called before that.
	 */
	private SuperSyncApp app;
	
	protected SyncLoader()
	{
	}
	
	public static void main(String[] args)
	{
		try
		{
			// Must run first, because every later step branches on Platform.isMac, isWindows or
			// isAppStore.
			Platform.initPlatform(SWT.getPlatform());
			
			SyncLoader sl = new SyncLoader();
	        sl.startupProcess(args);
	        sl.postStartup(args);
	        
	        sl.createApp();
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		
			try
			{
				BugReport br = new BugReport(th, "SuperSync Startup Problem");
	            
				// The temp file path is put into the message so the user can find the log.
				File f = File.createTempFile("supersync_crash", ".txt");
				String msg = "An error occurred starting SuperSync:\n" +
								th.getMessage() + "\n\n"+
								"There is more than one installer for different platforms.\n"+ 
								"** Please check at http://supersync.example/downloads.php for an alternate or newer version. **" +
								"\n\nAn error log was saved: "+f.getAbsolutePath();
				
				// The file gets the full bug report, while the dialog shows only the short
				// message, wrapped at 160 characters.
				String what = msg + "\n\n" + br.getReportString(false);
				FileShop.writeFile(f, what.getBytes(), true);
				System.err.println("Log file: "+f.getAbsolutePath());
				System.out.println("out:"+what);
				System.err.println("err:"+what);
				msg = StringUtil.wrap(msg, 160);
				
				// Windows shows a Swing dialog; other platforms open the log file with the
				// desktop's default handler.
				if (Platform.isWindows())
				{
					JPanel panel = new JPanel();
					JOptionPane.showMessageDialog(panel, msg);
				}
				else
				{
					Desktop d = Desktop.getDesktop();
					d.open(new File(f.getAbsolutePath()));
				}
			}
			catch(Throwable th2)
			{
				// Failures while reporting are only printed, so main returns without rethrowing.
				th2.printStackTrace();
			}
		}
    }
	
	/**
	 * Uses display, so it may only run after initSWT has created it; it ends the process.
	 */
	public void doexpired()
	{
		MessageBoxFactory.showExpired(null);		
		display.dispose();
		System.exit(0);
	}
	
	/**
	 * Deletes only the direct children and then the directory; File.delete fails on a non-empty
	 * subdirectory, so the directory itself then stays.
	 */
	private void cleanDir(File dir)
	{
		System.err.println("Cleaning directory: "+dir.getAbsolutePath());
		for(File f : NuFiles.list(dir))
		    f.delete();
		dir.delete();
		
	}
		
	@Override
	public SuperSync createApp() throws Throwable
	{
		if (Platform.isMac())
		{
			File macos = Directories.getInstance().getMacOSDir();
			if (macos != null)
			{
				System.err.println("MacOS Dir:"+macos.getAbsolutePath());
				// Every file ending in .jnilib is loaded by absolute path with System.load.
				for(File s : macos.listFiles())
				{
					if (s.getName().endsWith(".jnilib"))
					{
						System.err.println("Loading signed jnilib: "+s.getAbsolutePath());
						System.load(s.getAbsolutePath());
					}
				}
			}

			System.err.println("html dir="+Directories.instance.html.getAbsolutePath());
			
			
			// The presence of a store receipt marks the run as a Mac store build.
			File dir = Directories.instance.getMacStoreReceipt();
			if (dir != null && dir.exists())
			{
				Platform.setMacStore(true);
			}
		} 
		
		// A non-UTF-8 encoding throws here, which reaches main's catch and produces the crash log.
		String fe = System.getProperty("file.encoding");
		if (!"UTF-8".equalsIgnoreCase(fe))
		{
			throw new Exception("file.encoding must be UTF-8, not "+fe);
		}

		initSWT();
		
		SuperSync superSync = super.createApp();
		
		return superSync;
	}
	
	public void initSWT() throws Throwable
	{
		// The app name is set before any Display is created.
		Display.setAppName(getAppName());
		
		// Called outside the try, so a failure here propagates to main, whereas a failure in
		// isValid only counts as an invalid license.
		LicenseManager.getInstance();
		
		try
		{
			death = !LicenseManager.getInstance().isValid();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			death = true;
		}
	
		if (Version.isBeta)
		{
			// An empty date disables expiry; Date.parse returns epoch milliseconds, which are
			// compared with the current time.
			if (Version.BETA_EXP_DATE.length() > 0)
			{
				long expiryTime = Date.parse(Version.BETA_EXP_DATE);
				if (System.currentTimeMillis() > expiryTime)
					expired = true;
			}
		}
		
		if (useSleak)
		{
			Device.DEBUG = true;
			System.out.println("Using GUI memory monitor.");
			
			DeviceData data = new DeviceData ();
			data.tracking = true;
			display = new Display(data);
		}
		else
		{
	    	display  = new Display();
		}
		
		GUI.display = display; 

		new SuperSync();
				
		// License failure ends the process before any dialog or window is built.
		if (death)
		{				
			doexpired();	
			display.dispose();
			System.exit(0);
			return;
		}

		if (!Platform.isAppStore())
		{
			// The terms dialog shows once per new version; the flag is cleared and saved so later
			// launches skip it.
			if (Globals.getInstance().firstTimeNewVersion)
			{
				TermsOfUseDialog.ShowTermsOfUseDialog(display);
				Globals.getInstance().firstTimeNewVersion = false;
				Globals.save();
			}
			
			useSplash = true;
		}
		
		FontShop.getInstance();
		
		// A hidden shell that serves as parent for the splash dialog.
		invisibleShell = new Shell(display, 0);

		AboutDialog about = null;
		
		if (useSplash)
		{
			about = AboutDialog.create(invisibleShell);
			if (about != null)
			{
				// keep the splash up for half a second while pumping events
				long stop = 500 + System.currentTimeMillis();
				
				while (System.currentTimeMillis() < stop)
				{					
					// readAndDispatch returns false when no event is pending; the 50 ms sleep
					// keeps the loop from spinning, so an idle 500 ms takes about ten sleeps.
					if (!display.readAndDispatch())					
						try { Thread.sleep(50); } catch (InterruptedException e) { }
				}
			}
		}


		SuperSyncApp syncApp = createApp(display);
		
		// about may be null if the splash was not created.
		syncApp.startUp(about);
		
		guiBuilt = true;
			
		syncApp.showGui();
			
		// Reached once showGui returns; the display is disposed and the process exits.
		display.dispose();
					
		Runtime.getRuntime().exit(0);	
		System.exit(0);
	}

	/**
	 * An existing instance only triggers a printed stack trace, and a new app is still created.
	 * WebSearchManager is obtained before the app is built and TrackFilterManager after.
	 */
	public SuperSyncApp createApp(Display d)
	{
		if (SuperSyncApp.instance != null)
		{
			new Exception("createApp").printStackTrace();
		}
		
		WebSearchManager.getInstance();
		app = new SuperSyncApp(d);

		TrackFilterManager.getInstance();
		return (SuperSyncApp) app;
	}


	@Override
	public void quit()
	{
		app.quit();
	}
	
}
