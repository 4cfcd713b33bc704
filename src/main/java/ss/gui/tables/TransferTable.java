/*
 * Displays the transfer queue: each TrackQueueEntry is wrapped in a TrackQueueData row in the
 * SuperTable list, and listMap maps each Track to its entry, kept in step on add, remove and
 * clear. setTableItems fills a row's text, builds a flag string from the entry's state, and maps
 * it to one of eight static status images, which a PaintItem listener draws in column 0. add sets
 * needSort, and sortList then orders the list by a column-priority order. Text dropped on the
 * table names tracks as "source,id" lines and sets their copy-in-progress flag. Hovering shows a
 * tooltip for the single selected entry.
 */
package ss.gui.tables;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.queues.TrackQueueEntry;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUtil;
import ss.util.shop.PaintShop;

public class TransferTable extends SuperTable<TrackQueueData> implements SuperSyncConstants {

  public static final int kFlags = 0;
  public static final int kFileName = 1;
  public static final int kDestPath = 2;
  public static final int kStatus = 3;
  /**
   * Matches the sortCol of -1 that init sets, meaning no sort column.
   */
  public static final int kDefaultSort = -1;
  public static final int kNumColumns = 4;
  /**
   * Used when the saved globals hold no transfer-table widths.
   */
  final static int[] default_widths = {50, 100, 200, 200};
  final static int attributes = SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
      | SWT.FULL_SELECTION | SWT.MULTI;
  static Image uploadImg;
  static Image downloadImg;
  static Image putSuccessImage;
  static Image putErrImage;
  static Image putSkippedImage;
  static Image getSuccessImage;
  static Image getErrImage;
  static Image getSkippedImage;
  static final int kTableColorOdd = 0;
  static final int kTableColorEven = 1;

  public static boolean showSuccess = true;
  public static boolean showSkipped = true;
  public static boolean showError = true;

  final static String TransferTableColumnNames[] = new String[] {
      "flags10/flags.gif", "File", "File Path", "Status"};

  /**
   * Identity mapping from column to column id; slot 0 keeps Java's default 0, so the loop starts
   * at 1.
   */
  final static int kTableOrder[] = new int[kNumColumns];

  static {
    for (int x = 1; x < kTableOrder.length; x++)
      kTableOrder[x] = x;
  }
  public static TransferTable instance;
  /**
   * One entry per Track; adding an entry for a track already present replaces the mapping.
   */
  HashMap<Track, TrackQueueEntry> listMap = new HashMap<Track, TrackQueueEntry>();

  public TransferTable(Composite parent) {
    super(parent, kNumColumns);
    // The images are static and loaded once for all instances; uploadImg serves as the marker
    // because it is loaded together with the rest.
    if (uploadImg == null) {
      putSuccessImage = PaintShop.getImage("transfer/putsuccess.png");
      putErrImage = PaintShop.getImage("transfer/puterr.png");
      putSkippedImage = PaintShop.getImage("transfer/putskipped.png");
      getSuccessImage = PaintShop.getImage("transfer/getsuccess.png");
      getErrImage = PaintShop.getImage("transfer/geterr.png");
      getSkippedImage = PaintShop.getImage("transfer/getskipped.png");
      uploadImg = PaintShop.getImage("transfer/putqueue.png");
      downloadImg = PaintShop.getImage("transfer/getqueue.png");
    }

    setKeepSorted(true);
    // init creates the table, so it must run before the name, widths and row colors are applied.
    init();
    setTableName("Transfers");
    int w[] = SuperSync.instance.getGlobals().getTransferTableWidths();
    if (w == null)
      w = default_widths;
    setColumWidths(w);
    RGB r[] = new RGB[] {new RGB(255, 255, 255), new RGB(245, 245, 245)};
    setRowColors(r);
    // instance always points at the most recently built table.
    instance = this;
    this.setupToolTip();
  }

  final TextTransfer textTransfer = TextTransfer.getInstance();


