package ss.gui.dialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ss.crc.CRCTrackManager;
import ss.duplicates.DuplicateRemoval;
import ss.duplicates.RemoveDuplicateTodoItem;
import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.tracks.TrackUtil;
import ss.transcoder.FFProbe;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * A dialog window that shows details of possible duplicate tracks.
 */
public class DuplicateInspectorWindow extends Window implements SuperSyncConstants, SelectedTracksListener, SelectionListener, SourceListener, TrackListener {
    static DuplicateInspectorWindow instance; //singleton
    private static final int dialogMinWidth = 620; //the minimum width of the page
    Track[] tracks; //the selected tracks to display
    public static final TrackElement[] metaToDisplay = { TrackElement.kTitle, TrackElement.kSize, TrackElement.kBitrate, TrackElement.kFormat,
            TrackElement.kICloudStatus, TrackElement.kTime, TrackElement.kGenre, TrackElement.kArtist, TrackElement.kAlbum, TrackElement.kTrackNumber,
            TrackElement.kDiscNumber, TrackElement.kDiscCount, TrackElement.kTrackCount, TrackElement.kCRC, TrackElement.kComposer,
            TrackElement.kGrouping, TrackElement.kYear, TrackElement.kAlbumArtist, TrackElement.kRating,
            TrackElement.kAlbumRating, TrackElement.kComments, TrackElement.kEqualizer, TrackElement.kVolumeAdjustment }; //the displayed metadata values

    static Image ratingImages[] = null;
    static final String ratingImageName = "ratingstar.png";
    /**
     * The table has one slot per metadata element, 23 in all, but it also holds the header, File
     * Name and Flags rows. That leaves at most 20 metadata rows, and later elements are dropped
     * once the table is full.
     */
    Entry generalCompare[] = new Entry[metaToDisplay.length]; //each row in the first table
    Label[] labels = new Label[2];
    ArrayList<Entry> entries = new ArrayList<Entry>();
    Label binaryCompare;
    Label similarity;
    /**
     * Its order drives the next and previous buttons and the "n of m" position.
     */
    ArrayList<Track> morePossible = new ArrayList<Track>(); //the possible duplicates of the first track
    static Image equalImage;
    static Image notEqualImage;
    Label path1;
    Label path2;
    Label lib1;
    Label lib2;
    Button next;
    Button prev;
    Button info;
    /**
     * Index 0 and 1 match tracks[0] and tracks[1], as do the labels in dupTrash.
     */
    Button[] trashCheck = new Button[2];
    Label[] dupTrash = new Label[2];
    Color bgColor; //the background color

