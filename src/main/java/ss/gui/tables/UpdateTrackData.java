/*
 * Row data for a table of tracks, with columns read through RescanTable.kTableOrder: only the
 * title and copy-path columns have text. Each instance takes the next number from a static
 * counter, and compareTo uses it to sort newer rows first.
 */
package ss.gui.tables;

import ss.sources.Source;
import ss.tracks.Track;

public class UpdateTrackData extends TrackData {

  /**
   * Counter shared by all instances; the first instance gets uid 1.
   */
  static int utdid = 0;
  int uid;
  
  public UpdateTrackData(Track t) {
    super();
    this.track = t;
    uid = ++utdid;
  }


  public String getTextValue(SuperTable table, int col) {
    switch (RescanTable.kTableOrder[col]) {
      case 0:
        return "";
      case 1:
        return track.getTitle();
      case 2:
        String path = Source.copyPath(track);
        return path;
      case 3:
        return "";
      default:
        return "ERR";
    }
  }


  @Override
  public int compareTo(SuperTableData t) {
    // Returns the other uid minus this one, so the higher uid sorts first. For example, this uid 3
    // against uid 5 gives 2, placing this row after the newer one.
    return ((UpdateTrackData) t).uid - uid;
  }


  @Override
  public void setSortIndex(int i) {
    sortIndex = i;
  }


  @Override
  public void setListIndex(int i) {
    listIndex = i;
  }


  @Override
  public int getListIndex() {
    return listIndex;
  }


  @Override
  public void setFiltered(boolean i) {
    filtered = i;
  }


  @Override
  public int getSortIndex() {
    return sortIndex;
  }


  @Override
  public boolean isFiltered() {
    return filtered;
  }


  @Override
  public String toString() {
    return "TD filt=" + filtered + " sort=" + sortIndex + " list=" + listIndex + " tr=" + track.toString();
  }


  @Override
  public void flagsChanged() {
    flagCache = "";
    flagImages = null;
  }
}
