/*
 * Lets the user pick the main media directory or, in iTunes mode, the iTunes library XML file, and
 * decides whether the wizard may go on. show() builds the widgets and may reset the main library
 * path to a default chosen by library mode, then calls refresh(). refresh() rechecks the chosen
 * path or XML file and stores the result both in nextEnabled and in the config. Button ids come
 * back through itemSelected: 3 opens the XML file dialog, 1002 opens the directory dialog, and
 * 1000/1001 copy the read-only check box into the config. The iPod search runs as a background
 * task that the calling thread polls until it is done.
 */
package ss.gui.configwizard;

import java.io.File;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import ss.gui.canvas.SLabel;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.wizard.IWizardPanel;
import ss.itunes.ITunesUtil;
import ss.platform.Platform;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.NuFiles;
import ss.util.StringUtil;

public class MoreLibraryLocationsPanel extends AbstractConfigurePanel implements SuperSyncConstants, Version {

  /**
   * Label showing the main library directory; only newPath creates it, so it stays null in iTunes
   * mode and refresh writes to it only when non-null.
   */
  SLabel path;
  Button   pathSetButton;
  
  /**
   * Created only by newFileSector, which show calls in iTunes mode; refresh treats a non-null
   * value as the signal to validate the XML file.
   */
  SLabel   filePathLabel = null;
  /**
   * Serves both as the index into the three key tables below and as the button id that
   * itemSelected receives for the XML "Set..." button.
   */
  static final int kChooseITunesXML = 3;

  /**
   * Set in show only when a read-only check box exists: the main path itself for blank or iTunes
   * configs, otherwise the main path plus a separator plus "SuperSync_New".
   */
  String   savePath = "";
  
  /**
   * Keys are looked up by the same id passed to newFileSector and fileInfo; the trailing comments
   * give each entry's index.
   */
  public static final String kFileGroupNames[] = {
    "LibraryLocationPanel.music_dir",      // 0
    "LibraryLocationPanel.music_downloads",     // 1
    "LibraryLocationPanel.music_uploads",       // 2
    "LibraryLocationPanel.itunes_xml",         // kChooseITunesXML = 3
  };
  
  public static final String kRemoteFileInfo[] = {
    "LibraryLocationPanel.remote_music_dir_info", // 0
    "LibraryLocationPanel.remote_downloads_info", // 1
    "LibraryLocationPanel.remote_uploads_info",   // 2
    "LibraryLocationPanel.itunes_xml_info",       // kChooseITunesXML = 3
  };

  public static final String kLocalFileInfo[] = {
    "LibraryLocationPanel.local_music_dir_info", // 0
    "LibraryLocationPanel.local_downloads_info", // 1
    "LibraryLocationPanel.local_uploads_info",   // 2
    "LibraryLocationPanel.itunes_xml_info",       // kChooseITunesXML = 3
  };

  /**
   * Recomputed from scratch on every refresh; it stays false until show has run refresh once.
   */
  boolean  nextEnabled = false;
  
  public MoreLibraryLocationsPanel(ConfigureWizard wiz, IWizardPanel previous) {
    super(wiz, previous);
  }


