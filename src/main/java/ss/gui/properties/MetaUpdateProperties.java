/*
 * Property page for the meta data update feature: a master switch, local and remote update
 * switches, and one check box per entry in TrackElementManager.metaWeCanChange. refreshEnableState
 * greys out everything under the master switch when it is off, and runs both when Globals are
 * loaded into the page and each time the master box is clicked. getFromDialog rebuilds
 * g.metaDataToCheck from the checked items.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import ss.supersync.Globals;
import ss.tracks.TrackElementManager;
import ss.util.StringUtil;
import ss.util.shop.LayoutDataShop;

public class MetaUpdateProperties extends PropertyPage
{
	private Button allEnabled,enableLocal,enableRemote;
	/**
	 * Parallel to TrackElementManager.metaWeCanChange: index x is the box for element x.
	 */
	Button[] filters;
	
	public MetaUpdateProperties(Composite parent, int s)
	{
		super(parent, s);
	}

	public void applyToDialog(Globals g)
	{
		allEnabled.setSelection(g.metaAllEnabled);
		enableLocal.setSelection(g.metaLocalEnabled);
		enableRemote.setSelection(g.metaRemoteEnabled);
		
		for(int x=0;x<TrackElementManager.metaWeCanChange.length;x++)
			filters[x].setSelection(g.metaDataToCheck.contains(TrackElementManager.metaWeCanChange[x]));
		refreshEnableState();
	}
	
	public void getFromDialog(Globals g)
	{
		g.metaAllEnabled=allEnabled.getSelection();
		g.metaLocalEnabled=enableLocal.getSelection();
		g.metaRemoteEnabled=enableRemote.getSelection();
		
		// Clearing first makes the set hold exactly the checked boxes, dropping any element that
		// was unchecked since the last load.
		g.metaDataToCheck.clear();
		for(int x=0;x<TrackElementManager.metaWeCanChange.length;x++)
		{
			if(filters[x].getSelection())
				g.metaDataToCheck.add(TrackElementManager.metaWeCanChange[x]);
		}
	}
	
	private void refreshEnableState()
	{
		// Only the enabled state changes; greyed-out boxes keep their checked values and are still
		// saved by getFromDialog.
		boolean en=allEnabled.getSelection();
		enableLocal.setEnabled(en);
		enableRemote.setEnabled(en);
		
		for(int x=0;x<filters.length;x++)
			filters[x].setEnabled(en);
	}

	
	private void createHelp(Composite c)
	{
		Label help=new Label(c,SWT.WRAP|SWT.LEFT);
		String msg="Meta Data Updates can help you find tracks where the meta data (genre, artist, album, ratings, etc.) have changed but the (music) data has not changed. " +
				"Once identified, you can choose to update the meta data in either the local or remote library, depending on these settings.";
		help.setText(StringUtil.wrap(msg,HELP_WRAP_CHARS));		
	}
	protected void initComponents()
	{		
		createHelp(composite);
		Group settingsGroup = newGroup(composite, "Meta Data Update Settings");
		allEnabled=newCheck(settingsGroup,"Enable CRC and meta data checking feature");
		allEnabled.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				refreshEnableState();
			}
		});
		enableLocal=newCheck(settingsGroup, "Enable local library meta data updates");
		enableRemote=newCheck(settingsGroup, "Enable remote library meta data updates");
		// span is used both for the items group's own layout data and for the note label, which
		// spans that many columns inside the group.
		int span=6;
		Group settingsGroup1 = newGroup(composite, "Meta Data Items",span);
		settingsGroup1.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,span));
		int nf=TrackElementManager.metaWeCanChange.length;
		filters=new Button[nf];
		for(int x=0;x<nf;x++)
			filters[x]=newCheck(settingsGroup1,""+TrackElementManager.metaWeCanChange[x]);

		Label warn=newLabel(settingsGroup1,"Note: Some meta data is read-only, and can't be changed. This includes 'Date Added'");
		warn.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,span));
		finishedComponents();
	}

	protected void restoreButtonPressed()
	{
		// Restoring turns the three switches back on and re-enables the item boxes, but leaves
		// their checked state unchanged.
		allEnabled.setSelection(true);
		enableLocal.setSelection(true);
		enableRemote.setSelection(true);
		refreshEnableState();
	}



}
