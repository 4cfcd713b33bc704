/*
 * A single top-level window showing library statistics side by side for source 0 (Local) and
 * source 1 (Remote), in a three-column grid of stat name, local value and remote value. show()
 * either raises the one open window or builds a new one. The constructor lays out the rows, where
 * each newStats call adds one LiveStat per source to statList. It then refreshes once, opens the
 * shell and registers with GUIHeartbeat and SourceManager. Each heartbeat calls runTask, then
 * refresh, then updateStat for every LiveStat, reading TrackManager and CopyQueue figures into the
 * labels. close() clears the static instance, saves the window bounds, unregisters both listeners
 * and disposes the shell.
 */
package ss.gui.dialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IPeriodicEventListener;
import ss.platform.Platform;
import ss.queues.CopyQueue;
import ss.sources.IPodSource;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * Shows library statistics for the local and remote sources.
 * This class is used as active only, otherwise it's set to null
 * again.  
 */
public class LibraryInfoWindow implements Listener, IPeriodicEventListener, DisposeListener, SuperSyncConstants, SourceListener  {
	/**
	 * Initial shell size in pixels, applied just before the window is centred and opened.
	 */
	private static final int defaultWidth=600;
	private static final int defaultHeight=200;
	public static final Log logger = Log.getLog("GUI-LibraryInfoWindow");

	private Shell shell;
	private Color bgColor = null;
	/**
	 * Every LiveStat built by newStats, in row order and then Local before Remote; refresh walks
	 * this list.
	 */
	private ArrayList<LiveStat>statList = new ArrayList<LiveStat>();
	/**
	 * The single open window, or null when none is open; set by show() and cleared by close().
	 */
	static private LibraryInfoWindow instance;
	boolean maxDebug = false;
	
	MenuItem removeItems, stopItems, retryItems, findMatches;
	
	/**
	 * Text labels of the Local and Remote column headers; index 0 is source 0 and index 1 is
	 * source 1, matching Source.getSource in updateSourceHeaders.
	 */
	Label[] headers = new Label[2];



	// Stat IDs	
	private static final int kTracks  = 0;
	/**
	 * Row ids below 100 are library figures; kMusicDir shows where the source lives.
	 */
	private static final int kTrackBytes  = 1;
	private static final int kGenres  = 2;
	private static final int kAlbums  = 3;
	private static final int kArtists  = 4;
	private static final int kSyncd = 5;
	private static final int kFileDuplicates = 6;
	private static final int kTrackDuplicates = 7;
	private static final int kRemaining = 8;
	
	private static final int kMP3 = 50;
	private static final int kM4A = 51;
	private static final int kM4B = 52;
	private static final int kMusicDir = 100;
	
	/**
	 * Ids from 200 up describe file transfer and are read from the CopyQueue chosen for the stat's
	 * source.
	 */
	private static final int kXFiles = 200;
	private static final int kXErrors = 201;
	private static final int kXSkipped = 202;
	private static final int kXQueueSize = 203;

	private static final int kXMBytes = 205;
	private static final int kXRate = 206;
	private static final int kXQueueInfo = 207;
	private static final int kXLastTask = 208;


	// public back-end static interface
    public static void quit() {
		// Must run on the GUI thread; closing the shell fires SWT.Close, which reaches close()
		// through the constructor's listener.
		SWTAsync.assertGUI();
		if (instance != null)  instance.shell.close();
    }

    public static boolean isOpen() {
    	// True from construction until close() clears the instance.
    	if (instance != null) return true; else return false;
    }
    
    public static Shell getOpenShell() {
    	return (instance != null) ? instance.shell : null;
    }

    /**
     * With toFront false an existing window is returned untouched. Otherwise it is un-minimised
     * and activated. If its shell was already disposed, the stale instance is dropped and a fresh
     * window is built, so show(false) with no window also creates and opens one.
     */
    public static LibraryInfoWindow show(boolean toFront) {
		if (instance != null) {
			if (!toFront) return instance;
			if (!instance.shell.isDisposed()) {
				if (instance.shell.getMinimized())
					instance.shell.setMinimized(false);
				instance.shell.setActive();
			} else {
				instance = null;
			}
		}
		if (instance == null) instance = new LibraryInfoWindow();
		return instance;
	}

		
    // end: public back-end static interface


