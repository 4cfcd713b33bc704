/*
 * Builds a row of eight fixed-size status cells at the bottom of the main shell, each a
 * custom-painted composite showing a short text plus an optional icon or pie chart. A periodic
 * tick (runTask) or a font change calls updateFooter, which hands the updater task to SWTAsync;
 * that task calls updateItem for every cell. updateItem reads library counts, copy queues, iTunes
 * and server state, fills the shared localStats and remoteStats arrays, and stores the text
 * through setText, which repaints only when the text changes. Each cell's onPaint then draws the
 * shared tiled background, its graphic and its text. Hovering a cell asks getFakeToolTipText for a
 * longer description shown in the application's fake tooltip.
 */
package ss.gui;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import ss.gui.canvas.TiledImage;
import ss.gui.controls.GUI;
import ss.gui.controls.IFontChangeable;
import ss.gui.controls.IPeriodicEventListener;
import ss.itunes.ITunesActionQueue;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.queues.CopyQueue;
import ss.server.SuperSyncServer;
import ss.sources.ITunesSource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.util.log.Log;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

/**
 * Footer bar showing status information.
 */

public
class StatusFooter implements IPeriodicEventListener,IFontChangeable,SuperSyncConstants {
	/**
	 * Neutral shade passed to every PaintShop.drawPie call; assigned in the constructor as RGB
	 * 188,188,188.
	 */
	private Color light_gray = null
	;
	
	/**
	 * Each id is at once the index into items and WIDTHS and the value switched on by paint,
	 * update and tooltip code; FOOTER_ITEMS is the number of cells the constructor creates.
	 */
	static final int APP_INFO = 0;
	static final int LOCAL_INFO = 1;
	static final int REMOTE_INFO = 2;
	static final int DOWNLOAD_INFO = 3;
	static final int UPLOAD_INFO = 4;
	static final int ITUNES_INFO = 5;
	static final int NEW_INFO = 6;
	static final int SERVER_INFO = 7;
	static final int FOOTER_ITEMS = 8;
	
	static final int kSyncQueueWidth = 128;
	static final int kLibraryWidth = 138;
	static final int kiTunesWidth = 90;
	/**
	 * Pixel width per cell, indexed by id; it feeds both the GridData width hint and computeSize.
	 * An entry of -1 would take the fill-horizontally branch in the FooterItem constructor.
	 */
	static final int [] WIDTHS = {
		kiTunesWidth, // APP
		kLibraryWidth, // LIBRARY
		kLibraryWidth, // REMOTE
		kSyncQueueWidth,   // GET
		kSyncQueueWidth,	 // PUT
		kiTunesWidth, // ITUNES
		kiTunesWidth,  // NEW
		380, // SERVER
	};
	
	final int borderFlag = Platform.isMac() ? 0 : 4;
	
	/**
	 * Turned one-to-one into the colors array in the constructor, so colors needs at least as many
	 * slots as there are entries here.
	 */
	final RGB [] rgb = new RGB[] {
			new RGB (200, 0, 200),
			new RGB (130, 180, 230),
			new RGB (240, 10, 10),
			new RGB (0, 255, 30),
			new RGB (0, 55, 220)
	};
	
	Log logger = Log.getLog("GUI-Footer");
	
	/**
	 * When true the right-hand divider is drawn at r.width rather than r.width - 1.
	 */
	final boolean debugColors = false;

	final Color [] colors;
	final Color sync_pie_colors[] ;
	final Color localPieColors [];
	final Color remotePieColors [];
	
	/**
	 * System blue and green, used by the queue pies drawn for the Get and Put cells.
	 */
	Color downloadPieColors [] ;

	String debugText = "Debugging...";

	Image hasNewImage = PaintShop.getImage("sunburst.png"); 
	Image hasNoneImage = PaintShop.getImage("showall_disabled.png");

