/*
 * Wraps one Comparable as a table row: every column shows its toString, comparison and equality go
 * through the wrapped value, and the filtered flag plus sort and list indices are kept for
 * SuperTable.
 */
package ss.gui.tables;

public class SingleColumnData implements
                SuperTableData<Comparable> {

    protected Comparable data;

    public SingleColumnData(Comparable<?> c) {
        data = c;
    }

    protected boolean filtered = false;

    protected int sortIndex;

    protected int listIndex;

    public Comparable<?> getData() {
        return data;
    }

    public String getTextValue(SuperTable table, int col) {
        return data.toString();
    }

    /**
     * The column is ignored. Another SingleColumnData compares wrapped values; any other argument
     * is passed as-is to data.compareTo.
     */
    public int compareTo(SuperTable table,
                    SuperTableData that, int col) {
        if (that instanceof SingleColumnData) {
            SingleColumnData s = (SingleColumnData) that;
            return data.compareTo(s.data);
        }
        else {
            return data.compareTo(that);
        }
    }

    /**
     * Returns -1 when either side is null; an argument that is not a SingleColumnData causes a
     * ClassCastException.
     */
    public int compareTo(SuperTableData t) {
        if (data == null || t == null) { return -1; }
        return data.compareTo(((SingleColumnData) t).getData());
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setSortIndex(int i) {
        sortIndex = i;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setListIndex(int i) {
        listIndex = i;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setFiltered(boolean i) {
        filtered = i;
    }

    public void setData(Comparable<?> d) {
        this.data = d;
    }

    /**
     * A row equals another row with an equal value, and also equals a bare object that its data
     * equals.
     */
    @Override
    public boolean equals(Object d) {
        if (d instanceof SingleColumnData) {
            SingleColumnData scd = (SingleColumnData) d;
            return data.equals(scd.data);
        }
        return data.equals(d);
    }

    public Comparable getObject() {
        return data;
    }

    /**
     * A null value gives the text "s".
     */
    public String getString() {
        Comparable c = getObject();
        if (c == null) { return "s"; }
        return c.toString();
    }

}