	public LibraryInfoWindow() {
		// A null parent makes this a top-level shell rather than a child of another window.
		Shell parentShell = null;
		int mode = 2164;
		shell = new Shell(parentShell, mode);
		// The icon is set only off Mac, and only when bit 4 is set in the style value.
		if (!ss.platform.Platform.isMac() &&  (mode & 4) != 0) shell.setImages(PaintShop.appIcon);
		
		shell.setText("Library Information");
		// Routes disposal from any cause through close(), so the listeners are removed even
		// without a Close event.
		shell.addDisposeListener(this);
		if (bgColor != null) shell.setBackground(bgColor);
		Listener closeListener =
			new Listener() {
				public void handleEvent(Event event) {
					close();
				}
			};
		
		WidgetShop.addCloseKeyListener(shell);
		shell.addListener(SWT.Close, closeListener);

		// The labels and statList must exist before refresh, since refresh only updates stats
		// already in statList.
		createDialogArea(shell);
		
	
		// Fills every value once so the window never opens showing only the placeholder text.
		refresh();

		
		shell.setSize(defaultWidth,defaultHeight);		
		Util.centerWindow(shell);
		shell.open();

		// From here the heartbeat drives runTask, which refreshes all stats periodically.
		GUIHeartbeat.instance.addListener(this);
		SourceManager.instance.addSourceListener(this);
	
	}
	
