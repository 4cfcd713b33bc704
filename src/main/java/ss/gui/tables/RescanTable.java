/*
 * Shows transfer queue entries as rows of a virtual SWT table, wrapping each TrackQueueEntry in a
 * TrackQueueData kept in the list inherited from SuperTable. Adds and removes lock that list and
 * set needSort, and sortList reorders it only while keep-sorted is on and needSort is set. Redraw
 * requests are posted to the UI thread through SWTAsync. There setTableItems fills the cell text,
 * the striped background and a flag string; a change in that string picks the image the PaintItem
 * listener draws. Hover tooltips are built from the single selected entry.
 */
package ss.gui.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.FakeToolTip;
import ss.gui.controls.GUI;
import ss.queues.TrackQueueEntry;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.util.shop.PaintShop;

public class RescanTable extends SuperTable<TrackQueueData> implements SuperSyncConstants {

    /**
     * Column indices; the table is built with kNumColumns of them, and widths and
     * RescanTableColumnNames are indexed by the same numbers.
     */
    public static final int kFlags = 0;

    public static final int kFileName = 1;

    public static final int kDestPath = 2;

    public static final int kStatus = 3;

    /**
     * Stored in sortCol by init and passed to getCompareOrder, which returns null for every
     * column, so the natural ordering is used.
     */
    public static final int kDefaultSort = -1;

    public static final int kNumColumns = 4;

    /**
     * Pixel widths per column index, applied by setColumWidths; it must have at least as many
     * entries as the table has columns.
     */
    static final int widths[] = { 50, 100, 200, 200 };

    /**
     * VIRTUAL makes SWT create table items only as rows are needed, which is why getTableItem can
     * return null in redrawOne; MULTI allows several rows to be selected.
     */
    static final int attributes = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
        | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.MULTI;

    // ----------------------------------------
    // Images
    // ----------------------------------------

    static Image uploadImg;

    static Image downloadImg;

    static Image upGoodImg;

    static Image upBadImg;

    static Image upSkipImg;

    static Image downGoodImg;

    static Image downBadImg;

    static Image downSkipImg;

    // Row colors
    static final int kTableColorOdd = 0;

    static final int kTableColorEven = 1;

    public static boolean showSuccess = true;

    public static boolean showSkipped = true;

    public static boolean showError = true;

    /**
     * The first entry is an image path, but getColumnName returns an empty header for that column
     * because getColumnImage supplies an image for it.
     */
    static final String RescanTableColumnNames[] =
        new String[] { "flags10/source.gif",
            "File",
            "File Path",
            "Status" };

    static final int[] kTableOrder =
        new int[] { kFlags, kFileName, kDestPath, kStatus, };

    /**
     * Points to the most recently constructed table.
     */
    public static RescanTable instance;

    static HashMap<?, ?> flagImages = new HashMap<>();

    // ----------------------------------------
    // RescanTable
    // ----------------------------------------

    public RescanTable(Composite parent) {
        super(parent, kNumColumns);

        // The images are static, so only a constructor that finds uploadImg still null loads all
        // eight.
        if (uploadImg == null) {
            upGoodImg = PaintShop.getImage("flags10/putsuccess.png");
            upBadImg = PaintShop.getImage("flags10/puterr.png");
            upSkipImg = PaintShop.getImage("flags10/putskipped.png");
            downGoodImg = PaintShop.getImage("flags10/getsuccess.png");
            downBadImg = PaintShop.getImage("flags10/geterr.png");
            downSkipImg = PaintShop.getImage("flags10/getskipped.png");
            uploadImg = PaintShop.getImage("flags10/putqueue.png");
            downloadImg = PaintShop.getImage("flags10/getqueue.png");
        }

        setKeepSorted(true);

        // init creates the table and its columns, so it must run before setColumWidths, which
        // reads those columns.
        init();
        setTableName("Transfers");
        // This must be overriden if adding more column to table...
        setColumWidths(RescanTable.widths);
        // Given in kTableColorOdd, kTableColorEven order, which are the indices setTableItems uses
        // to stripe rows.
        RGB r[] = new RGB[] { new RGB(255, 255, 255), new RGB(245, 245, 245), };
        setRowColors(r);
        instance = this;
        // Depends on SuperSyncApp.instance already holding its FakeToolTip.
        setupToolTip();
    }

