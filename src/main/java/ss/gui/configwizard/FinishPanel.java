/*
 * Last page of the configuration wizard: it compares the wizard's settings with the library source
 * already open in the same slot, lists the resulting actions, and applies them when Finish is
 * pressed. show() calls determineActions(), which fills the needClose, needNew and changed flags,
 * and in the abbreviated wizard show() sets checkrebuild when nothing differs. finish() then runs
 * applySettings(), which reads those same fields to rescan, update in place, close or rebuild the
 * source and save it. Because the flags are shared fields, show() has to run before finish() or
 * applySettings() sees only their false defaults.
 */
package ss.gui.configwizard;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import ss.gui.SuperSyncApp;
import ss.gui.SyncToolBar;
import ss.gui.canvas.SLabel;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.wizard.IWizardPanel;
import ss.server.DaapSite;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.util.log.DebugLog;

/**
 * Final configuration panel
 */
public class FinishPanel extends AbstractConfigurePanel {

  public FinishPanel(ConfigureWizard wizard, IWizardPanel previous) {
    super(wizard, previous);
  }
  
  /**
   * Decision flags written by determineActions() and show() and read later by applySettings().
   */
  boolean needClose = false;
  boolean needNew = false;
  boolean changed = false;
  boolean checkrebuild = false;

  public void show() {
    
    wizard.setTitle(getString("configureWizard.finish.title"));
    
    Composite rootPanel = wizard.getPanel();
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    rootPanel.setLayout(layout);

    // Base panel (full width)
    Composite panel = new Composite(rootPanel, 0);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    panel.setLayoutData(gridData);
    layout = new GridLayout();
    layout.numColumns = 3;
    panel.setLayout(layout);

    wizard.setCurrentInfo(getString("Review your changes and proceed."));
    
    // Must run before the labels below, which are chosen from the flags it sets.
    determineActions();
    
    if (config.abreviated) {
       
     // Any detected action produces numbered steps; step is incremented after each label, so the
     // first listed step reads 1. and the next 2.
     if (changed || needClose || needNew)   
    {
      
    Source src = null;
    if (config.srcID != -1)
      src = Source.getSource(config.srcID);

    int step = 1;

    newLabel(panel,
            SWT.WRAP,
            "The following actions will be performed:");
    // When the source is closed only the close step is listed, not the in-place change step.
    if (needClose)
    {
      String msg = "Close the " + config.sourceName + " library containing " + src.getLibrarySize() + " tracks.";
      newLabel(panel, SWT.WRAP, "\n  " + step++ + ". " + msg);
    }
    else if (changed)
    {
      newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Make selected changes to the " + config.sourceName + " library.");
    }
    
    if (needNew)
    {
          String noteMsg = "\nDepending on the how big your library is, the initial reading of the library can take several minutes. (This is a read-only process to determine which tracks are on disk.) ";
          newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Set up a " + config.sourceName + " library.");
          // A second step names the data the new library will read; modes 2, 6 and 7 add no extra
          // step.
          switch (config.libMode()) {
            case 0: // iTunes XML
              newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Import the iTunes library file: ");
              newPath(panel, config.iTunesXML);
              break;
            case 1: // media directory
              newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Read track meta data from:");
              newPath(panel, config.getMainLibraryPath());
              newLabel(panel, SWT.WRAP, noteMsg);
              break;
            case 3: // music server
              newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Connect to music server.");
              break;
            case 4: // iPod or iPhone
              newLabel(panel, SWT.WRAP, "\n  " + step++ + ". Read list of tracks/playlists from iPod or iPhone");
              newLabel(panel, SWT.WRAP, noteMsg);
              break;
            default:
              break;
            }
    }
    
      } //changed
      else {
          // With nothing to change, Finish becomes a rescan: applySettings() sees checkrebuild and
          // only rescans the existing source.
          checkrebuild = true;
          newLabel(panel, SWT.WRAP,
                  "No changes were detected. \n\n"
                  + "Click Finish to start a rescan of this library. "
                  + "\nA rescan will attempt to find any new music tracks, "
                  + "and will remove any missing tracks not found.\n\n"
                  + "Click Cancel to exit.");
      }
    } 
    else //not abreviated wizard
    {
      // The full wizard shows one fixed message instead of a list of actions.
      newLabel(panel,
            SWT.WRAP,
            "configureWizard.finish.message");
    }
  }

