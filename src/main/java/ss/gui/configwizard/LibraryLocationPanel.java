/*
 * Wizard page where the user picks the library's data: a main media directory (a plain folder or
 * an iPod volume) or, in iTunes mode, an iTunes XML file, plus a read-only choice. show() builds
 * the widgets for the current mode, may fill in a default main path through
 * setDefaultDirectories(), and calls refresh(), which recomputes whether Next is allowed. Button
 * presses arrive in itemSelected(), which routes them to chooseDir(), chooseXMLFile() or the
 * read-only flag, and each of these ends in refresh(). Choices are stored in config, and the next
 * page is always a FinishPanel.
 */
package ss.gui.configwizard;

import java.io.File;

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

/**
 * The Library location panel in the configuration wizard
 */
public class LibraryLocationPanel extends AbstractConfigurePanel implements SuperSyncConstants, Version {

  /**
   * Labels showing the chosen main directory and the chosen XML file; refresh() writes each only
   * when it was created for the current mode.
   */
  SLabel path, filePathLabel = null;
  Button pathSetButton;
  /**
   * Index of the iTunes XML entry in the string tables below and also the id of its Set... button,
   * as handled in itemSelected().
   */
  static final int kChooseITunesXML = 3;
  /**
   * Derived in show(): the main path itself for blank or iTunes configurations, otherwise a
   * SuperSync_New folder inside it, e.g. main path /m gives /m, the path separator, then
   * SuperSync_New.
   */
  String savePath = "";
  /**
   * Parallel tables of text keys indexed by the same ids 0 to 3; newFileSector() uses the group
   * names and fileInfo() picks the local or remote info table.
   */
  public static final String[] kFileGroupNames = {
    "LibraryLocationPanel.music_dir",
    "LibraryLocationPanel.music_downloads",
    "LibraryLocationPanel.music_uploads",
    "LibraryLocationPanel.itunes_xml"
  };
  public static final String[] kRemoteFileInfo = {
    "LibraryLocationPanel.remote_music_dir_info",
    "LibraryLocationPanel.remote_downloads_info",
    "LibraryLocationPanel.remote_uploads_info",
    "LibraryLocationPanel.itunes_xml_info"
  };
  public static final String[] kLocalFileInfo = {
    "LibraryLocationPanel.local_music_dir_info",
    "LibraryLocationPanel.local_downloads_info",
    "LibraryLocationPanel.local_uploads_info",
    "LibraryLocationPanel.itunes_xml_info"
  };

  public LibraryLocationPanel(ConfigureWizard wizard, IWizardPanel previous) {
    super(wizard, previous);
  }
  /**
   * Result of the last refresh(), also returned by isNextEnabled().
   */
  boolean nextEnabled = false;

