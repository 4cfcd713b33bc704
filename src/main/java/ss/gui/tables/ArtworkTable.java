/*
 * Shows artwork thumbnails from ArtTableData rows and keeps them sorted by a chosen key. sortList
 * sorts the backing list with ArtDataComparator, using sortMode and the inherited reverseSort
 * flag, and then clears needSort. updateSort switches the key and repopulates. getSelectedArt
 * hands back the row behind a single selection.
 */
package ss.gui.tables;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

import ss.util.log.DebugLog;

public class ArtworkTable extends SuperTable<ArtTableData> {

    static final int kNumColumns = 1;
    static final int kArtCol = 0;
    static final int kHeightWidthCol = 1;
    static final int kFileSizeCol = 2;

    /**
     * The art column is the thumbnail width plus two pixels, 172 in all.
     */
    static final int[] default_widths = { ArtTableData.displaySize + 2, 60, 40 };

    static final int sortByDim = 0;
    static final int sortByBytes = 1;

    int sortMode = 0;

    public ArtworkTable(Composite parent) {
        super(parent, kNumColumns);
        setKeepSorted(true);
        init();
        setTableName("Artwork");

        int[] w = default_widths;
        if (w == null)
            w = default_widths;

        setColumWidths(w);
        RGB[] r = new RGB[] { new RGB(255, 255, 255), new RGB(245, 245, 245), };

        setRowColors(r);
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case kArtCol:
            return "Artwork";
        case kHeightWidthCol:
            return "Dim.";
        case kFileSizeCol:
            return "Size";
        default:
            DebugLog.report("at 1");
            return "??";
        }
    }

    @Override
    public void setTableItems(ArtTableData d, TableItem ti) {
        super.setTableItems(d, ti);

        ArtTableData td = d;

        // Puts the prebuilt thumbnail in the art column; rows rejected by ArtTableData have no
        // thumbnail.
        setTableItemImage(ti, td.scaledImage, kArtCol);
    }

    /**
     * Orders ascending by area or byte count and negates the result when reverseOrder is set;
     * areas of 10000 and 40000 give -30000, so the smaller comes first.
     */
    static class ArtDataComparator implements Comparator {
        final int sortOrder;
        final boolean reverseOrder;
        final SuperTable st;

        public ArtDataComparator(SuperTable st, int sort, boolean reverseOrder) {
            this.sortOrder = sort;
            this.reverseOrder = reverseOrder;
            this.st = st;
        }

        public int compare(Object o1, Object o2) {
            int v = 0;
            ArtTableData t1 = (ArtTableData) o1;
            ArtTableData t2 = (ArtTableData) o2;
            switch (sortOrder) {
            case sortByDim:
                v = t1.area - t2.area;
                break;

            case sortByBytes:
                // The byte difference is narrowed to int.
                v = (int) (t1.bytes - t2.bytes);
                break;

            default:
                System.err.println("Unexpected sort");
                break;
            }

            if (reverseOrder) {
                return -v;
            } else {
                return v;
            }
        }
    }

    public void sortList() {
        // Sorts only when keep-sorted is on, which the constructor enables.
        if (getKeepSorted()) {
            Collections.sort(getList(), new ArtDataComparator(this, sortMode, reverseSort));
            needSort = false;
        }
    }

    public ArtTableData getSelectedArt() {
        TableItem[] ti = getSelection();
        // Returns a row only when exactly one item is selected; none or several give null.
        if (ti.length == 1) {
            return (ArtTableData) ti[0].getData();
        }

        return null;
    }

    public void updateSort(int x) {
        // Choosing the current mode again does nothing; a new mode marks the list unsorted and
        // rebuilds the table.
        if (sortMode != x) {
            sortMode = x;
            needSort = true;
            populateData();
        }
    }

}