    @Override
    public Image getColumnImage(int index) {
        switch (index) {
            case kFlags:
                return PaintShop.getImage("flags10/source.gif");
            default:
                return null;
        }
    }

    /**
     * Returning null makes sortList fall back to Collections.sort with the natural ordering
     * instead of a TrackQueueDataComparator.
     */
    protected static int[] getCompareOrder(int col) {
        return null;
    }

    /**
     * PaintItem handler that draws a row's flagImage into the flags cell, 2 pixels below the cell
     * top; rows whose image is still null get nothing drawn.
     */
    private class OurItemPainter implements Listener {
        public void handleEvent(Event event) {
            if (event.index == kFlags) {
                TableItem ti = (TableItem) event.item;
                // Relies on every table item carrying its TrackQueueData as item data.
                TrackQueueData td = (TrackQueueData) ti.getData();
                if (td.flagImage != null)
                    event.gc.drawImage(td.flagImage, event.x, event.y + 2);
            }
        }
    }

    public List<TrackQueueEntry> getSelectedTracks() {
        return (List<TrackQueueEntry>) getSelectedData();
    }

    /**
     * Copies each row's tqe into a new array in current list order; an empty list gives an empty
     * array.
     */
    public TrackQueueEntry[] getEntries() {
        ArrayList<TrackQueueData> list = getList();
        int len = list.size();
        TrackQueueEntry result[] = new TrackQueueEntry[len];
        for (int x = 0; x < len; x++) {
            TrackQueueData td = (TrackQueueData) list.get(x);
            result[x] = td.tqe;
        }
        return result;
    }

    /**
     * Linear scan over getEntries comparing track URLs with equals; returns the first match, or
     * null when none matches.
     */
    public TrackQueueEntry findTQEByURL(TrackQueueEntry find) {
        Object what = find.track.getURL();
        TrackQueueEntry result[] = getEntries();
        for (int x = 0; x < result.length; x++) {
            if (result[x].track.getURL().equals(what)) { return result[x]; }
        }
        return null;
    }

    /**
     * Removes by TrackQueueData equality under the list lock; needSort is set even if nothing was
     * removed.
     */
    public void remove(TrackQueueEntry tqe) {
        ArrayList<TrackQueueData> list = getList();
        synchronized (list) {
            needSort = true;
            list.remove(tqe.td);
        }
    }

    /**
     * Each entry gets a fresh TrackQueueData; one already in the list by equals is reported and
     * skipped, and needSort is set only when something was actually added.
     */
    public void add(TrackQueueEntry[] s) {
        ArrayList<TrackQueueData> list = getList();
        synchronized (list) {
            for (int x = 0; x < s.length; x++) {
                TrackQueueData td = new TrackQueueData(s[x]);
                if (list.contains(td) == false) {
                    list.add(td);
                    needSort = true;
                }
                else {
                    report("error adding...");
                }
            }
        }
    }

    /**
     * Returns the new row data, or null when an equal row is already listed. A non-null s.td is
     * only reported, and the add still goes ahead.
     */
    public TrackQueueData add(TrackQueueEntry s) {
        ArrayList<TrackQueueData> list = getList();
        synchronized (list) {
            if (s.td != null) {
                report("In list?!");
            }

            TrackQueueData td = new TrackQueueData(s);
            int i = list.indexOf(td);
            if (i == -1) {
                list.add(td);
                needSort = true;
                return td;
            }
            else {
                report("already in list!");
                return null;
            }
        }
    }

    private int col(int id) {
        return -1;
    }