  public void initDropTarget() {
    // Only text is accepted, and DROP_DEFAULT is turned into DROP_COPY in the handlers below.
    dropTarget = new DropTarget(table, DND.DROP_DEFAULT | DND.DROP_COPY);
    dropTarget.setTransfer(new Transfer[] {textTransfer});
    dropTarget.addDropListener(new DropTargetAdapter() {

      @Override
      public void dragEnter(DropTargetEvent event) {
        println("dragEnter:" + event);
        if (event.detail == DND.DROP_DEFAULT) {
          event.detail = DND.DROP_COPY;
        }

      }


      @Override
      public void dragOperationChanged(DropTargetEvent event) {
        println("dragOperationChanged:" + event);
        if (event.detail == DND.DROP_DEFAULT) {
          event.detail = DND.DROP_COPY;
        }

      }


      @Override
      public void dragOver(DropTargetEvent event) {
        println("dragOver:" + event);
        // A drop is refused unless both a local and a remote source exist.
        if (Source.getLocal() == null || Source.getRemote() == null) {
          event.detail = DND.DROP_NONE;
        } else {
          event.detail = DND.DROP_COPY;
        }
      }


      @Override
      public void drop(DropTargetEvent event) {
        println("drop:" + event);
        if (textTransfer.isSupportedType(event.currentDataType)) {
          String text = (String) event.data;
          // each line is "source,id"
          StringTokenizer st = new StringTokenizer(text, "\n");
          // The array is sized by the line count, so a line with no comma or a non-numeric field
          // stops parsing and leaves that slot and later ones null.
          int len = st.countTokens();
          Track tracks[] = new Track[len];
          for (int x = 0; x < len; x++) {
            String line = st.nextToken();
            int ch = line.indexOf(",");
            if (ch == -1)
              break;
            String src = line.substring(0, ch);
            String id = line.substring(ch + 1, line.length());
            Track t;
            try {
              t = TrackManager.instance.findByID(Integer.parseInt(src), Integer.parseInt(id));
            } catch (NumberFormatException e) {
              break;
            }
            tracks[x] = t;
          }

          // Marks every parsed track as copy-in-progress.
          TrackManager.instance.setFlags(TrackUtil.toCollection(tracks), TrackFlag.kCopyInProgress,
              true);

        }
      }

    });
  }

  DropTarget dropTarget;


  @Override
  public Image getColumnImage(int index) {
    switch (index) {
      case kFlags:
        return PaintShop.getImage("col_flag.gif");
      default:
        return null;
    }
  }


  // sort column first, then the remaining columns in order
  protected static int[] getCompareOrder(int col) {
    int d[] = new int[kNumColumns];
    int pos = 0;
    if (col != -1)
      d[pos++] = col;
    for (int x = 0; x < kNumColumns; x++)
      if (x != col)
        d[pos++] = x;
    return d;
  }

  // kind of a hack to put a little flag image next to the text
  private class OurItemPainter implements Listener {
    public void handleEvent(Event event) {
      // draw the flag image in the first column
      if (event.index == 0) {
        TableItem ti = (TableItem) event.item;
        TrackQueueData td = (TrackQueueData) ti.getData();
        if (td.flagImage != null)
          event.gc.drawImage(td.flagImage, event.x, event.y + 2);
      }
    }
  }


  public List<TrackQueueEntry> getSelectedTracks() {
    SWTAsync.assertGUI();
    return (List<TrackQueueEntry>)getSelectedData();
  }


  public List<TrackQueueEntry> getEntries() {
    return (List<TrackQueueEntry>) getDataList();
  }


  /**
   * Looks up by the entry's track, not by object identity, and returns the stored entry for that
   * track or null.
   */
  public TrackQueueEntry findTQEByURL(TrackQueueEntry find) {
    return listMap.get(find.track);
  }


  /**
   * Removes the row and the map entry together so the two stay in step.
   */
  public void remove(TrackQueueEntry tqe) {
    super.remove(tqe.td);
    listMap.remove(tqe.track);
  }