	Image localIcon = PaintShop.getImage("graynote.gif");
	Image remoteIcon = PaintShop.getImage("bluenote.gif");
	
	Image iTunesIcon = PaintShop.getImage("icons16/itunes.png");
	
	int localCount = 0;
	int remoteCount = 0;
	int syncCount = 0;

	double  [] libraryStats ;

	/**
	 * Two-slice pie fractions: [0] is the synchronized share and [1] the rest. updateItem writes
	 * them and onPaint reads them. A zero in [1] suppresses the pie.
	 */
	double [] remoteStats = new double[2];
	double [] localStats = new double[2];
		
	/**
	 * One footer cell. Its id fixes its width, graphic and text source. The text is stored by
	 * setText and drawn on every paint.
	 */
	public
	class FooterItem extends Composite implements Listener { 
		int id;
		GridData gridData;
		//
		// Animation processing support for preloaded images
		//
		int imgID = 0;
		/**
		 * increment advances imgID by one, wrapping modulo images.length, and only when images has
		 * been set.
		 */
		Image [] images = null;
		String text = "";
		
		/**
		 * Holds this cell so the anonymous mouse listener can pass the cell, not the adapter, to
		 * the tooltip.
		 */
		Composite c;
		
		public
		FooterItem(Composite parent,int id) {
			super(parent,SWT.NONE );
			this.id = id;
			c = this;
			setupToolTip();
			
			this.addListener(SWT.FocusOut, this);
			this.addListener(SWT.Resize, this);

			// Setup the GridData for the item
			int w = WIDTHS[id]; // width = -1 means 'grab excess horiz. space'
			if(w == -1)
			{
				gridData = new GridData(GridData.FILL_HORIZONTAL);
				gridData.widthHint = -1;
				gridData.grabExcessHorizontalSpace = true;
			}
			else
			{
				gridData =  new GridData();
				gridData.widthHint = w;
			}
	        // Every cell gets the same fixed height, 20 pixels from determineFooterHeight.
	        gridData.heightHint = determineFooterHeight();
	        
			addPaintListener(new PaintListener(){
				@Override
				public void paintControl(PaintEvent e) 
				{
					// Any exception thrown while painting is printed and swallowed, so it never
					// propagates out of the SWT paint dispatch.
					try {  
						onPaint(e.gc);
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}
		
		public
		void setupToolTip() {
			this.addMouseTrackListener(new MouseTrackAdapter() {

				@Override
				public void mouseExit(MouseEvent e) {
					SuperSyncApp.instance.getFakeToolTip().hide();
				}
				
				@Override
				public void mouseHover(MouseEvent e) { 	
					// Tooltip text is built only while the app is not quitting and the shell
					// accepts input; mouseExit always hides it.
					if(!Globals.quitting && GUI.shell.isEnabled()) {
						String x = getFakeToolTipText(id);
						SuperSyncApp.instance.getFakeToolTip().updateFakeTooltipOver(x,c);
					}
				}
			});
		}
		
		
		public void handleEvent(Event e) {
			switch(e.type) {
				case SWT.FocusOut:break;
				case SWT.Resize:break;
			}
		}
		
		/**
		 * Draws a 16x16 pie at (2,2) with the three sync_pie_colors; null values draw nothing.
		 */
		void  drawSynchronizedPieChart(GC gc, double []values) {
			if(values!=null) {
				final Rectangle area = new Rectangle(2,2,16,16);
				PaintShop.drawPie(	// external method call
									gc, 
									area, 
									values,
									sync_pie_colors, 
									light_gray);
			}
		}
		
		/**
		 * Draws the queue pie, then an outline. drawOval with width 15 covers 16 pixels, so the
		 * ring matches the 16x16 pie area. Null stats draw nothing.
		 */
		void drawDownloadPieChart(GC gc, double [] values) {
			if(values!=null) {
				final Rectangle area = new Rectangle(2,2,16,16);
				PaintShop.drawPie(	// external method call
									gc, 
									area, 
									values,
									downloadPieColors, 
									light_gray);
				gc.drawOval(2, 2, 15, 15);
			}
		}

		void drawSyncPieChart(GC gc, int count, int sync) {

			// Completed fraction of the whole: sync 30 of count 120 gives slices 0.25 and 0.75.
			double d = sync / (double)count; // percent is how much is done
			double []values = new double[] {d,1.0-d};

			if(values!=null) {
				final Rectangle area = new Rectangle(2,2,16,16);
				PaintShop.drawPie(	// external method call
									gc, 
									area, 
									values,
									downloadPieColors, 
									light_gray);
				gc.drawOval(2, 2, 15, 15);
			}
		}
		
		/**
		 * Ignores the hints and the parent area and returns a fixed size, so GridLayout always
		 * sees a constant cell: the Get cell is 128x20.
		 */
		public Point computeSize(int w, int h) {
			Rectangle clientArea = this.getParent().getClientArea();
			
			Point p = new Point(WIDTHS[id],determineFooterHeight());
			return p;
		}
		
		public Point computeSize(int w, int h, boolean changed) {
			Point p = computeSize(w,h);
			return p;
		}
		
		/**
		 * Synchronized on the cell. It repaints and returns true only when the text actually
		 * differs, so repeated identical updates cost no redraw.
		 */
		synchronized boolean setText(String s) {
			if(!text.equals(s)) {
				text = s;
				this.redraw();
				return true;
			}
			return false;
		}	
		
		
		void onPaint(GC gc) {
			Rectangle clientArea = super.getClientArea();
			Rectangle r = this.getClientArea();
			
			// A zero-sized cell, an app that is quitting, or a missing GC skips the whole paint.
			if(r.width == 0 || r.height == 0)
				return;
						
			if(Globals.quitting)
				return;
			
			if(gc == null)
				return;
			
	        int x,y,w,h;
	        	        
	        x=2; y=1;
	        // Usable text width after a 2-pixel margin on each side; only the centering branch
	        // below reads it.
	        w=Math.max(0,r.width-(2 * x));

	        int align = SWT.LEFT;
	        
	        h=gc.getFontMetrics().getHeight();
	        // Centers the text vertically. With r.y 0, a 20-pixel cell and a 14-pixel font this
	        // gives y = 3. The max with 1 keeps at least one pixel of top margin.
	        y=Math.max(y,r.y+(r.height-h)/2);
	        
	        x=r.x+x;
	        gc.setForeground(getBackground());
	        // The tile covers the cell before anything else is drawn. It was rendered 400 pixels
	        // wide, wider than the widest cell (380).
	        gc.drawImage(backgroundImage.getImage(), 0, 0);
	        
	        int DRAW_FLAGS = SWT.DRAW_TRANSPARENT;
	        
	        gc.setForeground(getForeground());

	        // Each case draws a 16-pixel graphic and moves x right by 20 so the text starts after
	        // it. APP_INFO and SERVER_INFO match no case, so their text starts at the left margin.
	        draw_pie:{ 
	        	switch(id) {
	        	case LOCAL_INFO:
	        		gc.drawImage(localIcon,x,y);
	        		x += 20;
	        		// The pie sits at syncPieRect near the cell's right edge. It is skipped when
	        		// the unsynchronized slice is zero, which covers both a fully synchronized
	        		// library and the zeroed stats updateItem sets when no comparison exists.
	        		if(localStats[1]!=0)
	        			PaintShop.drawPie(	// external method call
	        							gc, 
	        							syncPieRect, 
	        							localStats,
	        							localPieColors, 
	        							light_gray);      

	            	break draw_pie;
	        	case REMOTE_INFO:
	        		gc.drawImage(remoteIcon,x,y);
	        		x += 20;
	        		// updateItem sets remoteStats to 1.0 and 0 when there is nothing to compare,
	        		// which hides this pie.
	        		if(remoteStats[1]!=0)
	        			PaintShop.drawPie(	// external method call
	        							gc, 
	        							syncPieRect, 
	        							remoteStats,
	        							remotePieColors, 
	        							light_gray);      

	            	break draw_pie;
	        	case DOWNLOAD_INFO: 
	        		// The queue's progress stats may be null, in which case drawDownloadPieChart
	        		// draws nothing but the text still shifts by 20.
	        		drawDownloadPieChart(gc,sync.downloadQueue.progressStats);
	        		x += 20;
	        		break draw_pie;
	        	case UPLOAD_INFO:
	        		drawDownloadPieChart(gc,sync.uploadQueue.progressStats);
	        		x += 20;
	                break draw_pie;
	        	case ITUNES_INFO:
	        		animateOne(gc, id,x,Platform.isMac() ? y-1 : y);  // shift up one pixel on Mac
	        		x += 20;
	            	break draw_pie;
	            case NEW_INFO:   
	            {
	            	int newFiles = SuperSyncApp.instance.newFilesToDisplay();
	        		// The sunburst shows when there are new files or the filter table has changed;
	        		// otherwise the disabled icon shows.
	        		if(newFiles<=0 && !sync.filterTableChanged) {
	        			gc.drawImage(hasNoneImage,x,y-1); // shifted up one pixel
	        		}
	        		else {
	        			gc.drawImage(hasNewImage,x,y-1); // shifted up one pixel
	        		}
	        		x += 20;
	        	}
	        		break draw_pie;
	        	}
	        	
	        }


	        	
	        gc.setFont(FontShop.headerFont());
	        // align is SWT.LEFT here, so neither adjustment runs. Centering would, for w 124 and
	        // text 60 wide, add 32 to x.
	        if (align == SWT.CENTER) {
		        int ww = gc.textExtent(text,DRAW_FLAGS).x;
		        x = x + Math.max(0,(w-ww)/2);
	        }
	        if (align == SWT.RIGHT) {
		        int ww = gc.textExtent(text,DRAW_FLAGS).x;
		        x = Math.max(x,r.x + r.width - 2 - ww);
	        }
	        
	    	
	        gc.setForeground(getForeground());
		
			gc.setBackground(getParent().getBackground());
	        // Transparent drawing lets the tiled background show through behind the glyphs.
	        gc.drawText(text,x,y,DRAW_FLAGS);

	        // Color scheme 0 draws the cell divider in dark blue; any other scheme uses dark gray.
	        switch(sync.getGlobals().getColorScheme()){
	        case 0:
	            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
	        	break;
	        case 1:
	            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	        	break;
	        default:
	            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));    	
	        }

	        // Draws a vertical divider on the right edge of every cell but the last, the server
	        // cell. Using r.width - 1 keeps it inside the client area.
	        if(id!=SERVER_INFO)
	        	gc.drawLine(r.x + (r.width-(debugColors?0:1)), r.y, r.x + (r.width-(debugColors?0:1)), r.y + r.height);
	        
	        //restore the original foreground color
	        gc.setForeground(getForeground());
		}
		
		/**
		 * Only ITUNES_INFO has a graphic here; other ids draw nothing.
		 */
		private
		void animateOne(GC gc, int id, int x, int y) {
			switch(id) {
			case ITUNES_INFO: // iTunes image
				gc.drawImage(iTunesIcon, x,y);
				break;
			
			}
		}
		
		public void initProgress() {
		}
		
		public void increment() {
			if(images!=null)
				setImage((imgID+1) % images.length);
		}
		
		public void setImage(int i) {
			if(imgID != i) {

				imgID = i;
			}
		}
	}
	
	/**
	 * SERVER_INFO + 1 equals FOOTER_ITEMS, so each id has exactly one slot.
	 */
	FooterItem [] items = new FooterItem[SERVER_INFO+1];

	/**
	 * Requires a non-null sync and throws NullPointerException otherwise. The background tile is
	 * built before the cells so every cell and the footer can share it.
	 */
	public 
	StatusFooter(SuperSync sync,org.eclipse.swt.layout.GridData footerGridData){
		super();		
		this.sync = sync;
		
		if(sync==null)
			throw new NullPointerException("this.sync==null");

		backgroundImage = new TiledImage(sync.getGlobals().getHeaderTile());
		// Renders the tile into a 400 x 20 image that is shared by the footer and all cells.
		backgroundImage.createBackgroundImage(new Rectangle(0,0,400,determineFooterHeight()));


		
	    footer = new Composite(GUI.shell,SWT.NONE);

	    footer.setLayoutData(footerGridData);
	    
	    org.eclipse.swt.layout.GridLayout layout_status = new org.eclipse.swt.layout.GridLayout ();
	    // Eight columns match FOOTER_ITEMS, so all cells sit in one row.
	    layout_status.numColumns = 8;
	    layout_status.makeColumnsEqualWidth = false;
	    layout_status.horizontalSpacing = 1;
	    layout_status.verticalSpacing = 0;
	    layout_status.marginHeight = 0;
	    // On Mac the row gets a 3-pixel side margin; elsewhere none.
	    layout_status.marginWidth = Platform.isMac() ? 3 : 0;
	    footer.setLayout (layout_status);
		
	    light_gray = PaintShop.newColor(188,188,188); 

		colors = new Color[5];
		
	    libraryStats = new double[3];
	    
		for(int x=0;x<rgb.length;x++) {
			colors[x] = PaintShop.newColor(rgb[x]);
		}
		
		if(backgroundImage == null) {
			
		}
		
		footer.setBackgroundImage(backgroundImage.getImage());
		
		sync_pie_colors = new Color[3];
		sync_pie_colors[0] = PaintShop.newColor(SWT.COLOR_GREEN);
		sync_pie_colors[1] = PaintShop.newColor(SWT.COLOR_GRAY);
		sync_pie_colors[2] = PaintShop.newColor(SWT.COLOR_BLUE);

		
		localPieColors = new Color[2];
		localPieColors[0] = PaintShop.newColor(SWT.COLOR_GREEN);
		localPieColors[1] = PaintShop.newColor(SWT.COLOR_GRAY);
		                                        
		remotePieColors = new Color[2];
		remotePieColors[0] = PaintShop.newColor(SWT.COLOR_GREEN);
		remotePieColors[1] = PaintShop.newColor(SWT.COLOR_BLUE);
		
		// Display.getCurrent returns a display only on the UI thread, so this constructor must run
		// there.
		downloadPieColors = new Color[] {
				Display.getCurrent().getSystemColor(SWT.COLOR_BLUE),
				Display.getCurrent().getSystemColor(SWT.COLOR_GREEN)
			};

		// Create items
		
		for(int x=0;x<FOOTER_ITEMS;x++) {

			// GridLayout places children in creation order, so the left-to-right order of cells
			// equals id order.
			items[x] = new FooterItem(footer,x);
			if(backgroundImage!=null) {
				items[x].setBackgroundImage(backgroundImage.getImage());
			}
			
		}
	}
	
	///// Header/Background Footer Tile Methods  /////
	/**
	 * Called to switch footer tile images
	 *
	 */
	public
	void updateHeaderColor() {
		

		// Disposes the old tile first, then builds a new one from the current header tile and
		// gives it to every cell and the footer before redrawing.
		if(backgroundImage!=null) {
			backgroundImage.dispose();
		}
		backgroundImage = new TiledImage(sync.getGlobals().getHeaderTile());
		
		backgroundImage.createBackgroundImage(new Rectangle(0,0,400,determineFooterHeight()));
		
		
		for(int x=0;x<items.length;x++)
			items[x].setBackgroundImage(backgroundImage.getImage());
		
		footer.setBackgroundImage(backgroundImage.getImage());
		footer.redraw();
	}

	TiledImage backgroundImage = null
	;

	
	private
	void setQueueInfo(CopyQueue cq,String kind,FooterItem item) {
		// Shows pending plus in-progress items against the high-water mark. With 3 queued, 2
		// workers and a mark of 10 the text is "Get: 5 of 10"; with a total of 0 it is "Get:
		// Idle".
		String text = kind + ": ";
		int size = cq.size();
		size += cq.numWorkers();
		int mark = cq.getHighWaterStats();
		
		if(size>0) {
			text += (""+size+" of "+mark);
		}
		else
		{
			text += "Idle";
		}
		
		item.setText(text);		
	}
	
	
	public
	void animate() {
	}
	
	
	/**
	 * Computes one cell's text and pie stats from its id. Cases that call setText themselves leave
	 * text null, so the final setText is skipped for them.
	 */
	void updateItem(FooterItem item) {
		
		String text = null;
		
		int lCount = 0;
		int rCount = 0;
		int sCount = 0;
		
		switch(item.id) {
		case APP_INFO:  
			text = "Vers "+SuperSync.getVersion();			
			break;		
		
		case LOCAL_INFO: 
		{
			
			Source local = Source.getLocal();
			
			if(local==null) {
				text = "<No Library>";
				localStats[0] = 0;
				localStats[1] = 0;
				break;
			}
			
			// Source id 0 is the local library and 1 the remote one, matching the ids used by
			// getLibraryStats.
			lCount = sync.trackManager.getSourceCount(0);
			sCount = sync.trackManager.getFlagCount(0,TrackFlag.kSynchronized);
			
			// These raw counts are always overwritten by one of the two branches below.
			localStats[1] = lCount; 
			localStats[0] = sCount;
			
			
			
			
			text = Integer.toString(lCount);
			if(Source.getRemote()!=null && lCount>0) {
				
				// Truncates the synchronized share to two decimals. For 2 of 3 tracks, 0.6666
				// becomes 6666.66, then 6666, then 66.66, giving "3 - 66.66%". Without a remote
				// library, or with no tracks, both slices are zeroed and no percent is shown.
				double percent = (double)sCount/(double)lCount;
				localStats[0] = percent;
				localStats[1] = 1.0 - percent;              // percent local
				percent *= 10000; 
				
				percent = (int) percent;

				percent /= 100;
							
				text += " - "+percent+"%";
				
			}
			else {
				localStats[0] = 0;
				localStats[1] = 0;
			}
			break;
		}
		case REMOTE_INFO: 
		{

			Source remote = Source.getRemote();
			
			// No remote library: stats 1.0 and 0 keep the remote pie hidden.
			if(remote == null) {
				text = "<No Library>";
				remoteStats[0] = 1.0;
				remoteStats[1] = 0;
				break;
			}
			
			rCount = sync.trackManager.getSourceCount(1);
			sCount = sync.trackManager.getFlagCount(1,TrackFlag.kSynchronized);
			
			text = Integer.toString(rCount);
			if(Source.getLocal()!=null && rCount>0) {
				// Same truncation as the local case, computed over remote tracks. 1 of 8 gives
				// 12.5, so the text is "8 - 12.5%".
				double percent = (double)sCount/(double)rCount;
				remoteStats[0] = percent;
				
				remoteStats[1] = 1.0 - percent; // percent not sync in this remote pie
				percent *= 10000;				
				percent = (int) percent;
				percent /= 100;
							
				text += " - "+percent+"%"; // if both local & remote exist show remote percent
				
			}
			else {
				remoteStats[0] = 1.0;
				remoteStats[1] = 0;
			}
			
			break;
		}
		case NEW_INFO:
			item.setText("New: "+SuperSyncApp.instance.newFilesToDisplay());
			break;
		case DOWNLOAD_INFO: 
			setQueueInfo(sync.downloadQueue,"Get",item);
			break;
		case UPLOAD_INFO: 
			setQueueInfo(sync.uploadQueue,"Put",item);
			break;
		case ITUNES_INFO: 
		{
			// Defaults to an empty string, so the cell is blanked when there is no iTunes source
			// or updater.
			text = "";
			ITunesSource its = Source.getITunesSource();
			if(its!=null) {
				ITunesActionQueue q = its.getITunesUpdater();
				if(q!=null) {
					text = q.getShortStatus();
				}
			}
		}
			break;
		case SERVER_INFO:
		{
			// A NullPointerException while reading server state is shown the same way as having no
			// server.
			try { 
			SuperSyncServer srv = sync.getSuperSyncServer();
			if(srv!=null)
				text = srv.getFooterStatusText();
			else
				text = "Server Offline";
			}
			catch(NullPointerException npe) {
				text = "Server Offline";
			}
			break;
		}
		
		}
		
		if(text!=null)
			item.setText(text);
		
	}

    /**
     * US grouping for tooltip counts, so 12345 prints as "12,345".
     */
    NumberFormat usFormat = NumberFormat.getIntegerInstance(Locale.US);
    
	/**
	 * Builds the multi-line tooltip for library id 0 (local) or 1 (remote). A missing library
	 * returns setup guidance, and any other missing id returns "?".
	 */
	public String getLibraryStats(int id) {
		String text = "";
		String path;
		int count;
		int sCount;
		Source src = Source.getSource(id);
		
		if(src==null) {
			switch(id) {
			case 0: // basically "no library' message
				return "No 'Local' library defined.\nChoose Configure Local Library from the File menu\nto import a new or existing music library.";
			case 1: // basically "no remote library" message here
				return "No 'Remote' library opened.\nChoose Configure Remote Library from the Remote menu\nto import 2nd library into SuperSync for comparison and synching."; 
			}
			return "?";
		}
		
		text = Source.sourceName(id)+" "+src.sourceKind()+" Library\n";
		
		// A main directory is listed only for sources that are neither network nor iPod sources,
		// and only when the path is non-empty.
		if(!src.isNetSource() && !src.isIPodSource()) {
			path =  src.getMainDirectoryPath();
			if(path.length()>0) {
				text += "The main music directory is:\n";
				text += path+"\n";
			}
		}
		if(src.isNetSource()) {
			NetSource ds = (NetSource) src;
			text += "Server: '"+ds.getName()+"' at "+ds.getHostPort()+"\n";
		}
		
		if(src.isReadOnly()) {
			text+="This library is read-only. ";
			
			if(src.isIPodSource())
				text += "Use iTunes to add tracks to your iPod.\n";
		
			if(src.isNetSource()) 
				text+="Put (uploads) are disabled or unavailable on this server.";
		}
		
		count = sync.trackManager.getSourceCount(src.getSourceID());
		text += "Tracks: "+usFormat.format(count);
		sCount = sync.trackManager.getFlagCount(src.getSourceID(),TrackFlag.kSynchronized);
		if(sCount>0) {
			text += "\nSynchronized: "+usFormat.format(sCount);
		}
		
		// The new-file count comes from the track manager as a whole, not per source, so both
		// library tooltips show the same figure.
		int newFiles = sync.trackManager.getNewFileCount();
		if(newFiles>0) {
			text += "\nNew files available:"+newFiles+" (Click Show All to view these.)";
		}
		
		return text;
	}

	
	/**
	 * Every id from APP_INFO to SERVER_INFO replaces the placeholder text; only other ids return
	 * it.
	 */
	protected String getFakeToolTipText(int id) {
		String text = "";
		
		boolean enabled = GUI.shell.isEnabled();
		text = "This is a test: "+id+" "+enabled;

		switch (id) {

		// respond to item
		case APP_INFO: 
			text = SuperSync.getAppNameAndVersion();
			break;

		case LOCAL_INFO: 
			text = getLibraryStats(0); 
			break;
		case REMOTE_INFO: 
			text = getLibraryStats(1); 
			break;

		case DOWNLOAD_INFO: 
			text = sync.getDownloadQueue().getStats();
			break;
		case UPLOAD_INFO: 
			text = sync.getUploadQueue().getStats();
			break;
		case ITUNES_INFO:
			text = "iTunes Status: ";
			ITunesSource its = Source.getITunesSource();
			// With an iTunes source but no updater, the text stays "iTunes Status: ".
			if(its!=null) {
				ITunesActionQueue q = its.getITunesUpdater();
					if(q!=null)
						text = q.getStatus();
			}
			else {
				text = "iTunes Status is used when your local library is configured as an iTunes source.";
			}
			break;
		case SERVER_INFO:
			SuperSyncServer sd = sync.getSuperSyncServer();
			if(sd!=null) {
				text = sd.getStatus1()+"\n"+sd.getStatus2();
				text+="\n"+UPnPManager.getShortState();
			}
			else
				text = "Music Server Offline.\nTo enable the server, go to the Preferences and enable the server under the Network settings.";
			break;
		case NEW_INFO:
		{
			int newFiles = SuperSyncApp.instance.newFilesToDisplay();
			// With no new files, the message depends on whether the filter table has changed.
			if(newFiles==0) {
				if(sync.filterTableChanged)
					text = "Click Show All to show new playlists.";
				else
					text = "No new files have been added.";
			}
			else {
				// The headline count comes from newFilesToDisplay, but the list comes from the
				// copied track array, capped at 10 titles. With 14 tracks it lists 1 to 10 and
				// then adds "...".
				Track [] t = sync.trackManager.getNewTracksCopy(); 
				text = newFiles+" have been recently added. Click 'Show All' to add them.\n";
				newFiles = t.length;
				if(newFiles>10) // max lines 10
					newFiles=10;
				
				for(int x=0;x<newFiles;x++) {
					text += (x+1)+". "+t[x].mediumTitle()+"\n";
				}
				if(t.length>newFiles) {
					text += "...";
				}
			}
			break;
		}
		}

		return text;
	}
		
	/**
	 * The task refreshes every cell, one updateItem call per id.
	 */
	SWTAsync updater = new SWTAsync("footer update") {
		public void task() {
			updateItem(items[APP_INFO]);
			updateItem(items[NEW_INFO]);
			updateItem(items[UPLOAD_INFO]);
			updateItem(items[DOWNLOAD_INFO]);
			updateItem(items[ITUNES_INFO]);
			updateItem(items[SERVER_INFO]);
			updateItem(items[LOCAL_INFO]);
			updateItem(items[REMOTE_INFO]);
			
		}
	};
	
	/**
	 * x 116 plus width 16 ends at 132, inside the 138-pixel library cells.
	 */
	Rectangle syncPieRect = new Rectangle(116,2,16,16); // where to draw sync stats
	
	boolean animating = false;

	SuperSync sync;
	Composite footer;
	/**
	 * The single height source: it drives the cell height hint, computeSize and the background
	 * tile height.
	 */
	public int determineFooterHeight() {
            return 20;
    }
	protected void updateFooter() {
		SWTAsync.run(updater);
	}
	/**
	 * A periodic tick only queues a footer refresh and returns false.
	 */
	public boolean runTask() throws Exception {
		updateFooter();
		return false;
	}
	/**
	 * Releases the shared background tile created by the constructor or updateHeaderColor.
	 */
	public void disposeResources() {
		backgroundImage.dispose();
		
	}

	/**
	 * Each paint fetches FontShop.headerFont again, so queuing a refresh is enough to show the new
	 * font.
	 */
	public void updateFonts() {
		updateFooter();
		
	}
}
