/*
 * Drives application startup from the command line. startupProcess handles the first argument,
 * resolves a writable preference directory, builds the shared Directories singleton and global
 * state, and sets Mac SWT properties; postStartup, which must come after it, handles -clean and
 * sets the license and expiry flags. The preference directory search walks a chain of fallbacks
 * and logs each attempt into the static debugAppDir buffer. createApp builds the main app, and
 * waitUntilDone blocks the calling thread, running idle tasks until quit() is called, then exits.
 * The constructor registers the single instance in the static field.
 */
package ss.supersync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Date;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.license.createCheck;
import ss.platform.Platform;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.SimpleFileShop;
import ss.websearch.WebSearchManager;

public class CommandLine implements SuperSyncConstants, Version {

	/**
	 * Set once by startupProcess; postStartup asserts it, so the two must run in that order.
	 */
	boolean didStartup = false;
	/**
	 * True when the license check reports invalid or throws; postStartup sets it only on platforms
	 * other than Linux.
	 */
	public boolean death = false;
	/**
	 * Taken from the license manager when the license is invalid, or forced true by the beta
	 * cutoff check.
	 */
	boolean expired = false;

	/**
	 * Makes quit() act only once, and ends the waitUntilDone loop.
	 */
	boolean quit = false;
	
	/**
	 * Collects every debug() message, separated by newlines, while it is under 10240 chars; if no
	 * preference directory is found it is written to a report file.
	 */
	public static String debugAppDir = "";
	
	/**
	 * When non-null, debug() appends each message to this file; nothing in this class assigns it.
	 */
	File debugOut = null;

	public static CommandLine instance;

  private int daysRemain = 0;
	
	public CommandLine() {
		// With assertions enabled, a second construction fails here.
		assert (instance == null);
		instance = this;
		quit = false;
	}

	/**
	 * Builds a relative jar name from the platform: Mac gets the mac suffix and every other
	 * platform the win suffix. It resolves against the working directory and is not checked for
	 * existence.
	 */
	public File getSelfJar() {
		File f = null;
		String fname = "supersync_";
		fname += "reg";
		fname += "_" + (Platform.isMac() ? "mac" : "win") + ".jar";
		f = new File(fname);
		return f;
	}

	public void verifyJar(File f) {

	}

	public void upgradeJar() throws IOException {
		File cur = getSelfJar();
		File tmp = new File("C:\\test.jar");
		verifyJar(tmp);
		upgradeJar(cur, tmp);
	}

	/**
	 * Both files must exist. The old jar is deleted first and the new one is copied into its path;
	 * if the delete fails nothing is copied and an IOException is raised.
	 */
	public void upgradeJar(File oldJar, File newJar) throws IOException {
		if (!oldJar.exists()) {
			throw new IOException("Original jar file not found");
		} else if (!newJar.exists()) {
			throw new IOException("Replacement jar file not found");
		}
		verifyJar(newJar);
		boolean d = oldJar.delete();
		if (!d) {
			throw new IOException("Unable to replace jar");
		}
		SimpleFileShop.copy(newJar, oldJar);
	}

