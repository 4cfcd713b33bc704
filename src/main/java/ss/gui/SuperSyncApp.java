/*
 * Main application window: builds the widget tree, wires itself as listener to the track,
 * playlist, queue, filter, player and source singletons, and turns their callbacks into screen
 * updates. initComponents creates the event manager and menu before createLayout, because the
 * tables and tree install menus taken from appMenu; applicationStarted then runs
 * scheduleStartupTasks, which reopens windows, checks licensing and integrity and loads the saved
 * libraries. The left pane holds the filter tree and artwork canvas, and the right pane is a
 * StackLayout that switches between the track tables and the playlist inspector. Many callbacks
 * only set flags such as needUpdateMenus or newUploadsToDisplay, which runTask later consumes.
 * Widget work is wrapped in SWTAsync tasks, queued with run or waited for with block when a dialog
 * result is needed afterwards. quit saves window, sash and source state once and then ends the
 * process.
 */
package ss.gui;

import com.supersync.CocoaMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

import ss.filters.IFilterChangeListener;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.canvas.TrackInfoCanvas;
import ss.gui.controls.GUI;
import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IFontChangeable;
import ss.gui.controls.IPeriodicEventListener;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.controls.PlaylistInspectorView;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.GetInfoDialog;
import ss.gui.dialog.LibraryOverviewWindow;
import ss.gui.dialog.LogWindow;
import ss.gui.dialog.RescanWindow;
import ss.gui.dialog.TransferWindow;
import ss.gui.menu.AppMenu;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.tables.SuperTable;
import ss.gui.tables.TTable;
import ss.gui.tables.TrackData;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.itunes.ITunesUtil;
import ss.license.License;
import ss.license.LicenseManager;
import ss.license.LicenseManagerImpl;
import ss.license.LicenseState;
import ss.license.StoreCheck;
import ss.logs.TransferLog;
import ss.net.ConnectionFactory;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.queues.CopyQueue;
import ss.queues.Player;
import ss.queues.QueueListener;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.ISuperSyncApp;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.SyncLoader;
import ss.supersync.TTableID;
import ss.supersync.Version;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackCache;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.AppleScript;
import ss.util.ComputerID;
import ss.util.DateParser;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;
import ss.util.thread.UpdateManager;

/**
 * Main application window: builds the GUI and reacts to source, track,
 * queue and filter events.
 */