	/**
	 * Picks the Source and the queue from stat.src, then writes a value for stat.id; a source that
	 * does not exist shows "--".
	 */
	protected void updateStat(final LiveStat stat) {
		Source src = Source.getSource(stat.src);
		// source 0 uses the download queue, every other source the upload queue
		CopyQueue queue = stat.src == 0 ? CopyQueue.downloadQueue : CopyQueue.uploadQueue;
		if (src != null) {
			switch (stat.id) {
			case kTracks:
				// Known tracks plus queued ones, e.g. c=120 and q=5 gives "120 of 125"; with an
				// empty queue it is just "120".
				int q = queue.size();
				int c = TrackManager.instance.getSourceCount(stat.src);
				if (q > 0) stat.set(c+" of "+(c+q));
				else stat.set(c);
				break;
			case kTrackBytes:
				// tot adds the bytes still queued, so an empty queue makes cur equal tot and one
				// MB figure is shown.
				long cur = TrackManager.instance.getBytes(stat.src);
				long tot = cur + queue.getBytesInQueue();
				if (cur != tot )
					stat.set(NuUtils.byteCountToMB(cur)+" of "+NuUtils.byteCountToMB(tot));
				else
					stat.set(NuUtils.byteCountToMB(cur));
				break;
			// Genres, Albums and Artists never call set, so their labels keep the "N/A" text from
			// LiveStat.newLabel.
			case kGenres: 
				break;
			case kAlbums: 
				break;
			case kArtists: 
				break;
			// Counts this source's tracks flagged TrackFlag.kFileDuplicate.
			case kFileDuplicates: 
				stat.set(TrackManager.instance.getFlagCount(stat.src, TrackFlag.kFileDuplicate));
				break;
			case kTrackDuplicates: 
				stat.set(TrackManager.instance.getFlagCount(stat.src, TrackFlag.kFileDuplicate));
				break;
			// Shows "-" unless both a local and a remote source exist.
			case kSyncd: 
				if (Source.getLocal() == null || 
					Source.getRemote() == null)
					stat.set("-");
				else 
					stat.set(TrackManager.instance.getSyncStats(stat.src)); 
				break;
			case kRemaining: 
				// Stays empty while nothing is queued, and this empty text is still written.
				String text = "";
				if (queue.getBytesInQueue() > 0) {
					text = queue.size()+" files ";
					text += NuUtils.byteCountToMB(queue.getBytesInQueue());
					long secs = queue.secondsRemain();
					// A remaining time of 51 to 89 s reads "about a minute" and 1 to 50 s reads
					// "less than a minute". Anything else, including 0 or 90 and above, is
					// formatted from milliseconds, e.g. 120 s is passed as 120000.
					if (secs < 90 && secs > 50) text += " about a minute";
					else if (secs > 0 && secs <= 50) text += " less than a minute";
					else text += " "+ss.util.Util.timeString(secs * 1000, true);  
					
					double bps = queue.currentBPS(); 
					if (bps > 0) {
						// Cuts (does not round) the rate to two decimals, e.g. 3000 bps gives
						// 2.9296875, which becomes "2.92Kbps"; a value such as "1.5" is short
						// enough to stay as is.
						String t = bps/1024+"";
						int ch = t.indexOf(".");
						if (ch != -1 && t.length() > ch+3) t = t.substring(0, ch+3);
						text+=" "+t+"Kbps";
					}
				}
				stat.set(text); 
				break;
			// A net source shows the host and port, an iPod source its name, and any other source
			// its main directory. The tooltip is reset on each refresh.
			case kMusicDir:
				if (src.isNetSource()) {
					stat.set(Source.getNetSource().getHostPort());
					stat.label.setToolTipText(src.getShortDesc()+" "+Source.getNetSource().getHostPort());
				} else if (src.isIPodSource()) {
					IPodSource ipod = (IPodSource)src;
					stat.set(ipod.getName());
					stat.label.setToolTipText(src.getMainDirectoryPath());
				} else {
					stat.set(src.getMainDirectoryPath());
					stat.label.setToolTipText(src.getMainDirectoryPath());
				}
				break;
			// Empty until at least one file has been copied, then a count with the MB copied.
			case kXFiles:
				if (queue.getFilesCopied() > 0)
					stat.set(queue.getFilesCopied()+" files ("+NuUtils.byteCountToMB(queue.getBytesCopied())+")");
				else
					stat.set("");
				break;
			// When the queue is paused, the pause reason is appended to the error count.
			case kXErrors:
				int errs = queue.getFileErrors();
				if (queue.isPaused())
					stat.set(errs+" QUEUE PAUSED ["+queue.getPauseReason()+"]");
				else
					stat.set(errs+"" );
				break;
			case kXSkipped:
				stat.set(queue.getSkipped());
				break;
			case kXQueueSize:
				int qs = queue.size();
				if (qs > 0)
					stat.set(qs+" remain");
				else 
					stat.set("");
				break;
				
			case kXMBytes:
				stat.set(NuUtils.byteCountToMB(queue.getBytesCopied()));
				break;
				
			case kXRate:
				stat.set(queue.lastRate);
				break;

			// Builds one sentence whose parts appear only for counts above zero; all zero gives
			// "".
			case kXQueueInfo:
				qs = queue.size();
				String qi = "";
				if (qs > 0) qi += qs +" files to be transfered. ";
				if (queue.getFilesCopied() > 0) { 
					qi+="Copied "+queue.getFilesCopied()+" (";
					qi+=NuUtils.byteCountToMB(queue.getBytesCopied())+") " ;
				}
				if (queue.getFileErrors() > 0) qi+=queue.getFileErrors()+" errors " ;
				if (queue.getSkipped() > 0) qi+=queue.getSkipped()+" files skipped " ;
				stat.set(qi);
				break;
				
			case kXLastTask:
				stat.set(queue.lastTask);
				break;
				
				
			// An unknown id is logged and the stat's text is left as it was.
			default: 
				logger.error("bad case updateStat:"+stat); 
				break;
			}
		} else {
			stat.set("--");
		}

		// The label is written only once the stat has been marked changed. LiveStat never clears
		// that flag, so from then on the text is rewritten on every refresh.
		if (stat.changed) {
			if (stat.text != null)
				stat.label.setText(stat.text);
		}
	}

