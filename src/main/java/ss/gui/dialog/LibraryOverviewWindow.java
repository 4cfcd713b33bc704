/*
 * Shows a singleton SWT window that compares two track libraries side by side. Each of the local
 * (source 0) and remote (source 1) library columns lists counts for each media kind, sync state
 * and possible problem, with a middle column of command buttons and a help area below.
 * createContents registers the window with the source, track and selection listeners and close
 * removes it again; every notification calls populate, which merges bursts of calls into one
 * queued _populate that rewrites counts, totals and button states. Hovering a row or button fills
 * the help label. Clicking a row quick-selects its filters, and a button selection that reaches
 * widgetSelected dispatches the Integer command stored on the button.
 */
package ss.gui.dialog;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import ss.filters.FilterITunesKind;
import ss.filters.FilterUtils;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.canvas.GridComposite;
import ss.gui.trees.FilterTree;
import ss.match.MatchUtils;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSyncManager;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.ITunesMediaKind;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.NuUtils;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

public class LibraryOverviewWindow extends Window implements
		SuperSyncConstants, SourceListener, TrackListener, SelectionListener,
		Listener, SelectedTracksListener {

	/**
	 * The one open window, or null. It is set by the constructor and cleared by close, and a
	 * queued _populate checks it so that a refresh running after close does nothing.
	 */
	static LibraryOverviewWindow instance = null;

	/**
	 * Minimum shell width in pixels, enforced by initializeBounds.
	 */
	private static final int dialogMinWidth = 620;

	static final int maxRows = 15;

	/**
	 * Filters listed under "Possible Problems" for each library; _populate adds a filter's matched
	 * count to the problem total only if the filter reports isProblem or isDuplicate.
	 */
	TrackFilter[] problems = { TrackFilterManager.kFilterNotFound, TrackFilterManager.kFilterFileDuplicates,
			TrackFilterManager.kFilterPossibleDuplicatesSameLibrary,
			TrackFilterManager.kNotInITunes };

	/**
	 * Width hints for the four columns of an Entry row: icon, name, a blank column that _populate
	 * resets to "", and the right-aligned count. spacer also indexes this array, so its colspan
	 * may be at most 4.
	 */
	int widths[] = { 12, 140, 5, 50 };

	SelectedTracks selectedTracks;
	
	Label labels[] = new Label[2];
	Label helpLabel;
	/**
	 * Null keeps the default background, and Entry.hilight passes it back to unshade a row.
	 */
	Color bgColor = null;

	private ArrayList<Button> middleButtons = new ArrayList<Button>();	

	/**
	 * One row of a library column, made of a source index (0 local, 1 remote), the filter it
	 * counts, and its icon, name, blank and count labels.
	 */
	class Entry {
		int source;
		TrackFilter filter;
		Label[] labels = new Label[4];

		/**
		 * Shades only the name and count labels; passing false restores bgColor.
		 */
		public void hilight(boolean b) {
			Color hilightColor = PaintShop.newColor(174, 174, 174);
			Color c = b ? hilightColor : bgColor;
			labels[1].setBackground(c);
			labels[3].setBackground(c);
		}
	}
	
	/**
	 * The row currently under the mouse; MouseExit unshades it and clears this field.
	 */
	Entry hilightedEntry = null;

	/**
	 * Takes the current selection from the app; show calls this again when the window is already
	 * open so the help strings use the fresh selection.
	 */
	private void init() {
		selectedTracks = SuperSyncApp.instance.getSelected();
	}
	
	public static Shell getOpenShell() {
		return instance != null ? (instance.getShell()) : null;
	}
	
	/**
	 * Private, so only show creates the window, and it records itself as the singleton before the
	 * shell exists.
	 */
	private LibraryOverviewWindow(Shell parentShell) {
		super(parentShell);
		
		setShellStyle(SWT.DIALOG_TRIM);
		init();
		instance = this;	
	}		
	
	/**
	 * Clears instance before removing the three listeners added in createContents, so any refresh
	 * still queued returns early.
	 */
	public boolean close() {
		instance = null;
		SourceManager.instance.removeSourceListener(this);
		TrackManager.instance.removeTrackListener(this);
		SelectedTracks.removeListener(this);
		return super.close();
	}

	/**
	 * Sets the app icon except on Mac, the title, a gray background that initializeBounds may
	 * replace, and a key listener for closing.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		if (!Platform.isMac()) {
			shell.setImages(PaintShop.appIcon);
		}

		shell.setText("SuperSync Library Overview");

		GridComposite.setBackgroundImageRecursive(shell, "patterns/grayburst.png");	//$NON-NLS-1$	
		WidgetShop.addCloseKeyListener(shell);
	}

	/**
	 * Attached to all four labels of one row, so the whole row reacts to the mouse as one unit.
	 */
	class EntryListener implements Listener {
		final Entry entry;

		EntryListener(Entry entry) {
			this.entry = entry;
		}

		public void handleEvent(Event event) {
			// s is null when the row's library is not open; then a click does nothing and hovering
			// only clears the help.
			Source s = Source.getSource(entry.source);
			switch (event.type) {
			case SWT.MouseDown:

				if (s != null) {
					ArrayList<TrackFilter> list = new ArrayList<TrackFilter>();

					// Pairs the library filter with the row's filter. For example, a remote row
					// for kFilterNotFound quick-selects kFilterRemote and kFilterNotFound
					// together.
					list.add(entry.source == 0 ? TrackFilterManager.kFilterLocal
							: TrackFilterManager.kFilterRemote);
					list.add(entry.filter);

					TrackFilterManager.instance.quickSelect(list);
				}
				break;

			case SWT.MouseEnter:
				if (s != null) {
					setHelp(entry.filter, s);

					hilightedEntry = entry;
					hilightedEntry.hilight(true);
				} else {
					clearHelp();
				}
				break;

			case SWT.MouseExit:
				if (hilightedEntry != null) {
					hilightedEntry.hilight(false);
					hilightedEntry = null;
				}

				clearHelp();
				break;
			}
		}
	}

	/**
	 * Adds four labels in order to a four-column composite, so each call fills exactly one grid
	 * line. The name label is always bold, and the others are bold only when header is true. The
	 * same listener goes on every label.
	 */
	Entry newEntry(Composite composite, TrackFilter filter, int src,
			boolean header) {
		Entry entry = new Entry();
		entry.filter = filter;
		entry.source = src;
		EntryListener listener = new EntryListener(entry);

		for (int x = 0; x < 4; x++) {
			int lstyle = 0;

			if (x == 3)
				lstyle |= SWT.RIGHT;

			Label label = GridComposite.newLabel(composite, lstyle, "");
			GridData gl = (GridData) label.getLayoutData();
			gl.horizontalIndent = 0;

			label.addListener(SWT.MouseDown, listener);
			label.addListener(SWT.MouseEnter, listener);
			label.addListener(SWT.MouseExit, listener);

			switch (x) {
			case 0:
				label.setImage(PaintShop.getImage(filter.getFilterImage()));
				break;

			case 1:
		    String n = filter.getFilterName();
		    // For radio-button filters, drops "Remote" and "Local" and cuts the text at the first
		    // apostrophe together with the character before it. For example, "Tracks 'A'" has its
		    // apostrophe at index 7, so substring(0, 6) gives "Tracks".
		    if (filter.isRadioButton) {	      
		        n = n.replaceAll("Remote", "");
		        n = n.replaceAll("Local", "");

		        int ch = n.indexOf("'");
		        
		        if (ch != -1) {
		          n = n.substring(0, ch - 1);
		        }
		    }   		    
		      
		    label.setText(n);
				break;

			default:
				break;
			}

			entry.labels[x] = label;

			if (header || x == 1) {
				label.setFont(FontShop.tableFontBold());
			} else {
				label.setFont(FontShop.tableFont());
			}

			// Replaces the layout data from GridComposite.newLabel with a fresh GridData that
			// carries only this column's width hint.
			int style = 0;
			GridData gd = new GridData(style);
			gd.widthHint = widths[x];
			label.setLayoutData(gd);
		}

		return entry;
	}

	/**
	 * Running sum of the icon widths added by addIconButton.
	 */
	int toolwidth = 0;
	ToolBar controlTools;
	Button getItem, syncItem, putItem;	
	Button dupButton, rescanButton, remoteButton, cloudButton;
	Button putPlaylists, getPlaylists;
		
	/**
	 * Returns a 32-pixel icon path for the three track actions and null for any other action.
	 */
	String getIconFileName(int action) {
		String img = null;

		switch (action) {
		case kSyncTracks:
			img = "icons32/sync.png";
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

	/**
	 * Creates a push tool item whose data is the command id and whose selection goes to the app.
	 * The disabled icon name is built by inserting "_off" before the extension, so
	 * "icons32/get.png" becomes "icons32/get_off.png".
	 */
	ToolItem addIconButton(ToolBar toolBar, String name, int id, boolean hasDisabled) {
		String fn = getIconFileName(id);

		Image icon = PaintShop.getImage(fn, true);
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(PaintShop.getImage(fn));
		
		if (hasDisabled) {
			String disabledName = fn.substring(0, fn.lastIndexOf(".")) + "_off.png";
			item.setDisabledImage(PaintShop.getImage(disabledName, true));			
		}
		
		item.setText(name);
		item.setToolTipText(name);
		item.setData(new Integer(id));
		item.addSelectionListener(SuperSyncApp.instance);

		Rectangle r = icon.getBounds();
		toolwidth += r.width;

		return item;
	}

	ArrayList<Entry> entryList = new ArrayList<Entry>();

	Label libInfoLabel[] = new Label[2];

	/**
	 * Fills the first colspan columns of the current grid line with blank labels sized from
	 * widths.
	 */
	public Label[] spacer(Composite g, int colspan) {
		Label l[] = new Label[colspan];
		for (int x = 0; x < colspan; x++) {
			l[x] = GridComposite.newLabel(g, "");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
			gd.widthHint = widths[x];
			l[x].setLayoutData(gd);
		}
		return l;
	}

	Button newImageButton(GridComposite parent, Composite composite, String name,
			String image) {
		return newImageButton(parent, composite, name, image, 0);
	}
	
	/**
	 * Adds an image label, then a button in the next cell, so in a two-column group each call
	 * makes one row. A cmd of 0 stores no data. Hover events go to handleEvent for the help text.
	 */
	Button newImageButton(GridComposite parent, Composite composite, String name,
			String image, int cmd) {		
	
		GridComposite.newLabel(composite, "").setImage(PaintShop.getImage(image));
		Button b = parent.newButton(composite, name, SWT.PUSH);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);		
		gd.heightHint = 40;
		
		if (cmd != 0) {
			b.setData(new Integer(cmd));
		}
		
		b.setLayoutData(gd);		
		b.addListener(SWT.MouseEnter, this);
		b.addListener(SWT.MouseExit, this);		
		middleButtons.add(b);
		return b;
	}

	Label newSep(Composite g) {
		Label sep = new Label(g, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 4));
		return sep;
	}

	/**
	 * Per-source labels for the sum of problem counts, filled by _populate.
	 */
	Label[] problemTotal = new Label[2];
	Button syncButton, compareButton, viewSyncIssues, syncMetaData;
	Label transferingLabel, syncLabel;

	public Composite newGroup(Composite p, String title, int cols) {
		return GridComposite.newGroup(p, title, cols);
	}

	/**
	 * Builds the four-column column for src: a header spanning all columns, one row per
	 * ITunesMediaKind, a separator, the all, synchronized and unsynchronized rows, a "Possible
	 * Problems" heading, the problem rows, another separator and the "Problem Total" line. Every
	 * Entry goes into entryList so _populate can refresh it.
	 */
	private Composite createLibraryInfo(GridComposite composite, int src) {
		Composite g = newGroup(composite, "", 4);
		GridData gd = LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 4);
		g.setLayoutData(gd);

		libInfoLabel[src] = GridComposite.newLabel(g, "");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 4;
		libInfoLabel[src].setLayoutData(gd);
		libInfoLabel[src].setFont(FontShop.dialogFontBold());

		Entry e;

		for (ITunesMediaKind k : ITunesMediaKind.values()) {
			entryList.add(newEntry(g, FilterITunesKind.getFilter(k), src, false));
		}

		// Three blank cells followed by a one-column separator put the rule under the count column
		// only.
		spacer(g, 3);
		Label sep = new Label(g, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 1));

		e = newEntry(g, src == 0 ? TrackFilterManager.kFilterLocal : TrackFilterManager.kFilterRemote, src, false);
		entryList.add(e);

		e = newEntry(g, src == 0 ? TrackFilterManager.kLocalSynchronized : TrackFilterManager.kRemoteSynchronized,
				src, false);
		entryList.add(e);

		e = newEntry(g, src == 0 ? TrackFilterManager.kLocalUnsynchronized : TrackFilterManager.kRemoteUnsynchronized,
				src, false);
		entryList.add(e);

		// A full blank line that separates the sync rows from the problem heading.
		spacer(g, 4);
		Label l = GridComposite.newLabel(g, "Possible Problems");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 4;
		l.setLayoutData(gd);
		l.setFont(FontShop.dialogFontBold());

		for (int x = 0; x < problems.length; x++) {
			e = newEntry(g, problems[x], src, false);
			entryList.add(e);
		}

		spacer(g, 3);
		sep = new Label(g, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 1));

		Label[] sp = spacer(g, 3);
		sp[1].setText("Problem Total");
		sp[1].setFont(FontShop.headerFont());

		// Takes the fourth cell after three spacers, so the total lines up with the counts above
		// it.
		problemTotal[src] = GridComposite.newLabel(g, SWT.RIGHT, "");
		problemTotal[src].setFont(FontShop.tableFont());
		gd = new GridData(SWT.BEGINNING);
		gd.widthHint = widths[3];
		problemTotal[src].setLayoutData(gd);

		return g;
	}

	/**
	 * Each button's data is its command id, which widgetSelected and setHelp read. The cloud
	 * command is chosen here and chosen again on each _populate.
	 */
	private Composite createMiddlePanel(GridComposite composite) {
		Composite g = newGroup(composite, "", 2);
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		g.setLayoutData(gd);

		rescanButton = newImageButton(composite, g, "Analyze and Repair", "icons32/repair.png", kRescanLocalLibrary);
		
		remoteButton = newImageButton(composite, g, "Connect to Remote Library", "icons32/bluenote.png", kConfigureRemoteLibrary);

		getItem = newImageButton(composite, g, "Get Remote Tracks to Local", "icons32/get.png", kGetTracks);		
		putItem = newImageButton(composite, g, "Put Local Tracks to Remote", "icons32/put.png", kPutTracks);
		
		getPlaylists = newImageButton(composite, g, "Get Remote Playlists", "icons32/get.png", kGetPlaylists);
		putPlaylists = newImageButton(composite, g, "Put Local Playlists", "icons32/put.png", kPutPlaylists);		
	
		if (MatchUtils.hasCloudPlaylists()) {
			cloudButton = newImageButton(composite, g, "View iCloud Status", "icons32/cloud.png", kShowCloudStatus);		
		} else {
			cloudButton = newImageButton(composite, g, "Setup iCloud Support", "icons32/cloud.png", kSetupCloudSupport);
		}
		
		return g;
	}

	/**
	 * Wraps the wrapping help label in its own group spanning hspan columns, with fixed height
	 * hints so that help text of different lengths does not resize the window.
	 */
	private void createHelp(Composite g, int hspan) {
		g = newGroup(g, "", 2);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 60;
		gd.horizontalSpan = hspan;
		gd.grabExcessHorizontalSpace = true;
		g.setLayoutData(gd);

		helpLabel = GridComposite.newLabel(g, SWT.WRAP, "");

		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 50;
		helpLabel.setLayoutData(gd);
		helpLabel.setFont(FontShop.tableFont());
	}

	/**
	 * Returns a new GridData on each call because SWT layout data must not be shared between
	 * controls.
	 */
	private GridData colGD() {
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gd.widthHint = 240;
		return gd;
	}

	/**
	 * The three columns are created left to right, so local (0) comes first and remote (1) last,
	 * and the help group then spans all three. The listeners registered here are removed in close.
	 * populate queues the first fill of the counts.
	 */
	protected Control createContents(Composite parent) {
		SourceManager.instance.addSourceListener(this);
		TrackManager.instance.addTrackListener(this);
		SelectedTracks.addListener(this);				

		if (bgColor != null)
			parent.setBackground(bgColor);
		
		// make margin zero
		Object pl = parent.getLayout();
		if (pl instanceof GridLayout) {
			GridLayout pgl = (GridLayout) pl;
			pgl.marginHeight = 0;
		}

		GridComposite composite = new GridComposite(parent, SWT.NONE);
		
		if (bgColor != null)
			composite.setBackground(bgColor);
		
		composite.setSelectionListener(this);
		composite.initLayout(3, true, GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);

		Composite left = createLibraryInfo(composite, 0);
		Composite middle = createMiddlePanel(composite);
		Composite right = createLibraryInfo(composite, 1);

		left.setLayoutData(colGD());
		middle.setLayoutData(colGD());
		right.setLayoutData(colGD());

		createHelp(composite, 3);

		populate();

		return parent;
	}

	/**
	 * True while a refresh is queued; populate calls made in the meantime queue nothing more.
	 */
	volatile boolean needPopulate = false;

	/**
	 * Cached by _populate; setHelp reads remote to choose the wording for the remote-library
	 * button.
	 */
	Source local, remote;

	/**
	 * Each library label gets its name and size, and each row gets its count from FilterUtils.
	 * Matched counts of problem or duplicate filters are summed per source; for example, matched
	 * counts of 3 and 2 in the local column show "5" under local.
	 */
	public void _populate() {
		if (instance == null)
			return;

		local = Source.getLocal();
		remote = Source.getRemote();

		Source[] src = Source.sources();

		// libInfoLabel holds two labels, indexed by source.
		for (int x = 0; x < src.length; x++) {
			String s = sourceName(src[x]);
			libInfoLabel[x].setText(s);
		}

		int[] problemCount = new int[2];
		for (int x = 0; x < 2; x++)
			problemCount[x] = 0;

		for (Entry e : entryList) {
			e.labels[2].setText("");
			e.labels[3].setText(FilterUtils.getCount(e.filter, e.source));

			if (e.filter.isProblem() || e.filter.isDuplicate()) {
				problemCount[e.source] += e.filter.getMatched(e.source);
			}
		}

		for (int x = 0; x < 2; x++) {
			problemTotal[x].setText("" + problemCount[x]);
		}

		// syncItem and dupButton are not created by createMiddlePanel, so they are updated only
		// when non-null.
		getItem.setEnabled(selectedTracks.canGetTracks);
		putItem.setEnabled(selectedTracks.canPutTracks);
	
		if (syncItem != null) {
			syncItem.setEnabled(selectedTracks.canPutTracks || selectedTracks.canGetTracks);  
		}
		
		if (getPlaylists != null) getPlaylists.setEnabled(PlaylistSyncManager.instance.canGetPlaylists());
		if (putPlaylists != null) putPlaylists.setEnabled(PlaylistSyncManager.instance.canPutPlaylists());
		
		rescanButton.setEnabled(local != null);

		if (dupButton != null)
			dupButton.setEnabled(duplicateInfo().length() > 0);

		// The same button switches between closing and connecting depending on whether a remote
		// library is open; its data changes with it, so the click and the help follow the current
		// state.
		if (remote != null) {
			remoteButton.setText("Close Remote Library");
			remoteButton.setData(new Integer(kCloseRemoteLibrary));
		} else {
			remoteButton.setText("Connect to a Remote Library");
			remoteButton.setData(new Integer(kConfigureRemoteLibrary));
		}
		
		if (MatchUtils.hasCloudPlaylists()) {
			setCommand(cloudButton, kShowCloudStatus);			
		} else {
			setCommand(cloudButton, kSetupCloudSupport);
		}
	}
	
	/**
	 * The button label comes from menuNames, indexed by the command id.
	 */
	private void setCommand(Button b, int cmd) {
		b.setData(new Integer(cmd));
		b.setText(menuNames[cmd]);				
	}
	

	/**
	 * Queues at most one refresh at a time. The flag is cleared before _populate runs, so an event
	 * that arrives during the refresh queues another one instead of being lost.
	 */
	public void populate() {
		if (!needPopulate) {
			needPopulate = true;

			SWTAsync.run(new SWTAsync("populate") {
				public void task() {
					needPopulate = false;
					_populate();
				}
			});
		}
	}

	/**
	 * Returns "No library defined" for null. Otherwise it cuts the description at an apostrophe,
	 * as newEntry does, and appends the library's byte total in MB.
	 */
	private String sourceName(Source s) {
		if (s == null)
			return "No library defined";

		String out = s.getShortDesc();
		if (out.indexOf("'") != -1)
			out = out.substring(0, out.indexOf("'") - 1);

		long cur = TrackManager.instance.getBytes(s.getSourceID());
		out += (" - " + NuUtils.byteCountToMB(cur));

		return out;
	}

	static int pat = 0;

	/**
	 * The background follows the color scheme. The height is computed for the minimum width, and
	 * the width is the larger of the natural width and 620; a natural width of 500 is raised to
	 * 620, while 700 is kept. A saved "OverView" location wins over default placement.
	 */
	protected void initializeBounds() {
		super.initializeBounds();

		if (Globals.getInstance().colorSchemeBlue()) {
			GridComposite.setBackgroundImageRecursive(getShell(),
					"patterns/blueburst.png");
		} else {
			GridComposite.setBackgroundImageRecursive(getShell(),
				"patterns/grayburst.png");
		}	
		
		Point bestSize = getShell().computeSize(dialogMinWidth, -1);

		int bestSizeWidth = getShell().computeSize(-1, -1).x;

		if (bestSizeWidth < dialogMinWidth)
			bestSizeWidth = dialogMinWidth;
		if (bestSizeWidth > bestSize.x)
			bestSize.x = bestSizeWidth;

		getShell().setSize(bestSize.x, bestSize.y);

		if (!SuperSync.instance.getGlobals().restoreLocation(getShell(), "OverView")) {
			LayoutShop.positionShell(getShell());
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * kCompareTracks selects the duplicates filter in the tree and then also runs the menu action.
	 * The playlist commands return early and skip both the menu action and populate. Buttons
	 * without an Integer only refresh.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.widget instanceof Button) {
			Button b = (Button) e.widget;
			if (b.getData() instanceof Integer) {
				Integer i = (Integer) b.getData();

				switch (i) {
				case kCompareTracks:
					FilterTree.instance.simulateClick(TrackFilterManager.kFilterFileDuplicates);
					break;

				case kPutPlaylists:
					syncPlaylists(PlaylistSyncManager.instance.getPlaylistsToPut());
					return;
					
				case kGetPlaylists:
					syncPlaylists(PlaylistSyncManager.instance.getPlaylistsToGet());
					return;
					
				}

				EventManager.instance.handleMenuAction(i, null);
				populate();
			} else {
				populate();
			}
		}
	}

	/**
	 * Exceptions are printed and swallowed, so a failed sync leaves the window as it was.
	 */
	private void syncPlaylists(ArrayList<Playlist> list) {
		try {
			EventManager.instance.syncPlaylists(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Opens the window the first time it is called; later calls refresh the selection and focus
	 * the existing shell.
	 */
	public static void show() {
		if (instance == null) {
			instance = new LibraryOverviewWindow(null);
			instance.open();
		} else {
			instance.init();
			instance.getShell().forceFocus();
		}
	}

	/**
	 * Each source and track event only queues a refresh, and populate merges bursts of them.
	 */
	@Override
	public void sourceClosed(Source s) {
		populate();
	}

	@Override
	public void sourceClosing(Source s) {
		populate();
	}

	@Override
	public void sourceOpened(Source s) {
		populate();
	}

	@Override
	public void sourceOpening(Source s) {
		populate();
	}

	@Override
	public void trackSyncChanged(Track t1, Track t2, boolean synced) {
		populate();
	}
	
	@Override
	public void tracksChanged(Track added[], Track removed[], Track modified[]) {
		populate();
	}	

	/**
	 * Registered only on the middle buttons by newImageButton, so the widget is always a Button.
	 */
	@Override
	public void handleEvent(Event event) {
		Button b = (Button) event.widget;
		
		switch (event.type) {
		case SWT.MouseEnter:
			setHelp(b);
			break;
			
		case SWT.MouseExit:
			clearHelp();
			break;		
		}			
	
	}
	
	/**
	 * Chooses help text by the button's command; commands without a case here, such as
	 * kSetupCloudSupport, leave the help empty.
	 */
	private void setHelp(Button b) {
		Integer i = (Integer) b.getData();
		String help = "";
		
		switch (i) {
			
		case kSyncTracks:
			help = selectedTracks.getSyncString(" and ");
			break;
			
		case kGetTracks:
			help = selectedTracks.getGetString();
			break;

		case kPutTracks:
			help = selectedTracks.getPutString();
			break;
			
		case kPutPlaylists:
		  help = PlaylistSyncManager.instance.getPutTasks();
		  break;
			
			
		case kGetPlaylists:
			help = PlaylistSyncManager.instance.getGetTasks();
			break;

		  case kShowCloudStatus:
        help = "Click this button to enable iTunes Match Support.\nSuperSync needs this enabled for iTunes Match and iCloud access.\nIt takes just a few minutes.";
        break;

		case kRescanLocalLibrary:
			help = "Click this button to bring up the library rescan function.\nSuperSync can help find duplicates, missing tracks, and other problems with your library.\nWe recommend fixing duplicate before merging libraries.";
			break;			
			
		case kConfigureRemoteLibrary:
			// remote is the value cached by the last _populate.
			if (remote == null) {
				help = "Click this to configure a second or 'remote' library. This second library can be compared or merged with your library.";
			} else {
				help = "To compare your local library against another library, click this button to switch to a new 'remote' library.";
			}
			break;

		case kCloseRemoteLibrary:
			help = "Close the remote library. Another library can be opened.";
			break;

		case kCompareTracks:
			help = "This button opens the duplicate inspector to help you remove duplicates. "
					+ duplicateInfo();
			break;
		}
		
		helpLabel.setText(help);
	}
	
	/**
	 * Checks local file duplicates, then local possible duplicates, then the same two for remote,
	 * and returns a sentence for the first non-empty count only. It returns "" when all four are
	 * empty, which also decides whether dupButton is enabled.
	 */
	private String duplicateInfo() {
		String s = TrackManager.instance.getFlagCountString(0, TrackFlag.kFileDuplicate);

		if (s.length() > 0)
			return "You have " + s + " in your local library.";

		s = TrackManager.instance.getFlagCountString(0, TrackFlag.kPossibleDuplicateSameSource);
		if (s.length() > 0)
			return "You have " + s + " in your local library.";

		s = TrackManager.instance.getFlagCountString(1, TrackFlag.kFileDuplicate);
		if (s.length() > 0)
			return "You have " + s + " in your remote library.";

		s = TrackManager.instance.getFlagCountString(1,
				TrackFlag.kPossibleDuplicateSameSource);
		if (s.length() > 0)
			return "You have " + s + " in your remote library.";

		return "";
	}	
	
	/**
	 * Empty when no remote library is open; otherwise shows the selection's two summary lines.
	 */
	private void clearHelp() {
		String help = "";

		if (Source.getRemote() == null) {			
			help = "";
		} else {
			help = selectedTracks.line1+"\n"+selectedTracks.line2;
		}

		helpLabel.setText(help);
	}
	
	/**
	 * Builds "count name" and appends " Track" or " Tracks" unless the name already ends in "s".
	 * For example, 1 and "Not Found" give "1 Not Found Track", and 3 gives "3 Not Found Tracks".
	 * Non-problem filters add a line such as "2 Tracks are unsynchronized.", and the click hint
	 * appears only when the count is above zero.
	 */
	private void setHelp(TrackFilter filter, Source source) {
		int c = filter.getMatched(source.srcID);

		String out = "";

		out += (c + " " + filter.getFilterName());

		if (!out.endsWith("s")) {
			out += " Track";

			if (c != 1)
				out += "s";
		}

		if (!filter.isProblem()) {
			int u = filter.getUnsyncedMatched(source.srcID);

			if (u > 0 && c > 0) {
				out += "\n" + u + " Track";

				if (u == 1)
					out += " is";
				else
					out += "s are";

				out += " unsynchronized.";
			}
		}

		if (c > 0) {
			out += "\n";
			out += "Click to filter and reveal these tracks in the SuperSync main window.";
		}
		
		helpLabel.setText(out);
	}

	/**
	 * Replaces the stored selection so that button states and help strings use it from the next
	 * refresh on.
	 */
	@Override
	public void selectionChanged(SelectedTracks selectedTracks) {	  
		this.selectedTracks = selectedTracks;
		populate();		
    }	
}
