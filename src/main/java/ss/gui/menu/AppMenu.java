/*
 * Builds the application's SWT menu bar and its pop-up menus, and keeps the enabled state, check
 * marks and labels of their items in step with the open sources, the track selection and the
 * player. Items made through newMItem, and the web-search items added by createWebSearchMenu, are
 * stored in menuTable under their data key (a command Integer, a RadioFilter or the web-search
 * id). One command can therefore appear in several menus and be updated in one place by
 * setEnabled, setText, setChecked and setImage. Each menu made by newMenu runs updateMenus just
 * before it shows, and selection changes from SelectedTracks queue the same refresh as an SWTAsync
 * task. The constructor builds every menu through initComponents before it publishes instance and
 * registers as a selection listener.
 */
package ss.gui.menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import ss.filters.RadioFilter;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.SyncToolBar;
import ss.gui.controls.GUI;
import ss.gui.dialog.BatchMetaDataUpdateDialog;
import ss.gui.progress.ProgressDialog;
import ss.gui.tables.TTable;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.license.LicenseManager;
import ss.license.LicenseState;
import ss.net.BonjourListener;
import ss.platform.Platform;
import ss.player.PlayerFactory;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSyncManager;
import ss.queues.CopyQueue;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.sources.ITunesSource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.util.i18n.ITranslatable;
import ss.util.log.DebugLog;
import ss.util.shop.PaintShop;
import ss.websearch.Search;
import ss.websearch.WebSearchManager;

public class AppMenu implements ITranslatable, SuperSyncConstants, Version, SelectedTracksListener
{
    /**
     * Stored by the constructor; icons are looked up through app.eventManager instead.
     */
    EventManager eventManager ;

    /**
     * Set by updateI18N when the language changes.
     */
    boolean languageChange ;

    /**
     * Maps each item's data key to every MenuItem registered for it across the bar and the
     * pop-ups. Keys are compared with equals, so an autoboxed int id and Integer.valueOf of the
     * same id find the same list.
     */
    Hashtable<Object,ArrayList<MenuItem>> menuTable = new Hashtable<Object, ArrayList<MenuItem>>(15);
    
    //-----------------------------------------------
    // Menu Registry

    public static final int kNoEquiv = 0 ;
    
    /**
     * Singletons captured when the menu object is created; later replacement of SuperSync.instance
     * or SuperSyncApp.instance is not seen here.
     */
    SuperSync sync = SuperSync.instance ;
    
    SuperSyncApp app = SuperSyncApp.instance ;
    
    Shell shell;
    
    /**
     * Cached once; some methods still call Platform.isMac() directly, with the same result.
     */
    boolean isMac ; 

    Menu mbar  ;
    Menu fileMenu  ;
    Menu editMenu  ;
    Menu localMenu ;
    Menu remoteMenu ;
    Menu actionMenu ; // track / playlist operations

    Menu controlMenu ;
    Menu statusMenu ;
    
    Menu toolsMenu ;
    Menu sortMenu ;
    
    Menu trackPopup ;
    Menu playlistPopup ;
    Menu statusPopup ;

    MenuItem serverListItem ;
    MenuItem webSearchesItem ;
    
    private MenuItem regMenu;
    private MenuItem licenseInfo;
    
    MenuItem playPause;

    /**
     * Null until the first updateServerMenu call; the Show listener in newMenu compares against it
     * to decide whether the server list must be rebuilt.
     */
    Menu serverMenu = null ;
    /**
     * Feature switches read while menus are built or refreshed. With useIgnore false, no ignore or
     * unignore items are created, so their ids have empty lists in menuTable.
     */
    boolean showUnimplemented = true ;
    boolean useIgnore = false ;
    boolean usePlayInITunes = true ;
    /**
     * updateMenus only updates this item when it is not null.
     */
    MenuItem pauseITunesUpdates;

    /**
     * Not read by the methods here.
     */
    boolean usePlaylistMenu = true ;

    TrackFilterManager tfm = TrackFilterManager.instance ;

    Menu searchMenu;
    
    /**
     * True puts the find commands in their own Search menu; false places them in the Controls and
     * Action menus instead.
     */
    private boolean useFindMenu = true;
    
    /**
     * Drop-downs that list the folders of the selected track; populateSearchPath rebuilds them on
     * every refresh, and addShowTracksIn leaves them null when kEnableSearchPath is false.
     */
    Menu searchInPathMenu;
    Menu actionInPathMenu;

    /**
     * Set at the end of each constructor, after initComponents has finished.
     */
    public static AppMenu instance;
    
    /**
     * One pop-up per table kind, indexed by tableKind.ordinal(); ordinals must stay below 4 or
     * getTablePopup throws ArrayIndexOutOfBoundsException.
     */
    Menu tablePopup[] = new Menu[4] ;

    /**
     * File-menu item whose command and label updateMenus resets on each refresh through
     * setCommand.
     */
    MenuItem cloudStatus;
    
    /**
     * Artwork menu built by createArtMenu.
     */
    Menu artMenu;
    
    /**
     * Main constructor; the other two delegate here with a default shell or event manager.
     */
    public AppMenu (Shell shell, EventManager eventManager)
    {
        this.shell = shell ;
        this.eventManager = eventManager ;
        isMac = Platform.isMac();
        // Menus are built before instance is set and before the selection listener is added, so no
        // selection event reaches updateMenus through this object while fields such as cloudStatus
        // are still null.
        initComponents() ;
        instance = this;
        SelectedTracks.addListener(this);
    }

    /**
     * Returns the label for an item's data. Integer ids give one of the three debug action names,
     * a Finder or Explorer label for the two show-in-folder commands, or else the translated
     * menuNames entry for that id. A RadioFilter gives its name with underscores turned into
     * spaces, so MY_FILTER becomes "MY FILTER". Any other data gives "???". An Integer outside the
     * range of menuNames throws.
     */
    public String menuName(Object data)
    {
        if (data instanceof Integer)
        {            
            switch ((Integer)data)
            {
            case kDebug1:  return EventManager.debugActions[0] ;
            case kDebug2:  return  EventManager.debugActions[1] ;
            case kDebug3:  return EventManager.debugActions[2] ;
                
            case kShowInFinder: return "Show in " + GUI.finderOrExplorer() ;
            case kExploreLibrary: return "View Media Folder in " + GUI.finderOrExplorer() ;
                
            default: return SuperSync.i18n.getTranslation(menuNames[(Integer)data]);
            }
        }
        else if (data instanceof RadioFilter)
        {
            RadioFilter filter = (RadioFilter)data;
            return filter.name().replaceAll("_", " ");
        }
        return "???";
    }
    
    /**
     * Returns null when no item was ever registered for id, because Hashtable.get does not create
     * the list the way getMenus does.
     */
    Collection<?> menuItems(int id)
    {
        return menuTable.get(new Integer(id));
    }

    /**
     * Uses the shared EventManager.instance as the event manager.
     */
    public AppMenu (Shell shell)
    {
        this(shell,EventManager.instance) ;
        instance = this;
    }

    /**
     * Uses GUI.shell, which must already exist when this runs.
     */
    public AppMenu ()
    {
        this(GUI.shell,EventManager.instance) ;
        instance = this;
    }

    /**
     * Scans only the direct items of m, not submenus, for the first item whose Integer data equals
     * id. A null menu or a missing id is logged and gives null.
     */
    MenuItem getItem(Menu m, int id)
    {
        if (m != null)
        {
            MenuItem [] items = m.getItems() ;
            for (int x = 0 ; x < items.length ; x++)
            {
                Object obj = items[x].getData() ;
                if ( obj != null &&
                        obj instanceof Integer &&
                        ((Integer) obj).intValue() == id)
                            return items[x];
            }
        }
        DebugLog.report("getItem error " + id + " for " + m);
        return null ;
    }   

    /**
     * Separators get no data and are not stored in menuTable.
     */
    public MenuItem newSeparator(Menu parent)
    {
        return new MenuItem(parent, SWT.SEPARATOR) ;
    }    
    

    /**
     * Push item keyed by the boxed id, the same key that updateMenus uses through autoboxing.
     */
    public MenuItem newMItem(Menu parent, int id)
    {
        return newMItem(parent, Integer.valueOf(id), SWT.PUSH) ;
    }

