/*
 * Builds and drives the application's header bar: a volume label, a player toolbar, a two-line
 * status box and a control toolbar, all laid out in a ViewForm on the main shell. Each StatusTypes
 * constant keeps its own pair of text lines. updateIfNeeded refreshes those lines from the track
 * manager, player, server and sources, and setText and its variants copy them into the status box
 * only when that status is the one showing. The constructor stores the object in a static field
 * that the static switch helpers use, so it must be built before they are called. Play/pause,
 * status and volume-icon changes coming from other threads are moved onto the display thread
 * through SWTAsync.
 */
package ss.gui;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import ss.crc.CRCTrackManager;
import ss.gui.canvas.TiledImage;
import ss.gui.controls.GUI;
import ss.gui.controls.IFontChangeable;
import ss.gui.controls.IPeriodicEventListener;
import ss.gui.controls.StatusBox;
import ss.gui.controls.ViewForm;
import ss.gui.controls.VolumeControl;
import ss.gui.menu.AppMenu;
import ss.itunes.ITunesActionQueue;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.player.AudioPlayer;
import ss.player.AudioPlayerListener;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSyncManager;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.sources.ITunesSource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.util.MemInfo;
import ss.util.NuUtils;
import ss.util.Util;
import ss.util.i18n.ITranslatable;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * One object receives selection, audio player, periodic-task and volume-label mouse events, so
 * each of those callbacks can write straight into the status box and toolbar items held here.
 */
