/*
 * Holds the fixed set of folders the app uses: etc, tmp and logs, a sites folder under etc, and
 * the app folder with its html resources. initOnce builds the single instance, which registers
 * itself in the static field, creates missing folders and checks each is writable with a probe
 * file, throwing if any step fails. findApplicationDirectory finds bundled resource folders; on
 * Mac it climbs from the working directory or the jar to the Contents folder. clean deletes the
 * folders' contents.
 */
package ss.supersync;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import ss.platform.Platform;
import ss.util.NuFiles;
import ss.util.log.DebugLog;

/**
 * Helps to handle the difference between running under the tmpassing_home
 * directory and running inside of an .app directory. Possibly other places
 * where jar's are run from.
 * 
 */
public final class Directories implements Version {

	public final File tempDir;
	public final File etcDir;
	public final File logDir;
	public final File sitesDir;
	public final File appDir;
	public final File html;

	public static Directories instance;

	public static void initOnce(File workingDir, File app) throws Exception {
		// tmp and logs sit under the working folder; /x gives /x/tmp and /x/logs.
		File temp = new File(workingDir, "tmp");
		File log = new File(workingDir, "logs");
		initOnce(workingDir, temp, log, app);
	}

	public static void initOnce(File etc, File temp, File log, File app)
			throws Exception {
		assert (instance == null);
		instance = new Directories(etc, temp, log, app);
	}

	private Directories(File etc, File temp, File log, File app)
			throws Exception {
		tempDir = temp;
		logDir = log;
		appDir = app;
		assert (appDir.isDirectory());

		assert (instance == null);
		instance = this;

		// A missing etc falls back to an etc folder inside the app folder, which is not created
		// here.
		if (etc == null || !etc.isDirectory()) {
			etc = new File(appDir, "etc");
		}

		etcDir = etc;

		makeDir(logDir);
		makeDir(tempDir);

		html = findApplicationDirectory("html");

		// findApplicationDirectory returns a path even when nothing was found, so it is checked
		// here.
		if (!html.isDirectory()) {
			throw new Exception("Unable to find html directory");
		}

		assert (tempDir.isDirectory());
		assert (etcDir.isDirectory());

		throwNotWritable(logDir);
		throwNotWritable(etcDir);
		throwNotWritable(tempDir);

		sitesDir = new File(etcDir, "sites");
		makeDir(sitesDir);
	}

	private void makeDir(File d) throws IOException {
		if (!d.isDirectory()) {
			boolean ok = d.mkdirs();
			if (!ok) {
				throw new IOException("Unable to create directory: "
						+ d.getAbsolutePath());
			}
			if (!d.isDirectory()) {
				throw new IOException("Unable to find created directory: "
						+ d.getAbsolutePath());
			}
		}
	}

	/**
	 * Also fails when the probe file already exists, since createNewFile then returns false.
	 */
	private void throwNotWritable(File dir) throws Exception {
		File test = new File(dir, "testrw");
		boolean ok = test.createNewFile();
		boolean ok2 = test.delete();

		if (ok && ok2) {
			return;
		}

		throw new Exception("Unable to write to directory: "
				+ test.getAbsolutePath());
	}