    public MenuItem newCheckMenuItem(Menu parent, Object id)
    {
        return newMItem(parent, id, SWT.CHECK) ;
    }

    /**
     * Creates and registers an item: the label and accelerator come from setMenuItemName,
     * selection goes to SuperSyncApp.instance, an icon is set when menu icons are on, and the item
     * joins the menuTable list for data.
     */
    public MenuItem newMItem(Menu parent, Object data, int style)
    {
        MenuItem item  ;
     
        item = new MenuItem(parent, style) ;
        item.setData(data);
        // A null name makes setMenuItemName derive the label from data through menuName.
        setMenuItemName(item, data, null);

        item.addSelectionListener(SuperSyncApp.instance) ;

        if (Globals.getInstance().getShowMenuIcons())
        {
            Image img = getMenuIcon(data) ;
            if (img != null) item.setImage(img) ;        
        }
        
        // Registration is what lets updateMenus enable, check or relabel this item by its id.
        ArrayList<MenuItem> l = getMenus(data) ;
        l.add(item) ;
        
        return item ;
    }

    /**
     * Sets the label and, for ids that getKeyEquiv maps, the accelerator. The modifier is Command
     * on macOS and Ctrl elsewhere, except kPlay, which takes the bare key. Off macOS the shortcut
     * is also written into the label after a tab: label L for kSelectAll becomes "L \tCtrl+A", and
     * kPlay becomes "L \tspace". Non-Integer data uses id -1, which has no key.
     */
    private void setMenuItemName(MenuItem item, Object data, String name)
    {
        int id = -1 ;
        
        if (data instanceof Integer)
            id = (Integer)data ; 

        if (name == null)
            name = menuName(data) ;

        // kNoEquiv (0) means the item gets no accelerator and its label is left as given.
        int equivalent = getKeyEquiv(id) ;
      
        if (equivalent != 0)
        {
            int mod = Platform.isMac() ? SWT.COMMAND : SWT.CTRL ;

            if (id == kPlay)
                mod = 0 ;
            
            item.setAccelerator(equivalent + mod) ;

            if (!Platform.isMac())
            {
                name = name + " \t" ;
                if (mod == SWT.CTRL)
                    name = name + "Ctrl+" ;
    
                name = name + equivToName(equivalent) ;
            }
        }

        item.setText(name) ;
    }

    /**
     * Turns a key code into the text shown after the tab: a space, Insert and Delete get words,
     * the four arrow keys get Unicode arrows, and any other code is shown as its own character,
     * such as 'Q'.
     */
    private String equivToName(int equivalent)
    {
        String n = "" + (char)equivalent ;
        switch (equivalent)
        {
        case ' ': return "space" ;
        case SWT.INSERT: return "insert" ;
        case SWT.DEL: return "delete" ;

        case SWT.ARROW_UP: return "\u2191" ;
        case SWT.ARROW_DOWN: return "\u2193" ;
        case SWT.ARROW_LEFT: return "\u2190" ;
        case SWT.ARROW_RIGHT: return "\u2192" ;

        default: return n ;
        }
    }
    
    /**
     * Maps a command id to its shortcut key code, or kNoEquiv. Most are letters; the digits '1' to
     * '8' pick status panes; the arrows drive next, previous and volume. Trash keys differ by
     * platform: put-in-trash is Backspace on macOS and Delete elsewhere, and remove-from-trash has
     * no key on macOS and Insert elsewhere.
     */
    private int getKeyEquiv (int id)
    {
        switch (id)
        {
        case kPreferences: return ',' ;
        case kExit: return 'Q' ;
        case kSelectAll: return 'A' ;
        case kPlay: return ' ' ;
        case kSyncTracks: return 'S' ;
        case kRemoveFromSyncQueue: return 'U' ;
        case kConnectToIPod: return '-' ;
        case kConfigureRemoteLibrary: return 'R' ;
        case kCloseRemoteLibrary: return 'J' ;

        case kNext: return SWT.ARROW_RIGHT ;
        case kOpenXMLLibrary: return 'O' ;
        case kSearch: return 'F' ;
        case kPrev: return SWT.ARROW_LEFT ;

        case kHelp: return '?' ;
        case kCut: return 'X' ;
        case kCopy: return 'C' ;
        case kPaste: return 'V' ;
        case kLibraryOverview: return 'B' ;

        case kVolUp: return SWT.ARROW_UP ;
        case kVolDown: return SWT.ARROW_DOWN ;

        case kGetInfo: return 'I' ;
        case kConfigureLocalLibrary: return 'L' ;
        case kRescanLocalLibrary: return 'E' ;
        case kOpenURL: return 'K' ;
        case kShowAll: return 'N' ;

        case kStatusPlayer: return '3' ;
        case kStatusConnections: return '4' ;
        case kStatusTransfers: return '5' ;
        case kStatusSelection: return '6' ;
        case kStatusLibrary: return '2' ;
        case kStatusSystemInfo: return '1' ;
        case kStatusITunes: return '7' ;

        case kShowConsole: return 'D' ;
        case kShowTransferProgress: return 'T' ;
        case kPutInTrash: return Platform.isMac() ? SWT.BS : SWT.DEL ;
        case kRemoveFromTrash: return Platform.isMac() ? 0 : SWT.INSERT ;
        case kOpenInITunes: return ';' ;
        case kMarkTracks: return 'M' ;
        case kCompareTracks: return '=' ;
        case kGetTracks: return 'G' ;
        case kPutTracks: return 'P' ;
        case kConnectToMediaFolder: return 'Y' ;
        case kStatusCloud: return '8' ;
            
        default:
            return kNoEquiv ;
        }
    }

    /**
     * Check item for one server in the server list, with the site as its data and the label used
     * as given. It is not stored in menuTable; updateServerMenu disposes it and builds a new one
     * on each rebuild.
     */
    public MenuItem newSyntheticMItem(Menu parent, DaapSite id, String name)
    {
        int equivalent = 0;
        MenuItem item  = new MenuItem(parent, SWT.CHECK) ;
        item.setData(id);
        
        if (equivalent != 0)
        {
            item.setAccelerator(SWT.CTRL + equivalent) ;

            if (!isMac)
            {
                name = name + " \t" + "Ctrl+" + (char)equivalent ;
            }

            item.setText(name) ;
        }
        else
        {
            item.setText(name);
        }

        item.addSelectionListener(SuperSyncApp.instance) ;
        
        return item ;
    }

    /**
     * Item for one web search, with the Search as its data. The accelerator is a bare function key
     * offset by zIndex(), so zIndex 0 gives F1 and zIndex 2 gives F3. The label keeps the search
     * name up to any tab and then appends a tab and search.fkey(). Registration in menuTable is
     * left to createWebSearchMenu.
     */
    public MenuItem newSyntheticMItem(Menu parent, Search search)
    {
        MenuItem item  = new MenuItem(parent, SWT.NONE) ;
        item.setData(search);
        item.setText(search.name);
        
        int acc = SWT.F1 + search.zIndex() ;
        
        int mod = 0 ;
        
        item.setAccelerator(mod + acc) ;

        String equivStr = search.fkey() ;
        String s = item.getText();
        
        int c = s.indexOf("\t");
        if (c != -1)
        {
            s = s.substring(0, c) ;
        }

        if (mod == SWT.CTRL)
        {
            equivStr = "Ctrl+" + equivStr ;
        }
        
        s = s + "\t" + equivStr ;
        item.setText(s);
                
        item.addSelectionListener(SuperSyncApp.instance) ;
        
        return item ;
    }

    /**
     * Push item for a command created outside the registry; it is not stored in menuTable, so the
     * id-based setters never reach it.
     */
    public MenuItem newSyntheticMItem(Menu parent, int id, String name)
    {
    
        int equivalent = 0;
        MenuItem item  = new MenuItem(parent, SWT.PUSH) ;

        // bit 0x8000 marks the id as synthetic
        Integer ID = new Integer(id | 0x8000) ;
        item.setData(ID);
        
        if (equivalent != 0)
        {
            item.setAccelerator(SWT.CTRL + equivalent) ;

            if (!isMac)
            {
                name = name + " \t" + "Ctrl+" + (char)equivalent ;
            }

            item.setText(name) ;
        }
        else
        {
            item.setText(name);
        }

        item.addSelectionListener(app) ;
        
        if (Globals.getInstance().getShowMenuIcons())
        {
            // The icon is looked up with the plain id, not the marked value stored as data.
            Image img = getMenuIcon(id);
            if (img != null) item.setImage(img) ;
        }
        return item ;
    }

