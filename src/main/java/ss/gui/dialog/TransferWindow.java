/*
 * Shows one shared window that lists the file transfers of the download and upload copy queues,
 * with per-queue statistics, command buttons and a right-click menu. show() creates or raises the
 * single instance on the GUI thread. The constructor builds the statistics grid, the toolbar and
 * the TransferTable, then registers with the heartbeat, the source manager and both queues. Queue
 * callbacks redraw rows and set needTableRefresh or needToolRefresh, and the periodic runTask
 * callback runs refresh(), which recomputes every LiveStat and, when a flag is set, repopulates
 * the table and recounts entries to set button states. Closing unregisters all listeners and saves
 * the window bounds and column widths.
 */
package ss.gui.dialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IPeriodicEventListener;
import ss.gui.tables.TransferTable;
import ss.logs.TransferLog;
import ss.platform.Platform;
import ss.queues.CopyQueue;
import ss.queues.QueueListener;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.queues.TrackQueueWorker;
import ss.server.NetworkError;
import ss.sources.IPodSource;
import ss.sources.ITunesSource;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.TrackFlag;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.Log;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

@SuppressWarnings("unused") public class TransferWindow implements Listener, IPeriodicEventListener, SelectionListener,
	DisposeListener, QueueListener, SuperSyncConstants, SourceListener {

	/**
	 * Size used when no saved bounds for "Transfer" can be restored in the constructor.
	 */
	private static final int	defaultWidth	= 800;
	private static final int	defaultHeight	= 600;

	public static final Log		logger			= Log.getLog("GUI-TransferStatusDialog");

	private Shell				shell;

	private Color				bgColor;
	/**
	 * Set by queue callbacks and commands; refresh() clears it after calling populateData and
	 * updating the source headers, so many row changes between heartbeats cost one repopulate.
	 */
	private boolean				needTableRefresh	= true;
	/**
	 * Set when entry states may have changed; refresh() clears it after recounting completed,
	 * skipped and error entries to update the clear and retry buttons.
	 */
	private boolean				needToolRefresh		= true;
	private static final int	NQ					= 2;
	/**
	 * Index 0 holds the download queue and index 1 the upload queue, assigned in createDialogArea
	 * before createTable reads them.
	 */
	private CopyQueue			queues[]			= new CopyQueue[NQ];

	private TransferTable		table;
	/**
	 * Every LiveStat built by newStats or newStat, each updated in turn by refresh().
	 */
	private ArrayList<LiveStat>	statList			= new ArrayList<LiveStat>();
	/**
	 * The open window, or null; show() and close() manage it, and close() resets it before
	 * disposing so a second close through the dispose listener does nothing.
	 */
	private static TransferWindow	instance;
	boolean maxDebug = false;
	private Menu submenu;
	MenuItem removeItems;
	MenuItem stopItems;
	MenuItem retryItems;
	MenuItem findMatches;
	/**
	 * Column title labels for the two queue columns, filled by addHeaders and retitled by
	 * updateSourceHeaders.
	 */
	Label[]		headers	= new Label[NQ];
	/**
	 * Holds the info dialog while it is open, so a second "Get Info..." request is ignored until
	 * open() returns.
	 */
	GetInfoDialog getInfo = null;

	/**
	 * Must run on the GUI thread; closing the shell fires the SWT.Close listener, which runs
	 * close().
	 */
	public static void quit() {
		SWTAsync.assertGUI();
		if (instance != null) {
			instance.shell.close();
		}
	}

	public static boolean isOpen() {
		if (instance != null)
			return true;
		return false;
	}

	public static Shell getOpenShell() {
		return instance != null ? instance.shell : null;
	}

	/**
	 * The work is posted to the GUI thread through SWTAsync. A disposed shell left behind in
	 * instance is dropped, so a new window is built in its place; a live one is restored from
	 * minimized and activated. Does nothing when running headless.
	 */
	public static void show(boolean toFront) {
		if (Platform.isHeadless())
			return;
		SWTAsync.run(new SWTAsync("open") {
			public void task() {
				if (instance != null) {
					if (!instance.shell.isDisposed()) {
						if (instance.shell.getMinimized()) {
							instance.shell.setMinimized(false);
						}
						instance.shell.setActive();
					} else {
						instance = null;
					}
				}
				if (instance == null) {
					instance = new TransferWindow();
				}
			}
		});
	}

	/**
	 * The queue comes from the stat's source index: 0 selects the download queue and any other
	 * index the upload queue. When the source is not open the text becomes "--". The label is only
	 * rewritten when the stat reports a change, so unchanged values do not repaint every
	 * heartbeat.
	 */
	protected void updateStat(LiveStat stat) {
		Source src = Source.getSource(stat.src);
		CopyQueue queue = (stat.src == 0) ? sync.downloadQueue : sync.uploadQueue;
		if (src == null) {
			stat.set("--");
		} else {
			switch (stat.id) {
				// sync stats
				case kTracks :
					// Tracks already present plus those still queued; with 120 present and 30
					// queued the text is "120 of 150", and with none queued just "120".
					int q = queue.size();
					int c = sync.trackManager.getSourceCount(stat.src);
					if (q > 0) {
						stat.set(c + " of " + (c + q));
					} else {
						stat.set(c);
					}
					break;
				case kTrackBytes :
					long cur = sync.trackManager.getBytes(stat.src);
					// The total adds the bytes waiting in the queue, so the "of" form appears only
					// while something is queued.
					long tot = cur + queue.getBytesInQueue();
					if (cur != tot) {
						stat.set(NuUtils.byteCountToMB(cur) + " of " + NuUtils.byteCountToMB(tot));
					} else {
						stat.set(NuUtils.byteCountToMB(cur));
					}
					break;
				case kSyncd :
					// The sync ratio needs both a local and a remote source open; otherwise a
					// single dash is shown.
					if (Source.getLocal() == null || Source.getRemote() == null) {
						stat.set("-");
					} else {
						stat.set(sync.trackManager.getSyncStats(stat.src));
					}
					break;
				case kFileDuplicates :
					stat.set(sync.trackManager.getFlagCount(stat.src, TrackFlag.kFileDuplicate));
					break;
				case kTrackDuplicates :
					stat.set(sync.trackManager.getFlagCount(stat.src, TrackFlag.kFileDuplicate));
					break;
				// not shown
				case kGenres :
					break;
				case kAlbums :
					break;
				case kArtists :
					break;
					// destinations
				case TransferWindow.kMusicDir :
					// A network source shows host and port, an iPod its name, and anything else
					// its main directory path; the tooltip carries the longer form for each.
					if (src.isNetSource()) {
						stat.set(Source.getNetSource().getHostPort());
						stat.label.setToolTipText(src.getShortDesc() + " " + Source.getNetSource().getHostPort());
						break;
					} else if (src.isIPodSource()) {
						IPodSource ipod = (IPodSource) src;
						stat.set(ipod.getName());
						stat.label.setToolTipText(src.getMainDirectoryPath());
						break;
					}
					stat.set(src.getMainDirectoryPath());
					stat.label.setToolTipText(src.getMainDirectoryPath());
					break;
					// status
				case kXFiles :
					if (queue.getFilesCopied() > 0) {
						stat.set(queue.getFilesCopied() + " files (" + NuUtils.byteCountToMB(queue.getBytesCopied()) + ")");
					} else {
						stat.set("");
					}
					break;
				case kXErrors :
					int errs = queue.getFileErrors();
					// A paused queue adds its pause reason to the error count so the reason is
					// visible in the grid.
					if (queue.isPaused()) {
						stat.set(errs + " QUEUE PAUSED [" + queue.getPauseReason() + "]");
					} else {
						stat.set(errs + "");
					}
					break;
				case kXSkipped :
					stat.set(queue.getSkipped());
					break;
				case kXQueueSize :
					int qs = queue.size();
					if (qs > 0) {
						stat.set(qs + " remain");
					} else {
						stat.set("");
					}
					break;
				case kRemaining :
					if (queue.getBytesInQueue() > 0) {
						String text = queue.size() + " files ";
						text += NuUtils.byteCountToMB(queue.getBytesInQueue());
						String estTime = queue.estimatedTimeRemaining();
						if (estTime.length() > 0) {
							text += " Time Remaining: " + estTime;
						}
						// The rate is cut to two decimals by string slicing: bps 150000 gives
						// 146.484375, the dot is at index 3, and the text becomes "146.48Kbps".
						double bps = queue.currentBPS();
						if (bps > 0) {
							String t = (bps / 1024) + "";
							int ch = t.indexOf(".");
							if (ch != -1 && t.length() > ch + 3) {
								t = t.substring(0, ch + 3);
							}
							text += " " + t + "Kbps";
						}
						stat.set(text);
					} else {
						String text = "";
						stat.set(text);
					}
					break;
				case kXMBytes :
					stat.set(NuUtils.byteCountToMB(queue.getBytesCopied()));
					break;
				case kXRate :
					stat.set(queue.lastRate);
					break;
				case kXQueueInfo :
					// Builds one sentence from only the non-zero parts, so an idle queue yields an
					// empty string.
					qs = queue.size();
					String qi = "";
					if (qs > 0) {
						qi += qs + " files to be transfered. ";
					}
					if (queue.getFilesCopied() > 0) {
						qi += "Copied " + queue.getFilesCopied() + " (";
						qi += NuUtils.byteCountToMB(queue.getBytesCopied()) + ") ";
					}
					if (queue.getFileErrors() > 0) {
						qi += queue.getFileErrors() + " errors ";
					}
					if (queue.getSkipped() > 0) {
						qi += queue.getSkipped() + " files skipped ";
					}
					stat.set(qi);
					break;
				case kXLastTask :
					stat.set(queue.lastTask);
					break;
				case kITunesQueue:
					// Only the download column (source 0) reports the iTunes queue status; the
					// other column shows "--".
					if (stat.src == 0) {
						String msg = "";
						ITunesSource its = Source.getITunesSource(); 
						if (its != null) {
							msg = its.queueStatusShort();
						}
						stat.set(msg);
					} else {
						stat.set("--");
					}
					break;
				default :
					logger.error("bad case updateStat:" + stat);
			}
		}
		if (stat.changed && stat.text != null)
			stat.label.setText(stat.text);
	}

	private String translate(String s) {
		return GUI.i18n.getTranslation(s);
	}

	/**
	 * Maps a stat id to its translated row title; ids are grouped as 0–8 general, 50s formats, 100
	 * destination, 200s transfer status and 300 iTunes. Unknown ids are logged and return "???"
	 * followed by the id so the row is still visible.
	 */
	protected String statName(int id) {
		switch (id) {
			// general group, the rows
			case kTracks :
				return translate("Total Tracks");
			case kTrackBytes :
				return translate("Total Size");
			case kGenres :
				return translate("Genres");
			case kAlbums :
				return translate("Albums");
			case kArtists :
				return translate("Artists");
			case kSyncd :
				return translate("Synchronized");
			case kFileDuplicates :
				return translate("File Duplicates");
			case kTrackDuplicates :
				return translate("Track Duplicates");
			case kRemaining :
				return translate("Remaining");
				// formats
			case kMP3 :
				return translate("MP3");
			case kM4A :
				return translate("M4A");
			case kM4B :
				return translate("M4B");
				// destinations
			case TransferWindow.kMusicDir :
				return translate("Music Directory");
			case kXMBytes :
				return translate("Data Transferred");
			case kXFiles :
				return translate("Files Copied");
			case kXErrors :
				return translate("Errors");
			case kXSkipped :
				return translate("Skipped");
			case kXQueueSize :
				return translate("Files Remaining");
			case kXRate :
				return translate("Rate");
			case kXQueueInfo :
				return translate("Queue Info");
			case kXLastTask :
				return translate("Last");
			case kITunesQueue :
				return translate("iTunes Updates");
			default :
				logger.error("bad case:" + id);
				return "???" + id;
		}
	}
	/**
	 * Adds one grid row: a bold title label followed by one LiveStat label per queue, which is why
	 * the general group uses 1 + NQ = 3 columns.
	 */
	void newStats(Composite composite, int id) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(GUI.i18n.getTranslation(statName(id)) + ": ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		label.setFont(FontShop.dialogFontBold());
		label.setBackground(bgColor);
		for (int x = 0; x < NQ; x++) {
			LiveStat stat = new LiveStat(id, x, statName(id), bgColor);
			statList.add(stat);
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			label = stat.newLabel(composite, gd);
		}
	}

	/**
	 * Adds a row for one source only, giving two widgets per row instead of three.
	 */
	void newStat(Composite composite, int src, int id) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(GUI.i18n.getTranslation(statName(id)) + ": ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		label.setFont(FontShop.dialogFontBold());
		label.setBackground(bgColor);
		LiveStat stat = new LiveStat(id, src, statName(id), bgColor);
		statList.add(stat);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		label = stat.newLabel(composite, gd);
	}

	StyledText newTextArea(Composite composite, String labelName) {
		StyledText text = new StyledText(composite, SWT.READ_ONLY);
		text.setText("To be entered\ntest\n\test\ntest");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 80;
		gd.widthHint = 460;
		gd.verticalAlignment = GridData.CENTER;
		text.setEditable(false);
		text.setLayoutData(gd);
		text.setFont(FontShop.textFont());
		text.setBackground(bgColor);
		return text;
	}
	/**
	 * Groups span two columns of their parent and fill horizontally; callers may replace the
	 * two-column layout afterwards.
	 */
	protected Group newGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(GUI.i18n.getTranslation(title));
		GridLayout layout = createLayout(2);
		layout.horizontalSpacing = 15;
		group.setLayout(layout);
		group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		group.setFont(FontShop.dialogFont());
		group.setBackground(bgColor);
		return group;
	}
	protected Control createContents(Composite parent) {
		return createDialogArea(parent);
	}

	/**
	 * Widgets are built before refresh() because refresh reads the table, tool items and stat
	 * labels. Listeners on the heartbeat and source manager are added last, after the shell is
	 * open, so their callbacks never find the window half built.
	 */
	public TransferWindow() {
		Shell parentShell = null;

		int mode = SWT.BORDER | SWT.RESIZE | SWT.CLOSE | SWT.TITLE
			| SWT.MIN;
		this.shell = new Shell(parentShell, mode);

		if (Platform.isMac() == false) {
			shell.setImages(PaintShop.appIcon);
		}
		shell.setText("Transfer Status");
		// The dispose listener makes close() run even when the shell is disposed without a Close
		// event.
		shell.addDisposeListener(this);
		if (Platform.isMac() == false) {
			shell.setImages(PaintShop.appIcon);
		}
		shell.setBackground(bgColor);

		Listener closeListener = new Listener() {
			public void handleEvent(Event event) {
				close();
			}
		};
		shell.addListener(SWT.Close, closeListener);
		createDialogArea(shell);
		shell.pack();

		refresh();
		shell.layout();

		// When no saved bounds exist the window gets the default size and is centered.
		if (!SuperSync.instance.getGlobals().restoreBounds(shell, "Transfer")) {
			shell.setSize(defaultWidth, defaultHeight);
			Util.centerWindow(shell);
		}

		WidgetShop.addCloseKeyListener(shell);
		WidgetShop.addCloseKeyListener(table.getTable());
		shell.open();
		GUIHeartbeat.instance.addListener(this);
		SourceManager.instance.addSourceListener(this);
	}

	public void handleEvent(Event event) {
	}

	/**
	 * The first title is the empty label column, so its label is not stored; titles 1 and 2 go
	 * into headers[0] and headers[1] for later renaming.
	 */
	protected void addHeaders(Composite general, String[] titles, String[] images) {
		for (int x = 0; x < titles.length; x++) {
			Composite c = new Composite(general, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			c.setLayout(layout);
			c.setBackground(bgColor);

			Label l = new Label(c, SWT.NONE);
			if (images[x] != null) {
				l.setImage(PaintShop.getImage(images[x]));
			}
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
			l.setBackground(bgColor);

			l = new Label(c, SWT.NONE);
			l.setText(GUI.i18n.getTranslation(titles[x]));
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
			l.setFont(FontShop.dialogFontBold());
			l.setBackground(bgColor);
			if (x > 0) {
				headers[x - 1] = l;
			}
		}
	}

	/**
	 * The Integer id stored in the checkbox's data is what widgetSelected switches on.
	 */
	private Button newCheck(Composite t, String item, int id, boolean v) {
		Button show = new Button(t, SWT.CHECK);
		show.setData(new Integer(id));
		show.setEnabled(v);
		show.addSelectionListener(this);
		Label label = new Label(t, SWT.WRAP);
		label.setText(SuperSync.i18n.getTranslation(item));
		label.setFont(FontShop.textFont());
		return show;
	}

	static final int BUTTON_ID = 999;

	/**
	 * Index x lines up with toolCommands and toolIcons; only the first kNumToolItems (7) entries
	 * are turned into buttons.
	 */
	private static final String[]	toolNames	= {
		"Pause", // 0
		"Resume",// 1
		"Clear Copied", // 2
		"Clear Skipped", // 3
		"Clear Errors", // 4
		"Retry All", // 5
		"Auto Clear", // -
		"Replace", // -
	};

	/**
	 * For the seven buttons built, each command id equals its array index, which lets toolItems be
	 * indexed directly by command constants such as kRetryAll.
	 */
	private static final int[]		toolCommands	= {
		TransferWindow.kPause, // 0
		TransferWindow.kResume, // 1
		TransferWindow.kClearCopied, // 2
		TransferWindow.kClearSkipped, // 3
		TransferWindow.kClearErrors, // 4
		TransferWindow.kRetryAll, // 5
		TransferWindow.kToggleAutoClear, // 6
		TransferWindow.kReplace, // 7
	};

	private static final String[]	toolIcons		= {
		"pause16.png", // 0
		"transfer/play.png", // 1
		"transfer/flag_green.png", // 2
		"transfer/flag_yellow.png", // 3
		"transfer/flag_red.png", // 4
		"transfer/arrow_refresh.png", // 5
		"unchecked_blue.png", // 6
	};

	/**
	 * Icon shown on the auto-clear button while auto clear is on; toolIcons[kToggleAutoClear] is
	 * the off state.
	 */
	private static final String kClearCheckedIcon = "checked_blue.png";

	private static final int		kNumToolItems	= 7;

	private static final int		kPause			= 0;
	private static final int		kResume			= 1;
	private static final int		kClearCopied	= 2;
	private static final int		kClearSkipped	= 3;
	private static final int		kClearErrors	= 4;
	private static final int		kRetryAll		= 5;
	private static final int		kToggleAutoClear = 6;
	/**
	 * Used only by code paths: removes every listed entry whatever its state and also drops
	 * unfinished ones from their queue.
	 */
	private static final int		kClearAll		= 7;
	private static final int		kReplace		= 8;
	private static final int		kRemoveItem		= 10;
	private static final int		kStopItem		= 11;
	private static final int		kRetryItem		= 12;
	private static final int		kItemInfo		= 13; 
	
	private static final int		kGenres			= 2;
	private static final int		kAlbums			= 3;
	private static final int		kArtists		= 4;
	private static final int		kSyncd			= 5;
	private static final int		kFileDuplicates	= 6;
	private static final int		kTrackDuplicates= 7;

	/**
	 * Checkbox command ids, kept apart from the tool and menu ids so they share one dispatch
	 * switch.
	 */
	static final int				kShowSuccess	= 900;
	static final int				kShowError		= 901;
	static final int				kShowSkipped	= 902;
	Button							successCheck;
	private static final int kTracks = 0;
	private static final int kTrackBytes = 1;
	private static final int kRemaining = 8;
	private static final int kMP3 = 50;
	private static final int kM4A = 51;
	private static final int kM4B = 52;
	private static final int kMusicDir = 100;
	private static final int kXFiles = 200;
	private static final int kXErrors = 201;
	private static final int kXSkipped = 202;
	private static final int kXQueueSize = 203;
	private static final int kXMBytes = 205;
	private static final int kXRate = 206;
	private static final int kXQueueInfo = 207;
	private static final int kXLastTask = 208;
	private static final int kITunesQueue = 300;
	ToolItem[]						toolItems		= new ToolItem[kNumToolItems];
	SuperSync sync = SuperSync.instance;
	SuperSyncApp app = SuperSyncApp.instance;
	Label fileInfo;
	private Button showLog;
	private Button openTransferLogButton;
	/**
	 * Lays out two groups side by side: the "Commands" toolbar and the "Transfer Log" buttons with
	 * a size label. A separator follows the retry button to split the queue commands from the
	 * auto-clear toggle. The auto-clear icon is set from the saved global so it matches the
	 * current setting when the window opens.
	 */
	private ToolBar createToolbar(Composite parent) {
		Composite toolComposite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();

		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		toolComposite.setLayoutData(gd);

		int cols = 2;
		toolComposite.setLayout(createLayout(cols));

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 1;
		
		Group tg = newGroup(toolComposite, "Commands");
		tg.setLayoutData(gd);
		tg.setLayout(createLayout(1));
		ToolBar toolBar = new ToolBar(tg, SWT.NO_FOCUS | SWT.FLAT);
		toolBar.setLayoutData(gd);
		toolBar.setBackground(bgColor);

		for (int x = 0; x < kNumToolItems; x++) {
			toolItems[x] = addIconButton(toolBar, x);

			if (x == kRetryAll) {
				new ToolItem(toolBar, SWT.SEPARATOR);
			}
		}

		toolItems[kToggleAutoClear]
				.setToolTipText("Check this to automatically clear successful copies.");
		toolItems[kRetryAll]
				.setToolTipText("Click to retry all skipped and error tracks.");
		
		toolItems[kPause].setToolTipText("Click to pause transfers.");
		toolItems[kResume].setToolTipText("Click to resume transfers.");
		if (sync.getGlobals().autoClearSuccess)
			toolItems[kToggleAutoClear].setImage(PaintShop.getImage("checked_blue.png"));
		else
			toolItems[kToggleAutoClear].setImage(PaintShop.getImage(toolIcons[kToggleAutoClear]));

		Group xg = newGroup(toolComposite, "Transfer Log");
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		xg.setLayout(createLayout(2));
		xg.setLayoutData(gd);

			showLog = GridComposite.newButton(xg, "Show", new SelectionListener() {
				@Override public void widgetDefaultSelected(SelectionEvent arg0) {}		
				@Override public void widgetSelected(SelectionEvent arg0) {
					// Reveals the log file only if it exists, then refreshes so the size label and
					// button states match the file.
					File tlogf = TransferLog.instance.getFile();
					if (tlogf.exists()) {
						try {
							PlatformUtils.showFile(tlogf.getAbsolutePath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					refresh();
				}
			});
			openTransferLogButton = GridComposite.newButton(xg, "Open", new SelectionListener() {
				@Override public void widgetDefaultSelected(SelectionEvent arg0) {}
				@Override public void widgetSelected(SelectionEvent arg0) {
					PlatformUtils.openFileWithDefaultApplication(TransferLog.instance.getFile().getAbsolutePath());
				}
			});
			fileInfo = GridComposite.newLabel(xg, "");
			fileInfo.setFont(FontShop.tableFont());
		return toolBar;
	}
	
	/**
	 * Both log buttons are enabled only while the log file exists; the label shows the log length
	 * formatted by byteCountToKb.
	 */
	private void updateLogFileInfo() {
		String info = "";
		File tlogf = TransferLog.instance.getFile();
		if (tlogf.exists()) {
			openTransferLogButton.setEnabled(true);
			showLog.setEnabled(true);
			info = NuUtils.byteCountToKb(TransferLog.instance.getLength()) + " bytes";
			
		} else {
			openTransferLogButton.setEnabled(false);
			showLog.setEnabled(false);
			info = ("");
		}
		fileInfo.setText(info);
	}
	
	/**
	 * Builds one push button from the parallel arrays at index x. Pause and resume get distinct
	 * disabled icons because updateMenus disables them according to the queue state.
	 */
	private ToolItem addIconButton(ToolBar toolBar, int x) {
		String name = toolNames[x];
		int id = toolCommands[x];
		Image icon = PaintShop.getImage(toolIcons[x]);
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		int w = icon.getBounds().width;
		switch (x) {
			case TransferWindow.kPause :
				item.setDisabledImage(PaintShop.getImage("pause16.png"));
				break;
			case TransferWindow.kResume :
				item.setDisabledImage(PaintShop.getImage("transfer/playd.png"));
				break;
			default :
				break;
		}
		item.setImage(icon);
		item.setText(name);
		item.setToolTipText(name);
		item.setData(new Integer(id));
		item.addSelectionListener(this);
		return item;
	}

	public void sourceOpening(Source s) {
	}

	public void sourceOpened(Source s) {
		sourcesChanged();
	}

	/**
	 * Posted to the GUI thread because source callbacks may arrive from other threads; removes
	 * every row whose track belongs to the closing source before the shared clearing in
	 * sourcesChanged.
	 */
	public void sourceClosing(final Source s) {
		SWTAsync.run(new SWTAsync("redraw table") {
			public void task() {
				for (TrackQueueEntry e : table.getEntries()) {
					if (e.track.getSource() == s.getSourceID()) {
						table.remove(e.td);
						needTableRefresh = true;
					}
				}
				sourcesChanged();
			}
		});
	}

	public void sourceClosed(Source s) {
	}

	/**
	 * Clears skipped and error entries on both queues even when no window is open; the table is
	 * emptied only when a window exists, and the flag makes the next refresh repopulate it.
	 */
	public static void sourcesChanged() {
		//TODO: hm, since queues aren't source specific
		// a clear will clear/lose all entries, not just those 
		// from that source.
		CopyQueue dl = SuperSync.instance.getDownloadQueue();
		CopyQueue ul = SuperSync.instance.getUploadQueue();
		dl.clearSkipped();
		dl.clearErrors();
		ul.clearSkipped();
		ul.clearErrors();

		TransferWindow w = instance;
		if (w != null) { // in some cases GUI may not be visible
			w.table.clear();
			w.needTableRefresh = true;
		}
	}

	/**
	 * Shared tight grid layout with one-pixel spacing; the Mac gets wider side margins (8 instead
	 * of 5).
	 */
	GridLayout createLayout(int col) {
		GridLayout layout = new GridLayout();
		layout.numColumns = col;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		layout.marginHeight = 5;
		layout.marginWidth = Platform.isMac() ? 8 : 5;
		return layout;
	}
	
	/**
	 * Each queue's monitor is held while its finished, pending and worker entries are copied into
	 * the table and this window registers as listener, keeping those steps together against other
	 * code that locks the same queue. Finished entries are skipped when auto clear is on, and the
	 * kClearCopied pass afterwards removes any successful entries that came in through the other
	 * lists.
	 */
	void createTable(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		table = new TransferTable(composite);
		table.setTableName("Transfers");
		table.addSelectionListener(this);
		table.getTable().setMenu(getsubmenu());
		
		GridData tableGD = new GridData(GridData.FILL_BOTH);
		tableGD.horizontalSpan = 2;
		tableGD.grabExcessHorizontalSpace = true;
		tableGD.grabExcessVerticalSpace = true;
		tableGD.widthHint = 600;
		tableGD.heightHint = 200;
		table.getTable().setLayoutData(tableGD);

		for (int x = 0; x < queues.length; x++) {
			synchronized (queues[x]) {				
				if (!sync.getGlobals().autoClearSuccess) {
					table.add(queues[x].getFinishedArray());
				}
				table.add(queues[x].getTrackQueueContents());
				table.add(queues[x].getWorkerEntries());
				queues[x].addQueueListener(this);
			}
		}
		table.populateData();
		
		if (sync.getGlobals().autoClearSuccess) {
			clearTableItems(kClearCopied);
		}
	}

	/**
	 * Three columns: the row title, then the local and remote values, matching the header row
	 * added first.
	 */
	Composite createGeneralArea(Composite parent) {
		Group general = newGroup(parent, "General Information");
		general.setLayout(createLayout(3));

		String[] columnHeaders = {"", "Local", "Remote"};
		String[] headerIcons = new String[3];
		headerIcons[1] = "graynote.gif";
		headerIcons[2] = "bluenote.gif";
		String[] icons = headerIcons;
		addHeaders(general, columnHeaders, icons);
		
		newStats(general, kTracks);
		newStats(general, kTrackBytes);
		newStats(general, kRemaining);
		newStats(general, kSyncd);
		newStats(general, kMusicDir);
		newStats(general, kXFiles);
		newStats(general, kXSkipped);
		newStats(general, kXErrors);
		newStats(general, kITunesQueue);

		return general;
	}

	Composite createInfo(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setBackground(bgColor);

		Label l = new Label(composite, SWT.NONE);
		l.setImage(PaintShop.getImage("icons16/info.gif"));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setBackground(bgColor);

		l = new Label(composite, SWT.NONE);
		l.setText(GUI.i18n.getTranslation("Closing this window will not stop any transfers in progress."));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.dialogFontBold());
		l.setBackground(bgColor);

		return composite;
	}

	private void createSelectedInfo(Composite c) {
		StyledText info = new StyledText(c, SWT.NONE);
		info.setEditable(false);
		info.setText("Foo");
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		info.setLayoutData(gd);
	}
	boolean tableChanged = true;
	/**
	 * The general area is built before the queues are assigned; its stats read the queues through
	 * sync at refresh time. The queues must be set before createTable, which locks and lists them.
	 * The spacing is reduced after the toolbar and table so the info line sits close to the table.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite parentParent = parent.getParent();
		if (parentParent != null) {
			parentParent.setBackground(bgColor);
		}
		parent.setBackground(bgColor);

		GridLayout dialogLayout = createLayout(1);
		dialogLayout.verticalSpacing = 7;
		parent.setLayout(dialogLayout);

		createGeneralArea(parent);
		queues[0] = sync.getDownloadQueue();
		queues[1] = sync.getUploadQueue();

		for (int x = 0; x < NQ; x++) {
		}
		createToolbar(parent);
		createTable(parent);
		dialogLayout.verticalSpacing = 1;
		
		createInfo(parent);
		table.getTable().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				boolean ctlDown = ((e.stateMask & SWT.CTRL) != 0);
				// Ctrl+A selects all rows in the table.
				if (e.keyCode == 'a' && ctlDown) {
					table.getTable().selectAll();
				}
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		
		
		return parent;
	}
	public void addListener(int id, Listener l) {
		shell.addListener(id, l);
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * Breaks each entry's link to its table row, so later updateTableItem calls log a message
	 * instead of redrawing a disposed row.
	 */
	private void clearEntry(List<TrackQueueEntry> list) {
		if (list == null)
			return;
		for (TrackQueueEntry tqe : list) {
			tqe.td = null;
		}
	}

	/**
	 * Nulling instance first makes the nested call from the dispose listener, fired by
	 * shell.dispose() below, return at once. Bounds and column widths are read before disposing
	 * because they need live widgets. All listeners are removed so queues, sources and the
	 * heartbeat stop calling into the closed window.
	 */
	private synchronized void close() {
		if (instance != null) {
			instance = null;
			if (!shell.isDisposed()) {
				SuperSync.instance.getGlobals().saveBounds(shell, "Transfer");
			} else {
				System.err.println("TWin: shell disposed without instance?");
			}
			SuperSync.instance.getGlobals().setTransferTableWidths(table.getColumWidths());
			SourceManager.instance.removeSourceListener(this);
			sync.downloadQueue.removeQueueListener(this);
			sync.uploadQueue.removeQueueListener(this);
			clearEntry(table.getEntries());
			GUIHeartbeat.instance.removeListener(this);
			shell.dispose();

			clearEntry(sync.downloadQueue.getFinishedList());
			clearEntry(sync.uploadQueue.getFinishedList());

			if (bgColor != null)
				bgColor.dispose();
			if (getInfo != null) {
				getInfo.close();
				getInfo = null;
			}
		}
	}

	public void setActive() {
		shell.setActive();
	}

	/**
	 * Column titles use the open source's short name or the default source name, cut at the first
	 * apostrophe: "Office's Library" becomes "Office".
	 */
	public void updateSourceHeaders() {
		for (int x = 0; x < headers.length; x++) {
			Source src = Source.getSource(x);
			String h = src != null ? src.getShortDesc() : Source.sourceName(x);
			if (h.indexOf("'") != -1) {
				h = h.substring(0, h.indexOf("'"));
			}
			headers[x].setText(h);

		}
	}

	public synchronized LiveStat next(Iterator<LiveStat> i) {
		return (LiveStat) i.next();
	}

	/**
	 * Pause is enabled only when neither queue is paused and resume when either is; "Find Possible
	 * Duplicates" needs exactly one selected row.
	 */
	public void updateMenus() {
		CopyQueue dl = sync.getDownloadQueue();
		CopyQueue ul = sync.getUploadQueue();
		boolean dlp = dl.isPaused();
		boolean ulp = ul.isPaused();

		if (toolItems[kPause] != null) { 
			toolItems[kPause].setEnabled(!dlp && !ulp);
		}
		if (toolItems[kResume] != null) {
			toolItems[kResume].setEnabled(dlp || ulp);
		}
		if (findMatches != null) {
			findMatches.setEnabled(table.getTable().getSelectionCount() == 1);
		}
	}

	/**
	 * Builds the tooltip from the count and the command: 0 gives "Click to remove items that have
	 * been skipped" with the button disabled, 3 gives "Click to remove the 3 items that have been
	 * skipped".
	 */
	private void updateClearButton(int id, int c) {
		String amt = "";
		switch (c) {
			case 0 :
				amt = "Click to remove items that have ";
				break;
			case 1 :
				amt = "Click to remove the 1 item that has ";
				break;
			default :
				amt = "Click to remove the " + c + " items that have ";
				break;
		}
		String what = "";
		switch (id) {
			case kClearCopied :
				what = "transferred successfully";
				break;
			case kClearSkipped :
				what = "been skipped";
				break;
			case kClearErrors :
				what = "not transferred due to error";
				break;
			default :
				break;
		}
		toolItems[id].setToolTipText(amt + what);
		toolItems[id].setEnabled(c > 0);
	}
	/**
	 * Stats are updated on every call; the counting and table work run only when a flag is set. An
	 * entry can count as both skipped and error, and completed excludes both. Any throwable is
	 * logged so one bad update does not stop later heartbeats.
	 */
	public void refresh() {
		try {
			Iterator<LiveStat> i = statList.iterator();
			while (i.hasNext()) {
				LiveStat stat = (LiveStat) next(i);
				updateStat(stat);
			}
			updateMenus();
			if (needToolRefresh || needTableRefresh) {
				int completed = 0;
				int skipped = 0;
				int errors = 0;
				needToolRefresh = false;

				for (TrackQueueEntry tqe : table.getEntries()) {
					if (tqe.isSkipped())
						skipped++;
					if (tqe.isError())
						errors++;
					if (tqe.isDone() && !(tqe.isError() || tqe.isSkipped())) {
						completed++;
					}
				}
				if (needTableRefresh) {
					needTableRefresh = false;
					table.populateData();
					updateSourceHeaders();
				}

				// With auto clear on, successful entries leave the table as they finish, so the
				// clear-copied button stays disabled.
				if (!sync.getGlobals().autoClearSuccess) {
					updateClearButton(kClearCopied, completed);
				} else {
					toolItems[kClearCopied].setEnabled(false);
				}
				updateClearButton(kClearSkipped, skipped);
				updateClearButton(kClearErrors, errors);

				if ((errors + skipped) > 0) {
					toolItems[kRetryAll].setToolTipText("Click to retry all " + (errors + skipped)
						+ " tracks.");
				} else {
					toolItems[kRetryAll]
						.setToolTipText("Click to retry all skipped or error tracks.");
				}
				toolItems[kRetryAll].setEnabled((errors + skipped) > 0);
				updateLogFileInfo();
			}
		} catch (Throwable t) {
			logger.error(t);
		}
	}

	/**
	 * Sets the flag so the next refresh repopulates as well, and schedules an immediate repopulate
	 * on the GUI thread.
	 */
	public void refreshTable() {
		needTableRefresh = true;
		SWTAsync.run(new SWTAsync("redraw table") {
			public void task() {
				table.populateData();
			}
		});
	}

	public boolean runTask() throws Exception {
		refresh();
		return false;
	}

	/**
	 * Wraps one entry in a list so it goes through the kClearAll path, which also removes it from
	 * its queue when unfinished.
	 */
	private void removeTableItem(TrackQueueEntry tqe) {
		ArrayList<TrackQueueEntry> l = new ArrayList<TrackQueueEntry>(1);
		l.add(tqe);
		clearTableItems(l, kClearAll);
	}

	public void clearTableItems(int cmd) {
		clearTableItems(table.getEntries(),cmd);
	}

	public void clearSelectedItems(int cmd) {
		List<TrackQueueEntry> list = (List<TrackQueueEntry>) table.getSelectedData(); 
		clearTableItems(list,cmd);
	}
	/**
	 * Must run on the GUI thread. For the skipped and error commands the matching track flag is
	 * reset on every listed entry, including entries that are not removed. Each removed entry
	 * loses its row and is cleared from its queue's finished list; with kClearAll an unfinished
	 * entry is also taken out of its queue. Both flags are set so the next refresh recounts and
	 * repopulates.
	 */
	public void clearTableItems(List<TrackQueueEntry> list, int cmd) {
		SWTAsync.assertGUI();
		boolean redraw = false;
		for (TrackQueueEntry tqe : list) {
			boolean r = false;
			switch (cmd) {
				case kClearCopied :
					r = tqe.isDone() && !(tqe.isError() || tqe.isSkipped());
					break;
				case kClearSkipped :
					r = tqe.isSkipped();
					tqe.track.setFlag(TrackFlag.kCopySkipped,false);
					break;
				case kClearErrors :
					r = tqe.isDone() && (tqe.isError() && !tqe.isSkipped());
					tqe.track.setFlag(TrackFlag.kCopyError,false);
					break;
				case kClearAll :
					r = true;
					break;
				default :
					table.report("cti");
					break;
			}
			if (r) {
				table.remove(tqe.td);
				if ((cmd == kClearAll) && !tqe.isDone()) {
					tqe.queue.remove(tqe);
				}
				((CopyQueue) tqe.queue).clearFinished(tqe);
				redraw = true;
			}
		}
		needTableRefresh = true;
		needToolRefresh = true;
		if (redraw) {
			refreshTable();
		}
	}

	/**
	 * Each error or skipped entry is removed through the kClearAll path and its track is queued
	 * again with the same destination path; other entries are left untouched.
	 */
	private void retry(List<TrackQueueEntry> list) {
		for (TrackQueueEntry tqe : list) {
			if (tqe.isError() || tqe.isSkipped()) {
				removeTableItem(tqe);
				tqe.queue.add(tqe.track, tqe.getDestPath());
			}
		}
		needTableRefresh = true;
	}

	/**
	 * Selections on the table only update the menus. Tool items, menu items and checkboxes carry
	 * an Integer command id in their data, which selects the action below, and refresh() then runs
	 * at once instead of waiting for the next heartbeat.
	 */
	public void widgetSelected(SelectionEvent evt) {
		SuperSyncApp.instance.getFakeToolTip().hide();
		
		// a table selection only updates the menus
		if (evt.getSource() instanceof Table) {
			updateMenus();
		} else {
			Object obj = evt.widget.getData();
			if (obj instanceof Integer) {
				int cmd = ((Integer) obj).intValue();
				switch (cmd) {
					case kPause :
						// Pauses both queues with the user-pause code; updateMenus then flips the
						// pause and resume buttons.
						for (int x = 0; x < queues.length; x++) {
							queues[x].pauseQueue("user pause", NetworkError.kUserPaused);
						}
						break;
					case kResume :
						for (int x = 0; x < queues.length; x++) {
							queues[x].resumeQueue();
						}
						break;
					case kClearCopied :
					case kClearSkipped :
					case kClearErrors :
						clearTableItems(cmd);
						break;
					case kRetryAll :
						retry(table.getEntries());
						break;
					case kToggleAutoClear :
						// toggleAutoClear returns the new setting; turning it on also clears the
						// successful rows already shown.
						boolean newState = sync.getGlobals().toggleAutoClear();
						if (newState) {
							toolItems[kToggleAutoClear].setImage(PaintShop.getImage(kClearCheckedIcon));
							clearTableItems(kClearCopied);
						} else {
							toolItems[kToggleAutoClear].setImage(PaintShop.getImage(toolIcons[kToggleAutoClear]));
						}
						break;
					case kShowSuccess:
						sync.getGlobals().autoClearSuccess = successCheck.getSelection();
						refreshTable();
						break;
					case kRemoveItem :
						for (TrackQueueEntry tqe : table.getSelectedTracks()) {
							// The in-progress flag is cleared before removal so the track is not
							// left marked as copying after its entry is gone.
							if (tqe.track.getFlag(TrackFlag.kCopyInProgress)) {
								// may or may not be done yet?
								tqe.track.setFlag(TrackFlag.kCopyInProgress,false);
							}
						}
						clearSelectedItems(kClearAll);
						break;
					case kStopItem :
						for (TrackQueueEntry tqe : table.getSelectedTracks()) {
							// Only unfinished entries are aborted, and only when the queue has a
							// worker for that entry.
							if (!tqe.isDone()) {
								
								TrackQueueWorker tqw = tqe.queue.findWorker(tqe);
								if (tqw != null) {
									tqw.abort();
								}
							}
						}
						break;
					case kRetryItem :
						retry(table.getSelectedTracks());
						break;
					case kItemInfo:
						List<TrackQueueEntry> tqe = table.getSelectedTracks();
						// Nothing happens without a selection or while an info dialog is still
						// held in getInfo.
						if (tqe.size() == 0 || getInfo != null) break;
						TrackQueueEntry[] tqes = new TrackQueueEntry[tqe.size()];
						tqe.toArray(tqes);
						getInfo = new GetInfoDialog(getShell(), tqes);
						getInfo.open();
						getInfo = null;
						break;
					// Command 63 empties the download queue and 78 the upload queue, leaving the
					// table to be repopulated at refresh.
					case 63:
						queues[0].removeAll();
						needTableRefresh = true;
						break;
					case 78:
						queues[1].removeAll();
						needTableRefresh = true;
						break;
					case 70:
						List<TrackQueueEntry> pds = (List<TrackQueueEntry> ) table.getSelectedTracks();
						// Matches are looked up only for a single selected row.
						if (pds.size() == 1) {
							EventManager.instance.showPossibleMatches(pds.get(0).track);
						}
						break;
					default :
						table.report("bad cmd: " + cmd);
				}
				refresh();
			}
		}
	}
	public void widgetDefaultSelected(SelectionEvent evt) {
		logger.println(evt);
	}

	public void widgetDisposed(DisposeEvent arg0) {
		close();
	}

	public void startCopy(TrackQueueEntry tqe) {
		if (maxDebug) tqe.queue.println("startCopy:" + tqe.toString());
		updateTableItem(tqe);
	}
	public void copySkipped(TrackQueueEntry tqe) {
	}

	/**
	 * With auto clear on, a finished entry is dropped from both the table and its queue's finished
	 * list; otherwise its row is redrawn to show the result.
	 */
	public void copyFinished(TrackQueueEntry tqe) {
		if (maxDebug) tqe.queue.println("copyFinished:" + tqe.toString());
		if (sync.getGlobals().autoClearSuccess) {
			table.remove(tqe);
			needToolRefresh = true;
			needTableRefresh = true;
			((CopyQueue) tqe.queue).clearFinished(tqe);

		} else {
			updateTableItem(tqe);
		}
	}

	public void copyError(TrackQueueEntry tqe) {
		if (maxDebug) tqe.queue.println("copyError:" + tqe.toString());
		updateTableItem(tqe);
	}

	public void copyProgress(TrackQueueEntry tqe, long bytesTransfered, long intervalBytes,
		long intervalTime, long totalTime, String rate, double percent, String msg) {
		tqe.setMessage(msg);
		updateTableItem(tqe);
	}

	/**
	 * An older finished entry for the same URL is removed so the new entry replaces it; an
	 * unfinished match stays alongside the new one.
	 */
	public void itemAdded(TrackQueueEntry e) {
		TrackQueueEntry same = table.findTQEByURL(e);
		if (same != null && same.isDone()) {
			table.remove(same);
			((CopyQueue) same.queue).clearFinished(same);
		}
		table.add(e);
		needTableRefresh = true;
	}

	/**
	 * A filtered row is not visible on redraw, so a full repopulate is requested; the tool counts
	 * are always marked stale.
	 */
	public void updateTableItem(TrackQueueEntry tqe) {
		if (tqe.td != null) {
			table.redrawItem(tqe.td);
			if (tqe.td.isFiltered()) {
				needTableRefresh = true;
			}
			needToolRefresh = true;
		} else {
			tqe.queue.println("updateTableItem - table entry not found");
		}
	}

	/**
	 * Unfinished entries leave the table; finished ones stay so their result is still shown.
	 */
	public void itemRemoved(TrackQueueEntry e) {
		if (!e.isDone()) {
			table.remove(e);
			needTableRefresh = true;
		} else {
			updateTableItem(e);
		}
	}

	public void pauseChanged(TrackQueue q) {
	}

	/**
	 * Stores the command id in the item's data so widgetSelected can dispatch on it.
	 */
	private MenuItem newMItem(Menu parent, int id, String name) {
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		Integer ID = new Integer(id);
		item.setData(ID);
		item.setText(name);
		item.addSelectionListener(this);
		return item;
	}
	/**
	 * Built once on first use and shared by the table; findMatches is kept so updateMenus can
	 * enable it.
	 */
	public Menu getsubmenu() {
		if (submenu == null) {
			submenu = new Menu(shell, SWT.POP_UP);
			submenu.setData(table);
			newMItem(submenu, kItemInfo , "Get Info...");
			removeItems  = newMItem(submenu, kRemoveItem , "Remove Item");
			stopItems  = newMItem(submenu, kStopItem , "Stop Transfer");
			retryItems  = newMItem(submenu, kRetryItem , "Retry Transfer");
			findMatches  = newMItem(submenu, 70 , "Find Possible Duplicates");
		}
		return submenu;
	}

} // end of class
