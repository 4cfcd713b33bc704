/*
 * Property page for general behavior flags, the sync direction and the folder layout used for new
 * tracks. Each FileMode ties a mode number stored in Globals.fileMode to its description and the
 * radio button made for it in initComponents, so applyToDialog, getFromDialog and
 * restoreButtonPressed all walk fileModes instead of naming buttons. The sync-direction radios are
 * optional: each method that uses them checks modeSync for null, and without them the sync action
 * is fixed at 3.
 */
package ss.gui.properties;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;

public class GeneralProperties extends PropertyPage implements SuperSyncConstants
{
	private Button avoidDuplicates,startupCheck,openLibOverviewAtStartup;
	private Button checkForUpdateCheck;
	private Button transferOpenCheck;
	
	/**
	 * radio is assigned by initComponents; because these instances are static, building another
	 * page replaces the buttons an earlier page stored here.
	 */
	static final class FileMode
	{
		FileMode(int m,String d)
		{
			mode=m;
			desc=d;
		}
		String desc;
		int mode;
		Button radio;
	}
	static FileMode itunesorg=new FileMode(2,"Use Kind/Artist/Album (iTunes 10 Organized)");
	static FileMode itunesold=new FileMode(3,"Use Artist/Album (Older iTunes mode)");
	static FileMode ss_2=new FileMode(1,"Use Genre/Artist/Album");
	
	/**
	 * Array order sets the on-screen order of the radios, not the mode numbers.
	 */
	static FileMode[] fileModes=new FileMode[]
	{
		itunesorg,itunesold,ss_2	
	};
	
	private Button modeDownload,modeUpload,modeSync,fileModeUseParent;
	private Text extraFileExtensions;
	
	public GeneralProperties(Composite parent, int id)
	{
		super(parent, id);
	}

	public void applyToDialog(Globals g)
	{
		avoidDuplicates.setSelection(g.getAvoidDuplicates());
		startupCheck.setSelection(g.doStartupLibraryCheck);
		openLibOverviewAtStartup.setSelection(g.openLibOverviewAtStartup);		
		transferOpenCheck.setSelection(g.isAutoOpenTransferDialog());
		for(int x=0;x<fileModes.length;x++)
		{
			fileModes[x].radio.setSelection(g.fileMode==fileModes[x].mode);
		}
		fileModeUseParent.setSelection(g.getUseParentPath());
		if(modeSync!=null)
		{
			modeDownload.setSelection(g.isModeDownload());
			modeUpload.setSelection(g.isModeUpload());
			modeSync.setSelection(g.isModeSynchronize());
		}
		checkForUpdateCheck.setSelection(g.getCheckUpdate());
	}

	public void getFromDialog(Globals g)
	{
		g.setAvoidDuplicates(avoidDuplicates.getSelection());
		g.doStartupLibraryCheck=startupCheck.getSelection();
		g.openLibOverviewAtStartup=openLibOverviewAtStartup.getSelection();
		g.setCheckUpdate(checkForUpdateCheck.getSelection());
		int mode=-1;
		if(modeSync!=null)
		{
			// Checks run in order, so a later selected box overrides an earlier one: 1 for
			// download, 2 for upload, 3 for synchronize, and -1 when none is selected.
			if(modeDownload.getSelection())
				mode=1;
			if(modeUpload.getSelection())
				mode=2;
			if(modeSync.getSelection())
				mode=3;
			g.setSyncAction(mode);
		}
		else
		{
			g.setSyncAction(3);
		}
		mode=-1;
		// The selected layout radio supplies its mode number; with none selected, -1 is stored.
		for(int x=0;x<fileModes.length;x++)
		{
			if(fileModes[x].radio.getSelection())
				mode=fileModes[x].mode;
		}
		g.setFileMode(mode);
		g.setUseParentPath(fileModeUseParent.getSelection());
		g.setAutoOpenTransferDialog(transferOpenCheck.getSelection());
	}


	protected void initComponents()
	{
		Group settingsGroup = newGroup(composite, "General settings");
		transferOpenCheck=newCheck(settingsGroup, "Open transfer status dialog when synchronizing");
		avoidDuplicates = newCheck(settingsGroup, "Skip duplicates (when title, artist, and album match)");
		startupCheck = newCheck(settingsGroup,"Perform quick library check at startup");
		openLibOverviewAtStartup = newCheck(settingsGroup,"Show Library Overview at startup");
		checkForUpdateCheck=newCheck(settingsGroup,"Check for product updates periodically");
		Group file_layout=newGroup(composite,"Location for new tracks");
		// The explanatory label appears only when Source.getITunesSource() returns non-null.
		if(Source.getITunesSource()!=null)
			newLabel(file_layout,"Organize new tracks into your iTunes Media Folder as:");
		for(int x=0;x<fileModes.length;x++)
			fileModes[x].radio=newRadio(file_layout,fileModes[x].desc);
		fileModeUseParent=newCheck(file_layout,"Override above settings and use Remote Path (when available)*");
		newLabel(file_layout,"* only available if tracks are inside the Remote Library's folder");
		newLabel(file_layout,"");
		newLabel(file_layout,"Track locations and may change if iTunes 'Keep iTunes Media Folder Organized' is enabled");

		finishedComponents();
	}

	protected void restoreButtonPressed()
	{
		if(modeSync!=null)
		{
			modeSync.setSelection(true);
			modeDownload.setSelection(false);
			modeUpload.setSelection(false);
		}
		for(int x=0;x<fileModes.length;x++)
		{
			// The default layout is mode 2, the first entry in fileModes.
			fileModes[x].radio.setSelection(fileModes[x].mode==2);
		}
		fileModeUseParent.setSelection(false);
		checkForUpdateCheck.setSelection(true);
	}
	
	public String canSwitchProperty()
	{
		// When Globals.demo is set and duplicate skipping is unchecked, this message is returned
		// instead of the superclass's result.
		if(!avoidDuplicates.getSelection())
		{
			if(Globals.demo)
				return "Skip duplicates must be checked on the demo.";
		}
		return super.canSwitchProperty();
	}

}
