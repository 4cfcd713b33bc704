/*
 * A background progress task that loads a network source's artwork cache using the task's progress
 * dialog and logs it to the manager's logger; exceptions are only printed.
 */
package ss.supersync;

import ss.crc.ArtworkCache;
import ss.gui.progress.ProgressTaskThread;
import ss.sources.NetSource;

class EventManagerClosure4 extends ProgressTaskThread {
  final EventManager manager;
  private final NetSource source;

  EventManagerClosure4(EventManager manager, String name, NetSource source) {
    super(name);
    this.manager = manager;
    this.source = source;
  }

  @Override
  public void run() {
    try {
      ArtworkCache cache = source.getArtworkCache(getProgressDialog());
      manager.logger.println("got cache: " + cache);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
