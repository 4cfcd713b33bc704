/*
 * Tracks one track's pass through a TrackQueue, from creation to a finished state of success,
 * error or skip. The entry is stamped when built, marked working by startWorking, and finished
 * through done, which setError, setSkipped and doneError all reach; done records the timings once
 * and reports the entry to its queue via entryDone. Ordering and equality use an id drawn from a
 * static counter, so entries sort in creation order.
 */
package ss.queues;

import ss.gui.tables.TrackQueueData;
import ss.tracks.Track;
import ss.util.log.DebugLog;

public class TrackQueueEntry implements Comparable
{
  public Track      track;
  public long       startTime = 0  ;
  public long       endTime = 0 ;
  public long       createTime = 0;
  public long       processTime = 0;

  public boolean    working = false; // true if currently processing entry
  private boolean    skipped = false; // true if skipped.  DONE will be set, too.

  public long          bytesProcessed = 0 ;
  boolean    done = false;    // true if done (success, error, or skip).
  boolean error = false;
  String message = "";
  private String destPath	= null;
  public final byte	kind;
  public final TrackQueue queue ;
  // public markers used for GUI only.
  public TrackQueueData td ;
  public String rate = "";
  public String longErrorMsg;
  public boolean requiresNetwork = false;
  public boolean ignoreRate = false;

  /**
   * Taken from the static counter in each constructor, so the first entry gets 1 and later ones
   * count upward; compareTo and equals look only at this value.
   */
  public final int id;
  private static int uid = 0;

  private TrackQueueEntry(){
    super();
    kind = 0;
    queue = null;
    id = ++uid;
  }

  public TrackQueueEntry(Track t, String dest, TrackQueue q){
    super();
    queue = q;
    track = t;
    createTime = System.currentTimeMillis();
    destPath = dest;
    kind = (byte) q.copyKind;
    id = ++uid;
  }

  public boolean isDone(){
    return done;
  }

  /** puts this back in to processing state.
   */
  public void retry(){
    done = false;
    error = false;
  }

  public void setError(String task, Throwable e){
    if (skipped){
      System.err.println("Unexpected set error for skipped track:" + this);
    }
    if (done){
      System.err.println("Unexpected setError call for done tqe." + this);
    }
    this.error = true;
    // For task "copy" the short message becomes "copy failed"; the throwable's own text goes to
    // longErrorMsg, which getMessage appends.
    setMessage(task + " failed");
    if (e != null) this.longErrorMsg = e.getMessage();
    done();
  }

  public void setError(String task, String e){
    this.error = true;
    if (skipped){
      System.err.println("Unexpected set error for skipped track:" + this);
    }
    setMessage(task);
    // longErrorMsg is kept only when it differs from the task text, so getMessage does not print
    // the same words twice.
    if (e !=null &&  !e.toString().equals(task)){
      this.longErrorMsg = e;
    }
    done();
  }

  public void setSkipped(String why){
    if (done){
      System.err.println("Unexpected setSkipped call for done tqe." + this);
    }
    setMessage(why);
    skipped = true;
    done();
  }

  public String getMessage(){
    if (longErrorMsg != null){
      return message + " " + longErrorMsg;
    }
    return message;
  }

  public boolean isError(){
    return error;
  }

  public boolean isSkipped(){
    return skipped;
  }

  public String getDestPath(){
    return destPath;
  }

  public int compareTo(Object t){
    if (t instanceof TrackQueueEntry){
      TrackQueueEntry that = (TrackQueueEntry) t;
      // Subtracting ids orders entries by creation; any object that is not an entry makes this one
      // sort first.
      return this.id - that.id;
    } else return -1;
  }

  public boolean equals(Object t){
    if (t instanceof TrackQueueEntry){
      TrackQueueEntry that = (TrackQueueEntry) t;
      if (this.id == that.id) return true;
    }
    return false;
  }

  public void startWorking (){
    startTime = System.currentTimeMillis();
    working = true;
  }

  public void setMessage(String s){
    if (s == null) s = "";
    message = s;
  }

  public void done(){
    // The guard makes repeat calls no-ops, so the end time and the queue notification happen once
    // per finish. With startTime 1000 and endTime 4500, processTime is 3500 and toString shows 3
    // seconds; if startWorking never ran, startTime is 0 and processTime holds the whole clock
    // value.
    if (!done){
      endTime = System.currentTimeMillis();
      processTime = endTime - startTime;
      working = false;
      done = true;
      queue.entryDone(this);
      if (skipped && error){
        DebugLog.report("Unexpected skipped and error set for track:" + this);
      }
    }
  }

  /** calls done(), then sets the error flag and the message m.
   */
  public void doneError(String m){
    // done runs first, so queue.entryDone sees the entry before error and the message are set.
    done();
    error = true;
    setMessage(m);
  }

  public long inQueueSeconds(){
    // Whole seconds since construction, truncated: 2999 ms gives 2.
    return (System.currentTimeMillis() - createTime) / 1000;
  }

  public String toString(){
    String out = track.toString();
    if (done){
      out += " finished ";
      if (error) out += " ERROR:" + getMessage();
      out += " processSeconds =" + processTime / 1000;
    } else if (working){
      out += " working";
    } else {
      out += " in queue " + inQueueSeconds();
    }
    if (!message.equals("")){
      out += " " + message ;
    }
    return out;
  }

  public String inspect(String sep){
    String out = track.mediumTitle() + sep ;
    if (done){
      out += " finished error:" + error + " processSeconds =" + processTime / 1000;
    } else if (working){
      out += " working";
    } else {
      out +=  " in queue " + inQueueSeconds() + " seconds";
    }
    if (!message.equals("")){
      out += sep + message ;
    }
    return out;
  }

}