    /**
     * Integer data takes its icon from the application's event manager, and a RadioFilter uses the
     * image named by its filter. Any other data, such as a Search or a DaapSite, gets null, and
     * callers then leave the item without an image.
     */
    Image getMenuIcon(Object data)
    {
        Image icon = null;
        
        if (data instanceof Integer)
            icon = app.eventManager.getIcon((Integer)data) ;

        if (data instanceof RadioFilter)
        {   
            String img = ((RadioFilter)data).filter.getFilterImage() ;
            return PaintShop.getImage(img) ;
        }

        return icon ;
    }
    
    /**
     * Builds a new track pop-up on each call, unlike the cached createTrackMenu, and stores data
     * on the menu. Its items join the shared id lists, so updateMenus updates them with every
     * other copy of those commands.
     */
    public Menu createPlaylistTrackMenu(Object data)
    {
        Menu menu = newMenu(SWT.POP_UP) ;
        menu.setData(data) ;

        newMItem(menu, kGetInfo) ;
        newMItem(menu, kPlay) ;

        newMItem(menu, kGetTracks) ;      
        newMItem(menu, kPutTracks) ;

        newMItem(menu, kMarkTracks) ;      
        newMItem(menu, kUnmarkTracks) ;        

        newMItem(menu, kShowInFinder) ;

        createWebSearchMenu(menu, true) ;

        newMItem(menu, kCompareTracks) ;
        
        return menu ;         
    }
    
    /**
     * Built once and cached. The menu's data is the track table, and the show-tracks-in submenu
     * made here is kept in actionInPathMenu for populateSearchPath to refill.
     */
    public Menu createTrackMenu()
    {
        if (trackPopup == null)
        {
            trackPopup = newMenu(SWT.POP_UP) ;
            trackPopup.setData(TrackTable.instance) ;
    
            newMItem(trackPopup, kGetInfo) ;
            if (usePlayInITunes) newMItem(trackPopup, kOpenInITunes) ;
            newMItem(trackPopup, kPlay) ;
            newMItem(trackPopup, kGetTracks) ;      
            newMItem(trackPopup, kSyncTracks) ;
            newMItem(trackPopup, kPutTracks) ;        
            newMItem(trackPopup, kRemoveFromSyncQueue) ;
            if (useIgnore)
            {
                newMItem(trackPopup, kIgnore) ;
                newMItem(trackPopup, kUnignore) ;
            }
    
            newSeparator(trackPopup) ;
            
            newMItem(trackPopup, kUpdateMetaInfo) ;
            newMItem(trackPopup, kMarkTracks) ;
            newMItem(trackPopup, kUnmarkTracks) ;
            newMItem(trackPopup, kUncheckSelection) ;
            newMItem(trackPopup, kCheckSelection) ;
    
            addReplaceTrack(trackPopup) ;
            
            newMItem(trackPopup, kShowInFinder) ;
            createWebSearchMenu(trackPopup, true) ;
            actionInPathMenu = addShowTracksIn(trackPopup);
            newMItem(trackPopup, kFindMatchingArtist) ;
            newMItem(trackPopup, kFindMatchingAlbum) ;
            newMItem(trackPopup, kFindPossibleDuplicates) ;
            newMItem(trackPopup, kCompareTracks) ;
            newMItem(trackPopup, kRepairDuplicates) ;
            newMItem(trackPopup, kShowArtwork) ;
            newMItem(trackPopup, kRemoveFromLibrary) ;
            newSeparator(trackPopup) ;
                        
            newMItem(trackPopup, kPutInTrash) ;
            newMItem(trackPopup, kRemoveFromTrash) ;            
        }
        return trackPopup ;
    }

    /**
     * Adds one item per configured web search, either straight into parentMenu or under a new
     * cascade labelled for kDoWebSearch. The cascade and each search item are stored under
     * kDoWebSearch, so updateMenus enables or disables them together. The cascade is made
     * directly, so it has no selection listener and no icon.
     */
    private void createWebSearchMenu(Menu parentMenu, boolean submenu)
    {
        ArrayList<MenuItem> l = getMenus(kDoWebSearch) ;
        
        if (submenu)
        {
            MenuItem item = new MenuItem(parentMenu, SWT.CASCADE) ;
            item.setData(new Integer(kDoWebSearch));        
            item.setText(menuName(kDoWebSearch));
            
            Menu searchPopupMenu = newMenu(SWT.DROP_DOWN) ;
            item.setMenu(searchPopupMenu) ;
            
            parentMenu = searchPopupMenu;            
            
            l.add(item) ;
        }

        // The list is read once here; searches added later do not appear until the menu is built
        // again.
        ArrayList<Search> searchList = WebSearchManager.instance.getList();
        
        for (int x = 0 ; x < searchList.size() ; x++)
        {
            Search s = searchList.get(x) ;
            MenuItem item = newSyntheticMItem(parentMenu, s);
            l.add(item) ;
        }
    }
    
    /**
     * Built once and cached. Its data is the filter tree, which updateViewInBrowser uses to choose
     * the playlist rule for its view-in-browser item.
     */
    public Menu getPlaylistPopup()
    {
        if (playlistPopup == null)
        {
            playlistPopup = newMenu(SWT.POP_UP) ;
            playlistPopup.setData(FilterTree.instance) ;

            newMItem(playlistPopup, kPlay) ;
            newMItem(playlistPopup, kSyncTracks) ;
            newMItem(playlistPopup, kRemoveFromSyncQueue) ;

            newMItem(playlistPopup, kGetPlaylists) ;      
            newMItem(playlistPopup, kPutPlaylists) ;
            newMItem(playlistPopup, kRefreshPlaylists) ;            
            newMItem(playlistPopup, kExportSmartPlaylists) ;           
            newMItem(playlistPopup, kToggleFilter) ;
            newMItem(playlistPopup, kRepairDuplicates) ;
            newMItem(playlistPopup, kDeletePlaylist) ;
            if (useIgnore)
            {
                newMItem(playlistPopup, kIgnore) ;
                newMItem(playlistPopup, kUnignore) ;
            }
            newMItem(playlistPopup, kViewInBrowser) ;
        }
        return playlistPopup ;
    }

    /**
     * Each menu made here refreshes all registered items on SWT.Show, so states are worked out
     * when a menu opens rather than on every change. The server drop-down is also rebuilt when it
     * is the menu being shown.
     */
    private Menu newMenu(int style)
    {
        Menu m = new Menu(shell, style) ;

        m.addListener(SWT.Show, new Listener() {
            @Override
            public void handleEvent(Event event)
            {
                try
                {
                    updateMenus();
                    if (m.equals(serverMenu)) updateServerMenu() ;
                } catch (Throwable th)
                {
                    DebugLog.report(th, "Error in menu handler");
                }
            }
        }) ;

        return m ;
    }

