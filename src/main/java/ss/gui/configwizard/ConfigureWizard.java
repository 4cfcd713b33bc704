/*
 * Holds the state collected by the configuration wizard: the kind of library, the source being
 * configured, its media folders, the iTunes XML path and any server site. The constructor reads
 * defaults from the existing source, settles the library mode through several setLibMode calls
 * where the last one wins, then builds the first panel via newPanel. Only one wizard is open at a
 * time: the static factories reuse or reactivate the instance kept in cw, and modal ones spin the
 * SWT event loop until onClose clears it. The isX predicates map libMode and srcID onto the
 * choices the panels branch on.
 */
package ss.gui.configwizard;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;
import ss.gui.wizard.IWizardPanel;
import ss.gui.wizard.Wizard;
import ss.itunes.ITunesUtil;
import ss.server.DaapSite;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.NetSource;
import ss.sources.Source;
import ss.util.log.Log;

public class ConfigureWizard extends Wizard {
	
	public String iTunesXML = "";

	private boolean readOnly = false;
	public DaapSite site;
	
	void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	/**
	 * iPod libraries and remote iTunes libraries are always reported read-only, whatever flag was
	 * stored.
	 */
	boolean getReadOnly() {
		if (!allowReadOnlyCheck())
			return true;
		else
			return readOnly;

	}
	

	// ///////////////////////////////////////////
	// Source set via wizard
	// ///////////////////////////////////////////
	// directories
	protected ArrayList<MediaDirectory> filePaths = new ArrayList<MediaDirectory>();
	/**
	 * Media folders the source had when the wizard opened; filePaths starts as the same entries
	 * and is the list the wizard edits.
	 */
	protected ArrayList<MediaDirectory> origPaths = new ArrayList<MediaDirectory>();

	public boolean urlSavePass = false;

	/**
	 * Checks the path is set and ends in ".xml" in any case, throwing with a message otherwise;
	 * returns null when ITunesUtil finds no music folder in the file, and otherwise makes that
	 * folder the sole main library before returning the file.
	 */
	public File validITunesXMLFile(boolean parse, boolean resetFileDirs)
			throws Exception {
		if (iTunesXML == null) {
			throw new Exception("iTunesXML not set (null)");
		}
		if (iTunesXML.equals("")) {
			throw new Exception("iTunesXML not set (empty)");
		}

		if (!iTunesXML.toLowerCase().endsWith(".xml")) {
			throw new Exception("iTunesXML does not end in .xml" + iTunesXML);
		}

		File f = new File(iTunesXML);

		String musicDir = ITunesUtil.getMusicDir(f);
		if (musicDir == null)
			return null;
		setMainLibraryPath(musicDir);

		return f;
	}

	/**
	 * Any exception from the check, including a null path, counts as invalid.
	 */
	public boolean hasValidXML() {
		try {
			validITunesXMLFile(true, false);
		} catch (Throwable th) {
			return false;
		}
		return true;

	}

	String origKind = "";
	/**
	 * Library-kind codes stored in libMode; 5 is not used here.
	 */
	static final int kiTunes = 0;
	static final int kDisk = 1;
	static final int kBlankLibrary = 2;
	static final int kConnectToServer = 3;
	static final int kiPod = 4;
	
	static final int kCloud = 6;
	static final int kNoLibrary = 7;
	

	/**
	 * Panel ids passed to newPanel and the factories; kChooseServerPanel has the same value as
	 * kConnectToServer (3), so a wizard started at kConnectToServer opens the server panel.
	 */
	static final int kWelcomePanel = 0;
	static final int kLibraryKindPanel = 1;
	static final int kLibraryLocationPanel = 2;
	static final int kChooseServerPanel = 3; 
	static final int kCloudPanel = 4; 
	static final int kFREEPanel = 5;
	
	static final int kFinishPanel = 6;
	
	
	private int libMode = kDisk;
	
	int libMode() { return libMode; }

	void setLibMode(int mode) {
		libMode = mode;
		// Changing the mode resets readOnly to true only for iPod, so any earlier setReadOnly is
		// lost on each later mode change.
		readOnly = isIPod();
	}
	

	boolean abreviated = false;
	int startPanel = -1;
	static ConfigureWizard cw = null;
	boolean completed = false;

	Log logger = Log.getLog("GUI-Wizard");

	int srcID = -1;
	String sourceName;

	public boolean isLocal() {
		if (srcID == 0)
			return true;
		else
			return false;
	}

	public boolean isRemote() {
		if (srcID == 1)
			return true;
		else
			return false;
	}

	public boolean isServer() {
		if (libMode == kConnectToServer)
			return true;
		else
			return false;
	}

	public boolean isITunes() {
		if (libMode == kiTunes)
			return true;
		else
			return false;

	}

	
	public boolean isCloud() {
		if (libMode == kCloud)
			return true;
		else
			return false;
	}
	
	public boolean isDisk() {
		if (libMode == kDisk)
			return true;
		else
			return false;
	}

