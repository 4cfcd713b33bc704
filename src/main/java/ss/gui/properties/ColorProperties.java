/*
 * Property page for choosing one of two color schemes and toggling table highlighting and red
 * marking of bad file names. applyToDialog copies a Globals object into the widgets and
 * getFromDialog copies the widgets back; each also pushes the chosen scheme into the
 * application-wide Globals held by SuperSync.instance and then repaints the toolbar header, footer
 * and track table through updateColorsToApp, so a scheme change shows at once.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import ss.gui.SyncToolBar;
import ss.gui.controls.GUI;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;

public class ColorProperties extends PropertyPage implements
		SuperSyncConstants
{

	CLabel[] colorHolder;
		
	Button useSyncColorCheck;
	Button useRemoteColorCheck;
	Button colorBadFileNamesRed;
	/**
	 * Scheme in effect when the page object was built, read once from the application-wide Globals
	 * during construction.
	 */
	final int savedScheme=SuperSync.instance.getGlobals().getColorScheme();
	
	Button[] scheme;
	
	public ColorProperties(Composite parent, int id)
	{
		super(parent, id);
	}

	public void getFromDialog(Globals g)
	{	
		boolean changed=false;
		// The two radio buttons map by index to scheme numbers 0 and 1; the selected one is
		// written to both g and the live application Globals when it differs from g.
		for(int x=0;x<2;x++)
		{
			if(scheme[x].getSelection() && x != g.getColorScheme())
			{
				changed=true;
				g.setColorScheme(x);
				SuperSync.instance.getGlobals().setColorScheme(x);			
			}
		}
		
		boolean red = colorBadFileNamesRed.getSelection();
		if(g.colorBadRed!=red)
		{
			g.colorBadRed=red;
			changed=true;
		}
		
		// The repaint runs on every call so the live scheme set above is shown immediately.
		updateColorsToApp();
				
		// setDefaultTrackTableColors returns true when either highlight setting changed.
		if(g.setDefaultTrackTableColors(useSyncColorCheck.getSelection(),useRemoteColorCheck.getSelection()))
			changed=true;
	}

	private void updateColorsToApp()
	{
		SyncToolBar.instance.updateHeaderColor();
		gui.footer.updateHeaderColor();
		
		/* if the table is the standard layout then update it's colors */
		gui.trackTableColorsChanged();		
	}
	
	
	/**
	 * Dispose of the Properties, images if any
	 */
	public void dispose() 
	{
		// initComponents sets colorHolder to an empty array, so with the widgets built here this
		// loop frees nothing before the page itself is disposed.
		for(int x=0;x<colorHolder.length;x++)
		{
			Image image=colorHolder[x].getImage();
			image.dispose();
		}
		super.dispose();
	}
	
	public void applyToDialog()
	{}
	
	protected void initComponents()
	{
		scheme = new Button[2];
		colorHolder=new CLabel[0];
		Group group=new Group(composite,128);
		group.setText("Color Scheme");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		group.setFont(FontShop.dialogFont());
	
		// Radio labels come from kColorSchemeName through translation, indexed 0 and 1 to match
		// the scheme numbers used in getFromDialog and applyToDialog.
		for(int x=0;x<2;x++)
		{
			scheme[x]=new Button(group,SWT.RADIO);
			scheme[x].setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
			scheme[x].setText(GUI.i18n.getTranslation(kColorSchemeName[x]));
			scheme[x].setFont(dialogFont);
		}
		
		Group group1=new Group(composite,128);
		group1.setText("Song Table Colors");
		group1.setLayout(new GridLayout(2, false));
		group1.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		group1.setFont(FontShop.dialogFont());
		
		useSyncColorCheck=new Button(group1,SWT.CHECK);
		useSyncColorCheck.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		useSyncColorCheck.setText(GUI.i18n.getTranslation("Highlight synchronized items"));
		useSyncColorCheck.setFont(dialogFont);

		useRemoteColorCheck=new Button(group1,SWT.CHECK);
		useRemoteColorCheck.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		useRemoteColorCheck.setText(GUI.i18n.getTranslation("Highlight remote items"));
		useRemoteColorCheck.setFont(dialogFont);
				
		colorBadFileNamesRed=new Button(group1,SWT.CHECK);
		colorBadFileNamesRed.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2));
		colorBadFileNamesRed.setText(GUI.i18n.getTranslation("Show illegal file names in red"));
		colorBadFileNamesRed.setFont(dialogFont);
	}



	
	public void applyToDialog(Globals g)
	{
		g.setSyncColor(g.getSyncColor());
		// need to update the scheme
		for(int x=0;x<2;x++)
		{
			// Only the radio matching g's scheme ends up selected, and that scheme is also made
			// live on the application Globals before the repaint below.
			boolean set=g.getColorScheme()==x;
			scheme[x].setSelection(set);
			if(set)
				SuperSync.instance.getGlobals().setColorScheme(x);
		}
		useRemoteColorCheck.setSelection(g.highlightRemote);
		useSyncColorCheck.setSelection(g.highlightSynced);
		colorBadFileNamesRed.setSelection(g.colorBadRed);
		g.setColorScheme(g.getColorScheme());

		updateColorsToApp();	
	}

	/**
	 * Restoring defaults leaves the color settings unchanged.
	 */
	protected void restoreButtonPressed()
	{
		
	}
	

}