  public void show() {
    // srcID 0 gets the local titles; any other slot gets the remote ones.
    if (config.srcID == 0) {
      wizard.setTitle("Your Local Music Library");

      wizard.setCurrentInfo(
              getString("Set the location of your local music library."));
    } else {
      wizard.setTitle("Configure a Remote Music Library");

      if (config.isITunes()) {
        wizard.setCurrentInfo(
                getString("Choose an iTunes XML library to import. You may need read permissions set for the whole library."));
      } else {
        wizard.setCurrentInfo(
                getString("Choose a Media Folder/Directory for your Remote Library."));
      }
    }
    Composite rootPanel = wizard.getPanel();
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    rootPanel.setLayout(layout);

    // Base panel (full width)
    Composite panel = new Composite(rootPanel, 0);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    panel.setLayoutData(gridData);
    layout = new GridLayout();
    layout.numColumns = 2;
    panel.setLayout(layout);


    // Default paths are recomputed when the slot has no source yet, when the iPod choice differs
    // from the existing source, or always in iTunes mode.
    boolean resetDirectories = false;
    Source src = Source.getSource(config.srcID);

    if (src == null) {
      resetDirectories = true;
    } else {
      if (src.isIPodSource() != config.isIPod()) {
        resetDirectories = true;
      }
    }

    createReadOnly(panel);

    if (config.isITunes()) {
      // resetXMLMusicLib() drops any validation error; refresh() below repeats the check and shows
      // its errors.
      resetXMLMusicLib();

      Group g = newFileSector(panel, kChooseITunesXML, config.iTunesXML);

      resetDirectories = true;

      Label help = new Label(g, SWT.NONE);

      String h;

      if (config.isLocal()) {
        h = "Click 'Set...' to set the path to your active 'iTunes Music Library.xml' file. This file is located in your Music/iTunes directory.\n"
                + "You must select your own user account's iTunes XML File. If you can't find it, you can search for it using your operating system's Find utility.";
      } else {
        h = "Click 'Set...' to locate the 'iTunes Music Library.xml' file you want to read.";
      }
      // Wrapped at 65 characters because the Label is created without SWT.WRAP.
      help.setText(StringUtil.wrap(h, 65));

      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.horizontalSpan = 2;
      help.setLayoutData(gd);
    } else {
      newPath(panel, "Main Media Directory");
    }

    setDefaultDirectories(resetDirectories);

    // savePath is derived only when the read-only checkbox exists.
    if (readOnlyCheck != null) {
      boolean isReadOnly = config.getReadOnly();
      readOnlyCheck.setSelection(isReadOnly);
      readOnlyCheck.setEnabled(config.allowReadOnlyCheck());

      String dir = config.getMainLibraryPath();
      if (!config.isBlank() && !config.isITunes()) {
        savePath = dir + Globals.PATH_SEPARATOR + "SuperSync_New";
      } else {
        savePath = dir;
      }
    }

    panel.pack(); //size
    refresh();
  }

  /**
   * Runs config's XML check with both flags set and ignores any exception it throws.
   */
  private void resetXMLMusicLib() {
    try {
      config.validITunesXMLFile(true, true);
    } catch (Exception e) {
    }
  }

  /**
   * Local configurations use the local texts and every other one the remote texts; id must be 0 to
   * 3 or the array lookup throws.
   */
  String fileInfo(int id) {
    if (config.isLocal()) {
      return kLocalFileInfo[id];
    }

    return kRemoteFileInfo[id];
  }

  public void newPath(Composite parent, String groupTitle) {
    // Only one main-directory label may be live at a time; path is replaced, not added to.
    assert path == null || path.isDisposed();

    Group group = newGroup(parent, groupTitle);

    // Browse for directory
    Button b = newButton(group, 1002, SWT.PUSH, "Set...");
    // Id 1002 routes this button to chooseDir() through itemSelected().
    pathSetButton = b;
    b.setLayoutData(null);

    // Info text
    SLabel info = new SLabel(group, SWT.WRAP);
    String msg = fileInfo(0);

    if (config.isIPod()) {
      msg = "Select the iPod volume or its 'iPod_Control' directory.";
    }


    setLanguageText(info, msg);

    // Folder path
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.heightHint = 60;
    gd.verticalSpan = 3;
    path = new SLabel(group, 18624);
    path.setLayoutData(gd);
  }

  /**
   * Builds a titled group with a Set... button whose id is the table index, its help text and an
   * empty path label that refresh() fills later; returns the group so callers can add controls.
   */
  public Group newFileSector(Composite parent, int id, String filePath) {
    Group group = newGroup(parent, kFileGroupNames[id]);

    // Browse for file
    Button b = newButton(group, id, SWT.PUSH, "Set...");
    b.setLayoutData(null);

    // Info text
    SLabel info = new SLabel(group, SWT.WRAP);
    setLanguageText(info, fileInfo(id));

    // Folder path
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.heightHint = 60;
    gd.verticalSpan = 3;
    filePathLabel = new SLabel(group, 18624);
    filePathLabel.setLayoutData(gd);
    filePathLabel.setText("");
    return group;
  }