    /**
     * Fills the server drop-down from SiteManager. On the first call it creates the menu and hangs
     * it under serverListItem, so createRemoteMenu must run first. On later calls the old items
     * are unhooked and disposed before the list is built again.
     */
    private void updateServerMenu()
    {
        if (serverMenu == null)
        {
            serverMenu = newMenu(SWT.DROP_DOWN) ;

            MenuItem [] mi = serverMenu.getItems() ;
            for (int x = 0 ; x < mi.length ; x++) mi[x].dispose() ;

            serverListItem.setMenu(serverMenu) ;
        }
        else
        {
            for (MenuItem oldItem : serverMenu.getItems())
            {
                oldItem.removeSelectionListener(app);
                oldItem.dispose();
            }
        }

        DaapSite cur ;

        NetSource ds = Source.getNetSource();

        // The site of the open network source; its item gets the check mark.
        cur = ds != null ? ds.getSite() : null;
            
        BonjourListener daapServices = sync.getDAAPServiceListener() ;

        // With no DAAP service listener the list is left empty.
        if (daapServices != null)
        {
            List<DaapSite> sites = SiteManager.instance.getAvailableSites(true);

            for (int x = 0 ; x < sites.size() ; x++)
            {

                DaapSite site = sites.get(x) ;
                String menuName = "" ;
                menuName = menuName + site.getName() ;

                // drop a trailing parenthesized part of the name
                int ch = menuName.indexOf(" (") ;
                if (ch != -1 && ch < menuName.lastIndexOf(")"))
                    menuName = menuName.substring(0, ch) ;

                if (site.isOnlineBonjour())
                {
                    menuName = menuName + " +" ;
                }

                menuName = menuName + " [" + site.getAddress() + "]" ;

                // A local site that is this application's own server is left out of the list.
                if (site.isLocal() && sync.isOursuperSyncServer(site))
                    continue;
                MenuItem mi = newSyntheticMItem(serverMenu, site, menuName);

                // Sites that cannot be connected to are still listed, but disabled.
                if (!site.canConnect())
                    mi.setEnabled(false);
                mi.setSelection(cur != null && site.equals(cur));
            }
        }
    }

    /**
     * Builds a new pop-up for table t on each call and stores it in the slot for t's table kind,
     * replacing any earlier one. The view-in-browser label is replaced with one naming the table's
     * kind; updateMenus never resets that label.
     */
    public Menu getTablePopup(TTable t)
    {

        Menu m = newMenu(SWT.POP_UP) ;
        m.setData(t);

        newMItem(m, kPlay) ;
        newMItem(m, kGetTracks) ;      
        newMItem(m, kSyncTracks) ;
        newMItem(m, kPutTracks) ;        
        if (useIgnore)
        {
            newMItem(m, kIgnore) ;
            newMItem(m, kUnignore) ;
        }
        newMItem(m, kMarkTracks) ;
        newMItem(m, kUnmarkTracks) ;
        MenuItem mi = newMItem(m, kViewInBrowser) ;
        mi.setText("View " + t.getKind() + " in Browser") ;
        tablePopup[t.tableKind.ordinal()] = m; 
        
        return m ;
    }

    /**
     * Built once and cached. It holds the same status check items as the Status menu, and since
     * both sets are registered, setChecked marks them together.
     */
    public Menu getStatusPopup()
    {
        if (statusPopup != null) return statusPopup ;

        statusPopup = newMenu(SWT.POP_UP) ;

        createStatusMenu(statusPopup);

        return statusPopup ;
    }

    /**
     * When kEnableSearchPath is on, adds a cascade with an empty drop-down and returns the
     * drop-down for populateSearchPath to fill. Otherwise it adds nothing and returns null.
     */
    Menu addShowTracksIn(Menu parent)
    {
        if (kEnableSearchPath)
        {
            MenuItem mi = newMItem(parent, Integer.valueOf(kShowTracksInPopup), SWT.CASCADE);
            Menu menu = newMenu(SWT.DROP_DOWN) ;
            mi.setMenu(menu) ;
            return menu ;
        }
        return null;
    }
    
    /**
     * Rebuilds m with one item per folder of the track's path and stores the track as the menu's
     * data. The last element, the file itself, is left out: {"Music","Artist","Album","a.mp3"}
     * gives three items. A null track, a null path or a path of one element leaves the menu empty
     * and disabled.
     */
    void populateSearchPath(Menu m, String [] s, Track t)
    {    
        if (!kEnableSearchPath)
            return ;
        
        MenuItem [] mi = m.getItems() ;
        for (int x = 0 ; x < mi.length ; x++) mi[x].dispose() ;

        boolean set = false;
        
        m.setData(t);

        // one item per path element, the last one (the file name) excluded
        if (t != null && s != null && s.length > 1)
        {
            set = true;
            for (int x = 0 ; x < s.length - 1; x++)
            {
                // Each item carries the kShowTracksInPopup id with the folder name as its label,
                // so the handler tells the items apart by their text and the menu's track.
                MenuItem i = newMItem(m, kShowTracksInPopup);
                i.setText(s[x]);
            }
        }
        m.setEnabled(set);
    }
    
    /**
     * Each part depends on its own switch: the replace cascade with local and remote choices needs
     * kAllowReplaceTracks, and the organize item needs kAllowOrganizeTracks.
     */
    public void addReplaceTrack(Menu parent)
    {
        if (kAllowReplaceTracks)
        {
            MenuItem mi = newMItem(parent, Integer.valueOf(kReplaceTrack), SWT.CASCADE) ;
            Menu menu = newMenu(SWT.DROP_DOWN) ;
    
            newMItem(menu, kReplaceLocal) ;    
            newMItem(menu, kReplaceRemote) ;
    
            mi.setMenu(menu) ;
        }

        if (kAllowOrganizeTracks)
        {
            newMItem(parent, kOrganizeFile) ;
        }
    }
    
    /**
     * Touches only the direct items of m; items in submenus keep their own state.
     */
    public void setEnabled(Menu m, boolean enabled)
    {
        MenuItem [] l = m.getItems() ;
        for (MenuItem item : l)
            item.setEnabled(enabled) ;
    }

    /**
     * Throws NullPointerException if createRemoteMenu has not run yet.
     */
    public boolean isRemoteMenu(Menu m)
    {
        return remoteMenu.equals(m);
    }
    
    /**
     * Adds the remote-library menu to the bar. The server-list cascade is made directly with the
     * kConnectToNetSource id; it is not in menuTable and gets its drop-down from updateServerMenu.
     * The connection-type items are check items that updateRemoteMenu ticks to show which kind of
     * source is open.
     */
    public Menu createRemoteMenu(String name)
    {
        Menu menu = newMenu(name) ;

        newMItem(menu, kRemoteLibraryInfo) ;
        newMItem(menu, kRemoteWebInterface) ;
        newMItem(menu, kRefreshRemoteLibrary);
        newMItem(menu, kRescanRemoteLibrary) ;
        newSeparator(menu) ;

        newMItem(menu, kConfigureRemoteLibrary) ;
        // A disabled item that only labels the connection choices below it.
        newMItem(menu, kConnectToText).setEnabled(false) ;
        newMItem(menu, kOpenURL) ;

        serverListItem = new MenuItem(menu, SWT.CASCADE) ;
        int id = kConnectToNetSource ;
        Integer ID = new Integer(id) ;
        serverListItem.setData(ID);
        serverListItem.setText(menuName(id)) ;

        newCheckMenuItem(menu, kConnectToIPod) ;
        if (SuperSyncConstants.kAllowCloud)
            newCheckMenuItem(menu, kConnectToCloud) ;
        
        newCheckMenuItem(menu, kOpenXMLLibrary) ;
        newCheckMenuItem(menu, kConnectToMediaFolder) ;
        
        newSeparator(menu) ;
        newMItem(menu, kCloseRemoteLibrary) ;
        
        return menu;
    }

    /**
     * Translates name and adds it as a new cascade on mbar, so mbar must exist first, and the bar
     * shows the menus in the order they are created.
     */
    protected Menu newMenu(String name)
    {
        name = SuperSync.i18n.getTranslation(name);
        MenuItem am = new MenuItem(mbar, SWT.CASCADE) ;
        am.setText(name);

        Menu m = newMenu(SWT.DROP_DOWN) ;
        am.setMenu(m) ;
        
        return m ;
    }

    /**
     * Status menu for the bar: the shared status items plus a lock item.
     */
    public void createStatusMenu()
    {
        statusMenu = newMenu("Status");
        
        createStatusMenu(statusMenu);
        newSeparator(statusMenu) ;
        newCheckMenuItem(statusMenu, kLockStatus) ;
    }

    public void createControlsMenu()
    {
        controlMenu = newMenu("Controls");
        
        if (!useFindMenu)
        {
            newMItem(controlMenu, kSearch) ;
            newMItem(controlMenu, kShowAll) ;
            newSeparator(controlMenu) ;
        }
        
        newCheckMenuItem(controlMenu, kViewTracks) ;
        newCheckMenuItem(controlMenu, kViewPlaylists) ;
        newSeparator(controlMenu) ;

        newCheckMenuItem(controlMenu, kShowArtworkPanel) ;
        newCheckMenuItem(controlMenu, kShowFilters) ;
        newCheckMenuItem(controlMenu, kShowPlaylists) ;
        newMItem(controlMenu, kPrev) ;
        // Kept so other code can reach the play/pause item directly.
        playPause = newMItem(controlMenu, kPlay) ; 
        newMItem(controlMenu, kNext) ;
        newMItem(controlMenu, kVolUp) ;
        newMItem(controlMenu, kVolDown) ;
    }

