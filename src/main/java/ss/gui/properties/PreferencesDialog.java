/*
 * Shows a modal preferences dialog with one tab per settings category, each backed by a
 * PropertyPage that edits a cloned copy of the global settings. The static open method builds the
 * dialog and runs its own event loop until the shell is disposed, and at most one dialog is open
 * through it at a time. The constructor clones Globals and registers the categories; the JFace
 * create sequence then builds the tabs, the button bar and the size, and opens the remembered tab.
 * The active page's checkSwitch gates every tab change (click or Ctrl+[ / Ctrl+]) and, polled on
 * each heartbeat, enables OK. OK applies and saves the edited copy, while Cancel reapplies and
 * saves the saved one.
 */
package ss.gui.properties;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

import ss.gui.SuperSyncApp;
import ss.gui.canvas.GridComposite;
import ss.gui.canvas.TiledImage;
import ss.gui.controls.GUI;
import ss.gui.controls.GUIHeartbeat;
import ss.gui.controls.IPeriodicEventListener;
import ss.platform.Platform;
import ss.playlists.PreferenceTabs;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.i18n.ITranslatable;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

public class PreferencesDialog extends Dialog implements ITranslatable, IPeriodicEventListener, SelectionListener,
        Listener {

    /**
     * Ordinal of the last active PreferenceTabs value, used as an index into
     * PreferenceTabs.values(); being static, it survives the dialog so the next open selects the
     * same tab.
     */
    public static int lastOpenedPropertyPage = 0;

    /**
     * Width and height hints passed to computeSize in initializeBounds; the shell only grows to
     * meet them.
     */
    private static final int dialogMinWidth = 530;
    private static final int dialogMinHeight = 502;

    private Composite buttonHolder;
    private Composite contentHolder;
    private Button okButton;
    private Button cancelButton;

    private CLabel labelPrefTitle;

    private SuperSync sync;

    private Shell shell;
    TreeItem[] treeItems;

    private String title;

    private PropertyPage activePropertyPage = null;

    EventManager eventManager;

    Composite prefTitleHolder;
    TiledImage backgroundImage;

    /**
     * savedGlobals is the live Globals instance, restored on Cancel; changedGlobals is a clone
     * that the pages edit and that OK applies.
     */
    public Globals savedGlobals;
    public Globals changedGlobals;

    CTabFolder tabFolder;

    /**
     * Non-null while a dialog opened through open is alive; close clears it so the next open
     * builds a fresh dialog.
     */
    private static PreferencesDialog instance = null;

    /**
     * map finds a category's PrefItem; items keeps insertion order, which is the tab order shown
     * in the folder.
     */
    HashMap<PreferenceTabs, PrefItem> map = new HashMap<PreferenceTabs, PrefItem>();
    ArrayList<PreferenceTabs> tabs = new ArrayList<PreferenceTabs>();
    ArrayList<PrefItem> items = new ArrayList<PrefItem>();

    /**
     * Builds one tab per item in insertion order, creating its page inside the folder and linking
     * the tab back into the PrefItem.
     */
    private Control createControlTabs(Composite parent) {
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        gd.verticalAlignment = GridData.BEGINNING;

        tabFolder = new CTabFolder(parent, SWT.TOP | SWT.NO_FOCUS);
        tabFolder.setSimple(true);
        tabFolder.setBorderVisible(true);
        tabFolder.setLayoutData(gd);
        // Focus landing on the folder is redirected to the OK button by handleEvent.
        tabFolder.addListener(SWT.FocusIn, this);

        for (PrefItem p : items) {
            int id = p.id;
            String name = p.name;
            CTabItem tab = new CTabItem(tabFolder, SWT.NO_FOCUS);
            tab.setText(" " + name + " ");
            // The tab stores the category ordinal, not its position; widgetSelected and tab read
            // it back to find the page, since the two differ for categories not added.
            tab.setData(new Integer(id));
            PropertyPage page = createProperty(p.ptab, tabFolder);
            tab.setControl(page.composite);
            p.tab = tab;
        }

        tabFolder.addSelectionListener(this);
        // An empty tab list keeps the folder's children out of keyboard traversal.
        tabFolder.setTabList(new Control[0]);

        return tabFolder;
    }

    /**
     * Does nothing if a dialog is already open.
     */
    public static void open(Shell parentShell) {
        if (instance == null) {
            Shell shell;
            Display display;

            instance = new PreferencesDialog(parentShell);
            // Returns at once because configureShell turns off blocking, so the loop below pumps
            // events until the shell is disposed.
            instance.open();
            shell = instance.shell;
            display = shell.getDisplay();
            PreferencesDialog.updateText(shell);

            // Any Throwable from dispatching is swallowed so one failing event does not end the
            // loop.
            while (!shell.isDisposed()) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (Throwable t) {
                }
            }
            display.update();
        }
    }

    @Override
    public boolean close() {
        boolean r = super.close();
        if (instance != null) {
            GUIHeartbeat.instance.removeListener(this);
        }
        instance = null;
        return r;
    }

    /**
     * Heartbeat callback: each tick asks the active page whether its input allows leaving it and
     * enables OK to match.
     */
    public boolean runTask() throws Exception {
        if (activePropertyPage != null) {
            boolean ok = activePropertyPage.checkSwitch();
            okButton.setEnabled(ok);
        }
        return false;
    }

    /**
     * Private, so dialogs are only made by open; globals are cloned before initItems so pages can
     * load from the copy.
     */
    private PreferencesDialog(Shell parentShell) {
        super(parentShell);
        this.title = "Preferences";
        sync = SuperSync.instance;
        eventManager = EventManager.instance;
        savedGlobals = Globals.getInstance();
        changedGlobals = (Globals) savedGlobals.clone();
        initItems();
    }

    private void add(PreferenceTabs tab) {
        assert !map.containsKey(tab);
        PrefItem pref = new PrefItem(tab);
        map.put(tab, pref);
        tabs.add(tab);
        items.add(pref);
    }

    /**
     * The order of these calls is the tab order; categories not listed get no tab.
     */
    void initItems() {
        add(PreferenceTabs.kGeneralID);
        add(PreferenceTabs.kNetworkID);
        add(PreferenceTabs.kUploadID);
        add(PreferenceTabs.kMetaID);
        add(PreferenceTabs.kTableID);
        add(PreferenceTabs.kColorsID);
        add(PreferenceTabs.kFiltersID);
        add(PreferenceTabs.kScheduleID);
    }

    /**
     * Maps a category to its concrete page, records it in the PrefItem, lets the page fill its
     * controls from changedGlobals and paints its whole control tree white.
     */
    private PropertyPage createProperty(PreferenceTabs tab, Composite c) {
        int id = tab.ordinal();
        PrefItem item = map.get(tab);
        PropertyPage p = null;
        switch (tab) {
        case kGeneralID:
            p = new GeneralProperties(c, id);
            break;
        case kLibraryID:
            break;
        case kProxyID:
            break;
        case kFontsID:
            break;
        case kColorsID:
            p = new ColorProperties(c, id);
            break;
        case kDebugID:
            p = new DebugProperties(c, id);
            break;
        case kTableID:
            p = new TableProperties(c, id);
            break;
        case kNetworkID:
            p = new NetworkProperties(c, id);
            break;
        case kUploadID:
            p = new UploadProperties(c, id);
            break;
        case kTivoID:
            assert false;
            break;
        case kScheduleID:
            p = new ScheduleProperties(c, id);
            break;
        case kMetaID:
            p = new MetaUpdateProperties(c, id);
            break;
        case kFiltersID:
            p = new FilterProperties(c, id);
            break;
        default:
            DebugLog.report("bad property page: " + id);
        }
        item.page = p;
        p.dialog = this;
        p.applyToDialog(changedGlobals);
        Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        GridComposite.setBackgroundRecursive(p.composite, bg);
        return p;
    }

    /**
     * Walks the control tree depth-first and sets each enabled, non-empty Text back to its current
     * value; disabled or empty fields are left alone.
     */
    public static void updateText(Control c) {
        if (c instanceof Text) {
            Text t = (Text) c;
            if (t.isEnabled()) {
                String s = t.getText();
                if (s.length() > 0) {
                    t.setText(s);
                }
            }
        }
        if (c instanceof Composite) {
            Composite cc = (Composite) c;
            Control[] children = cc.getChildren();
            for (int x = 0; x < children.length; x++) {
                updateText(children[x]);
            }
        }
    }

    /**
     * On OK every page commits into changedGlobals, on Cancel every page reverts from
     * savedGlobals; only then does the app apply the chosen Globals and save, and super finishes
     * by setting the return code and closing.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        for (PrefItem p : items) {
            if (buttonId == IDialogConstants.OK_ID) {
                p.page.applyButtonPressed(changedGlobals);
            }
            if (buttonId == IDialogConstants.CANCEL_ID) {
                p.page.cancelButtonPressed(savedGlobals);
            }
        }
        if (buttonId == IDialogConstants.OK_ID) {
            SuperSyncApp.instance.applyGlobals(changedGlobals, true);
            Globals.save();
        } else if (buttonId == IDialogConstants.CANCEL_ID) {
            SuperSyncApp.instance.applyGlobals(savedGlobals, true);
            Globals.save();
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell shell) {

        // Kept so open, tab and initializeBounds can reach the shell.
        this.shell = shell;

        shell.setLayout(LayoutShop.createGridLayout(1, 13, 6));

        if (!Platform.isMac()) {
            shell.setImages(PaintShop.appIcon);
        }

        shell.setText(title);

        shell.getSize();

        // ensure we get updates
        GUIHeartbeat.instance.addListener(this);
        // instance is already assigned by open before instance.open() triggers this call.
        updateText(instance.getShell());
        // Lets Dialog.open return so the static open runs the event loop itself.
        this.setBlockOnOpen(false);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Two columns: the empty import/export area fills horizontally, pushing the OK/Cancel
        // holder to the right end.
        buttonHolder = new Composite(parent, SWT.NONE);
        final int ROWS = 2;
        GridLayout gridLayout = LayoutShop.createGridLayout(ROWS, 0, 0, 5, 5, false);
        buttonHolder.setLayout(gridLayout);
        GridData gd = LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2);
        buttonHolder.setLayoutData(gd);
        // create import & export button area
        Composite importExportHolder = new Composite(buttonHolder, SWT.NONE);
        gridLayout = LayoutShop.createGridLayout(ROWS, 5, 5, 5);
        importExportHolder.setLayout(gridLayout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        importExportHolder.setLayoutData(data);

        // create OK and Cancel buttons
        Composite okCancelHolder = new Composite(buttonHolder, SWT.NONE);
        gridLayout = LayoutShop.createGridLayout(2, 5, 5, 5);
        okCancelHolder.setLayout(gridLayout);
        data = new GridData(SWT.END, SWT.TOP, false, false);
        okCancelHolder.setLayoutData(data);

        // on the Mac, Cancel comes before OK
        if (Platform.isMac()) {
            cancelButton = createButton(okCancelHolder, IDialogConstants.CANCEL_ID,
                    GUI.i18n.getTranslation("BUTTON_CANCEL"), false);
            okButton = createButton(okCancelHolder, IDialogConstants.OK_ID, GUI.i18n.getTranslation("BUTTON_OK"), true);
        } else {
            okButton = createButton(okCancelHolder, IDialogConstants.OK_ID, GUI.i18n.getTranslation("BUTTON_OK"), true);
            cancelButton = createButton(okCancelHolder, IDialogConstants.CANCEL_ID,
                    GUI.i18n.getTranslation("BUTTON_CANCEL"), false);
        }
        okButton.setFont(FontShop.dialogFont());
        cancelButton.setFont(FontShop.dialogFont());
        okButton.setFocus();
        return buttonHolder;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Packs once the dialog area and button bar both exist so the shell fits its contents.
        Control c = super.createContents(parent);
        getShell().pack();
        return c;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // top level composite
        createControlTabs(parent);

        Listener closeListener = new Listener() {
            public void handleEvent(Event event) {
                PreferencesDialog.this.close();
            }
        };

        // set active property page
        setActivePropertyPage(lastOpenedPropertyPage, true);

        return contentHolder;
    }

    /**
     * id is a category ordinal; set selects the tab programmatically, used on open and to undo a
     * refused switch, and is false when the folder already shows it.
     */
    private void setActivePropertyPage(int id, boolean set) {
        PreferenceTabs tab = PreferenceTabs.values()[id];
        PrefItem item = map.get(tab);
        if (set) {
            tabFolder.setSelection(item.tab);
        }
        activePropertyPage = item.page;
        lastOpenedPropertyPage = id;
    }

    /**
     * Moves wh tabs and wraps; adding count keeps the sum non-negative, so with 8 tabs, index 7
     * and wh +1 gives (7+1+8)%8 = 0, and index 0 with wh -1 gives 7.
     */
    public void tab(int wh) {
        int count = tabFolder.getItemCount();
        int newIndex = (tabFolder.getSelectionIndex() + wh + count) % count;
        // If the current page refuses to be left, the selection stays unchanged.
        if (activePropertyPage != null && !activePropertyPage.checkSwitch()) {
            return;
        }
        tabFolder.setSelection(newIndex);
        setActivePropertyPage((Integer) tabFolder.getSelection().getData(), false);
        PreferencesDialog.updateText(shell);
    }

    @Override
    protected void initializeBounds() {
        initializeBounds(true);
        WidgetShop.addCloseKeyListener(shell);
        final Display display = shell.getDisplay();
        final Listener keyFilter = new Listener() {
            public void handleEvent(Event event) {
                if ((event.stateMask & SWT.CTRL) != 0) {
                    switch (event.keyCode) {
                    case '[':
                        tab(-1);
                        break;
                    case ']':
                        tab(+1);
                        break;
                    }
                }
            }
        };
        display.addFilter(SWT.KeyDown, keyFilter);
        // Removes the display filter when the shell goes away so it does not outlive the dialog.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                display.removeFilter(SWT.KeyDown, keyFilter);
            }
        });
    }

    /**
     * Packs, then computes the size with the minimum hints; bounds change only when that size
     * exceeds the packed size, at the initial location or the current one.
     */
    protected void initializeBounds(boolean updateLocation) {
        super.initializeBounds();
        getShell().pack();
        Point currentSize = getShell().getSize();
        Point bestSize = getShell().computeSize(dialogMinWidth, dialogMinHeight);

        Point location = updateLocation ? getInitialLocation(bestSize) : getShell().getLocation();

        if (bestSize.y > currentSize.y || bestSize.x > currentSize.x) {
            getShell().setBounds(location.x, location.y, bestSize.x, bestSize.y);
        }
    }

    @Override
    protected void setButtonLayoutData(Button button) {
        // Width is at least the standard button width in dialog units, or the label's natural
        // width if wider.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Ignores the requested style and always uses an application-modal shell with a title bar
        // only.
        super.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
    }

    public void updateI18N() {

    }

    public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
    }

    /**
     * By the time this runs the folder has already switched, so activePropertyPage is still the
     * old page; if it refuses, doit is cleared and its tab is reselected, otherwise the page from
     * the new tab's ordinal becomes active.
     */
    public void widgetSelected(SelectionEvent e) {
        if (e.widget instanceof CTabFolder) {
            boolean ok = activePropertyPage.checkSwitch();
            if (ok) {
                CTabItem tab = tabFolder.getSelection();
                Integer i = (Integer) tab.getData();
                setActivePropertyPage(i, false);
                PreferencesDialog.updateText(shell);
            } else {
                e.doit = false;
                setActivePropertyPage(activePropertyPage.id, true);
            }
        }
    }

    /**
     * Receives the folder's FocusIn events registered in createControlTabs.
     */
    public void handleEvent(Event event) {
        // focus the OK button
        okButton.setFocus();
    }

    /**
     * Ties a category to its display name, ordinal, page and tab; page and tab stay null until
     * createControlTabs runs.
     */
    class PrefItem {
        PreferenceTabs ptab;
        PropertyPage page;
        String name;
        int id;
        CTabItem tab;

        PrefItem(PreferenceTabs t) {
            id = t.ordinal();
            name = t.getDisplayName();
            ptab = t;
        }
    }

}
