/*
 * Filter-table row wrapping a TrackFilter, with pos marking its kind: kRegularSortPos for ordinary
 * filters, 0 for the "All" row and 1 for the "Missing" row. compareTo puts the special rows first,
 * ordered by pos, and hands ordering among regular rows to the owning TTable. getTextValue builds
 * each label from filterTotal and filterCount, and setFiltered keeps the All row unfiltered.
 */
package ss.gui.tables;

import ss.filters.TrackFilter;
import ss.tracks.TrackItem;

// ----------------------------------------
// TTData
// ----------------------------------------

/**
 * Used in the filter table. Has logic for ours and others (Missing,All)
 */
public class TTData extends SingleColumnData {

    public static final int kRegularSortPos = -1;

    int pos = kRegularSortPos;

    private TTable parent;

    public TTData(TTable p, Comparable<TrackFilter> s) {
        super(s);
        parent = p;
        init(s);
    }

    public TrackFilter getFD() {
        return (TrackFilter) data;
    }

    public TTData(TTable p, Comparable<TrackFilter> s, int f) {
        super(s);
        parent = p;
        pos = f;
        init(s);
    }

    /**
     * A null value is only logged; construction still completes.
     */
    private void init(Comparable<TrackFilter> o) {
        if (o == null) parent.log.error("failure");
    }

    /**
     * When data is not a TrackItem, the failure is printed and null is returned.
     */
    public TrackItem getTrackItem() {
        try {
            return (TrackItem) data;
        }
        catch (ClassCastException ce) {
            System.err.println("error getTrackItem..." + ce);
            System.err.println(data.getClass().getName());
            System.err.println(data);
        }
        return null;
    }

    public String inspect(boolean inspectTI) {
        String out = "";

        TrackItem ti = getTrackItem();
        if (inspectTI && ti != null) {
            out += "TTData:" + ti.inspect();
        }
        out += "sortIndex=" + getSortIndex() + " listIndex="
            + getListIndex();
        out += "filt=" + filtered + " active:" + (ti != null && ti.isSelected());
        return out;
    }

    @Override
    public int compareTo(SuperTableData t) {
        // Virtual 0 (All count) always sorts to top
        int rp = ((TTData) t).pos;
        if (pos != rp) {
            if (rp == TTData.kRegularSortPos) return -1;
            if (pos == TTData.kRegularSortPos) return 1;
            {
                return pos - rp;
            }
        }
        return parent.compare(this, (TTData) t);
    }

    @Override
    public String getString() {
        return data.toString();
    }

    @Override
    public String toString() {
        String out = getString() + " pos=" + pos;
        return out;
    }

    @Override
    public String getTextValue(SuperTable table, int col) {
        TrackFilter fd = (TrackFilter) data;

        int ft = fd.filterTotal;
        int fc = fd.filterCount;

        // Regular row with ft=10, fc=3: numFiltered=7, label "name (7 of 10)". With fc=0 it
        // becomes "name (10)"; with ft=0 there is no count.
        int numFiltered = ft - fc;

        switch (pos) {
            case kRegularSortPos:
                String out = getString();
                if (ft > 0) {
                    if (fc == 0 || numFiltered == 0) {
                        out += " (" + ft + ")";
                    }
                    else {
                        out += " (" + numFiltered + " of " + ft + ")";
                    }
                }
                if (parent.showIDs)
                    out += " id=" + sortIndex + "/"
                        + listIndex;
                return out;
            // All row: the total excludes the two special rows, so ft=12 becomes 10, and fc=3
            // becomes 2, giving "All 10 <table name> (2 filtered)". An adjusted total of 1 or less
            // gives just "All <table name>".
            case 0:
                // Don't count elements 0 and 1 in this table.
                ft -= 2;
                if (ft > 1) {
                    String text = "All " + ft + " "
                        + parent.getTableName();
                    if (fc > 0) {
                        fc--;
                        text += " (" + fc + " filtered)";
                    }
                    return text;
                }
                else {
                    return "All " + parent.getTableName();
                }
            // The Missing row shows the raw total; any other pos value returns null.
            case 1:
                return "Missing " + parent.getTableName()
                    + " (" + ft + ")";
        }
        return null;
    }

    /**
     * A request to filter the All row is turned into false before the flag is stored.
     */
    @Override
    public void setFiltered(boolean i) {
        // The "All" row is never filtered
        if (pos == 0 && i) {
            i = false;
        }
        filtered = i;
        if (filtered) {
            parent.println("Error - !");
        }
        super.setFiltered(i);
    }

    @Override
    public boolean isFiltered() {
        return filtered;
    }

}