	public boolean isIPod() {
		if (libMode == kiPod)
			return true;
		else
			return false;
	}

	public boolean allowReadOnlyCheck() {
		if (isIPod())
			return false;
		else if (isRemote() && isITunes())
			return false;
		else
			return true;
	}

	public boolean isBlank() {
		if (libMode == kBlankLibrary)
			return true;
		else
			return false;
	}

	public boolean isNone() {
		if (libMode == kNoLibrary)
			return true;
		else
			return false;
	}
	
	public boolean isDiskOrBlank() {
		// iPod libraries count here too, since they are folder-based.
		if (isDisk() || isBlank() || isIPod())
			return true;
		else
			return false;
	}

	public boolean iTunesXMLValid() {
		// Valid only for a ".xml" path naming an existing, non-empty file; unlike
		// validITunesXMLFile it does not read the file.
		if (iTunesXML.toLowerCase().endsWith(".xml")) {
			File f = new File(iTunesXML);
			if (!f.exists() || !(f.length() > 0))
				return false;
			else
				return true;
		} else
			return false;
	}

	/**
	 * Accepts a control folder itself, or a folder holding iPod_Control directly; otherwise climbs
	 * to the topmost existing ancestor and looks for either control folder there.
	 */
	public File getIPODDir(String path) {
		File f = null;
		if (path == null || path.equals("")) {
			return f;
		}
		f = new File(path);
		String temp = f.getName();
		if (temp.equals("iTunes_Control")
				|| ( temp.equals("iPod_Control") && f.isDirectory())) {
			return f;
		}
		else {
			if (!f.exists())
				return null;
			if (new File(f, "iPod_Control").isDirectory())
				return new File(f, "iPod_Control");
			File parent = f;

			// Climbs at most 10 levels, keeping the highest ancestor that exists; for "/a/b/c"
			// parent becomes "/a/b", "/a", then "/", and the root's null parent ends the loop.
			for (int x = 0; x < 10; x++) {// arbitray counter
				File p = parent.getParentFile();
				if (p == null)
					break;
				if (p != null && p.exists()) {
					parent = p;
				}

			}
			if (parent == null)
				return null;

			File shouldBe = new File(parent, "iPod_Control");
			if (shouldBe.exists())
				return shouldBe;
			shouldBe = new File(parent, "iTunes_Control");
			if (shouldBe.exists())
				return shouldBe;
		}

		return null;

	}

	public File getIPODDir() {
		return getIPODDir(getMainLibraryPath());
	}

	/**
	 * Returns the folder of the first entry flagged as main library, or "" when there is none.
	 */
	public String getMainLibraryPath() {
		for (MediaDirectory m : filePaths) {
			if (m.isMainLibrary()) {
				return getMusicPath(m);
			}
		}

		return "";
	}

	public String getMusicPath(MediaDirectory dir) {
		if (dir == null) {
			return "";
		}
		return dir.getDirectoryPath();
	}

	/**
	 * Replaces every configured folder with a single Main entry for the given path.
	 */
	public void setMainLibraryPath(String path) {
		filePaths.clear();

		if (filePaths.size() == 0) {
			MediaDirectory m = new MediaDirectory(MediaDirectory.Kind.Main,
					new File(path));
			filePaths.add(m);

		}
	}

	/**
	 * An empty path always fails; with checkExists the MediaDirectory's own has() decides.
	 */
	public boolean hasDirectory(MediaDirectory m, boolean checkExists) {
		String s = getMusicPath(m);
		if (s.equals("")) {
			return false;
		}

		else {
			if (!checkExists)
				return true;
			else {
				return m.has();
			}
		}
	}

	public static ConfigureWizard newNetworkConnectionWizard(int srcID) {
		return createConfigureWizard(true, kConnectToServer, srcID);
	}
	
	public static ConfigureWizard newRemoteXMLImport() {
		// Source 1 with the mode forced to iTunes, starting at the library location panel.
		return createConfigureWizard(true, kLibraryLocationPanel, 1, kiTunes);
	}

	public static ConfigureWizard newMediaFolderLibrary(int srcID) {
		return createConfigureWizard(true, kLibraryLocationPanel, srcID, kDisk);
	}

	public static ConfigureWizard createLibraryWizard(int srcID) {
		return createConfigureWizard(true, kLibraryKindPanel, srcID);
	}

	public static ConfigureWizard createCloudWizard(int srcID) {
		return createConfigureWizard(true, kCloudPanel, srcID);
	}
	
	public static ConfigureWizard createFirstTimeWizard() {
		return createConfigureWizard(true, kWelcomePanel, 0);
	}

	private static ConfigureWizard createConfigureWizard(boolean modal, int firstPanel,
			int srcID) {
		return createConfigureWizard(modal, firstPanel, srcID, -1);
	}
	