    public void createSearchMenu()
    {
        searchMenu = newMenu("Search");
        
        newMItem(searchMenu, kShowAll);
        newMItem(searchMenu, kSearch);
        newSeparator(searchMenu);
        
        searchInPathMenu = addShowTracksIn(searchMenu);
        newMItem(searchMenu, kFindMatchingArtist);
        newMItem(searchMenu, kFindMatchingAlbum);
        newMItem(searchMenu, kFindPossibleDuplicates);

        newSeparator(searchMenu);

        // false adds the searches straight into this menu instead of under a cascade.
        createWebSearchMenu(searchMenu, false);
    }

    /**
     * Adds the seven status pane check items to smenu; used both for the bar menu and for the
     * status pop-up.
     */
    public void createStatusMenu(Menu smenu)
    {
        newCheckMenuItem(smenu, kStatusSystemInfo) ;
        newCheckMenuItem(smenu, kStatusLibrary) ;

        newCheckMenuItem(smenu, kStatusPlayer) ;
        newCheckMenuItem(smenu, kStatusConnections) ;
        newCheckMenuItem(smenu, kStatusTransfers) ;
        newCheckMenuItem(smenu, kStatusSelection) ;
        newCheckMenuItem(smenu, kStatusITunes) ;
    }

    /**
     * Gives the first direct item of m with data oldMenuID the label, icon and data of newMenuID,
     * and returns whether an item was found. The item stays in menuTable under the old id, and its
     * accelerator is unchanged.
     */
    private boolean changeMenuFunction(Menu m, int newMenuID, int oldMenuID)
    {
        MenuItem [] items = m.getItems() ;
        
        for (int x = 0 ; x < items.length ; x++)
        {
            Object obj = items[x].getData() ;
            if (obj != null && obj instanceof Integer &&
                    ((Integer) obj).intValue() == oldMenuID)
            {
                items[x].setText(menuName(newMenuID)) ;

                if (Globals.getInstance().getShowMenuIcons())
                    items[x].setImage(getMenuIcon(newMenuID)) ;
                
                items[x].setData(new Integer(newMenuID)) ;
                return true ;
            }
        }
        return false ;
    }

    /**
     * Shows resume while q is paused and pause otherwise, by swapping the item between the two ids
     * in controlMenu. Cancel is enabled while anything is queued or any worker is running: an
     * empty queue with one worker still enables it.
     */
    private void update1Queue(CopyQueue q, int pause, int resume, int cancel)
    {
        int size = q.queueSize() ;
        boolean enabled = size > 0 || q.numWorkers() > 0 ;
        if (q.isPaused())
            changeMenuFunction(controlMenu, resume, pause) ;
        else
            changeMenuFunction(controlMenu, pause, resume) ;

        setEnabled(cancel, enabled) ;
    }

    private void updateQueueMenus()
    {
        update1Queue(sync.getDownloadQueue(), kPauseDownloads, kResumeDownloads, kCancelDownloads) ;
        update1Queue(sync.getUploadQueue(), kPauseUploads, kResumeUploads, kCancelUploads) ;
    }

    /**
     * Must run on the GUI thread. It does nothing when the license items were not created, which
     * is the case when Platform.isAppStore() is true. For the unknown, needActivate and faulty
     * states only the state is printed and the labels are left unchanged.
     */
    public void updateDemoMenus() {
        SWTAsync.assertGUI() ;

        if (licenseInfo == null || regMenu == null)
            return ;
        
        LicenseState state = LicenseManager.getInstance().getState() ;
        switch (state)
        {
            case unknown:
            case needActivate:
            case faulty:
                System.err.println(state);
                break;
            case none:
                licenseInfo.setText("Purchase Info");
                regMenu.setText("Register SuperSync");
                break;
                                   
            case current:
                licenseInfo.setText("License Information");
                regMenu.setText("Change License");
                break;
                
            case expiredApp:
            case expiredLicense:
                licenseInfo.setText("License Upgrade");
                regMenu.setText("Register SuperSync");
                break;
                
            default:
                assert(false);
        }
    }
    
    public void createLocalMenu()
    {
        localMenu = newMenu("Local") ;
        newMItem(localMenu, kConfigureLocalLibrary) ;
        newMItem(localMenu, kLocalLibraryInfo);
        newSeparator(localMenu);

        newMItem(localMenu, kRescanLocalLibrary) ;
        newMItem(localMenu, kRefreshLocalLibrary) ;
        newMItem(localMenu, kCheckITunes) ;
    }

    /**
     * Builds the whole bar. mbar comes first because newMenu(String) attaches each top-level menu
     * to it, and the call order here sets the menu order. updateServerMenu runs after
     * createRemoteMenu because it needs serverListItem, and the bar is given to the shell only at
     * the end.
     */
    protected void initComponents()
    {
        mbar = newMenu(SWT.BAR) ;

        fileMenu = newMenu("MENU_FILE") ;
        newMItem(fileMenu, kLibraryOverview) ;
        cloudStatus = newMItem(fileMenu, kShowCloudStatus);
        
        newMItem(fileMenu, kShowConsole) ;
        newMItem(fileMenu, kShowTransferProgress) ;

        newMItem(fileMenu, kCompareTracks) ;
        // Exit, Preferences and About are added only off macOS.
        if (!isMac)
        {
            newSeparator(fileMenu);
            newMItem(fileMenu, kExit) ;
        }

        editMenu = newMenu("MENU_EDIT") ;
        
        newMItem(editMenu, kCut) ;
        newMItem(editMenu, kCopy) ;
        newMItem(editMenu, kPaste) ;
        newSeparator(editMenu);
        newMItem(editMenu, kSelectAll) ;
        if (!Platform.isMac()) {
            newSeparator(editMenu);
            newMItem(editMenu, kPreferences) ;
        }
        createControlsMenu();
        createLocalMenu() ;
        remoteMenu = createRemoteMenu("Remote") ;
        
        createActionMenu() ;
        
        if (useFindMenu) {
            createSearchMenu();
        }
        createStatusMenu();
        createArtMenu();

        createToolsMenu() ;
        
        updateServerMenu() ;

        // The debug menu exists only in builds where isBeta is true.
        if (isBeta)
        {
            createDebugMenu() ;
        }
        
        shell.setMenuBar(mbar) ;
    }

    /**
     * Creates the debug menu at most once, guarded by DebugMenu.instance.
     */
    public void createDebugMenu()
    {
        if (DebugMenu.instance == null)
            new DebugMenu(this);
    }
    
    private void createArtMenu()
    {
        artMenu = newMenu("Artwork") ;
        newMItem(artMenu, kSyncArtwork);
        newSeparator(artMenu);

        newMItem(artMenu, kShowArtwork) ;
        newMItem(artMenu, kFindArtwork) ;
        newMItem(artMenu, kCompareArtwork) ;
    }

    private void createToolsMenu()
    {
        toolsMenu = newMenu("Tools") ;

        newMItem(toolsMenu,kHelp) ;
        newMItem(toolsMenu,kFAQ) ;
        newMItem(toolsMenu,kTutorials) ;
        newMItem(toolsMenu, kHomePage) ;

        newSeparator(toolsMenu);

        // License items are made only when Platform.isAppStore() is false; updateDemoMenus then
        // sets their labels from the license state.
        if (!Platform.isAppStore())
        {
            regMenu = newMItem(toolsMenu, kRegister);
            licenseInfo = newMItem(toolsMenu, kLicenseInfo) ;
            updateDemoMenus();
        }
        newMItem(toolsMenu, kShowIPAddress);
        
        newMItem(toolsMenu, kViewWebInterface);
        if (!Platform.isAppStore())
            newMItem(toolsMenu, kCheckForUpdate);
        newMItem(toolsMenu, kShowSettings);

        newSeparator(toolsMenu) ;

        newMItem(toolsMenu,kShareFacebook) ;

        newMItem(toolsMenu,kTellAFriend);
        newMItem(toolsMenu,kBugReport) ;
        newCheckMenuItem(toolsMenu, kDebugInspector) ;

        newSeparator(toolsMenu);
        newMItem(toolsMenu,kCredits) ;
        if (!Platform.isMac())
            newMItem(toolsMenu, kAbout) ;
    }
    
