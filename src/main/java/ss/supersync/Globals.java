/*
 * Keeps the application's preferences and settings in one process-wide Globals object, which
 * create() builds, marks as loaded and fills from the prefs XML file through load() before loading
 * the user list. load() reads general settings key by key, using each field's current value as the
 * default, and calls loadGUISettings only when not headless and a SuperSyncApp instance exists.
 * saveUserSettings writes the same keys back into an xml object, adds GUI settings when not
 * headless, and ends with prefs.save(); the static save() wraps it for the singleton and then
 * saves the user list. Window bounds, the demo flag, the path separator and the character encoding
 * are static, so every Globals instance, clones included, shares them. Some stored credentials
 * pass through encrypt/decrypt, which mark ciphertext with an "OBF:" prefix.
 */
package ss.supersync;

import BlowfishJ.BlowfishEasy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

import ss.automate.AutomateManager;
import ss.dao.WindowSettings;
import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.FontConstants;
import ss.gui.SuperSyncApp;
import ss.gui.tables.TrackTableManager;
import ss.license.LicenseManager;
import ss.net.BonjourListener;
import ss.platform.Platform;
import ss.server.UploadFilter;
import ss.server.credentials.UserListFile;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.i18n.Dictionary;
import ss.util.log.DebugLog;
import ss.util.log.LogFile;
import ss.util.shop.FileShop;
import ss.util.shop.ProxyShop;
import ss.util.shop.xml;

/**
 * This class has methods for getting and setting preferences and settings. The
 * settings are loaded and saved from and to xml (preferences).
 * 
 * The create() method creates the Globals singleton instance, and loads it from
 * the xml file.
 */
