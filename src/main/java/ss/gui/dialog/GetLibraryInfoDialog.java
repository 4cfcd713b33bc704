/*
 * Shows a dialog of facts about one library source, grouped into General, iTunes Information,
 * Actions, Tracks and Playlists, and lets the user change its read-only and portable-index
 * settings. create looks the source up by id and opens the dialog. JFace calls configureShell
 * before createDialogArea, so bgColor is already set when each widget copies it. The checkbox
 * values reach the source only in close, which also disposes the color. Network and XML sources
 * get extra buttons that start rescans or refreshes through EventManager, or open links and
 * folders.
 */
package ss.gui.dialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.itunes.ITunesActionQueue;
import ss.itunes.ITunesUtil;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.server.SuperSyncServer;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.XMLSource;
import ss.supersync.EventManager;
import ss.supersync.SuperSyncConstants;
import ss.tracks.TrackManager;
import ss.util.NVP;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.shop.BrowserShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

/**
 * Shows information about a library source.
 */
public class GetLibraryInfoDialog extends Dialog  implements SuperSyncConstants {
	/**
	 * Minimum width in dialog units; initializeBounds converts it to pixels.
	 */
	private static final int dialogMinWidth = 320;
	
	/**
	 * Cached from the source in the constructor and used for the title and for the TrackManager
	 * and PlaylistManager lookups.
	 */
	int sid;
	final Source source;
	/**
	 * Stays null on Cocoa, so every setBackground(bgColor) call passes null and the widgets keep
	 * their default background.
	 */
	Color bgColor;
	int groupStyle	= 0;

	/**
	 * Kept as fields because close reads the two checkboxes after createDialogArea has built them.
	 */
	Button portableBackupCheck, readOnlyCheck, viewXML, rescanXML;
	
    /**
     * Formats integers with US digit grouping, so 12345 becomes "12,345".
     */
    public NumberFormat usFormat = NumberFormat.getIntegerInstance(Locale.US);
		
	/**
	 * Does nothing when no source exists for the id.
	 */
	public static void create(Shell shell, int sid) {
		Source s = Source.getSource(sid);
		if (s != null) {
			GetLibraryInfoDialog dialog = new GetLibraryInfoDialog(shell, s);
			dialog.open();		
		}
	}
	
	/**
	 * src must be non-null because its id is read at once.
	 */
	public GetLibraryInfoDialog(Shell parentShell, Source src) {
		super(parentShell);
		source = src;
		sid = src.getSourceID();
	}
	
	/** set modifiable values, then delete any colors we created */
	public boolean close() {
		// Writes the checkbox only when the source allows the change, then reads the value back
		// and warns if the source kept the old setting. readOnlyCheck is used without a null
		// check, so close must not run before createDialogArea.
		if (readOnlyCheck.isEnabled()) {
			boolean readOnly = readOnlyCheck.getSelection();
			source.setReadOnly(readOnly);
			if (source.isReadOnly() != readOnly)
				MessageBoxFactory.showGeneral(getShell(), 2, "Can't change read-only value", "The read-only setting was not modified..");
		}

		if (portableBackupCheck != null)
			source.setKeepPortableBackup(portableBackupCheck.getSelection());
				
		// Frees the color that configureShell allocated; on Cocoa there is none.
		if (bgColor != null)
			bgColor.dispose();
		
		return super.close();
	}

	/**
	 * CLOSE_ID goes through close so the checkbox values are saved; every other id gets the
	 * default handling.
	 */
	protected void buttonPressed(int buttonId) {
		switch(buttonId) {
			case IDialogConstants.CLOSE_ID:
				close();
			return;
			default:
				super.buttonPressed(buttonId);
		}
	}

	protected void configureShell(Shell shell){
		super.configureShell(shell);
		// Window icons are set on every platform except Mac.
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		
		shell.setText(Source.sourceName(sid) + " Library Info");	
		// The light grey background is created only off Cocoa.
		if (!Platform.isCocoa())
			bgColor = new Color(shell.getDisplay(), 250, 250, 250);
		
		shell.setBackground(bgColor);
	}

	// No button bar buttons
	protected void createButtonsForButtonBar(Composite parent) {
	}
	
	/**
	 * Adds a translated, bold name label and an empty value label, and returns the value label for
	 * the caller to fill.
	 */
	Label newLabelPair(Composite composite, String labelName) {
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(GUI.i18n.getTranslation(labelName) + ": ");
		nameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		nameLabel.setFont(FontShop.tableFontBold());
		nameLabel.setBackground(bgColor);
		
		Label valueLabel = new Label(composite, SWT.NONE);
		valueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		valueLabel.setFont(FontShop.tableFont());
		valueLabel.setBackground(bgColor);
		
		return valueLabel;
	}
	