  public void add(TrackQueueEntry[] s) {
    for (TrackQueueEntry e : s)
      add(e);
  }


  @Override
  public void remove(TrackQueueData e) {
    super.remove(e);
    listMap.remove(e.getTrack());
  }


  public void clear() {
    super.clear();
    listMap.clear();
  }


  /**
   * Wraps the entry in a new row, maps its track, and sets needSort so the next sortList call
   * reorders.
   */
  public TrackQueueData add(TrackQueueEntry s) {
    TrackQueueData td = new TrackQueueData(s);
    super.add(td);
    listMap.put(s.track, s);
    needSort = true;
    return td;
  }


  /**
   * Returns -1 for every id.
   */
  private int col(int id) {
    switch (id) {
      default:
        return -1;
    }
  }


  public void init() {
    super.init(attributes);
    setColumWidths();
    // With no sort column, getCompareOrder yields the plain column order.
    sortCol = -1;
    table.addListener(SWT.PaintItem, new OurItemPainter());
  }


  /**
   * Skips null rows, disposed tracks, items that have no TableItem yet, disposed items and
   * filtered rows.
   */
  private void redrawOne(TrackQueueData td) {
    if (td == null || td.getTrack().isDisposed())
      return;
    TableItem ti = getTableItem(td);
    if (ti != null) {
      if (ti.isDisposed())
        return;
      if (td.filtered)
        return;
      setTableItems(td, ti);
    }
  }


  /**
   * Runs redrawOne inside an SWTAsync task.
   */
  public void redrawItem(final TrackQueueData td) {
    SWTAsync.run(new SWTAsync("TransferTable redrawItem") {
      public void task() {
        redrawOne(td);
      }
    });
  }


  public void redrawItems(final TrackQueueEntry[] t) {
    SWTAsync.run(new SWTAsync("TransferTable redrawItems") {
      public void task() {
        // Above 20 entries the whole virtual table is reset instead of redrawing row by row.
        if (t.length > 20) {
          resetVirtual();
          return;
        }

        for (int x = 0; x < t.length; x++)
          if (t[x] != null && t[x].td != null)
            redrawOne(t[x].td);
      }
    });
  }


  /**
   * Compares rows column by column in sortOrder and returns the first non-zero result, negated
   * when reverseOrder is set. With {2, 0, 1, 3}, rows with equal paths fall back to the flags
   * column.
   */
  static class TrackQueueDataComparator implements Comparator {
    final int[] sortOrder;
    final boolean reverseOrder;
    final SuperTable st;


    public TrackQueueDataComparator(SuperTable st, int sort[], boolean reverseOrder) {
      this.sortOrder = sort;
      this.reverseOrder = reverseOrder;
      this.st = st;
    }


    public int compare(Object o1, Object o2) {
      TrackQueueData t1 = (TrackQueueData) o1;
      TrackQueueData t2 = (TrackQueueData) o2;

      for (int x = 0; x < sortOrder.length; x++) {
        int v = t1.compareTo(st, t2, sortOrder[x]);
        if (v != 0)
          return reverseOrder ? -v : v;
      }
      return 0;
    }

  };


  @Override
  public void sortList() {
    // Sorts only when keep-sorted is on and an add marked the list dirty, holding the list's lock,
    // and clears needSort afterwards.
    if (getKeepSorted() && needSort) {
      int sortBy[] = getCompareOrder(sortCol);
      synchronized (list) {
        if (sortBy != null)
          Collections.sort(list, new TrackQueueDataComparator(this, sortBy, reverseSort));
        else
          Collections.sort(list);
        needSort = false;
      }
    }
  }