  /**
   * Runs the iPod search as a progress task, then polls every 100 ms until it reports done; an
   * interrupt ends the wait early and returns whatever it has found, possibly null.
   */
  private File getIPodDirWithProgress() {
    FindIPodAsync thread = new FindIPodAsync();
    ProgressDialog.doProgressTaskIgnoreErrors(null, thread);

    try {
      while (!thread.done) {
        Thread.sleep(100);
      }
    } catch (InterruptedException e) {
    }

    return thread.f;
  }

  /**
   * Checks the directory against the library on the opposite side: a remote configuration against
   * the local source, a local one against the remote source; a missing source counts as no
   * overlap.
   */
  private boolean checkFileOverlapping(String dir) {
    boolean overlap = false;

    if (config.isRemote() && Source.getLocal() != null) {
      overlap = Source.getLocal().checkFileOverlapping(dir);
    }

    if (!overlap && config.isLocal() && Source.getRemote() != null) {
      overlap = Source.getRemote().checkFileOverlapping(dir);
    }
    return overlap;
  }

  private void setDefaultDirectories(boolean reset) {
    String dir = config.getMainLibraryPath();

    // With reset false the stored path is left unchanged.
    if (reset) {
      File f = null;

      switch (config.libMode()) {
        case 0: // iTunes XML
          f = ITunesUtil.getITunesMusicDir();
          if (f == null) {
            f = ITunesUtil.getDefaultMusicDir();
          }
          break;
        // Mode 1 reuses the last remote folder if it still exists, else the default music folder.
        case 1: {
          String fp = SuperSync.instance.getGlobals().getLastRemoteFileDir();
          f = null;
          if (fp.length() > 0) {
            f = new File(fp);
            if (!f.exists()) {
              f = null;
            }
          }
          if (f == null) {
            f = ITunesUtil.getDefaultMusicDir();
          }
        }
        break;
        // Mode 2 takes the first empty folder among music, then music1 to music8 under the etc
        // directory; with music and music1 full and music2 empty, music2 is chosen, and if all are
        // full music8 is used.
        case 2:
          f = new File(Globals.getEtcDir(), "music");
          if (!NuFiles.isEmptyDir(f)) {
            for (int x = 1; x < 9; x++) {
              f = new File(Globals.getEtcDir(), "music" + x);
              if (NuFiles.isEmptyDir(f)) {
                break;
              }
            }
          }
          break;
        case 4: // iPod or iPhone
          f = getIPodDirWithProgress();
          break;
      }

      // An overlapping default is replaced by an empty path so the user has to choose; a null
      // result leaves the stored path as it was.
      if (f != null) {
        dir = f.getAbsolutePath();

        if (checkFileOverlapping(dir)) {
          dir = "";
        }
        config.setMainLibraryPath(dir);
      }
    }
  }

