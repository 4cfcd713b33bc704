/*
 * A window that shows library and iTunes add/remove counts, pause and resume buttons for the
 * iTunes action queue, and a table built by RescanTable. At most one window exists per source
 * slot, kept in the static instances array; show reuses or rebuilds it and close clears the slot.
 * The constructor builds the widgets and then calls refresh, which is also what runTask calls.
 * refresh updates every LiveStat and the toolbar state, and rebuilds the table only when
 * needTableRefresh is set. Buttons and menu items store an Integer command id in their data, which
 * widgetSelected switches on.
 */
package ss.gui.dialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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
import ss.gui.controls.GUI;
import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IPeriodicEventListener;
import ss.gui.tables.RescanTable;
import ss.itunes.ITunesActionQueue;
import ss.platform.Platform;
import ss.queues.AddDeleteListener;
import ss.queues.AddDeleteQueue;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.util.log.Log;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * Listens to its own shell, the GUI heartbeat, its widgets, the source manager and, when present,
 * the iTunes action queue, and removes each of these registrations in close.
 */
public class RescanWindow implements Listener, IPeriodicEventListener, SelectionListener, DisposeListener, SuperSyncConstants, AddDeleteListener, SourceListener
{
	/**
	 * Default shell size, used only when no saved bounds can be restored under the key
	 * RescanLocal.
	 */
	private static final int dialogMinWidth = 500;
	private static final int dialogHeight = 442;

	public static Log logger = Log.getLog("GUI-RescanWindow");

	private Shell shell;
	private Color bgColor;

	/**
	 * Both start true so the first refresh runs the full path. refreshTable sets needTableRefresh
	 * again, and refresh clears both flags once it has done the work.
	 */
	private boolean needTableRefresh = true, needToolRefresh = true;

	private RescanTable table;

	/**
	 * Filled by newStat in the order the stats are created. refresh walks this list so that each
	 * label is updated again on every call.
	 */
	private ArrayList<LiveStat> statList = new ArrayList<LiveStat>();

	/**
	 * One slot per source id, so a source id passed to show must be 0 or 1 or the array index
	 * fails.
	 */
	private static RescanWindow[] instances = new RescanWindow[2];

	boolean maxDebug = false, autoClearDone = false;

	private Menu submenu;

	MenuItem removeItems, stopItems, retryItems;

	int src = 0;
	final ITunesActionQueue iTunesQueue;
	Source source;

	/**
	 * Stat ids handled by updateStat. A stat with any other id is logged as a bad case.
	 */
	static final int kToAdd = 1, kToDelete = 2, kAddITunes = 3, kDeleteITunes = 4, BUTTON_ID = 999;
	
	/**
	 * Tool command ids. Ids 0 to 4 are also indexes into toolItems, so toolItems[kPause] is the
	 * Pause button.
	 */
	private static final int kPause = 0, kResume = 1, kClearCopied = 2, kClearSkipped = 3, kClearErrors = 4, kCancelUploads = 5,
		kCancelDownloads = 6, kClearAll = 7;
	/**
	 * Popup menu command ids, stored as the data of each menu item by newMItem.
	 */
	private static final int kRemoveItem = 10, kStopItem = 11, kRetryItem = 12, kItemInfo = 13;
	
	static final int kShowSuccess = 900, kShowError = 901, kShowSkipped = 902;
	
	Button successCheck, errorCheck, skippedCheck;
	
	/**
	 * Must run on the GUI thread. Closing each shell fires the SWT.Close listener, which calls
	 * close() and frees that slot in instances.
	 */
	public static void quit()
	{
		SWTAsync.assertGUI();
		for (int x=0; x < instances.length; x++)
			if (instances[x] != null)
				instances[x].shell.close();
	}
	