    /**
     * Creates the table with the style bits in attributes, sizes its columns, resets sortCol and
     * registers the flag painter.
     */
    @Override
    public void init() {
        super.init(attributes);
        setColumWidths();
        sortCol = kDefaultSort;
        table.addListener(SWT.PaintItem, new OurItemPainter());
    }

    /**
     * Does nothing for null data, a disposed track, a row with no table item yet (the table is
     * virtual) or a filtered row.
     */
    private void redrawOne(TrackQueueData td) {
        if (td == null || td.getTrack().isDisposed()) { return; }
        TableItem ti = getTableItem(td);
        {
            if (ti == null) {
                // Not visible now
                return;
            }
            else if (td.filtered) {
                return;
            }
            setTableItems(td, ti);
        }
    }

    /**
     * SWT widgets may be touched only on the UI thread, so the redraw is queued through SWTAsync
     * rather than done on the caller's thread.
     */
    public void redrawItem(final TrackQueueData td) {
        SWTAsync.run(new SWTAsync("RescanTable redrawItem") {
            @Override
            public void task() {
                redrawOne(td);
            }
        });
    }

    public void redrawItems(final TrackQueueEntry[] t) {
        SWTAsync.run(new SWTAsync("RescanTable redrawItems") {
            @Override
            public void task() {
                // Over 20 entries, one resetVirtual replaces per-row updates; for example, 25
                // entries trigger a single reset, while 5 lead to 5 redrawOne calls. Entries
                // without a td are skipped.
                if (t.length > 20) {
                    resetVirtual();
                }
                else {
                for (int x = 0; x < t.length; x++) {
                    if (t[x] == null || t[x].td == null) {
                        continue;
                    }
                    redrawOne(t[x].td);
                }
                }
            }
        });
    }

    /**
     * Applies widths by column index; with more than widths.length columns, widths[x] would throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setColumWidths() {
        int c = getColumnCount();
        RescanTable st = this;
        for (int x = 0; x < c; x++) {
            TableColumn tc = st.table.getColumn(x);
            tc.setWidth(widths[x]);
            tc.setResizable(true);
        }
    }

    /**
     * Multi-key comparator: it walks sortOrder and returns the first non-zero per-column result,
     * negated when reverseOrder is set. With sortOrder {kFileName, kStatus}, rows with equal file
     * names are ordered by status.
     */
    static class TrackQueueDataComparator implements Comparator {
        final int sortOrder[];

        final boolean reverseOrder;

        final SuperTable st;

        public TrackQueueDataComparator(SuperTable st, int[] sort,
            boolean reverseOrder) {
            this.sortOrder = sort;
            this.st = st;
            this.reverseOrder = reverseOrder;
        }

        public int compare(Object o1, Object o2) {
            TrackQueueData t1 = (TrackQueueData) o1;
            TrackQueueData t2 = (TrackQueueData) o2;

            for (int x = 0; x < sortOrder.length; x++) {
                int v = t1.compareTo(st, t2, sortOrder[x]);
                if (v != 0) { return reverseOrder ? -v : v; }
            }
            return 0;
        }
    }

    /**
     * Sorts only when keep-sorted is on and a change set needSort, and it clears needSort while
     * still holding the list lock, so adds made by other threads wait until the sort finishes.
     */
    @Override
    public void sortList() {
        if (getKeepSorted() && needSort) {
            int sortBy[] = getCompareOrder(sortCol);
            synchronized (list) {
                if (sortBy != null) {
                    Collections.sort(list, new TrackQueueDataComparator(this,
                        sortBy, reverseSort));
                }
                else {
                    Collections.sort(list);
                }
                needSort = false;
            }
        }

    }

    /**
     * Precedence is S, then E, then G, then the queued images; U picks the upload variant and
     * anything else the download one. For example, "UE" gives upBadImg, "DS" gives downSkipImg and
     * "DW" gives downloadImg.
     */
    public Image getFlagImage(final String flags) {
        final boolean skipped = flags.indexOf('S') != -1;
        final boolean error = flags.indexOf('E') != -1;
        final boolean good = flags.indexOf('G') != -1;
        final boolean up = flags.indexOf('U') != -1;
        if (skipped) { return up ? upSkipImg : downSkipImg; }
        if (error) { return up ? upBadImg : downBadImg; }
        if (good) { return up ? upGoodImg : downGoodImg; }
        return up ? uploadImg : downloadImg;
    }

