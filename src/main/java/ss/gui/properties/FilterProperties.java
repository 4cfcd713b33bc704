/*
 * Property page with one check box per possible global track filter, where a checked box marks
 * that filter as globally filtered. The boxes are built and read in the order returned by
 * getPossibleGlobalFilters, so that list must keep its order and length between initComponents,
 * applyToDialog and getFromDialog. applyToDialog snapshots the filter state as a string, and
 * getFromDialog compares against it so the filter table is flagged as changed only when something
 * differs.
 */
package ss.gui.properties;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;

public class FilterProperties extends PropertyPage
{
	private Button[] filters;
	String startState;
	
	public FilterProperties(Composite parent, int id)
	{
		super(parent, id);
	}

	public void applyToDialog(Globals g)
	{
		TrackFilter[] list=TrackFilterManager.getInstance().getPossibleGlobalFilters();
		for(int x=0;x<list.length;x++)
			filters[x].setSelection(list[x].isGlobalFiltered());	
		startState=TrackFilterManager.getInstance().globalFiltersToString();
	}

	public void getFromDialog(Globals g)
	{
		TrackFilter[] list=TrackFilterManager.getInstance().getPossibleGlobalFilters();
		for(int x=0;x<list.length;x++)
		{
			list[x].setGloballyFiltered(filters[x].getSelection());
		}	
		String newState=TrackFilterManager.getInstance().globalFiltersToString();
		// startState is set only by applyToDialog, which must run before this comparison.
		if(!startState.equals(newState))
			SuperSync.instance.filterTableChanged=true;
	}


	protected void initComponents()
	{
		Group settingsGroup = newGroup(composite, "Check media types you do not want visible in SuperSync",8);
		TrackFilter[] list=TrackFilterManager.getInstance().getPossibleGlobalFilters();
		filters=new Button[list.length];
		Composite sg=settingsGroup;
		for(int x=0;x<list.length;x++)
			filters[x]=newCheck(sg,list[x].getFilterName());
		finishedComponents();
	}

	protected void restoreButtonPressed()
	{
		// Restoring clears every box, so no filter stays active.
		for(int x=0;x<filters.length;x++)
			filters[x].setSelection(false);
	}

	public String canSwitchProperty()
	{
		String s=super.canSwitchProperty();
		return s;
	}
}