	/**
	 * With toFront false an existing window is returned untouched. With toFront true it is
	 * un-minimized and activated, or replaced when its shell has already been disposed. An empty
	 * slot always gets a new window.
	 */
	public static RescanWindow show(int src, boolean toFront)
	{
		RescanWindow instance = instances[src];
		if (instance != null)
		{			
			if (!toFront)
				return instance;
			else if (!instance.shell.isDisposed())
			{
				if (instance.shell.getMinimized())
					instance.shell.setMinimized(false);
				instance.shell.setActive();
			}
			else
			{
				// A disposed shell cannot be reused, so this falls through to the creation branch
				// below.
				instance = null;
			}
		}
		if (instance == null)
			instances[src] = instance = new RescanWindow(src);
		return instance;
	}

	/**
	 * toolNames, toolCommands and toolIcons are parallel arrays indexed by tool position.
	 * addIconButton reads all three at the same index.
	 */
	private static final String[] toolNames = { "Pause", "Resume", "Clear Copied", "Clear Skipped", "Clear Errors",
		"Cancel Uploads", "Cancel Downloads"
	};
	private static final int[] toolCommands = { kPause, kResume, kClearCopied, kClearSkipped, kClearErrors, kCancelUploads, kCancelDownloads };
	private static final String[] toolIcons = {
		"xferpause.gif", "xferresume.gif", "flag_green.png", "flag_yellow.png", "flag_red.png",
		"xferresume.gif", "xferresume.gif"
	};
	/**
	 * Only indexes 0 to 4 of the tool arrays get buttons, split between the two toolbar groups in
	 * createToolbar.
	 */
	private static final int kNumToolItems = 5;
		
	ToolItem[] toolItems = new ToolItem[kNumToolItems];

	/**
	 * The order matters. The source and the queue are set before any widgets exist; the widgets
	 * are built before refresh reads them; and the heartbeat listener is added last.
	 */
	public RescanWindow(int sid)
	{
		src = sid;
		// sourceOpened is called directly so that source is set if this source is already open
		// before the listener is registered.
		sourceOpened(Source.getSource(sid));
		
		Shell parentShell = GUI.shell;
		// Forcing the parent to null makes the window a top-level shell, independent of the main
		// window.
		parentShell = null; // Always top-level
		SourceManager.instance.addSourceListener(this);

		int mode = SWT.BORDER | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE;

		shell = new Shell(parentShell, mode);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText("Analyze and Replair Library");

		shell.addDisposeListener(this);

		// The queue is only used when an iTunes source exists. Everywhere else the code checks
		// iTunesQueue for null before using it.
		if (Source.getITunesSource() != null)
		{
			iTunesQueue = ITunesActionQueue.instance;
			iTunesQueue.addListener(this);
		}
		else
			iTunesQueue = null;

		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);

		shell.setBackground(bgColor);