    /**
     * A row in the first table.
     */
    class Entry {
        Object obj;
        Label[] labels = new Label[4]; //the four columns of the row
    };

    
    /**
     * Initialize the class with the array of selected tracks.
     */
    private void init(SelectedTracks t) {
        //one-off intializers
        if (ratingImages == null) {
            // The null check on ratingImages covers all the static images, so they load once per
            // class, not once per window.
            equalImage = PaintShop.getImage("validate.gif");
            notEqualImage = PaintShop.getImage("no_check.gif");

            //build the assorted star images
            ratingImages = new Image[5];
            for (int x = 0; x < ratingImages.length; x++) {
                String stars[] = new String[x + 1];
                for (int i = 0; i < stars.length; i++)
                    stars[i] = ratingImageName;

                // Index x holds x+1 stars, so ratingImages[0] is one star and ratingImages[4] is
                // five.
                ratingImages[x] = PaintShop.buildImage(stars, 0);
            }
        }

        //is it necessary to do the following?
        tracks = new Track[2]; //ensure values are set below
        // A fresh pair is set on every init, so a new selection never keeps the previous second
        // track. An empty selection leaves both null.
        for (int x = 0; x < tracks.length; x++)
            tracks[x] = null;

        int len = t.tracks.length; //how many tracks selected?
        if (len == 0) return;

        //set the values of the tracks to compare
        tracks[0] = t.tracks[0];
        morePossible.clear();
        morePossible.addAll(tracks[0].getSimilarSet());
        // Only with exactly two selected is the second selection used. With one, or with more than
        // two, the first similar track is compared instead.
        if (len == 2)
            tracks[1] = t.tracks[1];
        else if (morePossible.size() > 0) //is there a better choice
            tracks[1] = morePossible.get(0);

        // Failures while probing are swallowed, so the dialog still opens with one track.
        if (SuperSync.isBeta) {
            /**
             * Without a second track, build one by probing the file of the first track.
             */
            if (tracks[1] == null && tracks[0] != null) {
                try {
                    File f = tracks[0].getFileExists();
                    if (f != null) tracks[1] = FFProbe.createTrack(tracks[0].sourceID, f);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        for (int x = 0; x < tracks.length; x++) {
            if (tracks[x] != null) TrackManager.instance.recheckSimilar(tracks[x]);
        }
    }

    /**
     * Construct the dialog window.
     */
    private DuplicateInspectorWindow(Shell parentShell, SelectedTracks t) {
        super(parentShell);
        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.RESIZE | SWT.CLOSE);

        init(t);
        SelectedTracks.addListener(this);
        instance = this;
    }

    /**
     * Close the dialog and free the resources.
     */
    @Override
    public boolean close() {
        // Clearing the singleton and the listener makes the next open build a fresh window instead
        // of reusing a closed one.
        instance = null;
        SelectedTracks.removeListener(this);
        // The color is created only off Mac. It holds a native resource, so it is disposed with
        // the dialog.
        if (bgColor != null) bgColor.dispose();
        return super.close();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (!Platform.isMac()) shell.setImages(PaintShop.appIcon);
        shell.setText("Track Comparison and Duplicate Inspector");
        if (!Platform.isMac()) {
            // configureShell runs before createContents, so every widget created later sees this
            // color. On Mac it stays null, and widgets keep their default background.
            bgColor = new Color(shell.getDisplay(), 250, 250, 250);
            shell.setBackground(bgColor);
        }
    }

    final int maxTextLen = 32;
    
    /**
     * Create a new label with the specified text.
     */
    Label newLabel(Composite composite, String text) {
        Label l = new Label(composite, SWT.NONE);
        l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
        l.setFont(FontShop.tableFont());
        if (bgColor != null) l.setBackground(bgColor);
        l.setText(text);
        return l;
    }

    /**
     * Add a new row to the table with four columns.
     */
    Entry newRow(Composite composite, Object key, boolean header) {
        Entry entry = new Entry();
        entry.obj = key;

        for (int x = 0; x < 4; x++) {
            Label d = new Label(composite, SWT.NONE);
            entry.labels[x] = d;

            //the header row and the name column are bolded
            if (header || x == 1)
                d.setFont(FontShop.tableFontBold());
            else
                d.setFont(FontShop.tableFont());

            // The widths are 16 for the equal icon, 100 for the name, and 250 for each track
            // value.
            int widths[] = { 16, 100, 250, 250 };
            GridData gd = new GridData(SWT.DEFAULT);
            gd.widthHint = widths[x];
            d.setLayoutData(gd);
            if (bgColor != null) d.setBackground(bgColor);
        }

        entries.add(entry);
        return entry;
    }

    /**
     * Create a text area.
     */
    StyledText newTextArea(Composite composite, String labelName) {
        StyledText d = new StyledText(composite, SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 80;
        gd.widthHint = 460;
        gd.verticalAlignment = GridData.CENTER;
        d.setEditable(false);
        d.setLayoutData(gd);
        d.setFont(FontShop.textFont());
        if (bgColor != null)d.setBackground(bgColor);
        return d;
    }

    /**
     * Format a string by splitting long path names into a multi-line string.
     */
    protected String splitFilePath(String path) {
        String line = "";
        String result = "";
        int MAX_CHARS = 56; //number of chars to display on each line
        // The tokenizer skips delimiters, so a leading separator is dropped: "/a/b" becomes "a/b".
        StringTokenizer st = new StringTokenizer(path, File.separator);
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            // A component starts a new line only when the current line is not empty, so a single
            // component over 56 chars stays whole. For example, with 50 chars on the line and a
            // 10-char component, 60 > 56 breaks the line. Continuation lines start with a
            // two-space indent.
            if (t.length() + line.length() > MAX_CHARS && line.length() > 0) {
                result += line;
                result += "\n";
                line = "  ";
            }

            line += t;
            if (st.hasMoreTokens()) line += File.separator;
        }

        result += line;
        return result;
    }

    /**
     * Create an empty group with a grid layout.
     */
    protected Group newGroup(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(GUI.i18n.getTranslation(title));
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
        group.setFont(FontShop.dialogFont());
        if (bgColor != null) group.setBackground(bgColor);
        return group;
    }

    /**
     * Create an empty group with a grid layout.
     */
    protected Group newGroup(Composite parent, String title, int cols) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(GUI.i18n.getTranslation(title));
        group.setLayout(new GridLayout(cols, false));
        group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, cols));
        group.setFont(FontShop.dialogFont());
        if (bgColor != null) group.setBackground(bgColor);
        return group;
    }

    private Composite createTrackMenu(Composite c) {
        Label l1 = new Label(c, SWT.NONE);
        l1.setImage(PaintShop.getImage("icons16/spacer.gif"));

        Label l2 = new Label(c, SWT.NONE);
        Label l3 = new Label(c, SWT.NONE);
        l3.setText("FOOOOO 1");

        Label l4 = new Label(c, SWT.NONE);
        l4.setText("FOOOOO 2");
        return null;
    }

    /**
     * Create the table that compares the two tracks.
     */
    private Composite createComparison(Composite composite) {
        //track comparison
        Group general = newGroup(composite, "Track Comparison", 4);
        int max = generalCompare.length;
        // Screens shorter than 1024 pixels get only 16 rows. The remaining slots in generalCompare
        // stay null, and populate1 returns false for them, so count never passes this limit.
        if (Display.getCurrent().getBounds().height < 1024) {
            max = 16;
        }
        for (int x = 0; x < max; x++)
            generalCompare[x] = newRow(general, null, x == 0);
        // Two blank cells fill the icon and name columns of the 4-column grid. That places the
        // trash checkboxes under the Track 1 and Track 2 columns; the pair of blanks before the
        // reasons does the same.
        newLabel(general, "");
        newLabel(general, "");
        createTrash(general);
        newLabel(general, "");
        newLabel(general, "");
        createTrashWhy(general);
        return general;
    }

    /**
     * Create the file paths of the two tracks.
     */
    private Composite createFilePaths(Composite composite) {
        GridData ig = new GridData();
        GridData pg = new GridData(GridData.FILL_HORIZONTAL);

        //paths of files to compare are in a group
        ig.widthHint = 16;
        Group pathGroup = newGroup(composite, "File Paths", 2);
        lib1 = newLabel(pathGroup, "");
        lib1.setLayoutData(ig);
        path1 = newLabel(pathGroup, "");
        path1.setLayoutData(pg);
        lib2 = newLabel(pathGroup, "");
        lib2.setLayoutData(ig);
        path2 = newLabel(pathGroup, "");
        path2.setLayoutData(pg);
        return pathGroup;
    }

    @Override
    protected Control createContents(Composite parent) {
        if (bgColor != null) parent.setBackground(bgColor);

        //reduce margin height of parent
        Object pl = parent.getLayout();
        if (pl instanceof GridLayout) {
            GridLayout pgl = (GridLayout) pl;
            pgl.marginHeight = 0;
        }

        //create main grid of page
        Composite composite = parent;
        if (bgColor != null) composite.setBackground(bgColor);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.horizontalSpacing = 1;
        layout.verticalSpacing = 5;
        layout.marginHeight = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 8;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The creation order sets the vertical order: paths, then similarity, then the comparison
        // table. Only the table takes the extra height.
        Composite fp = createFilePaths(composite);
        Composite si = createSimilarity(composite);
        Composite co = createComparison(composite);

        fp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        si.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        co.setLayoutData(new GridData(GridData.FILL_BOTH));
        // This must run after all the create calls. It dereferences dupTrash, trashCheck, next,
        // prev, paths and similarity without null checks.
        populate();
        WidgetShop.addCloseKeyListener(parent.getShell());

        return parent;
    }

    /**
     * Create the similarity composite with the score and navigation buttons.
     */
    private Composite createSimilarity(Composite composite) {
        //similarity between the two tracks
        Group group2 = newGroup(composite, "Similarity", 4);

        similarity = newLabel(group2, "");

        //create the detailed report button
        info = new Button(group2, SWT.PUSH);
        info.setText("Report...");
        info.addSelectionListener(this);
        info.setToolTipText("Generate report on the two tracks.");

        //create the previous button
        prev = new Button(group2, SWT.PUSH);
        prev.addSelectionListener(this);
        prev.setImage(PaintShop.getImage("backward.gif"));
        prev.setToolTipText("Select previous possible duplicate");

        //create the next button
        next = new Button(group2, SWT.PUSH);
        next.setImage(PaintShop.getImage("forward.gif"));
        next.addSelectionListener(this);
        next.setToolTipText("Select next possible duplicate");
        return group2;
    }

    /**
     * Compare the two selected tracks.
     */
    public void doCompare(TrackFlag i) {
        if (tracks[0] == null || tracks[1] == null)
            return;

        boolean doCompare = i != TrackFlag.kSynchronized; //tracks already identical?

        /**
         * Compare sizes and CRC values.
         */
        if (doCompare) {
            // The binary comparison and CRC recalculation run only when the sizes match but the
            // stored CRC values differ.
            doCompare = tracks[0].getSize() == tracks[1].getSize() && tracks[0].getCRCValue() != tracks[1].getCRCValue();
        }

        if (doCompare) {
            File f1 = tracks[0].getFileExists();
            File f2 = tracks[1].getFileExists();

            if (f1 != null && f2 != null) {
                String bcresult = FileShop.compareFiles(f1, f2);
                if (bcresult.length() == 0) bcresult = "Files match at binary level";

                //recalc track CRCs
                try {
                    CRCTrackManager.instance.calcCRC(tracks[0]);
                    CRCTrackManager.instance.calcCRC(tracks[1]);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * Set the text of the labels based on the tracks to compare.
     */
    public void populate() {
        int count = 0;
        Track t1 = tracks[0];
        Track t2 = tracks[1];

        //reset trash labels
        dupTrash[0].setText("");
        // The reasons are cleared before the early return, so an empty selection shows no stale
        // text.
        dupTrash[1].setText("");

        //disable the buttons when there are no tracks to compare
        if (tracks[0] == null && tracks[1] == null) {
            //no tracks available
            next.setEnabled(false);
            // This early exit happens only when both tracks are null. With one track the rest
            // still runs with empty values for the other.
            prev.setEnabled(false);
            trashCheck[0].setEnabled(false);
            trashCheck[1].setEnabled(false);
            return;
        }

        String title1 = "Track 1 ";
        String title2 = "Track 2";

        //getting the file may be a long delay
        if (t1 != null) {
            t1.getFileExists();
            title1 += " (" + Source.sourceName(t1.getSource()) + ")";
        }

        if (t2 != null) {
            t2.getFileExists();
            title2 += " (" + Source.sourceName(t2.getSource()) + ")";
        }

        //show missing files in red and write the general compare table headers
        if (t1 != null && t1.getFlag(TrackFlag.kNotFound)) {
            path1.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        } else {
            path1.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
        if (t2 != null && t2.getFlag(TrackFlag.kNotFound)) {
            path2.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        } else {
            path2.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
        // Row 0 is the bold header. Columns 2 and 3 hold the values of Track 1 and Track 2.
        generalCompare[count].labels[2].setText(title1);
        generalCompare[count].labels[3].setText(title2);
        count++;

        /**
         * Show the file names.
         */
        String f1 = "";
        String f2 = "";
        if (t1 != null)
            f1 = t1.getFileName();

        if (t2 != null)
            f2 = t2.getFileName();

        // forceAdd keeps the File Name and Flags rows even when both values are empty.
        if (populate1(generalCompare[count], "File Name", f1, f2, true))
            count++;

        /**
         * Show the track flags.
         */
        if (populate1(generalCompare[count], "Flags", t1 != null ? t1.flagsString() : "", t2 != null ? t2.flagsString() : "", true))
            count++;

        /**
         * Show the metadata element values.
         */
        for (TrackElement m : metaToDisplay) {
            if (populate1(generalCompare[count], m))
                count++;

            // This stops the loop before count indexes past the table when most elements have
            // values.
            if (count >= generalCompare.length) break;
        }

        //remove values from rows not used
        clear(count);

        /**
         * Show the Trash status and set the check state of the button.
         */
        for (int x = 0; x < trashCheck.length; x++) {
            trashCheck[x].setImage(PaintShop.getImage(tracks[x] != null && tracks[x].isRemote() ? "icons32/trashblue.png" : "icons32/trash.png"));
            trashCheck[x].setEnabled(tracks[x] != null && tracks[x].source() != null && tracks[x].source().canTrashTracks());
            trashCheck[x].setSelection(tracks[x] != null && tracks[x].getFlag(TrackFlag.kInTrash));
        }

        if (tracks[0] != null && tracks[1] != null) {
            TrackFlag i = TrackManager.instance.findSimilarity(tracks[0], tracks[1]);

            String simName = "Tracks not equal";
            if (i != null) {
                simName = i.toString();

                //if both flags were not set the same
                if (!tracks[0].getFlag(i) || !tracks[1].getFlag(i)) {
                    System.err.println("Setting flag!");

                    //set both flags, so that both tracks are in sync and we can determine which one to trash
                    TrackManager.instance.checkForSimilarity(tracks[0], tracks[1]);
                }
            }

            if (morePossible.size() > 1) {
                // The position is shown 1-based. If tracks[1] is at index 2 of 5 candidates, the
                // text gets "(3 of 5)".
                int index = morePossibleIndex() + 1; //the current index
                simName += " (" + index + " of " + morePossible.size() + ")"; //and add more possible duplicates info
            }

            similarity.setText(simName);
            ArrayList<Track> l = new ArrayList<Track>();
            l.add(t1);
            l.add(t2);
            // The removal plan is built for just this pair. A reason is shown only when exactly
            // one item comes back, under the column of the track it names.
            DuplicateRemoval dr = new DuplicateRemoval(l);
            ArrayList<RemoveDuplicateTodoItem> items = dr.getToRemove();

            if (items.size() == 1) {
                String s1 = "";
                String s2 = "";
                RemoveDuplicateTodoItem tdo = items.get(0);

                if (tdo.track.equals(t1) && tdo.why != null)
                    s1 = tdo.why.toString();
                else if (tdo.track.equals(t2) && tdo.why != null)
                    s2 = tdo.why.toString();

                dupTrash[0].setText(s1);
                dupTrash[1].setText(s2);
            }
        } else {
            similarity.setText("Track has no known possible duplicates. Select two tracks to compare tracks.");
        }

        /**
         * Show the file paths and library type, local or remote.
         */
        if (t1 != null) {
            path1.setText(!t1.onCloud() ? t1.getFilePath() : "On Cloud (" + t1.getCloudStatusString() + ")");
            lib1.setImage(t1.isLocal() ? PaintShop.getImage("graynote.gif") : PaintShop.getImage("bluenote.gif"));
        } else {
            path1.setText("-");
            lib1.setImage(PaintShop.getImage("graynote.gif"));
        }
        if (t2 != null) {
            path2.setText(!t2.onCloud() ? t2.getFilePath() : "On Cloud (" + t2.getCloudStatusString() + ")");
            lib2.setImage(t2.isLocal() ? PaintShop.getImage("graynote.gif") : PaintShop.getImage("bluenote.gif"));
        } else {
            path2.setText("-");
            lib2.setImage(PaintShop.getImage("graynote.gif"));
        }

        // Navigation needs at least two candidates. With one, it is already shown as tracks[1].
        boolean hasMore = morePossible.size() > 1; //or more than two?
        next.setEnabled(hasMore);
        prev.setEnabled(hasMore);
        // Label texts change length here, so the shell is laid out again.
        getShell().layout(true);

        //debug the similarity checker
        if (t1 != null && t2 != null) {
            DebugLog.println(TrackManager.instance.compareTracks(t1, t2, "\n"));
        }

    }

    /**
     * Return the index of Track[1] in the more possible array.
     */
    int morePossibleIndex() {
        // This returns 0 both when there are fewer than two candidates and when tracks[1] is not
        // in the list. setNext then steps from the first candidate, and the position shows as 1.
        if (morePossible.size() > 1) {
            for (int x = 0; x < morePossible.size(); x++) {
                final Track t = morePossible.get(x);
                if (t.equals(tracks[1]))
                    return x;
            }
            return 0; //not found??
        } else
            return 0;
    }

    /**
     * Show the formatted values of the track.
     */
    private boolean populate1(Entry entry, TrackElement trackElement) {
        Object t1 = null;
        Object t2 = null;
        if (tracks[0] != null) t1 = tracks[0].format(trackElement);
        if (tracks[1] != null) t2 = tracks[1].format(trackElement);

        boolean forceAdd = false;

        //hide if both tracks have rating = 0
        if (trackElement.equals(TrackElement.kRating)) {
            // The rating row is hidden only when both tracks format to an equal "0". A 0 against a
            // missing value still shows.
            if (t1 != null && t1.equals(t2) && t1.toString().equals("0"))
                return false;
        }
        return populate1(entry, trackElement.name, t1, t2, forceAdd);
    }

    /**
     * Display the values into the labels.
     */
    private boolean populate1(Entry e, String name, Object t1, Object t2, boolean forceAdd) {
        // A null entry or label means a row was never created, which happens on short screens.
        // Returning false keeps count from advancing.
        if (e == null) return false;
        for (int x = 0; x < e.labels.length; x++)
            if (e.labels[x] == null) return false;

        if (t1 == null) t1 = "";
        if (t2 == null) t2 = "";

        String text1 = t1.toString();
        String text2 = t2.toString();

        //skip the row if neither track has this metadata value
        if (!forceAdd && text1.toString().length() == 0 && text2.toString().length() == 0) return false;

        boolean eq = text1.equals(text2); //track values for each track are equal
        // The icon is made visible again because clear() hides it on unused rows.
        e.labels[0].setImage(eq ? equalImage : notEqualImage);
        e.labels[0].setVisible(true);
        e.labels[1].setText(name);

        e.labels[2].setToolTipText(text1);
        // The tooltip keeps the raw text, while the label shows the escaped form.
        e.labels[2].setText(StringUtil.escapeDialogText(text1));
        e.labels[3].setToolTipText(text2);
        e.labels[3].setText(StringUtil.escapeDialogText(text2));
        return true;
    }

    /**
     * Clear the labels from the specified row.
     */
    private void clear(int from) {
        try {
            for (int x = from; x < generalCompare.length; x++) {
                if (generalCompare[x] != null && generalCompare[x].labels[0] != null) {
                    // The icon is hidden rather than cleared, so a row left over from a previous
                    // pair shows nothing.
                    generalCompare[x].labels[0].setVisible(false);
                    for (int i = 0; i < generalCompare[x].labels.length; i++) {
                        if (generalCompare[x] != null && generalCompare[x].labels[i] != null) {
                            generalCompare[x].labels[i].setText("");
                            generalCompare[x].labels[i].setToolTipText("");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Create the trash check buttons.
     */
    private void createTrash(Composite composite) {
        for (int x = 0; x < trashCheck.length; x++) {
            trashCheck[x] = new Button(composite, SWT.CHECK);
            trashCheck[x].addSelectionListener(this);
            trashCheck[x].setImage(PaintShop.getImage("icons32/trash.png"));
            trashCheck[x].setFont(FontShop.tableFont());
            if (bgColor != null) trashCheck[x].setBackground(bgColor);
        }
    }

    /**
     * Create the labels that tell why a track would be trashed.
     */
    private void createTrashWhy(Composite composite) {
        for (int x = 0; x < trashCheck.length; x++) {
            dupTrash[x] = new Label(composite, SWT.NONE);
            GridData gd = new GridData();
            gd.widthHint = 200;
            dupTrash[x].setLayoutData(gd);
            if (bgColor != null) dupTrash[x].setBackground(bgColor);
        }
    }

    /**
     * Set width of the shell using the minimum width of the dialog.
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The height is computed at the minimum width of 620. The final width is the larger of the
        // preferred width and 620. A preferred width of 540 gives 620; a preferred width of 700
        // gives 700.
        Point b = getShell().computeSize(dialogMinWidth, -1);
        int c = getShell().computeSize(-1, -1).x;
        if (c < dialogMinWidth) c = dialogMinWidth;
        if (c > b.x) b.x = c;
        // 10 extra pixels are added below the computed height.
        getShell().setSize(b.x, b.y + 10); //get a little more height
        LayoutShop.positionShell(getShell());
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
        if (!(e.widget instanceof Button)) return;
        final Button b = (Button) e.widget;

        //check all buttons?
        for (int x = 0; x < trashCheck.length; x++) {
            // Each checkbox trashes the track at the same index. It is disabled in populate when
            // that track is null or its source cannot trash.
            if (b.equals(trashCheck[x]))
                TrackManager.instance.setTrash(tracks[x], b.getSelection());
        }

        if (next.equals(b)) setNext(1);
        if (prev.equals(b)) setNext(-1);

        //write a report on the two tracks
        if (info.equals(b)) {
            try {
                EventManager.instance.reportTracksToFile(TrackUtil.toCollection(tracks), true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private int morePossible() {
        return morePossible.size();
    }

    /**
     * Set the next track to compare.
     */
    private void setNext(int i) {
        int cur = morePossibleIndex();
        int n = cur + i;
        // The index wraps around. With 3 candidates, stepping +1 from index 2 gives 3, which wraps
        // to 0; stepping -1 from 0 gives -1, which wraps to 2.
        if (n < 0) n = morePossible() - 1;
        if (n >= morePossible()) n = 0;
        // With an empty candidate list, n is 0 after wrapping and get(0) would throw, so nothing
        // changes.
        if (n >= morePossible.size()) return;
        Track newTrack = morePossible.get(n);

        tracks[1] = newTrack;
        populate();
    }

    public void selectionChanged(SelectedTracks t) {
        // A new selection reinitializes the pair and redraws all rows.
        init(t); //reinit array of tracks
        populate();
    }

    /**
     * Open a new Compare Tracks dialog or change the tracks to compare.
     */
    public static void open(Shell shell, SelectedTracks t) {
        //reuse the dialog
        if (instance == null) {
            // Only one window exists. A later open reinitializes it with the new tracks and brings
            // it to the front.
            instance = new DuplicateInspectorWindow(shell, t);
            instance.open();
        } else {
            instance.init(t);
            instance.populate();
            instance.getShell().setActive();
        }
    }

    /**
     * Open a new dialog to compare two tracks. If one track is selected, it
     * is compared with its compare track.
     */
    public static void compareSelectedTracks() {
        Track[] selected = SelectedTracks.getSelectedTracks();
        Track[] tracks = new Track[2];

        switch (selected.length) {
        case 0:
            break;

        case 1:
            tracks[0] = selected[0];
            // With one selection, its compare track becomes the second. With none, both stay null
            // and the dialog opens in its empty state.
            tracks[1] = selected[0].getCompareTrack();
            break;

        default:
            tracks[0] = selected[0];
            tracks[1] = selected[1];
            break;
        }

        //put the local track first
        if (tracks.length >= 2 && tracks[0] != null && tracks[1] != null && (tracks[0].isRemote() && tracks[1].isLocal())) {
            // The local track goes first only when both are present and the first is remote while
            // the second is local.
            Track r = tracks[0];
            Track l = tracks[1];
            tracks[0] = l;
            tracks[1] = r;
        }

        SelectedTracks st = new SelectedTracks(tracks, false);
        open(null, st);
    }

    /**
     * Open a new dialog to compare two tracks.
     */
    public static void open(Shell shell, Track[] t) {
        open(shell, new SelectedTracks(t, false));
    }

    /**
     * Open a new dialog to compare two tracks.
     */
    public static void open(Shell shell, ArrayList<Track> t) {
        open(shell, TrackUtil.toTrackArray(t));
    }

    public void sourceClosed(Source source) {
    }

    public void sourceClosing(Source source) {
        // The window closes when any source starts closing, whichever track it holds.
        close();
    }

    public void sourceOpened(Source source) {
    }

    public void sourceOpening(Source source) {
    }

    public void trackSyncChanged(Track t1, Track t2, boolean sync) {
    }

    /**
     * Return true if the specified needles are present in the haystack.
     */
    public static boolean containsTrack(Track[] needles, Track[] haystack) {
        // Null needles are skipped, so a dialog holding one track still matches on that track.
        for (int i = 0; i < needles.length; i++) {
            if (needles[i] != null)
                for (int x = 0; x < haystack.length; x++)
                    if (needles[i].equals(haystack[x])) return true;
        }
        return false;
    }

    public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
        // Removal of a shown track closes the window. A change to a shown track only redraws it.
        if (containsTrack(tracks, removed))
            close();

        if (containsTrack(tracks, modified))
            populate();
    }
}
