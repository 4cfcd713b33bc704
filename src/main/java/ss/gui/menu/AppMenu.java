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
    EventManager eventManager ;

    boolean languageChange ;

    Hashtable<Object,ArrayList<MenuItem>> menuTable = new Hashtable<Object, ArrayList<MenuItem>>(15);
    
    //-----------------------------------------------
    // Menu Registry

    public static final int kNoEquiv = 0 ;
    
    SuperSync sync = SuperSync.instance ;
    
    SuperSyncApp app = SuperSyncApp.instance ;
    
    Shell shell;
    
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

    Menu serverMenu = null ;
    boolean showUnimplemented = true ;
    boolean useIgnore = false ;
    boolean usePlayInITunes = true ;
    MenuItem pauseITunesUpdates;

    boolean usePlaylistMenu = true ;

    TrackFilterManager tfm = TrackFilterManager.instance ;

    Menu searchMenu;
    
    private boolean useFindMenu = true;
    
    Menu searchInPathMenu;
    Menu actionInPathMenu;

    public static AppMenu instance;
    
    Menu tablePopup[] = new Menu[4] ;

    MenuItem cloudStatus;
    
    Menu artMenu;
    
    public AppMenu (Shell shell, EventManager eventManager)
    {
        this.shell = shell ;
        this.eventManager = eventManager ;
        isMac = Platform.isMac();
        initComponents() ;
        instance = this;
        SelectedTracks.addListener(this);
    }

    public String menuName(Object data)
    {
        if (data instanceof Integer)
        {            
            switch ((Integer)data)
            {
            case 17:  return EventManager.debugActions[0] ;
            case 18:  return  EventManager.debugActions[1] ;
            case 19:  return EventManager.debugActions[2] ;
                
            case 74: return "Show in " + GUI.finderOrExplorer() ;
            case 129: return "View Media Folder in " + GUI.finderOrExplorer() ;
                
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
    
    Collection<?> menuItems(int id)
    {
        return menuTable.get(new Integer(id));
    }

    public AppMenu (Shell shell)
    {
        this(shell,EventManager.instance) ;
        instance = this;
    }

    public AppMenu ()
    {
        this(GUI.shell,EventManager.instance) ;
        instance = this;
    }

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

    public MenuItem newSeparator(Menu parent)
    {
        return new MenuItem(parent, SWT.SEPARATOR) ;
    }    
    

    public MenuItem newMItem(Menu parent, int id)
    {
        return newMItem(parent, Integer.valueOf(id), SWT.PUSH) ;
    }

    public MenuItem newCheckMenuItem(Menu parent, Object id)
    {
        return newMItem(parent, id, SWT.CHECK) ;
    }

    public MenuItem newMItem(Menu parent, Object data, int style)
    {
        MenuItem item  ;
     
        item = new MenuItem(parent, style) ;
        item.setData(data);
        setMenuItemName(item, data, null);

        item.addSelectionListener(SuperSyncApp.instance) ;

        if (Globals.getInstance().getShowMenuIcons())
        {
            Image img = getMenuIcon(data) ;
            if (img != null) item.setImage(img) ;        
        }
        
        ArrayList<MenuItem> l = getMenus(data) ;
        l.add(item) ;
        
        return item ;
    }

    private void setMenuItemName(MenuItem item, Object data, String name)
    {
        int id = -1 ;
        
        if (data instanceof Integer)
            id = (Integer)data ; 

        if (name == null)
            name = menuName(data) ;

        int equivalent = getKeyEquiv(id) ;
      
        if (equivalent != 0)
        {
            int mod = Platform.isMac() ? SWT.COMMAND : SWT.CTRL ;

            if (id == 5)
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
    
    private int getKeyEquiv (int id)
    {
        switch (id)
        {
        case 1: return ',' ;
        case 3: return 'Q' ;
        case 4: return 'A' ;
        case 5: return ' ' ;
        case 6: return 'S' ;
        case 7: return 'U' ;
        case 11: return '-' ;
        case 14: return 'R' ;
        case 15: return 'J' ;

        case 23: return SWT.ARROW_RIGHT ;
        case 24: return 'O' ;
        case 25: return 'F' ;
        case 26: return SWT.ARROW_LEFT ;

        case 32: return '?' ;
        case 33: return 'X' ;
        case 34: return 'C' ;
        case 35: return 'V' ;
        case 37: return 'B' ;

        case 38: return SWT.ARROW_UP ;
        case 39: return SWT.ARROW_DOWN ;

        case 43: return 'I' ;
        case 44: return 'L' ;
        case 46: return 'E' ;
        case 49: return 'K' ;
        case 50: return 'N' ;

        case 51: return '3' ;
        case 52: return '4' ;
        case 53: return '5' ;
        case 54: return '6' ;
        case 55: return '2' ;
        case 56: return '1' ;
        case 57: return '7' ;

        case 66: return 'D' ;
        case 81: return 'T' ;
        case 85: return Platform.isMac() ? SWT.BS : SWT.DEL ;
        case 86: return Platform.isMac() ? 0 : SWT.INSERT ;
        case 89: return ';' ;
        case 93: return 'M' ;
        case 98: return '=' ;
        case 119: return 'G' ;
        case 120: return 'P' ;
        case 130: return 'Y' ;
        case 137: return '8' ;
            
        default:
            return kNoEquiv ;
        }
    }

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
            Image img = getMenuIcon(id);
            if (img != null) item.setImage(img) ;
        }
        return item ;
    }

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
    
    public Menu createPlaylistTrackMenu(Object data)
    {
        Menu menu = newMenu(SWT.POP_UP) ;
        menu.setData(data) ;

        newMItem(menu, 43) ;
        newMItem(menu, 5) ;

        newMItem(menu, 119) ;      
        newMItem(menu, 120) ;

        newMItem(menu, 93) ;      
        newMItem(menu, 94) ;        

        newMItem(menu, 74) ;

        createWebSearchMenu(menu, true) ;

        newMItem(menu, 98) ;
        
        return menu ;         
    }
    
    public Menu createTrackMenu()
    {
        if (trackPopup == null)
        {
            trackPopup = newMenu(SWT.POP_UP) ;
            trackPopup.setData(TrackTable.instance) ;
    
            newMItem(trackPopup, 43) ;
            if (usePlayInITunes) newMItem(trackPopup, 89) ;
            newMItem(trackPopup, 5) ;
            newMItem(trackPopup, 119) ;      
            newMItem(trackPopup, 6) ;
            newMItem(trackPopup, 120) ;        
            newMItem(trackPopup, 7) ;
            if (useIgnore)
            {
                newMItem(trackPopup, 8) ;
                newMItem(trackPopup, 9) ;
            }
    
            newSeparator(trackPopup) ;
            
            newMItem(trackPopup, 95) ;
            newMItem(trackPopup, 93) ;
            newMItem(trackPopup, 94) ;
            newMItem(trackPopup, 141) ;
            newMItem(trackPopup, 142) ;
    
            addReplaceTrack(trackPopup) ;
            
            newMItem(trackPopup, 74) ;
            createWebSearchMenu(trackPopup, true) ;
            actionInPathMenu = addShowTracksIn(trackPopup);
            newMItem(trackPopup, 68) ;
            newMItem(trackPopup, 69) ;
            newMItem(trackPopup, 70) ;
            newMItem(trackPopup, 98) ;
            newMItem(trackPopup, 144) ;
            newMItem(trackPopup, 110) ;
            newMItem(trackPopup, 91) ;
            newSeparator(trackPopup) ;
                        
            newMItem(trackPopup, 85) ;
            newMItem(trackPopup, 86) ;            
        }
        return trackPopup ;
    }

    private void createWebSearchMenu(Menu parentMenu, boolean submenu)
    {
        ArrayList<MenuItem> l = getMenus(125) ;
        
        if (submenu)
        {
            MenuItem item = new MenuItem(parentMenu, SWT.CASCADE) ;
            item.setData(new Integer(125));        
            item.setText(menuName(125));
            
            Menu searchPopupMenu = newMenu(SWT.DROP_DOWN) ;
            item.setMenu(searchPopupMenu) ;
            
            parentMenu = searchPopupMenu;            
            
            l.add(item) ;
        }

        ArrayList<Search> searchList = WebSearchManager.instance.getList();
        
        for (int x = 0 ; x < searchList.size() ; x++)
        {
            Search s = searchList.get(x) ;
            MenuItem item = newSyntheticMItem(parentMenu, s);
            l.add(item) ;
        }
    }
    
    public Menu getPlaylistPopup()
    {
        if (playlistPopup == null)
        {
            playlistPopup = newMenu(SWT.POP_UP) ;
            playlistPopup.setData(FilterTree.instance) ;

            newMItem(playlistPopup, 5) ;
            newMItem(playlistPopup, 6) ;
            newMItem(playlistPopup, 7) ;

            newMItem(playlistPopup, 140) ;      
            newMItem(playlistPopup, 139) ;
            newMItem(playlistPopup, 108) ;            
            newMItem(playlistPopup, 117) ;           
            newMItem(playlistPopup, 123) ;
            newMItem(playlistPopup, 144) ;
            newMItem(playlistPopup, 136) ;
            if (useIgnore)
            {
                newMItem(playlistPopup, 8) ;
                newMItem(playlistPopup, 9) ;
            }
            newMItem(playlistPopup, 118) ;
        }
        return playlistPopup ;
    }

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

        cur = ds != null ? ds.getSite() : null;
            
        BonjourListener daapServices = sync.getDAAPServiceListener() ;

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

                if (site.isLocal() && sync.isOursuperSyncServer(site))
                    continue;
                MenuItem mi = newSyntheticMItem(serverMenu, site, menuName);

                if (!site.canConnect())
                    mi.setEnabled(false);
                mi.setSelection(cur != null && site.equals(cur));
            }
        }
    }

    public Menu getTablePopup(TTable t)
    {

        Menu m = newMenu(SWT.POP_UP) ;
        m.setData(t);

        newMItem(m, 5) ;
        newMItem(m, 119) ;      
        newMItem(m, 6) ;
        newMItem(m, 120) ;        
        if (useIgnore)
        {
            newMItem(m, 8) ;
            newMItem(m, 9) ;
        }
        newMItem(m, 93) ;
        newMItem(m, 94) ;
        MenuItem mi = newMItem(m, 118) ;
        mi.setText("View " + t.getKind() + " in Browser") ;
        tablePopup[t.tableKind.ordinal()] = m; 
        
        return m ;
    }

    public Menu getStatusPopup()
    {
        if (statusPopup != null) return statusPopup ;

        statusPopup = newMenu(SWT.POP_UP) ;

        createStatusMenu(statusPopup);

        return statusPopup ;
    }

    Menu addShowTracksIn(Menu parent)
    {
        if (kEnableSearchPath)
        {
            MenuItem mi = newMItem(parent, Integer.valueOf(127), SWT.CASCADE);
            Menu menu = newMenu(SWT.DROP_DOWN) ;
            mi.setMenu(menu) ;
            return menu ;
        }
        return null;
    }
    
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
                MenuItem i = newMItem(m, 127);
                i.setText(s[x]);
            }
        }
        m.setEnabled(set);
    }
    
    public void addReplaceTrack(Menu parent)
    {
        if (kAllowReplaceTracks)
        {
            MenuItem mi = newMItem(parent, Integer.valueOf(75), SWT.CASCADE) ;
            Menu menu = newMenu(SWT.DROP_DOWN) ;
    
            newMItem(menu, 76) ;    
            newMItem(menu, 77) ;
    
            mi.setMenu(menu) ;
        }

        if (kAllowOrganizeTracks)
        {
            newMItem(parent, 148) ;
        }
    }
    
    public void setEnabled(Menu m, boolean enabled)
    {
        MenuItem [] l = m.getItems() ;
        for (MenuItem item : l)
            item.setEnabled(enabled) ;
    }

    public boolean isRemoteMenu(Menu m)
    {
        return remoteMenu.equals(m);
    }
    
    public Menu createRemoteMenu(String name)
    {
        Menu menu = newMenu(name) ;

        newMItem(menu, 107) ;
        newMItem(menu, 122) ;
        newMItem(menu, 150);
        newMItem(menu, 13) ;
        newSeparator(menu) ;

        newMItem(menu, 14) ;
        newMItem(menu, 109).setEnabled(false) ;
        newMItem(menu, 49) ;

        serverListItem = new MenuItem(menu, SWT.CASCADE) ;
        int id = 16 ;
        Integer ID = new Integer(id) ;
        serverListItem.setData(ID);
        serverListItem.setText(menuName(id)) ;

        newCheckMenuItem(menu, 11) ;
        if (SuperSyncConstants.kAllowCloud)
            newCheckMenuItem(menu, 113) ;
        
        newCheckMenuItem(menu, 24) ;
        newCheckMenuItem(menu, 130) ;
        
        newSeparator(menu) ;
        newMItem(menu, 15) ;
        
        return menu;
    }

    protected Menu newMenu(String name)
    {
        name = SuperSync.i18n.getTranslation(name);
        MenuItem am = new MenuItem(mbar, SWT.CASCADE) ;
        am.setText(name);

        Menu m = newMenu(SWT.DROP_DOWN) ;
        am.setMenu(m) ;
        
        return m ;
    }

    public void createStatusMenu()
    {
        statusMenu = newMenu("Status");
        
        createStatusMenu(statusMenu);
        newSeparator(statusMenu) ;
        newCheckMenuItem(statusMenu, 61) ;
    }

    public void createControlsMenu()
    {
        controlMenu = newMenu("Controls");
        
        if (!useFindMenu)
        {
            newMItem(controlMenu, 25) ;
            newMItem(controlMenu, 50) ;
            newSeparator(controlMenu) ;
        }
        
        newCheckMenuItem(controlMenu, 146) ;
        newCheckMenuItem(controlMenu, 147) ;
        newSeparator(controlMenu) ;

        newCheckMenuItem(controlMenu, 101) ;
        newCheckMenuItem(controlMenu, 128) ;
        newCheckMenuItem(controlMenu, 100) ;
        newMItem(controlMenu, 26) ;
        playPause = newMItem(controlMenu, 5) ; 
        newMItem(controlMenu, 23) ;
        newMItem(controlMenu, 38) ;
        newMItem(controlMenu, 39) ;
    }

    public void createSearchMenu()
    {
        searchMenu = newMenu("Search");
        
        newMItem(searchMenu, 50);
        newMItem(searchMenu, 25);
        newSeparator(searchMenu);
        
        searchInPathMenu = addShowTracksIn(searchMenu);
        newMItem(searchMenu, 68);
        newMItem(searchMenu, 69);
        newMItem(searchMenu, 70);

        newSeparator(searchMenu);

        createWebSearchMenu(searchMenu, false);
    }

    public void createStatusMenu(Menu smenu)
    {
        newCheckMenuItem(smenu, 56) ;
        newCheckMenuItem(smenu, 55) ;

        newCheckMenuItem(smenu, 51) ;
        newCheckMenuItem(smenu, 52) ;
        newCheckMenuItem(smenu, 53) ;
        newCheckMenuItem(smenu, 54) ;
        newCheckMenuItem(smenu, 57) ;
    }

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
        update1Queue(sync.getDownloadQueue(), 64, 65, 63) ;
        update1Queue(sync.getUploadQueue(), 79, 80, 78) ;
    }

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
        newMItem(localMenu, 44) ;
        newMItem(localMenu, 106);
        newSeparator(localMenu);

        newMItem(localMenu, 46) ;
        newMItem(localMenu, 149) ;
        newMItem(localMenu, 84) ;
    }

    protected void initComponents()
    {
        mbar = newMenu(SWT.BAR) ;

        fileMenu = newMenu("MENU_FILE") ;
        newMItem(fileMenu, 37) ;
        cloudStatus = newMItem(fileMenu, 134);
        
        newMItem(fileMenu, 66) ;
        newMItem(fileMenu, 81) ;

        newMItem(fileMenu, 98) ;
        if (!isMac)
        {
            newSeparator(fileMenu);
            newMItem(fileMenu, 3) ;
        }

        editMenu = newMenu("MENU_EDIT") ;
        
        newMItem(editMenu, 33) ;
        newMItem(editMenu, 34) ;
        newMItem(editMenu, 35) ;
        newSeparator(editMenu);
        newMItem(editMenu, 4) ;
        if (!Platform.isMac()) {
            newSeparator(editMenu);
            newMItem(editMenu, 1) ;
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

        if (isBeta)
        {
            createDebugMenu() ;
        }
        
        shell.setMenuBar(mbar) ;
    }

    public void createDebugMenu()
    {
        if (DebugMenu.instance == null)
            new DebugMenu(this);
    }
    
    private void createArtMenu()
    {
        artMenu = newMenu("Artwork") ;
        newMItem(artMenu, 116);
        newSeparator(artMenu);

        newMItem(artMenu, 110) ;
        newMItem(artMenu, 115) ;
        newMItem(artMenu, 112) ;
    }

    private void createToolsMenu()
    {
        toolsMenu = newMenu("Tools") ;

        newMItem(toolsMenu,32) ;
        newMItem(toolsMenu,30) ;
        newMItem(toolsMenu,124) ;
        newMItem(toolsMenu, 28) ;

        newSeparator(toolsMenu);

        if (!Platform.isAppStore())
        {
            regMenu = newMItem(toolsMenu, 31);
            licenseInfo = newMItem(toolsMenu, 97) ;
            updateDemoMenus();
        }
        newMItem(toolsMenu, 88);
        
        newMItem(toolsMenu, 12);
        if (!Platform.isAppStore())
            newMItem(toolsMenu, 67);
        newMItem(toolsMenu, 99);

        newSeparator(toolsMenu) ;

        newMItem(toolsMenu,126) ;

        newMItem(toolsMenu,29);
        newMItem(toolsMenu,60) ;
        newCheckMenuItem(toolsMenu, 72) ;

        newSeparator(toolsMenu);
        newMItem(toolsMenu,48) ;
        if (!Platform.isMac())
            newMItem(toolsMenu, 27) ;
    }
    
    private void createActionMenu()
    {
        actionMenu = newMenu("Action") ;
        newMItem(actionMenu,43) ;
        if (usePlayInITunes) newMItem(actionMenu,89) ;
        newMItem(actionMenu,5) ;

        newMItem(actionMenu,119) ;      
        newMItem(actionMenu,6) ;
        newMItem(actionMenu,120) ;      

        newMItem(actionMenu,139) ;      
        newMItem(actionMenu,140) ;
        newMItem(actionMenu,117);
        newMItem(actionMenu,7);
        newSeparator(actionMenu);

        newMItem(actionMenu,95) ;
        if (useIgnore)
        {
            newMItem(actionMenu,8) ;        
            newMItem(actionMenu,9) ;
        }
        newMItem(actionMenu,93) ;
        newMItem(actionMenu,94) ;
        newMItem(actionMenu,141) ;
        newMItem(actionMenu,142) ;
        if (kAllowReplaceTracks) addReplaceTrack(actionMenu) ;

        newMItem(actionMenu,74) ;

        newMItem(actionMenu,98) ;        

        if (!useFindMenu)
        {
            newSeparator(actionMenu);
            newMItem(actionMenu,68) ;
            newMItem(actionMenu,69) ;
            newMItem(actionMenu,70) ;
        }

        newSeparator(actionMenu);
        newMItem(actionMenu,144) ;
        newMItem(actionMenu,91) ;

        newSeparator(actionMenu);

        newMItem(actionMenu,85) ;
        newMItem(actionMenu,86) ;

        newSeparator(actionMenu);
        newMItem(actionMenu,145) ;
        newMItem(actionMenu,87) ;

    }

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

    private void setText(int id, String name)
    {
        ArrayList<MenuItem> m = getMenus(id) ;
        for (int x = 0 ; x < m.size() ; x++)
        {
            MenuItem mi = m.get(x);
            setMenuItemName(mi, id, name);   
        }
    }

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

    public void updateRemoteMenu(Source src)
    {
        boolean open = src != null ;
        
        boolean taskInProgress = ProgressDialog.currentProgress != null ;
        setEnabled(remoteMenu, !taskInProgress);
        if (taskInProgress) return ;

        boolean ns = src != null && src instanceof NetSource;

        setEnabled(150, open) ;
        setEnabled(122, ns) ;
        setEnabled(107, open) ;

        setEnabled(14, !open) ;
        setEnabled(49, true) ;
        setEnabled(24, true) ;
        setEnabled(13, open && src.canRescan()); 
        
        String n = menuName(13);
        if (open && src.isLocalDirectorySource())
            n = "Analyze and Repair Library";
        
        setText(13,n) ;
       
        setEnabled(16, true);

        if (open && src.isNetSource())
        {
            NetSource ds = (NetSource)src;
            ds.getSite() ;
        }

        setEnabled(109, false);
        
        boolean iPodChecked = open && (src.isIPodSource() || src.isIPhoneSource());

        setChecked(11, iPodChecked);
        setChecked(130, open && src.isLocalDirectorySource() && !src.isNetSource() && !src.isXMLSource() && !iPodChecked);
        
        if (SuperSyncConstants.kAllowCloud)
            setChecked(113, open && src.isCloud());

        boolean iXMLChecked = open && src.isXMLSource();
        setChecked(24, iXMLChecked);
    }
    
    public void updateMenus()
    {
        if (Globals.quitting) return ;

        SyncToolBar toolbar = SyncToolBar.instance ;

        ITunesSource it = Source.getITunesSource();
        
        updateRemoteMenu(Source.getRemote());

        boolean taskInProgress = ProgressDialog.currentProgress != null ;

        setEnabled(44, !taskInProgress) ;

        boolean hasLocal = Source.getLocal() != null ;
        boolean hasRemote = Source.getRemote() != null ;

        setEnabled(46, hasLocal) ;
        setEnabled(149, hasLocal) ;

        boolean hasTrash = sync.trackManager.getTrashCount() > 0 ;
        setEnabled(87, hasTrash) ;
        setEnabled(145, hasTrash) ;

        setEnabled(15, hasRemote);
        setEnabled(106, hasLocal);
        
        setChecked(101, sync.getGlobals().showArtwork) ;
        setChecked(128, sync.getGlobals().showFilters);
        setChecked(100, sync.getGlobals().showPlaylists) ;
        setChecked(147, app.getViewPlaylists()) ;
        setChecked(146, app.getViewTracks()) ;

        boolean playing = sync.isPlaying();
        boolean canPrev = playing ;

        toolbar.setEventEnabled(23, playing) ;        
        toolbar.setEventEnabled(26, canPrev);

        setEnabled(23, playing) ;        
        setEnabled(26, canPrev);

        SyncToolBar.StatusTypes curStatus = SyncToolBar.instance.currentStatus ;
        for (SyncToolBar.StatusTypes status : SyncToolBar.StatusTypes.values())
        {
            setChecked(SyncToolBar.instance.getStatusCommand(status), curStatus == status);
        }                    
        setChecked(61, SyncToolBar.instance.statusLocked()) ;

        SelectedTracks selection = app.getSelected();

        setEnabled(125, selection.hasOneSelected);
        setCommand(cloudStatus,134);
        cloudStatus.setEnabled(true);
        
        int c = PlaylistSyncManager.instance.canDelete(selection.playlists) ;

        switch(c)
        {
        case 0:
            setText(136, "Delete Playlist");
            break;
        case 1:
            setText(136, "Delete 1 Playlist");
            break;
        default:
            setText(136, "Delete " + c + " Playlists");
            break;
        }
        setEnabled(136, c > 0);

        ArrayList<Playlist> selectedPlaylist = selection.playlists;

        setEnabled(6, selection.canSyncTracks);
        setEnabled(119, selection.canGetTracks);
        setEnabled(120, selection.canPutTracks);

        setText(6,selection.syncTracksAction) ;
        setText(119,selection.getTracksAction) ;
        setText(120,selection.putTracksAction) ;
        
        if (selection.canGetPlaylists && selection.canPutPlaylists)
            setText(92, selection.syncPlaylistsAction) ;
        else
            setText(92, "Sync Playlists") ;

        setText(140, selection.getPlaylistsAction) ;
        setText(139, selection.putPlaylistsAction) ;

        setEnabled(92, selection.canGetPlaylists && selection.canPutPlaylists) ;
        setEnabled(140, selection.canGetPlaylists) ;
        setEnabled(139, selection.canPutPlaylists) ;
        
        boolean canToggleFilter = false;

        Collection<TrackFilter> selectedFilters = FilterTree.instance.getSelectedFilters();

        if (selection.playlists.size() == 0 && selectedFilters.size() == 1)
        {
            for (TrackFilter tf : selectedFilters)
            {
                canToggleFilter = true;
                setText(123, tf.isCheckFiltered() ? "Don't Filter" : "Filter These") ;
            }
        }
        
        setEnabled(123, canToggleFilter);
        
        updateViewInBrowser(selection.playlists);

        boolean canUnsync =
            selection.hasSelection &&
            hasLocal &&
            hasRemote ;

        setEnabled(7, canUnsync) ;

        boolean canShowArt = selection.hasOneSelected && selection.firstSelected.hasArtwork();

        boolean canFindArt =
            selection.hasOneSelected && ! selection.firstSelected.hasVideo() &&
            selection.firstSelected.getArtist().length() > 0 &&
            selection.firstSelected.getAlbum().length() > 0 ;

        boolean canCompareArt = false ;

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

        setEnabled(110, canShowArt) ;
        setEnabled(115, canFindArt) ;
        setEnabled(112, canCompareArt) ;

        boolean updateLocalMeta =
            selection.flagCount(0, TrackFlag.kMetaDataMismatch)
            > 0 ;
        boolean updateRemoteMeta =
            selection.flagCount(1, TrackFlag.kMetaDataMismatch)
            > 0 ;

        if (selection.allSelected)
        {
            if (selection.flagCount(TrackFlag.kMetaDataMismatch) > 1)
            {
                updateLocalMeta = false ;
                updateRemoteMeta = false ;
            }
        }

        setEnabled(144, selection.repairableDuplicates > 0) ;

        setEnabled(95,
                !BatchMetaDataUpdateDialog.isOpen() &&
                ( updateRemoteMeta || updateLocalMeta ));

        setEnabled(43, selection.hasSelection);

        boolean canOpenOrPlay = app.getSelected().getFirstSelectedLocalFile() != null;
        boolean canPlay = selection.selectedCount > 0 ;

        boolean inITunes = false ;
        boolean canRemoveFromLibrary = false ;
        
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

        setEnabled(74, canOpenOrPlay);
        setEnabled(89, inITunes);
        setEnabled(91, canRemoveFromLibrary);
        setEnabled(69, hasOneSelected && !firstSelected.getAlbum().equals("")) ;
        setEnabled(68, hasOneSelected && !firstSelected.getArtist().equals("")) ;

        setEnabled(69, hasOneSelected && !firstSelected.getAlbum().equals("")) ;
        setEnabled(68, hasOneSelected && !firstSelected.getArtist().equals("")) ;

        boolean aDup = false;
        String [] pathArray = null ;
        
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
        
        setEnabled(70, aDup);

        setEnabled(98, true);

        setEnabled(85, selection.canTrashFiles);
        setEnabled(86, selection.hasFilesInTrash);

        setEnabled(5,canPlay);

        boolean exportSmart = selectedPlaylist.size() > 0 ;
        if (exportSmart)
        {
            int count = 0 ;
            for (Playlist p : selectedPlaylist)
                if (p.canExportPlaylist()) count++ ;

            if (count == 0) exportSmart = false ;
            if (count > 1)
                setText(117, "Export Smart Playlists...");
            else
                setText(117, "Export Smart Playlist...");
        }
        setEnabled(117, exportSmart);

        setEnabled(26, canPrev);
        setEnabled(5,canPlay);

        setEnabled(7, selection.countInSyncQueue() > 0);

        if (useIgnore)
        {
            setEnabled(8, selection.selectedCount > 0 && selection.notIgnored > 0 ) ;
            setEnabled(9, selection.selectedCount > 0 && selection.ignored > 0) ;

            setEnabled(8, showUnimplemented);
            setEnabled(9, showUnimplemented);
        }
        setEnabled(93, selection.canMark);
        setEnabled(94, selection.canUnmark);
        setEnabled(141, selection.canUncheck);
        setEnabled(142, selection.canCheck);

        setEnabled(29, showUnimplemented);

        boolean canCheck = true;

        Source r = Source.getRemote() ;
        Source l = Source.getLocal() ;

        if (l == null)
            canCheck = false ;
        if (r != null && r.isIPodSource())
            canCheck = false ;

        setEnabled(84, canCheck);
        if (pauseITunesUpdates != null)
        {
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

    private void setCommand(MenuItem mi, int cmd)
    {
        mi.setData(new Integer(cmd));        
        mi.setText(menuNames[cmd]);
    }

    private void updateViewInBrowser(ArrayList <Playlist> selectedPlaylist)
    {
        ArrayList<MenuItem> m = getMenus(118) ;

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

    public void initMnemonics() {
        if (mbar != null)
            initMnemonics(mbar.getItems());
    }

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
    
    public void updatePlayMenu(int action)
    {
        setText(5,SuperSync.i18n.getTranslation(menuNames[action]));

        if (Globals.getInstance().getShowMenuIcons())
        {
            Image img = getMenuIcon(action);
            setImage(action,img) ;
        }
    }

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
