/*
 * Groups child sound nodes and passes rendering down to them: propagate calls the base class
 * first, then each child, limited to nested SoundGroups unless flag 0x80 is set. dispatchTo
 * reports the index of the child matching a consumer through the events attribute, while stop and
 * setGain report the active state through stateOut. Each of these updates is tagged with a fresh
 * id from StreamPlayer.nextId.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains a rendering related subtree of nodes.
 */

public final class SoundGroup extends BoxNode
  implements Renderable2, SceneElement, Consumer {



  /**
   * The list of connection from this Node to other Nodes/Properties.
   */
  public final ChildList leftPin = new ChildList(this, -1, 0, -1, null);

  public final ChildList rightPin = new ChildList(this, -1, 1, -1, null);

    /**
   * The Container list of child Nodes.
   */
  public final ChildList children = new ChildList(this, 0, 2, 0, null);


  public final BooleanProperty enabled = new BooleanProperty(this, 1, -1, -1, null, true);

  public final BooleanProperty volume = new BooleanProperty(this, 2, -1, -1, null);

  public final BooleanProperty gate = new BooleanProperty(this, 3, -1, -1, null);

  public final FloatList sendBus = new FloatList(this, 4, 3, 1, null);

  public final IntAttribute events = new IntAttribute(this, -1, -1, 3, null);


  public final BooleanProperty stateOut = new BooleanProperty(this, -1, -1, 2, null);

  private Object userData = null;
  private SoundGraph listener = null;


  public SoundGroup() {
      System.out.println("pa");
  }

  public boolean dispatchTo(Consumer c) {
    // While gate is false nothing is matched or reported, and the caller gets false.
    if (!gate.getValue())
      return false;

    Vector items = children.getItems();
    for (int i = 0; i<items.size(); i++) {
      ChildListEntry child = (ChildListEntry)items.elementAt(i);
      // Matching is by reference and the first match wins, so a consumer added twice reports only
      // its lowest index.
      if (c == child.getChild()) {
          int frame = StreamPlayer.nextId();
          // The index is stored first, then pushed out together with the new frame id.
          events.setValue(i);
          events.update(frame, null);
        return true;
      }
    }
      return false;
  }

  public void stop() {
      setActive(false);
  }


  @Override
  public boolean activate(int index, AbstractNode parent) {
    parent.getIndex();
    return true;
  }

/**
 * Gets the child enumeration attribute of the SoundGroup object
 *
 * @return   The child enumeration value
 */
  @Override
  public Enumeration elements() {
    Vector items = children.getItems();
    return items.elements();
  }

/**
 * Gets the userData attribute of the SoundGroup object
 *
 * @return   The userData value
 */
  public Object getUserData() {
    return userData;
  }

  public Consumer[] getChildSources() {
    Vector items = children.getItems();
    int size = items.size();
    Consumer []cons = new Consumer[size];
    for (int i = 0; i < size; i++) {
        BaseNode b = (BaseNode)items.elementAt(i);
        // Each child entry must wrap a Consumer; a child of any other type makes this cast throw
        // ClassCastException.
        cons[i] = (Consumer)b.getChild();
    }

    return cons;
  }


  @Override
  public void insert(int index1, int type, BaseNode node) {
    node.setOwner(children);
    children.insertItem(index1, type, (ChildListEntry)node);
  }

  private void setActive(boolean active) {
    // Each call takes a new id from StreamPlayer, so every update carries its own frame id even
    // when the value is unchanged.
    int frame = StreamPlayer.nextId();
    stateOut.setValue(active);
    stateOut.update(frame, null);
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

/**
 * Sets the listener of the SoundGroup object
 *
 * @param listener  The new SoundGraph value
 */
  public void setListener(SoundGraph listener) {
    this.listener = listener;
  }

  public void setGain(float value) {
    setActive(true);

  }

  @Override
  public void propagate(final Renderer renderer, final int actions, final int flags, final int mediaKey, final Attributes cursor,
                     final ScaledValue scale, final boolean snapTiming, final Output output,
                     final long time,
                     BoxNode container, Attributes barrier) {

      super.propagate(renderer, actions, flags, mediaKey, cursor, scale, snapTiming, output, time, container, barrier);
    // Bit 0x400 of actions asks the renderer to dispatch event 1024 for this group before any
    // child is visited.
    if ((actions & 0x400) != 0) {
      renderer.dispatchEvent(this, 1024, mediaKey, cursor, scale, snapTiming, container, barrier);
    }

    // Without the 0x80 flag only nested SoundGroups are rendered.
    boolean all = (flags & 0x80) != 0;
    Enumeration e = elements();
    while (e.hasMoreElements()) {
      ChildListEntry r = (ChildListEntry)e.nextElement();
      if (all || r.getChild() instanceof SoundGroup)
      {
          r.propagate(renderer, actions, flags, mediaKey, cursor, scale, snapTiming, output, time, container, barrier);
      }
    }
  }

}
