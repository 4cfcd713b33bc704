/*
 * Keeps the settings of each track-table column, one ColumnInfo per TrackColumn constant stored at
 * that constant's ordinal, and maps between these ids and visual column positions. update()
 * rebuilds both lookup arrays and activeCount from the inUse flags. A change to inUse through
 * setInUse, setAllInUse or load only shows in the mappings after update runs, which load and
 * updateIfNeeded do. save and load store each column's inUse flag and width under an XML element
 * named from xmlName, and updateIfNeeded hands this manager to TrackTable for a relayout when the
 * set of shown columns changed.
 */
package ss.gui.tables;

import org.w3c.dom.Element;

import ss.gui.SuperSyncApp;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.NuUtils;
import ss.util.shop.xml;

public class TrackTableManager implements Cloneable {

  /**
   * Indexed by column id, which is the TrackColumn ordinal, not by visual position.
   */
  ColumnInfo[] columnData; // col -> ColumnInfo[]
  /**
   * After update its length equals activeCount, and it holds the in-use ids in ascending order.
   */
  int columnToID[]; // col -> col id
  /**
   * Has one slot per column id, set to -1 for columns that are not in use.
   */
  int IDToColumn[]; // col id -> col

  /**
   * Per-column state: width starts at the enum's defWidth, and col, visible and IDToColumn are
   * filled in by update.
   */
  private class ColumnInfo {
    TrackColumn tc;
    int width;

    public ColumnInfo(TrackColumn tc) {
      super();
      this.tc = tc;
      id = tc.ordinal();
      this.width = tc.defWidth;
    }

    final int id; // table id
    int col; // visual position in table, or -1 if not used
    boolean inUse = true;
    boolean visible = false;
    /**
     * The default in-use state, false for offByDefault columns; load falls back to it when no
     * element was saved for the column.
     */
    boolean def = true;
    private boolean canDisable = true;

    /**
     * Builds the element name from the column name, adds "_" and the description when they differ,
     * then turns "#" into "NUM" and spaces and slashes into "_". For example, name and description
     * both "Track #" give "Track_NUM". load finds elements by this name, so each column's result
     * must stay distinct.
     */
    String xmlName() {
      String name = tc.getColumnName();
      if (name.equals(tc.getDescription()) == false)
        name += "_" + tc.getDescription();
      name = NuUtils.searchAndReplace(name, "#", "NUM");
      name = NuUtils.searchAndReplace(name, " ", "_");
      name = NuUtils.searchAndReplace(name, "/", "_");
      return name;
    }

    public String toString() {
      return "id=" + id + " col=" + col + " " + tc.getColumnName() + " vis=" + visible + " inUse="
          + inUse + " def=" + def;
    }

    public String getName() {
      return tc.getColumnName();
    }
  }

  int activeCount = 0; // items actually in table after 'update()'

