/*
 * Builds and runs a JFace dialog that summarises cloud match statistics for the iTunes library and
 * offers buttons for cloud-related actions on those tracks. A single static instance is created by
 * show(), and it must exist before createContents runs because every Entry row and ButtonAction
 * button registers that instance as its mouse listener. Entries pair a TrackFilter or TrackFlag
 * with a count label. Button actions pair a TrackFilter with doAction and postAction steps that
 * run on selection, optionally inside a progress dialog. Source and track notifications call
 * populate(), which merges bursts into one asynchronous refresh of every entry and button; close()
 * clears the instance and unregisters the listeners.
 */
package ss.match;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.trees.FilterTree;
import ss.itunes.ITunesActionQueue;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.playlists.SSPlaylist;
import ss.sources.ITunesSource;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.ICloudStatus;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.StringUtil;
import ss.util.Util;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

/**
 * Acts as its own window, source listener, track listener and SWT mouse listener. Every row label
 * and action button routes MouseEnter and MouseExit to the singleton through handleEvent, and row
 * labels also route MouseDown.
 */
public class MatchStatusWindow extends Window implements SuperSyncConstants, SourceListener, TrackListener, Listener {

    /**
     * The currently open window, or null. It is set in the constructor before open() so that
     * createContents can pass it to Entry and ButtonAction as a listener. close() clears it so the
     * next show() builds a fresh window.
     */
    static MatchStatusWindow instance;

    /**
     * Lower bound on the shell width, applied in initializeBounds.
     */
    private static final int dialogMinWidth = 580;

    Label[] labels = new Label[2];
    Label helpLabel;
    Label stepsLabel;
    String optionClick = Platform.isMac() ? "Control-click" : "right-click";

    /**
     * Action buttons in panel order; _populate refreshes each one's enabled state and title count.
     */
    ArrayList<ButtonAction> buttons = new ArrayList<ButtonAction>();

    Image bannerImage;

    /**
     * Row under the mouse, set on MouseEnter and cleared on MouseExit so its highlight can be
     * removed.
     */
    Entry hilightedEntry = null;
    /**
     * Statistic rows created by createCloudInfo, in display order; each is refreshed by _populate.
     */
    ArrayList<Entry> entryList = new ArrayList<Entry>();

    /**
     * True while a button action runs. During that time handleEvent ignores hover and clicks so
     * the help text is not replaced mid-action; the finally block in widgetSelected resets it.
     */
    boolean actionInProgress = false;

    /**
     * Task of the action running in a progress dialog. toScratch reads it to pass the same task to
     * the iTunes check and uncheck calls; it is null when the action runs without a dialog.
     */
    ProgressTaskThread progressTask = null;

    Label problemTotal;
    Button syncButton;
    Button compareButton;
    Button viewSyncIssues;
    Button syncMetaData;
    Label transferingLabel;
    Label syncLabel;

    static final String uncheckedSteps = "SuperSync marks these tracks as 'Unchecked' in iTunes.\nIn iTunes, sort by 'Checked' and find the unchecked tracks.\n";
    static final String markedAndReady = "SuperSync has marked these tracks as 'Unchecked' in iTunes.\nIn iTunes, sort by the 'Checked' and find the unchecked tracks.\n";
    static final String clickOk = "Click OK if you made any changes in iTunes, or click Cancel if you change your mind.";


    /**
     * One statistic row: a left name label and a right-aligned count label, backed by either a
     * TrackFilter or a TrackFlag.
     */
    class Entry {
        TrackFilter filter;
        TrackFlag flag;

        SSPlaylist playlist;
        Label[] labels = new Label[2];

        boolean hilight = true;

        Entry(Composite comp, String text, TrackFilter filter) {
            this(comp, text, filter, null, null);
        }

        Entry(Composite comp, String text, TrackFlag flag) {
            this(comp, text, null, null, flag);
        }

        /**
         * Uses the filter that PlaylistManager associates with the playlist, so the row counts
         * that playlist's tracks; any exception from that lookup aborts construction.
         */
        Entry(Composite comp, String text, SSPlaylist playlist) throws Exception {
            this(comp, text, PlaylistManager.instance.getSuperSyncPlaylist(playlist), playlist, null);
        }