public class Globals implements Cloneable, SuperSyncConstants, Version,
		FontConstants {
	/**
	 * Fixed key characters for the shared cipher below; encrypt and decrypt both depend on it, so
	 * changing it leaves every stored "OBF:" value undecodable.
	 */
	static char[] bfp = { 'c', 'h', 'a', 'n', 'g', 'e', '-', 'm', 'e' };
	/**
	 * One static cipher instance shared by encrypt() and decrypt(); it is built once when the
	 * class is initialised.
	 */
	static BlowfishEasy blowFish = new BlowfishEasy(bfp);

	// ----------------------------------------------------------------------------
	// COLORS
	// ------------------------------------------------------------------------
	final static int colorConst = 204;
	/**
	 * Static, so it is shared by all instances; setDemo and licenseChanged change it, and it stays
	 * true until a license is reported current.
	 */
	public static boolean demo = true;

	/**
	 * When this is null, println drops its output and report() falls back to DebugLog.
	 */
	static LogFile globalLog;

	// *********************************************************************************
	// ****************** GLOBAL MODE *********************************
	// ********************************************************************************
	static boolean firstLoad = false;

	/** Flag to signal that we are shutting down. */
	public static boolean quitting = false;

	/**
	 * The singleton returned by getInstance/getGlobals; only create() and setGlobals assign it.
	 */
	private static Globals globals;

	public static final String kMainWin = "Main";
	public static final String kPrefsWin = "Prefs";
	public static final String kLogWin = "Log";
	public static final String kTransferWin = "Transfer";
	public static final String kLibraryInfoWin = "LibInfo";
	public static final String kRescanLocalWin = "RescanLocal";
	public static final String kOverviewWin = "OverView";
	public static final String kHelpWin = "Help";
	public static final String kFindArt = "FindArt";
	/**
	 * Order gives each window its slot in windowSettings through winToIndex, and the names are
	 * also the XML keys under which window settings are saved and loaded. The kXxxWin constants
	 * above must match entries here, or winToIndex returns -1 for them.
	 */
	public static final String[] kWinList = { "Main", "Prefs", "Log",
			"Transfer", "RescanLocal", "Help", "FindArt", "LibInfo",
			"OverView" };

	/**
	 * Static and shared by all instances; setCharEncoding resets it to UTF-8 whatever it is
	 * passed.
	 */
	public static String CHAR_ENCODING = "UTF-8";

	/**
	 * Kept within 0..100 by setVolume, which load also goes through.
	 */
	int volume = 75;
	boolean loadDefaultLibrary = true;
	boolean rescanLocalOnStartup = false;
	boolean rescanRemoteOnStartup = false;
	boolean hideRemoteSynched = true;
	public long installDate = 0L;
	/**
	 * Maps a splitter key to its weights; loadGUISettings replaces the whole table with the one
	 * read from prefs instead of merging.
	 */
	Hashtable<String, int[]> sashWeights = new Hashtable<String, int[]>();

	/**
	 * @return the current global Preference Data, which is really preferences
	 *         and other global variables.
	 */
	public static Globals getInstance() {
		// The assert runs only with assertions enabled; without them this returns null until
		// create() has run.
		assert Globals.firstLoad;
		return globals;
	}

	/**
	 * Same result as getInstance, under the same precondition.
	 */
	public static Globals getGlobals() {
		assert Globals.firstLoad;
		return globals;
	}

	/**
	 * Creates the globals instance once and loads the preferences file.
	 */
	public static Globals create() {
		assert !Globals.firstLoad;
		assert Directories.instance != null;
		// The constructor builds a TrackTableManager unless headless, and load() relies on it when
		// it reaches loadGUISettings.
		Globals.globals = new Globals();
		// Set before the prefs are read, so the asserts in getInstance/getGlobals hold for code
		// reached during load().
		Globals.firstLoad = true;
		final File prefsFile = Directories.instance.getPrefsFile();

		assert (prefsFile != null);
		if (Globals.firstLoad) {
		} else {
			Globals.globals.println("Loading " + prefsFile);
		}
		// A missing prefs file leaves every field at its default. Any throwable during parsing or
		// loading is reported, and the partly loaded instance is still kept and returned.
		try {
			if (prefsFile.exists()) {
				final xml prefs = new xml(prefsFile);
				Globals.globals.load(prefs);
			}
		} catch (final Throwable error) {
			Globals.globals.report(error, "Error loading prefs: " + prefsFile);
		}
		// Runs whether or not the prefs loaded, so the user list does not depend on a valid prefs
		// file.
		UserListFile.load();
		return Globals.globals;
	}

	// *********************************************************************************
	// ****************** Data Members *********************************
	// ********************************************************************************

	// //////////////////////////// <Colors> ///////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	public String cloudType = "";
	/**
	 * Local rows are white; the defaults below match the highlighted colors
	 * setDefaultTrackTableColors builds.
	 */
	public RGB localColor = new RGB(255, 255, 255);
	/**
	 * With colorConst 204 this is (204, 204, 255), a pale blue for remote rows.
	 */
	public RGB remoteColor = new RGB(colorConst, colorConst,
			Globals.colorConst + 51);
	/**
	 * With colorConst 204 this is (204, 255, 204), a pale green for synced rows.
	 */
	public RGB syncColor = new RGB(colorConst, Globals.colorConst + 51,
			Globals.colorConst);
	public boolean doStartupLibraryCheck = true;
	public boolean openLibOverviewAtStartup = true;

	// /////////////////////////// </Colors> ///////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public boolean remoteAdmin = false;

	public boolean remoteRescan = true;

	/**
	 * Read from and written to the key "daapEnabled"; daapPort below uses "daapPort".
	 */
	public boolean daapEnabled = false;

	public int daapPort = 5364;

	public String m3uPlaylistDirectory = "";

	/**
	 * Per-filter flags, saved under the "uploadfilters" element by saveUploadSettings and read
	 * back by loadUploadSettings.
	 */
	public UploadFilter uploadFilter = new UploadFilter();

	/**
	 * setColorScheme overwrites this and statusColor for every scheme value it can hold, so a
	 * loaded or set header color lasts only until the next setColorScheme call.
	 */
	private RGB headerColor = new RGB(224, 238, 238);

	private RGB statusColor = new RGB(236, 250, 250);

	public boolean colorBadRed = false;

	// these control which panels / parts of the GUI are visible
	boolean[] treeExpanded = new boolean[ss.filters.FilterGroup.size()];
	public boolean showArtwork = false;
	public boolean showFilters = true;
	public boolean showPlaylists = true;
	public boolean showInfoCanvas = true;

	private String lastRemoteFileDir = "";

	String userName;

	/** How long to wait before timing out on reading from the network. */
	public int networkTimeoutSeconds = 60 * 5;

	/**
	 * The user and password below are stored encrypted with the "OBF:" prefix; host/port and
	 * transfer mode are stored as plain text.
	 */
	private String iPhoneHostPort = "";

	private String iPhoneUser = "";

	private String iPhonePass = "";

	private String iPhoneXferMode = "USB";

	/**
	 * Static, with one slot per kWinList entry; a slot is null until saveBounds or loadGUISettings
	 * fills it, and every Globals instance sees the same array.
	 */
	static WindowSettings[] windowSettings = new WindowSettings[kWinList.length];

	public boolean useParentPath = true;

	public static final boolean kuploadParentPath = true;

	public static final boolean kuploadPlaycount = true;

	public static final boolean kuploadRatings = true;

	public static final boolean kuploadPlaylists = true;

	private boolean uploadParentPath = true;

	boolean uploadPlaycount = true;

	boolean uploadRatings = true;

	boolean uploadPlaylists = true;

	private boolean uploadModifyPlaylists = false;

	public boolean avoidDuplicates = true;

	public boolean uploadTrash = false;

	public boolean remoteEmptyTrash = false;

	public boolean deletePlaylists = false;

	public boolean uploadReplaceMetaData = false;

	private boolean showSplash = true;

	boolean doFirstTimeWizard = false;

	/**
	 * Empty until loaded or generated; getUPnPID makes a new one whenever the value is not exactly
	 * 10 characters long.
	 */
	private String UPnPID = "";

	boolean useUPnP = false;

	/**
	 * Column widths kept as a string; the table-width getters and setters convert them with
	 * xml.intsFromString/intsToString.
	 */
	String trackTableWidths = "";

	String transferTableWidths = "";

	public TrackTableManager trackTableManager;

	/**
	 * Read and written under "webMaxItems"; the accessors log each get and set.
	 */
	private int webMaxItems = 4500;

	public boolean useCanonicalPath = false;

	private boolean autoRescanArt = false;

	private int concurrentFileTransfers = 6;

	String ffmpegPath = "";

	String ffprobePath = "";

	public boolean checkDeadlocks = true;

	public String licenseCode = "";

	public String licenseUser = "";

	/**
	 * Read and written under "minDriveSpace"; the setter stores any value without range checks.
	 */
	int minDriveSpace = 50;

	public int getMinDriveSpace() {
		return minDriveSpace;
	}

	public void setMinDriveSpace(final int space) {
		minDriveSpace = space;
	}

	/**
	 * Accepted from prefs only when the stored value is exactly 10 characters, and written back
	 * only when non-null.
	 */
	public String cid = null;

	boolean debug = false;

	public boolean showIDs = false;

	/**
	 * Stays -1 until setMaxSourceItems is called; it is neither loaded nor saved here.
	 */
	private int maxSourceItems = -1;

	/**
	 * Set by load() when the stored last_version differs from the stamp that saveUserSettings
	 * writes, which includes a first run with no stored value.
	 */
	public boolean firstTimeNewVersion = false;

	boolean doubleClickPlays = true;

	public String libraryName = "SuperSync";

	public int listenPort = 5360;

	public boolean enableServer = false;
	public boolean uploadTracks = true;
	public boolean highlightSynced = true;
	public boolean highlightRemote = true;

	private boolean checkITunesOnStartup = false;

	// *********************************************************************************
	// ****************** METHODS *********************************
	// ********************************************************************************

	// *********************************************************************************
	// ****************** Opening/Closing WINDOWS *********************************
	// ********************************************************************************
	static int winToIndex(final String winName) {
		// Linear search by exact name; unknown names give -1, and a null name throws
		// NullPointerException on equals.
		for (int i = 0; i < kWinList.length; i++) {
			if (winName.equals(kWinList[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only 1, 2 or 3 are taken through setFileMode; load() defaults it to 2.
	 */
	public int fileMode = 2;

	String lastVersion = "";

	private boolean checkForUpdates = true;
	/** the update server's address (UpdateManager); empty: no update check */
	public String updateURL = "";
	/** the host that takes bug reports (BugSender) */
	public String bugReportHost = "reports.example";
	/** the licence server's host (Activate) */
	public String licenseServer = "license-server.example";

	public Hashtable<?,?> hotKeys = new Hashtable<Object,Object>();

	public boolean autoOpenTransferDialog = true;

	public boolean autoClearSuccess = false;

	
	/**
	 * new Exception() records the stack trace at construction, so this holds where the instance
	 * was built; super.clone() copies the reference, so a clone shares it.
	 */
	private Exception created = new Exception();

	/**
	 * 1 = download, 2 = upload, 3 = synchronize, matching
	 * isModeDownload/isModeUpload/isModeSynchronize.
	 */
	private int syncMode = 3;

	/**
	 * 0 selects the blue scheme and 1 the gray one; setColorScheme accepts no other value.
	 */
	private int colorScheme = 1;

	/**
	 * One flag per kEventNames entry. The more* helpers read fixed indexes: 1 client, 2 server, 3
	 * transfer, 4 Bonjour, 5 player, 6 iTunes, 7 Tivo, 8 AppleScript.
	 */
	public boolean[] moreDebug = new boolean[kEventNames.length];

	/**
	 * An index outside kEventNames throws ArrayIndexOutOfBoundsException.
	 */
	public boolean more(final int typ) {
		return moreDebug[typ];
	}

	public boolean moreITunes() {
		return more(6);
	}

	public boolean moreBonjour() {
		return more(4);
	}

	public boolean moreServer() {
		return more(2);
	}

	public boolean moreAppleScript() {
		return more(8);
	}

	public boolean moreClient() {
		return more(1);
	}

	public boolean morePlayer() {
		return more(5);
	}

	public boolean moreTransfer() {
		return more(3);
	}

	public boolean moreTivo() {
		return more(7);
	}

	/**
	 * Besides storing the flag, ids 4 and 8 push the value into BonjourListener and
	 * PlatformUtils.maxDebug. loadMoreSettings also goes through this method, so those side
	 * effects happen on load.
	 */
	public void setMore(final int id, final boolean value) {
		moreDebug[id] = value;
		switch (id) {
		case 4: // Bonjour
			BonjourListener.setDebug(value);
			break;
		case 8: // AppleScript
			PlatformUtils.maxDebug = value;
			break;
		}
	}

	public void setMoreAppleScript(final boolean bool) {
		setMore(8, bool);
	}

	public boolean getMore(final int id) {
		return moreDebug[id];
	}

	/**
	 * Values outside 0..1 leave the scheme unchanged, but the colors are derived again anyway.
	 * Example: with scheme 1, setColorScheme(5) keeps 1 and resets header to (220, 220, 221).
	 * loadGUISettings calls this after loadColor, so scheme colors replace the stored header and
	 * status colors.
	 */
	public void setColorScheme(final int availableSchemes) {
		if (availableSchemes >= 0 && availableSchemes < 2) {
			colorScheme = availableSchemes;
		}
		switch (getColorScheme()) {
		case 0:
			headerColor = new RGB(207, 234, 254);// blue
			statusColor = new RGB(236, 250, 250);
			break;
		case 1:
			headerColor = new RGB(220, 220, 221);// gray
			statusColor = new RGB(236, 250, 250);// off white
			break;
		}

	}

	public int getColorScheme() {

		return colorScheme;
	}

	public boolean colorSchemeBlue() {
		if (getColorScheme() == 0) {
			return true;
		}
		return false;
	}

	public boolean colorSchemeGray() {
		if (getColorScheme() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Resource paths of background tiles for the current scheme; scheme 0 uses the same tile for
	 * header and footer.
	 */
	public String getFooterTile() {
		switch (getColorScheme()) {
		case 0: {
			return "/resources/tile5.png";
		}
		case 1: {
			return "/resources/tile8.png";
		}
		default:
			return null;
		}
	}

	public String getHeaderTile() {
		switch (getColorScheme()) {
		case 0: {
			return "/resources/tile5.png";
		}
		case 1: {
			return "/resources/tile7.png";
		}
		default:
			return null;
		}
	}

	public String getStatusTile() {
		switch (getColorScheme()) {
		case 0: {
			return "/resources/tile9.png";
		}
		case 1: {
			return "/resources/tile2.png";
		}
		default:
			return null;
		}
	}

	public String getMainLibraryPath() {
		return "";
	}

	public void setMainLibraryPath(final String path) {
	}

	// /// TableManager /////////////////////////////////////////////
	public void dispose() {
	}

	/**
	 * Returns true when either highlight flag differs from its stored value. All three colors are
	 * rebuilt in every case, and a disabled highlight falls back to white. Example: (true, false)
	 * gives sync (204, 255, 204) and remote (255, 255, 255).
	 */
	public boolean setDefaultTrackTableColors(final boolean localHilite,
			final boolean remoteHilite)
	{
		boolean changed = false;
		if (localHilite != highlightSynced || remoteHilite != highlightRemote) {
			changed = true;
		}
		highlightSynced = localHilite;
		highlightRemote = remoteHilite;

		localColor = new RGB(255, 255, 255);
		if (highlightSynced) // (204, 255, 204);
		{
			syncColor = new RGB(colorConst, Globals.colorConst + 51,
					Globals.colorConst);
		} else {
			syncColor = new RGB(255, 255, 255);
		}
		if (highlightRemote) // (204, 204, 255);
		{
			remoteColor = new RGB(colorConst, colorConst,
					Globals.colorConst + 51);
		} else {
			remoteColor = new RGB(255, 255, 255);
		}
		return changed;
	}

	/**
	 * In headless mode trackTableManager stays null; loadGUISettings and saveGUISettings
	 * dereference it, and their callers skip them when headless.
	 */
	public Globals() {
		if (!Platform.isHeadless())
			trackTableManager = new TrackTableManager();
	}

	/**
	 * Makes a separate RGB so a clone does not share the same mutable color object with its
	 * source.
	 */
	RGB newRGB(final RGB color) {
		return new RGB(color.red, color.green, color.blue);
	}

	/**
	 * Compares each declared field of two instances by reflection and logs the ones that differ.
	 * Hashtable fields are turned into a string but not compared. Other values that are not
	 * Comparable go through toString, so a null there throws and is reported through the catch.
	 */
	private void checkCopy(final Globals from, final Globals to) {
		final Class<? extends Globals> type = from.getClass();
		final Field[] fields = type.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			final String fieldName = fields[i].getName();
			fields[i].getClass();
			try {
				Object value1 = fields[i].get(from);
				Comparable<?> v1;
				Object value2 = fields[i].get(to);
				Comparable<?> v2;

				if (value1 instanceof Hashtable) {
					value1 = inspectHash((Hashtable<?,?>) value1);
				} else {
					if (value1 instanceof Comparable) {
						v1 = (Comparable<?>) value1;
						v2 = (Comparable<?>) value2;
					} else {
						value1 = value1.toString();
						value2 = value2.toString();
						v1 = (Comparable<?>) value1;
						v2 = (Comparable<?>) value2;
					}

					// Both non-null values are compared with equals; otherwise a difference means
					// exactly one side is null.
					if (v1 != null && v2 != null) {
						final boolean equal = v1.equals(v2);
						if (!equal) {
							println(fieldName + " Not equal! " + value1
									+ " != " + value2);
						}
					} else if (v1 != v2) {
						println(fieldName + "Null ? " + value1 + " != "
								+ value2);
					}
				}
			} catch (final Exception error) {
				report(error, " compare failed: " + error.toString()
						+ " class:" + fieldName);

			}
		}
	}

	private void println(final Object o) {
		if (Globals.globalLog != null) {
			Globals.globalLog.println(o);
			Globals.globalLog.flush();
		}
	}

	/**
	 * Keys are cast to String, so a non-String key throws ClassCastException. Example: a table
	 * holding x=1 gives "HashMap:  x=1,", and entries follow the Hashtable's iteration order.
	 */
	public static String inspectHash(final Hashtable<?, ?> map) {
		if (map == null) {
			return "null";
		}
		String out = "HashMap: ";
		for (final Iterator<?> keyIt = map.keySet().iterator(); keyIt.hasNext();) {
			final String key = (String) keyIt.next();
			final Object value = map.get(key);
			out += " " + key + "=" + value + ",";
		}
		return out;
	}

	/**
	 * Lists every declared field, statics included, as name=value, sorts the lines and joins them
	 * with br after each line. It then appends LicenseManager's own dump and the raw prefs file.
	 * The "pass" test is case-insensitive and matches anywhere in the name, so saveLastCloudPass
	 * is skipped too. Hashtable fields are converted but not added to the list.
	 */
	public String inspect(final String br) {
		final ArrayList<String> list = new ArrayList<String>();

		final Class<? extends Globals> type = getClass();
		final Field[] fields = type.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			final String fieldName = fields[i].getName();
			// password fields are never listed
			if (fieldName.toLowerCase().contains("pass")) {
				continue;
			}
			final Class<? extends Field> fieldClass = fields[i].getClass();

			try {
				// Field.get works on private fields here without setAccessible because the caller
				// is the declaring class.
				Object value = fields[i].get(this);

				if (fieldName.equals("hotkeys")) {

				}

				if (value instanceof Hashtable<?,?>) {
					value = inspectHash((Hashtable<?,?>) value);
				} else {
					if (value == null) {
						value = "null";
					}
					if (!(value instanceof Comparable)) {
						value = value.toString();
					}
					list.add(new String(fieldName + "=" + value));
				}
			} catch (final Exception error) {
				report(error, fieldName + " inspect failed: " + error.toString()
						+ " class:" + fieldClass);

			}
		}
		String out = "";

		// Sorting makes the output order independent of getDeclaredFields, whose order is
		// unspecified.
		Collections.sort(list);

		for (int i = 0; i < list.size(); i++) {
			out += list.get(i);
			out += br;
		}
		out += LicenseManager.getInstance().inspect(br);

		// Any failure reading the prefs file is ignored, so the field dump is still returned.
		try {
			final File prefs = Directories.instance.getPrefsFile();
			out += br + FileShop.readFile(prefs);
		} catch (final Throwable e) {
		}
		return out;
	}

	/**
	 * Goes to globalLog and flushes when it exists, otherwise to DebugLog.
	 */
	private void report(final Throwable error, final String message) {
		if (globalLog != null) {
			globalLog.report(error, message);
			globalLog.flush();
		} else {
			DebugLog.report(error, message);
		}
	}

	/**
	 * super.clone() gives a shallow copy. Under SWT the colors are copied fresh, and the track
	 * table manager and metadata set are cloned so the copy can change them without touching the
	 * source.
	 */
	@Override
	public Object clone() {
		final Globals src;
		src = this;

		Globals dst;
		try {
			dst = (Globals) super.clone();

		} catch (final CloneNotSupportedException cne) {
			// Cannot be reached while Globals implements Cloneable; if it were, the result would
			// be a fresh default instance.
			dst = new Globals();
		}

		if (Platform.isSWT()) {
			dst.headerColor = newRGB(headerColor);
			dst.localColor = newRGB(localColor);
			dst.syncColor = newRGB(syncColor);

			dst.headerColor = newRGB(headerColor);
			dst.statusColor = newRGB(statusColor);

		}
		proxySettings = (ProxyShop) proxySettings.clone();
		uploadFilter = (UploadFilter) uploadFilter.clone();

		if (!Platform.isHeadless()) {
			final WindowSettings[] srcSettings = windowSettings;
			windowSettings = new WindowSettings[kWinList.length];
			for (int i = 0; i < kWinList.length; i++) {
				if (srcSettings[i] != null) {
					windowSettings[i] = (WindowSettings) srcSettings[i]
							.clone();
				}
			}
		}
		if (!Platform.isHeadless() && src.trackTableManager != null) {
			dst.trackTableManager = (TrackTableManager) src.trackTableManager
					.clone();
		}
		// Unchecked cast: HashSet.clone returns Object. The set is shallow, so both copies share
		// the TrackElement objects.
		dst.metaDataToCheck = (HashSet<TrackElement>) src.metaDataToCheck
				.clone();
		return dst;

	}

	@Override
	public void finalize() {
	};

	// *********************************************************************************
	// ****************** OLD ATTRIBUTES *********************************
	// ********************************************************************************

	public static String PATH_SEPARATOR = System
			.getProperty("file.separator");

	/**
	 * Saved under the "proxy" element by saveProxySettings, with user and password encrypted.
	 */
	public ProxyShop proxySettings = new ProxyShop();

	public Vector<Object> sortOrder = new Vector<Object>();

	/**
	 * Initializes the default accelerators.
	 */
	public void initDefaultAccelerators() {

	}

	final int NULL_ACCELERATOR = 0;

	/**
	 * Returns the characters encoding name.
	 */
	public String getCharEncoding() {
		return CHAR_ENCODING;
	}

	/**
	 * Sets the characters encoding name; it is always UTF-8.
	 */
	public void setCharEncoding(final String charEncoding) {
		CHAR_ENCODING = "UTF-8";
	}

	/**
	 * Returns whether to check for updates.
	 */
	public boolean getCheckUpdate() {
		return checkForUpdates;
	}

	/**
	 * Sets whether to check for updates.
	 */
	public void setCheckUpdate(final boolean checkUpdate) {
		this.checkForUpdates = checkUpdate;
	}

	/**
	 * Sets whether to output debug data.
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	/**
	 * Returns the hot keys.
	 */
	public Hashtable<?, ?> getHotKeys() {
		return hotKeys;
	}

	/**
	 * Sets the hot keys.
	 */
	public void setHotKeys(final Hashtable<?,?> hotKeys) {
		this.hotKeys = hotKeys;
	}

	/**
	 * Returns the load default library.
	 */
	public boolean isLoadDefaultLibrary() {
		return loadDefaultLibrary;
	}

	/**
	 * Sets the load default library.
	 */
	public void setLoadDefaultLibrary(final boolean loadDefaultLibrary) {
		this.loadDefaultLibrary = loadDefaultLibrary;
	}

	/**
	 * Return local color.
	 */
	public RGB getLocalColor() {
		return localColor;
	}

	/**
	 * Sets the local color.
	 */
	public void setLocalColor(final RGB localColor) {
		this.localColor = localColor;
	}

	/**
	 * Sets the maximum number of source items.
	 */
	public void setMaxSourceItems(final int maxSourceItems) {
		this.maxSourceItems = maxSourceItems;
	}

	/** Get the null accelerator constant */
	public int getNULL_ACCELERATOR() {
		return NULL_ACCELERATOR;
	}

	/** Get Path Separator */
	public String getPATH_SEPARATOR() {
		return PATH_SEPARATOR;
	}

	/** Set path separator */
	public void setPATH_SEPARATOR(final String path_separator) {
		PATH_SEPARATOR = path_separator;
	}

	/**
	 * Returns the proxy settings
	 */
	public ProxyShop getProxySettings() {
		return proxySettings;
	}

	/**
	 * Returns the color used to signify remote tracks.
	 */
	public RGB getRemoteColor() {
		return remoteColor;
	}

	/**
	 * Sets the color used to signify remote tracks.
	 */
	public void setRemoteColor(final RGB remoteColor) {
		this.remoteColor = remoteColor;
	}

	/**
	 * Should we rescanLocal when app is loaded?
	 */
	public boolean isRescanLocalOnStartup() {
		return rescanLocalOnStartup;
	}

	/**
	 * Set whether or not Local files should be rescanned when loaded.
	 */
	public void setRescanLocalOnStartup(final boolean rescanLocalOnStartup) {
		this.rescanLocalOnStartup = rescanLocalOnStartup;
	}

	/**
	 * Return Sash Weights
	 */
	public int[] getSashWeights(final String key) {
		return sashWeights.get(key);
	}

	/**
	 * Sets Sash Weight
	 */
	public void putSashWeights(final String key, final int[] weights) {
		sashWeights.put(key, weights);
	}

	/**
	 * Returns whether to ShowIDs
	 */
	public boolean getShowIDs() {
		return showIDs;
	}

	/**
	 * Set whether to showIDs
	 */
	public void setShowIDs(final boolean showIDs) {
		this.showIDs = showIDs;
	}

	/**
	 * Get whether to show Welcome (Splash) at start
	 */
	public boolean isShowWelcome() {
		return showSplash;
	}

	/**
	 * Set whether to show Splash at start.
	 */
	private void setShowWelcome(final boolean showWelcome) {
		this.showSplash = showWelcome;
	}

	/**
	 * Get Sync Color
	 */
	public RGB getSyncColor() {
		return syncColor;
	}

	/**
	 * Set Sync Color
	 */
	public void setSyncColor(final RGB syncColor) {
		this.syncColor = syncColor;
	}

	/**
	 * Get Volume
	 */
	public int getVolume() {
		return volume;
	}

	/**
	 * Set Volume
	 */
	public void setVolume(int volume) {
		// Clamps into 0..100. Example: -5 becomes 0 and 150 becomes 100.
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
		this.volume = volume;
	}

	/**
	 * Get HeaderColor
	 */
	public RGB getHeaderColor() {
		return headerColor;
	}

	private RGB getStatusColor() {
		return statusColor;
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// --
	/**
	 * Encoding
	 */

	String selectedEncoding = "UTF-8";
	String selectedLanguage = "en";

	public String getSelectedEncoding() {
		return selectedEncoding;
	}

	public String getSelectedLanguage() {
		return selectedLanguage;
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// --

	public Vector<Object> getSortOrder() {
		return sortOrder;
	}

	/** Whether to show errors or not. */
	public boolean showErrors = true;

	/** flag to open the browser externally */
	public boolean openBrowserExtern = false;

	/** Returns the open browser externally flag. */
	public boolean isOpenBrowserExtern() {
		return openBrowserExtern;
	}

	/** Returns the UPnP flag. */
	public boolean useUPnP() {
		return useUPnP;
	}

	/** Sets the UPnP flag. */
	public void setUseUPnP(final boolean useUPnP) {
		this.useUPnP = useUPnP;
	}

	// UPnP IDs are strings of length 10
	public synchronized String getUPnPID() {
		// Makes an ID when the stored one is not 10 characters. Each of 10 random bytes is masked
		// to 0..255 and written as two hex digits, with a 0 prepended for values below 16, giving
		// 20 characters. Only the first 10, the first five bytes, are kept. Example: bytes 0x0a,
		// 0xff start the ID "0aff". The method is synchronized so two concurrent first calls
		// cannot produce different IDs.
		if (UPnPID.length() != 10) {
			final Random rand = new Random();
			rand.setSeed(System.currentTimeMillis());
			final byte[] bytes = new byte[10];
			rand.nextBytes(bytes);
			String temp = "";
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(bytes[i] & 0x00ff);
				if (hex.length() == 1) {
					temp = temp + "0";
				}
				if (hex.length() > 2) {
					hex = "AE";
				}
				temp = temp + hex;

			}
			// The result is always 10 characters, so later calls return the same ID, and
			// saveUserSettings stores it under "UPnPID".
			UPnPID = temp.substring(0, 10);
		}
		return UPnPID;
	}

	/** Returns whether errors should be shown. */
	public boolean isShowErrors() {
		return showErrors;
	}

	/** Returns the maximum of source tracks. */
	public int getMaxSourceItems() {
		return maxSourceItems;
	}

	/** Sets the header color. */
	public void setHeaderColor(final RGB headerColor) {
		this.headerColor = headerColor;
	}

	private void setStatusColor(final RGB color) {
		this.statusColor = color;
	}

	public void setOpenBrowserExtern(final boolean openBrowserExtern) {
		this.openBrowserExtern = openBrowserExtern;
	}

	/** Sets the selected encoding */
	public void setSelectedEncoding(final String encoding) {
		selectedEncoding = encoding;
	}

	/** Sets the user language */
	public void setSelectedLanguage(final String language) {
		selectedLanguage = language;
	}

	/** Sets whether the errors should be showed. */
	public void setShowErrors(final boolean showErrors) {
		this.showErrors = showErrors;
	}

	/** Set sort order vector */
	public void setSortOrder(final Vector<Object> sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** Should we rescanRemote when app is loaded? */
	public boolean isRescanRemoteOnStartup() {
		return rescanRemoteOnStartup;
	}

	/**
	 * Set whether or not Remote files should be rescanned when loaded.
	 */
	public void setRescanRemoteOnStartup(final boolean rescanRemoteOnStartup) {
		this.rescanRemoteOnStartup = rescanRemoteOnStartup;
	}

	/**
	 * Only values carrying the "OBF:" prefix are decrypted, after the prefix is stripped. Null and
	 * unprefixed values come back unchanged, so plain values stored in the file are still read.
	 */
	private static String decrypt(String text) {
		if (text != null && text.startsWith("OBF:")) {
			text = text.substring("OBF:".length(), text.length());
			text = blowFish.decryptString(text);

		}

		return text;
	}

	/**
	 * Null and empty strings are returned as they are, so an empty value is stored empty with no
	 * prefix and decrypt passes it straight through.
	 */
	private static String encrypt(String text) {
		if (text != null && !text.equals("")) {
			final String cipher = blowFish.encryptString(text);
			text = "OBF:" + cipher;

		}

		return text;
	}

	/**
	 * Needs a non-null trackTableManager, so it runs only outside headless mode. Steps run in
	 * order, and an exception from setSyncAction ends the method early, leaving every later GUI
	 * setting unread.
	 */
	public void loadGUISettings(final xml prefs)
	{

		loadFilters(prefs);
		headerColor = prefs.loadColor("headerColor", headerColor);
		statusColor = prefs.loadColor("statusColor", statusColor);
		// Always true after a load; any stored "doubleClickPlays" value is not read.
		doubleClickPlays = true;
		showIDs = prefs.getBoolean("showIDs", showIDs);

		highlightSynced = prefs.getBoolean("highlight_synced", highlightSynced);
		highlightRemote = prefs.getBoolean("highlight_remote", highlightRemote);
		// Defaults to false when the key is missing, not to the current field value.
		colorBadRed = prefs.getBoolean("colorBadRed", false);
		// Rebuilds the three row colors from the highlight flags just read.
		setDefaultTrackTableColors(highlightSynced, highlightRemote);

		setVolume(prefs.getInt("volume", volume));

		// setSyncAction throws NumberFormatException for a stored value outside 1..3. Nothing here
		// catches it, so it passes through load() up to create(), where it is reported.
		setSyncAction(prefs.getInt("syncMode", syncMode));
		setColorScheme(prefs.getInt("colorScheme", colorScheme));
		// An empty stored string clears that window's slot to null, so wasWindowOpen and
		// restoreBounds treat it as never saved.
		for (int i = 0; i < kWinList.length; i++) {
			final String winSetting = prefs.get(kWinList[i]);
			if (winSetting.length() > 0) {
				windowSettings[i] = prefs.windowSettingsFromString(winSetting);
			} else {
				windowSettings[i] = null;
			}
		}

		showSplash = prefs.getBoolean("showSplash", showSplash);

		Platform.isSWT();
		showMenuIcons = prefs.getBoolean("showMenuIcons2", showMenuIcons);

		autoCloseDialogs = prefs.getBoolean("autoClose", autoCloseDialogs);

		// The index follows FilterGroup.values() order, and the array is sized by
		// FilterGroup.size(). Each key passes through xmlName and defaults to expanded. Example: a
		// group named "My Group (2)" is read from "treeExpanded_mygroup".
		int index = 0;
		for (final FilterGroup g : FilterGroup.values()) {
			treeExpanded[index] = prefs.getBoolean(
					"treeExpanded_" + Globals.xmlName(g.name), true);
			index++;
		}

		autoOpenTransferDialog = prefs.getBoolean("autoOpenTransferDialog",
				autoOpenTransferDialog);
		autoClearSuccess = prefs.getBoolean("autoClearSuccess",
				autoClearSuccess);

		// Must stay after the early checks here; trackTableManager is null in headless mode.
		trackTableManager.load(prefs);
		trackTableWidths = prefs.getValue("songTableWidths", "");
		transferTableWidths = prefs.getValue("transferTableWidths", "");

		sashWeights = prefs.loadSashWeights(); // splitters

		showPlaylists = prefs.getBoolean("showPlaylists", showPlaylists);
		showArtwork = prefs.getBoolean("showArtwork", showArtwork);
		showFilters = prefs.getBoolean("showFilters2", showFilters);

		iPhoneHostPort = prefs.getValue("iPhoneHostPort", iPhoneHostPort);
		// The user and password are stored with the "OBF:" prefix and decrypted here; unprefixed
		// values come through unchanged.
		iPhoneUser = decrypt(prefs.getValue("iPhoneUser", iPhoneUser));
		iPhonePass = decrypt(prefs.getValue("iPhonePass", iPhonePass));
		iPhoneXferMode = prefs.getValue("iPhoneXferMode", iPhoneXferMode);
		// Enum.valueOf throws IllegalArgumentException for an unknown name, which is caught so the
		// font size falls back to Normal.
		try {
			final String fsc = prefs.getValue("fontSizeChoice",
					FontSizeChoice.Normal.name());
			println("Load Font Size:" + fsc);
			fontSize = FontSizeChoice.valueOf(FontSizeChoice.class, fsc);
		} catch (final Throwable error) {
			fontSize = FontSizeChoice.Normal;
			error.printStackTrace();
		}

	}

	/**
	 * Each key falls back to the field's current value, so a missing key keeps the default; a few
	 * keys use fixed defaults instead. The order matters only where a setter can throw or has side
	 * effects.
	 */
	public void load(final xml prefs) {

		debug = prefs.getBoolean("debug", debug);

		checkForUpdates = prefs.getBoolean("checkForUpdates", checkForUpdates);
		updateURL = prefs.getValue("updateURL", updateURL);
		bugReportHost = prefs.getValue("bugReportHost", bugReportHost);
		licenseServer = prefs.getValue("licenseServer", licenseServer);
		showErrors = prefs.getBoolean("showErrors", showErrors);
		// Defaults to true when missing, not to the current field value.
		avoidDuplicates = prefs.getBoolean("avoidDuplicates", true);
		remoteAdmin = prefs.getBoolean("remoteAdmin", remoteAdmin);
		remoteRescan = prefs.getBoolean("remoteRescan", remoteRescan);

		doStartupLibraryCheck = prefs.getBoolean("doStartupLibraryCheck",
				doStartupLibraryCheck);
		openLibOverviewAtStartup = prefs.getBoolean("openLibOverviewAtStartup",
				openLibOverviewAtStartup);

		// A missing key gives 2. setFileMode ignores values outside 1..3, or fails its assert when
		// assertions are enabled.
		setFileMode(prefs.getInt("fileMode", 2));
		setMinDriveSpace(prefs.getInt("minDriveSpace", minDriveSpace));
		concurrentFileTransfers = prefs.getInt("concurrentFileTransfers",
				concurrentFileTransfers);
		loadDefaultLibrary = prefs.getBoolean("loadOnStartup",
				loadDefaultLibrary);
		autoUpdateITunes = prefs.getBoolean("autoUpdateITunes",
				autoUpdateITunes);
		// Overrides the value just read, so after load() this flag is always true.
		autoUpdateITunes = true;
		metaAllEnabled = prefs.getBoolean("metaAllEnabled", metaAllEnabled);
		metaLocalEnabled = prefs.getBoolean("metaLocalEnabled",
				metaLocalEnabled);
		metaRemoteEnabled = prefs.getBoolean("metaRemoteEnabled",
				metaRemoteEnabled);
		crcEnabled = prefs.getBoolean("crcEnabled", crcEnabled);

		daapEnabled = prefs.getBoolean("daapEnabled", daapEnabled);
		daapPort = prefs.getInt("daapPort", daapPort);

		// The set is rebuilt from scratch. Each changeable element is read from "meta<key>Enabled"
		// after xmlName. Eleven elements (title, genre, artist, album, track and disc numbers and
		// counts, rating, composer, year) default to enabled and the rest to disabled. Example: if
		// a key's string form were "Play Count", the entry would be "metaplaycountenabled".
		metaDataToCheck.clear();
		for (int i = 0; i < TrackElementManager.metaWeCanChange.length; i++) {
			final TrackElement key = TrackElementManager.metaWeCanChange[i];
			final boolean def = TrackElement.kTitle.equals(key)
					|| TrackElement.kGenre.equals(key)
					|| TrackElement.kArtist.equals(key)
					|| TrackElement.kAlbum.equals(key)
					|| TrackElement.kTrackNumber.equals(key)
					|| TrackElement.kDiscNumber.equals(key)
					|| TrackElement.kDiscCount.equals(key)
					|| TrackElement.kTrackCount.equals(key)
					|| TrackElement.kRating.equals(key)
					|| TrackElement.kComposer.equals(key)
					|| TrackElement.kYear.equals(key);
			final boolean enableMetaSetting = prefs.getBoolean(
					Globals.xmlName("meta" + key + "Enabled"), def);
			if (enableMetaSetting) {
				metaDataToCheck.add(key);
			}
		}

		enableTranscode = prefs.getBoolean("enableTranscode", enableTranscode);
		ffmpegPath = prefs.getValue("ffmpegPath", ffmpegPath);
		ffprobePath = prefs.getValue("ffprobePath", ffprobePath);

		useParentPath = prefs.getBoolean("useParentPath", useParentPath);
		uploadParentPath = prefs.getBoolean("uploadParentPath",
				uploadParentPath);
		uploadPlaycount = prefs.getBoolean("uploadPlaycount", uploadPlaycount);
		uploadRatings = prefs.getBoolean("uploadRatings", uploadRatings);
		uploadPlaylists = prefs.getBoolean("uploadPlaylists", uploadPlaylists);
		uploadModifyPlaylists = prefs.getBoolean("uploadModifyPlaylists",
				uploadModifyPlaylists);
		uploadTrash = prefs.getBoolean("uploadTrash", uploadTrash);
		uploadReplaceMetaData = prefs.getBoolean("uploadReplace",
				uploadReplaceMetaData);

		// remote options
		remoteEmptyTrash = prefs
				.getBoolean("remoteEmptyTrash", remoteEmptyTrash);
		deletePlaylists = prefs.getBoolean("deletePlaylists", deletePlaylists);

		libraryName = prefs.getValue("libraryName", libraryName);
		setLastRemoteFileDir(prefs.getValue("lastRemoteFileDir",
				getLastRemoteFileDir()));

		// Values that are not exactly 10 characters are ignored, so cid keeps its prior value
		// (null on a fresh instance).
		final String cachedcid = prefs.getValue("CID", "");
		if (cachedcid != null && cachedcid.length() == 10) {
			cid = cachedcid;
		}

		// Stored with the "OBF:" prefix by saveUserSettings and decrypted here.
		licenseCode = decrypt(prefs.getValue("licenseCode", licenseCode));

		webMaxItems = prefs.getInt("webMaxItems", webMaxItems);
		cloudType = prefs.getValue("cloudType", cloudType);
		lastCloudUser = prefs.getValue("lastCloudUser", lastCloudUser);
		lastCloudPass = prefs.getValue("lastCloudPass", lastCloudPass);
		saveLastCloudPass = prefs.getBoolean("saveLastCloudPass",
				saveLastCloudPass);
		listenPort = prefs.getInt("listenPort", listenPort);
		networkTimeoutSeconds = prefs.getInt("networkTimeoutSeconds",
				networkTimeoutSeconds);
		enableServer = prefs.getBoolean("enableServer", enableServer);

		uploadTracks = prefs.getBoolean("acceptUploads", uploadTracks);
		concurrentFileTransfers = prefs.getInt("concurrentFileTransfers",
				concurrentFileTransfers);

		// AutomateManager.instance must already exist when prefs load, since it is dereferenced
		// directly.
		AutomateManager.instance.load(prefs);

		// A missing or zero install date is replaced by the current time, and saveUserSettings
		// writes it back.
		installDate = prefs.getLong("installDate", installDate);
		if (installDate == 0) {
			installDate = System.currentTimeMillis();
		}

		checkITunesOnStartup = prefs.getBoolean("checkITunesOnStartup2",
				checkITunesOnStartup);
		autoRescanArt = prefs.getBoolean("autoRescanArt", autoRescanArt);

		loadProxySettings(proxySettings, prefs);
		// Goes through setMore, so the Bonjour and AppleScript debug side effects take effect at
		// load.
		loadMoreSettings(prefs);
		loadUploadSettings(uploadFilter, prefs);
		// A missing key reads as "", which never matches the stamp, so a first run also counts as
		// a new version.
		lastVersion = prefs.getValue("last_version", "");
		if (!lastVersion.equals("20150701")) {
			firstTimeNewVersion = true;
		}

		// Stays null when absent; saveUserSettings skips writing it while null.
		userName = prefs.getValue("userName", null);

		// An empty or malformed stored ID makes getUPnPID generate a new one on first use.
		UPnPID = prefs.getValue("UPnPID", "");
		useUPnP = prefs.getBoolean("useUPnP", useUPnP);

		checkDeadlocks = prefs.getBoolean("checkDeadlocks", checkDeadlocks);

		useCanonicalPath = prefs.getBoolean("useCanonicalPath",
				useCanonicalPath);

		// Window, color, table and filter settings load only with a live GUI app; otherwise they
		// keep their defaults.
		if (!Platform.isHeadless() && SuperSyncApp.instance != null) {
			loadGUISettings(prefs);
		}
		m3uPlaylistDirectory = prefs.getValue("m3uPlaylistDirectory",
				m3uPlaylistDirectory);
		println("Loaded... :" + webMaxItems);
	}

	/**
	 * Save the proxy settings into the config file, with user and password
	 * encrypted.
	 */
	public static void saveProxySettings(final ProxyShop proxySettings,
			final xml prefs) {
		final Element proxy = prefs.newElement("proxy");
		prefs.saveBoolean("proxySet", proxySettings.getEnabled(), proxy);
		prefs.saveString("proxyHost", proxySettings.getHost(), proxy);
		prefs.saveInt("proxyPort", proxySettings.getPort(), proxy);
		// Empty user or password values are written empty, not encrypted, because encrypt passes
		// them through.
		prefs.saveString("proxyUser", encrypt(proxySettings.getUser()), proxy);
		prefs.saveString("proxyPass", encrypt(proxySettings.getPass()), proxy);
	}

	public void loadProxySettings(final ProxyShop settings, final xml prefs) {
		prefs.getChild("proxy");
	}

	/**
	 * One boolean per kEventNames entry, keyed by the event name, so the names must match what
	 * loadMoreSettings reads.
	 */
	public void saveMoreSettings(final xml prefs) {
		final Element elem = prefs.newElement("more_debug");
		for (int i = 0; i < kEventNames.length; i++) {
			prefs.saveBoolean(kEventNames[i], moreDebug[i], elem);
		}
	}

	/**
	 * With no "more_debug" section the flags are left as they are; with one, every flag is set,
	 * and missing entries become false.
	 */
	public void loadMoreSettings(final xml prefs) {
		final Element elem = prefs.getChild("more_debug");
		if (elem != null) {
			for (int i = 0; i < kEventNames.length; i++) {
				setMore(i,
						prefs.getBoolean(kEventNames[i], false,
								elem));
			}
		}
	}

	public void saveWebSearchSettings(final xml prefs) {
	}

	/**
	 * Save the upload filter flags into the config file.
	 */
	public void saveUploadSettings(final UploadFilter filter, final xml prefs) {
		if (filter == null) {
			return;
		}
		final Element section = prefs.newElement("uploadfilters");

		// One boolean per filter index, named by UploadFilter.xmlName(i), which loadUploadSettings
		// reads back under the same names.
		for (int i = 0; i < UploadFilter.numFilters(); i++) {
			final String name = UploadFilter.xmlName(i);

			final boolean enabled = filter.getFilter(i);

			prefs.saveBoolean(name, enabled, section);
		}

	}

	/**
	 * With no "filters" section every filter keeps its current state; with one, a filter missing
	 * from it becomes not globally filtered.
	 */
	public void loadFilters(final xml prefs) {
		final Element section = prefs.getChild("filters");

		final TrackFilter[] filters = TrackFilterManager.getInstance()
				.getPossibleGlobalFilters();
		if (section != null) {
			for (int i = 0; i < filters.length; i++) {
				final String name = filters[i].xmlName();

				final boolean enabled = prefs.getBoolean(name, false, section);

				filters[i].setGloballyFiltered(enabled);
			}
		}
	}

	/**
	 * Writes every possible global filter, so the next loadFilters finds an entry for each.
	 */
	public void saveFilters(final xml prefs) {
		final Element section = prefs.newElement("filters");

		final TrackFilter[] filters = TrackFilterManager.getInstance()
				.getPossibleGlobalFilters();
		for (int i = 0; i < filters.length; i++) {
			final String name = filters[i].xmlName();

			prefs.saveBoolean(name, filters[i].isGlobalFiltered(), section);
		}

	}

	/**
	 * Missing entries take UploadFilter.getDefault(i), and a missing section leaves the filter
	 * untouched.
	 */
	public void loadUploadSettings(final UploadFilter filter, final xml prefs) {
		final Element section = prefs.getChild("uploadfilters");
		if (section != null) {
			for (int i = 0; i < UploadFilter.numFilters(); i++) {
				final String name = UploadFilter.xmlName(i);

				final boolean enabled = prefs.getBoolean(name,
						UploadFilter.getDefault(i), section);

				filter.setFilter(i, enabled);
			}
		}
	}

	/**
	 * False when headless, for unknown names, or for windows whose slot was never filled.
	 */
	public boolean wasWindowOpen(final String winName) {
		if (Platform.isHeadless()) {
			return false;
		}

		final int id = Globals.winToIndex(winName);
		if (id >= 0 && windowSettings[id] != null) {
			return windowSettings[id].visible;
		}
		return false;
	}

	/**
	 * A non-null shell first records its bounds, which also creates the slot, and then marks it
	 * visible. A null shell marks it hidden and keeps the last bounds. Returns false when
	 * headless, for an unknown name, or when the slot does not exist, which happens only with a
	 * null shell for a window never saved.
	 */
	public boolean setWindowOpen(final String winName, final Shell shell) {
		if (Platform.isHeadless()) {
			return false;
		}

		final int id = Globals.winToIndex(winName);
		if (id < 0) {
			return false;
		}

		if (shell != null) {
			saveBounds(shell, winName);
		}
		if (windowSettings[id] != null) {
			final boolean vis = shell != null;
			windowSettings[id].visible = vis;

			return true;
		}
		return false;
	}

	public void saveBounds(final Shell shell, final String title) {
		if (shell == null || Platform.isHeadless()) {
			return;
		}

		// Returns early for disposed shells because SWT throws when getBounds is called on a
		// disposed widget.
		if (shell.isDisposed()) {
			return;
		}

		final int id = Globals.winToIndex(title);
		if (id == -1) {
			println("saveBounds failed on " + title);
			return;
		}

		final Rectangle r = shell.getBounds();
		final boolean m = shell.getMaximized();

		// The first save creates the slot; later saves update the same object, and restoreBounds
		// reads that object.
		if (windowSettings[id] == null) {
			windowSettings[id] = new WindowSettings(r, m);
		} else {
			windowSettings[id].maximized = m;
			windowSettings[id].bounds = r;
		}
	}

	/**
	 * Restores size, position and maximized state.
	 */
	public boolean restoreBounds(final Shell shell, final String title) {
		return restoreBounds(shell, title, false);
	}

	/**
	 * Moves the window to its saved position and keeps its current size.
	 */
	public boolean restoreLocation(final Shell shell, final String title) {
		return restoreBounds(shell, title, true);
	}

	/**
	 * @return true if actually set
	 */
	public boolean restoreBounds(final Shell shell, final String title,
			final boolean positionOnly) {
		if (shell == null) {
			return false;
		}
		final int id = Globals.winToIndex(title);
		if (id == -1) {
			println("restore bounds failed on " + title);
			return false;
		}
		if (windowSettings[id] == null) {
			return false;
		}
		final Rectangle r = windowSettings[id].bounds;
		final boolean isMaximized = windowSettings[id].maximized;

		if (r == null) {
			return false;
		}

		// A saved position of (0, 0) counts as unset and is not applied. The shell keeps its
		// current width and height.
		if (positionOnly) {
			if (r.x == 0 && r.y == 0) {
				return false;
			}
			final Rectangle rr = shell.getBounds();
			rr.x = r.x;
			rr.y = r.y;
			shell.setBounds(rr);
			return true;
		}
		// Empty or negative saved sizes are rejected before anything is applied.
		if (r.width <= 0 || r.height <= 0) {
			return false;
		}

		// With one monitor, a saved size larger than the screen is clamped. Example: 2000x1200 on
		// a 1920x1080 monitor becomes 1920x1080 and keeps its saved x and y. r is the stored
		// Rectangle, so the clamped size stays in windowSettings. A maximized window skips
		// setBounds and only has setMaximized applied.
		final int monitorCount = shell.getDisplay().getMonitors().length;
		if (monitorCount <= 1) {
			if (r != null && !isMaximized) {
				// clamp the window to the size of the single monitor
				final Rectangle monBounds = shell.getDisplay().getMonitors()[0]
						.getBounds();

				if (r.width > monBounds.width) {
					r.width = monBounds.width;
				}
				if (r.height > monBounds.height) {
					r.height = monBounds.height;
				}

				shell.setBounds(r);
			}
		} else {
			shell.setBounds(r);
		}
		shell.setMaximized(isMaximized);

		return true;
	}

	/**
	 * Callers must skip this in headless mode; trackTableManager is dereferenced at the end.
	 */
	public void saveGUISettings(final xml prefs) {
		assert !Platform.isHeadless();

		saveFilters(prefs);

		prefs.saveSashWeights(sashWeights); // General Splitters

		// Every window slot is written under its kWinList name, including slots that are still
		// null.
		for (int i = 0; i < kWinList.length; i++) {
			final String wv = prefs
					.windowSettingsToString(windowSettings[i]);
			prefs.save(kWinList[i], wv);
		}

		prefs.saveBoolean("highlight_synced", highlightSynced);
		prefs.saveBoolean("highlight_remote", highlightRemote);

		prefs.saveBoolean("doubleClickPlays", doubleClickPlays);
		prefs.saveBoolean("openBrowserExtern", openBrowserExtern);
		prefs.saveBoolean("colorBadRed", colorBadRed);

		assert fontSize != null;
		prefs.saveValue("fontSizeChoice", fontSize.name());

		int index = 0;
		for (final FilterGroup g : FilterGroup.values()) {
			prefs.saveBoolean("treeExpanded_" + Globals.xmlName(g.name),
					treeExpanded[index]);
			index++;
		}

		prefs.saveBoolean("showFilters2", showFilters);
		prefs.saveBoolean("showPlaylists", showPlaylists);
		prefs.saveBoolean("showArtwork", showArtwork);

		prefs.save("songTableWidths", trackTableWidths);
		prefs.save("transferTableWidths", transferTableWidths);
		prefs.saveSashWeights(sashWeights); // splitters

		// Written only when true; when it is false the key is left out, and load falls back to the
		// field's current value.
		if (showIDs) {
			prefs.saveBoolean("showIDs", showIDs);
		}
		prefs.saveBoolean("openBrowserExtern", openBrowserExtern);

		prefs.saveInt("volume", volume);

		prefs.saveInt("colorScheme", colorScheme);

		prefs.saveBoolean("showMenuIcons2", showMenuIcons);
		prefs.saveBoolean("showSplash", showSplash);

		trackTableManager.save(prefs);

	}

	/**
	 * Adds every setting to a new xml object and writes it with the final prefs.save(), so a
	 * failure partway through leaves the file as it was. A failure to create the xml object is
	 * logged and rethrown as an IOException.
	 */
	public void saveUserSettings(final File f) throws IOException {
		xml prefs;
		try {
			prefs = new xml(f);

		}

		catch (final Throwable error) {
			DebugLog.report(error,
					"Unable to create preferences xml: f=" + f.getAbsolutePath()
							+ " exists=" + f.exists());

			// Other throwables become a bare IOException; their details are only in the DebugLog
			// entry above.
			if (error instanceof IOException) {
				throw (IOException) error;
			}
			throw new IOException();
		}

		saveProxySettings(proxySettings, prefs);
		saveUploadSettings(uploadFilter, prefs);
		saveMoreSettings(prefs);

		prefs.saveBoolean("showErrors", showErrors);
		prefs.saveBoolean("avoidDuplicates", avoidDuplicates);
		prefs.saveBoolean("remoteAdmin", remoteAdmin);
		prefs.saveBoolean("remoteRescan", remoteRescan);
		prefs.saveBoolean("doStartupLibraryCheck", doStartupLibraryCheck);
		prefs.saveBoolean("openLibOverviewAtStartup", openLibOverviewAtStartup);

		prefs.saveBoolean("loadOnStartup", loadDefaultLibrary);
		prefs.saveBoolean("autoUpdateITunes", autoUpdateITunes);
		prefs.saveBoolean("metaAllEnabled", metaAllEnabled);
		prefs.saveBoolean("metaLocalEnabled", metaLocalEnabled);
		prefs.saveBoolean("metaRemoteEnabled", metaRemoteEnabled);
		prefs.saveBoolean("crcEnabled", crcEnabled);
		prefs.saveBoolean("daapEnabled", daapEnabled);
		prefs.saveInt("daapPort", daapPort);

		// Mirrors load(): one flag per changeable element, true when it is in metaDataToCheck.
		for (int i = 0; i < TrackElementManager.metaWeCanChange.length; i++) {
			final boolean enabled = metaDataToCheck
					.contains(TrackElementManager.metaWeCanChange[i]);
			prefs.saveBoolean(Globals.xmlName("meta"
					+ TrackElementManager.metaWeCanChange[i] + "Enabled"),
					enabled);
		}

		prefs.saveBoolean("enableTranscode", enableTranscode);
		prefs.saveString("ffmpegPath", ffmpegPath);
		prefs.saveString("ffprobePath", ffprobePath);
		prefs.saveBoolean("useParentPath", useParentPath);
		prefs.saveBoolean("uploadParentPath", uploadParentPath);
		prefs.saveBoolean("uploadPlaycount", uploadPlaycount);
		prefs.saveBoolean("uploadRatings", uploadRatings);
		prefs.saveBoolean("uploadPlaylists", uploadPlaylists);
		prefs.saveBoolean("uploadTrash", uploadTrash);
		prefs.saveBoolean("uploadReplace", uploadReplaceMetaData);
		prefs.saveBoolean("remoteEmptyTrash", remoteEmptyTrash);
		prefs.saveBoolean("deletePlaylists", deletePlaylists);
		prefs.saveBoolean("uploadModifyPlaylists", uploadModifyPlaylists);

		// Written only when true; with the key missing, load keeps the current value, which is
		// false on a fresh instance.
		if (debug) {
			prefs.saveBoolean("debug", debug);
		}

		prefs.saveInt("syncMode", syncMode);
		prefs.saveInt("fileMode", fileMode);
		prefs.saveInt("minDriveSpace", minDriveSpace);

		prefs.saveBoolean("autoClose", autoCloseDialogs);

		prefs.saveBoolean("checkITunesOnStartup2", checkITunesOnStartup);
		prefs.saveBoolean("autoRescanArt", autoRescanArt);

		AutomateManager.instance.save(prefs);

		prefs.saveInt("webMaxItems", webMaxItems);
		prefs.saveInt("concurrentFileTransfers", concurrentFileTransfers);

		// Same fallback as load(), so a settings file always carries an install date.
		if (installDate == 0) {
			installDate = System.currentTimeMillis();
		}
		prefs.saveLong("installDate", installDate);
		prefs.saveBoolean("checkForUpdates", checkForUpdates);
		prefs.saveValue("updateURL", updateURL);
		prefs.saveValue("bugReportHost", bugReportHost);
		prefs.saveValue("licenseServer", licenseServer);

		prefs.save("language", Dictionary.selectedLanguage);

		prefs.saveValue("libraryName", libraryName);
		prefs.saveValue("lastRemoteFileDir", getLastRemoteFileDir());

		// Encrypted with the "OBF:" prefix, which load() strips and decrypts.
		prefs.saveValue("licenseCode", encrypt(licenseCode));

		prefs.saveInt("listenPort", listenPort);
		prefs.saveBoolean("enableServer", enableServer);

		prefs.saveBoolean("acceptUploads", uploadTracks);

		prefs.saveValue("iPhoneHostPort", iPhoneHostPort);
		prefs.saveValue("iPhoneUser", encrypt(iPhoneUser));
		prefs.saveValue("iPhonePass", encrypt(iPhonePass));
		prefs.saveValue("iPhoneXferMode", iPhoneXferMode);
		// The stamp load() compares against to set firstTimeNewVersion on the next run.
		prefs.saveValue("last_version", "20150701");

		if (userName != null) {
			prefs.saveValue("userName", userName);
		}

		prefs.saveValue("cloudType", cloudType);
		prefs.saveValue("lastCloudUser", lastCloudUser);
		prefs.saveValue("lastCloudPass", lastCloudPass);
		prefs.saveBoolean("saveLastCloudPass", saveLastCloudPass);

		// getUPnPID generates an ID if needed, so the saved value is always 10 characters.
		prefs.saveValue("UPnPID", getUPnPID());
		prefs.saveBoolean("useUPnP", useUPnP);
		prefs.saveBoolean("useCanonicalPath", useCanonicalPath);
		prefs.saveBoolean("checkDeadlocks", checkDeadlocks);
		prefs.saveValue("m3uPlaylistDirectory", m3uPlaylistDirectory);

		prefs.saveInt("networkTimeoutSeconds", networkTimeoutSeconds);
		prefs.saveBoolean("autoOpenTransferDialog", autoOpenTransferDialog);
		prefs.saveBoolean("autoClearSuccess", autoClearSuccess);

		prefs.saveValue("MAJOR_VERSION", "6.1.1");

		// GUI settings are written only when not headless, matching the guard load() uses before
		// reading them.
		if (!Platform.isHeadless()) {
			saveGUISettings(prefs);
		}

		saveWebSearchSettings(prefs);

		// cid is written only when non-null, and load() accepts it back only at length 10.
		if (cid != null)
			prefs.saveValue("CID", cid);

		prefs.save();
	}

	/**
	 * Builds a File named "license" inside the etc directory from Directories.instance.
	 */
	public static File getLicenseFile() {
		return new File(getEtcDir(), "license");
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	/**
	 * (en=English, es=Spanish, ja=Japanese, zhcn=Chinese/China, zhtw=Chinese/Taiwan)
	 */
	public boolean shouldShowMnemonics()
	{
		final String lang = Dictionary.selectedLanguage;
		// Mnemonics are turned off on Mac and for the ko, ja, zhcn and zhtw language codes; every
		// other case returns true.
		if (Platform.isMac() || lang.equals("ko") || lang.equals("ja")
				|| lang.equals("zhcn") || lang.equals("zhtw")) {
			return false;
		}
		return true;
	}

	public int getSyncMode() {
		return syncMode;
	}

	public boolean isModeDownload() {
		if (syncMode == 1) {
			return true;
		}
		return false;
	}

	public boolean isModeUpload() {
		if (syncMode == 2) {
			return true;
		}
		return false;
	}

	public boolean isModeSynchronize() {
		if (syncMode == 3) {
			return true;
		}
		return false;
	}

	// 1 = download, 2 = upload, 3 = synchronize
	public void setSyncAction(final int mode) throws NumberFormatException {
		// Only 1, 2 or 3 are stored. Example: setSyncAction(4) throws NumberFormatException("bad
		// value:4") and syncMode keeps its old value.
		switch (mode) {
		case 1:
		case 2:
		case 3:
			syncMode = mode;
			break;
		default:
			throw new NumberFormatException("bad value:" + mode);
		}
	}

	public void setUseParentPath(final boolean ppath) {
		useParentPath = ppath;
	}

	public boolean getUseParentPath() {
		return useParentPath;
	}

	/**
	 * Values outside 1..3 leave fileMode unchanged; with assertions enabled they raise
	 * AssertionError instead.
	 */
	public void setFileMode(final int mode) throws NumberFormatException {
		switch (mode) {
		case 1:
		case 2:
		case 3:
			fileMode = mode;
			break;
		default:
			assert false;
			break;
		}

	}

	public String getSyncActionString() {
		return Globals.getSyncActionString(syncMode);
	}

	public static String getSyncActionString(final int setting) {
		return "Synchronize";
	}

	public boolean isAutoOpenTransferDialog() {
		return autoOpenTransferDialog;
	}

	boolean autoUpdateITunes = false;

	public boolean metaAllEnabled = true;

	public boolean metaLocalEnabled = true;

	public boolean metaRemoteEnabled = true;

	public boolean crcEnabled = true;

	/**
	 * Rebuilt by load() from per-element flags, read by enableMetaUpdate, and written element by
	 * element in saveUserSettings; clone() gives each copy its own set.
	 */
	public HashSet<TrackElement> metaDataToCheck = new HashSet<TrackElement>();

	public boolean enableTranscode = true;

	private boolean autoCloseDialogs = false;

	public boolean autoUpdateITunes() {
		return autoUpdateITunes;
	}

	public void setAutoUpdateITunes(final boolean v) {
		autoUpdateITunes = v;
	}

	public void setAutoOpenTransferDialog(final boolean transferDialog) {
		autoOpenTransferDialog = transferDialog;
	}

	public boolean getUploadParentPath() {
		return uploadParentPath;
	}

	public void setUploadParentPath(final boolean filter) {
		uploadParentPath = filter;
	}

	public boolean getUploadPlaycount() {
		return uploadPlaycount;
	}

	public void setUploadPlaycount(final boolean filter) {
		uploadPlaycount = filter;
	}

	public boolean getUploadRatings() {
		return uploadRatings;
	}

	public void setUploadRatings(final boolean filter) {
		uploadRatings = filter;
	}

	public boolean getUploadPlaylists() {
		return uploadPlaylists;
	}

	public void setUploadPlaylists(final boolean filter) {
		uploadPlaylists = filter;
	}

	/**
	 * A null value is normalised to "" on read as well as on set.
	 */
	public String getIPhoneHostPort() {
		if (iPhoneHostPort == null) {
			iPhoneHostPort = "";
		}
		return iPhoneHostPort;
	}

	public void setIPhoneHostPort(final String string) {
		iPhoneHostPort = string;
		if (iPhoneHostPort == null) {
			iPhoneHostPort = "";
		}
	}

	/**
	 * An empty or null user becomes "root" and is stored in the field, so the next save writes
	 * "root" encrypted.
	 */
	public String getIPhoneUser() {
		if (iPhoneUser == null || iPhoneUser.length() == 0) {
			iPhoneUser = "root";
		}
		return iPhoneUser;
	}

	/**
	 * Null is stored as "", which the getter then turns into "root".
	 */
	public void setIPhoneUser(final String user) {
		iPhoneUser = user;
		if (iPhoneUser == null) {
			iPhoneUser = "";
		}
	}

	public String getIPhonePass() {
		return iPhonePass;
	}

	public void setIPhonePass(final String pass) {

		iPhonePass = pass;
	}

	/**
	 * Valid ids run from 0 to FilterGroup.size() - 1, in FilterGroup.values() order; others throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isTreeExpanded(final int id) {
		return treeExpanded[id];
	}

	public void setTreeExpanded(final int id, final boolean playlistsExpanded) {
		if (treeExpanded[id] != playlistsExpanded) {
			treeExpanded[id] = playlistsExpanded;
		}
	}

	public void setUploadModifyPlaylists(final boolean enabled) {
		uploadModifyPlaylists = enabled;
	}

	public boolean isUploadModifyPlaylists() {
		return uploadModifyPlaylists;
	}

	public void setIPhoneXferMode(final String iPhoneXferMode) {
		this.iPhoneXferMode = iPhoneXferMode;
	}

	public String getIPhoneXferMode() {
		return iPhoneXferMode;
	}

	/**
	 * Parses the stored string on every call, so callers get a new array each time.
	 */
	public int[] getTrackTableWidths() {
		return xml.intsFromString(trackTableWidths);
	}

	public boolean getAvoidDuplicates() {
		return avoidDuplicates;
	}

	public void setAvoidDuplicates(final boolean avoidDuplicates) {
		this.avoidDuplicates = avoidDuplicates;
	}

	/**
	 * Stored as a string so saveGUISettings can write it directly under "songTableWidths".
	 */
	public void setTrackTableWidths(final int[] columnWidth) {
		trackTableWidths = xml.intsToString(columnWidth);
	}

	public int[] getTransferTableWidths() {
		return xml.intsFromString(transferTableWidths);
	}

	public void setTransferTableWidths(final int[] columnWidth) {
		transferTableWidths = xml.intsToString(columnWidth);
	}

	public boolean hideRemoteSynched() {
		return hideRemoteSynched;
	}

	public void setHideRemoteSynched(final boolean on) {
		hideRemoteSynched = on;
	}

	public void setAutoCloseDialogs(final boolean autoCloseDialogs) {
		this.autoCloseDialogs = autoCloseDialogs;
	}

	public boolean getAutoCloseDialogs() {
		return autoCloseDialogs;
	}

	// //////////////////////////////////////////////////////////////////////////
	// / ///////// ---> WEB SETTINGS <--- ///////////////
	// ////////////////////////////////////////////////////////////////////////

	public void setWebMaxItems(final int valueID) {
		println("setWebMaxItems:" + valueID);
		webMaxItems = valueID;
	}

	public int getWebMaxItems() {
		println("getWebMaxItems:" + webMaxItems);
		return webMaxItems;
	}

	private boolean showMenuIcons = true;

	public FontSizeChoice fontSize = FontSizeChoice.Normal;

	public boolean uploadArt = true;

	public boolean modifyArt = false;

	public String lastCloudUser = "", lastCloudPass = "";

	public boolean saveLastCloudPass = true;

	public void setShowMenuIcons(final boolean on) {
		showMenuIcons = on;

	}

	public boolean getShowMenuIcons() {
		return showMenuIcons;
	}

	public boolean getCheckITunesOnStartup() {
		return checkITunesOnStartup;
	}

	public void setCheckITunesOnStartup(final boolean checkITunesOnStartup) {
		this.checkITunesOnStartup = checkITunesOnStartup;
	}

	public boolean getAutoRescanArt() {
		return autoRescanArt;
	}

	public void setAutoRescanArt(final boolean autoRescanArt) {
		this.autoRescanArt = autoRescanArt;
	}

	public void setConcurrentFileTransfers(final int transfers) {
		concurrentFileTransfers = transfers;
	}

	public int getConcurrentFileTransfers() {
		return concurrentFileTransfers;
	}

	/**
	 * metaAllEnabled is a master switch. When it is false this returns false even for elements in
	 * metaDataToCheck; when it is true the answer is set membership.
	 */
	public boolean enableMetaUpdate(final TrackElement element) {
		if (!metaAllEnabled) {
			return false;
		}
		final boolean b = metaDataToCheck.contains(element);
		return b;
	}

	/**
	 * Removes all spaces (replaceAll removes every space, so the loop runs once), cuts at the
	 * first "(", removes "#", then lowercases. Example: "Track # (Disc)" becomes "Track#(Disc)",
	 * then "Track#", "Track", and finally "track". A null name throws NullPointerException.
	 */
	public static final String xmlName(String name) {
		for (; name.indexOf(' ') != -1;) {
			name = name.replaceAll(" ", "");
		}
		final int paren = name.indexOf("(");
		if (paren != -1) {
			name = name.substring(0, paren);
		}
		name = NuUtils.searchAndReplace(name, "#", "");
		return name.toLowerCase();
	}

	public boolean getModifyTracks() {
		return uploadReplaceMetaData;
	}

	public boolean getUploadTracks() {
		return uploadTracks;
	}

	public String getLastRemoteFileDir() {
		return lastRemoteFileDir;
	}

	public void setLastRemoteFileDir(final String lastRemoteFileDir) {
		this.lastRemoteFileDir = lastRemoteFileDir;
	}

	public boolean trashToPlaylist() {
		return true;
	}

	/**
	 * Replaces the singleton but does not set firstLoad, so the asserts in getInstance still fail
	 * if create() never ran.
	 */
	public static void setGlobals(final Globals globals) {
		assert globals != null;
		Globals.globals = globals;

	}

	/**
	 * Saves the prefs of the singleton, not of any other instance. The prefs and the user list are
	 * each tried and reported on their own, so a failure in one does not stop the other.
	 */
	public static void save() {
		// this writes the prefs .xml file out
		final Globals g = getGlobals();

		final File file = Directories.instance.getPrefsFile();

		try {
			g.saveUserSettings(file);
		}

		catch (final Throwable error) {
			g.report(error, "Error saving prefs: "
					+ Directories.instance.getPrefsFile());
		}

		try {
			UserListFile.save();
		} catch (final Throwable error) {
			g.report(error, "Error saving users");
		}
	}

	public void setFontSizeChoice(final FontSizeChoice choice) {
		fontSize = choice;
	}

	public boolean hasFFMPEG() {
		return true;
	}

	public long getTransferLogMaxFileSize() {
		return 0;
	}

	public String getFFMEGPath() {
		return ffmpegPath;
	}

	public String getFFProbePath() {
		return ffprobePath;
	}

	public void setFFMEGPath(final String path) {
		assert path != null;

		ffmpegPath = path;
	}

	public void setFFProbePath(final String path) {
		assert path != null;
		ffprobePath = path;
	}

	public String getPlaylistDir() {
		return m3uPlaylistDirectory;
	}

	/**
	 * A null or missing directory clears the setting to ""; an existing one is stored as its
	 * absolute path.
	 */
	public void setPlaylistDir(final File dir) {
		if (dir != null && dir.exists()) {
			m3uPlaylistDirectory = dir.getAbsolutePath();
		} else {
			m3uPlaylistDirectory = "";
		}
	}

	public static void setDemo(final boolean value) {
		if (value != demo) {
			Globals.demo = value;
		}
	}

	public static boolean isDemo() {
		return demo;
	}
	/**
	 * Demo mode is on exactly when the license manager reports the license is not current.
	 */
	public static void licenseChanged(LicenseManager lm) {
		setDemo(!lm.isCurrent());
	}

	public static File getTempDir() {
		return Directories.instance.getTempDir();
	}

	public static File getEtcDir() {
		return Directories.instance.getEtcDir();
	}

	/**
	 * Flips the flag and writes prefs at once. save() writes the singleton returned by
	 * getGlobals(), so the change is stored only when this object is that singleton.
	 */
	public boolean toggleAutoClear() {
		autoClearSuccess = !autoClearSuccess;
		save();
		return autoClearSuccess;
	}
}