		Listener closeListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				close();
			}
		};
		shell.addListener(SWT.Close, closeListener);

		WidgetShop.addCloseKeyListener(shell);

		// Restores the saved position and size. Only on failure does it fall back to the default
		// size, centered.
		if (!SuperSync.instance.getGlobals().restoreBounds(shell, "RescanLocal"))
		{
			shell.setSize(dialogMinWidth, dialogHeight);
			Util.centerWindow(shell);
		}

		createDialogArea(shell);

		shell.pack();
		
		refresh();
		
		shell.layout();
		shell.open();

		// Added after shell.open so no periodic refresh can arrive before the table and toolItems
		// exist.
		GUIHeartbeat.instance.addListener(this);
	}

    /**
     * With an open source, the two library stats are set to zero and the two iTunes stats come
     * from the queue's pending add and delete counts. With no source, every stat shows "--".
     */
    protected void updateStat(LiveStat stat)
	{
		String test = stat.id + "," + stat.src + ", " + stat.label;
		if (source != null)
		{
			switch (stat.id)
			{
				case kToAdd:
				case kToDelete:
					stat.set(0l);
					break;
	
				case kAddITunes:
					if (iTunesQueue != null)
						stat.set(iTunesQueue.getToAddCount());
					break;
	
				case kDeleteITunes:
					if (iTunesQueue != null)
						stat.set((iTunesQueue.getToDeleteCount()));
					break;
					
				default:
					logger.error("rw updateStat bad case:" + stat);
					break;
			}
		}
		else
		{
			stat.set("--");
		}
		
		// The label is only rewritten when the stat reports a change and has text, so refreshes
		// that change nothing cost no widget update.
		if (stat.changed && stat.text != null)
		{
				stat.label.setText(stat.text);
		}
	}
	
	private String translate( String s) { return GUI.i18n.getTranslation(s); }
	
    /**
     * Adds a two-cell row: a bold label with the translated name and a colon, then the LiveStat's
     * own value label. The LiveStat is added to statList so refresh keeps it current.
     */
    void newStat(Composite composite, int src, int id, String name)
    {
        Label l = new Label(composite, SWT.NULL);
        l.setText(GUI.i18n.getTranslation(name) + ": ");
        l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        l.setFont(FontShop.dialogFontBold());
        l.setBackground(bgColor);
        LiveStat stat = new LiveStat (id, src, name, bgColor);
        statList.add(stat);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        l = stat.newLabel(composite, gd);
    }

    /**
     * Builds a fixed-size, read-only text box about 460 by 80 pixels, filled with placeholder
     * text.
     */
    StyledText newTextArea(Composite composite, String labelName)
    {
        StyledText d = new StyledText(composite, SWT.READ_ONLY);
        d.setText("To be entered\ntest\n\test\ntest");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 80;
        gd.widthHint = 460;
        gd.verticalAlignment = GridData.CENTER;
        d.setEditable(false);
        d.setLayoutData(gd);
        d.setFont(FontShop.textFont());
        d.setBackground(bgColor);
        return d;
    }

    /**
     * Add a group containing two columns to the given composite with the given name.
     *
     * @param parent
     * @param title
     * @return the newly created group
     */
    protected Group newGroup(Composite parent, String title)
    {
        Group group = new Group(parent, SWT.NULL);
        group.setText(GUI.i18n.getTranslation(title));

        // Two columns pair each stat's name with its value. The group spans two columns of its
        // parent and fills its width.
        GridLayout layout = createLayout(2);
        layout.horizontalSpacing = 15;
        group.setLayout(layout);
        group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
        group.setFont(FontShop.dialogFont());
        group.setBackground(bgColor);
        return group;
    }

    protected Control createContents(Composite parent)
    {
        return createDialogArea(parent);
    }

	public void handleEvent(Event event)
	{
		close();
	}

    /**
     * For each header, adds a small two-column composite holding an optional icon and a bold
     * translated label. A null entry in img leaves the icon label empty.
     */
    protected void addHeaders(Composite general, String[] s, String[] img)
    {
		for (int x=0; x < s.length; x++)
		{
			Composite c = new Composite(general, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			c.setLayout(layout);
			c.setBackground(bgColor);
			
	        Label l = new Label(c, SWT.NULL);
	        if (img[x] != null)
	        	l.setImage(PaintShop.getImage(img[x]));
	        l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
	        l.setBackground(bgColor);
	        l = new Label(c, SWT.NULL);
	        l.setText(GUI.i18n.getTranslation(s[x]));
	        l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
	        l.setFont(FontShop.dialogFontBold());
	        l.setBackground(bgColor);
		}
    }

	/**
	 * Adds a wrapping label followed by a checkbox. The checkbox carries its id as Integer data,
	 * so its clicks reach widgetSelected with that id.
	 */
	private Button newCheck(Composite t, String item, int id, boolean v)
	{
		Label label = new Label(t, SWT.WRAP);
		label.setText(SuperSync.i18n.getTranslation(item));
		label.setFont(FontShop.textFont());
		Button show = new Button(t, SWT.CHECK);
		show.setData(new Integer(id));
		show.setEnabled(v);
		show.addSelectionListener(this);
		return show;
	}
	
	public synchronized void setTaskAsync(String task, String subtask) throws InterruptedException
	{
	}

	public void println(String o) throws InterruptedException
	{
	}

    /**
     * Lays out two groups side by side in a two-column composite. Commands holds the clear buttons
     * (indexes 2 to 4) and iTunes Updater holds Pause and Resume (indexes 0 and 1).
     */
    private void createToolbar(Composite parent)
    {
		Composite t = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		t.setLayoutData(gd);
		int cols = 2;
		t.setLayout(createLayout(cols));

    	gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 1;

    	Group tg = newGroup(t, "Commands");
    	tg.setLayoutData(gd);
    	tg.setLayout(createLayout(1));
    	ToolBar toolBar = new ToolBar(tg, SWT.FLAT | SWT.NO_FOCUS);
    	toolBar.setLayoutData(gd);
    	toolBar.setBackground(bgColor);
    	for (int x=2; x < kNumToolItems; x++)
			toolItems[x] = addIconButton(toolBar, x);

    	tg = newGroup(t, "iTunes Updater");
    	tg.setLayoutData(gd);
    	tg.setLayout(createLayout(1));
    	toolBar = new ToolBar(tg, SWT.FLAT | SWT.NO_FOCUS);
    	toolBar.setLayoutData(gd);
    	toolBar.setBackground(bgColor);
    	for (int x=0; x < 2; x++)
			toolItems[x] = addIconButton(toolBar, x);
		
    }

	/**
	 * Builds a push button from the parallel tool arrays at index x. The command id stored as data
	 * lets widgetSelected tell the buttons apart.
	 */
	private ToolItem addIconButton(ToolBar toolBar, int x)
	{
		String name = toolNames[x];
		int id = toolCommands[x];
		Image icon = PaintShop.getImage(toolIcons[x]);
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(icon);
		
		item.setText(name);
		item.setToolTipText(name);
		item.setData(new Integer(id));
		item.addSelectionListener(this);
		
		icon.getBounds();
		return item;
	}

    /**
     * A compact grid layout with one-pixel spacing and a margin of 8 pixels on Mac and 5
     * elsewhere.
     */
    GridLayout createLayout(int col)
    {
        GridLayout layout = new GridLayout();
        layout.numColumns = col;
        layout.horizontalSpacing = 1;
        layout.verticalSpacing = 1;
        layout.marginHeight = 5;
        layout.marginWidth = Platform.isMac() ? 8 : 5;
        return layout;
    }

	/**
	 * The table fills both columns of its composite and grows with the window. Sorting happens
	 * before the first populateData so that the initial rows are already in order.
	 */
	void createTable(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		table = new RescanTable(composite);
		table.setTableName("Transfers");
		table.addSelectionListener(this);
		// The popup menu is created on the first call to getsubmenu and shared afterwards.
		table.getTable().setMenu(getsubmenu());
		GridData tableGD;
		tableGD = new GridData(GridData.FILL_BOTH);
		tableGD.horizontalSpan = 2;
		tableGD.grabExcessHorizontalSpace = true;
		tableGD.grabExcessVerticalSpace = true;
		tableGD.widthHint = 600;
		tableGD.heightHint = 200;

		table.getTable().setLayoutData(tableGD);
		table.sortList();
		table.populateData();
	}
    
    /**
     * Creates the group with the header and the library statistics.
     */
    Composite createGeneralArea(Composite parent)
    {
    	Group general = newGroup(parent, "General Information");
    	general.setLayout(createLayout(2));
		String[] hdr = { "", "Analyze and Replair Library" };
    	String[] img = { null, "icons16/itunes.png" };
    	addHeaders(general, hdr, img);
        // The ids passed here must be ones updateStat handles. Any other id is logged on every
        // refresh.
        newStat(general, src, kToAdd, "Files to add to library");
        newStat(general, src, kToDelete, "Files to remove from library");
        newStat(general, src, kAddITunes, "Files to add to iTunes");
        newStat(general, src, kDeleteITunes, "Files to remove from iTunes");

        return general;
    }

	/**
	 * Creates the info icon and note shown below the table.
	 */
	Composite createInfo(Composite parent)
	{
		// A two-column row with an info icon and a bold note below the table.
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		c.setLayout(layout);
		c.setBackground(bgColor);
		
        Label l = new Label(c, SWT.NONE);
		l.setImage(PaintShop.getImage("icons16/info.gif"));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        l.setBackground(bgColor);

		l = new Label(c, SWT.NULL);
		l.setText(GUI.i18n.getTranslation("Closing this window will not stop any transfers in progress."));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.dialogFontBold());
		l.setBackground(bgColor);

		return c;
	}

    private void createSelectedInfo(Composite c)
    {
		StyledText info = new StyledText(c, SWT.NULL);
		info.setEditable(false);
		info.setText("Foo");
		GridData gd = new GridData();		
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		info.setLayoutData(gd);
	}

    /**
     * Builds the window contents from top to bottom: statistics, toolbars, table, then the note.
     * The table must exist before the key listener below is attached to it.
     */
    protected Control createDialogArea(Composite parent)
	{
		Composite pp = parent.getParent();
		if (pp != null) pp.setBackground(bgColor);
		parent.setBackground(bgColor);
		GridLayout dialogLayout = createLayout(1);
		dialogLayout.verticalSpacing = 7;
		parent.setLayout(dialogLayout);
		createGeneralArea(parent);
		createToolbar(parent);
		createTable(parent);
		dialogLayout.verticalSpacing = 1;

		createInfo(parent);
		
		table.getTable().addKeyListener(new KeyListener()
		{
			public void keyPressed(org.eclipse.swt.events.KeyEvent e)
			{
				// Ctrl+A selects every row in the table.
				boolean ctlDown = (e.stateMask & SWT.CTRL) != 0;
				if (e.keyCode == 'a'  && ctlDown)
				{
					table.getTable().selectAll();
				}
			}

			public void keyReleased(org.eclipse.swt.events.KeyEvent e)
			{
			}
		});
		return parent;
	}

	public void addListener(int id, Listener l)
	{
		shell.addListener(id, l);
	}

	public Shell getShell()
	{
		return shell;
	}

	/**
	 * Guarded by the instances slot so the teardown runs only once. shell.dispose() fires
	 * widgetDisposed, which calls close() again, but by then the slot is already null.
	 */
	private synchronized void close()
	{
		if (instances[src] != null)
		{
			instances[src] = null;
			SourceManager.instance.removeSourceListener(this);
			// Bounds are saved before dispose, while the shell can still report its size and
			// position.
			Globals.getInstance().saveBounds(shell, "RescanLocal");
			GUIHeartbeat.instance.removeListener(this);
			shell.dispose();
			if (bgColor != null)
				bgColor.dispose();
			if (iTunesQueue != null)
				ITunesActionQueue.instance.removeListener(this);
		}
	}

	public void setActive()
	{
		shell.setActive();				
	}

	/**
	 * Synchronized on this window so that advancing the iterator is serialized with the other
	 * synchronized methods.
	 */
	public synchronized LiveStat next(Iterator<LiveStat> i)
	{
		return (LiveStat)i.next();
	}


	boolean tableChanged = true;
	
	public void updateMenus()
	{
	}
	
	/**
	 * Sets the tooltip and enabled state of a clear button from a count. For example, id
	 * kClearErrors with c = 3 gives "Click to remove the 3 items that have not transferred due to
	 * error" and enables the button, while c = 0 disables it.
	 */
	private void updateClearButton(int id, int c)
	{
		String amt = "";
		switch (c)
		{
			case 0:
				amt = "Click to remove items that have ";
				break;
			case 1:
				amt = "Click to remove the 1 item that has ";
				break;
			default:
				amt = "Click to remove the " + c + " items that have ";
		}
		String what = "";
		switch (id)
		{
			case kClearCopied:
				what = "transferred successfully";
				break;
			case kClearSkipped:
				what = "been skipped";
				break;
			case kClearErrors:
				what = "not transferred due to error";
				break;
		}
		toolItems[id].setToolTipText(amt + what);
		toolItems[id].setEnabled(c > 0);
	}
	
	/**
	 * Stats and the pause and resume buttons are updated on every call. Table repopulation and the
	 * clear buttons only happen when a refresh flag is set. Any throwable is logged rather than
	 * passed on to the caller.
	 */
	public void refresh( )
	{
		try
		{
			for (Iterator<LiveStat> i = statList.iterator(); i.hasNext(); )
			{
				LiveStat stat = next(i);
				updateStat(stat);
			}

			updateMenus();
		
			// Pause and Resume are mutually exclusive, and both stay disabled when there is no
			// iTunes queue.
			toolItems[kPause].setEnabled(iTunesQueue != null && !iTunesQueue.isPaused());
			toolItems[kResume].setEnabled(iTunesQueue != null && iTunesQueue.isPaused());
		
			if (!needToolRefresh && !needTableRefresh)
				return;
			
			int c = 0, s = 0, e = 0;
			
			needToolRefresh = false;
			if (needTableRefresh)
				table.populateData();
		
			updateClearButton(kClearCopied, c);
			updateClearButton(kClearSkipped, s);
			updateClearButton(kClearErrors, e);
			
			// Cleared only after the table and buttons are updated, so an exception above leaves
			// the flag set for the next refresh.
			needTableRefresh = false;
		}
		catch ( Throwable t)
		{
			logger.error(t);
		}
	}

	/**
	 * Repopulates the table asynchronously on the GUI thread. It also sets the flag so that the
	 * next refresh repopulates the table again and updates the clear buttons.
	 */
	public void refreshTable()
	{
		needTableRefresh = true;
		SWTAsync.run(new SWTAsync("redraw table")
		{	public void task()
			{
				table.populateData();
			}
		});
	}

	/**
	 * Refreshes the window and returns false.
	 */
	public boolean runTask() throws Exception
	{
		refresh();
		return false;
	}

	/**
	 * The shared fake tooltip is hidden first on any selection. Only table events are told apart
	 * by their source; every other widget is handled through its Integer data.
	 */
	public void widgetSelected(SelectionEvent evt)
	{
		SuperSyncApp.instance.getFakeToolTip().hide();
		if (evt.getSource() instanceof Table)
		{ } // table selections need no action

		else
		{
			Object obj = evt.widget.getData();
			if (obj instanceof Integer)
			{
				int cmd = ((Integer) obj).intValue();
				switch (cmd)
				{
					case kPause:
						 if (iTunesQueue != null)
							 iTunesQueue.pause();
						break;
					case kResume:
						if (iTunesQueue != null)
							iTunesQueue.unpause();
						break;
					// Only Pause and Resume act here. Every other id, including the clear buttons
					// and the menu items, falls to this branch and goes to table.report.
					default:
						table.report("bad cmd: " + cmd);
				}
				refresh();
			}
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent arg0)
	{
		logger.println(arg0);
	}

	public void widgetDisposed(DisposeEvent arg0)
	{
		close();
	}
	
	private MenuItem newMItem(Menu parent, int id, String name)
	{
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		Integer ID = new Integer(id);
		item.setData(ID);
		item.setText(name);
		item.addSelectionListener(this);
		return item;
	}
	
	/**
	 * Created once and cached. Its data is the table, and each item sends its command id to
	 * widgetSelected.
	 */
	public Menu getsubmenu()
	{
		if (submenu == null)
		{
			submenu = new Menu(shell, SWT.POP_UP);
			submenu.setData(table);
			removeItems = newMItem(submenu, kRemoveItem, "Remove Item" );
			stopItems = newMItem(submenu, kStopItem, "Stop Transfer" );
			retryItems = newMItem(submenu, kRetryItem, "Retry Transfer" );
		}
		return submenu;
	}

	public void sourceOpening(Source s)
	{}

	public void sourceClosed(Source s)
	{}

	/**
	 * Ignores sources other than this window's own, and looks the source up again by id.
	 */
	public void sourceOpened(Source s)
	{
		if (s.getSourceID() == src)
			source = Source.getSource(src);
	}

	public void sourceClosing(Source s)
	{ }

	public void queueAction(AddDeleteQueue q, Track t, int event, int state, String msg)
	{
	}

	
}