        /**
         * Both labels carry this Entry as widget data, which is how handleEvent maps a mouse event
         * back to its row.
         */
        Entry(Composite comp, String text, TrackFilter filter, SSPlaylist playlist, TrackFlag flag) {
            this.flag = flag;
            this.filter = filter;
            this.playlist = playlist;
            labels = new Label[2];

            for (int x = 0; x < 2; x++) {
                int lstyle = 0;
                if (x == 1) {
                    lstyle |= SWT.RIGHT;
                }

                Label label = GridComposite.newLabel(comp, lstyle, "");
                GridData gd = new GridData(GridData.FILL_HORIZONTAL);
                gd.horizontalIndent = 0;
                // Fixed width hints keep the name column at 230 pixels and the count column at 70.
                gd.widthHint = (x == 0) ? 230 : 70;

                label.setLayoutData(gd);
                label.addListener(SWT.MouseDown, instance);
                label.addListener(SWT.MouseEnter, instance);
                label.addListener(SWT.MouseExit, instance);

                label.setData(this);
                switch (x) {
                case 0:
                    label.setText(text);
                    break;
                default:
                    break;
                }
                labels[x] = label;
            }
        }

        public String getHelp() {
            return instance.getHelp(filter, this);
        }

        /**
         * Counts come from index 0 of the filter or flag count. A filter takes precedence over a
         * flag when both are set.
         */
        public void update() {
            String n = "";
            if (filter != null) {
                n = "" + filter.getMatched(0);
            } else {
                if (flag != null) {
                    n = "" + TrackManager.instance.getFlagCount(0, flag);
                } else {
                    n = "Update text failure";
                    assert (false);
                }
            }

            // Identity comparison, so only the quota row gets the extra figure. With 5000 matched,
            // remain is 20000 and p is 0.2, so the percent string for 0.2 is appended in
            // parentheses. With 26000 matched, remain is -1000 and the label shows just -1000.
            if (TrackFilterManager.kCloudQuotaTracks == filter) {
                int remain = 25000 - filter.getMatched(0);
                if (remain > 0) {
                    double p = filter.getMatched(0) / 25000.0;
                    String percent = Util.percentString(p, 2);
                    n += " (" + percent + "%)";
                } else {
                    n = remain + "";
                }


            }
            labels[1].setText(n);
        }

        /**
         * Sets both labels to a grey background, or back to the default when passed false, since a
         * null colour restores it. Rows whose hilight field is false ignore the call.
         */
        public void hilight(boolean state) {

            if (hilight) {
                Color hilightColor = PaintShop.newColor(174, 174, 174);
                Color c = state ? hilightColor : null;
                labels[0].setBackground(c);
                labels[1].setBackground(c);
            }
        }

        /**
         * Clicking a filter row reveals its tracks by selecting the filter in the main window's
         * tree; flag rows do nothing.
         */
        public void mouseDown() {
            if (filter != null) {
                select(filter);
            }
        }


    }




    private void init() {
    }


    /**
     * Lets other code parent dialogs on this window; returns null when no window is open.
     */
    public static Shell getOpenShell() {
        return instance != null ? instance.getShell() : null;
    }

    /**
     * Private so windows are only made through show(). The instance is published here, before
     * open() builds the contents that depend on it.
     */
    private MatchStatusWindow(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM);