	/**
	 * looks in the .jar's directory for the appropriate directory of various
	 * types. In the case of MacOS, we look in the Resources/ directory, etc.
	 */
	public File findApplicationDirectory(String name) {
		// First tries name relative to the working directory.
		File f = new File(name);
		if (f.exists()) {
			return f;
		}

		if (Platform.isMac()) // try to find the "App''.app directory"
		{
			// On Mac, a PWD inside Contents is the starting point; otherwise the code location is
			// URL-decoded so escaped characters such as spaces match the disk.
			String t = System.getProperty("PWD");
			File parent = null;
			if (t != null && t.contains("Contents")) {
				parent = new File(t);
			}

			if (parent == null || !parent.exists()) {

				String path = getClass().getProtectionDomain().getCodeSource()
						.getLocation().getPath();
				String decodedPath;
				try {
					decodedPath = URLDecoder.decode(path, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					decodedPath = path;
				}

				File jar = new File(decodedPath);

				if (isBeta) {
					System.err.println("Parent of Jar: "
							+ jar.getParentFile().getAbsolutePath()
							+ " exists: " + jar.exists());
				}

				if (!jar.exists()) {
					try {
						jar = jar.getCanonicalFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				parent = jar.getParentFile();
			}

			File test = parent;

			// Climbs at most 20 ancestors and checks each folder named Contents for name, directly
			// and under Resources. A jar at App.app/Contents/Java/x.jar reaches Contents on the
			// first step.
			for (int x = 0; x < 20; x++) {
				if (isBeta) {
					System.err.println("-- " + x + " " + test.getAbsolutePath());
				}
				test = test.getParentFile();
				if (test == null) {
					break;
				}

				if (test.getName().equals("Contents")) {
					f = new File(test, name);
					if (f.exists()) {
						return f;
					}
					File resources = new File(test, "Resources");
					f = new File(resources, name);
					if (f.exists()) {
						return f;
					}
				}
			}

			if (isBeta) {
				System.err.println("Parent =" + parent.getAbsolutePath());
			}

			f = new File(parent, name);
			if (f.exists()) {
				return f;
			}
		}

		// With assertions enabled this throws; otherwise the last path tried is logged and
		// returned, and it may not exist.
		assert false;
		DebugLog.println("Unable to find application directory '" + name + "': "
				+ f.getAbsolutePath());
		if (isBeta) {
			new Exception("No app " + name).printStackTrace();
		}
		return f;
	}

	public File getMacOSDir() {
		return findApplicationDirectory("MacOS");
	}

	public File getMacStoreReceipt() {
		try {
			// Returns null off Mac, on Carbon, or if the lookup throws.
			if (!Platform.isMac() || Platform.isCarbon()) {
				return null;
			}
			File receipt = findApplicationDirectory("_MASReceipt");
			return receipt;

		} catch (Throwable e) {
			return null;
		}
	}

	public File getSitesDir() {
		return sitesDir;
	}

	public File getLocalDataFile() {
		return new File(etcDir, "local.dat");
	}

	public File getRemoteDataFile() {
		return new File(etcDir, "remote.dat");
	}

	public File getAppDir() {
		return appDir;
	}

	public File getPrefsFile() {
		return new File(etcDir, "preferences.xml");
	}

	public File getEtcDir() {
		return etcDir;
	}

	public File getTempDir() {
		return tempDir;
	}

	public File getLogDir() {
		assert (logDir != null);
		return logDir;
	}

	public static Directories getInstance() {
		return instance;
	}

	public String inspect(String sep) {
		String out = "";
		out += inspect(etcDir) + sep;
		out += inspect(appDir) + sep;
		out += inspect(tempDir) + sep;
		out += inspect(logDir) + sep;
		File config = getPrefsFile();
		out += "config=" + config.getAbsolutePath()
				+ ", len="
				+ config.length() + " lastModified=" + new Date(config.lastModified());
		return out;
	}

	private String inspect(File d) {
		return d.getAbsolutePath() + " e=" + d.exists()
				+ " d=" + d.isDirectory();
	}
  
  /**
   * File.delete returns false instead of throwing, so a non-empty subfolder, and with it dir
   * itself, remains.
   */
  public void cleanDir(File dir) {
	  System.err.println("Cleaning directory: " + dir.getAbsolutePath());
    for(File f : NuFiles.list(dir)) {
      f.delete();
    }
    dir.delete();
  }
  
  public void clean() {
    cleanDir(logDir);
    cleanDir(tempDir);
    // sitesDir lies inside etc, so it is cleared first; etc can be removed only once empty.
    cleanDir(sitesDir);
    cleanDir(etcDir);
  }
}
