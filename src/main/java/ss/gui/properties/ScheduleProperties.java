/*
 * Builds the automation page of the properties dialog: a schedule combo, a start-hour combo, add
 * and remove rescan checks, and a startup check for the iTunes connection. applyToDialog copies
 * the AutoSyncOptions and Globals into the widgets, getFromDialog writes them back, and refresh
 * keeps enabled states in step with the schedule choice. initComponents must run first, because it
 * fetches the options object and creates the widgets the other methods use. Every check box
 * reports to widgetSelected, which dispatches action buttons by their Integer data and then
 * refreshes.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import ss.automate.AutoSyncMode;
import ss.automate.AutoSyncOptions;
import ss.automate.AutomateManager;
import ss.automate.RescanInterval;
import ss.gui.controls.MessageBoxFactory;
import ss.sources.Source;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Globals;
import ss.util.shop.LayoutDataShop;

/**
 * Dialog for setting Automatic Rescan Options
 *
 */

public class ScheduleProperties extends PropertyPage implements SelectionListener {
	private Button addTracks;
	private Button removeTracks;
	private Button autoSync;
	private Button checkITunesEnabledCheck;
	private Button scanArtworkCheck;
	
	/**
	 * Index 0 means no schedule: refresh disables the start hour and rescan checks while it is
	 * selected, and canSwitchProperty only blocks leaving the page in demo mode when the index is
	 * not 0.
	 */
	Combo schedule;
	Combo startHour;
	final int numStatus = 3;
	
	Button[] actions;
	/**
	 * Radio rows indexed by AutoSyncMode ordinal; applyToDialog and getFromDialog both rely on
	 * that ordering to map buttons to modes.
	 */
	Button[] getActions;
	Button[] putActions;
	Label[] desc;
	
	/**
	 * Stored as Integer widget data on action buttons; widgetSelected switches on them to pick the
	 * handler, and buttonNames lists their labels in the same order.
	 */
	static final int kSetLibrary = 0;
	static final int kViewLog = 1;
	static final int kRunNow = 2;
	static final String[] buttonNames = { "Set Library...", "View Log...", "Run Now..." };

	final String kRemoveTracksTip = "This check will remove tracks that cannot be found on disk. " +
		"If a volume with tracks goes offline and the schedule is run, you may lose links to tracks that are temporarily offline. " +
		"Generally this should be left off, and tracks not on disk will be shown as 'not found' and can be removed from your library during a user-initiated rescan.";
	
	final String kAddTracksTip = "This check will search your library locations for tracks to add to the library.";
	
	Group syncGroup;
	
	/**
	 * applyToDialog, refresh and getFromDialog all read or write this object, so it must be set in
	 * initComponents before any of them runs.
	 */
	AutoSyncOptions options;
	
	public ScheduleProperties(Composite parent, int id  ) {	
		super(parent, id);
	}

	public void applyToDialog(Globals g) {
		// copy from app to dialog
		addTracks.setSelection(options.getRescanOptions().add());
		removeTracks.setSelection(options.getRescanOptions().remove());
		startHour.select(options.getStartHour());
		schedule.select(options.getIntervalIndex());
		if (checkITunesEnabledCheck != null)
			checkITunesEnabledCheck.setSelection(g.getCheckITunesOnStartup());
		// The auto-sync widgets are only touched when kAllowAutoSync is set.
		if (kAllowAutoSync) {
			autoSync.setSelection(options.getAutoSync());					
			for (int x=0; x<putActions.length; x++) {
				// One radio per row ends up selected, the one whose index equals the stored mode's
				// ordinal; for example, a get mode with ordinal 1 selects only getActions[1].
				getActions[x].setSelection(x==options.getGetMode().ordinal());
				putActions[x].setSelection(x==options.getPutMode().ordinal());
			}	
		}
		// Refresh last, so enabled states match the values just loaded.
		refresh();
	}
	

	/**
	 * Returns an empty string to allow switching, or the message to show otherwise; refresh runs
	 * first so the widgets reflect the current choice.
	 */
	public String canSwitchProperty(){
		refresh();
		int v = schedule.getSelectionIndex();
		if (v != 0) {
			if (Globals.demo){
				return "Schedules are not available in the demo.";
			}
		}
		return "";
	}

	private void refresh(){
		boolean on = (schedule.getSelectionIndex() != 0);
		
		startHour.setEnabled(on);

		if (kAllowAutoSync) {
			// desc holds the three status labels, refilled from the options on every refresh.
			desc[0].setText("Info: " + options.getRemoteLibraryInfo());
			desc[1].setText("Next: " + options.getNextTimeString());
			desc[2].setText("Last: " + options.getLastStatusString());

			autoSync.setEnabled(on);
			// The sync settings group is both disabled and hidden while the auto-sync check is
			// off.
			boolean autoSyncOn = autoSync.getSelection();
			syncGroup.setEnabled(autoSyncOn);
			syncGroup.setVisible(autoSyncOn);
		}
		addTracks.setEnabled(on); addTracks.setEnabled(on);
		removeTracks.setEnabled(on);
	}
	