	/**
	 * Refresh the displayed library information.
	 * 
	 * @return always true
	 */
	protected boolean refreshInfo() {
		// Called after the Open Media Folder and Refresh iTunes actions; it changes nothing on
		// screen.
		return true;
	}

	protected Control createDialogArea(Composite parent) {
		GridComposite composite = new GridComposite(parent, 128);
		// Two columns, so each add call fills one row with a key and a value.
		composite.initLayout(2, true, GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		composite.setBackground(bgColor);

		Composite c = composite.newGroup("General");
		// Each name/value pair reported by the source becomes a row; add formats Integer and Long
		// values.
		for (Iterator iter = source.getLibraryInfo().iterator(); iter.hasNext();) {
			NVP nvp = (NVP)iter.next();
			add(c, nvp.getName(), nvp.getValue());
		}

		readOnlyCheck = new Button(c, SWT.CHECK);
		readOnlyCheck.setText("Read only");
		readOnlyCheck.setSelection(source.isReadOnly());
		readOnlyCheck.setEnabled(source.canChangeReadOnly());
		readOnlyCheck.setBackground(bgColor);
		// The empty label fills the cell beside the checkbox so the later rows stay in key/value
		// pairs.
		new Label(c, SWT.NONE);
		
		portableBackupCheck = new Button(c, SWT.CHECK);
		portableBackupCheck.setText("Keep Portable Index in Media Directory");
		portableBackupCheck.setSelection(source.getKeepPortableBackup());
		portableBackupCheck.setEnabled(source.canKeepPortableIndex());
		portableBackupCheck.setBackground(bgColor);
		new Label(c, SWT.NONE);

		// Network sources get a button bar spanning both columns that holds an optional rescan
		// button, an optional admin-page button, a web-interface button and a refresh button.
		if (source instanceof NetSource) {
			
			GridComposite buttonBar = new GridComposite(c, SWT.NONE);
			buttonBar.initLayout(3, true, GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
			buttonBar.getGridData().horizontalSpan = 2;
			buttonBar.setBackground(bgColor);

		    final NetSource ns = (NetSource)source;

		    // Add a rescan button if the source supports a rescan
		    if (ns.supportsRemoteRescan()) {
			    Button button = new Button(buttonBar, SWT.PUSH);
				button.setText("Rescan Remote Library");
				button.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
					}
	  
					public void widgetSelected(SelectionEvent e) {
						try {
							EventManager.instance.actionRescan(ns);
						} catch (Throwable th) {
							// A failed rescan is reported with the throwable's message.
							MessageBoxFactory.showError(getShell(),
												"Unable to complete",
												th.getMessage());
						}
					}
				});
				button.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		    }

			if (ns.isHeadless()) {
				Button button = new Button(buttonBar, SWT.PUSH);
				button.setText("View Admin Page");
				button.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent event)
					{
						String url = "http://" + ns.getSite().hostAndPort() + "/admin";
						BrowserShop.openLink(url);
					}
					public void widgetDefaultSelected(SelectionEvent event) {
					}
				});
				button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			}

			createWebInterfaceButton(buttonBar, "http://" + ns.getSite().hostAndPort());
			
			Button button = new Button(buttonBar, SWT.PUSH);
			button.setText("Refresh");			
			button.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					try {
						source.refreshTracks();
					} catch (Throwable th) {
						// A failed refresh shows a fixed message without the cause.
						MessageBoxFactory.showError(getShell(), "Error refreshing!");
					}
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		}
		
		
		if (source.isXMLSource()) {
			// The cast relies on isXMLSource being true only for XMLSource instances.
			final XMLSource xmlSource = (XMLSource)source;
			c = composite.newGroup("iTunes Information");
			
			File xml = xmlSource.getITunesXMLFile();
			// Shows an empty value when the source has no XML file.
			add(c, "XML File", xml != null ? xml.getAbsolutePath() : "");
			
			String activeStr = "";
			File active	= null;
			// Only for local sources, compares the XML file iTunes is using with this source's
			// file: "Yes" if they match, otherwise "No, " and the active path. Any failure leaves
			// activeStr empty, and then the row is left out.
			if (source.isLocal()) {
				try {
					active = ITunesUtil.getActiveXMLPath();
					if (active.equals(xml))
						activeStr = "Yes";
					else
						activeStr = "No, " + active.getAbsolutePath();
				} catch (Throwable th) {
					th.printStackTrace();
					activeStr = "";
				}
				if (activeStr.length() > 0)
					add(c, "XML Active", activeStr);
			}
			add(c, "XML Last Modified", xmlSource.getITunesXMLFileAgeString());
			
			// Show all media folders
			for (MediaDirectory dir : source.getMediaDirectories())
				add(c, dir.getType(), dir.getDirectoryPath());
			
			if (xmlSource instanceof ITunesSource) {
				ITunesSource iTunesSource = (ITunesSource)xmlSource;
				ITunesActionQueue queue = iTunesSource.getITunesUpdater();
				// The update status row appears only when the iTunes source has an updater queue.
				if (queue != null)
					add(c, "Update Status", queue.getStatus()); 
			}

			Composite bgroup = composite.newGroup("Actions", 3);
			
			viewXML = new Button(bgroup, SWT.PUSH);
			viewXML.setText("View XML in " + GUI.finderOrExplorer());
			viewXML.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					// Reads the XML file again at click time and skips the action when there is
					// none.
					File file = xmlSource.getITunesXMLFile();					
					if (file != null)
						PlatformUtils.showFileWithError(file);
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
			viewXML.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

			Button viewMusicDir = new Button(bgroup, SWT.PUSH);
			viewMusicDir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			viewMusicDir.setText("Open Media Folder");
			viewMusicDir.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					File file = xmlSource.getMusicDir();					
					if (file != null)
						PlatformUtils.showFileWithError(file);
					refreshInfo();
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
	
			rescanXML = new Button(bgroup, SWT.PUSH);
			rescanXML.setText("Refresh iTunes");
			rescanXML.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			rescanXML.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent arg0) {
					try {
						// A failed iTunes check is only printed; refreshInfo still runs.
						EventManager.instance.checkITunes();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					refreshInfo();
				}
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});

			// The local web interface is offered only for local sources while a server instance
			// exists, using that server's port.
			if (source.isLocal() && SuperSyncServer.instance != null) {
				createWebInterfaceButton(bgroup, "http://localhost:" + SuperSyncServer.instance.getPort());
			}
			
		}
		
		c = composite.newGroup("Tracks");
		
		// Boxed as Integer so add applies the US grouping, for example 1500 shows as "1,500".
		add(c, "Tracks", new Integer(TrackManager.instance.getSourceCount(sid)));		
		add(c, "Size", TrackManager.instance.getBytesString(sid));
		
		// If local and remote sources are defined, add some synchronization info
		if (Source.getLocal() != null && Source.getRemote() != null)
			add(c, "Synchronized", TrackManager.instance.getSyncStats(sid));
		
		c = composite.newGroup("Playlists");
		
		add(c, "Playlists", PlaylistManager.instance.getCount(sid));
			
		return composite;
	}

	/**
	 * The URL is captured as final so the listener can open it on each click.
	 */
	private void createWebInterfaceButton(Composite buttonBar, final String url) {
		
		Button button = new Button(buttonBar, SWT.PUSH);
		button.setText("View Web Interface");
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event)
			{
				BrowserShop.openLink(url);
			}
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
	}

	private void getLibraryInfo() {
	}
	
	String toString(int value) {
		// Widens to long and formats with US grouping.
		return usFormat.format((long)value);
	}
	
	/**
	 * Adds a bold "key:" label and a value label. A null value leaves the value blank, an Integer
	 * is grouped (1234567 becomes "1,234,567"), a Long is turned into text by
	 * NuUtils.byteCountToMB, and any other value uses toString.
	 */
	private void add(Composite parent, String key, Object val) {
		Label keyLabel = new Label(parent, SWT.NONE);
		keyLabel.setFont(FontShop.dialogFontBold());
		keyLabel.setText(key + ":");
		keyLabel.setBackground(bgColor);
		
		Label valueLabel = new Label(parent, SWT.NONE);
		valueLabel.setFont(FontShop.dialogFont());
		if (val != null) {
			if (val instanceof Integer)
				val = usFormat.format(((Integer)val).intValue());
			else if (val instanceof Long)
				val = NuUtils.byteCountToMB((Long)val);
			valueLabel.setText(val.toString());
		}
		valueLabel.setBackground(bgColor);
	}
	
	
	protected void initializeBounds() {
		super.initializeBounds();
		// Height is computed for the minimum width; if the natural width is larger, that width is
		// used with the same height.
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);

		int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x; 		
		if (bestSizeWidth > bestSize.x)
			bestSize.x = bestSizeWidth;
		
		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());
	}
	
	/**
	 * Buttons get a width of at least 61 dialog units, or their preferred width if that is larger.
	 */
	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(61);
		data.widthHint = Math.max(widthHint, 
					button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}
}