  /**
   * S wins over E, and E over G; without any of them the entry counts as queued. U picks the put
   * image, otherwise the get image, so "UE" gives putErrImage and "DW" gives downloadImg.
   */
  public Image getFlagImage(String s) {
    boolean skipped = s.indexOf('S') != -1;
    boolean error = s.indexOf('E') != -1;
    boolean good = s.indexOf('G') != -1;
    boolean up = s.indexOf('U') != -1;
    if (skipped)
      return up ? putSkippedImage : getSkippedImage;
    else if (error)
      return up ? putErrImage : getErrImage;
    else if (good)
      return up ? putSuccessImage : getSuccessImage;
    else
      return up ? uploadImg : downloadImg;
  }


  static HashMap<?, ?> flagImages = new HashMap<>();


  /**
   * Gives text only when exactly one row is selected: the long error message for a failed entry,
   * the rate for a finished one, and "copy to: " plus the destination path for a pending one;
   * otherwise the result is empty.
   */
  public String getSelectedInfo() {
    String text = "";
    List<TrackQueueEntry> tqe = getSelectedTracks();
    if (tqe.size() == 1) { // grab info about track under mouse
      TrackQueueEntry t = tqe.get(0);
      if (t.td != null)
        text += t.td.flagCache;
      if (t.isDone()) {
        if (t.isError())
          text = t.longErrorMsg;
        else
          text = t.rate;
      } else {
        text = "copy to: " + t.getDestPath();
      }
    }
    return text;
  }


  public void setupToolTip() {
    table.addMouseTrackListener(new MouseTrackAdapter() {

      public void mouseExit(MouseEvent e) {
        SuperSyncApp.instance.getFakeToolTip().hide();
      }


      public void mouseHover(MouseEvent e) {
        // Does nothing while quitting or while the shell is disabled, and hides the tooltip when
        // there is no text to show.
        if (!Globals.quitting && GUI.shell.isEnabled()) {
          String x = getSelectedInfo();
          if (x != null && x.length() > 0)
            SuperSyncApp.instance.getFakeToolTip().updateFakeTooltipOver(x, table);
          else {
            // nothing to show - hide tooltip
            SuperSyncApp.instance.getFakeToolTip().hide();
          }
        }
      }
    });
  }


  /**
   * kind 0 adds D and kind 1 adds U; then a finished entry adds E, S or G, and a working one adds
   * W. For example, a finished skipped upload gives "US".
   */
  public String getFlagStr(TrackQueueEntry tqe) {
    String flagStr = "";
    if (tqe.kind == 0) // download
      flagStr += "D";
    else if (tqe.kind == 1) // upload
      flagStr += "U";

    if (tqe.isDone()) {
      if (tqe.isError())
        flagStr += "E";
      else if (tqe.isSkipped())
        flagStr += "S";
      else
        flagStr += "G";
    } else if (tqe.working)
      flagStr += "W";
    return flagStr;
  }


  public void setTableItems(TrackQueueData td, TableItem ti) {
    TrackQueueEntry tqe = td.tqe;
    // Row shading alternates by the row's sort position, not by its list position.
    boolean odd = td.getSortIndex() % 2 == 1;
    ti.setBackground(odd ? tableColors[kTableColorOdd] : tableColors[kTableColorEven]);
    for (int i = 0; i < numColumns; i++) {
      ti.setText(i, td.getTextValue(TransferTable.this, i));
    }

    String flagStr = getFlagStr(tqe);
    // The image is only recomputed when the flag string changes; setting " " and then "" makes
    // column 0 repaint so the painter draws the new image.
    if (td.flagString.equals(flagStr) == false) {
      td.flagString = flagStr;
      td.flagImage = getFlagImage(flagStr);
      ti.setText(0, " "); // force this column to re-layout
      ti.setText(0, "");
    }

  }


  public String getColumnName(int column) {
    // A column with a header image, here kFlags, gets empty header text.
    if (getColumnImage(column) != null)
      return "";
    return TransferTableColumnNames[column];
  }


  @Override
  public void rowsSelected(SelectionEvent e) {
    Menu m = table.getMenu();

    m.getItem(0);
  }

}