public class SuperSyncApp extends GUI implements Listener, SelectionListener,
		SuperSyncConstants, Version, QueueListener, TrackListener,
		IPeriodicEventListener, IFilterChangeListener, SourceListener,
		PlaylistListener, ISuperSyncApp, ss.queues.PlayerListener {

	/**
	 * Filter tables for genre, artist and album, built by createTTables; their cell flags are kept
	 * in step with trackTable by applyGlobals and setDebugIDs.
	 */
	public TTable genreTable;
	public TTable artistTable;
	public TTable albumTable;
	/**
	 * Holds the three filter tables by TTableID ordinal; createLayout allocates three slots before
	 * createTable fills them, so the array must exist before any table is built.
	 */
	public TTable[] tTables;
	public FilterTree filterTree;
	/**
	 * Singletons captured once when the window is constructed; a later change to the singleton
	 * fields is not seen through these references.
	 */
	public final Player player = Player.instance;
	public final CopyQueue downloadQueue = CopyQueue.downloadQueue;
	public final CopyQueue uploadQueue = CopyQueue.uploadQueue;
	public final TrackCache cacheManager = TrackCache.instance;
	public final TrackManager trackManager = TrackManager.instance;
	public final PlaylistManager playlistManager = PlaylistManager.instance;
	public TrackTable trackTable;
	public StatusFooter footer;

	static final String version = "SuperSync";

	/**
	 * Set to the current SuperSyncApp
	 */
	public static SuperSyncApp instance;

	public static boolean licenseProblem = false;

	/**
	 * Status toolbar, registered with SelectedTracks and the heartbeat in createLayout and
	 * unregistered from the heartbeat in quit.
	 */
	public SyncToolBar stb;

	/**
	 * Gates the extra key and selection logging in handleEvent, widgetSelected and
	 * widgetDefaultSelected.
	 */
	boolean moreDebug = false;
	/**
	 * Set by scheduleStartupTasks when the license kind does not match the build or preload
	 * reports a failed integrity check; saved libraries are then not loaded and a queued task
	 * quits the app.
	 */
	boolean hacked = false;

	/**
	 * Set once the startup tasks have finished loading the libraries.
	 */
	private boolean appStarted;

	/**
	 * Artwork and track info panel below the filter tree; resetViewMode shows or hides it from
	 * Globals.showArtwork.
	 */
	private TrackInfoCanvas trackInfoPanel;

	/**
	 * Raised by source, track, selection and sync callbacks and cleared by runTask, which then
	 * rebuilds the menus once however many callbacks set it.
	 */
	volatile boolean needUpdateMenus = false;
	boolean needClearAll = false;

	public GUIHeartbeat guiHeartbeat;

	public final boolean kVirtualSelectAll = true;

	/**
	 * Cleared by showAll(boolean); applyGlobals calls refilter when it is true and no full table
	 * refresh is needed.
	 */
	public boolean filterTableChanged = false;

	public SashForm filterSash;

	public boolean rescanCLI = false;

	/**
	 * Set by tracksChanged when an added track carries kNewUpload; runTask clears it and shows all
	 * tracks, but only while the filter manager is in its show-all state.
	 */
	boolean newUploadsToDisplay = false;
	static boolean appStore = false;

	PlaylistInspectorView playlistView;
	TrackFilterManager tfm;

	/**
	 * Platform line separator, as a string and as the bytes of the default charset.
	 */
	public static final String lf = System.getProperty("line.separator");
	public static final byte lfb[] = System.getProperty("line.separator")
			.getBytes();
	/**
	 * Reset to null by resetLicense before the license manager is refreshed.
	 */
	private static String pub = null;

	final String not_act_msg = "Your SuperSync license is not activated for this computer.\n\n"
			+ "Please re-register your copy to associate it with this computer.\n"
			+ "This can happen if you upgrade a computer. You are allowed two\n"
			+ "upgrades per license.";
	/**
	 * Filter-pane settings saved by viewPlaylists, which forces its own values, and put back by
	 * viewTracks; applyGlobals overwrites them with the newly applied settings.
	 */
	volatile boolean autoSyncInProgress = false;
	boolean saveShowArtwork = false;
	boolean saveShowFilters = false;
	boolean saveShowPlaylists = false;
	TableItem savedtrackTableSelection[];
	boolean needLocalRescan = false;
	boolean justFlushed = false;
	int lastDoneAddingCount = 0;

	/**
	 * Transfer log path under the log directory; the file itself is not created here.
	 */
	public File getTransferLogFile() {
		return new File(Directories.instance.getLogDir(), "transfers.txt");
	}

	public static final String getCopyright() {
		return "© 2006-2015 media-vendor.example - All Rights Reserved";
	}

	/**
	 * MAJOR_VERSION comes from the implemented Version interface.
	 */
	public static final String getPublicVersion() {
		return MAJOR_VERSION;
	}

	public boolean isPlaying() {
		// Answers false when the Player singleton was null when this window was constructed.
		return player != null ? player.isPlaying() : false;
	}

	public static final String getAppName() {
		return "SuperSync";
	}

	public boolean isDemo() {
		return Globals.isDemo();
	}

	public static final String getAppNameAndVersion() {
		return getAppName() + " " + getVersion();
	}

	public static final String getVersion() {
		return getPublicVersion();
	}

	/**
	 * Drops the cached public key and pushes the freshly refreshed license manager into Globals.
	 */
	public void resetLicense() {
		pub = null;
		Globals.licenseChanged(LicenseManager.refresh());
	}

	/**
	 * Returns the kind of license key for the given public key.
	 */
	public static final int checkKey(String publicKey) {
		if (publicKey.equals("PB1")) {
			if (LicenseManager.getInstance().isAppExpired()
					|| LicenseManager.getInstance().isLicenseExpired()) {
				return 1;
			} else
				return 0;
		}
		if (publicKey.startsWith("app_store"))
			return 0;
		if (Globals.isDemo() && publicKey.equals("DEMO1"))
			return 0;
		if (publicKey.equals(SuperSync.getPublicKey()))
			return 2;

		return 0;
	}

	public void createTrackTable(Composite parent) {

		// Builds the song table; appMenu must already exist because the track context menu is
		// taken from it below.
		trackTable = new TrackTable(getGlobals().trackTableManager, parent);
		trackTable.setTableName("Song Table");
		trackTable.init();

		trackTable.showIDs = getGlobals().getShowIDs();
		trackTable.useRed = getGlobals().colorBadRed;
		Table table = trackTable.getTable();

		// Spans two grid columns and takes all spare space in both directions, so the song table
		// fills the rest of the sash below the filter tables.
		GridData layout = new GridData();
		layout.horizontalSpan = 2;
		layout.verticalSpan = 1;
		layout.horizontalAlignment = SWT.FILL;
		layout.verticalAlignment = SWT.FILL;

		layout.grabExcessHorizontalSpace = true;
		layout.grabExcessVerticalSpace = true;
		table.setLayoutData(layout);
		table.getVerticalBar().setEnabled(true);
		// Selections in the song table reach widgetSelected, which clears any selected playlist.
		table.addSelectionListener(this);
		table.setMenu(appMenu.createTrackMenu());
	}

	public boolean sleep(int ms) {
		// Answers true when the sleep was interrupted and false when it ran its full time; the
		// interrupt is consumed by the catch, so callers must act on the returned value.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			return true;
		}

		return false;
	}

	private void accountOne(Track t) {
		// Called by fileCopiedOk so the filter manager counts a newly copied destination track.
		tfm.account(t);
	}

	public TTable getTTable(TTableID t) {
		// Only the three filter table IDs map to a table; null or any other ID yields null.
		if (t != null) {
			switch (t) {
			case kAlbumTable:
				return albumTable;
			case kGenreTable:
				return genreTable;
			case kArtistTable:
				return artistTable;
			default:
				break;
			}
		}

		return null;
	}

	public void clearSelectedPlaylist() {
		// Clears the playlist selection held by the filter manager under the kSelectedPlaylists
		// slot.
		tfm.clearSelectedItems(TTableID.kSelectedPlaylists);
	}

	public void playlistSelected(Playlist[] p) {
		// The chosen playlists are not used here; the call only switches the view.
		viewPlaylists();
	}

	public void viewPlaylists() {
		// Saves the three pane settings before forcing artwork and filters off and playlists on,
		// so viewTracks can put them back. switchPage only queues the page change, so
		// resetViewMode and redrawFilterTree run before viewMode actually changes.
		if (StackPages.PlaylistView != viewMode) {
			Globals g = getGlobals();
			saveShowArtwork = g.showArtwork;
			saveShowPlaylists = g.showPlaylists;
			saveShowFilters = g.showFilters;
			g.showArtwork = false;
			g.showFilters = false;
			g.showPlaylists = true;
			switchPage(StackPages.PlaylistView);
			resetViewMode();
			redrawFilterTree();
		}
	}

	public void viewTracks() {
		// Restores the pane settings saved by viewPlaylists, relays out the left pane and then
		// queues the switch back to the track tables.
		if (StackPages.TrackView != viewMode) {
			Globals g = getGlobals();
			g.showArtwork = saveShowArtwork;
			g.showFilters = saveShowFilters;
			g.showPlaylists = saveShowPlaylists;
			resetViewMode();
			redrawFilterTree();
			switchPage(StackPages.TrackView);
		}
	}

	int countLocalTracks(Track t[]) {
		// Null entries are skipped; for example [local, null, remote] gives 1.
		int count = 0;
		for (int x = 0; x < t.length; x++)
			if (t[x] != null && t[x].isLocal())
				count++;
		return count;
	}

	private boolean quickValidateSource(Source src, final Track t[]) {
		String qvalidate = src.quickValidate();
		String fvalidate = "";
		// Only with more than one track is the first track probed: one that refers to a URL file
		// but is missing on disk adds a library-wide warning after any source message.
		if (t.length > 1) {
			File f = t[0].getFileExists();

			if (t[0].hasURLFile() && f == null) {
				fvalidate = "The first track in the library was not on disk. "
						+ "This could mean your whole library is missing or corrupt.";
				if (qvalidate.length() > 0)
					qvalidate += "\n\n";
				qvalidate += fvalidate;
			}
		}

		if (qvalidate.length() == 0) {
			qvalidate = "sadasdasd dasd asd asd sad asd asd asd asda das\n "
					+ "asdasd asd asd asd sad asd asd asd asd sa das\n"
					+ "dsfsdfsd fsd fsdf sd fsd ffsd fsd fsdfsdZ";
			qvalidate += qvalidate;
		}

		// When a message was collected the user is asked whether to keep loading; answering no
		// closes the source and returns false to the caller.
		if (qvalidate.length() > 0
				&& !MessageBoxFactory.askYesNo(shell,
						"Problem loading document!", qvalidate
								+ "\n\nContinue loading document?", true)) {
			closeSource(src);
			return false;
		}
		return true;
	}

	public void quickValidate() {
		// Checks source slots 0 and 1, the slots loadSource uses for the local and remote
		// libraries.
		for (int x = 0; x < 2; x++) {
			final Source src = Source.getSource(x);
			if (src != null) {
				// The message is read outside the GUI task and captured for it, so the dialog
				// reports what quickValidate returned at check time.
				final String qvalidate = src.quickValidate();
				if (qvalidate.length() > 0) {
					SWTAsync s = new SWTAsync("quickValidate") {
						@Override
						public void task() {
							String lib = src.getShortDesc();
							closeSource(src);
							MessageBoxFactory.showError(shell,
									"An unexpected error occurred.\n" + lib
											+ " was closed.\n" + qvalidate);
						}
					};
					// Blocks until the source is closed and the error dialog dismissed, so the
					// next slot is checked only after that.
					SWTAsync.block(s);
				}
			}
		}

	}

	public SelectedTracks getSelected() {
		return SelectedTracks.getInstance();
	}

	/**
	 * Each filter table is turned to no horizontal scroll; tables not yet built are skipped by
	 * resizeTableColumn.
	 */
	void resizeTableColumns() {
		resizeTableColumn(genreTable);
		resizeTableColumn(artistTable);
		resizeTableColumn(albumTable);
	}

	void resizeTableColumn(TTable t) {
		if (t != null) {
			t.noHorizontalScroll();
		}
	}

	/**
	 * Event handler for key presses and releases and for disposal of the
	 * shell.
	 */
	public void handleEvent(Event event) {

		switch (event.type) {
		case SWT.KeyDown:
			switch (event.keyCode) {
			case '/':
				// True only when no modifier other than COMMAND is held: stateMask COMMAND gives
				// COMMAND == COMMAND, stateMask 0 also passes, while COMMAND|SHIFT gives a value
				// unequal to COMMAND.
				if ((event.stateMask | SWT.COMMAND) == SWT.COMMAND)
					eventManager.actionOpenHelp();
				break;

			case SWT.F3:
				eventManager.actionSearch();
				break;

			case SWT.CAPS_LOCK:
				if (moreDebug)
					println("CAPS KeyDown: " + event.keyCode + " "
							+ event.toString() + " " + SWT.CAPS_LOCK);
				break;
			}
			break;
		case SWT.KeyUp:
			if (event.keyCode == SWT.CAPS_LOCK && moreDebug)
				println("CAPS KeyUp: " + event.toString());
			break;

		case SWT.Dispose:
			quit();
			break;
		}
	}

	TTable createTable(Composite parent, TTableID ttTableID) {
		// Filter tables allow multi-select with full-row highlight and are virtual, so rows are
		// filled on demand.
		int listAttributes = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER
				| SWT.V_SCROLL;
		listAttributes |= SWT.VIRTUAL;

		TTable tt = new TTable(parent, ttTableID, trackManager);
		tt.init(listAttributes);
		tt.showIDs = getGlobals().getShowIDs();
		tt.useRed = getGlobals().colorBadRed;
		Table table = tt.getTable();
		table.setLinesVisible(false);
		table.setHeaderVisible(true);
		table.addSelectionListener(this);
		table.setMenu(appMenu.getTablePopup(tt));
		// Requires tTables to be allocated, which createLayout does before createTablesTall builds
		// the tables.
		tTables[ttTableID.ordinal()] = tt;
		return tt;
	}

	/**
	 * Logs the given object at INFO level.
	 * 
	 * @param o
	 *            Object to log
	 */
	public static void println(Object o) {
		// A null argument is logged as the text "null" rather than throwing.
		logger.log(Level.INFO, (o != null ? o.toString() : "null"));
	}

	/**
	 * Builds the left pane: a vertical sash with the filter tree above the artwork canvas. The
	 * tree follows source changes and the canvas follows the player, so both must be registered
	 * before libraries open or playback starts.
	 */
	private void createFilterPlaylistView(Composite menuComposite) {
		filterSash = new SashForm(menuComposite, SWT.VERTICAL | SWT.NONE);
		GridData hGridData = new GridData();
		hGridData.horizontalAlignment = SWT.FILL;
		hGridData.verticalAlignment = SWT.FILL;
		hGridData.grabExcessHorizontalSpace = true;
		hGridData.grabExcessVerticalSpace = true;
		filterSash.setLayoutData(hGridData);

		int rows = 2;
		GridLayout hGridLayout = new GridLayout(rows, false);
		hGridLayout.marginHeight = 0;
		hGridLayout.marginWidth = 0;
		filterSash.setLayout(hGridLayout);
		filterTree = new FilterTree(filterSash);
		filterTree.getTree().addSelectionListener(this);
		SourceManager.instance.addSourceListener(filterTree);
		filterTree.getTree().setMenu(appMenu.getPlaylistPopup());

		// Registered sashes have their weights saved in quit under this name.
		registerSash(filterSash, "filterSash3");
		filterTree.getTree().setLayoutData(hGridLayout);
		trackInfoPanel = new TrackInfoCanvas(filterSash);
		player.addListner(trackInfoPanel);
	}

	/**
	 * Places the genre, artist and album tables left to right in one horizontal sash; each is
	 * stored in tTables by createTable.
	 */
	private void createTTables(Composite parent) {

		SashForm tTableSash = new SashForm(parent, SWT.HORIZONTAL);
		GridData hGridData = new GridData();
		hGridData.horizontalAlignment = SWT.FILL;
		hGridData.verticalAlignment = SWT.FILL;
		hGridData.grabExcessHorizontalSpace = true;
		hGridData.grabExcessVerticalSpace = true;
		tTableSash.setLayoutData(hGridData);

		GridLayout hGridLayout = new GridLayout(3, false);
		hGridLayout.marginHeight = 0;
		hGridLayout.marginWidth = 0;

		tTableSash.setLayout(hGridLayout);
		genreTable = createTable(tTableSash, TTableID.kGenreTable);
		artistTable = createTable(tTableSash, TTableID.kArtistTable);
		albumTable = createTable(tTableSash, TTableID.kAlbumTable);
		registerSash(tTableSash, "tTableSash3");
	}

	/**
	 * The footer fills the window width; createLayout adds it to the heartbeat only after this
	 * call.
	 */
	public void createFooter() {
		GridData footerGridData = new GridData();
		footerGridData.horizontalAlignment = SWT.FILL;
		footerGridData.grabExcessHorizontalSpace = true;
		footer = new StatusFooter(SuperSync.instance, footerGridData);
	}

	/**
	 * Builds stack page 0: the filter tables above the song table in a vertical sash weighted 30
	 * to 70, returned so it becomes the track view page.
	 */
	private Composite createMainTableView(Composite c) {
		trackTablesSash = new SashForm(c, SWT.VERTICAL);
		GridData vGridData = new GridData();
		vGridData.horizontalAlignment = SWT.FILL;
		vGridData.verticalAlignment = SWT.FILL;
		vGridData.grabExcessHorizontalSpace = true;
		vGridData.grabExcessVerticalSpace = true;
		trackTablesSash.setLayoutData(vGridData);

		GridLayout vGridLayout = new GridLayout(1, false);
		vGridLayout.marginHeight = 0;
		vGridLayout.marginWidth = 0;

		trackTablesSash.setLayout(vGridLayout);

		createTTables(trackTablesSash);
		createTrackTable(trackTablesSash);

		int weights[] = new int[] { 30, 70 };
		trackTablesSash.setWeights(weights);
		registerSash(trackTablesSash, "mainVerticalSash3");

		return trackTablesSash;

	}

	/**
	 * Asynchronously shows the given page of the content stack layout.
	 * 
	 * @param i
	 */
	private void switchPage(StackPages i) {
		if (i != viewMode) {
			SWTAsync s = new SWTAsync("switchPage") {
				@Override
				public void task() {
					updateActivePage(viewMode, false);
					// The enum ordinal indexes stackPages, so the page order in createTablesTall
					// must match StackPages.
					stackLayout.topControl = stackPages[i.ordinal()];
					viewMode = i;
					contentPanel.layout();
					updateActivePage(viewMode, true);
				}

				private void updateActivePage(final StackPages pageNum,
						boolean active) {
					if (pageNum != null) {
						switch (pageNum) {
						default:
							break;
						}
					}
				}
			};
			SWTAsync.run(s);
		}
	}

	SashForm mainHorizontalSash;

	SashForm trackTablesSash;

	/**
	 * Ordinals index stackPages: TrackView is page 0 and PlaylistView is page 1.
	 */
	enum StackPages {
		TrackView, PlaylistView
	}

	StackLayout stackLayout;
	/**
	 * Null until the first queued switchPage task runs, so getViewTracks and getViewPlaylists both
	 * answer false until then.
	 */
	StackPages viewMode = null;
	Composite stackPages[] = new Composite[StackPages.values().length];

	Composite contentPanel;

	/**
	 * Builds the main area: the left filter pane and a right content panel whose StackLayout holds
	 * the track view at index 0 and the playlist inspector at index 1, split 25 to 75.
	 */
	private void createTablesTall(Composite c) {

		mainHorizontalSash = new SashForm(c, SWT.HORIZONTAL);

		GridLayout vGridLayout = new GridLayout(1, false);
		vGridLayout.marginHeight = 0;
		vGridLayout.marginWidth = 0;

		mainHorizontalSash.setLayout(vGridLayout);

		GridData vGridData = new GridData();
		vGridData.horizontalAlignment = SWT.FILL;
		vGridData.verticalAlignment = SWT.FILL;
		vGridData.grabExcessHorizontalSpace = true;
		vGridData.grabExcessVerticalSpace = true;
		mainHorizontalSash.setLayoutData(vGridData);

		createFilterPlaylistView(mainHorizontalSash);

		contentPanel = new Composite(mainHorizontalSash, SWT.NONE);

		stackLayout = new StackLayout();
		contentPanel.setLayout(stackLayout);

		stackPages[0] = createMainTableView(contentPanel);

		playlistView = new PlaylistInspectorView(contentPanel);
		stackPages[1] = playlistView.view;

		mainHorizontalSash.setLayout(stackLayout);

		// Queues the initial page; viewMode is still null here, so the switch always happens.
		switchPage(StackPages.TrackView);

		int weights[] = new int[] { 25, 75 };
		mainHorizontalSash.setWeights(weights);
		registerSash(mainHorizontalSash, "tallHorizSash3");
	}

	void createLayout() {
		// Font size is set first so every table and tree built below starts with the configured
		// font.
		FontShop.setFontSize(Globals.getInstance().fontSize);
		guiHeartbeat = new GUIHeartbeat(SuperSync.instance);

		// Allocated before createTablesTall, where createTable stores each filter table into it.
		tTables = new TTable[3];
		GridLayout mainGridLayout = new GridLayout(1, false);
		mainGridLayout.marginHeight = 0;
		mainGridLayout.marginWidth = 0;
		mainGridLayout.verticalSpacing = 0;
		shell.setLayout(mainGridLayout);
		// The toolbar follows the selected tracks and the heartbeat; this window also joins the
		// heartbeat for its periodic work.
		stb = new SyncToolBar();
		SelectedTracks.addListener(stb);
		guiHeartbeat.addListener(stb);
		guiHeartbeat.addListener(this);

		// The footer is created after the tables and joins the heartbeat before start, so it
		// receives the first tick.
		createTablesTall(shell);
		createFooter();
		guiHeartbeat.addListener(footer);
		guiHeartbeat.start();
		addKeyListeners();
		// Minimum window size of 300 by 80 pixels.
		shell.setMinimumSize(300, 80);
	}

	private void addKeyListeners() {
		// Key presses on the shell, the song table and the display all route to handleEvent.
		shell.addListener(SWT.KeyDown, this);
		trackTable.getTable().addListener(SWT.KeyDown, this);
		display.addListener(SWT.KeyDown, this);
	}

	/**
	 * Always the song table; selectAll and selectNone act only on it.
	 */
	SuperTable<?> getActiveTable() {
		return trackTable;
	}

	public void selectAll() {
		SuperTable<?> t = getActiveTable();
		assert t != null;
		if (t != null)
			t.selectAll();
	}

	public void selectNone() {
		SuperTable<?> t = getActiveTable();
		if (t != null)
			t.selectNone();
	}

	/**
	 * Track tables are filtered depending on which other table is selected
	 * 
	 * @param t
	 *            The table ID that was clicked
	 */
	public void tableClicked(TTableID t, ArrayList<TrackFilter> filters) {
		tfm.tableClicked(t, filters);
	}

	public void widgetSelected(SelectionEvent selectionevent) {
		Object obj = selectionevent.getSource();

		if (moreDebug && selectionevent.stateMask != 0)
			println("widgetSelected: " + selectionevent.toString() + " state="
					+ selectionevent);
		// Any table click clears the selected playlist, so the playlist view no longer drives the
		// visible tracks.
		if (obj instanceof Table) {
			Table table = (Table) obj;
			Object t = table.getData();

			boolean b = trackTable.equals(t);
			boolean d = t instanceof TTable;
			clearSelectedPlaylist();
		}
		if (obj instanceof MenuItem) {
			eventManager.handleMenuAction((MenuItem) obj);
		}
		// Tool items must carry a non-null Integer command ID as their data, since it is unboxed
		// and handed to the event manager as a menu action.
		if (obj instanceof ToolItem) {
			ToolItem item = (ToolItem) obj;

			Integer idobj = (Integer) item.getData();
			int id = idobj;
			eventManager.handleMenuAction(id, null);
		}
	}

	/*
	 * One of the tables was clicked with the double click.
	 */
	public void widgetDefaultSelected(SelectionEvent selectionevent) {
		// Double clicks only log the filter table name when moreDebug is on; any exception is
		// reported instead of reaching SWT.
		try {
			Object obj = selectionevent.getSource();
			if (obj instanceof Table) {
				Table table = (Table) obj;
				SuperTable stable = (SuperTable) table.getData();
				if (stable instanceof TTable) {
					TTable tt = (TTable) table.getData();
					if (moreDebug)
						println("DoubleClick TTable:" + tt.getTableName());
				}
			}
		} catch (Exception e) {
			report(e, "Error widgetSelected");
		}
	}

	public void refilter() {
		TrackFilterManager.instance.refilter();
	}

	public void showAll() {
		// Clears the selection and switches to the track view before resetting the sort and
		// filters; the inner showAll(true) queues one more task behind this one.
		SWTAsync async = new SWTAsync("showAll") {
			@Override
			public void task() {
				SelectedTracks.clear();

				viewTracks();

				clearSelectedPlaylist();
				showAll(true);
			}
		};
		SWTAsync.run(async);
	}

	public void showAll(final boolean callReset) {
		// Cleared immediately, not in the queued task, so applyGlobals stops refiltering from the
		// moment this is called.
		filterTableChanged = false;
		SWTAsync s = new SWTAsync("show all") {
			@Override
			public void task() {
				if (callReset) {
					trackTable.setDefaultSort();
				}
				tfm.showAllFilters();
			}
		};
		SWTAsync.run(s);
	}

	public Source getSource(Track t) {
		return Source.getSource(t);
	}

	public Source getSource(TrackData td) {
		return Source.getSource(td.track);
	}

	/**
	 * Counts AppleScript errors since the last successful iTunes add or remove; reportITunesError
	 * shows its dialog only once the count reaches maxConsequtiveErrors.
	 */
	int consequtiveErrors = 0;
	static final int maxConsequtiveErrors = 5;

	public void reportITunesAdd(Object trackOrPlaylist)
			throws InterruptedException {
		// Any successful add resets the error streak; the asserts check that the item got a
		// persistent ID.
		consequtiveErrors = 0;
		ITunesSource its = Source.getITunesSource();
		if (its != null) {
			its.printlnToRescan("Added to iTunes: " + trackOrPlaylist);
			its.iTunesAdds++;
		}
		if (trackOrPlaylist instanceof Track) {
			Track t = (Track) trackOrPlaylist;
			assert t.hasPersistentID();
		}
		if (trackOrPlaylist instanceof Playlist) {
			Playlist p = (Playlist) trackOrPlaylist;
			assert p.hasPersistentID();
		}
	}

	public void reportITunesRemove(Object trackOrPlaylist)
			throws InterruptedException {
		// Clears the track's iTunes ID to -1 only when an iTunes source is open; the error streak
		// resets either way.
		consequtiveErrors = 0;
		ITunesSource its = Source.getITunesSource();
		if (its != null) {
			if (trackOrPlaylist instanceof Track)
				((Track) trackOrPlaylist).setITunesID(-1);
			its.printlnToRescan("Removed from iTunes: " + trackOrPlaylist);
			its.iTunesRemoves++;
		}

	}

	private boolean ignoreAllAppleScriptErrors = false;

	/**
	 * Every error is logged to the rescan output, but the dialog appears only from the fifth error
	 * in a row, and not at all when errors are ignored or dialogs auto-close. Errors 1 to 4 return
	 * early; since the count keeps growing, each later error shows the dialog until an add or
	 * remove resets it. OGG and Audible tracks never show it.
	 */
	public void reportITunesError(final String task, final Object track,
			final Throwable t, final AppleScript script)
			throws InterruptedException {
		consequtiveErrors++;
		String msg = "";

		if (t != null) {
			msg = t.getMessage();
		}
		ITunesSource its = Source.getITunesSource();
		if (its != null) {
			its.printlnToRescan("iTunes error " + task + " " + track
					+ "\n- " + msg);
			if (script != null)
				its.printlnToRescan("AppleScript: " + script.inspect(false));
			its.iTunesErrors++;
		}
		if (consequtiveErrors < SuperSyncApp.maxConsequtiveErrors
				|| getIgnoreAllAppleScriptErrors()
				|| getGlobals().getAutoCloseDialogs()) {
			return;
		}

		// Adds the on-disk size, or a not-on-disk note, to the track text shown in the dialog.
		String trackStr = track.toString();

		if (track instanceof Track) {
			Track tr = (Track) track;
			File f = tr.getFileExists();
			if (f != null)
				trackStr += "\n[on disk size=" + f.length() + "]";
			else
				trackStr += "\n[not on disk '" + tr + "']";
			if (tr.getKind().isOGG())
				return;
			if (tr.getKind().isAudible())
				return;
		}

		if (script != null)
			msg += "\n" + script.inspect(false);

		final String message = "SuperSync encountered an error updating iTunes. This could be caused "
				+ "by iTunes not open or available, a corrupt track, incompatible "
				+ "file format, or bad file path.\n"
				+ "If you experience many of these errors, it could be an indication of other problems.\n\n"
				+ "The error reported was "
				+ task
				+ " on track:\n"
				+ trackStr
				+ "\n"
				+ "Exception Message:\n"
				+ msg
				+ "\n\n"
				+ "You can ignore this message, ignore all, or get the Track information.\n"
				+ "You can also try to manually add the track to iTunes or open the track in another media player to see if a better error is available.";

		// Button order sets the value open() returns: 0 Ignore, 1 Ignore All, 2 Pause Transfers, 3
		// More Info; index 1 is the default button.
		final String buttons[] = new String[] { "Ignore", "Ignore All",
				"Pause Transfers", "More Info..." };
		SWTAsync s = new SWTAsync("itunes err dialog") {
			@Override
			public void task() {

				// Uses a fresh shell on the current display when the main shell is gone, so the
				// dialog can still be shown.
				if (shell == null || shell.isDisposed())
					shell = new Shell(Display.getCurrent());
				Image shellImage = !Platform.isMac() ? PaintShop
						.getImage("16x16.png") : null;
				Image iconImage = PaintShop.getImage("32x32.png");

				// Choosing More Info opens the track's info dialog and then shows the error dialog
				// again; the loop ends on any other result.
				while (true) {
					MessageDialog d = new MessageDialog(shell, i18n
							.getTranslation("iTunes Error"), shellImage, StringUtil.wrap(
							message, 70), MessageDialog.NONE, buttons, 1) { public Image getImage() { return iconImage; } };
					reportITunesError = d.open();
					if (reportITunesError == 3) {
						if (track instanceof Track) {
							Track td[] = new Track[1];
							td[0] = (Track) track;
							GetInfoDialog getInfoDialog = new GetInfoDialog(
									shell, td);
							getInfoDialog.open();
						}
					} else
						break;
				}
			}
		};
		// Reset before the blocking task so the switch below reads the answer from this dialog,
		// not a stale one.
		reportITunesError = -1;
		SWTAsync.block(s);

		switch (reportITunesError) {
		case 0:
			break;
		case 1:
			setIgnoreAllAppleScriptErrors(true);
			break;
		// Pausing stops both copy queues and the iTunes updater, so no further AppleScript work
		// runs until the user resumes.
		case 2:
			downloadQueue.pauseQueue("Paused due to AppleScript error");
			uploadQueue.pauseQueue("Paused due to AppleScript error");
			Source.getITunesSource().getITunesUpdater().pause();
			break;
		case 3:
			downloadQueue.pauseQueue("Paused due to AppleScript error");
			uploadQueue.pauseQueue("Paused due to AppleScript error");
			Source.getITunesSource().getITunesUpdater().pause();
			this.logCritical("iTunes Update error", t);
			break;

		default:
			report("unknown choice");
			break;
		}

	}

	/**
	 * Dialog answers written inside GUI tasks and read once SWTAsync.block returns.
	 */
	private int overlapChoice = 1;
	private int reportITunesError = -1;
	boolean restoreITunesPauseOnClose = false;

	/**
	 * Answers true when the user picks Close library, the default button, and false for Continue.
	 * Any other result, such as a dismissed dialog, is reported and answers false.
	 */
	public boolean warnOverlap(final String msg) {
		overlapChoice = -1;
		final String message = "Warning, your local and remote music libraries appear to overlap. \n"
				+ "This is has the potential to cause problems. \n"
				+ "  "
				+ msg
				+ "\n  "
				+ "\n\nIt is recommended that you close this library";
		SWTAsync s = new SWTAsync("addSource") {
			@Override
			public void task() {

				if (shell == null || shell.isDisposed())
					shell = new Shell(Display.getCurrent());
				Image shellImage = !Platform.isMac() ? PaintShop
						.getImage("16x16.png") : null;
				Image iconImage = PaintShop.getImage("32x32.png");

				String buttons[] = new String[] { "Continue", "Close library" };
				MessageDialog d = new MessageDialog(
						shell,
						i18n.getTranslation("Warning: Overlapping libraries open"),
						shellImage, message, MessageDialog.NONE, buttons, 1) { public Image getImage() { return iconImage; } };
				overlapChoice = d.open();
			}
		};
		SWTAsync.block(s);

		switch (overlapChoice) {
		case 0:
			return false;
		case 1:
			return true;
		default:
			report("unknown choice");
			break;
		}

		return false;
	}

	public void toggleArtwork() {
		// Flips the artwork setting, relayouts the left pane and saves Globals at once.
		getGlobals().showArtwork = !getGlobals().showArtwork;
		resetViewMode();
		Globals.save();
	}

	public void redrawFilterTree() {
		tfm.showAllFilters();
		FilterTree.instance.needRefresh();
	}

	public void resetViewMode() {
		// With artwork off the tree is maximized so the canvas gets no space; with artwork on both
		// are shown at 80 to 20.
		trackInfoPanel.setVisible(getGlobals().showArtwork);
		if (!getGlobals().showArtwork) {
			filterSash.setMaximizedControl(filterTree.getTree());
		} else {
			filterSash.setMaximizedControl(null);
			int w[] = new int[] { 80, 20 };
			filterSash.setWeights(w);
		}
	}

	/**
	 * g holds the settings being applied and globals the current ones; each difference that
	 * changes how rows are drawn sets refreshTables. Once startup loading has finished, a refresh
	 * rebuilds the view with showAll, or else a pending filter change is refiltered. A font size
	 * change is pushed to all open shells.
	 */
	public void applyGlobals(Globals g) {
		Globals globals = getGlobals();
		SuperSync.instance.applyGlobals(g);
		boolean needRefreshSimilar = true;
		if (!g.metaDataToCheck.equals(globals.metaDataToCheck))
			needRefreshSimilar = true;
		boolean refreshTables = false;
		if (globals.fileMode != g.fileMode)
			refreshTables = true;
		if (globals.useParentPath != g.useParentPath)
			refreshTables = true;
		// setColors answering true counts as a colour change that needs the tables redrawn.
		if (trackTable != null) {
			if (trackTable.setColors(g.getLocalColor(), g.getRemoteColor(),
					g.getSyncColor()))
				refreshTables = true;
			if (needRefreshSimilar)
				trackManager.recheckSimilarity();
		}
		if (trackTable != null) {
			if (g.showIDs != trackTable.showIDs)
				refreshTables = true;
			if (trackTable.useRed != g.colorBadRed) {
				refreshTables = true;
			}
			// Every slot is dereferenced; the three filter tables exist whenever trackTable does,
			// because createTablesTall builds them first.
			for (int x = 0; x < tTables.length; x++) {
				tTables[x].showIDs = g.showIDs;
				tTables[x].useRed = g.colorBadRed;
			}
			trackTable.showIDs = g.showIDs;
			trackTable.useRed = g.colorBadRed;
		}

		if (refreshTables && appStarted)
			showAll();
		else if (filterTableChanged && appStarted)
			refilter();
		if (eventManager != null)
			eventManager.refreshPlaylistTree();
		if (FontShop.setFontSize(g.fontSize)) {
			notifyFontsChanged();
		}
		saveShowArtwork = g.showArtwork;
		saveShowPlaylists = g.showPlaylists;
		saveShowFilters = g.showFilters;
		super.applyGlobals(g);
	}

	/**
	 * Iterate over all shells traversing their children and if the implement
	 * IFontChangeable, signal them to updateFonts. We attempt to redraw so that
	 * the usere doesn't have in interaction with the GUI to see the change.
	 */
	private void notifyFontsChanged() {
		for (Shell s : display.getShells()) {
			boolean redraw = false;
			if (s instanceof IFontChangeable) {
				redraw = true;
				((IFontChangeable) s).updateFonts();
			}
			for (Control c : s.getChildren()) {
				if (c instanceof IFontChangeable) {
					((IFontChangeable) c).updateFonts();
					redraw = true;
				}
			}
			if (redraw)
				s.redraw();
		}
	}

	public void sourceClosed(Source s) {
		// CRC work is resumed after a close unless the app is quitting.
		if (!Globals.quitting)
			SuperSync.instance.crcManager.unpause();
		showAll();
		needUpdateMenus = true;
	}

	public void sourceOpening(Source s) {
		needUpdateMenus = true;
		stb.switchStatus(SyncToolBar.StatusTypes.kLibrary);
	}

	public void sourceOpened(Source s) {
		// Local and remote are read before the overlap check, which may close s.
		Source l = Source.getLocal();
		Source r = Source.getRemote();
		int c = s.getCount();
		if (c != 0) {
			refreshLists(false);
		}
		needUpdateMenus = true;
		TransferWindow.sourcesChanged();
		stb.switchStatus(SyncToolBar.StatusTypes.kLibrary);

		// When both libraries support it, their media directories are compared; if the user
		// chooses to close, s is closed and its index file is deleted so it is not reopened from
		// the saved index.
		if (l != null && r != null && l.supportsOverlapCheck()
				&& r.supportsOverlapCheck()) {
			String msg = MediaDirectory.checkOverlap(l.getMediaDirectories(), r
					.getMediaDirectories());
			if (msg.length() > 0) {
				if (warnOverlap(msg)) {
					File indexFile = s.getIndexFile();
					closeSource(s);
					if (indexFile != null && indexFile.exists()) {
						indexFile.delete();
					}
				}
			}
		}

		boolean twoLibsOpen = l != null && r != null;
		SWTAsync s0 = new SWTAsync("updateServerMenu") {
			@Override
			public void task() {
				SyncToolBar.switchStatusLibrary();
			}
		};
		SWTAsync.run(s0);

		if (twoLibsOpen) {
			// After a two second delay, demo builds tell the user that two libraries are open; the
			// message is skipped when s is a non-empty remote local-directory source.
			Thread t = new Thread("MessageThread") {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						if (s.isRemote() && s.getCount() > 0
								&& s.isLocalDirectorySource())
							return;
						String msg = "You have successfully opened two libraries. "
								+ "You can compare the two and begin to synchronize them. "
								+ "Now showing just the tracks in the remote library. "
								+ "To view all of your tracks from both libraries, click the 'Show all' toolbar icon or the 'Default view' Library Sources Tree item. "
								+ "\n\nThe SuperSync demo is limited to a retreiving and sending 25 tracks.";
						if (Globals.demo)
							MessageBoxFactory.showDemoOK(shell,
									"Two libraries open...", StringUtil.wrap(
											msg, 70));

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Asks whether to empty the trash, then closes the source in a progress
	 * task.
	 * 
	 * @param src
	 */
	public void closeSource(final Source src) {

		final int emptyTrashAnswer = askEmptyTrash();

		src.doProgressTaskIgnoreErrors(shell, new ProgressTaskThread(
				"Closing " + src.getShortDesc() + "...") {
			@Override
			public boolean canCancel() {
				return false;
			}

			@Override
			public void run() {
				if (emptyTrashAnswer == SWT.YES) {
					try {
						String why = "closing source, user said yes to empty trash.";
						TrackManager.instance.emptyTrash(this, why);
					} catch (InterruptedException e1) {
					}
				}
				try {
					setTask("Closing Library", src.getLibrarySize()
							+ " tracks.");
				} catch (InterruptedException e) {
				}
				SourceManager.instance.closeSource(src);
				src.clearProgressTask();
			}
		});
	}

	public void sourceClosing(Source s) {
		// Clears the selection before the source goes, so no selected track points into a closing
		// library.
		needUpdateMenus = true;
		SelectedTracks.clear();
	}

	public void toggleDebugIDs() {
		setDebugIDs(!getGlobals().showIDs);
		refreshLists(false);
	}

	/**
	 * Touches all four tables directly, so it must only run after createLayout.
	 */
	public void setDebugIDs(boolean b) {
		getGlobals().showIDs = b;
		trackTable.showIDs = b;
		albumTable.showIDs = b;
		artistTable.showIDs = b;
		genreTable.showIDs = b;
	}

	public void unsyncTracks(Track tracks[]) {
		// A track leaves both queues only when setFlag reports the in-progress flag changed.
		for (Track t : tracks) {
			if (t.setFlag(TrackFlag.kCopyInProgress, false)) {
				downloadQueue.remove(t);
				uploadQueue.remove(t);
			}
		}
	}

	/**
	 * Queues each track for download or upload toward its other source and returns the tracks
	 * accepted. Tracks with no other source, a canSync reason or an empty copy path are skipped. A
	 * track accepted by both queues is listed and counted twice. Example: three tracks where the
	 * queue takes two and then hits the demo limit gives anyChanges 2 and a message that only the
	 * first two were added.
	 */
	public Collection<Track> syncTracks(Collection<Track> tracks) {
		ArrayList<Track> added = new ArrayList<Track>();
		int anyChanges = 0;
		boolean demoLimit = false;
		boolean changed = false;
		for (Track t : tracks) {
			Source othr = t.other();
			if (othr == null || othr.canSync(t).length() > 0)
				continue;
			boolean unsync = true;
			String path = Source.copyPath(t, othr);
			if (supersync_dev_only && path.length() == 0) {
				System.err.println("Skipping sync of track :" + t);
			}
			if (SourceManager.instance.canDownload(t) && path.length() > 0) {
				if (downloadQueue.add(t, path)) {
					added.add(t);
					anyChanges++;
					changed = true;
					unsync = false;
				} else if (downloadQueue.atDemoLimit())
					demoLimit = true;
			}
			if (SourceManager.instance.canUpload(t) && path.length() > 0) {
				if (uploadQueue.add(t, path)) {
					added.add(t);
					anyChanges++;
					changed = true;
					unsync = false;
				} else if (uploadQueue.atDemoLimit())
					demoLimit = true;
			}
			// For a local track flagged not found whose file is missing, changed goes back to
			// false, which turns off the status switch and dialogs for the whole batch.
			if (!unsync && t.isLocal() && t.getFlag(TrackFlag.kNotFound)) {
				File f = t.getFileExists();
				if (f == null)
					changed = false;
			}
		}

		if (changed) {
			stb.switchStatus(SyncToolBar.StatusTypes.kTransfers);
			if (getGlobals().isAutoOpenTransferDialog())
				if (!TransferWindow.isOpen()) {
					SWTAsync s = new SWTAsync("TransferWindow.show") {
						@Override
						public void task() {
							TransferWindow.show(true);
						}
					};
					SWTAsync.block(s);
				}
			// The demo message is built from both queues' remaining allowances and how many tracks
			// this call added.
			if (demoLimit) {
				int ur = uploadQueue.demoRemain();
				int dr = downloadQueue.demoRemain();
				String msg = "The SuperSync demo is limited to 25 downloads and "
						+ "25 uploads per\nsession. \n\n";
				msg += "You have " + NuUtils.n_items(dr, "download")
						+ " remaining and " + NuUtils.n_items(ur, "upload")
						+ " remaining.\n";
				if (anyChanges == 0)
					msg += "\nNo tracks were added to the transfer queue.\n\n";
				else
					msg += "\nOnly the first " + NuUtils.n_items(anyChanges,
							"track") + " were added to the transfer queue.\n\n";
				MessageBoxFactory.showDemoOK(shell,
						"Maximum transfers for demo", msg);
			}
		}
		return added;
	}

	/**
	 * kSyncTracks queues all selected tracks, kGetTracks the remote ones and kPutTracks the local
	 * ones; kRemoveFromSyncQueue takes them out of the queues instead. Any other verb is reported
	 * and ignored.
	 */
	public void syncSelection(int verb) {
		ArrayList<Track> toSync = null;
		SelectedTracks selectedTracks = SelectedTracks.getInstance();
		switch (verb) {
		case kSyncTracks:
			toSync = selectedTracks.getTracks();
			break;
		case kRemoveFromSyncQueue:
			unsyncTracks(selectedTracks.tracks);
			return;
		case kGetTracks:
			toSync = selectedTracks.getRemote();
			break;
		case kPutTracks:
			toSync = selectedTracks.getLocal();
			break;
		default:
			DebugLog.report("Error with sync selection:" + verb);
			return;
		}
		if (toSync != null)
			syncTracks(toSync);
	}

	public void playSelectedPlaylist() {
		playTracks(getSelected().tracks);
	}

	public void playTracks(Track[] tracks) {
		// The play list is cleared and refilled with at most 500 of the given tracks.
		int maxTracks = 500;
		player.clearPlayList(false);
		player.add(tracks, maxTracks);
		stb.switchStatus(SyncToolBar.StatusTypes.kPlayer);
	}

	public void refreshLists(boolean block) {
		// The flag stays true until the shared task below has reset the song table.
		listRefreshing = true;
		SWTAsync.run(refreshLists);
	}

	/**
	 * A single task instance reused by every refreshLists call; a failing reset is reported and
	 * the flag is still cleared.
	 */
	private final SWTAsync refreshLists = new SWTAsync("refreshLists") {
		@Override
		public void task() {
			try {
				trackTable.resetVirtual();
			} catch (Throwable e) {
				SuperSyncApp.report(e, "reset subtables");
			}
			listRefreshing = false;
		}
	};

	boolean listRefreshing = false;

	/**
	 * Returns a subset of tracks in the input array which have copies. For
	 * example: If you call getSyncTracks with a set of selected local tracks
	 * this will return the set of remote tracks with copies that that the
	 * selected tracks.
	 * 
	 * @param tracks
	 * @return A list of Tracks that are the other-Source form of the input
	 *         array.
	 */
	Track[] getSyncTracks(Track[] tracks) {
		ArrayList<Track> list = new ArrayList<Track>();
		for (int x = 0; x < tracks.length; x++) {
			if (tracks[x].isSynchronized()) {
				list.add(tracks[x].getFirstSynchronizedTrack());
			}
		}
		Track s[] = new Track[list.size()];
		list.toArray(s);
		return s;
	}

	/**
	 * Takes the tracks and their synchronized counterparts out of the trash, then redraws the
	 * given tracks.
	 */
	public void removeFromTrash(Track tracks[]) {
		trackManager.removeFromTrash(tracks);
		trackManager.removeFromTrash(getSyncTracks(tracks));
		tracksChanged(tracks);
	}

	public void setSelectedFlags(TrackFlag flagID, boolean newState) {
		trackManager.setFlags(getSelected().getTracks(), flagID, newState);
	}

	public void stopPlaying(Track previous) {
		// Clears the playing marker and the player status text, except while quitting when the
		// widgets may already be gone.
		if (previous != null && !Globals.quitting) {
			trackTable.setPlayingTrack(null);
			trackTable.redrawItem(previous);
			stb.setText(SyncToolBar.StatusTypes.kPlayer, "", "");
		}
	}

	public void nowPlaying(Track t) {
		if (t != null) {
			trackTable.setPlayingTrack(t);
			trackTable.redrawItem(t);
		}
	}

	public void notPlaying(Track t) {
		if (t != null) {
			trackTable.setPlayingTrack(null);
			// The row is redrawn only when the filter manager still shows the track.
			if (tfm.showTrack(t))
				trackTable.redrawItem(t);
		}
	}

	public static final String getAppKind() {
		return BUILD_KIND;
	}

	public static String getLongAppName() {
		return getAppName() + " " + getPublicVersion() + " " + getCopyright();
	}

	/**
	 * Order matters: the license state is pushed first, instance is set, listeners attach, then
	 * the event manager is created because the menu constructors take it, and createLayout needs
	 * appMenu for the table and tree menus.
	 */
	public void initComponents() {
		super.initComponents();
		assert player != null;
		assert downloadQueue != null;
		assert uploadQueue != null;
		assert cacheManager != null;
		assert trackManager != null;
		assert playlistManager != null;

		Globals.licenseChanged(LicenseManager.getInstance());

		instance = this;

		ConnectionFactory.initNetworkTimeoutSeconds(getGlobals().networkTimeoutSeconds);

		trackManager.addTrackListener(this);
		playlistManager.addPlaylistListener(this);
		player.addListner(this);

		tfm = TrackFilterManager.getInstance();
		SourceManager.instance.addSourceListener(tfm);

		eventManager = new EventManager();
		eventManager.setShell(shell);
		// On Mac, Cocoa builds use CocoaMenu; otherwise the menu class is created by name, falling
		// back to a plain AppMenu if that fails.
		if (Platform.isMac()) {
			if (Platform.isCocoa()) {
				appMenu = new CocoaMenu();
			} else {
				// the Carbon menu class is loaded by name
				try {
					System.err.println("Creating macMenu");
					Constructor c = Class.forName("fenlato.MacMenu")
							.getConstructor(Shell.class, EventManager.class);
					appMenu = (AppMenu) c.newInstance(shell, eventManager);
				} catch (Throwable e) {

					e.printStackTrace();

					appMenu = new AppMenu();
				}
			}
			System.err.println("Created appMenu:"
					+ appMenu.getClass().getName());
		} else
			appMenu = new AppMenu(shell, eventManager);

		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);

		shell.setText(getAppName());

		createLayout();
		shell.pack();

		shell.addListener(SWT.Resize, this);
		shell.addListener(SWT.Dispose, this);

		// The window is 75 percent of the primary monitor, capped at 1400 by 1100. Example: 1920
		// by 1080 gives 1440 capped to 1400 by 810, placed at 20, 25.
		Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
		int w = (int) (displayBounds.width * 0.75);
		int h = (int) (displayBounds.height * 0.75);
		if (w > 1400)
			w = 1400;
		if (h > 1100)
			h = 1100;
		if (displayBounds.width < w - 20)
			w = displayBounds.width - 20;
		if (displayBounds.height < h - 25)
			h = displayBounds.height - 50;
		shell.setBounds(20, 25, w, h);

		// Queue and filter callbacks are attached only after the layout exists, since their
		// handlers redraw the song table.
		uploadQueue.addQueueListener(this);
		downloadQueue.addQueueListener(this);
		tfm.addListener(this);
		stb.updateLibraryStats();
		stb.setCurrentStatus(SyncToolBar.StatusTypes.kSystemInfo);

		resetViewMode();
		shell.addListener(SWT.Activate, this);

		// Source events are attached last, after the toolbar and view mode are ready for them.
		SourceManager.instance.addSourceListener(this);

		TransferLog.instance.logTransfer("INFO", "Started " + buildInfo()
				+ " at " + DateParser.formatDate(true));
	}

	/**
	 * Return full build info: name, version, kind, platform and build number.
	 * 
	 * @return More specific build includes OS type and build number
	 */
	public static String buildInfo() {
		return getAppName() + " " + getVersion() + " " + BUILD_KIND + " "
				+ SWT.getPlatform() + " build " + INT_VERSION;
	}

	/**
	 * Returns a hash string that identifies this computer, computing it when
	 * it is not cached or when an update is forced.
	 * 
	 * @return A string containing a hash value that is specific to this
	 *         computer and this application. If it's not found, this will look
	 *         it up.
	 */
	public String getComputerHash(boolean forceUpdate) {
		if (forceUpdate)
			getGlobals().cid = null;
		if (getGlobals().cid == null)
			getGlobals().cid = ComputerID.getHashString();
		return getGlobals().cid;
	}

	public String toString() {
		return "SuperSyncApp";
	}

	/**
	 * Startup sequence: reopens the windows that were open before, checks for
	 * updates, checks the license and integrity, then loads the saved
	 * libraries or the default iTunes library.
	 */
	protected void scheduleStartupTasks() {
		SWTAsync.assertGUI();
		if (getGlobals().wasWindowOpen("Log"))
			LogWindow.show();
		if (getGlobals().wasWindowOpen("Transfer"))
			TransferWindow.show(true);
		if (getGlobals().wasWindowOpen("OverView")
				|| Globals.getInstance().openLibOverviewAtStartup)
			LibraryOverviewWindow.show();
		// Demo builds always check for updates; others only when enabled in settings.
		if (isDemo() || getGlobals().getCheckUpdate()) {
			boolean check = true;
			if (check)
				checkUpdate(false);
		}

		boolean appStore = false;

		LicenseManager lm = LicenseManager.getInstance();

		// A license whose Kind feature marks an app-store build is accepted only when the platform
		// also reports an app-store build.
		if ("mac_app1".equals(lm.getFeature("Kind"))) {
			appStore = true;
			if (!Platform.isAppStore()) {
				hacked = true;
			}
		}

		LicenseState q = ActivateDialog.showLicenseMessage(shell);
		if (q != LicenseState.current && q != LicenseState.none
				&& q != LicenseState.expiredLicense) {
			quit();
			return;
		}

		try {
			// preload answers true when a check failed, which marks the run as failed.
			if (preload(SuperSyncApp.getcheck()))
				hacked = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		shell.setActive();

		if (!hacked) {
			SWTAsync s = new SWTAsync("") {
				@Override
				public void task() {
					// Slot 0 is loaded from the saved local data file; the remote file is loaded
					// into slot 1 only when the local library opened with tracks.
					boolean firstTime = true;
					File localFile = Directories.instance.getLocalDataFile();
					if (localFile.exists()) {
						firstTime = false;
						try {
							eventManager.loadSource(localFile, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (Source.getLocal() != null
							&& Source.getLocal().getCount() > 0) {
						File remoteFile = Directories.instance
								.getRemoteDataFile();
						if (remoteFile.exists()) {
							try {
								eventManager.loadSource(remoteFile, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// On first run the default iTunes XML is opened; when that works and the
					// server is off, the server is turned on and restarted and the library
					// overview is shown.
					if (firstTime) {
						File xml = ITunesUtil.getDefaultXMLFile(true);
						if (xml != null) {
							ITunesSource its;
							try {
								its = (ITunesSource) eventManager
										.newITunesXMLSourceWithProgress(xml,
												0, false);
							} catch (Exception e) {
								e.printStackTrace();
								its = null;
							}
							if (its != null) {
								if (!getGlobals().enableServer) {
									getGlobals().enableServer = true;
									SuperSync.instance.restartSuperSyncServer();
									eventManager.showLibraryOverview();
									int x = 1;
								}
							}
						} else { // iTunes library file not found on default
							// path
							String message = "";
							message = "SuperSync works best when used in conjunction with iTunes.\n"
									+ "If you plan to use iTunes and SuperSync, please install and run"
									+ " iTunes first.\n\n"
									+ "If iTunes is already installed, make sure it is running and all dialogs"
									+ " are closed. SuperSync wasn't able to find your "
									+ "iTunes Music Library.xml file in the default location. Please select its location "
									+ "manually or import your non-iTunes music directory in the next step. Would you like to continue?";
							message = StringUtil.wrap(message, 62);
							String buttons[] = new String[] {
									"Quit and install iTunes", "Continue" };
							MessageDialog d = new MessageDialog(shell, GUI.i18n
									.getTranslation("iTunes Library not found."), null, message,
									MessageDialog.QUESTION, buttons, 1);
							// Choosing the first button exits the process at once with
							// System.exit, without the saving done by quit.
							if (d.open() == 0) {
								System.exit(0);
							}
							eventManager.actionConfigurationWizard();
						}
					}
					appStarted = true;
				}
			};
			SWTAsync.block(s);
		}

		// Queued rather than run at once, so the quit happens on a later GUI turn.
		SWTAsync s1 = new SWTAsync("") {
			@Override
			public void task() {
				if (hacked)
					quit();
			}
		};

		SWTAsync.run(s1);

	}

	/**
	 * @return the class names whose integrity is checked at startup
	 */
	public static String[] getcheck() {
		String tocheck[] = new String[] { SuperSync.class.getName(),
				SuperSyncConstants.class.getName(), Source.class.getName(),
				License.class.getName(), LicenseManager.class.getName(),
				LicenseManagerImpl.class.getName(),
				SyncLoader.class.getName() };
		return tocheck;
	}

	public SuperSyncApp(Display d) {
		super(d);
		// Set here and again in initComponents, so instance is available from construction on.
		instance = this;
	}

	public void applicationStarted() {

		// Fonts are applied again because the settings were loaded after initComponents built the
		// window.
		PlatformUtils.setTempDir(Globals.getTempDir());

		updateFonts(getGlobals()); // the settings startUp loaded after initComponents built the window
		resetViewMode();

		resizeTableColumns();

		scheduleStartupTasks();

	}

	@Override
	public void handleOutOfMemory() {

		stopPlaying();
		SuperSync.instance.closeSuperSyncServer();
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (Throwable t) {
		}
		String msg = "SuperSync ran out of memory to operate. If you are working with large media libraries, you will need to increase the amount of memory allocated for SuperSync.\n\n";
		if (Platform.isMac()) {
			msg += "1. Find the SuperSync.app application and select it. ";
			msg += "2. Right click (Control-click) the icon and select Show Package Contents.\n";
			msg += "3. Open the Contents folder\n";
			msg += "4. Double click Info.plist and open with plist editor or a text editor\n";
			msg += "5. Search for VMOptions; the value will say something like -Xmx512m (512Mb)\n";
			msg += "6. Change the value after the x to a larger number (600, 800, 1024). 1024 is 1GB, so you'll need at least 1GB of physical memory if you set it that high.\n";
			msg += "7. Save, and restart SuperSync.\n";
			msg += "* Note, you can monitor the memory used by SuperSync in the System Status (CTL-1).\n";
		} else {
			msg += "1. Open the SuperSync directory in your Program Files (or Program Files (x86))\n";
			msg += "2. Open the file SuperSync.vmoptions with a text editor (wordpad)\n";
			msg += "3. It should read something like: -Xmx512m \n";
			msg += "4. Change the value after the x to a larger number (600, 800, 1024). 1024 is 1GB, so you'll need at least 1GB of physical memory if you set it that high.\n";
			msg += "5. Save, and restart SuperSync.\n";
			msg += "* Note, you can monitor the memory used by SuperSync in the System Status (CMD-1).\n";
		}
		msg += "\nYou can follow the steps above to reduce this error from happening.\nIn any case, you should quit SuperSync as soon as possible.";
		msg += "\n\nQuit SuperSync now?";
		boolean q = MessageBoxFactory.askYesNo(shell, "Out of Memory!", msg,
				true);
		if (q)
			quit();
	}

	/**
	 * GUI task that stores the event manager's empty-trash answer; result stays -1 until the task
	 * has run.
	 */
	class EmptyTrash extends SWTAsync {
		EmptyTrash() {
			super("EmptyTrash");
		}

		int result = -1;

		@Override
		public void task() {
			result = eventManager.askEmptyTrash();
		}
	}

	private int askEmptyTrash() {
		EmptyTrash et = new EmptyTrash();
		// block waits for the task, so result holds the user's answer when read.
		SWTAsync.block(et);
		return et.result;
	}

	@Override
	protected void disposeResources() {
		// Releases the shared fonts, images and toolbar, footer and table resources.
		FontShop.disposeResources();
		PaintShop.disposeResources();
		stb.disposeResources();
		footer.disposeResources();
		TTable.disposeResources();
	}

	/**
	 * The synchronized check makes only the first caller run the shutdown; later calls return at
	 * once. Sources are closed and saved first, then window, bounds and sash state are recorded,
	 * listeners detached, helper windows closed, settings saved, background GUI work stopped and
	 * the display disposed before the process exits.
	 */
	public void quit() {
		synchronized (this) {
			if (Globals.quitting)
				return;
			Globals.quitting = true;
		}
		isClosing = true;
		SourceManager.instance.closeAndSave();
		getGlobals().setWindowOpen("Log",
				LogWindow.getOpenShell());
		getGlobals().setWindowOpen("Transfer",
				TransferWindow.getOpenShell());
		getGlobals().setWindowOpen("OverView",
				LibraryOverviewWindow.getOpenShell());

		getGlobals().saveBounds(shell, "Main");

		// Weights are saved under the names given to registerSash; disposed sashes are skipped.
		if (sashList != null) {
			for (Iterator<String> i = sashList.keySet().iterator(); i.hasNext();) {
				String key = i.next().toString();
				SashForm sash = sashList.get(key);
				if (!sash.isDisposed())
					getGlobals().putSashWeights(key, sash.getWeights());
			}
		}
		if (filterTree != null)
			filterTree.saveToGlobals();
		if (stb != null)
			guiHeartbeat.removeListener(stb);
		if (footer != null) {
			guiHeartbeat.removeListener(footer);
		}
		downloadQueue.removeQueueListener(this);
		uploadQueue.removeQueueListener(this);
		guiHeartbeat.removeListener(this);
		TransferWindow.quit();
		RescanWindow.quit();
		println("SuperSync has been stopped.");
		LogWindow.quit();
		// Terminate shell
		if (!shell.isDisposed())
			shell.setVisible(false);

		setTask(null, "Saving settings");
		Globals.save();
		setTask(null, "Saving CRCs");

		// Kill UI threads
		SWTAsync.quit = true;
		if (guiHeartbeat != null)
			guiHeartbeat.quit();

		setTask(null, "Closing UPnP Manager");
		UPnPManager.quit(true);
		for (Shell s : display.getShells()) {
			if (!s.isDisposed())
				s.setVisible(false);
		}

		SuperSync.instance.quit();
		if (display != null)
			synchronized (display) {
				display.notifyAll();
			}
		if (display != null && !display.isDisposed())
			display.dispose();
		Runtime.getRuntime().exit(0);
		System.exit(0);
	}

	private void setTask(Object object, String string) {
	}

	/**
	 * When the user declines, a non-null close event is vetoed with doit set to false and the
	 * window stays open.
	 */
	public void onClose(Event e, boolean forceExit) {
		boolean reallyQuit = eventManager.reallyQuit();
		if (!reallyQuit) {
			if (e != null)
				e.doit = false;
			return;
		} else
			isClosing = true;

		quit();
	}

	public void redrawAll(final Track track) {
		// Redraws the album, artist and genre rows that show this track's values.
		SWTAsync s = new SWTAsync("redraw all") {
			@Override
			public void task() {
				albumTable.redrawTableItem(track.getAlbum());
				artistTable.redrawTableItem(track.getArtist());
				genreTable.redrawTableItem(track.getGenre());
			}
		};
		SWTAsync.run(s);

	}

	public void trackTableColorsChanged() {
		refreshLists(false);
	}

	/**
	 * Answers true when any check fails: a missing or unreadable resource, an integrity string
	 * that differs from the stored property ignoring case, a missing property, or a failed store
	 * receipt check on app-store builds.
	 */
	public boolean preload(String tocheck[]) throws IOException {
		boolean failed = false;
		Properties p = new Properties();
		try {
			InputStream is = PaintShop.getResourceStream("mp3.dat");
			if (is != null) {
				p.load(is);
				is.close();
			} else
				failed = true;
		} catch (Exception e) {
			failed = true;
		}

		for (int x = 0; x < tocheck.length; x++) {
			String f = "M" + x;
			// The property key is "M" plus the array index, matching the order in getcheck.
			String r = (String) p.get(f);
			String c = NuUtils.checkIntegrity(tocheck[x]);
			if (!c.equalsIgnoreCase(r))
				failed = true;
		}

		if (Platform.isAppStore()) {
			try {
				StoreCheck.checkStoreReceipt();
			} catch (Throwable e) {
				DebugLog.report(e);
				failed = true;
			}
		}
		return failed;
	}

	public CopyQueue getDownloadQueue() {
		return downloadQueue;
	}

	public CopyQueue getUploadQueue() {
		return uploadQueue;
	}

	public void stopPlaying() {
		if (player != null)
			player.clearPlayList(true);
	}

	public void playlistsChanged(List<PlaylistEvent> c) {
		// The selection is refreshed once when any event's playlist is part of it.
		boolean changed = false;
		SelectedTracks s = SelectedTracks.getInstance();
		if (s != null) {
			for (PlaylistEvent e : c) {
				if (s.containsPlaylist(e.playlist))
					changed = true;
			}
			if (changed)
				s.refresh();
		}
	}

	public void startCopy(TrackQueueEntry tqe) {
		// Clears a previous copy error and marks the track as copying.
		Track t = tqe.track;
		trackManager.setFlag(t, TrackFlag.kCopyError, false);
		trackManager.setFlag(t, TrackFlag.kCopyInProgress, true);
	}

	public void copyFinished(TrackQueueEntry tqe) {
		// Clears the error and skipped flags, marks success, resets progress to -1 and clears the
		// in-progress flag before redrawing the row.
		Track track = tqe.track;
		trackManager.setFlag(track, TrackFlag.kCopyError, false);
		trackManager.setFlag(track, TrackFlag.kCopySkipped, false);
		trackManager.setFlag(track, TrackFlag.kCopySuccess, true);
		track.setDownloadProgress(-1);
		trackManager.setFlag(track, TrackFlag.kCopyInProgress, false);
		trackTable.redrawItem(track);
	}

	public void copyProgress(TrackQueueEntry tqe, long bytesTransfered,
			long intervalBytes, long intervalTime, long totalTime,
			String msg, double percentDone, String progAsString) {
	}

	public void copyError(TrackQueueEntry tqe) {
		Track track = tqe.track;
		switch (tqe.kind) {
		case 0:
			trackManager.setFlag(track, TrackFlag.kCopyError, true);
			break;
		}
		trackManager.setFlag(track, TrackFlag.kCopyInProgress, false);
		trackManager.setFlag(track, TrackFlag.kCopyError, true);
		track.setDownloadProgress(-1);
		trackTable.redrawItem(track);
		// The demo-limit notice appears once per arming: fileCopiedOk arms needDemoUploadWarn
		// after a successful remote copy, and the synchronized read and clear here lets only the
		// first matching error show the dialog.
		if (tqe.getMessage().indexOf("demo limit") != -1) {
			println(tqe.toString());
			String msg = "An upload did not succeed because the remote server is a demo and has a limited number of tracks that it can accept. "
					+ "That server should be restarted to reset the upload limit.";
			msg += "\n\nThe transfer queue has been paused. Use the 'resume' button in the Transfer Status Window "
					+ "to resume the transfer queue.";
			msg = StringUtil.wrap(msg, 50);
			boolean w = false;
			synchronized (this) {
				w = needDemoUploadWarn;
				needDemoUploadWarn = false;
			}
			if (w) {
				if (isDemo()) {
					MessageBoxFactory.showDemoOK(shell,
							"Maximum upload limit reached on server", msg + "\n");
				} else {
					MessageBoxFactory.showGeneral(shell, SWT.ICON_INFORMATION,
							"Maximum upload limit reached on server", msg + "\n");
				}
			}
		}
	}

	/**
	 * An empty string from the track manager means the copy was accepted; the destination is then
	 * counted by the filters and the track's filter rows redrawn.
	 */
	public String fileCopiedOk(Track src, Track destination, int filesToCount,
			long ms) {
		String ok = trackManager.fileCopiedOk(src, destination, filesToCount);
		String msg = "copied '" + src + "' length=" + src.getSize() + " url="
				+ src.getURL() + " ok=" + ok;
		TransferLog.instance.logTransfer(src, msg);
		if (ok.length() == 0) {
			if (destination != null) {
				accountOne(destination);
				// Armed only for remote destinations while a network source is open, for
				// copyError's demo-limit warning.
				if (!needDemoUploadWarn
						&& destination.isRemote()
						&& Source.getNetSource() != null)
					synchronized (this) {
						needDemoUploadWarn = true;
					}
			}
			redrawAll(src);
		}
		return ok;
	}

	boolean needDemoUploadWarn;

	public void copySkipped(TrackQueueEntry e) {
		println(e.toString());
		// Skipped copies are logged with both messages and the queue kind.
		String msg = "skipped '" + e.track + " message=" + e.getMessage()
				+ " message2=" + e.longErrorMsg + " queue="
				+ e.queue.queueKind();
		TransferLog.instance.logTransfer(e.track, msg);
	}

	public void itemAdded(TrackQueueEntry e) {
	}

	public void itemRemoved(TrackQueueEntry e) {
	}

	public void pauseChanged(TrackQueue tq) {
	}

	/**
	 * Redraws modified and removed rows and marks the filter tree for refresh. Added tracks are
	 * scanned for kNewUpload only while no new upload is already pending, and the scan stops at
	 * the first hit.
	 */
	public void tracksChanged(Track added[], Track removed[], Track modified[]) {
		trackTable.redrawItems(modified);
		trackTable.redrawItems(removed);
		filterTree.needRefresh();
		if (!newUploadsToDisplay) {
			for (int x = 0; x < added.length; x++) {
				if (added[x].getFlag(TrackFlag.kNewUpload)) {
					newUploadsToDisplay = true;
					break;
				}
			}
		}
		needUpdateMenus = true;
	}

	private void tracksChanged(Track t[]) {
		trackTable.redrawItems(t);
	}

	public boolean needClearSelection = false;

	/**
	 * Acts on each pending flag at most once per call, clearing it first; it always answers false.
	 */
	public boolean runTask() {
		if (newUploadsToDisplay && tfm.getShowAllState()) {
			newUploadsToDisplay = false;
			showAll();
		}
		if (needUpdateMenus) {
			needUpdateMenus = false;
			appMenu.updateMenus();
		}
		if (needClearSelection) {
			needClearSelection = false;
			trackTable.getTable().setSelection(new int[0]);
		}
		return false;
	}

	/**
	 * Runs each open source's periodic task, starts the update check when its interval has passed,
	 * keeps the machine awake while the server runs, and runs idle tasks. Quitting is checked
	 * again so the later steps are skipped if it became true meanwhile.
	 */
	public void periodic() {
		long now = System.currentTimeMillis();
		if (Globals.quitting)
			return;

		for (int x = 0; x < 2; x++) {
			Source s = Source.getSource(x);
			if (s != null) {
				s.periodicTask();
			}
		}
		if (now > nextUpdateCheck) {
			nextUpdateCheck = now + kUpdateCheckInterval;
			if (getGlobals().getCheckUpdate())
				checkUpdate(false);
		}
		if (Globals.quitting)
			return;
		if (SuperSync.instance.getSuperSyncServer() != null) {
			PlatformUtils.preventSleep();
		}
		SuperSync.instance.idleTasks();
		return;
	}

	/**
	 * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
	 */
	public static final long kUpdateCheckInterval = 3L * 24L * 60L * 60L * 1000L;
	/**
	 * Starts one interval after construction, so periodic does its first update check three days
	 * later; checkUpdate pushes it forward again.
	 */
	long nextUpdateCheck = System.currentTimeMillis() + kUpdateCheckInterval;

	public int newFilesToDisplay() {
		return trackManager.getFlagCount(TrackFlag.kNewUpload);
	}

	/**
	 * An empty answer means updates are allowed; otherwise the first failing check gives the
	 * reason.
	 */
	public String canUpdateLocalMeta() {
		if (!getGlobals().metaAllEnabled)
			return "Meta data updating disabled in preferences";
		if (!getGlobals().metaLocalEnabled)
			return "Local Meta data updating disabled in preferences";
		Source src = Source.getITunesSource();
		if (src == null)
			return "Local source not open";
		if (src.isReadOnly())
			return "Local source is read only";
		return "";
	}

	/**
	 * Same empty-means-allowed rule as canUpdateLocalMeta, with an extra check that the remote
	 * accepts meta updates.
	 */
	public String canUpdateRemoteMeta() {
		if (!getGlobals().metaAllEnabled)
			return "Meta data updating disabled in preferences";
		if (!getGlobals().metaRemoteEnabled)
			return "Remote Meta data updating disabled in preferences";
		NetSource src = Source.getNetSource();
		if (src == null)
			return "Remote DAAP library not open";
		if (src.isReadOnly())
			return "Remote source is read only";
		if (!src.remoteSupportsMetaUpdates())
			return "Remote meta data updates disabled in upload settings";
		return "";
	}

	/**
	 * Fonts are replaced only when the new table font differs from the song table's current font.
	 */
	public void updateFonts(Globals g) {
		FontShop.setFontSize(g.fontSize);
		Font f = FontShop.tableFont();
		Font old = trackTable.getTable().getFont();
		if (!f.equals(old)) {
			trackTable.getTable().setFont(f);
			filterTree.setFont(FontShop.treeFont());
			for (int x = 0; x < tTables.length; x++)
				tTables[x].getTable().setFont(f);
			stb.updateFonts();
			shell.redraw();
		}

	}

	/**
	 * On a new sync, a small selection of 1 to 99 tracks, not select-all, is cleared by runTask if
	 * it contains either track; with 150 selected it is left alone.
	 */
	public void trackSyncChanged(Track t1, Track t2, boolean synced) {
		needUpdateMenus = true;
		if (synced) {
			SelectedTracks s = SelectedTracks.getInstance();
			if (s.selectedCount > 0 && s.selectedCount < 100
					&& !s.allSelected)
				if (s.contains(t1) || s.contains(t2))
					needClearSelection = true;
		}
	}

	public void search() {
		tfm.search();
	}

	public void filtersChanging(TTableID table,
			Collection<TrackFilter> filtersClicked) {

	}

	/**
	 * Filter tree clicks choose the page by what was clicked: only playlists give the playlist
	 * view, only other filters the track view, and a mix or an empty click keeps the current page.
	 */
	public void filtersChanged(TTableID clicked,
			Collection<TrackFilter> filtersClicked,
			HashSet<TrackFilter> accountingChanged,
			final ArrayList<Track> tracksToDisplay) {
		switch (clicked) {
		case kFilterTree:

			if (filtersClicked.size() > 0) {
				int pl = 0;
				int f = 0;
				for (TrackFilter tf : filtersClicked) {
					if (tf instanceof Playlist)
						pl++;
					else
						f++;
				}
				if (pl == 0)
					switchPage(StackPages.TrackView);
				else if (f == 0 && pl > 0)
					switchPage(StackPages.PlaylistView);
			}
			break;
		case kSearchTracks:
		case kQuickSelect:
			switchPage(StackPages.TrackView);
			break;
		case kSelectedPlaylists:
			switchPage(StackPages.PlaylistView);
			break;
		default:
			break;
		}

	}

	public void setSelectedTracks(Track[] a, boolean b) {
		needUpdateMenus = true;
	}

	/**
	 * Answers the sash's current weights. A duplicate name is reported, then the new sash replaces
	 * the old one.
	 */
	public int[] registerSash(SashForm sash, String name) {
		int result[] = sash.getWeights();
		if (sashList == null)
			sashList = new Hashtable<String, SashForm>();
		if (sashList.get(name) != null)
			report("duplicate entry in sashList");
		sashList.put(name, sash);
		return result;
	}

	public void unregisterSash(String name) {
		sashList.remove(name);
	}

	public static String finderOrExplorer() {
		return Platform.isMac() ? "Finder" : "Explorer";
	}

	/**
	 * App-store builds never check. Each call moves the next periodic check a full interval away.
	 */
	public void checkUpdate(boolean verbose) {
		if (Platform.isAppStore())
			return;

		nextUpdateCheck = System.currentTimeMillis() + kUpdateCheckInterval;
		UpdateManager updateManager = new UpdateManager(verbose);
		updateManager.setDisplayNoNewVersionInfo(verbose);
		updateManager.start();
	}

	/**
	 * Both answer false until the first switchPage task has set viewMode.
	 */
	public boolean getViewPlaylists() {
		return StackPages.PlaylistView.equals(viewMode);
	}

	public boolean getViewTracks() {
		return StackPages.TrackView.equals(viewMode);
	}

	public boolean getIgnoreAllAppleScriptErrors() {
		return ignoreAllAppleScriptErrors;
	}

	/**
	 * Answers the previous value so a caller can restore it.
	 */
	public boolean setIgnoreAllAppleScriptErrors(boolean i) {
		boolean p = ignoreAllAppleScriptErrors;
		ignoreAllAppleScriptErrors = i;
		return p;
	}

	public void syncUpdate(PlaylistSimilarity sim) {

	}

	public void filtersAccounted(boolean tracksVirtuallyAdded) {

	}
}