    private void createActionMenu()
    {
        actionMenu = newMenu("Action") ;
        newMItem(actionMenu,kGetInfo) ;
        if (usePlayInITunes) newMItem(actionMenu,kOpenInITunes) ;
        newMItem(actionMenu,kPlay) ;

        newMItem(actionMenu,kGetTracks) ;      
        newMItem(actionMenu,kSyncTracks) ;
        newMItem(actionMenu,kPutTracks) ;      

        newMItem(actionMenu,kPutPlaylists) ;      
        newMItem(actionMenu,kGetPlaylists) ;
        newMItem(actionMenu,kExportSmartPlaylists);
        newMItem(actionMenu,kRemoveFromSyncQueue);
        newSeparator(actionMenu);

        newMItem(actionMenu,kUpdateMetaInfo) ;
        if (useIgnore)
        {
            newMItem(actionMenu,kIgnore) ;        
            newMItem(actionMenu,kUnignore) ;
        }
        newMItem(actionMenu,kMarkTracks) ;
        newMItem(actionMenu,kUnmarkTracks) ;
        newMItem(actionMenu,kUncheckSelection) ;
        newMItem(actionMenu,kCheckSelection) ;
        // addReplaceTrack checks its own switches too, so the organize item appears here only when
        // both kAllowReplaceTracks and kAllowOrganizeTracks are on.
        if (kAllowReplaceTracks) addReplaceTrack(actionMenu) ;

        newMItem(actionMenu,kShowInFinder) ;

        newMItem(actionMenu,kCompareTracks) ;        

        if (!useFindMenu)
        {
            newSeparator(actionMenu);
            newMItem(actionMenu,kFindMatchingArtist) ;
            newMItem(actionMenu,kFindMatchingAlbum) ;
            newMItem(actionMenu,kFindPossibleDuplicates) ;
        }

        newSeparator(actionMenu);
        newMItem(actionMenu,kRepairDuplicates) ;
        newMItem(actionMenu,kRemoveFromLibrary) ;

        newSeparator(actionMenu);

        newMItem(actionMenu,kPutInTrash) ;
        newMItem(actionMenu,kRemoveFromTrash) ;

        newSeparator(actionMenu);
        newMItem(actionMenu,kRemoveAllFromTrash) ;
        newMItem(actionMenu,kEmptyTrash) ;

    }

    /**
     * Returns the list for id, creating and storing an empty list on first use, so setters called
     * with ids that have no items simply do nothing.
     */
    ArrayList<MenuItem> getMenus(Object id)
    {
        ArrayList<MenuItem> m = menuTable.get(id);
        if (m == null)
        {
            m = new  ArrayList<MenuItem>(3);
            menuTable.put(id, m) ;
        }
        return m ;
    }

    private void setEnabled(int id, boolean value)
    {

        for (MenuItem mi : getMenus(id))
            mi.setEnabled(value);
    }

    /**
     * Goes through setMenuItemName, so a new label keeps its shortcut text off macOS.
     */
    private void setText(int id, String name)
    {
        ArrayList<MenuItem> m = getMenus(id) ;
        for (int x = 0 ; x < m.size() ; x++)
        {
            MenuItem mi = m.get(x);
            setMenuItemName(mi, id, name);   
        }
    }

    /**
     * Looks only at the direct items of m.
     */
    private void __setChecked(Menu m, int id, boolean value)
    {
        MenuItem mi = getItem(m, id);
        mi.setSelection(value);
    }

    private void setChecked(int id, boolean value)
    {
        ArrayList<MenuItem> l = getMenus(id) ;
        for (int x = 0 ; x < l.size() ; x++)
        {
            l.get(x).setSelection(value);
        }
    }

    /**
     * Does nothing when menu icons are turned off.
     */
    private void setImage(int id, Image i)
    {
        if (Globals.getInstance().getShowMenuIcons())
        {
            ArrayList<MenuItem> l = getMenus(id) ;
            for (int x = 0 ; x < l.size() ; x++)
            {
                l.get(x).setImage(i);
            }
        }
    }

    /**
     * Updates the remote-library items for source src, which may be null when nothing is open.
     * While a progress dialog is open the whole remote menu is disabled and nothing else is
     * changed; otherwise every item is enabled again before the rules below narrow it.
     */
    public void updateRemoteMenu(Source src)
    {
        boolean open = src != null ;
        
        boolean taskInProgress = ProgressDialog.currentProgress != null ;
        setEnabled(remoteMenu, !taskInProgress);
        if (taskInProgress) return ;

        boolean ns = src != null && src instanceof NetSource;

        setEnabled(kRefreshRemoteLibrary, open) ;
        setEnabled(kRemoteWebInterface, ns) ;
        setEnabled(kRemoteLibraryInfo, open) ;

        setEnabled(kConfigureRemoteLibrary, !open) ;
        setEnabled(kOpenURL, true) ;
        setEnabled(kOpenXMLLibrary, true) ;
        // The open test comes first, so canRescan is never called on a null source.
        setEnabled(kRescanRemoteLibrary, open && src.canRescan()); 
        
        String n = menuName(kRescanRemoteLibrary);
        // A local directory source relabels the rescan command; every other case uses the standard
        // name.
        if (open && src.isLocalDirectorySource())
            n = "Analyze and Repair Library";
        
        setText(kRescanRemoteLibrary,n) ;
       
        setEnabled(kConnectToNetSource, true);

        if (open && src.isNetSource())
        {
            NetSource ds = (NetSource)src;
            ds.getSite() ;
        }

        setEnabled(kConnectToText, false);
        
        // The device check covers both isIPodSource and isIPhoneSource. The media-folder check is
        // then given only to a local directory source that is not a network source, an XML source
        // or a device, so a device source never ticks both.
        boolean iPodChecked = open && (src.isIPodSource() || src.isIPhoneSource());

        setChecked(kConnectToIPod, iPodChecked);
        setChecked(kConnectToMediaFolder, open && src.isLocalDirectorySource() && !src.isNetSource() && !src.isXMLSource() && !iPodChecked);
        
        if (SuperSyncConstants.kAllowCloud)
            setChecked(kConnectToCloud, open && src.isCloud());

        boolean iXMLChecked = open && src.isXMLSource();
        setChecked(kOpenXMLLibrary, iXMLChecked);
    }
    