	private String translate(String s) {
		return GUI.i18n.getTranslation(s);
	}
	/**
	 * Translated display name for a stat id; an unknown id is logged and returned as "???" plus
	 * the id, e.g. "???99".
	 */
	protected String statName(int id) {
		switch (id) {
		case kTracks : return translate("Total Tracks"); 
		case kTrackBytes : return translate("Total Size (MB)"); 
		case kGenres : return translate("Genres");
		case kAlbums : return translate("Albums");
		case kArtists : return translate("Artists"); 
		case kSyncd : return translate("Synchronized");
		case kFileDuplicates : return translate("File Duplicates");
		case kTrackDuplicates : return translate("Track Duplicates"); 
		case kRemaining : return translate("Remaining"); 
		
		case kMP3: return translate("MP3");
		case kM4A: return translate("M4A");
		case kM4B: return translate("M4B");
		
		case kMusicDir : return translate("Music Directory"); 
		case kXFiles: return translate("Files Copied"); 
		case kXErrors: return translate("Errors"); 
		case kXSkipped: return translate("Skipped"); 
		case kXQueueSize: return translate("Files Remaining"); 

		case kXQueueInfo: return translate("Queue Info");
		case kXRate: return translate("Rate"); 
		case kXMBytes: return translate("Data Transferred"); 
		case kXLastTask: return translate("Last"); 
		
		default: logger.error("bad case:"+id);
			return "???"+id;
		}
	}
	
	/**
	 * Adds exactly one row to the three-column grid: a bold name label, then value labels for
	 * source 0 and source 1. The order of these three calls decides which column each label lands
	 * in.
	 */
	private void newStats(Composite composite, int id) {
		Label l = new Label(composite, SWT.NONE);
		l.setText(GUI.i18n.getTranslation(statName(id))+": ");
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.dialogFontBold());
		if (bgColor != null)
			l.setBackground(bgColor);
		
		LiveStat stat = new LiveStat(id,0,statName(id), bgColor);
		statList.add(stat);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		l = stat.newLabel(composite, gd);

