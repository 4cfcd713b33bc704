/*
 * Lists the servers known to SiteManager in a three-column table of last visit date, name and
 * host:port, wrapping each DaapSite in a DaapTableData row. populateData clears the table, adds a
 * row per available site and then hands over to the parent. The Delete menu item removes every
 * selected site from SiteManager before repopulating, so rows are rebuilt from SiteManager rather
 * than edited in place. Selection helpers convert between table items and sites, and sortList
 * sorts the row list with MultiColumnSort while holding the list's lock.
 */
package ss.gui.tables;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

import ss.server.DaapSite;
import ss.server.SiteManager;

public class DaapSiteTable extends SuperTable<DaapSiteTable.DaapTableData> {

    static final int kDate = 0;
    static final int kName = 1;
    static final int kAddress = 2;
    /**
     * The column count follows from the last index, so a column added after the address column
     * must update this too.
     */
    static final int kNumColumns = kAddress + 1;

    /**
     * Titles and widths are indexed by the column constants above.
     */
    static final String[] titles = { "Date", "Name", "Host" };
    static final int[] widths = { 70, 140, 166 };

    /**
     * One formatter for every row, showing the day only.
     */
    protected static SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

    public class DaapTableData extends MultiColumnData {

        public DaapTableData(DaapSite s) {
            super(s);
        }

        DaapSite site() {
            return (DaapSite) data;
        }

        @Override
        public String getTextValue(SuperTable st, int col) {
            DaapSite s = site();
            switch (col) {
            case kName: {
                return s.getName();
            }
            case kAddress: {
                return s.getAddress() + ":" + s.getPort();
            }

            case kDate: {
                long lv = s.getLastVisited();
                // A last-visited time of 0 shows as an empty cell.
                if (lv == 0) {
                    return "";
                }
                return mFormat.format(new Date(lv));
            }
            default:
                return "";
            }
        }

        @Override
        public int getSortCol() {
            return sortCol;
        }

        @Override
        public String toString() {
            return site().toString();
        }

        @Override
        public int compareTo(SuperTable table, SuperTableData that, int col) {
            // The date column sorts newest first: if this site was visited later than the other,
            // -1 puts it ahead; other columns fall back to the parent comparison.
            if (col == kDate) {
                DaapTableData t = (DaapTableData) that;
                DaapSite s2 = (DaapSite) t.data;
                DaapSite s1 = site();
                if (s2.getLastVisited() < s1.getLastVisited()) {
                    return -1;
                }
                if (s2.getLastVisited() > s1.getLastVisited()) {
                    return 1;
                }

                return 0;
            } else {
                return super.compareTo(table, that, col);
            }
        }
    }

    public DaapSite getFirstSelected() {
        // Only the first selected row is used; with no selection the result is null.
        TableItem[] ti = table.getSelection();
        if (ti.length > 0) {
            DaapTableData dtd = (DaapTableData) getTableData(ti[0]);
            return dtd.site();
        }
        return null;
    }

    /** selects the row of the site with the same host and port, if there is one */
    public void setSelected(DaapSite site) {
        if (site == null)
            return;
        for (DaapTableData dtd : getList()) {
            TableItem ti = getTableItem(dtd);
            // Matches on host and port rather than object identity, so a fresh DaapSite for the
            // same server still selects its row; rows without a table item are skipped.
            if (ti != null && dtd.site().hostAndPort().equals(site.hostAndPort())) {
                table.setSelection(ti);
                return;
            }
        }
    }

    public DaapSite getSelected(SelectionEvent se) {
        DaapTableData dtd = (DaapTableData) getTableData((TableItem) se.item);
        // If no row is found for the event's item, the result is null instead of a site.
        if (dtd != null)
            return dtd.site();
        else
            return null;
    }

    @Override
    public int getColumnWidth(int col) {
        return widths[col];
    }

    @Override
    public void populateData() {
        clear();

        List<DaapSite> sites = SiteManager.instance.getAvailableSites(false);

        DaapSite mostCurrentSite = null;

        for (int x = 0; x < sites.size(); x++) {
            DaapSite site = sites.get(x);
            add(site);

            if (mostCurrentSite == null) {
                mostCurrentSite = site;
            } else {
                if (site.getLastVisited() > mostCurrentSite.getLastVisited()) {
                    mostCurrentSite = site;
                }
            }
        }

        // The parent's populateData runs after the list is filled.
        super.populateData();
    }

    public DaapTableData add(DaapSite site) {
        DaapTableData dsd = new DaapTableData(site);
        add(dsd);
        return dsd;
    }

    @Override
    public String getColumnName(int column) {
        return titles[column];
    }

    public DaapSiteTable(Composite parent) {
        super(parent, kNumColumns);
        init();
        setTableName("Sites");
        setColumWidths(widths);

        Menu m = new Menu(getTable());
        MenuItem mi = new MenuItem(m, SWT.PUSH);
        mi.setText("Delete");
        mi.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                TableItem[] ti = table.getSelection();

                // Every selected site is deleted first, then a single repopulate rebuilds the
                // table from what SiteManager still holds.
                for (int x = 0; x < ti.length; x++) {
                    DaapTableData dtd = getTableData(ti[x]);
                    DaapSite ds = dtd.site();
                    SiteManager.instance.deleteSite(ds);
                }

                populateData();
            }

        });
        getTable().setMenu(m);
    }

    @Override
    public void sortList() {
        // Sorting while holding the list's monitor keeps other code that synchronizes on it from
        // seeing a half-sorted list.
        synchronized (list) {
            Collections.sort(list, new MultiColumnSort(this, reverseSort));
        }
    }
}