    /**
     * Recomputes the state of every registered item from the current sources, the player, the
     * status bar and the track selection. It runs when a menu is shown and after a selection
     * change, and does nothing while the application is quitting. Later calls for the same id
     * override earlier ones in this method.
     */
    public void updateMenus()
    {
        if (Globals.quitting) return ;

        SyncToolBar toolbar = SyncToolBar.instance ;

        ITunesSource it = Source.getITunesSource();
        
        // Remote items are updated first; the same progress check then blocks only reconfiguring
        // the local library.
        updateRemoteMenu(Source.getRemote());

        boolean taskInProgress = ProgressDialog.currentProgress != null ;

        setEnabled(kConfigureLocalLibrary, !taskInProgress) ;

        boolean hasLocal = Source.getLocal() != null ;
        boolean hasRemote = Source.getRemote() != null ;

        setEnabled(kRescanLocalLibrary, hasLocal) ;
        setEnabled(kRefreshLocalLibrary, hasLocal) ;

        // Both trash commands need at least one track in the trash.
        boolean hasTrash = sync.trackManager.getTrashCount() > 0 ;
        setEnabled(kEmptyTrash, hasTrash) ;
        setEnabled(kRemoveAllFromTrash, hasTrash) ;

        setEnabled(kCloseRemoteLibrary, hasRemote);
        setEnabled(kLocalLibraryInfo, hasLocal);
        
        setChecked(kShowArtworkPanel, sync.getGlobals().showArtwork) ;
        setChecked(kShowFilters, sync.getGlobals().showFilters);
        setChecked(kShowPlaylists, sync.getGlobals().showPlaylists) ;
        setChecked(kViewPlaylists, app.getViewPlaylists()) ;
        setChecked(kViewTracks, app.getViewTracks()) ;

        boolean playing = sync.isPlaying();
        // Previous and next follow playback alone, and the toolbar buttons are set to the same
        // state as the menu items.
        boolean canPrev = playing ;

        toolbar.setEventEnabled(kNext, playing) ;        
        toolbar.setEventEnabled(kPrev, canPrev);

        setEnabled(kNext, playing) ;        
        setEnabled(kPrev, canPrev);

        SyncToolBar.StatusTypes curStatus = SyncToolBar.instance.currentStatus ;
        // Exactly one status pane is checked: the one that equals the toolbar's current status.
        for (SyncToolBar.StatusTypes status : SyncToolBar.StatusTypes.values())
        {
            setChecked(SyncToolBar.instance.getStatusCommand(status), curStatus == status);
        }                    
        setChecked(kLockStatus, SyncToolBar.instance.statusLocked()) ;

        SelectedTracks selection = app.getSelected();

        // The web-search cascade and every search item need exactly one selected track.
        setEnabled(kDoWebSearch, selection.hasOneSelected);
        setCommand(cloudStatus,kShowCloudStatus);
        cloudStatus.setEnabled(true);
        
        // The label follows the deletable count: 0 gives "Delete Playlist" (disabled), 1 gives
        // "Delete 1 Playlist", and 3 gives "Delete 3 Playlists".
        int c = PlaylistSyncManager.instance.canDelete(selection.playlists) ;

        switch(c)
        {
        case 0:
            setText(kDeletePlaylist, "Delete Playlist");
            break;
        case 1:
            setText(kDeletePlaylist, "Delete 1 Playlist");
            break;
        default:
            setText(kDeletePlaylist, "Delete " + c + " Playlists");
            break;
        }
        setEnabled(kDeletePlaylist, c > 0);

        ArrayList<Playlist> selectedPlaylist = selection.playlists;

        setEnabled(kSyncTracks, selection.canSyncTracks);
        setEnabled(kGetTracks, selection.canGetTracks);
        setEnabled(kPutTracks, selection.canPutTracks);

        setText(kSyncTracks,selection.syncTracksAction) ;
        setText(kGetTracks,selection.getTracksAction) ;
        setText(kPutTracks,selection.putTracksAction) ;
        
        // Sync playlists needs both directions; otherwise its label falls back to the fixed text
        // and it is disabled.
        if (selection.canGetPlaylists && selection.canPutPlaylists)
            setText(kSyncPlaylists, selection.syncPlaylistsAction) ;
        else
            setText(kSyncPlaylists, "Sync Playlists") ;

        setText(kGetPlaylists, selection.getPlaylistsAction) ;
        setText(kPutPlaylists, selection.putPlaylistsAction) ;

        setEnabled(kSyncPlaylists, selection.canGetPlaylists && selection.canPutPlaylists) ;
        setEnabled(kGetPlaylists, selection.canGetPlaylists) ;
        setEnabled(kPutPlaylists, selection.canPutPlaylists) ;
        
        boolean canToggleFilter = false;

        Collection<TrackFilter> selectedFilters = FilterTree.instance.getSelectedFilters();

        // Toggling is offered only with no playlist selected and exactly one filter selected, and
        // the label shows what a click will do to that filter.
        if (selection.playlists.size() == 0 && selectedFilters.size() == 1)
        {
            for (TrackFilter tf : selectedFilters)
            {
                canToggleFilter = true;
                setText(kToggleFilter, tf.isCheckFiltered() ? "Don't Filter" : "Filter These") ;
            }
        }
        
        setEnabled(kToggleFilter, canToggleFilter);
        
        updateViewInBrowser(selection.playlists);

        boolean canUnsync =
            selection.hasSelection &&
            hasLocal &&
            hasRemote ;

        setEnabled(kRemoveFromSyncQueue, canUnsync) ;

        // Artwork can be searched for only for one selected non-video track whose artist and album
        // are both non-empty.
        boolean canShowArt = selection.hasOneSelected && selection.firstSelected.hasArtwork();

        boolean canFindArt =
            selection.hasOneSelected && ! selection.firstSelected.hasVideo() &&
            selection.firstSelected.getArtist().length() > 0 &&
            selection.firstSelected.getAlbum().length() > 0 ;

        boolean canCompareArt = false ;

        // Artwork comparison needs a pair: with two tracks selected it is the two tracks, with one
        // it is the track and its first synchronized track. At least one of the pair must have
        // artwork, and both must agree on hasVideo; a video beside an audio track disables it.
        Track t1 = selection.selectedCount == 2 ? selection.tracks[0] : selection.firstSelected ;
        if (t1 != null)
        {
            Track t2 = null ;
            switch (selection.selectedCount)
            {
            case 1:
                t2 = t1.getFirstSynchronizedTrack() ;
                break;
            case 2:                
                t2 = selection.tracks[1] ;
                break;

            default:
                break;
            }
            if (t2 != null)
            {
                canCompareArt = t1.hasArtwork() || t2.hasArtwork() ;
                if (t1.hasVideo() != t2.hasVideo())
                    canCompareArt = false ;
            }
        }

        setEnabled(kShowArtwork, canShowArt) ;
        setEnabled(kFindArtwork, canFindArt) ;
        setEnabled(kCompareArtwork, canCompareArt) ;

        boolean updateLocalMeta =
            selection.flagCount(0, TrackFlag.kMetaDataMismatch)
            > 0 ;
        boolean updateRemoteMeta =
            selection.flagCount(1, TrackFlag.kMetaDataMismatch)
            > 0 ;

        // When everything is selected and more than one track has a metadata mismatch, the update
        // command is disabled in both directions.
        if (selection.allSelected)
        {
            if (selection.flagCount(TrackFlag.kMetaDataMismatch) > 1)
            {
                updateLocalMeta = false ;
                updateRemoteMeta = false ;
            }
        }

        setEnabled(kRepairDuplicates, selection.repairableDuplicates > 0) ;

        // Also disabled while the batch metadata dialog is already open.
        setEnabled(kUpdateMetaInfo,
                !BatchMetaDataUpdateDialog.isOpen() &&
                ( updateRemoteMeta || updateLocalMeta ));

        setEnabled(kGetInfo, selection.hasSelection);

        boolean canOpenOrPlay = app.getSelected().getFirstSelectedLocalFile() != null;
        boolean canPlay = selection.selectedCount > 0 ;

        boolean inITunes = false ;
        boolean canRemoveFromLibrary = false ;
        
        // Removal is offered once any selected local track is outside the library, is missing from
        // disk, or has a persistent ID while the library source from Source.getITunesSource() is
        // present.
        for (Track t : selection.getLocal())
        {
            if (t.getFlag(TrackFlag.kOutsideLibrary) ||
                    (t.hasPersistentID() && Source.getITunesSource() != null) ||
                        t.notOnDisk())
            {
                canRemoveFromLibrary = true ;
                break ;
            }
        }
        
        // With a selection, play depends only on whether PlayerFactory can play the first track.
        // Opening in the library app needs that source and a first track that is local with a
        // supported kind, or remote with a synchronized partner.
        if (selection.selectedCount >= 1)
        {
            canPlay = false ;

            Track first = selection.tracks[0];

            inITunes = first.isLocal() && Source.getITunesSource() != null ;
            if (inITunes && !first.getKind().iTunesSupport())
                inITunes = false ;
            if (!inITunes && first.isRemote())
            {
                Track st = first.getFirstSynchronizedTrack() ;
                if (st != null && Source.getITunesSource() != null)
                    inITunes = true ;
            }

            if (PlayerFactory.canPlay(first))
                canPlay = true ;
        }

        boolean hasOneSelected = selection.hasOneSelected;
        Track firstSelected = selection.firstSelected;

        boolean canComparePL = selectedPlaylist.size() > 0 ;

        setEnabled(kShowInFinder, canOpenOrPlay);
        setEnabled(kOpenInITunes, inITunes);
        setEnabled(kRemoveFromLibrary, canRemoveFromLibrary);
        setEnabled(kFindMatchingAlbum, hasOneSelected && !firstSelected.getAlbum().equals("")) ;
        setEnabled(kFindMatchingArtist, hasOneSelected && !firstSelected.getArtist().equals("")) ;

        setEnabled(kFindMatchingAlbum, hasOneSelected && !firstSelected.getAlbum().equals("")) ;
        setEnabled(kFindMatchingArtist, hasOneSelected && !firstSelected.getArtist().equals("")) ;

        boolean aDup = false;
        String [] pathArray = null ;
        
        // Duplicate search and the folder menus need one selected track; with none, pathArray
        // stays null and populateSearchPath empties and disables both menus.
        if (hasOneSelected)
        {
            aDup = firstSelected.getSimilarCount() > 0;
            Source s = Source.getSource(firstSelected);
            if (s != null)
            {
                pathArray = s.getPathAsArray(firstSelected) ;    
            }
        }
        populateSearchPath(searchInPathMenu, pathArray, firstSelected) ;
        populateSearchPath(actionInPathMenu, pathArray, firstSelected) ;
        
        setEnabled(kFindPossibleDuplicates, aDup);

        setEnabled(kCompareTracks, true);

        setEnabled(kPutInTrash, selection.canTrashFiles);
        setEnabled(kRemoveFromTrash, selection.hasFilesInTrash);

        setEnabled(kPlay,canPlay);

        // Export is enabled when at least one selected playlist can be exported; the label is
        // plural only when more than one can.
        boolean exportSmart = selectedPlaylist.size() > 0 ;
        if (exportSmart)
        {
            int count = 0 ;
            for (Playlist p : selectedPlaylist)
                if (p.canExportPlaylist()) count++ ;

            if (count == 0) exportSmart = false ;
            if (count > 1)
                setText(kExportSmartPlaylists, "Export Smart Playlists...");
            else
                setText(kExportSmartPlaylists, "Export Smart Playlist...");
        }
        setEnabled(kExportSmartPlaylists, exportSmart);

        setEnabled(kPrev, canPrev);
        setEnabled(kPlay,canPlay);

        setEnabled(kRemoveFromSyncQueue, selection.countInSyncQueue() > 0);

        if (useIgnore)
        {
            setEnabled(kIgnore, selection.selectedCount > 0 && selection.notIgnored > 0 ) ;
            setEnabled(kUnignore, selection.selectedCount > 0 && selection.ignored > 0) ;

            setEnabled(kIgnore, showUnimplemented);
            setEnabled(kUnignore, showUnimplemented);
        }
        setEnabled(kMarkTracks, selection.canMark);
        setEnabled(kUnmarkTracks, selection.canUnmark);
        setEnabled(kUncheckSelection, selection.canUncheck);
        setEnabled(kCheckSelection, selection.canCheck);

        setEnabled(kTellAFriend, showUnimplemented);

        // Checking the library needs a local source, and is disabled while the remote source is a
        // device.
        boolean canCheck = true;

        Source r = Source.getRemote() ;
        Source l = Source.getLocal() ;

        if (l == null)
            canCheck = false ;
        if (r != null && r.isIPodSource())
            canCheck = false ;

        setEnabled(kCheckITunes, canCheck);
        if (pauseITunesUpdates != null)
        {
            // The pause item is enabled only while that library source exists, and is ticked when
            // its action queue is paused.
            if (it != null)
            {
                boolean checked = false ;
                if (it.actionQueue != null)
                    checked = it.actionQueue.isPaused();

                pauseITunesUpdates.setEnabled(true) ;
                pauseITunesUpdates.setSelection(checked) ;
            }
            else
            {
                pauseITunesUpdates.setEnabled(false) ;
                pauseITunesUpdates.setSelection(false) ;
            }
        }
    }