        init();
        instance = this;

    }

    @Override
    public boolean close() {
        instance = null;
        SourceManager.instance.removeSourceListener(this);
        TrackManager.instance.removeTrackListener(this);
        return super.close();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        if (!Platform.isMac()) {
            shell.setImages(PaintShop.appIcon);
        }

        // Removes grid spacing on the shell's layout; the cast relies on the layout being a
        // GridLayout, which JFace Window sets on its shell.
        GridLayout gl = (GridLayout) shell.getLayout();
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;

        GridData gd = new GridData(SWT.BEGINNING);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;

        shell.setLayoutData(gd);

        shell.setText("SuperSync iCloud Match Overview");
    }


    /**
     * Adds the statistic rows into a two-column group, so each Entry's two labels fill one grid
     * row. The order of additions is both the display order and the refresh order.
     */
    private Composite createCloudInfo(GridComposite comp) {
        Composite g = GridComposite.newGroup(comp, "iTunes Match - Cloud Statistics", 2);
        GridData gd = LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2);

        g.setLayoutData(gd);

        entryList.add(new Entry(g, "Tracks Available on Cloud", TrackFilterManager.kCloudTotalFilter));


        entryList.add(new Entry(g, "Tracks Towards Quota", TrackFilterManager.kCloudQuotaTracks));

        entryList.add(new Entry(g, "Purchased Tracks on Cloud", TrackFilterManager.instance.getCloudStatusFilter(ICloudStatus.Purchased)));

        entryList.add(new Entry(g, "Matched Cloud Tracks (Upgradable)", TrackFilterManager.kCloudUpgradable));


        entryList.add(new Entry(g, "Low Bitrate, May be Matchable", TrackFilterManager.kClouldLowBitrateUpgradable));


        entryList.add(new Entry(g, "Downloadable Tracks on Cloud", TrackFilterManager.kCloudOnlyFilter));

        entryList.add(new Entry(g, "Ineligible for Cloud", TrackFilterManager.instance.getCloudStatusFilter(ICloudStatus.Ineligible)));

        entryList.add(new Entry(g, "Duplicate Cloud Tracks", TrackFilterManager.instance.getCloudStatusFilter(ICloudStatus.Duplicate)));

        return g;
    }


    /**
     * Base for the panel buttons. It ties a button to a TrackFilter, derives the enabled state and
     * the title count from the filter's match count, and on selection runs doAction and then
     * postAction. Subclasses override those steps plus getSteps, getHelp and getTaskName, and set
     * needProgress to false to run doAction directly without a dialog.
     */
    abstract class ButtonAction implements SelectionListener {

        Button button;
        Label l1;
        Label l2;

        /**
         * -1 never equals a real count, so the first update always writes the title.
         */
        int lastCount = -1;
        final String buttonTitle;
        final TrackFilter filter;

        ButtonAction(Composite comp, String string, TrackFilter filter) {
            this.filter = filter;
            this.buttonTitle = string;
            button = GridComposite.newButton(comp, string, this);

            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.heightHint = 40;
            button.setLayoutData(gd);
            button.addListener(SWT.MouseEnter, instance);
            button.addListener(SWT.MouseExit, instance);
            button.setData(this);
        }

        public void init() {

        }

        /**
         * Enabled only for a positive count. A null filter gives -1, so a subclass without a
         * filter must override this to be clickable.
         */
        boolean isEnabled() {
            if (getCount() > 0) {
                return true;
            }
            return false;
        }

        public String getHelp() {
            return instance.getHelp(filter, this);
        }

        /**
         * Default work: select the filter, mark every iTunes track checked, then uncheck this
         * filter's tracks.
         */
        void doAction() throws Exception {
            selectAndScratch(filter);
        }

        String getTaskName() {
            return buttonTitle;
        }

        public void postAction() {

        }

        /**
         * When true, widgetSelected runs doAction on a ProgressTaskThread inside a progress
         * dialog. Subclasses set it to false in their constructor to run doAction directly.
         */
        boolean needProgress = true;

        public void widgetDefaultSelected(SelectionEvent arg0) {

        }

        /**
         * Selects the filter first so the main window shows the affected tracks, then runs the
         * action. postAction runs only if doAction raised nothing; otherwise an error box titled
         * with the task name appears.
         */
        public void widgetSelected(SelectionEvent arg0) {

            actionInProgress = true;
            try {
                if (filter != null) {
                    select(filter);
                }

                if (needProgress) {

                    // Stored in the field rather than a local so toScratch can hand it to the
                    // iTunes calls made during doAction.
                    progressTask = new ProgressTaskThread(getTaskName() + "...") {

                        @Override
                        public void userCanceled() {
                            super.userCanceled();
                        }

                        @Override
                        public void run() {

                            // In demo mode a message is shown and the action body is skipped.
                            if (Globals.demo) {
                                MessageBoxFactory.showDemoOK(MatchStatusWindow.this.getShell(), "Cloud actions are only available in the full version of SuperSync.");
                                return;
                            }


                            try {
                                ButtonAction.this.doAction();
                            } catch (Exception e) {
                                // Exceptions are recorded on the task rather than thrown, since
                                // they occur on the worker thread; the check after doProgressTask
                                // reads them back.
                                MatchStatusWindow.this.progressTask.setError(e);
                            }
                        }
                    };

                    ProgressDialog.doProgressTask(getShell(), progressTask);

                    if (progressTask.exception == null) {
                        postAction();
                    } else {
                        MessageBoxFactory.showError(getShell(), getTaskName(), progressTask.exception);
                    }
                    // Cleared so later toScratch calls made outside a dialog pass null.
                    progressTask = null;
                } else {
                    try {
                        doAction();
                        postAction();
                    } catch (Exception e) {
                        MessageBoxFactory.showError(getShell(), getTaskName(), e);
                    }
                }



            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // Runs on every exit path, including the early return, so hover help resumes and
                // the stale help text is wiped.
                actionInProgress = false;
                clearHelp();
            }
        }

        /**
         * -1 marks a button with no filter.
         */
        public int getCount() {

            if (filter == null) {
                return -1;
            }
            return filter.getMatched(0);
        }

        /**
         * The title is rewritten only when the count changes. For example, a count of 12 turns
         * "Upgrade Matched Tracks" into "Upgrade Matched Tracks  ( 12 )".
         */
        public void update() {
            button.setEnabled(isEnabled());
            if (hasCount()) {

                int c = getCount();

                if (c != lastCount) {

                    String newTitle = buttonTitle;
                    if (hasCount()) {
                        newTitle += "  ( " + c + " )";
                    }
                    button.setText(newTitle);
                    if (buttonTitle.contains("-")) {}

                }
                lastCount = c;
            }
        }

        /**
         * Buttons without a filter show no count; subclasses can also switch the count off by
         * overriding this.
         */
        public boolean hasCount() {
            if (filter != null) {
                return true;
            }
            return false;
        }


        /**
         * Newline-separated steps that getHelp turns into a numbered list in the hover text.
         */
        public String getSteps() {
            return "";
        }
    }


    /**
     * Moves the duplicate-status tracks into the trash without a progress dialog, then asks the
     * user to review them before emptying the trash.
     */
    class RemoveDuplicatCloudTracks extends ButtonAction {
        RemoveDuplicatCloudTracks(Composite comp, String string) {
            super(comp, string, TrackFilterManager.instance.getCloudStatusFilter(ICloudStatus.Duplicate));
            needProgress = false;
        }


        @Override
        public String getHelp() {

            // With no duplicates, general advice replaces the generic count text.
            if (getCount() == 0) {

                return "If you have duplicate tracks, iTunes will only match one set. You can usually safely remove duplicate tracks. SuperSync can also help identify other types of duplicate tracks.";
            }

            return super.getHelp();
        }

        @Override
        public void postAction() {

            // Reselects the filter after trashing so the view reflects the tracks now marked.
            FilterTree.instance.simulateClick(filter);

            MessageBoxFactory.showInfo(getShell(), "Ready for Review", "The duplicate tracks are marked for Trash in SuperSync. Please review the files and empty the SuperSync trash from the 'Action' menu.");
        }

        @Override
        void doAction() {
            FilterTree.instance.simulateClick(filter);

            toTrash(filter);

        }

        @Override
        public String getSteps() {
            return "" +
                    "SuperSync displays these tracks and marks them for removal.\n" +
                    "Review the tracks marked for trash, using the 'Duplicate Inspector', if desired.\n" +
                    "Tracks you want to keep can be removed from the trash using the 'Action:Remove from Trash' menu.\n" +
                    "Select 'Empty Trash' from the Action Menu.";
        }

        @Override
        String getTaskName() {
            return "Marking duplicate tracks for removal";
        }
    }



    /**
     * Action bound to the upgradable-tracks filter. Its steps text follows the same
     * unchecked-tracks pattern as the other iTunes actions.
     */
    class BackUpMatchedTracks extends ButtonAction {
        BackUpMatchedTracks(Composite comp, String string) {
            super(comp, string, TrackFilterManager.kCloudUpgradable);
        }


        @Override
        public String getHelp() {
            return super.getHelp();
        }

        @Override
        void doAction() {

        }

        @Override
        public String getSteps() {

            String string = "";
            string += "SuperSync marks these tracks as 'Unchecked' in iTunes.\n";
            string += "In iTunes, sort by 'Checked' and find the unchecked tracks.\n";
            string += "TODO.\n";



            string += "Click OK if you made any changes in iTunes, or click Cancel if you change your mind.";

            return string;
        }


    }

    /**
     * Uses the default doAction inside a progress dialog to uncheck the low-bitrate tracks in
     * iTunes. The same taskString feeds both the hover steps and the message shown afterwards.
     */
    class RecodeLowBitrateFiles extends ButtonAction {
        RecodeLowBitrateFiles(Composite comp, String string) {
            super(comp, string, TrackFilterManager.kClouldLowBitrateUpgradable);
        }


        String taskString = "In iTunes, re-encode any of these tracks that you want iTunes Matched.\n";


        @Override
        public String getSteps() {

            String string = "";
            string += "SuperSync marks these tracks as 'Unchecked' in iTunes.\n";
            string += "In iTunes, sort by 'Checked' and find the unchecked tracks.\n";
            string += taskString;
            string += "Click OK if you made any changes in iTunes, or click Cancel if you change your mind.";

            return string;
        }

        @Override
        public void postAction() {

            String msg = "";
            msg += "SuperSync has marked these tracks as 'Unchecked' in iTunes.\n";
            msg += "In iTunes, sort by the 'Checked' and find the unchecked tracks.\n";
            msg += taskString;
            msg += "\nOnce re-encoded at a higher bit-rate, some tracks may be able to be Matched by iTunes.";


            MessageBoxFactory.showInfo(getShell(), "Ready for Review", msg);
        }

        @Override
        String getTaskName() {

            return "Marking tracks for re-encoding in iTunes";
        }
    }


    /**
     * Only selects the cloud-only filter, with no progress dialog. The download itself is left to
     * the user, guided by the postAction message.
     */
    class DownloadCloudTracks extends ButtonAction {
        DownloadCloudTracks(Composite comp, String string) {
            super(comp, string, TrackFilterManager.kCloudOnlyFilter);
            needProgress = false;
        }


        @Override
        public String getHelp() {
            return super.getHelp();
        }

        @Override
        public void postAction() {
            String msg = "";

            msg += "To download tracks that are only on the cloud and not on this computer complete the following steps:\n\n";
            msg += "1. Go to iTunes\n";
            msg += "2. Select the 'iCloud Not Downloaded' Playlist in the Folder 'SuperSync Work'.\n";
            msg += "3. Review the cloud files and make sure you want to download them.\n";
            msg += "4. Click the 'Download' icon next to the playlist name.\n\n";
            msg += "Note: Downloading may take a long time... Please wait for the downloads to complete before doing additional SuperSync tasks.";


            MessageBoxFactory.showInfo(getShell(), "Ready for downloading", msg);
        }

        @Override
        void doAction() throws Exception {
            select(filter);
        }


        @Override
        public String getSteps() {
            // The hover steps are the three lines of taskString, which getHelp numbers 1 to 3.
            return taskString;
        }


        String taskString = "" +
                "Displays the downloadable tracks in SuperSync\n" +
                "In iTunes select the 'iCloud Not Downloaded' Playlist in the Folder 'SuperSync Work'.\n" +
                "Review and click the 'Download' icon next to the playlist name.\n";

        @Override
        String getTaskName() {
            return "";
        }

    }



    /**
     * Has no filter, so it shows no count and overrides isEnabled to stay clickable. doAction asks
     * EventManager to re-check iTunes and reports its own errors rather than passing them to
     * widgetSelected.
     */
    class RefreshITunes extends ButtonAction {
        RefreshITunes(Composite comp, String string) {
            super(comp, string, null);
            needProgress = false;
        }



        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getHelp() {


            String out = "This will refresh synchronization between SuperSync and iTunes.  If you've made a number of changes to iTunes, you can click this to make sure iTunes and SuperSync are matched.";


            // Appends how long ago the iTunes source's XML file was updated, in the wording
            // returned by that source.
            out += "\n\nThe iTunes meta data was last updated approximately " + Source.getITunesSource().getITunesXMLFileAgeString() + " ago.";

            return out;
        }

        @Override
        void doAction() {
            try {
                EventManager.instance.checkITunes();
            } catch (Exception e) {
                MessageBoxFactory.showError(getShell(), "Error checking iTunes", e);
            }
        }




        @Override
        public boolean hasCount() {
            return false;
        }

        @Override
        public String getSteps() {

            String string = "";

            return string;
        }


    }

    /**
     * Runs the default select-and-uncheck doAction in a progress dialog for the upgradable tracks.
     * It then tells the user to delete the unchecked tracks in iTunes without deleting them from
     * iCloud.
     */
    class UpgradeMatchedTracks extends ButtonAction {
        UpgradeMatchedTracks(Composite comp, String string) {
            super(comp, string, TrackFilterManager.kCloudUpgradable);
        }



        @Override
        public boolean isEnabled() {
            return super.isEnabled();
        }

        @Override
        public String getHelp() {
            return super.getHelp();
        }

        @Override
        public String getSteps() {

            String string = "";
            string += "SuperSync marks these tracks as 'Unchecked' in iTunes.\n";
            string += "In iTunes, sort by 'Checked' and find the unchecked tracks.\n";
            string += taskString;
            string += "Click OK if you made any changes in iTunes, or click Cancel if you change your mind.";

            return string;
        }

        String taskString = "" +
                "Select all unchecked tracks that you want to upgrade.\n" +
                "Delete the tracks that are unchecked.\n" +
                "When prompted by iTunes, make sure that 'delete this item from iCloud' is NOT checked.\n";

        @Override
        public void postAction() {

            String msg = "";
            msg += "SuperSync has marked these tracks as 'Unchecked' in iTunes.\n";
            msg += "In iTunes, sort by the 'Checked' and find the unchecked tracks.\n";

            msg += taskString;

            // The dialog title carries the current count, for example "Ready to Upgrade 12
            // Tracks".
            MessageBoxFactory.showInfo(getShell(), "Ready to Upgrade " + getCount() + " Tracks", msg);
        }

    }



    /**
     * Runs Personalization.scanForPersonalization directly on selection, then selects the
     * personalization filter to show the result. The title count is switched off through hasCount.
     */
    class ScanForPersonalization extends ButtonAction {
        ScanForPersonalization(Composite comp, String string) {
            super(comp, string, TrackFilterManager.kHasPersonalization);

            needProgress = false;
        }



        @Override
        public boolean hasCount() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled();
        }

        @Override
        public String getHelp() {
            String out = "This will scan your tracks for personalization information.";
            return out;
        }

        @Override
        public void postAction() {
            select(filter);
        }

        @Override
        void doAction() {
            try {
                Personalization.scanForPersonalization(getShell());
            } catch (Exception e) {
                MessageBoxFactory.showError(getShell(), e.getMessage());
            }
        }


        @Override
        public String getSteps() {

            String string = "";

            return string;
        }
    }




    //////////////////////// END BUTTON ACTIONS  ////////////////////////


    private Composite createButtonPanel(GridComposite comp) {

        // Adds the buttons to a one-column group in list order, which is both their vertical order
        // and the order _populate refreshes them.
        Composite g = GridComposite.newGroup(comp, "Actions", 1);
        GridData gd;
        gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);

        g.setLayoutData(gd);

        buttons.add(new RemoveDuplicatCloudTracks(g, "Remove Duplicate Cloud Tracks"));




        buttons.add(new UpgradeMatchedTracks(g, "Upgrade Matched Tracks"));
        buttons.add(new DownloadCloudTracks(g, "Download Tracks from Cloud"));


        buttons.add(new RecodeLowBitrateFiles(g, "Convert Low Bitrate Tracks for Match"));




        buttons.add(new RefreshITunes(g, "Refresh with iTunes Connection"));



        return g;
    }

    /**
     * Wraps the help label in its own untitled group spanning hspan columns. The group's height
     * comes from the height hint rather than from the current text.
     */
    private void createHelp(Composite g, int hspan, int height) {

        GridData gd = new GridData(GridData.FILL_BOTH | SWT.BEGINNING);
        gd.heightHint = height;
        gd.horizontalSpan = hspan;
        gd.grabExcessHorizontalSpace = true;


        // The parameter is reused to hold the new inner group, so the label below is created
        // inside it.
        g = GridComposite.newGroup(g, "");
        g.setLayoutData(gd);
        helpLabel = GridComposite.newLabel(g, SWT.WRAP, "");
        gd = new GridData(GridData.FILL_BOTH | SWT.BEGINNING);
        helpLabel.setLayoutData(gd);
        helpLabel.setFont(FontShop.tableFont());
    }


    /**
     * Same pattern as createHelp, with a fixed 120-pixel height and a "Steps to Take" title; the
     * label is kept in stepsLabel.
     */
    private void createStepsPanel(Composite g, int hspan) {
        g = GridComposite.newGroup(g, "Steps to Take");
        GridData gd;
        gd = new GridData(GridData.FILL_BOTH | SWT.BEGINNING);
        gd.heightHint = 120;
        gd.horizontalSpan = hspan;
        gd.grabExcessHorizontalSpace = true;
        g.setLayoutData(gd);
        stepsLabel = GridComposite.newLabel(g, SWT.WRAP, "");
        gd = new GridData(GridData.FILL_BOTH | SWT.BEGINNING);
        stepsLabel.setLayoutData(gd);
        stepsLabel.setFont(FontShop.tableFont());
    }

    /**
     * Banner label spanning hspan columns. bannerImage must already be loaded, which
     * createContents does before calling this.
     */
    private void createTitle(Composite g, int hspan) {
        Label l = new Label(g, SWT.NONE);
        l.setImage(bannerImage);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        gd.horizontalSpan = hspan;
        l.setLayoutData(gd);
    }


    /**
     * Returns a new GridData on each call, because SWT layout data must not be shared between
     * controls. Both columns get a 290-pixel width hint.
     */
    private GridData colGD() {
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gd.widthHint = 290;
        return gd;
    }


    /**
     * Registers for source and track changes, then builds one two-column grid. Because left and
     * right name the same composite, controls fill cells in creation order: the banner across both
     * columns, buttons in column one and statistics in column two. The info link, an optional demo
     * note, a spacer and the help panel follow, and the method ends by queueing the first
     * populate.
     */
    @Override
    protected Control createContents(Composite parent) {

        SourceManager.instance.addSourceListener(this);
        TrackManager.instance.addTrackListener(this);

        bannerImage = PaintShop.getImage("match_status_header.png");


        Object pl = parent.getLayout();

        // Only a GridLayout parent has its vertical margin removed; any other layout is left as it
        // is.
        if (pl instanceof GridLayout) {
            GridLayout pgl = (GridLayout) pl;
            pgl.marginHeight = 0;
        }

        GridComposite composite = new GridComposite(parent, 0);
        composite.getGridData().horizontalIndent = 0;
        composite.getGridData().verticalIndent = 0;

        boolean equalColWidths = true;

        composite.initLayout(2, equalColWidths, GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
        composite.horizontalIndent(0);
        composite.verticalIndent(0);

        createTitle(composite, 2);

        GridComposite left = composite;
        GridComposite right = composite;


        Composite buttonPanel = createButtonPanel(left);
        Composite cloudInfoPanel = createCloudInfo(right);


        cloudInfoPanel.setLayoutData(colGD());


        String url = "http://product-info.example/match.php";

        String msg = "For more information about SuperSync and iTunes Match, visit <a href=\"" + url + "\">" + url + "</a>.";

        Link l = composite.newURL(SWT.WRAP, msg, url);

        GridData gd = new GridData(SWT.BEGINNING);
        gd.horizontalSpan = 2;
        gd.horizontalIndent = 10;
        l.setLayoutData(gd);

        if (Globals.demo) {

            Label d = composite.newLabel("Note: Not all features available in the demo version of SuperSync.");
            gd = new GridData(SWT.BEGINNING);
            gd.horizontalSpan = 2;
            gd.horizontalIndent = 10;
            d.setLayoutData(gd);
        }

        // Blank label used as a spacer cell in the grid.
        composite.newLabel("");


        buttonPanel.setLayoutData(colGD());

        createHelp(composite, 2, 180);

        populate();

        return parent;
    }




    /**
     * True while a refresh is queued but not yet started. It is volatile so a value written on one
     * thread is seen by the others.
     */
    volatile boolean needPopulate = false;



    /**
     * Sets label and button text for every row and button. Listeners reach it through populate's
     * SWTAsync task rather than by calling it directly.
     */
    public void _populate() {

        for (Entry e : entryList) {
            e.update();
        }



        for (ButtonAction b : buttons) {
            b.update();
        }

    }

    /**
     * Merges bursts: calls made while a refresh is queued return at once, so many track events
     * yield one refresh. The flag is cleared before _populate runs, so a change arriving during
     * the refresh queues another one.
     */
    public void populate() {

        if (needPopulate) {
            return;
        }
        needPopulate = true;

        SWTAsync.run(new SWTAsync("populate") {

            @Override
            public void task() {
                MatchStatusWindow.this.needPopulate = false;
                MatchStatusWindow.this._populate();
            }
        });
    }



    static int pat = 0;

    @Override
    @SuppressWarnings("deprecation")
    protected void initializeBounds() {
        // Sizes the shell to at least dialogMinWidth. The width is the largest of the natural
        // width, 580 and the width computed with a 580 hint, and the height comes from the
        // 580-hint computation. For example, a natural width of 520 is raised to 580.
        super.initializeBounds();

        Point bestSize = getShell().computeSize(dialogMinWidth, -1);

        getShell().setFocus();
        GridComposite.setBackgroundImageRecursive(getShell(), "patterns/bluefade.png");


        int bestSizeWidth = getShell().computeSize(-1, -1).x;

        if (bestSizeWidth < dialogMinWidth) {
            bestSizeWidth = dialogMinWidth;
        }

        if (bestSizeWidth > bestSize.x) {
            bestSize.x = bestSizeWidth;
        }

        getShell().setSize(bestSize.x, bestSize.y);


        // Placement is left to LayoutShop once the final size is set.
        LayoutShop.positionShell(getShell());
    }





    /**
     * The window requires an iTunes source; RefreshITunes help, for one, reads from it.
     */
    public static boolean canShow() {
        if (Source.getITunesSource() != null) {
            return true;
        }
        return false;
    }


    /**
     * Creates and opens the window on the first call; while it is open, later calls only bring it
     * to the front. Any failure during creation clears instance so the next call tries again.
     */
    public static void show() {

        if (!canShow()) {
            return;
        }

        if (instance == null) {
            try {
                instance = new MatchStatusWindow(null);
                instance.open();
            } catch (Throwable th) {
                th.printStackTrace();
                instance = null;
            }
        } else {
            instance.init();
            instance.getShell().forceFocus();
        }
    }

    /**
     * Each source and track notification only schedules a refresh; populate merges repeated calls.
     */
    public void sourceClosed(Source s) {
        populate();
    }

    public void sourceClosing(Source s) {
        populate();
    }

    public void sourceOpened(Source s) {
        populate();
    }

    public void sourceOpening(Source s) {
        populate();
    }


    public void trackSyncChanged(Track t1, Track t2, boolean synced) {

        populate();
    }


    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        populate();
    }


    /**
     * Shared mouse listener for row labels and action buttons. The widget's data tells which owner
     * fired, and its help text is fetched before the event type is examined. Buttons register only
     * for enter and exit, so MouseDown reaches rows alone.
     */
    public void handleEvent(Event event) {

        if (instance.actionInProgress) {
            return;
        }

        Object data = event.widget.getData();

        String help = "";
        ButtonAction buttonAction = null;
        Entry entry = null;


        if (data instanceof ButtonAction) {
            buttonAction = (ButtonAction) data;
            help = buttonAction.getHelp();
        } else {
            if (data instanceof Entry) {
                entry = (Entry) data;
                help = entry.getHelp();
            }
        }

        switch (event.type) {

        // Leaving a row removes its highlight; leaving a row or a button empties the help panel.
        case SWT.MouseExit: {
            if (entry != null) {
                hilightedEntry.hilight(false);
                hilightedEntry = null;
            }
            clearHelp();
            break;
        }
        // Entering shows the owner's help text and highlights a row.
        case SWT.MouseEnter:
            setHelp(help, data);
            if (entry != null) {
                hilightedEntry = entry;
                hilightedEntry.hilight(true);
            }
            break;

        case SWT.MouseDown:
            if (entry != null) {
                entry.mouseDown();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns without change if the help label is not yet created or is already disposed, or if
     * the window has closed. Otherwise the text goes through StringUtil.wrap with 130 as the
     * width.
     */
    private void setHelp(String helpText, Object data) {

        if (helpLabel == null) {
            return;
        }

        if (helpLabel.isDisposed()) {
            return;
        }

        if (instance == null) {
            return;
        }

        helpLabel.setText(StringUtil.wrap(helpText, 130));

    }

    private void clearHelp() {


        String help = "";

        setHelp(help, null);

    }


    /**
     * Builds hover text from the filter's count, name and info. When the count is positive, it
     * adds a click hint for rows or numbered steps for buttons. For example, a filter named
     * "Duplicate" with 3 matches starts "You have 3 Duplicate Tracks in your iTunes library.", and
     * with 1 match it says "Track". A null filter yields an empty string.
     */
    String getHelp(TrackFilter f, Object owner) {

        String out = "";




        if (f != null) {
            int c = f.getMatched(0);

            out += "You have ";
            out += c + " " + f.getFilterName();
            // A name already ending in "s" gets no Track suffix, so a name such as "Purchased
            // Tracks" is not doubled.
            if (!out.endsWith("s")) {
                out += " Track";
                if (c != 1) {
                    out += "s";
                }
            }

            out += " in your iTunes library.";

            String more = f.getInfo();

            if (more.length() > 0) {
                out += "\n" + more;
            }

            if (c > 0) {


                out += "\n\n";
                if (owner instanceof Entry) {
                    out += "Click to reveal these tracks in the SuperSync main window.";
                }

                else if (owner instanceof ButtonAction) {

                    ButtonAction ba = (ButtonAction) owner;

                    out += "Click this button to start the following process for these tracks:";

                    int num = 1;
                    // Each line of getSteps becomes a trimmed, numbered item; three lines give
                    // items prefixed " 1. ", " 2. " and " 3. ".
                    for (String s : ba.getSteps().split("\n")) {
                        out += "\n " + num + ". " + s.trim();
                        num++;
                    }

                    return out;
                }



            }

        }



        return out;
    }




    /**
     * Tracks matching the filter at index 0, the same index the counts use.
     */
    public ArrayList<Track> getTracks(TrackFilter filter) {
        return TrackManager.instance.getFilterTracks(filter, 0);
    }

    /**
     * Passes the filter's tracks to TrackManager.putInTrash; the duplicate action's postAction
     * then asks the user to empty the trash.
     */
    public void toTrash(TrackFilter filter) {
        TrackManager.instance.putInTrash(getTracks(filter));
    }

    /**
     * Checks every track first and then unchecks only this filter's tracks, so the unchecked
     * tracks in iTunes are the filter's tracks, as the steps text describes. Returns quietly when
     * there is no iTunes source; progressTask is null when no dialog is running.
     */
    public void toScratch(TrackFilter filter) throws Exception {
        ITunesSource s = ITunesSource.getITunesSource();
        if (s == null) {
            return;
        }

        s.setAllChecked(progressTask);

        ArrayList<Track> tracks = getTracks(filter);

        ITunesActionQueue.instance.setUnchecked(tracks, progressTask);
    }


    public void select(TrackFilter filter) {
        FilterTree.instance.simulateClick(filter);
    }



    /**
     * Any failure from toScratch is printed and replaced by one message asking the user to check
     * that iTunes is open and not busy; the selection step is outside the try.
     */
    public void selectAndScratch(TrackFilter filter) throws Exception {

        select(filter);
        try {
            toScratch(filter);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Unable to check or uncheck tracks. Please check that iTunes is open and not busy.");
        }
    }


}