	public void getFromDialog(Globals g) {
		options.setStartHour(startHour.getSelectionIndex());
		options.setIntervalIndex(schedule.getSelectionIndex());
		// Automatic rescan counts as enabled when either rescan check is ticked, and off only when
		// both are clear.
		options.setAutoRescanEnabled(addTracks.getSelection() || removeTracks.getSelection());
		if (kAllowAutoSync) {
			options.setAutoSync(addTracks.getSelection() || removeTracks.getSelection());
			// Modes are visited in ordinal order, so if several radios in a row were selected the
			// highest ordinal would be the one kept.
			for (AutoSyncMode e : AutoSyncMode.values()) {
				if (getActions[e.ordinal()].getSelection())
					options.setGetMode(e);
				if (putActions[e.ordinal()].getSelection())
					options.setPutMode(e);
			}
		}
		options.getRescanOptions().set(RescanOptions.OPT.ADD, addTracks.getSelection());
		options.getRescanOptions().set(RescanOptions.OPT.DEL, removeTracks.getSelection());

		// These checks may be null, so each is guarded before its value is copied into Globals.
		if (checkITunesEnabledCheck != null)
			g.setCheckITunesOnStartup(checkITunesEnabledCheck.getSelection());
		if (scanArtworkCheck != null)
			g.setAutoRescanArt(scanArtworkCheck.getSelection());

	}

	protected void initComponents() {
		options = AutomateManager.instance.getOptions();
		// Every later method dereferences options, so a null here would fail on first use.
		assert(options != null);
		
		Group settingsGroup = newGroup(composite, "Automation Schedule", 2);
		settingsGroup.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		
		Label l = new Label(settingsGroup, SWT.NONE); l.setText("Schedule ");
		schedule = new Combo(settingsGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// The items come from the options object, so their indexes line up with getIntervalIndex
		// and setIntervalIndex.
		schedule.setItems(options.getIntevalStringArray());
		GridData gd = new GridData(1);
		schedule.setLayoutData(gd);
			
		l = new Label(settingsGroup, SWT.NONE); l.setText("Starting at ");
		startHour = new Combo(settingsGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		startHour.setItems(RescanInterval.getStartHoursStringArray());
		gd = new GridData(1);
		startHour.setLayoutData(gd);


		addTracks = newCheck(settingsGroup, "Scan library for new tracks");
		// Registering this page as listener makes each toggle call refresh, keeping dependent
		// controls in step.
		addTracks.addSelectionListener(this);
		addTracks.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		setToolTipText(addTracks, kAddTracksTip);
		
		removeTracks = newCheck(settingsGroup, "Remove links to missing tracks (advanced)");
		removeTracks.addSelectionListener(this);
		removeTracks.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		setToolTipText(removeTracks, kRemoveTracksTip);
		
		Group startupGroup = newGroup(composite, "Startup Settings", 3);
		startupGroup.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 3));
		checkITunesEnabledCheck = newCheck(startupGroup, "Check iTunes Connection on Startup");
		checkITunesEnabledCheck.addSelectionListener(this);
		checkITunesEnabledCheck.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 3));
		
		finishedComponents();
	}
	
	/**
	 * Restoring defaults only clears the iTunes startup check; the schedule and rescan settings
	 * keep their current values.
	 */
	protected void restoreButtonPressed() {
		if (checkITunesEnabledCheck != null)
			checkITunesEnabledCheck.setSelection(false);
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget instanceof Button) {
			// Buttons whose data is null skip the dispatch and only trigger the refresh below.
			Integer i = (Integer)e.widget.getData();
			if (i != null) {
				switch(i) {
				case kSetLibrary: setLibrary(); break;
				case kViewLog: viewLog(); break;
				case kRunNow: runNow(); break;
				}
			}
		}
		refresh();
	}
	
	/**
	 * Hands the currently open remote source to AutomateManager; if none is open, or setRemote
	 * throws, an error box shows the default prompt or the exception message.
	 */
	private void setLibrary() {
		String err = "Open a remote library try again...";
		Source r = Source.getRemote();
		if (r != null) {
			try {
				AutomateManager.instance.setRemote(r);
				return;
			}
			catch (Exception e) {	
				e.printStackTrace();
				err = e.getMessage();
			}
		}
		MessageBoxFactory.showError(null, err);
	}
	
	private void viewLog() {
		
	}
	
	private void runNow() {
		
	}

	/**
	 * Default selection only refreshes enabled states.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		refresh();
	}
}
