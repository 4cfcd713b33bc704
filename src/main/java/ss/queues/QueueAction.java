/*
 * Base for queued work items. It holds the playlist and track inputs, a done flag, an error and a
 * result. Another thread can block on it until the item finishes. waitUntilDone rechecks the
 * volatile done flag after each wait on the notice object, waking at least every 5 seconds, so it
 * returns once setDone has run even if nobody notifies.
 */
package ss.queues;

import java.util.ArrayList;

import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.tracks.Track;
import ss.tracks.TrackUtil;

public abstract class QueueAction implements QueueActionable {
  
  final Object waitObject = new Object();
  /**
   * Volatile so a waiting thread sees setDone called from the executing thread.
   */
  volatile boolean done = false;
  Throwable err = null;
  IProgress task;
 
  public Playlist playlist;
  public Track track;
  public ArrayList<Playlist> playlists;
  public ArrayList<Track> tracks;
  
  public Object getNoticeObject() {
    return waitObject;
  }
  
  public  void setDone() {
    done = true;
  }
  
  public boolean isDone() {
    return done;
  }
  
  public Track getTrack() {
    assert (track != null);
    return track;
  }
  
  public void setTask(IProgress t) {
    task = t;
  }
  
  /**
   * Prefers the explicit list; otherwise wraps the single track in a new list.
   */
  public ArrayList<Track> getTracks() {
    if (tracks != null) return tracks;
    assert (track != null);
    return TrackUtil.toCollection(track);
  }
  
  public Playlist getPlaylist() {
    assert (playlist != null);
    return playlist;
  }
  
  public ArrayList<Playlist> getPlaylists() {
    assert (playlists != null);
    return playlists;
  }
  
  /**
   * ms is used only when the notice object is null. getNoticeObject here never returns null, so
   * the base class waits on waitObject. Returns true whenever the loop exits normally.
   */
  public boolean waitUntilDone(int ms) throws InterruptedException {
    final Object o = getNoticeObject();
    while (!isDone()) {
      
      if (o != null) {
        synchronized(o) {
          o.wait(5000);
        }
      } else {
        assert (ms > 0 && ms < 2000);
        Thread.sleep(ms);
      }
      
    }
    return isDone();
  }
  
  public void setError(Throwable t) {
    err = t;
  }
  
  public Throwable getError() {
    return err;
  }
  
  /**
   * Copies the caller's list, so later changes to it do not reach this action.
   */
  protected void setTracks(ArrayList<Track> list) {
    tracks = new ArrayList<Track>();
    tracks.addAll(list);
  }
  
  public void setTask(String title, String message) throws InterruptedException {
    if (task != null) {
      task.setTaskAsync(title, message);
    }
  }
  
  Object result = null;
  public void setResult(String s) {
    result = s;
  }
  
  public Object getResult() {
    return result;
  }
  
  public String getResultString() {
    if (result == null) return "";
    return result.toString();
  }
  
  /**
   * Throws NullPointerException if no result was set, and NumberFormatException if the result is
   * not an integer.
   */
  public int getResultInt() {
    return Integer.parseInt(result.toString());
  }
}