  public void show() {
    wizard.setTitle("Additional Library Directories");
    wizard.setCurrentInfo(getString("Configure additional library directories."));
    // The assert only runs when the JVM has assertions enabled; otherwise iPod or server configs
    // still reach the code below.
    assert( ! (config.isIPod() || config.isServer())); // should never get here!
      
    Composite rootPanel = wizard.getPanel();

    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    rootPanel.setLayout(layout);

    Composite panel = new Composite(rootPanel, SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    panel.setLayoutData(gridData);
    
    layout = new GridLayout();
    layout.numColumns = 2;
    panel.setLayout(layout);

    
    // A reset is needed when srcID has no source or the source's iPod kind no longer matches the
    // config; iTunes mode forces a reset below as well.
    boolean resetDirectories = false;
    
    Source src = Source.getSource(config.srcID);
    if (src == null) {
      resetDirectories = true;
    } else if (src.isIPodSource() != config.isIPod()) {
      resetDirectories = true;
    }

    createReadOnly(panel);
    
    Group iTunesGroup = null;
    if (config.isITunes()) {
      // Runs before the widgets exist; any validation failure is swallowed here and reported later
      // by refresh.
      resetXMLMusicLib();
      iTunesGroup = newFileSector(panel, kChooseITunesXML, config.iTunesXML);
      resetDirectories = true;
      
      Label help = new Label(iTunesGroup, SWT.NONE);
      
      String helpText;
      if (config.isLocal())
        helpText = "Click 'Set...' to set the path to your active 'iTunes Music Library.xml' file. This file is located in your Music/iTunes directory.\n"+
        "You must select your own user account's iTunes XML File. If you can't find it, you can search for it using your operating system's Find utility.";
      else
        helpText = "Click 'Set...' to locate the 'iTunes Music Library.xml' file you want to read.";
      
      // Wrapped at 65 characters so the label does not widen the two-column layout.
      help.setText(StringUtil.wrap(helpText, 65));
      
      GridData helpGridData = new GridData(GridData.FILL_BOTH);
      helpGridData.horizontalSpan = 2;
      help.setLayoutData(helpGridData);
      
    } else {
      newPath(panel, "Main Media Directory");
    }
    
    // Must come before the main path is read for savePath and before refresh, so both see the new
    // default.
    setDefaultDirectories(resetDirectories);
    if (readOnlyCheck != null) {
      boolean isReadOnly = config.getReadOnly();
      readOnlyCheck.setSelection(isReadOnly);
      readOnlyCheck.setEnabled(config.allowReadOnlyCheck());

      String dir = config.getMainLibraryPath();
      
      // Example: main path "/music" in a folder config gives "/music" + separator +
      // "SuperSync_New".
      if (config.isBlank() || config.isITunes())
        savePath = dir;
      else
        savePath = dir + Globals.PATH_SEPARATOR + "SuperSync_New";
    }
    
    panel.pack();

    refresh();
  }
  
  /**
   * Every exception from validation is discarded, so a missing or bad XML file never stops the
   * panel from being built or a choice from being made.
   */
  private void resetXMLMusicLib() {
    try {
      config.validITunesXMLFile(true, true);
    } catch (Exception e) {}
  }

  /**
   * id must lie in 0..3; local and remote configs read different key tables.
   */
  String fileInfo(int id) {
    if (config.isLocal()) 
      return kLocalFileInfo[id];
    else
      return kRemoteFileInfo[id];
    
  }
  
  /**
   * Creates the controls for the main media directory and sets path.
   */
  public void newPath(Composite parent, String groupTitle) {

    // Precondition: at most one live main-path label per panel.
    assert  path == null || path.isDisposed();
    
    Group group = newGroup(parent, groupTitle);

    // -------------------------------------------------------------------------
    // set music directory button
    // -------------------------------------------------------------------------
    final Button button = newButton(group, 1002, SWT.PUSH, "Set...");
    
    // Id 1002 is the one itemSelected routes to chooseDir.
    pathSetButton = button;
    // Null layout data lets GridLayout give the button its default cell.
    button.setLayoutData(null);

    // -------------------------------------------------------------------------
    // info in the row above the directory
    // -------------------------------------------------------------------------
    final SLabel info = new SLabel(group, SWT.WRAP);
    
    String msg = fileInfo(0);
    // In iPod mode the generic text is replaced by iPod-specific guidance.
    if (config.isIPod()) 
      msg = "Select the iPod volume or its 'iPod_Control' directory.";
    
    setLanguageText( info, msg); 

    // Spans both columns with a fixed 60-pixel height hint; applied to the path label below.
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.heightHint=60;
    gd.verticalSpan = 3;

    // -------------------------------------------------------------------------
    // directory path name value
    // -------------------------------------------------------------------------
    final SLabel label = new SLabel( group, SWT.LEFT | SWT.BORDER | SWT.WRAP | SWT.TOP );
    
    this.path = label;
    label.setLayoutData(gd);

  }

  /**
   * The button gets the sector's own id, so for the XML sector itemSelected receives
   * kChooseITunesXML; each call replaces filePathLabel, and the empty text is filled in later by
   * refresh.
   */
  public Group newFileSector(Composite parent, final int id, String filePath) {
    Group group = newGroup(parent, kFileGroupNames[id]);

    // -------------------------------------------------------------------------
    // set music directory button
    // -------------------------------------------------------------------------
    Button button = newButton(group, id, SWT.PUSH, "Set...");
    button.setLayoutData(null);

    final SLabel info = new SLabel(group, SWT.WRAP);

    String msg = fileInfo(id);
    setLanguageText( info, msg); 

    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.heightHint=60;
    gd.verticalSpan = 3;
    filePathLabel = new SLabel( group, SWT.LEFT | SWT.BORDER | SWT.WRAP | SWT.TOP );
    filePathLabel.setLayoutData(gd);
    filePathLabel.setText("");
    
    return group;
  }

  /**
   * Searches for the iPod directory in a background task while showing progress,
   * and waits until the search is done.
   */
  private File getIPodDirWithProgress() {

    FindIPodAsync thread = new FindIPodAsync();

    // Starts the search under a progress dialog; the loop below blocks this thread until the task
    // sets done.
    ProgressDialog.doProgressTaskIgnoreErrors(null, thread);

    try {
      // Polls every 100 ms; an interrupt ends the wait early and returns whatever f holds at that
      // point, which may be null.
      while (!thread.done) {
        Thread.sleep( 100 );
      }
    } catch (InterruptedException e) { /*ignore*/ }

    return thread.f;
  }
  
  /**
   * A remote config is checked against the local source and a local config against the remote one;
   * a missing source skips its check, and the result is false if neither check applies.
   */
  private boolean checkFileOverlapping(String dir) {
    boolean overlap = false;
    if (config.isRemote()) {
      if (Source.getLocal() != null) {
        overlap = Source.getLocal().checkFileOverlapping(dir);
      }
    }
    
    if (!overlap) {
      if (config.isLocal()) {
        if (Source.getRemote() != null) {
          overlap |= Source.getRemote().checkFileOverlapping(dir);
        }
      }
    }

    return overlap;
  }

  /**
   * Does nothing when reset is false. Modes 0, 1, 2 and 4 each pick a default directory; any other
   * mode leaves f null and the path unchanged.
   */
  private void setDefaultDirectories(boolean reset) {

    String dir = config.getMainLibraryPath();

    if (reset) {
      File f = null;
      switch(config.libMode()) {

      case 0: // iTunes
        f = ITunesUtil.getITunesMusicDir();
        if (f == null) { 
          f = ITunesUtil.getDefaultMusicDir();
        }
        break;
      case 1: // media folder
      {
          String fp = SuperSync.instance.getGlobals().getLastRemoteFileDir();
          f = null;
          // The last remote directory is used only if it still exists; otherwise the default music
          // directory is used.
          if (fp.length() > 0) {
            f = new File(fp);
            if (!f.exists())
              f = null;
          }
          if (f == null)
            f = ITunesUtil.getDefaultMusicDir();
          break;
      }
      case 2: { // SuperSync media folder: first empty "music" directory
        f = new File(Globals.getEtcDir(), "music");
        
        if (!NuFiles.isEmptyDir(f)) {
          // Tries music1 to music8. Example: music and music1 are non-empty and music2 is empty,
          // so music2 is chosen; if none is empty, f ends as music8.
          for (int x = 1; x <9; x++) {
            f = new File(Globals.getEtcDir(), "music"+x);
            if (NuFiles.isEmptyDir(f))
              break;
          }
        }
        break; // prevent next option
      }
      case 4: { // iPod
        f = getIPodDirWithProgress();
        break;
      }
      }

      if (f != null) {
        dir = f.getAbsolutePath();
        if (checkFileOverlapping(dir))
          dir = "";
        config.setMainLibraryPath(dir);
      }

    }
  }

  /**
   * Show a directory browser for selection of a directory
   */
  public void chooseDir(int groupId, String selectedDir) {
    // A null starting directory is treated as an empty filter path.
    if (selectedDir == null)
      selectedDir= "";
    logger.println("Choose dir.."+groupId+" dir="+selectedDir);

    DirectoryDialog directoryDialog = new DirectoryDialog(wizard.getWizardWindow());
    directoryDialog.setFilterPath(selectedDir); // currently selected dir
    directoryDialog.setMessage("Please select a directory and click OK");

    String dir = directoryDialog.open();

    // open returns null on cancel, and the config is then left untouched.
    if( dir != null ) {
      if (config.isIPod()) {
        // Maps the chosen volume to its iPod directory; on null an error is shown and the config
        // keeps its old path.
        File ipodDir = config.getIPODDir(dir);
        if (ipodDir==null) {
          MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(),
              "iPod not found", 
              "The iPod directory 'iPod_Control' was not found. \n"+
              "If you can, select it manually. Your iPod needs to be accessible as a disk volume. \n"+
              "Check the online FAQ for updates.."); 
          return;
        }
        dir = ipodDir.getAbsolutePath();
      }
      
      config.setMainLibraryPath( dir );
      
      if (config.isRemote()) {
        // Remembers the choice so that mode 1 can offer it as the default next time.
        SuperSync.instance.getGlobals().setLastRemoteFileDir(dir);
        setDefaultDirectories(false);
      }
      
      refresh();
    }
  }