	/**
	 * The -clean argument wipes the data folders through Directories and returns at once, so later
	 * arguments and the license checks are skipped.
	 */
	public void postStartup(String[] args) {
		assert (didStartup);
		boolean rescan = false;

		if (args != null) {
			for (int x = 0; x < args.length; x++) {
				if ("-clean".equals(args[x])) {
					Directories.instance.clean();
					return;
				} else if ("-rescan".equals(args[x])) {
					rescan = true;
				}
			}
		}

		// On Linux the license is not checked, so death stays false.
		if (!Platform.isLinux()) {
			LicenseManager lm = LicenseManager.getInstance();
			try {
				// Any failure during the check, including errors, counts as an invalid license.
				death = !LicenseManager.getInstance().isValid();
				if (death) {
					expired = lm.isAppExpired();
				} else {
					expired = false;
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
				death = true;
			}
		}

		// For beta builds, passing the cutoff parsed by Date.parse marks the app expired whatever
		// the license says.
		if (isBeta && "6/1/2015".length() > 0) {
			long cutoff = Date.parse("6/1/2015");
			if (System.currentTimeMillis() > cutoff) {
				expired = true;
			}
		}

	}

	/**
	 * Null messages are dropped. Each message goes to stderr and to debugAppDir while that buffer
	 * is under 10240 chars; a message that crosses the limit is still appended whole. A failing
	 * write to debugOut is only printed.
	 */
	protected void debug(Object t) {
		if (t == null) {
			return;
		}
		System.err.println(t);
		if (debugAppDir.length() < 10240) {
			if (debugAppDir.length() > 0) {
				debugAppDir += "\n";
			}
			debugAppDir += t;
		}
		if (Platform.isMac()) {
		}
		if (debugOut != null) {
			try {
				FileOutputStream out = new FileOutputStream(debugOut, true);
				out.write(t.toString().getBytes());
				out.write('\n');
				out.close();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/**
	 * Runs /bin/mv as a child process and reads its merged output until end of stream. Failures
	 * are printed and not passed to the caller.
	 */
	private void mv(File src, File dst) {
		ProcessBuilder pb = null;
		Process p = null;

		try {
			pb = new ProcessBuilder("/bin/mv", src.getAbsolutePath(),
					dst.getAbsolutePath());
			pb.redirectErrorStream(true);
			p = pb.start();
			BufferedReader stdout = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			while ((line = stdout.readLine()) != null) {

			}
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the existing or newly created child folder inside path. It returns null when path is
	 * null, when the base is missing even in canonical form, when creation fails, or when anything
	 * throws. The debug label names the source of the path in the log.
	 */
	private File createSuperSyncDir(String path, String debug) {
		try {
			if (path == null) {
				debug("home test " + debug + " for " + path + " is null");
				return null;
			}
			File dir = new File(path);
			debug("home test " + debug + " for " + path + " exists="
					+ dir.exists() + " name=" + NuUtils.toCharDebug(path));

			// A path that is missing as given is retried in canonical form.
			if (!dir.exists())
				dir = dir.getCanonicalFile();

			if (!dir.exists())
				return null;

			File superSyncDir = new File(dir, "SuperSync");
			if (superSyncDir.exists())
				return superSyncDir;

			boolean ok = superSyncDir.mkdirs();
			debug("Creating preference directory: "
					+ superSyncDir.getAbsolutePath() + " ok=" + ok);
			if (!ok || !superSyncDir.exists())
				return null;

			debug(superSyncDir.getAbsolutePath());
			return superSyncDir;
		} catch (Throwable th) {
			th.printStackTrace();
			debug("error with directory: " + path + ", " + th);
			return null;
		}
	}

	/**
	 * Returns the first location that works. On Mac that is the container folder. Elsewhere the
	 * order is home/Application Data, then %APPDATA% through cmd, then the APPDATA environment
	 * variable, then home itself. If all fail, the debug log is written to a file, the OS is asked
	 * to open it, and the process exits with -1.
	 */
	protected File getAppDataDirectory() throws Exception {

		String homePath = System.getProperty("user.home");

		if (homePath == null || homePath.length() == 0)
			debug("homePath is null");

		File appDataDir = null;
		File hp = new File(homePath);

		if (hp != null && !hp.exists()) {
			debug("Bad path for home dir: " + hp.getAbsolutePath());
		}

		debug("user.home:" + homePath);

		String homeDirName = null;

		File homeDir = null;
		if (Platform.isMac()) {
			debug("user.home=" + hp);

			File lib = new File(hp, "Library");
			File old = new File(lib, "SuperSync");

			File hd2 = new File(hp,
					"Library/Containers/com.supersync.supersync/Data/" + 
					"Library/Application Support/SuperSync/");

			homeDir = hd2;
			// mkdirs returns false when the folder already exists, so existence is checked on its
			// own.
			boolean ok = homeDir.mkdirs();
			debug("new home dir:" + hd2 + " created=" + ok + " exist=" + homeDir.exists());

			if (homeDir.exists()) {

				try {
					homeDir = homeDir.getCanonicalFile();
					hd2 = hd2.getCanonicalFile();

					debug("Old Dir:" + old.getAbsolutePath() + " exists="
							+ old.exists());

					// Moves each legacy entry whose name is not already in the new folder; entries
					// with clashing names stay behind. The legacy folder is deleted only if it
					// ends up empty.
					if (old.exists()) {
						File[] oldFiles = old.listFiles();
						for (File src : oldFiles) {
							File dst = new File(homeDir, src.getName());
							if (!dst.exists()) {
								debug("Move:" + src + " -> " + dst);
								mv(src, dst);
							}
						}

						oldFiles = old.listFiles();

						debug("Done:" + oldFiles.length);
						if (oldFiles.length == 0) {
							old.delete();
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
					// On any failure while canonicalizing or migrating, falls back to hd2 in
					// whatever form it had reached.
					homeDir = hd2;
				}

				debug("hd2:" + hd2.getAbsolutePath() + " exists="
						+ hd2.exists());
				debug("homeDir:" + homeDir.getAbsolutePath() + " exists="
						+ homeDir.exists());

				debug("Legacy:" + old.getAbsolutePath());

				if (homeDir.exists()) {
					return homeDir;
				}

				if (!old.exists()) {

				}

				// Reached only if the container folder vanished after the earlier check. The
				// result is then the legacy Library path, returned whether or not it exists.
				homeDir.mkdirs();

				homeDirName = "Library" + Globals.PATH_SEPARATOR + "SuperSync";
				homeDir = new File(homePath + Globals.PATH_SEPARATOR
						+ homeDirName);
			} else {
				// When the container folder could not be created, the legacy folder is returned
				// unchecked.
				homeDir = old;
			}

			return homeDir;
		}

		if (hp.exists()) {
			try {
				appDataDir = this.createSuperSyncDir(new File(hp,
						"Application Data").getCanonicalPath(),
						"Application Data");
				if (appDataDir != null)
					return appDataDir;
			} catch (Throwable th) {
				debug("Error " + th);
			}
		} else {
			debug("user.home application data not found! "
					+ hp.getAbsolutePath());
		}

		try {
			String appData = null;

			// Asks cmd to expand %APPDATA% and strips the quotes; trim removes the trailing
			// newline before the path is tried.
			appData = PlatformUtils
					.execCommand(new String[] { "cmd", "/C echo %APPDATA%" });

			appData = NuUtils.searchAndReplace(appData, "\"", "");

			appDataDir = createSuperSyncDir(appData.trim(), "%APPDATA%");
			if (appDataDir != null)
				return appDataDir;

		} catch (Throwable th) {
			debug("error with platform cmd: " + th);
			th.printStackTrace();
		}

		String appData = System.getenv("APPDATA");

		appDataDir = createSuperSyncDir(appData.trim(), "getenv APPDATA");
		if (appDataDir != null)
			return appDataDir;

		debug("Running out of options!");

		appDataDir = createSuperSyncDir(System.getProperty("user.home"),
				"user.home");
		if (appDataDir != null)
			return appDataDir;

		// Writes the collected log, prefixed with a help message, to a file in the working
		// directory, then asks the OS to open it.
		if (debugAppDir != null) {
			File f = new File("win_startup_debug.txt");
			debug("writing error log to " + f.getAbsolutePath());

			debugAppDir = "Please send this error report to help@mail.example... "
					+ "we were unable to find your user directory...\n\n" + debugAppDir;

			FileShop.writeFile(f, debugAppDir.getBytes(), true);

			String[] cmd = { Platform.isWindows() ? 
					"rundll32 url.dll,FileProtocolHandler" : "/usr/bin/open", 
					f.getAbsolutePath() };

			try {
				PlatformUtils.performRuntimeExec(cmd);
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}

		if (appDataDir == null) {
			System.err.println("Unable to open preference directory location.");
			System.exit(-1);
		}

		return appDataDir;
	}

	/**
	 * Uses the result of getAppDataDirectory when it is an existing directory, and logs its
	 * errors. Otherwise it builds home/Library/<app folder> on Mac, or home/<APPDATA or
	 * Application Data>/<app folder> elsewhere. It creates that folder only if the medium is
	 * writable and returns it even if creation failed.
	 */
	protected File createWorkingDir() throws Exception {
		String homePath = null;
		try {
			File f = getAppDataDirectory();
			if (f != null && f.exists() && f.isDirectory()) { // it might not be
																// /Library, but
																// it could be
																// another user
																// defined
																// location.
				return f;
			}
		} catch (Throwable th) {
			debug("Error with getAppDirectory:" + th);
			th.printStackTrace();
		}
		if (Platform.isMac()) {
			homePath = System.getProperty("user.home");
		} else {
			homePath = System.getProperty("user.home");
		}
		File hp = new File(homePath);
		if (!hp.exists()) {
			System.err.println("Bad path for home dir: " + hp.getAbsolutePath());
		}
		String appData = System.getenv("APPDATA");
		if (appData == null || appData.length() == 0) {
			appData = "Application Data";
		}
		String homeDirName = Platform.isMac() ? "Library"
				+ Globals.PATH_SEPARATOR + "SuperSync" : appData
				+ Globals.PATH_SEPARATOR + "SuperSync";
		File homeDir = new File(homePath + Globals.PATH_SEPARATOR + homeDirName);
		if (homeDir.exists()) {
			return homeDir;
		}
		if (!homeDir.exists() && FileShop.isMediumWriteable(homeDir)) {
			System.out.println("Creating preference directory: ");
			System.out.println(homeDir.getAbsoluteFile());
			homeDir.mkdirs();
		}
		return homeDir;
	}

	/**
	 * An argument counts only if it names an existing directory.
	 */
	private boolean isValidArgument(String arg) {
		File f = new File(arg);
		if (f.exists() && f.isDirectory()) {
			return true;
		}
		return false;
	}

	protected void setFilePaths() throws Exception {
		// The app folder is the parent of the canonical ./html, so startup depends on the working
		// directory; Directories.initOnce may run only once.
		File etc = createWorkingDir();
		File html = new File("html");
		Directories.initOnce(etc, html.getCanonicalFile().getParentFile());
	}

	private void setUpProperties() {
		/**
		 * more helpful properties to the SWT lib
		 */
		if (Platform.isMac()) {
			System.setProperty("org.eclipse.swt.internal.carbon.noFocusRing",
					"true");
		}

		if (Platform.isMac()) {
			System.setProperty("org.eclipse.swt.internal.carbon.smallFonts",
					"true");
		}
	}

	/**
	 * Must run once, before postStartup. A first argument naming an existing directory is handed
	 * to the GUI, and verify runs the check tool and exits. A path setup failure is reported and
	 * exits with -1, so Globals.create and the Mac properties run only after Directories exists.
	 */
	public void startupProcess(String[] args) {
		assert (!didStartup);
		didStartup = true;
		
		DebugLog.init();
		
		String javaVersion = System.getProperty("java.version");
		if (javaVersion == null) {
			javaVersion = "unknown";
		}

		String numBits = System.getProperty("sun.arch.data.model");
		if (numBits == null) {
			numBits = "";
		}

		System.err.println("Starting SuperSync 6.1.1 build 20150701 jvm "
				+ javaVersion + " " + numBits);

		if (args.length > 0) {
			if (isValidArgument(args[0])) {
				GUI.userArgs = args[0];
			}
			if ("verify".equals(args[0])) {
				createCheck.main(SuperSyncApp.getcheck());
				System.exit(0);
				return;
			}
		}

		try {
			setFilePaths();
		} catch (Throwable th) {
      DebugLog.report(th, "error starting up...");
			System.exit(-1);
		}

		Globals.create();

		setUpProperties();
	}
    
	private final String LIB_DIR_NAME = "native";

	/**
	 * Clears the private sys_paths field of ClassLoader through reflection, then restores the
	 * field and its accessibility flag in finally.
	 */
	private void test() {
		try {
			Class<ClassLoader> clazz = ClassLoader.class;
			Field field = clazz.getDeclaredField("sys_paths");
			boolean accessable = field.isAccessible();
			if (!accessable)
				field.setAccessible(true);
			Object original = field.get(clazz);
			try {
				field.set(clazz, null);
				String basePath = System.getProperty("user.dir");
				String fileSeparator = System.getProperty("file.separator");
				System.getProperty("java.library.path");
				String customPath = basePath + fileSeparator + LIB_DIR_NAME;
			} finally {
				field.set(clazz, original);
				field.setAccessible(accessable);
			}
		} catch (Exception e) {
			DebugLog.report(e);
		}
	}

	public SuperSync createApp() throws Throwable {

		// An existing app instance is only logged with a stack trace, not rejected.
		if (SuperSyncApp.instance != null) {
			new Exception("createApp").printStackTrace();
		}
		WebSearchManager.getInstance();
		SuperSync app = new SuperSync();

		return app;
	}

	public final String getAppName() {
		return "SuperSync";
	}

	public boolean wasQuit() {
		return quit;
	}

	public void quit() {
		// Acts once, and only after the app exists: sets quit, shuts the app down, then wakes
		// waitUntilDone so it need not wait for its timeout.
		if (!quit && SuperSync.instance != null) {
			quit = true;
			SuperSync.instance.quit();
			synchronized (quitWaiter) {
				quitWaiter.notifyAll();
			}
		}
	}

	public Object quitWaiter = new Object();

	/**
	 * Wakes at least every 10 seconds (10 * 1000 ms) to run periodic, and exits the JVM with
	 * status 0 once quit is seen. An interrupt or other throwable ends the loop without exiting.
	 */
	protected void waitUntilDone() {
		try {
			while (!wasQuit()) {
				synchronized (quitWaiter) {
					quitWaiter.wait(10 * 1000);
				}
				periodic();
			}
			System.exit(0);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void periodic() {
		// Skips idle work once global quitting has begun; otherwise SuperSync.instance must
		// already exist.
		if (Globals.quitting) {
			return;
		}
		SuperSync.instance.idleTasks();
	}
}
