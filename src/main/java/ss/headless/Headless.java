/*
 * Runs the media server as a console process with no GUI, configured from a "supersync.config"
 * key/value file in the working directory. main drives a fixed order: startupProcess, then
 * createApp, which takes the single-instance locks, then startup, which resolves tool paths and
 * plugins, loads or creates the local library index, waits for the web server and mounts the admin
 * servlets, then runUntilDone, which loops periodic() until quit. Track, queue and source listener
 * callbacks feed a shared rescan deadline that periodic() checks to trigger a plugin rescan.
 * Static config and instance are shared with other classes.
 */
package ss.headless;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;

import ss.automate.AutomateManager;
import ss.headless.plugins.Plugin;
import ss.headless.plugins.PluginManager;
import ss.headless.servlets.AdminPages;
import ss.headless.servlets.PageID;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.playlists.M3UManager;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.queues.QueueListener;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.server.SuperSyncServer;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.sources.HeadlessSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.CommandLine;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.ISuperSyncApp;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncDebugInfo;
import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.transcoder.FFMPEG;
import ss.transcoder.FFProbe;
import ss.util.NuUtils;
import ss.util.PID;
import ss.util.SimplePrefs;
import ss.util.i18n.SyncI18n;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.ProcessShop;

public class Headless extends CommandLine implements SourceListener, QueueListener, PlaylistListener, TrackListener, ISuperSyncApp {
	EventManager eventManager;
	boolean rescanCLI = false;
	/**
	 * Local library source, loaded from etc/local.dat by startup or created fresh there; later
	 * steps such as initHeadlessSourceVortex and hasMedia expect it to be set.
	 */
	HeadlessSource headless = null;
	/**
	 * Set by the constructor, so it refers to the most recently built object; main builds only
	 * one.
	 */
	public static Headless instance;
	static String HeadlessVersionString = LINUX_VERSION + " " + LINUX_INT_VERSION;
	public Headless() {
		instance = this;
	}

	/**
	 * Shared by the static isBeta and by every configure step; stays null until configure() first
	 * runs.
	 */
	public static SimplePrefs config;

	/**
	 * Loads the config only once: later calls do nothing once config is set. If the file is
	 * absent, an empty SimplePrefs stays in place so every getter returns its default. A load
	 * failure ends the process with status -1.
	 */
	public void configure() {
		if (config == null) {
			config = new SimplePrefs();
			File configFile = new File("supersync.config");
			println("config: " + configFile.getAbsolutePath() + " exists=" + configFile.exists());
			// This read happens before the file is loaded, so it sees the empty prefs.
			maxDebug = config.getBool("DEBUG", maxDebug);
			if (configFile.exists()) {
				config = new SimplePrefs(configFile);
				try {
					config.load();
					println(config.inspect("\n"));
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(-1);
				}
			}
		}
	}

	@Override
	protected File getAppDataDirectory() throws Exception {
		File f = new File("etc");
		debug("getAppDataDirectory called." + f);
		return f.getCanonicalFile();
	}

