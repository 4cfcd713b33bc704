/*
 * Nodes call the mark, attach, detach and notification methods to raise pending flags, and refresh
 * consumes those flags and clears them in one pass. dispatchEvent, reached from sendSignal's
 * propagation, keeps two Vectors up to date: viewport listeners attached to containers and info
 * holders attached to media handlers. stateIndex tracks the selected StateElement, whose
 * attachment serves as the PlayerView's size listener. Most getters and setters forward to the
 * PlayerView. postStatus, and sendSignal with a null target, use stateHolder, so setStateHolder
 * must run first.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

public final class PlaybackController
  implements Output, Renderer
{
  private static Class cachedClass1 = null;

  private static Class cachedClass2 = null;

  private static Class cachedClass3 = null;

  private static Class cachedClass4 = null;

  private static Class cachedClass5 = null;

  private static Class cachedClass6 = null;

  private static Class cachedClass7 = null;

  private static Class cachedClass8 = null;

  private static Class cachedClass9 = null;

  private static Class cachedClass10 = null;

  private static Class cachedClass11 = null;

  private static Class cachedClass12 = null;

  private static Class cachedClass13 = null;

  private static Class cachedClass14 = null;

  private static Class cachedClass15 = null;

  private static Class cachedClass16 = null;

  private static Class cachedClass17 = null;

  private static Class cachedClass18 = null;
  /**
   * Receives postStatus events, and signals whose target is null; it stays null until
   * setStateHolder.
   */
  private StreamPlayer stateHolder = null;

  private PlayerView view = null;

  /**
   * Becomes true at the first StateElement seen in dispatchEvent branch 0, so only that element is
   * auto-selected. attachAndRefresh clears it.
   */
  private boolean attached = false;

  private boolean restored = false;
  private boolean fixedAspect = false;

  /**
   * ViewportListener attachments of containers. Branch 1 of dispatchEvent and removeHolder remove
   * them, and the holder-flag methods scan them.
   */
  private final Vector viewportListeners = new Vector();

  /**
   * InfoListener objects made by addInfoHolder; each one is also its handler's attachment.
   */
  private final Vector infoHolders = new Vector();

  private final StateIndex stateIndex = new StateIndex();

  /**
   * Every boolean from here to rootDetached except muted is reset at the end of refresh, so each
   * mark is seen by one refresh only.
   */
  private boolean sceneChanged = false;

  private int pendingCount = 0;

  private boolean pausedChanged = false;

  private boolean dirty = false;

  private boolean ended = false;

  private boolean seeking = false;

  private boolean refreshing = false;

  private boolean idleFlag = false;

  private boolean muted = false;

  private boolean buffering = false;

  private boolean stopRequested = false;

  private boolean layoutChanged = false;

  private boolean rootAttached = false;

  private boolean rootDetached = false;
  /**
   * target and targetPending are cleared together by clearTarget. targetActive is recomputed by
   * hasActiveHolders.
   */
  public boolean targetPending = false;

  public ViewportListener target = null;

  public boolean targetActive = false;
  static { initAll();
  }
  /**
   * The view is wired to the attachment of whatever stateIndex reports as selected now. refresh
   * re-wires it whenever restored or layoutChanged is set.
   */
  public PlaybackController()
  {
    this.view = new PlayerView();
    this.view.setSizeListener(
      ((SizeListener)this.stateIndex.getSelected().getAttachment()));
  }

  public static Class getCachedClass() { return cachedClass17; }

  private void updateHolder(MediaInfoContainer holder, Attributes attrs, BoxNode node, Attributes event)
  {
    ViewportListener listener = (ViewportListener)holder.getAttachment();
  }

  /**
   * An idle element is selected and always flags a layout change. Otherwise the flag takes
   * deselect's result, which overwrites an earlier true.
   */
  public void attachNode(BaseElement element) {
    StateElement stateElement = (StateElement)element;
    if (stateElement.idleState.getValue()) {
      this.stateIndex.select(stateElement);
      this.layoutChanged = true;
    } else {
      this.layoutChanged = this.stateIndex.deselect(stateElement);
    }
  }

  public void bindNode(BaseElement element) {
    StateElement stateElement = (StateElement)element;
    // The match is by reference against the currently selected element; other elements are
    // ignored.
    if (stateElement == this.stateIndex.getSelected())
      this.rootAttached = true;
  }
  public void unbindNode(BaseElement element) {
    StateElement stateElement = (StateElement)element;
    if (stateElement == this.stateIndex.getSelected())
      this.rootDetached = true;
  }
  public void clearTarget() {
    this.targetPending = false;
    this.target = null;
  }
  public void markDirty(BaseElement element) {
    this.dirty = true;
  }
  /**
   * Signals the node with code 1, then also requests a seek pass unless the node is a ShadowBox or
   * a Child.
   */
  public void attachListener(BaseNode node) {
    this.sceneChanged = true;
    sendSignal(node, 1);
    if (((node instanceof ShadowBox)) || ((node instanceof Child))) {
      return;
    }
    this.seeking = true;
  }

  public void stopPlayback() {
    this.view.removeAll();
  }

  /**
   * snd picks the branch (0 to 3; other values do nothing). fst bits pick the target kind, tested
   * in the order 0x4 container, 0x8 MediaHandler, 0x10 StateElement, so only the first set bit
   * acts. For example, fst 0x1C with snd 0 only releases the holder.
   */
  public void dispatchEvent(Object target, int fst, int snd, Attributes props, ScaledValue time, boolean priority, BoxNode src, Attributes dest) {
    
    switch (snd) {
    case 0:
      if ((fst & 0x4) != 0) {
        releaseHolder((MediaInfoContainer)target);
      }
      else if ((fst & 0x8) != 0)
      {
        if ((target instanceof MediaHandler))
          addInfoHolder((MediaHandler)target);
      }
      else if (((fst & 0x10) != 0) && 
        ((target instanceof StateElement))) {
        ((IndexedElement)target).setIndex(
          StateIndex.indexOf((StateElement)target));
        
        if (!this.attached) {
          this.attached = true;
          this.stateIndex.select((StateElement)target);
        }
      }
      break;
    case 1:
      if ((fst & 0x4) != 0) {
        MediaInfoContainer holder = (MediaInfoContainer)target;
        ViewportListener listener = (ViewportListener)holder.getAttachment();
        
        // A holder without a listener is left alone. Otherwise the attachment is cleared and the
        // listener leaves the list.
        if (listener != null) {
          holder.setAttachment(null);
          this.viewportListeners.removeElement(listener);
        }
      }
      else if ((fst & 0x8) != 0)
      {
        if ((target instanceof MediaHandler)) {
          MediaHandler handler = (MediaHandler)target;
          InfoListener listener = 
            (InfoListener)handler.getAttachment();
          
          // The listener is detached, disposed and removed from infoHolders together, so no
          // handler keeps a disposed attachment.
          if (listener != null) {
            handler.setAttachment(null);
            listener.dispose();
            this.infoHolders.removeElement(listener);
          }
        }
      }
      else if (((fst & 0x10) != 0) && 
        ((target instanceof StateElement)))
      {
        // The non-short-circuit OR always runs deselect and keeps a layout change that is already
        // pending.
        this.layoutChanged = (
          this.stateIndex.deselect(
          (StateElement)target) | 
          this.layoutChanged);
      }
      break;
    case 2:
      if ((fst & 0x4) != 0) {
        if (priority) {
          MediaInfoContainer holder = (MediaInfoContainer)target;
          updateHolder(holder, props, src, dest);
        }
      }
      else if (((fst & 0x8) != 0) && 
        ((target instanceof MediaHandler))) {
        MediaHandler handler = (MediaHandler)target;
        InfoListener listener = 
          (InfoListener)handler.getAttachment();
        
        if (listener != null) {
          listener.update(priority);
          listener.update(priority);
        }
      }
      break;
    case 3:
      if (((fst & 0x4) != 0) && 
        (priority)) {
        MediaInfoContainer holder = (MediaInfoContainer)target;
        
        holder.getAttachment();
      }
      break;
    }
  }

  public float getRate()
  {
    return this.view.getProgress();
  }

  public Object getState() { return this.stateHolder; }

  public boolean isPlaying() {
    return this.view.isActive();
  }
  public Surface getFrame() { return this.view.getSurface();
  }
  public boolean isBuffering() {
    return this.view.isStretched();
  }

  // Counts active listeners; targetActive is set only when the single active one is the target.
  public boolean hasActiveHolders() { int count = 0;
    this.targetActive = false;

    Enumeration e = this.viewportListeners.elements();
    while (e.hasMoreElements()) {
      ViewportListener listener = (ViewportListener)e.nextElement();
      if (listener.isActive()) {
        this.targetActive = ++count == 1 && listener == this.target;
      }
    }
    if (count > 0) {
      return true;
    }
    return false;
  }

  public boolean anyHolderFlag() {
    boolean flag = false;

    Enumeration e = this.viewportListeners.elements();
    while (e.hasMoreElements()) {
      ViewportListener listener = (ViewportListener)e.nextElement();

      flag |= listener.isDirty();
    }

    return flag;
  }

  /**
   * Flags a scene change and signals code 0, the same code attachAndRefresh sends.
   */
  public void detachListener(BaseNode target) {
    this.sceneChanged = true;
    sendSignal(target, 0);
  }

  public boolean isSeeking() {
    boolean flag = false;
    this.view.getCount();
    return flag;
  }

  public boolean isEnded() {
    return this.view.isRunning();
  }

  public boolean isPaused() {
    return this.view.isReady();
  }
  
  /**
   * Passes both values to view.onResize, the same call setSize makes.
   */
  public void seekTo(int msec, int command) {
    this.view.onResize(msec, command);
  }
  public void flushQueue()
  {
  }

  public void setHolderFlag(boolean flag)
  {
    Enumeration e = this.viewportListeners.elements();
    while (e.hasMoreElements()) {
      ViewportListener listener = (ViewportListener)e.nextElement();
      listener.invalidate(flag);
    }
  }
  public void setInfoFlag(boolean flag) {
    Enumeration e = this.infoHolders.elements();
    while (e.hasMoreElements()) {
      InfoListener holder = (InfoListener)e.nextElement();
      holder.setFlag(flag);
    }
  }
  public void refresh(boolean flag)
  {
    boolean flag1 = false;
    boolean flag2 = false;
    boolean flag3 = false;
    // An explicit flag or a buffer mark sets every info holder's flag to true and then notifies
    // them.
    if ((flag) || (this.buffering)) {
      setInfoFlag(true);
      notifyInfoHolders();
    }
    // A scene, dirty or ended change forces a full reset: the view is reset, info holders are
    // released, status is posted with value 2, holders are notified and the target is cleared.
    // Only when none of these apply does a pause or stop change zero pendingCount and post value
    // 3.
    if ((this.sceneChanged) || (this.dirty) || (this.ended)) {
      this.view.reset();
      releaseInfoHolders();
      postStatus(true);
      notifyInfoHolders();
      clearTarget();
      flag1 = true;
    } else if ((this.pausedChanged) || (this.stopRequested)) {
      this.pendingCount = 0;
      postStatus(false);
      if (this.pausedChanged)
        flag1 = true;
    }
    flag2 = false;
    // Records whether any viewport listener is dirty before setHolderFlag invalidates them.
    flag3 = anyHolderFlag();
    
    if ((this.seeking) || (flag) || (flag3) || (this.refreshing)) {
      // Listeners are invalidated with true only for a refresh mark or a dirty listener. A seek or
      // the flag alone passes false.
      setHolderFlag((this.refreshing) || (flag3));
      this.view.onIdle();
      flag1 = true;
      flag2 = true;
    }
    
    this.targetActive = false;
    // This is the same as !(flag2 && refreshing): the scan is skipped only when this call both ran
    // onIdle and had a refresh mark. targetActive was just cleared, so hasActiveHolders recomputes
    // it.
    if (((!flag2) || ((flag2) && (!this.refreshing))) && 
      (hasActiveHolders())) {
      if ((this.targetPending) && (this.targetActive)) {
        flag3 = true;
      } else {
        flag1 = true;
      }
    }
    
    SizeListener sl = (SizeListener)this.stateIndex.getSelected().getAttachment();
    if ((flag) && (sl != null) && (sl.needsRedraw())) {
      flag1 = true;
    }
    if ((sl != null) && (sl.hasChanged())) {
      flag1 = true;
    }
    // After attachAndRefresh or a selection change, the view is pointed at the current size
    // listener and that listener is marked changed.
    if ((this.restored) || (this.layoutChanged)) {
      this.view.setSizeListener(sl);
      if (sl != null) {
        sl.setChanged(true);
      }
      flag1 = true;
    }
    if ((this.rootAttached) || (this.rootDetached)) {
      if (sl != null) {
        // The changed state becomes rootDetached, so an attach with no detach passes false.
        sl.setChanged(this.rootDetached);
      }
      flag1 = true;
    }
    flag1 |= this.view.isReady();
    // The flags are cleared whichever branches ran; marks are not carried over to the next call.
    this.sceneChanged = false;
    this.dirty = false;
    this.ended = false;
    this.seeking = false;
    this.refreshing = false;
    this.idleFlag = false;
    this.buffering = false;
    this.stopRequested = false;
    this.pausedChanged = false;
    this.restored = false;
    this.layoutChanged = false;
    this.rootAttached = false;
    this.rootDetached = false;
  }

  public void postStatus(boolean flag) {
    // Sends 2 for true and 3 for false as the fourth argument; stateHolder must already be set.
    this.stateHolder.sendEvent(this, 12, 67, 
      flag ? 2 : 
      3, 0L);
  }

  /**
   * Prepares a full rebuild. It clears the selection and attached so that the next StateElement
   * seen in branch 0 is reselected, and sets restored so refresh re-wires the size listener.
   * Finally it signals root with code 0.
   */
  public void attachAndRefresh(BaseNode root)
  {
    this.attached = false;
    this.sceneChanged = true;
    this.stateIndex.clear();
    this.restored = true;
    sendSignal(root, 0);
  }
  public void releaseInfoHolders() {
    Enumeration e = this.infoHolders.elements();
    while (e.hasMoreElements())
      ((InfoListener)e.nextElement()).release();
  }

  public void requestStop()
  {
    this.stopRequested = true;
  }

  public void setWaiting(boolean flag) {
    this.fixedAspect = flag;
    this.view.setFixedAspect(flag);
  }

  public void setPaused(boolean flag) {
    this.view.setActive(flag);
  }

  public void setStateHolder(StreamPlayer stateHolder) {
    this.stateHolder = stateHolder;
  }

  private void releaseHolder(MediaInfoContainer holder) {
  }

  /**
   * A holder is made only when the stts box's visitor is a TrackHandler or an AudioSourceNode.
   * Otherwise, including when the visitor is null, the handler gets no attachment and infoHolders
   * is unchanged.
   */
  public void addInfoHolder(MediaHandler handler) {
    NodeVisitor output = handler.sttsBox.getVisitor();
    MediaInfoHolder holder = null;
    if (output != null) {
      if ((output instanceof TrackHandler)) {
        holder = new MediaInfoHolder(
          handler);
      }
      else if ((output instanceof AudioSourceNode)) {
        holder = new MediaInfoHolder(
          handler);
      }
    }
    if (holder != null) {
      handler.setAttachment(holder);
      this.infoHolders.addElement(holder);
    }
  }

  public void setSeeking(boolean on) {
    this.view.setStretched(on);
  }

  /**
   * Unlike branch 1 of dispatchEvent, this also marks the controller dirty, so the next refresh
   * does a full reset.
   */
  public void removeHolder(MediaInfoContainer holder) {
    ViewportListener listener = (ViewportListener)holder.getAttachment();
    if (listener != null) {
      this.viewportListeners.removeElement(listener);
      holder.setAttachment(null);
    }
    releaseHolder(holder);
    this.dirty = true;
  }

  public void invalidate() {
    this.dirty = true;
  }
  public void attributeChanged(BaseElement e) {
    this.dirty = true;
  }
  public void childrenChanged(BaseElement e) {
    this.sceneChanged = true;
  }
  public void setMuted(boolean muted) {
    this.muted = muted;
  }
  public void setSize(int width, int height) {
    this.view.onResize(width, height);
  }

  public void markSeek() {
    this.seeking = true;
  }
  public void markRefresh() {
    this.refreshing = true;
  }
  public void markBuffer() {
    this.buffering = true;
  }
  public void markEnded(BaseElement e) {
    this.ended = true;
  }
  public void markPaused(BaseElement e) {
    this.pausedChanged = true;
  }

  public void sendSignal(BaseNode target, int code)
  {
    // mask is 12 | 16 = 28, covering bits 0x4, 0x8 and 0x10. code travels as the fourth argument.
    // A null target sends the event through stateHolder instead of propagating.
    int mask = 12;
    mask |= 16;
    if (target == null) {
      this.stateHolder.sendEvent(this, mask, 17, code, 
        0L);
    } else
      target.propagate(this, mask, 17, code, 
        null, null, true, null, 0L, null, null);
  }

  public void notifyInfoHolders() {
    Enumeration e = this.infoHolders.elements();
    while (e.hasMoreElements())
      ((InfoListener)e.nextElement()).notifyChanged();
  }

  static void initAll()
  {
  }
}
