/*
 * Runs a single artwork search window: it looks up album art for a track's artist and album, lists
 * the downloaded candidate images in a table, and applies the chosen one to the current track or
 * to every track with the same artist and album. A static instance holds the open window, so
 * create reuses it, and close or quit clears it. Each new track goes through find, which resets
 * the table and previews and then starts a miner on a background thread. The miner hands each
 * downloaded file to takeImage, which adds it to the table on the GUI thread. Picking a row sets
 * previewItem, which together with curTrack enables the update buttons that run
 * ArtUpdateProgressTask under a progress dialog.
 */
package ss.gui.dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import ss.artwork.GoogleImagesArtworkMiner;
import ss.artwork.ResultListener;
import ss.crc.ArtworkCache;
import ss.crc.ArtworkCacheEntry;
import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.gui.canvas.ImageCanvas;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.tables.ArtTableData;
import ss.gui.tables.ArtworkTable;
import ss.itunes.ITunesActionQueue;
import ss.platform.Platform;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

public class FindArtDialog
	implements
		Listener,
		SelectionListener,
		DisposeListener,
		SuperSyncConstants,
		ResultListener,
		SelectedTracksListener
{
	/**
	 * Size used when saved bounds cannot be restored, and always in debug mode.
	 */
	private final static int defaultWidth = 800, defaultHeight = 600;
	
	public final static Log logger = Log.getLog("GUI-TransferStatusDialog");
	
	private Shell shell;
	private Color bgColor;
    
	String artist = "", album = "";
	private ArtworkTable table;
	
	/**
	 * The one open dialog, or null when none is open; create sets it, and close and quit clear it.
	 */
	private static FindArtDialog instance;
	
	boolean maxDebug = false;
	
	Label artistLabel;
	Label albumLabel;
	Label matchLabel;
	Label statusLabel;
	Label updateLabel;
	GoogleImagesArtworkMiner runner;
	
	ImageCanvas previewCanvas;
	ImageCanvas trackCanvas;
	Label       previewLabel;
	Label       trackLabel;
	/**
	 * Tracks sharing curTrack's artist and album; matchLabel shows how many there are.
	 */
	Collection<Track> matchingTracks = new ArrayList<Track>();
	Track curTrack;
	boolean debug = false;
	boolean tableChanged = true;
	
	Button updateOne;
	Button updateAll;
	/**
	 * Labels for the sort radio group; the position of the selected radio is the value passed to
	 * table.updateSort.
	 */
	String[] sortBy = {"Dimensions", "Image Bytes"};
	private Button fitToSizeCheck;
	private Button[] sortRadio;
	/**
	 * Artwork files of curTrack, replaced on the GUI thread by setCurImages; only the first file
	 * is drawn in trackCanvas.
	 */
	File[] curTrackArtFiles;
	
	/**
	 * Reuses an open dialog by pointing it at t and bringing it to the front, so only one search
	 * window exists; otherwise builds a new dialog, which opens itself.
	 */
	public static FindArtDialog create(Track t)
	{
		if (instance != null)
		{
			instance.find(t);
			instance.shell.forceActive();
			return instance;
		}
		instance = new FindArtDialog(t);
		return instance;
	}
	
	/**
	 * A null track switches on debug mode, which skips restoring and saving window bounds and
	 * skips setting the miner's temp directory.
	 */
	public FindArtDialog(Track t)
	{
		Shell parentShell = GUI.shell;
		parentShell = null;
		
		if (t == null)
		{
			debug = true;
		}
		int mode = SWT.DIALOG_TRIM | SWT.MIN | SWT.RESIZE;
		shell  = new Shell(parentShell, mode);
		if (!Platform.isMac() && PaintShop.appIcon != null)
		{
			shell.setImages(PaintShop.appIcon);
		}
		shell.setText("Album Artwork Search");
		shell.addDisposeListener(this);
		SelectedTracks.addListener(this);
		
		shell.setBackground(bgColor);
		
		final Listener closeListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				close();
			}
		};
		WidgetShop.addCloseKeyListener(shell);
		shell.addListener(SWT.Close, closeListener);
		createDialogArea(shell);
		shell.pack();
		shell.layout();
		// When restoreBounds returns false for the "FindArt" key, the window falls back to 800 by
		// 600, centered.
		if (debug || SuperSync.instance.getGlobals().restoreBounds(shell, "FindArt") == false)
		{
			shell.setSize(defaultWidth, defaultHeight);
			Util.centerWindow(shell);
		}		
		// find runs before open, so the labels and the search are already set when the window
		// first appears.
		find(t);
		shell.open();
	}
	
	/**
	 * Must run on the GUI thread, which assertGUI checks; instance ends up null even when no
	 * dialog was open.
	 */
	public static void quit()
	{
		SWTAsync.assertGUI();
		if (instance != null)
		{
			instance.close();
		}
		instance = null;
	}
	
	/**
	 * Posts the label change through SWTAsync, so miner and worker threads can report status.
	 */
	public void setStatus(final String s)
	{
		SWTAsync.run(new SWTAsync("setStatus")
		{
			public void task()
			{
				statusLabel.setText(s);
			}
		});
	}
	
	/**
	 * If t has the same artist and album as curTrack, only the current track's artwork is reloaded
	 * and the search results are kept. Otherwise a new search starts and the matching tracks are
	 * counted again. The first call always takes the else branch because curTrack is still null. A
	 * null track empties matchingTracks but leaves the table as it is.
	 */
	private void find(Track t)
	{
		// same artist and album as the current track: nothing to search
		if (t != null && this.curTrack != null && 
		    t.getArtist().equals(this.curTrack.getArtist()) &&
		    t.getAlbum().equals(this.curTrack.getAlbum()))
		{
			this.curTrack = t;
			loadCurImageSync();
			
		}
		else
		{
			this.curTrack = t;
			if (t != null)
			{
				find(t.getArtist(), t.getAlbum());
				matchingTracks = TrackManager.instance.getMatchingAlbumArtist(t);
				matchLabel.setText(matchingTracks.size() + " tracks");
				
				loadCurImageSync();			
			}
			else
			{
				matchingTracks.clear();
			}
		}
	}
	
	/**
	 * Runs on the GUI thread, so the worker task can call it. An empty array clears the canvas and
	 * gives the label a length of 0, which shows "[No image]".
	 */
	private void setCurImages(final File[] artFiles)
	{
		SWTAsync.run(new SWTAsync("setCurImages")
		{
			
			@Override
			public void task()
			{
				curTrackArtFiles = artFiles;
				if (curTrackArtFiles.length > 0)
				{
					File f = curTrackArtFiles[0];
					trackCanvas.setImage(f);
					updateTrackLabel(trackCanvas.sizeString(), f.length());
				}
				else
				{
					trackCanvas.clearImage();
					updateTrackLabel("", 0);
				}
			}
		});
	}

	/**
	 * Any Throwable from reading the track's artwork is shown as no image instead of being passed
	 * on.
	 */
	private void loadCurImageSync()
	{
		try
		{
			setCurImages(curTrack.getArtwork());
		}
		catch (Throwable t)
		{
			setCurImages(new File[0]);
		}
	}
	
	/**
	 * length is the file size in bytes. A value of 0 produces "title [No image]"; a positive value
	 * adds the size string and a kilobyte count.
	 */
	private void updateTrackLabel(String sizeString, long length)
	{
		if (curTrack == null)
		{
			trackLabel.setText("No Track");
		}
		else
		{
			String msg = curTrack.mediumTitle();
			if (length > 0)
			{
				msg += " " + sizeString + " " + NuUtils.byteCountToKb(length);
			}
			else
			{
				msg += " [No image]";
			}
			trackLabel.setText(msg);
		}
	}

	/**
	 * Runs the same load on a new thread and prints any failure instead of passing it on.
	 */
	private void loadCurImageAsync()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{	
					loadCurImageSync();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}				
			}
		};
		t.start();
		
	}

	
	/**
	 * Clears the table, both previews and the stale art files, and tells any previous miner to
	 * quit before a new one is made. refresh then disables the update buttons, because previewItem
	 * is now null. The new miner runs on a background thread and returns its results through
	 * takeImage. The thread reads the runner field when it starts, not when it is created.
	 */
	private void find(final String artist, final String album)
	{
		this.album = album;
		table.clear();
		curTrackArtFiles = new File[0];
		setPreviewItem(null);
		previewCanvas.clearImage();
		trackCanvas.clearImage();
		if (runner != null)
		{
			runner.quit();
		}
		this.artist = artist;
		this.album = album;
		// The header labels exist only after createHeader has run.
		if (artistLabel != null)
		{
			artistLabel.setText(artist);
			albumLabel.setText(album);
		}
		table.clear();
		refresh();
		runner = null;
		setStatus("Searching for album art...");
		if (!debug)
		{
			GoogleImagesArtworkMiner.setTmpdir(Globals.getTempDir());
		}
		runner = new GoogleImagesArtworkMiner(artist, album);
		runner.setListener(this);
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					runner.run(0, 0);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}				
			}
		};
		t.start();
		setStatus("Downloading art...");
	}
		
	public static boolean isOpen()
	{
		if (instance != null)
			return true;
		return false;
	}
	
	/**
	 * Returns null when no dialog is open.
	 */
	public static Shell getOpenShell()
	{
		return (instance != null) ? instance.shell : null;
	}

	protected Control createContents(Composite parent)
	{
		return createDialogArea(parent);
	}
	
	public void handleEvent(Event event)
	{
		
	}
	
	/**
	 * Uses one-pixel gaps between cells and a wider horizontal margin on Mac.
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
	 * Gives the table a fixed column 174 pixels wide that grows only vertically, which leaves the
	 * spare width to the previews. Row selections are sent to widgetSelected.
	 */
	void createTable(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		table = new ArtworkTable(composite);
		table.setTableName("Artwork");
		table.addSelectionListener(this);
		table.addSelectAllListener();
		GridData tableGD = new GridData(GridData.FILL_VERTICAL);
		tableGD.grabExcessHorizontalSpace = false;
		tableGD.grabExcessVerticalSpace = true;
		tableGD.widthHint = 174;
		table.getTable().setLayoutData(tableGD);
		table.populateData();
	}
	
	/**
	 * Replaces the gc argument with a nested one-column composite holding two bordered panes: the
	 * top pane shows the selected candidate and the bottom pane shows the current track's art.
	 */
	protected void createPreview(GridComposite gc)
	{
		gc = new GridComposite(gc, SWT.NONE);
		gc.initLayout(1, false, GridData.FILL_BOTH);
		GridComposite border = new GridComposite(gc, SWT.BORDER, GridData.FILL_BOTH);
		previewCanvas = new ImageCanvas(border, SWT.NONE);
		previewCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewLabel = new Label(border, SWT.CENTER);
		previewLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		previewLabel.setText("Preview Label");
		border = new GridComposite(gc, SWT.BORDER, GridData.FILL_BOTH);
		trackCanvas = new ImageCanvas(border, SWT.NONE);
		trackCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		trackLabel = new Label(border, SWT.CENTER);
		trackLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		trackLabel.setText("No Track");
	}
	
	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return Control
	 */
	protected Control createDialogArea(Composite parent)
	{
		// Puts the header above a two-column body. createTable runs before createPreview, so the
		// table takes the left column.
		GridLayout dialogLayout = createLayout(1);
		dialogLayout.verticalSpacing = 2;
		parent.setLayout(dialogLayout);
		GridComposite page = new GridComposite(parent, SWT.NONE, GridData.FILL_BOTH);
		page.setSelectionListener(this);
		createHeader(page);
		GridComposite gc = new GridComposite(page, SWT.NONE);
		gc.initLayout(2, false, GridData.FILL_BOTH);
		gc.horizontalIndent(0);
		gc.verticalIndent(0);
		createTable(gc);
		createPreview(gc);
		return page;
	}

	
	/**
	 * Lays out three columns: label pairs, the sort radios and fit check, then the update buttons.
	 * The update label shows the creation time in milliseconds.
	 */
	private void createHeader(Composite parent)
	{
		GridComposite gc = new GridComposite(parent, SWT.BORDER);
		gc.initLayout(3, false, GridData.FILL_HORIZONTAL);
		GridComposite status1 = new GridComposite(gc, SWT.NONE);
		status1.initLayout(2, false, GridData.FILL_HORIZONTAL);
		artistLabel    = GridComposite.newLabelPair(status1, "Artist");
		albumLabel     = GridComposite.newLabelPair(status1, "Album");
		matchLabel     = GridComposite.newLabelPair(status1, "Matches");
		statusLabel    = GridComposite.newLabelPair(status1, "Status");
		sortRadio      = gc.newRadioGroup("Sort by", sortBy, true);
		fitToSizeCheck = gc.newCheck("Fit to size");		
		GridComposite buttons = new GridComposite(gc, SWT.NONE);
		buttons.initLayout(2, false, GridData.FILL_HORIZONTAL);
		updateOne      = buttons.newButton("Update One");
		GridComposite.hspan(updateOne, 2);
		updateAll      = buttons.newButton("Update All");
		GridComposite.hspan(updateAll, 2);
		updateLabel = GridComposite.newLabelPair(buttons, "Update");
		updateLabel.setText("" + System.currentTimeMillis());
		updateOne.addSelectionListener(this);
		
		updateAll.addSelectionListener(this);
	}
	
	public void addListener(int id, Listener l)
	{
		shell.addListener(id, l);
	}
	
	
	/**
	 * Sets instance to null before disposing the shell, so the nested call through widgetDisposed
	 * finds null and does nothing. Java locks are reentrant, so synchronized does not block that
	 * call. Bounds are saved only while the shell is still alive and not in debug mode.
	 */
	private synchronized void close()
	{
		if (instance != null)
		{
			SelectedTracks.removeListener(this);
			instance = null;

			if (shell.isDisposed())
			{
				DebugLog.println("fad-in: shell disposed without instance?");
			}
			else
			{							
				if (!debug)
				{
					SuperSync.instance.getGlobals().saveBounds(shell, "FindArt");
				}
			}
			shell.dispose();
			
			if (bgColor != null)
				bgColor.dispose();
		}
	}
	
	public void updateMenus()
	{
	}
	
	/**
	 * Checks controls other than the table in turn: the update buttons, then the fit check, then
	 * the sort radios. Deselecting a radio also fires an event, so only the one that becomes
	 * selected resorts, and it returns without calling refresh. Errors from these controls are
	 * ignored. A table row loads its candidate into the preview.
	 */
	public void widgetSelected(SelectionEvent evt)
	{		
		if (!(evt.widget instanceof Table))
		{
			try
			{
				if (updateOne.equals(evt.widget))
				{
					updateArt(false);
				}
				if (updateAll.equals(evt.widget))
				{
					updateArt(true);
				}
				if (fitToSizeCheck.equals(evt.widget))
				{
					setFitToSize(fitToSizeCheck.getSelection()); 
				}
				if (evt.widget instanceof Button)
				{
					Button b = (Button) evt.widget;
					for (int x = 0; x < sortRadio.length; x++)
					{
						if (b.equals(sortRadio[x]) && b.getSelection() == true)
						{
							table.updateSort(x);
							return;
						}
					}
					String name = b.getText();
					DebugLog.println(evt.widget.getClass() + " name=" + name + b.getSelection());
				}
			}
			catch (Throwable e)
			{
				  
			}
		}
		else
		{
			TableItem ti = (TableItem) evt.item;
			Object t = ti.getData();
			if (t instanceof ArtTableData)
			{
				ArtTableData atd = (ArtTableData) t;
				updatePreviewLabel(atd.areaStr, atd.bytes);
				previewCanvas.setImage(atd.image);
				setPreviewItem(atd);
				this.previewItem = atd;
			}
		}
		refresh();
	}

	/**
	 * Applies the fit mode to both canvases and redraws them so the change shows at once.
	 */
	private void setFitToSize(boolean selection)
	{
		SWTAsync.run(new SWTAsync("setFitToSize") 
		{
			public void task()
			{
				previewCanvas.setFitToSize(selection);
				trackCanvas.setFitToSize(selection);
				previewCanvas.redraw();
				trackCanvas.redraw();
			}
		});
	}

	private void setPreviewItem(ArtTableData atd)
	{
		if (atd != null)
		{
			updatePreviewLabel(atd.areaStr, atd.bytes);
			previewCanvas.setImage(atd.image);
		}
		else
		{
			updatePreviewLabel("", 0);
			previewCanvas.clearImage();
		}
		previewItem = atd;
	}
	
	/**
	 * The selected candidate; it must be non-null, together with curTrack, for the update buttons
	 * to be enabled.
	 */
	ArtTableData previewItem;
	
	/**
	 * Writes one image file to every track in the list: local tracks go through ITunesActionQueue
	 * and the others through the net source. Each track's source cache then gets a single entry,
	 * and each distinct cache is saved once after the loop.
	 */
	class ArtUpdateProgressTask extends ProgressTaskThread
	{
		final Collection<Track> trackList;
		final File artFile;
		final short width, height;
		
		public ArtUpdateProgressTask(Collection<Track> list, File artFile, short w, short h)
		{
			super("Update Art");
			this.trackList = list;
			this.artFile = artFile;
			width = w;
			height = h;
		}
		
		boolean canceled = false;
		
		public void userCanceled()
		{
			super.userCanceled();
			canceled = true;
		}

		@Override
		public void run()
		{
			ArrayList<ArtworkCache> cacheList = new java.util.ArrayList<ArtworkCache>();
			try
			{
			// One cache entry is built from the file and its dimensions and shared by every track
			// in the list.
			ArtworkCacheEntry entries[] = new ArtworkCacheEntry[1];
			entries[0] = ArtworkCache.createCacheEntry(artFile, width, height);
			beginWork("Updating Art", trackList.size());
			for (Track t : trackList)
			{
				setTask(null, "Update " + t.getTitle());
				
				File files [] = { artFile };
				Source.getITunesSource();
				Source.getNetSource();
				if (t.isLocal())
				{
					ITunesActionQueue.instance.setTrackArtwork(t, files);
				}
				else
				{
					Source.getNetSource().setArtworkFiles(t, files);
				}
				ArtworkCache cache = Source.getSource(t).getArtworkCache(getProgressDialog());
				cache.update(t, entries);				
				// Collecting the caches without duplicates means a cache shared by many tracks is
				// saved only once.
				if (!cacheList.contains(cache))
				{
					cacheList.add(cache);
				}
				// A local track's art is read back from iTunes into the temp directory, so the
				// bottom pane shows what was stored; for other tracks the chosen file itself is
				// shown.
				if (t.equals(curTrack))
				{
					if (t.isLocal())
					{
						File [] f = ITunesActionQueue.instance.getTrackArtwork(t, Globals.getTempDir());
						setCurImages(f);
					}
					else
					{
						File [] c = { artFile }; 
						setCurImages(c);
					}
				}
				worked(1);
			}
			setTask("Saving art cache", "");
			for (int x = 0; x < cacheList.size(); x++)
			{
				ArtworkCache c = cacheList.get(x);
				c.save();
			}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				MessageBoxFactory.showError(shell, "Error updating artwork", "" + e.getMessage());
			}
		}
	}

	/**
	 * Does nothing while no candidate is selected. The width and height are cast to short, so a
	 * dimension above 32767 wraps to a negative value.
	 */
	private void updateArt(boolean all)
	throws Exception
	{
		ArtTableData atd = previewItem; 
		if (atd != null)
		{
			File artFile = atd.imageFile;
			DebugLog.println("Update Art:" + atd.getImageInfo() + " File:" + atd.imageFile + " for track " + curTrack + " all=" + all);
			Collection<Track> list;			
			if (all)
			{
				// Takes every track matching curTrack's artist and album, so an album of 12 tracks
				// gets 12 updates.
				list = TrackManager.instance.getMatchingAlbumArtist(curTrack);
			}
			else
			{
				list = new ArrayList<Track>();
				list.add(curTrack);
			}
			ProgressDialog.doProgressTask(shell, new ArtUpdateProgressTask(list, artFile, (short) atd.width, (short) atd.height));
		}	
	}

	/**
	 * Only a positive byte count changes the text; with zero the label keeps whatever it showed
	 * before.
	 */
	private void updatePreviewLabel(String areaStr, long bytes)
	{
		if (bytes > 0)
		{
			previewLabel.setText("Image: " + areaStr + " " + NuUtils.byteCountToKb(bytes));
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

	public void sourceClosed(Source s)
	{
		
	}

	/**
	 * This is the miner's result callback, so the work is posted to the GUI thread. An image
	 * rejected by isFiltered is not added and its finalize is called at once. A file that cannot
	 * be loaded is logged and skipped.
	 */
	public void takeImage(final File f)
	{
		SWTAsync.run(new SWTAsync("setStatus") 
		{
			
			@Override
			public void task()
			{
				try
				{
					ArtTableData atd = new ArtTableData(f);
					if (atd.isFiltered() == false)
					{
						table.add(atd);
					}
					else
					{
						atd.finalize();
					}
					table.populateData();
					statusLabel.setText("Loaded " + table.getListCount());					
				}
				catch (Throwable t)
				{
					DebugLog.println("Unable to load artwork image: " + f.getAbsolutePath() + " err " + t.getMessage());
				}				
			}
		});
	}

	public static void main(String[] a)
	{
		debug();
	}
	
	/**
	 * Runs the window on its own: a null track turns on debug mode, a fixed artist and album are
	 * searched, and the event loop runs until the shell is disposed.
	 */
	private static void debug()
	{
		Track t = null;
		Display disp = Display.getDefault();
		GUI.display = disp;
		FindArtDialog fad = FindArtDialog.create(t);
		fad.find("Rush", "Grace Under Pressure");		
		Shell shell = fad.shell;
		while (!shell.isDisposed())
		{
			if (!disp.readAndDispatch())
				disp.sleep();
		}
		disp.dispose();
	}

	/**
	 * The update buttons need both a current track and a selected candidate.
	 */
	public void refresh()
	{
		boolean enabled = (curTrack != null && previewItem != null);
		updateOne.setEnabled(enabled);
		updateAll.setEnabled(enabled);
	}

	/**
	 * Only a single selected track changes the search; selecting none or several tracks is
	 * ignored.
	 */
	public void selectionChanged(SelectedTracks selectedTracks)
	{
		if (selectedTracks.selectedCount == 1)
		{
			find(selectedTracks.tracks[0]);
		}
	}
}