  /**
   * Every column starts from its enum defaults, and update then fills the mappings so the lookups
   * work right after construction.
   */
  public TrackTableManager() {
    TrackColumn[] values = TrackColumn.values();
    columnData = new ColumnInfo[values.length];
    for (int x = 0; x < values.length; x++) {
      TrackColumn c = values[x];
      columnData[x] = new ColumnInfo(c);
      if (c.offByDefault) {
        columnData[x].def = false;
        columnData[x].inUse = false;
      }
    }
    update();
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public int itemCount() {

    // Outside beta and dev builds the count stops at kDebug's ordinal, so only columns before
    // kDebug are offered; otherwise kDebug is included. Constants after kDebug are never counted.
    if (!Version.isBeta && !SuperSyncConstants.supersync_dev_only)
      return TrackColumn.kDebug.ordinal(); // don't return kDebug
    return TrackColumn.kDebug.ordinal() + 1;
    // ignore NUM_COLUMNS, or enables DEBUG for beta
  }


  public int activeCount() {
    return activeCount;
  }


  public void save(xml xmlFile) {
    for (int x = 0; x < columnData.length; x++) {
      // Writes one element per column, including columns that are hidden.
      Element colElement = xmlFile.newElement("songtable_" + columnData[x].xmlName());
      xmlFile.saveBoolean("inUse", columnData[x].inUse, colElement);
      xmlFile.saveInt("width", columnData[x].width, colElement);
    }
  }


  public void load(xml xmlFile) {
    for (int x = 0; x < columnData.length; x++) {
      Element colElement = xmlFile.getChild("songtable_" + columnData[x].xmlName());
      if (colElement != null) {
        // Once the element exists, a missing inUse value reads as true instead of the column's
        // def.
        columnData[x].inUse = xmlFile.getBoolean("inUse", true, colElement);
        columnData[x].width = xmlFile.getInt("width", columnData[x].width, colElement);
      } else
        columnData[x].inUse = columnData[x].def;
    }
    // kDebug is switched off after reading, whatever was saved, and before update builds the
    // mappings.
    columnData[TrackColumn.kDebug.ordinal()].inUse = false;
    update();
    inspect("load");
  }


  public void setAllInUse(boolean inUse) {
    for (int x = 0; x < columnData.length; x++)
      setInUse(x, inUse);
  }


  /**
   * Empty hook that update and load call with a label.
   */
  public void inspect(String s) {
  }


  /**
   * Returns true when any column's visible flag differed from inUse, meaning the set of shown
   * columns changed. For example, inUse of true, false, true gives columnToID {0, 2}, IDToColumn
   * {0, -1, 1} and activeCount 2, with visible copied from inUse.
   */
  private boolean update() {
    inspect("update start");
    boolean needed = false;
    int count = 0;
    for (int x = 0; x < columnData.length; x++) {
      if (columnData[x].visible != columnData[x].inUse)
        needed = true;
      if (columnData[x].inUse) {
        columnData[x].visible = true;
        count++;
      } else
        columnData[x].visible = false;
    }
    activeCount = count;
    columnToID = new int[count];
    IDToColumn = new int[columnData.length];
    int cid = 0, col = 0;
    for (int x = 0; x < columnData.length; x++) {
      if (columnData[x].inUse || columnData[x].canDisable == false) {
        columnData[x].col = col;
        IDToColumn[x] = col;
        col++;
        columnToID[cid++] = x;
      } else {
        IDToColumn[x] = -1;
        columnData[x].col = -1;
      }
    }
    if (needed)
      inspect("update finished ");
    return needed;
  }


  // swt column -> column id, or -1 if out of range
  public int columnToID(int col) {
    // Only the upper bound is checked, so a negative col reaches the array.
    if (col >= columnToID.length)
      return -1;
    return columnToID[col];
  }


  // convert id -> visual column index
  public int IDToColumn(int id) {
    // There is no bounds check, and the result is -1 for a column not in use.
    return IDToColumn[id];
  }


  public void updateIfNeeded() {
    // The table is relaid out only when update reports a change; toggling a flag and back before
    // this call triggers nothing.
    if (update()) { // have to re-order columns?
      TrackTable.instance.stm = this;
      TrackTable.instance.changeTableLayout(activeCount);
      SuperSyncApp.instance.showAll(true);
    }
  }


  public String getName(int x) {
    return columnData[x].getName();
  }


  /**
   * x is a visual position, and an out-of-range x becomes index -1 here.
   */
  public String getColName(int x) { // col -> name
    return columnData[columnToID(x)].getName();
  }


  public int getWidth(int x) {
    return columnData[x].width;
  }


  public int getColWidth(int x) {
    // Reads columnToID directly, so x must be a current visual position.
    return getWidth(columnToID[x]);
  }


  public boolean inUse(int x) {
    return columnData[x].inUse;
  }


  public boolean inUse(TrackColumn x) {
    return columnData[x.ordinal()].inUse;
  }


  public boolean canDisable(int x) {
    return columnData[x].canDisable;
  }


  public String getDesc(int x) {
    return columnData[x].tc.getDescription();
  }


  public boolean getDef(int x) {
    return columnData[x].def;
  }


  /**
   * Returns whether the flag changed; it does not call update, so the mappings stay stale until
   * updateIfNeeded or load runs.
   */
  public boolean setInUse(int x, boolean value) {
    if (value != inUse(x)) {
      columnData[x].inUse = value;
      return true;
    }
    return false;
  }



  /**
   * Relies on column ids equal to enum ordinals; an out-of-range col gives index -1.
   */
  public TrackColumn columnToEnum(int col) {
    int index = columnToID(col);
    TrackColumn[] values = TrackColumn.values();
    return values[index];
  }


  /**
   * Returns null for a null array, otherwise the ordinals in the same order.
   */
  public int[] convertToInts(TrackColumn[] tc) {
    if (tc != null) {
      int[] ints = new int[tc.length];
      for (int x = 0; x < ints.length; x++)
        ints[x] = tc[x].ordinal();
      return ints;
    }
    return null;
  }


  /**
   * col -1 means no sort column, which falls back to TrackColumn.defaultCompare; otherwise the
   * column's own sort list is used.
   */
  protected int[] getCompareOrder(int col) {
    if (col != -1) { // if given a sort column
      TrackColumn tc = columnToEnum(col);
      if (tc != null)
        return convertToInts(tc.getSort());
    }
    return convertToInts(TrackColumn.defaultCompare);
  }
}
