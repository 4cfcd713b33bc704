package ss.queues;

import java.io.InputStream;

import ss.tracks.Track;

/** Each track being transfered get's an Xfer object.
 */
public class Xfer implements Comparable{

  Track       track;
  InputStream is;
  int         kind;       // The XferList kind.
  public volatile boolean pause = false;
  public volatile boolean quit = false;
  /**
   * Records the thread that constructs the Xfer.
   */
  Thread      copyThead = Thread.currentThread();

  Xfer(Track t, InputStream is, int kind){
    track = t;
    this.is = is;
    this.kind = kind;
  }



  /**  Ordered by kind if the kinds differ, else ordered by track key, descending.
   *
   */
  public int compareTo(Object t){
    Xfer that = (Xfer) t;
    if (kind != that.kind) return (kind < that.kind) ? -1 : 1;
    // Kinds sort ascending; the swapped operands make keys sort descending within one kind.
    return that.track.key().compareTo(this.track.key());

  }

}