  /**
   * Adds a path display spanning two of the panel's three grid columns, showing the file or
   * directory the new library will read.
   */
  public void newPath(Composite parent, String filePath) {
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.heightHint = 40;
    gd.verticalSpan = 3;
    SLabel info = new SLabel(parent, 18624);
    info.setLayoutData(gd);
    info.setText(filePath);
  }
  
  /**
   * Check lib type and compare the settings with the current source
   * to decide whether it must be closed, changed or newly set up.
   */
  public void determineActions() {
    int sid = config.srcID;
    Source src = null;

    // needNew starts true, so a slot with no existing source is set up from scratch.
    needNew = true;

    switch (config.libMode()) {
      // Mode 7 creates nothing; the only possible action is closing whatever source occupies the
      // slot.
      case 7:
        needNew = false;
        needClose = (Source.getSource(sid) != null);
        return;
      default:
            break;
    }

    if (sid != -1)
      src = Source.getSource(sid);
    // An existing source is kept unless a difference found below forces closing it.
    if (src != null) {
      needNew = false;
      changed = false;

      if (src.isReadOnly() != config.getReadOnly()) {
        changed = true;
      }
      
        // Paths are compared by position, so the same directories in another order also count as a
        // change; a different count, e.g. one original directory against two configured, closes
        // the source outright.
        if (config.filePaths.size() == config.origPaths.size()) {

          for (int x = 0; x < config.filePaths.size(); x++) {
            if (!config.filePaths.get(x).equals(
                    config.origPaths.get(x))) {
              needClose = true;
              changed = true;
            }
          }
        }
        else
        {
          needClose = true;
          changed = true;
        }

      // A local source must close when it switches between the iPod, plain directory and iTunes
      // XML kinds.
      if (src instanceof LocalDirectorySource)
      {
        
        if (config.isIPod() && !src.isIPodSource())
          needClose = true;
        if (!config.isIPod() && src.isIPodSource())
          needClose = true;
        
        if (config.isITunes() != src.isXMLSource())
          needClose = true;
      }
      
      if (src instanceof NetSource)
      {
        NetSource ns = (NetSource) src;
        DaapSite ds = ns.getSite();
        // A network source belongs to one server; a different host and port means closing it.
        if (!ds.hostAndPort().equals(config.site.hostAndPort()))
        {
          needClose = true;
          changed = true;
        }
      }
      
      
      if (config.isBlank())
        needClose = true;

      if (config.isITunes())
      {
        String old = src.getITunesXMLPath();
        String cur = config.iTunesXML;
        
        // A null stored XML path counts as a different file.
        if (old == null || !old.equals(cur))
          needClose = true;
      }
      
      if (needClose)
        changed = true;
    }
    // Closing implies building a replacement, so needNew follows needClose.
    if (needClose)
      needNew = true;
  }