  public void chooseXMLFile() {

    FileDialog fd = new FileDialog(wizard.getWizardWindow(), SWT.OPEN);
    fd.setText("Select iTunes Music Library.xml");
    
    fd.setFilterPath("");
    // Extension filters are set on all platforms except Mac.
    if (!Platform.isMac()) {
      String[] filterExt = { "*.xml", "*.*" };
      fd.setFilterExtensions(filterExt);
    }

    String selected = fd.open();
    logger.println(selected);

    // Cancel keeps the old XML path; refresh validates the new one right away.
    if (selected != null) {
      config.iTunesXML = selected;
      refresh();
    }
    
  }
  
  /**
   * call when directory changes
   */
  public void refresh() {
    
    // Set next enabled
    nextEnabled = true;
    
    // In iTunes mode Next stays off until the XML path is non-empty, passes validation, and the
    // file it yields exists; each failing refresh shows an error box.
    if (filePathLabel != null) {
      if ( config.isITunes() ) {
        nextEnabled = false;

        if (config.iTunesXML.length()>0) {

          filePathLabel.setText(config.iTunesXML);

          try {
            // The returned file is reported as the music directory, and its absence disables Next.
            File f = config.validITunesXMLFile(true, false);
            if (!f.exists()) {
              MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(), "iTunes Music Directory not Found", 
              "The iTunes Music library does not exist!\n\n"+
              "XML File: "+config.iTunesXML+"\n\n"+
              "Music Directory: "+f.getAbsolutePath()+"\n\n"+
              "Please select the active iTunes Music Library.xml file.");
            } else {
              nextEnabled = true;
            }
          } catch (Exception ex) {
            MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(), "XML File Not Found", ex.getMessage()+"\nFile: "+config.iTunesXML);
            nextEnabled = false;
          }
        }
      }
    }
    
    // With no file paths, modes 1 and 2 always disable Next and mode 4 does so only when no iPod
    // directory is found; other modes keep the value set above.
    if (config.filePaths.size() == 0) {
      switch(config.libMode()) {

      case 1: // media folder
      case 2: // SuperSync media folder
        nextEnabled = false;
      break;
      case 4: // iPod
        if (config.getIPODDir() == null) {
          nextEnabled = false;
        }
      break;
      }
    }
    
      boolean hasMain = false;
      boolean exists = false;
      // If several entries are marked main library, the last one decides the shown path and the
      // exists flag.
      for (Iterator iterator = config.filePaths.iterator(); iterator.hasNext();) {
        MediaDirectory m = (MediaDirectory) iterator.next();
        
        m.getDir();
        if (m.isMainLibrary()) {
          if (path != null) {
            path.setText(m.getDirectoryPath());
          }
          hasMain = true;
          exists = m.has();
        }        
      }

      // When a main library exists, modes 1 and 2 require its directory to exist (has()); mode 4
      // still needs an iPod directory.
      if (hasMain) {
        switch(config.libMode()) {

        case 1: // media folder
        case 2: // SuperSync media folder
          if (!exists)
            nextEnabled = false;
        break;
        case 4: // iPod
          if (config.getIPODDir() == null) {
            nextEnabled = false;
          }
        break;
        }
      }

    // Pushes the result into the config as well as the field returned by isNextEnabled.
    config.setNextEnabled( nextEnabled );
  }

  @Override
  public boolean isNextEnabled() {
    return nextEnabled;
  }

  @Override
  public IWizardPanel getNextPanel() {
    return new FinishPanel(config, this);
  }

  @Override
  public void itemSelected(int b) {

    // For id 3 the dialog's own refresh runs before resetXMLMusicLib, so validation messages come
    // from the newly chosen file.
    switch(b) {
    case kChooseITunesXML:
      chooseXMLFile();
      resetXMLMusicLib();
      break;
    case 1000:
    case 1001:
      if (readOnlyCheck != null)
        config.setReadOnly( readOnlyCheck.getSelection() );
      refresh();
      break;
    case 1002:
      chooseDir(b, config.getMainLibraryPath());
      break;
    }
  }
  
}