  public void chooseDir(int id, String selectedDir) {
    // Null becomes empty so the dialog opens without a starting path.
    if (selectedDir == null) {
      selectedDir = "";
    }

    logger.println("Choose dir.." + id + " dir=" + selectedDir);

    DirectoryDialog directoryDialog = new DirectoryDialog(wizard.getWizardWindow());

    directoryDialog.setFilterPath(selectedDir);
    directoryDialog.setMessage("Please select a directory and click OK");
    String dir = directoryDialog.open();

    // Cancelling the dialog returns null and leaves everything unchanged.
    if (dir != null) {
      // For iPods the chosen folder is resolved to the iPod directory; if none is found the choice
      // is rejected with an error box.
      if (config.isIPod()) {
        File ipodDir = config.getIPODDir(dir);
        if (ipodDir == null) {
          MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(), "iPod not found", "The iPod directory 'iPod_Control' was not found. \n"
                  + "If you can, select it manually. Your iPod needs to be accessible as a disk volume. \nCheck the online FAQ for updates..");
          return;
        }
        dir = ipodDir.getAbsolutePath();
      }
      
      config.setMainLibraryPath(dir);

      // Remote choices are stored as the default that mode 1 offers next time.
      if (config.isRemote()) {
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

    // Extension filters are set on every platform except Mac.
    if (!Platform.isMac()) {
      String[] filterExt = {"*.xml", "*.*"};
      fd.setFilterExtensions(filterExt);
    }

    String selected = fd.open();
    logger.println(selected);

    if (selected != null) {
      config.iTunesXML = selected;

      refresh();
    }
  }

  public void refresh() {
    // Next starts allowed and the checks below can turn it off; only a valid XML file turns it
    // back on.
    nextEnabled = true;


    // In iTunes mode Next stays off until the XML path is non-empty and the file returned by
    // validation exists; failures are shown in message boxes.
    if (filePathLabel != null && config.isITunes()) {
      nextEnabled = false;

      if (config.iTunesXML.length() > 0) {
        filePathLabel.setText(config.iTunesXML);
            
          try {
            File f = config.validITunesXMLFile(true, false);
                    if (!f.exists()) {
                      MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(),
                              "iTunes Music Directory not Found",
                              "The iTunes Music library does not exist!"
                              + "\n\nXML File: " + config.iTunesXML
                              + "\n\nMusic Directory: " + f.getAbsolutePath()
                              + "\n\nPlease select the active iTunes Music Library.xml file.");

                    } else {
                      nextEnabled = true;
                    }
          } catch (Exception ex) {
            MessageBoxFactory.showError(wizard.getDisplay().getActiveShell(),
                              "XML File Not Found",
                              ex.getMessage() + "\nFile: " + config.iTunesXML);
            nextEnabled = false;
          }
      }
    }
            
    // With no directories configured, modes 1 and 2 cannot continue, nor can iPod mode without a
    // found iPod directory.
    if (config.filePaths.size() == 0) {
      switch (config.libMode()) {
        case 1:
        case 2:
          nextEnabled = false;

          break;
        case 4: // iPod or iPhone
          if (config.getIPODDir() == null) {
            nextEnabled = false;
          }
          break;
      }
    }

    boolean hasMain = false;
    boolean exists = false;
    // The main library entry, if any, fills the path label and records whether its directory
    // exists.
    for (MediaDirectory m : config.filePaths) {
      m.getDir();
      if (m.isMainLibrary()) {
        if (path != null) {
          path.setText(m.getDirectoryPath());
        }
        hasMain = true;
        exists = m.has();
      }
    }

    // Modes 1 and 2 need the main directory to exist; iPod mode needs a found iPod directory.
    if (hasMain) {
      switch (config.libMode()) {
        case 1:
        case 2:
          if (!exists) {
            nextEnabled = false;;
          }
          break;
        case 4: // iPod or iPhone
          if (config.getIPODDir() == null) {
            nextEnabled = false;
          }
          break;
      }
    }
 
    // The result is stored in config as well as in nextEnabled.
    config.setNextEnabled(nextEnabled);
  }

  @Override
  public boolean isNextEnabled() {
    return nextEnabled;
  }

  @Override
  public IWizardPanel getNextPanel() {
    // This page becomes the finish panel's previous page.
    return new FinishPanel(config, this);
  }

  @Override
  public void itemSelected(int i) {
    // 1002 is the main-directory button and kChooseITunesXML the XML button; 1000 and 1001 copy
    // the read-only checkbox state into config.
    switch (i) {
      case 1002: // "Set..." button of the main media directory
        chooseDir(i, config.getMainLibraryPath());
        break;
      case kChooseITunesXML:
        chooseXMLFile();

        // The XML check is rerun after the dialog, dropping any error.
        resetXMLMusicLib();
        break;
      case 1000:
      case 1001:
        if (readOnlyCheck != null) {
          config.setReadOnly(readOnlyCheck.getSelection());
        }
        refresh();
        break;
    }
  }
}
