/*
 * Contract for SuperTable rows: per-column text and comparison, natural ordering, a filtered flag,
 * sort and list positions, and the wrapped object.
 */
package ss.gui.tables;

public interface SuperTableData<E> extends Comparable<SuperTableData<E>> {

    String getTextValue(SuperTable table, int col);

    int compareTo(SuperTable table,
                    SuperTableData<E> that, int col);

    boolean isFiltered();

    void setSortIndex(int index);

    int getSortIndex();

    void setListIndex(int index);

    int getListIndex();

    void setFiltered(boolean filtered);

    int compareTo(SuperTableData<E> other);

    E getObject();

}