    /**
     * Text for the tooltip of the single selected transfer.
     */
    public String getSelectedInfo() {
        String text = "";
        // Only an exactly single selection yields text. A finished entry shows its long error
        // message or its rate, and an unfinished one shows its destination path; any other
        // selection size returns an empty string.
        List<TrackQueueEntry> tqe = getSelectedTracks();
        if (tqe.size() == 1) {
            TrackQueueEntry t = (TrackQueueEntry) tqe.get(0);
            if (t.td != null) {
                text += t.td.flagCache;
            }
            if (t.isDone()) {
                if (t.isError()) {
                    text = t.longErrorMsg;
                }
                else {
                    text = t.rate;
                }
            }
            else {
                text = "copy to: " + t.getDestPath();
            }
        }
        return text;
    }

    /**
     * Shows the selection info on hover and hides the tooltip on exit or when the info is null or
     * empty. Hover is ignored while quitting or while the shell is disabled.
     */
    public void setupToolTip() {
        final FakeToolTip tt = SuperSyncApp.instance.getFakeToolTip();
        table.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseExit(MouseEvent e) {
                tt.hide();
            }

            @Override
            public void mouseHover(MouseEvent e) {
                if (Globals.quitting || !GUI.shell.isEnabled()) { return; }
                String x = getSelectedInfo();
                if (x != null && x.length() > 0) {
                    tt.updateFakeTooltipOver(x, table);
                }
                else {
                    tt.hide();
                }
            }
        });
    }

    /**
     * Builds a direction letter followed by at most one state letter. A finished, skipped upload
     * gives "US", a working download gives "DW", and a queued download that is not working gives
     * just "D"; a kind other than 0 or 1 adds no letter.
     */
    public String getFlagStr(TrackQueueEntry tqe) {
        String flagStr = "";
        {
            // kind: 0 = download, 1 = upload
            if (tqe.kind == 0) {
                flagStr += "D";
            }
            else if (tqe.kind == 1) {
                flagStr += "U";
            }
            if (tqe.isDone()) {
                if (tqe.isError()) {
                    flagStr += "E";
                }
                else if (tqe.isSkipped()) {
                    flagStr += "S";
                }
                else {
                    flagStr += "G";
                }
            }
            else if (tqe.working) {
                flagStr += "W";
            }
        }
        return flagStr;
    }

    @Override
    public void setTableItems(TrackQueueData d, TableItem ti) {
        TrackQueueData td = d;
        TrackQueueEntry tqe = td.tqe;

        // Stripes by sort position: sort index 3 is odd and gets tableColors[kTableColorOdd],
        // while 4 gets the even color.
        boolean odd = (d.getSortIndex() % 2) == 1;

        ti.setBackground(odd ? tableColors[kTableColorOdd]
            : tableColors[kTableColorEven]);

        for (int i = 0; i < numColumns; i++) {
            ti.setText(i, d.getTextValue(this, i));
        }

        // Flag String holds D,U,W,G,S,E
        String flagStr = getFlagStr(tqe);
        // The image is looked up again only when the flag string changes, so repeated redraws of
        // an unchanged row leave flagImage as it is.
        if (td.flagString.equals(flagStr) == false) {
            td.flagString = flagStr;
            td.flagImage = getFlagImage(flagStr);
            {// Force redraw of image
                ti.setText(kFlags, " ");
                ti.setText(kFlags, "");
            }
        }
    }

    /**
     * Columns that show a header image get blank header text.
     */
    @Override
    public String getColumnName(int column) {
        if (getColumnImage(column) != null) return "";
        return RescanTableColumnNames[column];
    }

}