	/**
	 * Drops the static reference if its shell was disposed. A new modal wizard pumps SWT events
	 * until onClose sets cw to null, then returns that wizard. If one is already open it is
	 * brought to the front and null is returned; a new non-modal wizard is returned at once.
	 */
	private static ConfigureWizard createConfigureWizard(boolean modal, int firstPanel,
			int srcID, int libMode) {
		ConfigureWizard wiz = null;
		if (cw != null) {
			Shell s = cw.getWizardWindow();
			if (s.isDisposed()) {
				cw = null;
			}
		}
		if (cw == null) {
			cw = wiz = new ConfigureWizard(modal, firstPanel, srcID, libMode);

			if (modal) {
				while (cw != null) {
					if (!GUI.display.readAndDispatch())
						GUI.display.sleep();
				}

				return wiz;

			}
		}
		else { //it already exists, make it active.
			ConfigureWizard configureWizard = cw;
			Shell shell = configureWizard.getWizardWindow();
			shell.setActive();
		}
		return wiz;

	}
	

	public ConfigureWizard(boolean modal, int firstPanel, int sid, int forceLibMode) {
		super(GUI.display,
				firstPanel != kWelcomePanel ? "Configure "
						+ Source.sourceName(sid) + " Library" : "SuperSync Setup",
						modal);
		// Any start other than the welcome panel is a shortened, single-task wizard.
		abreviated = firstPanel != kWelcomePanel;
		startPanel = firstPanel;
		srcID = sid;

		sourceName = Source.sourceName(sid);

		switch (firstPanel) {
		case kLibraryLocationPanel:
			if (forceLibMode == kiTunes)
				getWizardWindow().setText("Read iTunes XML...");
			break;
		case kConnectToServer:
			getWizardWindow().setText("Connect to Server...");
			break;
		}

		String itunesxml = "";
		itunesxml = ITunesUtil.getDefaultXMLLocation();

		if (itunesxml != null) {
			// For source 1 the default XML path is blanked when an iTunes source already exists.
			if (sid == 1 && Source.getITunesSource() != null) {
				itunesxml = "";
			}
			this.iTunesXML = itunesxml;
			// Only the local source (id 0) defaults to iTunes mode from the default XML.
			if (isLocal())
				setLibMode(kiTunes);
		} else {
			this.iTunesXML = "";
		}

		if (sid != -1) {
			Source src = Source.getSource(sid);
			if (src != null) {
				// Both lists receive the same MediaDirectory objects.
				for (MediaDirectory m : src.getMediaDirectories()) {
					origPaths.add(m);
					filePaths.add(m);
				}
				if (src instanceof LocalDirectorySource) {
					if (src.isXMLSource()) {
						setLibMode(kiTunes);
						iTunesXML = src.getITunesXMLPath();
					} else
						setLibMode(kDisk);
				}
				// Later checks override earlier ones: iPod beats XML or disk, a network source
				// beats all of these, and forceLibMode below beats them all again.
				if (src.isIPodSource())
					setLibMode(kiPod);

				setReadOnly(src.isReadOnly());
				origKind = src.sourceKind();
				

				if (src instanceof NetSource) {
					NetSource ns = (NetSource) src;
					DaapSite ds = ns.getSite();
					// Works on a clone so edits in the wizard do not touch the source's site until
					// saved.
					site = (DaapSite) ds.clone();
					setLibMode(kConnectToServer);
				}
			}
		}

		if (forceLibMode != -1) {
			setLibMode(forceLibMode);
		}

		IWizardPanel first = null;
		IWizardPanel active = null;

		switch (firstPanel) {
		case kWelcomePanel:
			active = first = newPanel(firstPanel, null);
			break;
		case kLibraryKindPanel:
			active = first = newPanel(firstPanel, null);
			break;
		case kConnectToServer:
			// Starting at the server or cloud panel pins the mode after all source-based choices.
			setLibMode(kConnectToServer);
			active = first = newPanel(firstPanel, null);
			break;		
		case kCloudPanel:
			setLibMode(kCloud);
			active = first = newPanel(firstPanel, null);
			break;
		default:
			active = first = newPanel(firstPanel, null);

			break;
		}
		setFirstPanel(first);
	}


	IWizardPanel newPanel(int id, IWizardPanel prev) {
		switch (id) {
		case kWelcomePanel:
			return new WelcomePanel(this, prev);
		case kLibraryKindPanel:
			return new SelectLibraryKind(this, prev);
		case kLibraryLocationPanel:
			return new LibraryLocationPanel(this, prev);
		case kChooseServerPanel:
			
			return new ChooseServerPanel(this, prev);
		case kCloudPanel:
			assert(false);
			break;
		case kFinishPanel:
			return new FinishPanel(this, prev);
		}
		// Ids with no case here, such as kFREEPanel, give null.
		return null;
	}
	
	@Override
	public void onClose() {
		super.onClose();
		// Clearing the singleton ends the modal event loop in createConfigureWizard and lets a new
		// wizard be opened.
		cw = null;
	}

}