	/**
	 * Called by startup when the local source has no media directories yet.
	 * 
	 * @param source
	 */
	public void configure(HeadlessSource source) {
		// Each key is optional; addIf skips empty values and folders that MediaDirectory does not
		// report as present, so only existing folders reach the source.
		addIf(MediaDirectory.Kind.Music, config.getString("MUSIC_DIR", ""));
		addIf(MediaDirectory.Kind.Video, config.getString("VIDEO_DIR", ""));
		addIf(MediaDirectory.Kind.Flac, config.getString("FLAC_DIR", ""));
		addIf(MediaDirectory.Kind.TVShows, config.getString("TVSHOWS_DIR", ""));
		addIf(MediaDirectory.Kind.AudioBooks, config.getString("AUDIOBOOKS_DIR", ""));
		source.transcodeAudioDir = config.getString("TRANSCODE_DIR", "");
		try {
			source.setMediaDirectories(dirs);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		// dirs is a shared field, so it is emptied after the handoff to keep entries from leaking
		// into a later call.
		dirs.clear();
		File playlistDir = null;
		String dir = config.getString("PLAYLISTS_DIR", "");
		// PLAYLISTS_DIR wins; PLAYLIST_DIR is read only when the first key is empty. If both are
		// empty, the playlists folder under the etc directory is used.
		if (dir.length() == 0)
			dir = config.getString("PLAYLIST_DIR", "");
		if (dir.length() > 0)
			playlistDir = new File(dir);
		if (playlistDir == null)
			playlistDir = new File(Directories.instance.getEtcDir(), "playlists");
		if (playlistDir != null) {
			if (!playlistDir.isDirectory())
				playlistDir.mkdirs();
			M3UManager.instance.setM3uDirectory(playlistDir);
		}
	}

	PID pidLock = null;

	/**
	 * The steps must run in this order: platform setup before any object is built, createApp
	 * (which takes the locks) before startup, and startup before the main loop. Any throwable is
	 * fatal: quit releases listeners and locks, then the process exits with status 0.
	 */
	public static void main(String args[]) {
		Headless h = null;
		try {
			Platform.initPlatform();
			Platform.setHeadless();
			LicenseManager.im = ImpPass.class;

			h = new Headless();
			h.startupProcess(args);
			h.createApp();
			h.startup();
			h.runUntilDone();
		} catch (Throwable th) {
			System.err.println("Fatal SuperSync error: " + th);
			th.printStackTrace();
			if (h != null)
				h.quit();
			System.exit(0);
		}
	}

	/**
	 * Two guards against a second running instance: a port lock and a PID file. On Linux the PID
	 * file lives in /var/run; elsewhere dir stays null, so the file is resolved relative to the
	 * working directory. PID_FILE in the config overrides either path.
	 */
	private void createLock() throws Exception {
		File dir = null;
		if (Platform.isLinux()) {
			dir = new File("/var/run/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		PID.setPortLock("supersync", 53600); // quick way to ensure only one instance of Supersync runs
		File f = new File(dir, "supersync.pid");
		if (config.has("PID_FILE"))
			f = config.getFile("PID_FILE");

		pidLock = new PID(f);
		int exist = pidLock.checkLock();
		// A nonzero value is treated as the PID found in an existing lock. Deleting the file
		// clears a stale lock; if the file still exists afterwards, startup stops with that PID in
		// the message.
		if (exist != 0) {
			f.delete();
			if (f.exists()) {
				throw new Exception("SuperSync already running with pid " + exist + ". \nStopping supersync should release the lock file: "
						+ pidLock);
			}
		}
		pidLock.createLock();
		System.err.println("lock File: " + pidLock);
	}

	@Override
	public String toString() {
		return "SuperSync " + HeadlessVersionString;
	}

	@Override
	protected void setFilePaths() throws Exception {
		// config dir prefs dir debug dir
		configure();
		// Each folder can be set explicitly. With SINGLE_DIR on (the default) and no APP_DIR, app
		// becomes the working directory, because the parent of the canonical path of "test" is
		// that directory. Example: starting in /opt/srv with no keys gives etc=/opt/srv/etc,
		// logs=/opt/srv/logs, tmp=/opt/srv/tmp. The Linux system paths apply only when SINGLE_DIR
		// is false and APP_DIR is unset.
		File app = config.getFile("APP_DIR");
		File etc = config.getFile("ETC_DIR");
		File logs = config.getFile("LOGS_DIR");
		File tmp = config.getFile("TEMP_DIR");

		if (config.getBool("SINGLE_DIR", true)) {
			if (app == null) {
				app = new File("test").getCanonicalFile().getParentFile();
			}
		}
		debug("setting single dir home:" + app + ", etc=" + etc + ", logs=" + logs);
		if (app != null) {
			if (etc == null)
				etc = new File(app, "etc");
			if (logs == null)
				logs = new File(app, "logs");
			if (tmp == null)
				tmp = new File(app, "tmp");
		}
		if (etc == null)
			etc = Platform.isLinux() ? new File("/etc/supersync") : new File("etc");
		if (tmp == null)
			tmp = Platform.isLinux() ? new File("/tmp/supersync") : new File("tmp");
		if (logs == null)
			logs = Platform.isLinux() ? new File("/var/supersync") : new File("logs");
		File[] dirs = new File[] { etc, logs, tmp };
		for (File d : dirs) {
			if (!d.exists()) {
				boolean ok = d.mkdirs();
				println("Create dir:" + d.getAbsolutePath() + " ok=" + ok);
			}
			if (!d.exists()) {
				println("Can't make dir:" + d.getAbsolutePath());
			}
		}
		// Checked a second time so that a folder mkdirs reported as created but that is still
		// missing stops the process before Directories is initialised.
		for (File d : dirs)
			if (!d.exists()) {
				new Exception("Fatal error, could not create directory:" + d.getAbsolutePath()).printStackTrace();
				System.exit(-1);
			}
		try {
			Directories.initOnce(etc, tmp, logs, app);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		try {
			DebugLog.setLogToFile(true);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Startup text kept for inspect(); it stops growing once it reaches 2048 characters, so the
	 * last message added may push it slightly past that size.
	 */
	String debug = "";

	protected void println(Object t) {
		if (debug != null && debug.length() < 2048)
			debug += t + "\n";
		System.err.println(t);
	}

	/**
	 * Splits on single spaces and runs the parts as an argument list without a shell, so quoting
	 * and pipes are not interpreted. Returns the trimmed result, or "" if the call throws.
	 */
	public static String bash(String w) {
		try {
			return ProcessShop.exec(w.split(" ")).trim();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return "";
	}

	/**
	 * Sets fixed sharing options, then resolves the ffmpeg and ffprobe paths in three steps:
	 * auto-detect when the user is new or a path is empty, apply explicit FFMPEG/FFPROBE config
	 * keys, then null out any path that is not an existing file. The resulting paths are copied
	 * into the static fields that FFMPEG and FFProbe read. PORT defaults to 5360 on Linux and to
	 * 5362 elsewhere.
	 */
	public void configGlobals(Globals globals, boolean newUser) {
		globals.firstTimeNewVersion = false;
		globals.listenPort = config.getInt("PORT", (Platform.isLinux() ? 5360 : 5362));
		globals.enableServer = true; // Enable web server: always true
		globals.setUploadRatings(true); // Upload ratings to server
		globals.setUploadPlaycount(true); // Upload play count to server
		globals.setUploadPlaylists(true); // Upload playlists
		globals.setUploadModifyPlaylists(true);
		globals.deletePlaylists = true;
		globals.uploadTrash = true;
		globals.remoteEmptyTrash = true;
		globals.deletePlaylists = true;
		globals.metaAllEnabled = false;
		globals.metaLocalEnabled = false;
		globals.metaRemoteEnabled = true;
		// On Linux, "which" fills only the paths that are empty; on Windows, both are set to
		// relative paths under the ffmpeg folder.
		if (newUser || globals.getFFMEGPath().length() == 0 || globals.getFFProbePath().length() == 0) {
			if (Platform.isLinux()) {
				if (globals.getFFMEGPath().length() == 0) {
					String bw = bash("which ffmpeg");
					globals.setFFMEGPath(bw);
				}
				if (globals.getFFProbePath().length() == 0) {
					String bw = bash("which ffprobe");
					globals.setFFProbePath(bw);
				}
			} else if (Platform.isWindows()) {
				globals.setFFMEGPath("ffmpeg/bin/ffmpeg.exe");
				globals.setFFProbePath("ffmpeg/bin/ffprobe.exe");
			}
		}
		if (config.hasFile("FFPROBE")) {
			globals.setFFProbePath(config.getString("FFPROBE"));
		}
		if (config.hasFile("FFMPEG")) {
			globals.setFFMEGPath(config.getString("FFMPEG"));
		}
		if (!FileShop.isFile(globals.getFFProbePath()))
			globals.setFFProbePath(null);
		if (!FileShop.isFile(globals.getFFMEGPath()))
			globals.setFFMEGPath(null);
		FFProbe.FFProbePath = globals.getFFProbePath();
		FFMPEG.FFMPEGPath = globals.getFFMEGPath();
		// BUILD_FOR has to be applied before reinstall so the chosen NAS plugin is the one
		// installed and then reported by getNASKind below.
		if (config.has("BUILD_FOR"))
			pm.setNASKind(config.getString("BUILD_FOR"));
		pm.reinstall();
		// A library name starting with "root " is replaced, as it is for a new user. Example: with
		// a NAS plugin present the name becomes that plugin's name followed by " SuperSync";
		// otherwise it becomes the default server name.
		if (newUser || globals.libraryName.toLowerCase().startsWith("root ")) {
			String libName = "SuperSync Server";
			Plugin kind = pm.getNASKind();
			if (kind != null)
				libName = kind.name() + " SuperSync";
			globals.libraryName = libName;
		}
		SuperSync.instance.saveUserSettings();
	}

	protected void startup() throws Throwable {
		configure();
		SourceManager.instance.addSourceListener(this);
		PlaylistManager.instance.addPlaylistListener(this);
		TrackManager.instance.addTrackListener(this);
		SuperSync.instance.uploadQueue.addQueueListener(this);
		SuperSync.instance.downloadQueue.addQueueListener(this);
		pm = new PluginManager();
		pm.initOnce();
		System.err.println("pm.initOnce:" + pm.inspect(","));
		File prefs = Directories.instance.getPrefsFile();
		Globals g = Globals.getInstance();
		// No prefs file yet means a first run, which forces tool auto-detection and a default
		// library name.
		configGlobals(g, !prefs.exists());
		i18n = new SyncI18n(new Locale(g.getSelectedLanguage()));

		File localFile = new File(Directories.instance.getEtcDir(), "local.dat");
		println("local:" + localFile.getAbsolutePath() + " exists=" + localFile.exists());
		boolean supersync_dev_only = Headless.supersync_dev_only;
		boolean enableScanning = config.getBool("RESCAN", true);
		AutomateManager automateManager = AutomateManager.instance;

		// reasonable defaults
		automateManager.options.setDefaultInterval();
		// A stored index that fails to load or fails quickValidate is closed to stop its threads
		// and then deleted, so the code below rebuilds an empty source in its place.
		if (localFile.exists()) {
			try {
				headless = (HeadlessSource) SourceFactory.loadSource(0, localFile);
				String validate = headless.quickValidate();
				if (validate.length() > 0) {
					String msg = "Unable to validate: " + headless.getShortDesc() + ": \n" + validate;
					throw new Exception(msg);
				}
			} catch (Throwable th) {
				DebugLog.report(th, "Error loading local library");
				if (headless != null) {
					SourceManager.instance.closeSource(headless); // force kill
																	// threads
																	// etc
					headless = null;
				}
				localFile.delete();
			}
		}
		if (headless == null) {
			headless = SourceFactory.createHeadlessSource(0);
			headless.setIndexFile(localFile);
			headless.save(localFile);
		}
		// An empty media directory list marks a first run, so the folders are read from the config
		// keys.
		if (headless.getMediaDirectories().size() == 0) { // first time
			configure(headless);
		}
		initHeadlessSource();
		setupServer();
		periodic();
		Globals.save();
		headless.save(localFile);
		println("SuperSync Server 6.1.1 started.  For more info, visit: http://mediaserver.example/");
	}

	/**
	 * Polls once per second until the server instance reports it is running, then mounts each
	 * admin page at its URL plus the admin root with a trailing slash. A fatal server error is
	 * rethrown, and a quit request ends the wait without mounting anything. A default admin user
	 * is created when no admin exists.
	 */
	private void setupServer() throws Throwable {
		while (true) {
			if (SuperSyncServer.fatalErr != null) {
				throw SuperSyncServer.fatalErr;
			}
			SuperSyncServer server = SuperSyncServer.instance;
			if (server != null && server.isRunning()) {
				for (PageID p : AdminPages.pages) {
					HttpServlet m = AdminPages.createServlet(p);
					server.addServlet(p.url, m);
				}
				HttpServlet m = AdminPages.createServlet(AdminPages.ADMIN);
				server.addServlet(AdminPages.ADMIN.url + "/", m);
				println("SuperSync Server started and can be managed at: http://localhost:" + server.getPort() + AdminPages.ADMIN.url);
				if (UserList.instance.getFirstAdmin() == null) {
					UserList.createDefaultUser(AccessKind.admin);
				}
				if (UserList.instance.usingDefaultPassword()) {
					println("Warning: Using default admin user name and password (" + "admin" + " and "
							+ "admin" + ")");
				}
				return;
			} else
				if (wasQuit())
					return;
			Thread.sleep(1000);
		}
	}

	// use during build only
	final boolean debugStartup = false;

	@SuppressWarnings("unused")
	private boolean maxDebug = false;

	// allow slower rescan after updating plugins
	public long nextPluginRescan = 0L;
	final long minRescanDelay = 1000 * 60 * 2;
	/**
	 * One minute. needRescan sets the deadline this far ahead and periodic runs the rescan once it
	 * passes; each new change pushes the deadline back.
	 */
	final long rescanDelay = 1000 * 60 * 1;

	/**
	 * Wakes when quitWaiter is notified or after 10 seconds, so periodic runs about every 10 s.
	 * Example: a copy finishing at t=0 sets the deadline to t=60 s, and the rescan fires on the
	 * first check after that, by about t=70 s. A missing or stopped server ends the loop. The
	 * finally block always reaches systemExit.
	 */
	protected void runUntilDone() {
		try {
			while (!CommandLine.instance.wasQuit()) {
				synchronized (CommandLine.instance.quitWaiter) {
					CommandLine.instance.quitWaiter.wait(10000);
				}
				if (SuperSyncServer.fatalErr != null) {
					throw SuperSyncServer.fatalErr;
				}
				if (!SuperSync.instance.isQuitting()) {
					if (SuperSyncServer.instance == null) {
						throw new Exception("Server not initialized in main server.");
					}
					if (!SuperSyncServer.instance.isRunning()) {
						throw new Exception("server not running in main loop");
					}
					periodic();
				}
			}
			println("Quitting SuperSync... Closing sockets etc.");
			// Waits in half-second steps for shutdown to finish before exiting.
			while (!SuperSync.instance.isDoneQuitting())
				Thread.sleep(500);

		} catch (Throwable th) {
			DebugLog.report(th, "runUntilDone");
			th.printStackTrace();
		} finally {
			systemExit();
		}
	}

	protected void systemExit() {
		SuperSyncDebugInfo debugInfo = new SuperSyncDebugInfo();
		debugInfo.inspectThreads();
		System.err.println(debugInfo);
		System.err.println("Exit SuperSync");
		// The process is left running while VersionChecker reports an upgrade in progress.
		if (!VersionChecker.instance.isUpgrading())
			System.exit(0);
	}

	@Override
	public SuperSync createApp() throws Throwable {
		// The locks are taken before the app is built, so a second instance fails before touching
		// shared state.
		createLock();
		super.createApp();
		eventManager = new EventManager();
		return SuperSync.instance;
	}

	public void sourceOpened(Source s) {
		println("sourceOpened:" + s);
	}

	public void sourceClosing(Source s) {
		println("sourceClosing:" + s);
	}

	public void sourceOpening(Source s) {
		println("sourceOpening:" + s);
	}

	public void sourceClosed(Source s) {
		println("sourceClosed:" + s);
	}

	int addedCount = 0;

	/**
	 * Any track change, even an empty one, restarts the rescan deadline; addedCount is only
	 * reported by inspect().
	 */
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
		needRescan();
		addedCount += added.length;
	}

	public void trackSyncChanged(Track t1, Track t2, boolean synced) {
	}

	public void playlistsChanged(List<PlaylistEvent> eventList) {
	}

	public void itemAdded(TrackQueueEntry e) {
		println("itemAdded:" + e.getMessage());
	}

	public void itemRemoved(TrackQueueEntry e) {
		println("itemRemoved:" + e.getMessage());
	}

	public void pauseChanged(TrackQueue tq) {
	}

	public void startCopy(TrackQueueEntry tqe) {
	}

	public void copyError(TrackQueueEntry tqe) {
	}

	public void copyProgress(TrackQueueEntry tqe, long bytesTransfered, long intervalBytes, long intervalTime, long totalTime, String rate, double percent, String msg) {
	}

	int qlCount = 0;

	/**
	 * qlCount counts finished copies for inspect(); each finished copy also restarts the rescan
	 * deadline.
	 */
	public void copyFinished(TrackQueueEntry tqe) {
		qlCount++;
		needRescan();
	}

	private void needRescan() {
		nextPluginRescan = System.currentTimeMillis() + rescanDelay;
	}

	public void copySkipped(TrackQueueEntry tqe) {
	}

	/**
	 * Unregisters the listeners added in startup before the parent shutdown, then releases the PID
	 * file if it was created and the port lock.
	 */
	@Override
	public void quit() {
		SuperSync.instance.uploadQueue.removeQueueListener(this);
		PlaylistManager.instance.removePlaylistListener(this);
		TrackManager.instance.removeTrackListener(this);

		SuperSync.instance.uploadQueue.removeQueueListener(this);
		SuperSync.instance.downloadQueue.removeQueueListener(this);
		super.quit();
		if (pidLock != null)
			pidLock.releaseLock();
		PID.releasePortLock();
	}

	public void closeSource(Source src) {
	}

	@Override
	public void periodic() {
		super.periodic();
		PluginManager.instance.idle();
		VersionChecker.instance.idle();
		// Zero means no rescan is pending; the deadline is reset before rescan runs, so each burst
		// of changes triggers one rescan.
		if (nextPluginRescan != 0 && System.currentTimeMillis() > nextPluginRescan) {
			nextPluginRescan = 0;
			pm.rescan();
		}
	}

	/**
	 * Collects the folders found by addIf until configure(HeadlessSource) hands them to the
	 * source.
	 */
	HashSet<MediaDirectory> dirs = new HashSet<MediaDirectory>();

	private boolean addIf(MediaDirectory.Kind k, String path) {
		if (path == null || path.length() == 0)
			return false;
		MediaDirectory m = new MediaDirectory(k, path);
		if (m.has()) {
			println("Has: " + m);
			dirs.add(m);
			return true;
		} else {
			println("Not found: " + m);
			return false;
		}
	}

	/**
	 * The isVortexBox case uses fixed folders instead. Otherwise, the playlist folder is changed
	 * only when PLAYLISTS_DIR is set and exists or can be created; in that case a non-empty
	 * playlist folder from Globals takes precedence.
	 */
	public void initHeadlessSource() throws Exception {
		if (pm.isVortexBox()) {
			initHeadlessSourceVortex();
			return;
		}

		File playlistDir = null;
		if (Platform.isLinux()) {
		}
		playlistDir = config.getFile("PLAYLISTS_DIR");
		if (playlistDir != null && !playlistDir.exists()) {
			playlistDir.mkdirs();
			if (!playlistDir.exists()) {
				playlistDir = null;
			}
		}

		if (playlistDir != null) {
			String s = Globals.getInstance().getPlaylistDir();
			if (s.length() > 0)
				playlistDir = new File(s);
			if (playlistDir == null) {
				playlistDir = new File(Globals.getEtcDir(), "playlists");
				playlistDir.mkdirs();
			}
		}
		if (playlistDir != null) {
			M3UManager.instance.setM3uDirectory(playlistDir);
		}
	}

	/**
	 * Sets up fixed media directories for a VortexBox installation.
	 * 
	 * @throws Exception
	 */
	public void initHeadlessSourceVortex() throws Exception {
		// On Linux uses fixed /storage paths and creates only the base folder; the flac, movie and
		// playlist folders must already exist. Elsewhere a "media" folder in the working directory
		// is required and the subfolders are created under it. The playlist folder must exist or
		// an exception is thrown; the three folders then replace the source's media directory
		// list.
		ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();
		String[] flacTypes = new String[] { "flac" };
		String[] movieTypes = new String[] { "avi", "mkv", "dvix", "ts" };
		File baseDir;
		File flacDir;
		File movieDir;
		String transcodeDir = "";
		File playlistDir = null;

		if (Platform.isLinux()) {
			baseDir = new File("/storage/supersync");
			if (!baseDir.exists()) {
				boolean ok = baseDir.mkdirs();
				if (!ok)
					throw new Exception("Unable to create directory: " + baseDir.getAbsolutePath());
			}
			flacDir = new File("/storage/music/flac");
			movieDir = new File("/storage/movies");
			transcodeDir = "/storage/mp3";
			playlistDir = new File("/storage/music/playlist");

		} else {
			File media = new File("media");
			if (!media.exists())
				throw new Exception("Set working directory to so media exists: " + media.getAbsolutePath());
			media.mkdirs();
			baseDir = new File(media, "supersync");
			flacDir = new File(media, "music/flac");
			movieDir = new File(media, "movies");
			transcodeDir = new File("/mp3").getAbsolutePath();
			playlistDir = new File(media, "music/playlists");
			baseDir.mkdirs();
			flacDir.mkdirs();
			movieDir.mkdirs();
			playlistDir.mkdirs();
		}
		if (playlistDir == null || !playlistDir.exists())
			throw new Exception("Unable to find playlist directory: " + playlistDir.getAbsolutePath());
		M3UManager.instance.setM3uDirectory(playlistDir);
		MediaDirectory base = new MediaDirectory(MediaDirectory.Kind.Music, baseDir.getAbsolutePath());
		MediaDirectory flac = new MediaDirectory(MediaDirectory.Kind.Flac, flacDir.getAbsolutePath(), flacTypes);
		MediaDirectory movies = new MediaDirectory(MediaDirectory.Kind.Video, movieDir.getAbsolutePath(), movieTypes);
		dirs.add(base);
		dirs.add(flac);
		dirs.add(movies);
		for (MediaDirectory md : dirs)
			println(md.inspect());
		headless.setMediaDirectories(dirs);
		headless.transcodeAudioDir = transcodeDir;
	}

	/**
	 * Builds a one-off status string: counters, pending rescan time, tool paths, plugin state and
	 * the startup text with newlines replaced by sep. An error partway through is appended to the
	 * text instead of being thrown.
	 */
	public String inspect(String sep) {
		String out = "";
		try {
			out += "added=" + addedCount + " qlCount=" + qlCount;
			out += " nextRescan: ";
			if (nextPluginRescan != 0)
				out += NuUtils.time(new Date(nextPluginRescan));
			out += sep;
			out += sep + "probe:" + FFProbe.FFProbePath + " " + FFProbe.hasProbe();
			out += sep + "encoder:" + FFMPEG.FFMPEGPath;
			out += sep + pm.inspect(sep);
			out += sep + "debug:" + debug.replaceAll("\n", sep);
		} catch (Throwable th) {
			out += "headless inspect err:" + th;
		}
		return out;
	}

	public boolean hasMedia() {
		if (headless.getMediaDirectories().size() > 0)
			return true;
		return false;
	}

	@Override
	public void syncUpdate(PlaylistSimilarity sim) {
	}

	public static boolean isBeta() {
		// True when the inherited isBeta flag is set or the config has DEBUG set, so config must
		// already be loaded.
		if (isBeta || config.getBool("DEBUG", false))
			return true;
		return false;
	}

	SyncI18n i18n;
	PluginManager pm;

}
