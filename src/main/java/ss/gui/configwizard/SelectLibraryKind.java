/*
 * A wizard step that chooses the kind of music library. Each radio button's id is a library mode
 * number, which itemSelected stores directly in the config. show offers server, folder, iPod,
 * iTunes and optionally cloud choices for remote configs, and iTunes, folder and "None" otherwise.
 * refresh describes the existing source and syncs the radios to the config's mode, and
 * getNextPanel maps that mode to the next panel.
 */
package ss.gui.configwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import ss.gui.wizard.IWizardPanel;
import ss.sources.LocalDirectorySource;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;

public class SelectLibraryKind extends AbstractConfigurePanel {

  public SelectLibraryKind(ConfigureWizard wiz, IWizardPanel previous) {
    super(wiz, previous);
  }

  /**
   * Radios not created for the current config stay null, so refresh null-checks them; diskRadio is
   * created in both branches and is used unchecked.
   */
  private Button  itunesRadio;
  private Button    diskRadio;
  private Button clearLibraryRadio;
  private Button    serverRadio;
  private Button    iPodRadio;
  private Button    noRadio;

  private CLabel    libraryInfo;
  private Button cloudRadio;


  public void show() {
    
    if (config.isLocal()) {
      wizard.setTitle("Local Music Library");
      wizard.setCurrentInfo(getString("Set the location of your primary music library."));
    }
    else if (config.isRemote()) {
      wizard.setTitle("Remote Music Library");
      wizard.setCurrentInfo(
          getString("Set the type of remote library to synchronize with."));
    }

    Composite rootPanel = wizard.getPanel();

    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    rootPanel.setLayout(layout);

    Composite panel = new Composite(rootPanel, SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    panel.setLayoutData(gridData);

    Group group;
    
    layout = new GridLayout();
    layout.numColumns = 2;
    panel.setLayout(layout);

    // -------------------------------------------------------------------------
    // library info
    // -------------------------------------------------------------------------
    group = newGroup(panel, "Existing "+config.sourceName+" Library");

    // Left empty here; refresh fills in the description.
    libraryInfo = new CLabel(group, SWT.NONE);
    // refresh sets text
    
    group = newGroup(panel, "Set Library Type");

    // Radio ids are mode numbers: 3 server, 1 folder, 4 iPod, 0 iTunes, and 6 cloud only when
    // kAllowCloud is set; the local branch uses 0, 1 and 7.
    if (config.isRemote()) {
      serverRadio = 
        addRadio(group, "SuperSync Server (on another computer)", 3);
      diskRadio = 
        addRadio(group, "Media Folder (disk, network drive, etc.)", 1);
      iPodRadio = 
        addRadio(group, "iPod/iPhone/iPad (read-only)", 4);
      itunesRadio = 
        addRadio(group, "iTunes Library XML file (read-only)", 0);
      if (SuperSyncConstants.kAllowCloud) {
          cloudRadio = addRadio(group, "Online Cloud (Amazon)", 6);
      }
    } else {
      itunesRadio = 
        addRadio(group, "iTunes Library (Recommended)", 0);
      diskRadio =  
        addRadio(group, "Media Folder (disk, network drive, etc.)", 1);
      noRadio =
        addRadio(group, "None", 7);
    }

    refresh();
  }

  /**
   * Selects the library mode based on what the source says about itself.
   */
  public void refresh() {

    Source src = null;
    
    // A negative srcID means there is no existing source to describe.
    if (config.srcID >= 0)
      src = Source.getSource(config.srcID);

    // Without a source, a local config is reset to mode 0 and the label reports whether the
    // default iTunes XML is valid; a remote config keeps its mode and gets an empty label.
    if (src == null) {
      libraryInfo.setText("");
      
      if (config.isLocal()) {
        config.setLibMode(0);
        if (config.iTunesXMLValid()) 
          libraryInfo.setText("Found default iTunes Library"); 
        else 
          libraryInfo.setText("Default iTunes music library not found.");
      }
    } else {
      
      boolean  isDisk = (src instanceof LocalDirectorySource);
      boolean  isNetwork = (src instanceof NetSource);
      boolean  isReadOnly = src.isReadOnly();
      boolean  isITunes = src.isXMLSource();
      boolean isCloud = src.isCloud();
      
      String msg = "";
      // Later checks override earlier ones: a source that is both disk and XML ends in mode 0, and
      // a cloud source always ends in mode 6.
      if (isNetwork) {
        msg = "Network library ";
        config.setLibMode(3);
      }
      if (isDisk) {
        msg = "Disk library ";
        config.setLibMode(1);
      }
      if (isITunes) {
        msg = "iTunes Library ";
        config.setLibMode(0);
      }
      if (isCloud) {
        config.setLibMode(6);
        msg = "Cloud Library ";
      }
        
      // Example: sourceKind "Disk", read-only, 120 tracks gives "Disk Library [read only] contains
      // 120 tracks."
      msg = src.sourceKind()+" Library ";
      
      if (isReadOnly) msg += "[read only] ";
      msg += "contains ";
      msg += src.getLibrarySize();
      msg += " tracks.";
      libraryInfo.setText(msg);
    }

    if (iPodRadio != null) iPodRadio.setSelection(config.isIPod());
    if (itunesRadio != null) itunesRadio.setSelection(config.isITunes());
    if (cloudRadio != null) cloudRadio.setSelection(config.isCloud());
    
    diskRadio.setSelection(config.isDisk());
    if (clearLibraryRadio != null) clearLibraryRadio.setSelection(config.isBlank());
    
    if (serverRadio != null) {
      serverRadio.setSelection(config.isServer());
      // The server choice is enabled only for remote configs.
      serverRadio.setEnabled(config.isRemote());
    }
  }


  @Override
  public boolean isNextEnabled() {
    // Next is always allowed, because the config always holds some mode.
    return true;
  }

  @Override
  public IWizardPanel getNextPanel() {

    // Modes 0, 1, 2 and 4 go to the location panel, 3 to the server list and 7 to finish; any
    // other mode, including cloud mode 6, logs an error and returns null.
    switch (config.libMode()) {

    case 2: // SuperSync media folder
    case 1: // media folder: go to media directory selection panel
    case 4: // iPod
      return new LibraryLocationPanel(config, this);

    case 0:      // go to existing iTunes music directory/library panel
      return new LibraryLocationPanel(config, this);

    case 3: {// go to list of servers
      return new ChooseServerPanel(config, this);
    }
    
    case 7: // none
      return new FinishPanel(config, this);

    default:
      logger.error("bad choice? :");
    }
    return null;
  }

  @Override
  public void itemSelected(int b) {
    // The radio id is the mode number; nothing is refreshed until refresh is called again.
    config.setLibMode(b);
  }
}