public class SyncToolBar implements ITranslatable, IFontChangeable,
		IPeriodicEventListener, Listener, SelectedTracksListener,
		AudioPlayerListener, SuperSyncConstants {

	protected Composite rightSide;

	protected ToolBar playerTools; // prev, play, next
	protected ToolBar controlTools; // get, sync, put, show all, find, prefs

	protected ViewForm viewForm;
	protected Composite leftSide;
	protected Composite content;

	protected StatusBox statusBox;

	/**
	 * Integer formatter with US grouping, used for track counts, so 12345 tracks is shown as
	 * "12,345".
	 */
	public NumberFormat usFormat;
	CLabel volumePopup;

	ToolItem syncItem, playItem;

	ToolItem stopItem = null;

	ToolItem prefsItem, nextItem, prevItem, showAllItem, findItem, helpItem;

	ToolItem getItem, putItem;

	Text searchText = null;

	/**
	 * Suffix of the volume icon file name, one of mute, low, med or high. setVolumeIcon writes it
	 * and getIconFileName reads it.
	 */
	String volState = "med";

	/**
	 * Set by the constructor; every static switchStatus helper dereferences it.
	 */
	public static SyncToolBar instance = null;

	Image playImage, pauseImage;
	/**
	 * Hover images are only assigned when this is true, which is everywhere except on Mac.
	 */
	boolean useHotImage = !Platform.isMac(); // hover highlight

	/**
	 * Seven with the current constants; initComponents adds one to it for the left side's grid
	 * layout.
	 */
	public static final int kNumStatus = StatusTypes.values().length;

	public StatusTypes currentStatus = null;

	public int slowCount = 0;

	long lastTime = 0;
	boolean isPause = false;

	TiledImage controlBarBackground = null, playerBarBackground = null,
			volBackgroundImage = null;

	public static final StatusTypes kDefaultState = StatusTypes.kLibrary;

	SuperSyncApp sync;
	Shell shell;

	Button urlTestButton;

	boolean quit = false; // toolbar

	int toolwidth = 0;

	/**
	 * While true, switchStatus and clicks on the status box leave the status unchanged;
	 * setCurrentStatus called directly still switches.
	 */
	boolean statusLocked = false;

	/**
	 * Volatile because audioStateChange writes it from player callbacks while the posted task in
	 * updatePlayPause reads it on the display thread.
	 */
	volatile int audioState = 4;

	protected long audioTime = 0;

	/**
	 * Millisecond deadline before which play/pause updates from audioStateChange are held back; 0
	 * means no hold.
	 */
	long disableMessagesUntil = 0;

	/**
	 * Maps a status to its menu command constant. Every current enum constant has its own case, so
	 * the logged default and the -1 return are reached only for a value outside these cases.
	 */
	public int getStatusCommand(StatusTypes status) {
		switch (status) {
		case kTransfers:
			return kStatusTransfers;
		case kConnection:
			return kStatusConnections;
		case kPlayer:
			return kStatusPlayer;
		case kSelection:
			return kStatusSelection;
		case kLibrary:
			return kStatusLibrary;
		case kSystemInfo:
			return kStatusSystemInfo;
		case kITunes:
			return kStatusITunes;
		default:
			DebugLog.report("case failed.");
		}
		return -1;
	}

	/**
	 * Builds the icon path for an action id. kPlay and kUnpausePlay share the play icon. The
	 * volume icon follows volState, so "low" gives "icons32/vol_low.png". Ids without a case
	 * return null.
	 */
	String getIconFileName(int action) {
		String img = null;
		switch (action) {
		case kSyncTracks:
			img = "icons32/sync.png";
			break;
		case kNext:
			img = "icons32/next.png";
			break;
		case kPrev:
			img = "icons32/prev.png";
			break;
		case kShowAll:
			img = "icons32/showall.png";
			break;
		case kSearch:
			img = "icons32/find.png";
			break;
		case kPreferences:
			img = "icons32/prefs.png";
			break;
		case kPlay:
		case kUnpausePlay:
			img = "icons32/play.png";
			break;
		case kPausePlay:
			img = "icons32/pause.png";
			break;
		case kSetVolume:
			img = "icons32/vol_" + volState + ".png";
			break;
		case kGetTracks:
			img = "icons32/get.png";
			break;
		case kPutTracks:
			img = "icons32/put.png";
			break;
		}
		return img;
	}

	protected Image getIcon(int action) {
		String img = getIconFileName(action);
		Image i = PaintShop.getImage(img);
		return i;
	}

	/**
	 * Swaps the extension for "_dwn.png", so "icons32/next.png" becomes "icons32/next_dwn.png".
	 * The action must be one that getIconFileName maps to a path.
	 */
	protected Image getHoverIcon(int action) {
		String img = getIconFileName(action);
		Image i = PaintShop.getImage(img.substring(0, img.lastIndexOf("."))
				+ "_dwn.png");
		return i;
	}

	// called from other threads.
	public void updatePlayPause() {

		// Widget changes must run on the display thread, so the work is queued there and runs
		// after this method returns.
		SWTAsync.run(new SWTAsync("updatePlayPause") {
			@Override
			public void task() {
				if (Globals.quitting)
					return;

				// A state of 2 shows the pause image and stores kPausePlay. Nothing is touched
				// unless that differs from isPause, so repeated calls with the same state do no
				// work.
				boolean pauseState = audioState == 2;

				if (isPause != pauseState) {
					int action = pauseState ? kPausePlay : kPlay;
					AppMenu.instance.updatePlayMenu(action);
					playItem.setImage(pauseState ? pauseImage : playImage);
					if (useHotImage)
						playItem.setHotImage(getHoverIcon(action));
					// For state 3 the button keeps the play image but stores kUnpausePlay as its
					// command. Because this sits inside the change test, it only takes effect on a
					// switch away from the pause state.
					if (audioState == 3)
						action = kUnpausePlay;
					playItem.setData(new Integer(action));
					playItem.setToolTipText(pauseState ? "Pause current song"
							: "Start or resume playing current song");
					isPause = pauseState;
				}
			}
		});
	}

	// All status switches
	public static void switchStatusPlayer() {
		// Each helper forwards to the stored instance and is therefore subject to statusLocked and
		// the thread handoff in switchStatus.
		instance.switchStatus(StatusTypes.kPlayer);
	}

	public static void switchStatusTransfers() {
		instance.switchStatus(StatusTypes.kTransfers);
	}

	public static void switchStatusITunes() {
		instance.switchStatus(StatusTypes.kITunes);
	}

	public static void switchStatusSelection() {
		instance.switchStatus(StatusTypes.kSelection);
	}

	public static void switchStatusConnection() {
		instance.switchStatus(StatusTypes.kConnection);
	}

	public static void switchStatusLibrary() {
		instance.switchStatus(StatusTypes.kLibrary);
	}

	public static void switchStatusSystem() {
		instance.switchStatus(StatusTypes.kSystemInfo);
	}

	// All status tests
	public boolean isStatusPlayer() {
		if (currentStatus == StatusTypes.kPlayer)
			return true;
		return false;
	}

	public boolean isStatusTransfers() {
		if (currentStatus == StatusTypes.kTransfers)
			return true;
		return false;
	}

	public boolean isStatusSelection() {
		if (currentStatus == StatusTypes.kSelection)
			return true;
		return false;
	}

	public boolean isStatusConnection() {
		if (currentStatus == StatusTypes.kConnection)
			return true;
		return false;
	}

	public boolean isStatusLibrary() {
		if (currentStatus == StatusTypes.kLibrary)
			return true;
		return false;
	}

	public boolean isStatusITunes() {
		if (currentStatus == StatusTypes.kITunes)
			return true;
		return false;
	}

	public boolean isStatusSystemInfo() {
		if (currentStatus == StatusTypes.kSystemInfo)
			return true;
		return false;
	}

	public SyncToolBar() {
		// sync and shell must be set first because initComponents builds every widget on the shell
		// and reads the app's globals and menus. initialize runs last, since setVolumeIcon needs
		// volumePopup to exist.
		sync = SuperSyncApp.instance;
		shell = GUI.shell;
		instance = this;
		usFormat = NumberFormat.getIntegerInstance(Locale.US);
		initComponents();
		initialize();
	}

	public boolean statusLocked() {
		return statusLocked;
	}

	public void setLocked(boolean b) {
		statusLocked = b;
	}

	public void setDefaultStatus() {
		setCurrentStatus(kDefaultState);
	}

	/**
	 * The lock is checked on the calling thread. On the display thread the switch happens at once;
	 * from any other thread it is queued, so the status may still be unchanged when this returns.
	 */
	public void switchStatus(final StatusTypes n) {
		// called from other threads, do it in SWTAsync
		if (!statusLocked) {
			if (SWTAsync.inDisplayThread()) {
				setCurrentStatus(n);
			} else {
				SWTAsync.run(new SWTAsync("switchStatus") {
					@Override
					public void task() {
						setCurrentStatus(n);
					}
				});
			}
		}
	}

	/**
	 * Only the player status centres its text. The status's lines are refreshed through
	 * updateIfNeeded before they are copied into the box, and a redraw is queued only when setLine
	 * returns true for at least one line.
	 */
	public void setCurrentStatus(StatusTypes n) {

		if (n != currentStatus) {
			switch (n) {
			case kPlayer:
				statusBox.setAlign(SWT.CENTER);
				break;
			default:
				statusBox.setAlign(SWT.LEFT);
				break;
			}
			currentStatus = n;
		}
		updateIfNeeded(currentStatus);
		boolean drawLine1 = statusBox.setLine(0, n.line1);
		boolean drawLine2 = statusBox.setLine(1, n.line2);
		if (drawLine1 || drawLine2)
			redrawStatus(drawLine1, drawLine2);
	}

	void initialize() {

		// Seeds the system-info lines: the long app name, then the memory text with " Threads: N"
		// and " Up time: ..." appended. updateIfNeeded later replaces line2 with the output of
		// getSytemStatus.
		StatusTypes.kSystemInfo.line1 = SuperSyncApp.getLongAppName();
		StatusTypes.kSystemInfo.line2 = MemInfo.instance().getMemory();

		StatusTypes kSystemInfo = StatusTypes.kSystemInfo;
		String line2 = kSystemInfo.line2;
		kSystemInfo.line2 = line2 + " Threads: " + Thread.activeCount();

		StatusTypes sysInfo = StatusTypes.kSystemInfo;
		String line2Now = sysInfo.line2;
		sysInfo.line2 = line2Now + " Up time: "
				+ NuUtils.upTime(SuperSync.instance.startDate);

		// Runs after initComponents so the volume label exists when its icon may change.
		setVolumeIcon(Globals.getInstance().getVolume());
	}

	/**
	 * Line one describes the local library: an open-state prefix if it is not open, the short
	 * description and the track count. A count of 1 gives " 1 Track" and 2500 gives " 2,500
	 * Tracks", followed by read-only, synchronized and new-file notes. Line two describes the
	 * remote library. With no remote but an open local library, line two asks the user to choose
	 * one and adds the LAN server count. If both sources are null, both lines stay empty.
	 */
	public void updateLibraryStats() {
		Source local = Source.getLocal();
		Source remote = Source.getRemote();
		String stats1 = "";
		String stats2 = "";

		// line1 library
		if (local != null) {
			final int lCount = sync.trackManager.getSourceCount(local
					.getSourceID());
			if (local.notOpen()) {
				stats1 += local.getOpenStateString() + " ";
			}
			stats1 += local.getShortDesc();
			if (lCount > 0) {
				stats1 += " " + usFormat.format(lCount) + " Track";
				if (lCount != 1)
					stats1 += "s";

				if (local.isReadOnly())
					stats1 += " read-only";

				stats1 += ". ";
				final int sCount = sync.trackManager.getFlagCount(0,
						TrackFlag.kSynchronized);
				if (sCount > 0) {
					stats1 += " " + sCount + " Synchronized.";
				}
				final int newFiles = SuperSyncApp.instance.newFilesToDisplay();
				if (newFiles > 0) {
					stats1 += " (" + newFiles + " new files to display)";
				}
			}
		}

		// line2 remote library state or options
		if (remote != null) {
			final int rCount = sync.trackManager.getSourceCount(remote
					.getSourceID());

			if (remote.notOpen()) {
				stats2 += remote.getOpenStateString() + " ";
			}

			stats2 += remote.getShortDesc();
			
			// Unlike line one, the remote count is always printed with the plural, even for 0 or
			// 1.
			stats2 += " " + usFormat.format(rCount) + " Tracks";
			final boolean readOnly = remote.isReadOnly();
			if (readOnly)
				stats2 += " (read-only) ";
			if (remote.isNetSource()) {
				NetSource ds = (NetSource) remote;
				DaapSite daap = ds.getSite();
				if (daap != null) {

					stats2 += " \"" + daap.getName() + "\" supersync://" +
					ds.getHostPort();

					String uploadAllowed = remote.isUploadAllowed();

					if (uploadAllowed.length() > 0) {
						stats2 += " (" + uploadAllowed + ")";
					} else if (readOnly) {
						stats2 += " r/o ???";
					}
				}
			}
			if(remote.isCloud()) {
			}
		} else if (local != null && local.isOpen()){
			stats2 = "No remote library - Choose one from the Remote menu...";
			final int c = SiteManager.instance.getBonjourSites();
			// Zero servers adds nothing, one uses the singular, and three gives " 3 LAN servers
			// available.".
			switch(c) {
			case 0: 
				break;
			case 1:
				stats2 += " 1 LAN server available.";
				break;
			default:
				stats2 +=  (" " + c + " LAN servers available.");
				break;
			}
		}
	
		if (CRCTrackManager.instance != null) {
			int crcAddQueueLen = CRCTrackManager.instance.getToAddCount();

			// The checksum queue length is shown on line one only while the queue is non-empty and
			// not paused.
			if (crcAddQueueLen > 0 && !CRCTrackManager.instance.isPaused()) {
				stats1 += " (Updating "
						+ NuUtils.n_items(crcAddQueueLen,
								"file checksum") + ")";
			}
		}

		setText(StatusTypes.kLibrary, stats1, stats2);
	}

	/**
	 * The separator is registered with the application's selection listener like the buttons.
	 */
	public ToolItem addToolBarSeparator(ToolBar toolBar) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		item.addSelectionListener(SuperSyncApp.instance);
		return item;
	}

	/**
	 * Creates a push item whose Integer data is the action id and whose selections go to the
	 * application object. A separately loaded copy of the icon supplies the width added to
	 * toolwidth. With hasDisabled, the disabled image uses the "_off.png" name, so
	 * "icons32/get.png" gets "icons32/get_off.png". The name is set as both text and tooltip, and
	 * callers may override either.
	 */
	public ToolItem addIconButton(ToolBar toolBar, String name, int id,
			boolean hasDisabled) {
		String fn = getIconFileName(id);
		toolBar.equals(playerTools);
		Image icon = PaintShop.getImage(fn, true);
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(PaintShop.getImage(fn));
		if (hasDisabled) {
			String disabledName = fn.substring(0, fn.lastIndexOf(".")) + "_off.png";
			item.setDisabledImage(PaintShop.getImage(disabledName, true));
		}
		if (useHotImage)
			item.setHotImage(getHoverIcon(id));
		item.setText(name);
		item.setToolTipText(name);
		item.setData(new Integer(id));
		item.addSelectionListener(sync);
		Rectangle r = icon.getBounds();
		toolwidth += r.width;
		return item;
	}

	/**
	 * Built as a CLabel rather than a tool item. Its mouse-down events come back to handleEvent in
	 * this class, which opens the volume control. setVolumeIcon and updateHeaderColor later use it
	 * through volumePopup.
	 */
	public void createVolumeButton(Composite parent) {
		Image icon = getIcon(kSetVolume);

		CLabel item = new CLabel(parent, 16777218);

		item.setImage(icon);
		item.setToolTipText("Set the Volume");
		item.setData(new Integer(kSetVolume));
		item.addListener(SWT.MouseDown, this);
		item.pack();
		Rectangle r = icon.getBounds();
		toolwidth += r.width;
		volumePopup = item;
	}

	/**
	 * Writes the first FontData of the header font to standard error, then applies that font to
	 * the status box.
	 */
	public void updateFonts() {
		Font f = FontShop.headerFont();
		FontData d = f.getFontData()[0];
		System.err.println(d + ", size=" + d.getHeight());
		statusBox.setFont(f);
	}

	/**
	 * Each earlier TiledImage is disposed before its replacement is made; the null checks cover
	 * the first call from initComponents. The control-bar image is built from the control
	 * toolbar's client area widened by 300 pixels and shared by that toolbar, the ViewForm, the
	 * shell and both side composites. The player and volume images are offset by their widget's y
	 * location. All of these widgets must exist already, which is why initComponents calls this
	 * last.
	 */
	public void updateHeaderColor() {

		String tileName = sync.getGlobals().getHeaderTile();
		if (controlBarBackground != null)
			controlBarBackground.dispose();
		if (volBackgroundImage != null)
			volBackgroundImage.dispose();
		if (playerBarBackground != null)
			playerBarBackground.dispose();
		controlBarBackground = new TiledImage(tileName);
		playerTools.getParent();
		Rectangle clientBounds = controlTools.getClientArea();

		playerTools.getClientArea();

		controlTools.getLocation();
		Point pp = playerTools.getLocation();
		Point vp = volumePopup.getLocation();

		int pv = pp.y;
		int vv = vp.y;

		clientBounds.width += 300;

		controlBarBackground.createBackgroundImage(clientBounds);
		controlTools.setBackgroundImage(controlBarBackground.getImage());
		viewForm.setBackgroundImage(controlBarBackground.getImage());
		shell.setBackgroundImage(controlBarBackground.getImage());
		Color mainBackground = Display.getCurrent().getSystemColor(9);
		shell.setBackground(mainBackground);

		playerBarBackground = new TiledImage(tileName);
		playerBarBackground.setVoffset(pv);
		playerBarBackground.createBackgroundImage(playerTools.getClientArea());
		playerTools.setBackgroundImage(playerBarBackground.getImage());

		volBackgroundImage = new TiledImage(tileName);
		volBackgroundImage.setVoffset(vv);
		volBackgroundImage.createBackgroundImage(volumePopup.getClientArea());
		leftSide.setBackgroundImage(controlBarBackground.getImage());
		rightSide.setBackgroundImage(controlBarBackground.getImage());
		volumePopup.setBackgroundImage(volBackgroundImage.getImage());
		statusBox.updateColor(sync.getGlobals().getStatusTile());
		statusBox.redraw();
		controlTools.redraw();
		if (playerTools != null)
			playerTools.redraw();
	}

	public void updateI18N() {
	}

	// return to the default status when the given one is showing
	public void statusDone(StatusTypes state) {
		if (currentStatus == state) {
			switchStatus(kDefaultState);
		}
	}

	// advance to next status
	public StatusTypes statusNext() {

		do {
			setCurrentStatus(currentStatus.next());
		} while (currentStatus.line1.equals("") && currentStatus.line2.equals(""));

		return currentStatus;
	}

	/**
	 * Buttons are added in the order Get, Sync, Put, separator, Show All, Find, Prefs. Only the
	 * first three get disabled images, and the last three replace the tooltip that addIconButton
	 * set from their name.
	 */
	protected ToolBar createControlsToolbar(Composite parent) {
		controlTools = new ToolBar(parent, 8912896);
		controlTools.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				true));

		getItem = addIconButton(controlTools, "Get",	kGetTracks, true);
        syncItem = addIconButton(controlTools, "Sync", kSyncTracks, true);
        putItem = addIconButton(controlTools, "Put", kPutTracks,  true);
        
		addToolBarSeparator(controlTools);
		showAllItem = addIconButton(controlTools, "Show All", kShowAll,
				false);
		showAllItem.setToolTipText("Show all tracks, resort, and reset filters");
		findItem = addIconButton(controlTools, "Find", kSearch, false);
		findItem.setToolTipText("Find tracks in your library");
		prefsItem = addIconButton(controlTools, "Prefs", kPreferences, false);
		prefsItem.setToolTipText("Open preferences dialog...");

		return controlTools;
	}

	protected ToolBar createPlayerToolbar(Composite parent) {
		playerTools = new ToolBar(parent, 8912896);
		playerTools.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				true));

		// player controls

		playImage = getIcon(kPlay);
		pauseImage = getIcon(kPausePlay);
		prevItem = addIconButton(playerTools, "Prev", kPrev, true);
		prevItem.setToolTipText("Restart song at beginning");
		playItem = addIconButton(playerTools, "Play", kPlay, true);
		nextItem = addIconButton(playerTools, "Next", kNext, true);
		nextItem.setToolTipText("Skip to next song");

		// Clearing the text leaves these three buttons icon-only, while the tooltips set earlier
		// still apply.
		playItem.setText("");
		nextItem.setText("");
		prevItem.setText("");

		return playerTools;
	}

	/**
	 * Only the listed ids are handled and any other id is ignored. The Get and Put items are
	 * enabled from selectionChanged instead.
	 */
	public void setEventEnabled(int eventID, boolean state) {
		switch (eventID) {
		case kPreferences:
			prefsItem.setEnabled(state);
			break;
		case kPlay:
			playItem.setEnabled(state);
			break;
		case kNext:
			nextItem.setEnabled(state);
			break;
		case kSearch:
			findItem.setEnabled(state);
			break;
		case kPrev:
			prevItem.setEnabled(state);
			break;
		case kSyncTracks:
			syncItem.setEnabled(state);
			break;
		case kShowAll:
			showAllItem.setEnabled(state);
			break;
		}
	}

	/**
	 * The text is always stored in the enum constant, so a hidden status keeps its latest lines
	 * for when it is shown. The box is changed only for the current status.
	 */
	public void setText(StatusTypes id, String s1, String s2) {
		id.line1 = s1;
		id.line2 = s2;
		if (id == currentStatus) {
			boolean r1 = statusBox.setLine(0, s1);
			boolean r2 = statusBox.setLine(1, s2);
			if (r1 || r2)
				redrawStatus(r1, r2);
		}
	}

	/**
	 * Same rule as setText, for line one only.
	 */
	public void setText1(StatusTypes id, String s1) {
		id.line1 = s1;
		if (id == currentStatus && statusBox.setLine(0, s1)) {
			redrawStatus(true, false);
		}
	}

	/**
	 * Same rule as setText, for line two only.
	 */
	public void setText2(StatusTypes id, String s2) {
		id.line2 = s2;
		if (id == currentStatus && statusBox.setLine(1, s2)) {
			redrawStatus(false, true);
		}
	}

	protected void redrawStatus(boolean draw1, boolean draw2) {
		// The redraw is queued on the display thread and skipped once quit is set or when there is
		// no status box.
		SWTAsync.run(new SWTAsync("toolbar redrawStatus") {
			@Override
			public void task() {
				if (!quit && statusBox != null) {
					statusBox.redraw();
				}
			}
		});
	}

	protected void initComponents() {
		// Widgets are created left to right: volume label, player toolbar and status box in the
		// left composite, then the control toolbar in the right one, before the ViewForm places
		// both sides.
		viewForm = new ViewForm(shell, SWT.BORDER | SWT.FLAT);
		viewForm.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,
				2));

		// status left side of toolbar
		leftSide = new Composite(viewForm, SWT.NONE);
		int rows = kNumStatus + 1;
		leftSide.setLayout(LayoutShop.createGridLayout(
				rows,
				5,
				0));
		leftSide.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createVolumeButton(leftSide);
		createPlayerToolbar(leftSide);

		statusBox = new StatusBox(leftSide, -1);
		statusBox.setBorderVisible(true);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Fixed height for the box's two text lines.
		gd.heightHint = 40;
		statusBox.setLayoutData(gd);
		statusBox.marginHeight = 2;
		statusBox.marginWidth = 2;
		statusBox.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				// A left click cycles to the next non-empty status unless the status is locked.
				if (e.button == 1 && !statusLocked)
					statusNext();
			}
		});

		statusBox.updateColor(sync.getGlobals().getStatusTile());
		statusBox.setMenu(sync.appMenu.getStatusPopup());

		rightSide = new Composite(viewForm, SWT.NONE);
		rightSide.setLayout(LayoutShop.createGridLayout(2, 0, 0));
		createControlsToolbar(rightSide);

		content = new Composite(viewForm, SWT.NONE);
		content.setLayout(LayoutShop.createGridLayout(4, 12, 5, 5, 12, false));

		viewForm.setTopLeft(leftSide);
		viewForm.setTopRight(rightSide);

		// Must come after every widget it sizes and paints has been created.
		updateHeaderColor();
	}

	public void disposeResources() {
		// Relies on updateHeaderColor having created all three background images.
		statusBox.disposeResources();
		controlBarBackground.dispose();
		playerBarBackground.dispose();
		volBackgroundImage.dispose();
	}

	protected void createSearchText(Composite parent) {
		// The field is not null only after this method has run.
		searchText = new Text(parent, SWT.BORDER);
		searchText.setEditable(true);

		// Leave ample room to show what's typed.
		GridData data = new GridData();
		data.widthHint = 80;
		searchText.setLayoutData(data);

		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		// The field is editable only while the pointer is over it: entering turns editing on and
		// leaving turns it off.
		searchText.addListener(SWT.MouseEnter, new Listener() {
			public void handleEvent(Event e) {
				searchText.setEditable(true);
			}
		});

		searchText.addListener(SWT.MouseExit, new Listener() {
			public void handleEvent(Event e) {
				searchText.setEditable(false);
			}
		});

		WidgetShop.tweakTextWidget(searchText);
	}

	public void playerMessage(AudioPlayer player, int msg, Object data) {
		switch (msg) {
		// Message 100 holds play/pause updates for five seconds, so a message at 1000 ms holds
		// them until 6000 ms.
		case 100:
			disableMessagesUntil = System.currentTimeMillis() + 5000;
			break;
		}
	}

	/**
	 * The new state is always recorded. State 2 lifts any hold so the button updates at once, and
	 * state 4 sets the play time to -1. With a hold until 6000 ms, a change to another state at
	 * 3000 ms leaves the button as it is, while one at 7000 ms updates it.
	 */
	public void audioStateChange(AudioPlayer player, int state, Object data) {
		audioState = state;
		switch (state) {
		case 2:
			disableMessagesUntil = 0;
			break;
		case 4:
			// disable & clear
			audioTime = -1;
			break;
		}

		long now = System.currentTimeMillis();
		if (disableMessagesUntil == 0 || now >= disableMessagesUntil) {
			updatePlayPause();
		}
	}

	public void setPlayerTime(long time) {
		audioTime = time;
	}

	/**
	 * Recomputes the stored lines for one status; setText1 and setText2 only reach the screen when
	 * that status is current.
	 */
	protected void updateIfNeeded(StatusTypes n) {
		int progress;
		switch (n) {
		case kTransfers:
			setText1(StatusTypes.kTransfers, sync.getDownloadQueue().getStats());
			setText2(StatusTypes.kTransfers, sync.getUploadQueue().getStats());
			if (StatusTypes.kTransfers.isClear()) {
				switchStatusLibrary();
			}
			break;
		case kConnection:
			final SuperSyncServer sd = SuperSync.instance.getSuperSyncServer();
			if (sd != null) {
				setText1(n, sd.getStatus1() + " " + UPnPManager.getShortState());
				setText2(n, sd.getStatus2());
			} else {
				setText1(n, "Music Server Offline.");
				setText2(n, "");
			}
			break;
		case kPlayer:
			Track curTrack = sync.player.getPlayingTrack();
			String title, artist, tm;
			if (curTrack != null) {
				progress = curTrack.getDownloadProgress();
				// Buffering text is shown only for a non-negative progress on a track with a
				// positive size. Progress 0 gives "Connecting...", and 250000 of 1000000 passes
				// 0.25 to percentString. Otherwise line two shows the volume when the player asks
				// for it, or the play time.
				if (progress >= 0 && curTrack.getSize() > 0) {
					if (progress == 0)
						setText2(n, "Connecting...");
					else {
						String d = Util.percentString((double) progress
								/ curTrack.getSize(), 2);
						setText2(n, "Buffering " + d + "%");
					}
				} else if (sync.player.showVolume()) {
					final int vol = sync.player.getVolume();
					if (vol == 0)
						setText2(n, "Volume: 0 (mute)");
					else
						setText2(n, "Volume: " + vol);
				} else {
					tm = sync.player.getPlayTime();
					setText2(n, tm);
				}

				title = curTrack.getTitle();
				artist = curTrack.getArtist();
				// The artist is appended only when it is longer than one character.
				if (artist.length() > 1)
					title += (" by " + artist);

				setText1(n, title);
			} else {
				setText1(n, "");
				if (sync.player.showVolume()) {
					final int vol = sync.player.getVolume();
					if (vol == 0)
						setText2(n, "Volume: MUTE");
					else
						setText2(n, "Volume: " + vol);
				} else {
					setText2(n, "");
				}
			}
			break;
		case kLibrary:
			updateLibraryStats();
			break;
		case kSystemInfo:
			// Only line two is replaced; line one keeps the app name set in initialize.
			final String out = getSytemStatus();
			setText2(n, out);
			break;
		case kITunes:
			Source local = Source.getLocal();
			// iTunes status lines are written only when the action queue exists; otherwise the
			// previous lines stay.
			if (local != null) {
				ITunesSource it = Source.getITunesSource();
				if (it != null) {
					it.checkITunes();
					ITunesActionQueue q = it.actionQueue;
					if (q != null) {
						setText1(n, it.iTunesStatus1());
						setText2(n, it.iTunesStatus2());
					}
				} else {
					setText1(n,
							"Local library not configured as iTunes library.");
					setText2(n, "");
				}
			} else {
				setText1(n, "Local library not setup as iTunes source");
				setText2(n, "");
			}
			break;
		}
	}

	/**
	 * "Server: Running. " is added whenever a server object exists, followed by the up time and a
	 * trailing space.
	 */
	private String getSytemStatus() {
		String out = "";

		final SuperSyncServer sd = SuperSync.instance.getSuperSyncServer();
		final boolean jettyOnline = (sd != null);

		if (jettyOnline) {
			if (sd.isRunning()) {
			}
			out += "Server: Running. ";
		}

		out += "Up time: " + NuUtils.upTime(SuperSync.instance.startDate) + " ";
		return out;
	}

	// Track list changed
	public void selectionChanged(SelectedTracks selectedTracks) {
		// update labels for Nth tracks etc.
		syncItem.setEnabled(selectedTracks.canSync());
		getItem.setEnabled(selectedTracks.canGet());
		putItem.setEnabled(selectedTracks.canPut());
		syncItem.setToolTipText(selectedTracks.getSyncString(" "));
		getItem.setToolTipText(selectedTracks.getGetString());
		putItem.setToolTipText(selectedTracks.getPutString());
		putItem.setData(new Integer((selectedTracks.canPutPlaylists) ? kPutPlaylists: kPutTracks));
		getItem.setData(new Integer((selectedTracks.canGetPlaylists) ? kGetPlaylists: kGetTracks));
		syncItem.setData(new Integer((selectedTracks.canGetPlaylists || selectedTracks.canPutPlaylists) ? kSyncPlaylists: kSyncTracks));

		String l1 = selectedTracks.line1;
		String l2 = selectedTracks.line2;

		boolean ch = false;

		switch (selectedTracks.playlists.size()) {
		case 0:
			// A single track takes its description as line one. A metadata mismatch replaces both
			// lines with the update record's lines, or blanks both when there is nothing to
			// update. An unsynchronized track appends either its copy path or the reason it cannot
			// sync.
			if (selectedTracks.tracks.length == 1) {
				Track t = selectedTracks.tracks[0];
				l1 = t.getDescription();
				if (t.getFlag(TrackFlag.kMetaDataMismatch)) {

					Track mismatched = t.getFirstMetaMismatchedTrack();
					if (mismatched != null) {
						ch = true;
						TrackUpdateRecord ur = TrackManager.instance
								.createUpdateList(t, mismatched);
						if (ur == null || ur.getUpdateCount() == 0) {
							l2 = l1 = "";
						} else {
							l1 = ur.statusLine1();
							l2 = ur.statusLine2();
						}
					}
				} else if (!t.getFlag(TrackFlag.kSynchronized)) {
					Source localSrc = Source.getLocal();
					Source remoteSrc = Source.getRemote();
					if (localSrc != null && remoteSrc != null) {
						// Syncability is asked of the opposite side, so a local track is checked
						// against the remote source.
						String canSync = t.isLocal() ? remoteSrc.canSync(t)
								: localSrc.canSync(t);
						if (canSync.length() == 0) {
							String cp = Source.copyPath(t);
							if (cp.length() > 1)
								l2 += (" copy to " + cp);
						} else
							l2 += (" Cannot Sync: " + canSync);
					}
				}
			}
			break;
		case 1:
			l1 = "";
			Playlist p = selectedTracks.playlists.get(0);
			if (p.isSynched())
				l1 += ("synchronized " + p.toString());
			else {
				l1 += p.toString();
				if(Source.hasLocal() && Source.hasRemote())
					l1 += (" " + PlaylistSyncManager.instance.canSyncString(p));

			}
			break;
		default:
			// Two or more playlists replace line one with a count, for example "Selected 3
			// playlists".
			l1 = "Selected " + selectedTracks.playlists.size() + " playlists";
			break;
		}

        boolean supersync_dev_only = SuperSyncConstants.supersync_dev_only;
        
		setText(StatusTypes.kSelection, l1, l2);

		// The view switches to the selection status when a mismatch was found or when not
		// everything is selected.
		if (!selectedTracks.allSelected)
			ch = true;
		if (ch)
			switchStatusSelection();
	}

	// handle mouse event on volume popup
	public void handleEvent(Event e) {
		// Only mouse-down events from the volume label open the volume control.
		if (e.type == SWT.MouseDown && volumePopup != null
				&& volumePopup.equals(e.widget)) {
			VolumeControl.ShowVolumeControl(SuperSyncApp.shell, null);
		}
	}

	public boolean runTask() throws Exception {
		// Each periodic call refreshes the lines of the current status and returns false.
		updateIfNeeded(currentStatus);
		return false;
	}

	@Override
	public String toString() {
		return "SuperSync toolbar";
	}

	/**
	 * A value of 0 maps to mute, up to 29 to low, 30 to 70 to med and 71 or more to high, so 50 is
	 * med. The icon is reloaded only when the group changes, so moving from 40 to 60 queues
	 * nothing.
	 */
	public void setVolumeIcon(int newValue) {
		String oldState = volState;
		if (newValue == 0)
			volState = "mute";
		else if (newValue < 30)
			volState = "low";
		else if (newValue < 71)
			volState = "med";
		else
			volState = "high";
		if (!oldState.equals(volState))
			SWTAsync.run(new SWTAsync("set vol icon") {
				@Override
				public void task() {
					volumePopup.setImage(getIcon(kSetVolume));
				}
			});
	}

	/**
	 * line1 and line2 belong to each shared enum constant, so their text lives as long as the
	 * constant and is visible to every user of the enum.
	 */
	public static enum StatusTypes {
		kTransfers, kConnection, kPlayer, kSelection, kLibrary, kSystemInfo, kITunes;

		String line1 = "";
		String line2 = "";

		/**
		 * Returns the following constant in declaration order, wrapping to the first after the
		 * last.
		 */
		StatusTypes next() {
			int i = ordinal();
			i++;
			if (i >= values().length) {
				i = 0;
			}
			return values()[i];
		}

		public boolean isClear() {
			return false;
		}
	}
}