		stat = new LiveStat(id,1,statName(id), bgColor);
		statList.add(stat);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		l = stat.newLabel(composite, gd);
		
	}
	
	
	/**
	 * Builds a titled group with a two-column layout and 15 px between columns.
	 */
	private Group newGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(GUI.i18n.getTranslation(title));
		GridLayout layout = createLayout(2);
		layout.horizontalSpacing = 15;
		group.setLayout(layout);
		group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		group.setFont(FontShop.dialogFont());
		if (bgColor != null) group.setBackground(bgColor);
		return group;
	}
	
	protected Control createContents(Composite parent) {
		return createDialogArea(parent);
	}

	
	/**
	 * Required by Listener; no events are handled here.
	 */
	public void handleEvent(Event event) {
	}
	

	/**
	 * For each header, builds a two-column composite holding an optional icon and a bold
	 * translated title; img must be at least as long as s.
	 */
	protected void addHeaders(Composite general, String[] s, String[] img) {
	for (int x=0; x < s.length; x++) {
		Composite c = new Composite(general, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		c.setLayout(layout);
		if (bgColor != null) c.setBackground(bgColor);
		
		Label l = new Label(c, SWT.NONE);
		
		if (img[x] != null)
			l.setImage(PaintShop.getImage(img[x]));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING|GridData.FILL_HORIZONTAL));
		if (bgColor != null) l.setBackground(bgColor);
		
		l = new Label(c, SWT.NONE);
		l.setText(GUI.i18n.getTranslation(s[x]));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING|GridData.FILL_HORIZONTAL));
		l.setFont(FontShop.dialogFontBold());
		if (bgColor != null) 
			l.setBackground(bgColor);
		// Header 0 is the blank cell above the stat names, so only columns 1 and 2 are stored, as
		// headers[0] and headers[1].
		if (x > 0) headers[x-1] = l;
	}
	
	}

	public void sourceOpening(Source s) {
	}

	public void sourceOpened(Source s) {
	}

	public void sourceClosing(Source s) {
	}


	/**
	 * Tight 1 px spacing with a 5 px margin, widened to 8 px horizontally on Mac.
	 */
	GridLayout createLayout(int col) {
		GridLayout layout = new GridLayout();
		layout.numColumns = col;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		layout.marginHeight = 5;
		layout.marginWidth = Platform.isMac()?8:5;
		return layout;
	}
	
	/**
	 * Lays out directly on the parent passed in (the shell in the constructor) rather than
	 * creating a child composite.
	 */
	Composite createGeneralArea(Composite parent) {
		Composite general = parent;
		
		GridLayout dialogLayout = createLayout(3);
		dialogLayout.verticalSpacing = 7;
		general.setLayout(dialogLayout);
		general.setLayoutData(new GridData(GridData.FILL_VERTICAL|GridData.FILL_HORIZONTAL));
		
		dialogLayout.verticalSpacing = 1;
		// Column order must match source indices: Local is source 0 and Remote is source 1.
		String[] headerNames = { "", "Local", "Remote" };
		String[] img = { null,"graynote.gif","bluenote.gif" };
		addHeaders( general, headerNames , img);
		
		// These calls fix the row order top to bottom.
		newStats(general,kTracks);
		newStats(general,kTrackBytes);
		newStats(general, kGenres);
		newStats(general, kAlbums);
		newStats(general, kArtists);
		newStats(general, kSyncd);
		newStats(general, kMusicDir);
		
		return general;
	}

	
	protected Control createDialogArea(Composite parent) {
		Control retVal = createGeneralArea(parent);
		return retVal;
	}
	

	
	public void addListener(int id, Listener l) {
		shell.addListener(id, l);
	}

	public Shell getShell() {
	
		return shell;
	}
	
	
	/**
	 * Can run twice, from the Close event and again from widgetDisposed when shell.dispose fires.
	 * Clearing instance first turns the second call into a no-op.
	 */
	private synchronized void close() {
		if (instance != null) {
			instance = null;
			// Bounds are saved under "LibInfo" only while the shell is still alive to report them.
			if (!shell.isDisposed())
				SuperSync.instance.getGlobals().saveBounds(shell, "LibInfo");
			else
				DebugLog.println("TWin: shell disposed without instance?");

			// Unregistering stops heartbeat refreshes from touching the disposed labels.
			SourceManager.instance.removeSourceListener(this);
			GUIHeartbeat.instance.removeListener(this);
			shell.dispose();
			if (bgColor != null) bgColor.dispose();
		}
	}

	public void setActive() {
		shell.setActive();
	}

	/**
	 * Header text comes from the source's short description, or from Source.sourceName when
	 * absent, cut at the first apostrophe, e.g. "Office's laptop" becomes "Office".
	 */
	public void updateSourceHeaders() {
		for (int x = 0; x < headers.length; x++) {
			Source src = Source.getSource(x);
			String h = (src != null) ? src.getShortDesc() : Source.sourceName(x);
			if (h.indexOf("'") != -1) {
				h = h.substring(0, h.indexOf("'"));
			}
			headers[x].setText(h);
		}
		
	}
	
	/**
	 * Synchronized on this window, so advancing the iterator is serialized with the synchronized
	 * close().
	 */
	public synchronized LiveStat next(Iterator<LiveStat> i) {
	  return i.next();
	}
	
	public void updateMenus() {
		
		
	}
	
	/**
	 * Any Throwable is logged here rather than propagating out of refresh, including when it is
	 * reached through runTask.
	 */
	public void refresh() {
		try {
					Iterator<LiveStat> i = statList.iterator();
					while (i.hasNext()) {
						LiveStat stat = next(i);
						updateStat(stat);
					}
			updateMenus();
		} catch (Throwable t) {
			logger.error(t);
		}
	}
		
	/**
	 * Refreshes every stat on each heartbeat call and always returns false.
	 */
	public boolean runTask() throws Exception {
		refresh();
		return false;
	}
		
	public void widgetDisposed(DisposeEvent event) {
		close();
	}

	public void sourceClosed(Source s) {
		
	}

}