    /**
     * Changes an existing item's command. The untranslated menuNames entry is used as the label,
     * with no shortcut text and no change of icon.
     */
    private void setCommand(MenuItem mi, int cmd)
    {
        mi.setData(new Integer(cmd));        
        mi.setText(menuNames[cmd]);
    }

    /**
     * Applies a separate rule to each view-in-browser item, chosen by the data of its parent menu.
     * A table pop-up needs exactly one selected row in its table. The playlist pop-up needs
     * exactly one selected playlist that has tracks and is not remote. Items under other menus are
     * left as they are.
     */
    private void updateViewInBrowser(ArrayList <Playlist> selectedPlaylist)
    {
        ArrayList<MenuItem> m = getMenus(kViewInBrowser) ;

        for (int x = 0 ; x < m.size() ; x++)
        {
            MenuItem mi = m.get(x)  ;

            Object tabl = mi.getParent().getData() ;
            if (tabl instanceof TTable)
            {
                TTable tt = (TTable) tabl ;
                boolean cv = tt.getSelection().length == 1 ;
                mi.setEnabled(cv) ;
            }
            else if (tabl instanceof FilterTree)
            {
                boolean canViewInBrowser = selectedPlaylist.size() == 1;
                if (canViewInBrowser)
                {
                    Playlist p = selectedPlaylist.get(0);
                    if (p.length() == 0 || p.isRemote())
                        canViewInBrowser = false ;
                }
                mi.setEnabled(canViewInBrowser);
            }
        }
    }

    /**
     * Adds keyboard mnemonics to the whole bar once it exists.
     */
    public void initMnemonics() {
        if (mbar != null)
            initMnemonics(mbar.getItems());
    }

    /**
     * Gives each item the first non-space character of its label, with any '&' removed, whose
     * lower-case form is not yet used among its siblings. "File" and "Find" become "&File" and
     * "F&ind". Each submenu is handled by a recursive call with its own set of used characters,
     * and an item whose characters are all taken gets no mnemonic. Nothing changes when mnemonics
     * are turned off.
     */
    void initMnemonics(MenuItem[] items) {

        if (!Globals.getInstance().shouldShowMnemonics())
            return ;

        Vector<String> chars = new Vector<String>();
        for (int index = 0; index < items.length; index++) {
            String name = items[index].getText();

            name = name.replaceAll("&", "");
            for (int charIndex = 0; charIndex < name.length(); charIndex++) {
                if (name.substring(charIndex, charIndex + 1) != null && !name.substring(charIndex, charIndex + 1).equals(" ")) {
                    if (!chars.contains(name.substring(charIndex, charIndex + 1).toLowerCase())) {
                        items[index].setText(name.substring(0, charIndex) + "&"
                                + name.substring(charIndex, name.length()));
                        chars.add(name.substring(charIndex, charIndex + 1).toLowerCase());
                        break;
                    }
                }
            }
            if (items[index].getMenu() != null) {
                initMnemonics(items[index].getMenu().getItems());
            }
        }
    }

    
    public void updateAccelerators()
    {
    }

    /**
     * Called after a language change; re-runs mnemonic assignment on the current labels.
     */
    public void updateI18N() 
    {
        languageChange = true;
        
        updateAccelerators() ;
        initMnemonics() ;
    }

    private void updateAccelerator(MenuItem menuItem, String text, String type, boolean points)
    {
    }

    void removeAccelerators()
    {
    }
    
    void updateAccelerator(MenuItem menuItem, String type, boolean points) 
    {
        updateAccelerator(menuItem,type,type,points);
    }
    
    void updateOneCharAccelerators() 
    {
    }    
    
    /**
     * Relabels every kPlay item with the translated name of the action command, keeping the
     * shortcut text, and applies that command's icon when icons are on.
     */
    public void updatePlayMenu(int action)
    {
        setText(kPlay,SuperSync.i18n.getTranslation(menuNames[action]));

        if (Globals.getInstance().getShowMenuIcons())
        {
            Image img = getMenuIcon(action);
            setImage(action,img) ;
        }
    }

    /**
     * Called by SelectedTracks; updateMenus touches SWT widgets, which SWT allows only on the
     * display thread, so the refresh is queued as an SWTAsync task.
     */
    @Override
    public void selectionChanged(SelectedTracks selectedTracks)
    {
        SWTAsync.run(new SWTAsync("update menus")
        {
            @Override
            public void task()
            {
                updateMenus();
            }
        });
    }
}