  public void applySettings() throws Exception {
    int sid = config.srcID;
    Source src = null;

    boolean isITunes = config.isITunes();

    if (config.srcID != -1)
      src = Source.getSource(sid);

    if (src != null) {
        
        // The rescan path returns before any read-only update, index-file setup or save.
        if (checkrebuild) {
              EventManager.instance.actionRescan(src);
              return;
          }

      // Without a close, settings are applied in place: the read-only flag is pushed to the source
      // and media directory mismatches are recorded in the flags.
      if (!needClose) {
        if (src.isReadOnly() != config.getReadOnly()) {
          src.setReadOnly(config.getReadOnly());
          changed = true;
        }

        for (MediaDirectory m : src.getMediaDirectories()) {
          if (!m.getDirectoryPath().equals(config.getMusicPath(m)))
          {
            changed = true;
            if (m.isMainLibrary())
              needClose = true;
          }
        }
      } else {
        // Clearing src lets the creation block below build a new source for the same slot.
        SuperSyncApp.instance.closeSource(src);
        src = null;
      }
    }

    if (src == null) {
      SyncToolBar.instance.switchStatus(SyncToolBar.kDefaultState);

      // Any failure while creating, including a missing XML file, is reported in a message box and
      // leaves src null, so nothing is saved.
      try {
        switch (config.libMode()) {
          case 0: // iTunes XML
            File xml = config.validITunesXMLFile(false, false);
            if (xml == null)
              throw new Exception("iTunes XML not found: ");

            if (src != null)
            {
              SuperSyncApp.instance.closeSource(src); 
              src = null;
            }
            
            // sid is passed so the new source takes the same slot.
            src = EventManager.instance.newITunesXMLSourceWithProgress(xml, sid, config.getReadOnly());
            if (src != null)
            if (sid == 1)
              src.setReadOnly(true);
            break;

          case 1:
          case 2:                      
            src = SourceFactory.createLocalDirectorySource(sid, new File(config.getMainLibraryPath()));
            break;
          case 3: // music server
            if (src != null)
            {
              SuperSyncApp.instance.closeSource(src); 
              src = null;
            }
            src = EventManager.instance.actionConnectToServer(config.site);
            break;
          // Modes 6 and 7 create no source, so src stays null and nothing is saved.
          case 6:
            if (src != null)
            {
              SuperSyncApp.instance.closeSource(src); 
              src = null;
            }
            break;
          case 4: // iPod or iPhone
            src = SourceFactory.createIPodSource(config.getIPODDir());
            break;
          case 7:
            break;
          default:
            logger.error("Error with mode!");
        }
      } catch (Throwable th) {
        DebugLog.report(th);
        MessageBoxFactory.showError(null, "Error creating library", th.getMessage());
        src = null;
      }
    }

    if (src != null) {

      // A new or kept source gets the configured read-only setting and a quick check; a non-empty
      // message is shown but does not stop the save.
      src.setReadOnly(config.getReadOnly());
      String errMsg = src.quickValidate();
      if (errMsg.length() > 0)
        MessageBoxFactory.showError(null, "Error check failed", errMsg);
      
      if (!src.hasIndexFile())
      {
        File f = null;
          // A source without an index file gets the local or remote data file by slot; any slot
          // other than 0 or 1 throws, and finish() reports the exception.
          switch (config.srcID)
            {
                case 0: // local
                    f = Directories.getInstance().getLocalDataFile();
                    break;
                case 1: // remote
                    f = Directories.getInstance().getRemoteDataFile();
                    break;
                default:
                    throw new IllegalArgumentException("bad sid");
            }
          src.setIndexFile(f);
      }
      
      src.save();
    }
  }

  @Override
  public void finish() {
    // The wizard window is disposed and config marked completed before applying; dialogs raised
    // while applying use a null parent, and exceptions are reported rather than rethrown.
    wizard.switchToClose();
    config.completed = true;
    config.getWizardWindow().dispose();
    try {
      applySettings();
    } catch (Exception e) {
      logger.report(e);
    }
  }

  @Override
  public boolean isPreviousEnabled() {
    return true;
  }

  /**
   * As the last page, Next is off, Previous and Finish are on, and getFinishPanel() returns this
   * panel itself.
   */
  @Override
  public boolean isNextEnabled() {
    return false;
  }
  
  @Override
  public IWizardPanel getFinishPanel()
  {
    return this;
  }
  
  @Override
  public boolean isFinishEnabled() {
    return true;
  }
}
