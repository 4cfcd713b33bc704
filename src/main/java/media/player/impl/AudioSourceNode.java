/*
 * Holds ten typed property fields, each created with this node as owner, and keeps its child nodes
 * in sampleRef. insert fills that list and elements enumerates it. propagate runs the inherited
 * traversal, dispatches events for bits 0x20 and 0x100 of key, then recurses into every child.
 * resolveType and activate act only when the given node's index is 3.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

public final class AudioSourceNode extends BoxNode
  implements NodeVisitor, NodeContainer
{
  public final ItemList emptyTrackRef = new ItemList(this, -1, 0, -1, null);
  public final ItemList trackRef = new ItemList(this, -1, 1, -1, null);
  /**
   * sampleRef holds the children: insert adds to it and elements walks it, so propagate reaches
   * only nodes inserted here.
   */
  public final ItemList sampleRef = new ItemList(this, 0, 2, 0, null);
  public final ListProperty videoRef = new ListProperty(this, 1, 3, 1, null);
  public final FloatAttribute hintRef = new FloatAttribute(this, 2, 4, 2, null);
  public final FloatAttribute soundRef = new FloatAttribute(this, 3, 5, 3, null);
  public final DoubleValue textRef = new DoubleValue(this, 4, 6, 4, null);
  public final DoubleValue auxRef = new DoubleValue(this, 5, 7, 5, null);
  public final IntAttribute mediaRef = new IntAttribute(this, 6, -1, -1, null);
  public final ParameterEntryList metaRef = new ParameterEntryList(this, 7, -1, -1, null);

  @Override
  public int resolveType(AbstractNode nodeItem, Attribute property, Sample object) {
    // Only index 3 has an effect: if the state object is a PlayerHost, its player is muted. Every
    // index returns 1.
    switch (nodeItem.getIndex()) {
    case 3:
      StreamHandlerOutput base = getState();
      if ((base instanceof PlayerHost)) {
        PlayerHost view = (PlayerHost)base;
        view.setPlayerMuted(true);
      }
      break;
    }return 1; }

  @Override
  public boolean activate(int code, AbstractNode nodeItem) {
    switch (nodeItem.getIndex()) {
    case 3:
      // Index 3 marks the buffer on super.mode when one is set; a null mode is skipped. The result
      // is true for every index.
      if (super.mode != null) {
        super.mode.markBuffer();
      }
      break;
    }return true; }

  @Override
  public Enumeration elements() {
    return sampleRef.getItems().elements();
  }
  @Override
  public Vector getItems() {
    // Returns videoRef's items, not the sampleRef list that elements and insert use.
    return videoRef.getItems();
  }
  @Override
  public void insert(int start, int itemNum, BaseNode object) {
    // The owner is set to sampleRef before insertion. The cast means a BaseNode that is not an
    // ElementNode throws ClassCastException.
    object.setOwner(sampleRef);
    sampleRef.insertItem(start, itemNum, (ElementNode)object);
  }
  @Override
  public void propagate(Renderer visitor, int key, int event, int mask, Attributes properties, ScaledValue values, boolean valid, Output context, long link, BoxNode next, Attributes props2)
  {
    super.propagate(visitor, key, event, mask, properties, values, valid, context, link, next, props2);
    // The event code passed is the bit's own value, 32 or 256, so a key of 0x120 dispatches twice.
    if ((key & 0x20) != 0) {
      visitor.dispatchEvent(
        this, 32, mask, properties, values, valid, next, props2);
    }
    if ((key & 0x100) != 0) {
      visitor.dispatchEvent(
        this, 256, mask, properties, values, valid, next, props2);
    }

    Enumeration e = elements();
    while (e.hasMoreElements()) {
      // Every child is cast to TrackHandler and gets the same arguments this node received.
      TrackHandler child = (TrackHandler)e.nextElement();
      child.propagate(visitor, key, event, mask, properties, values, valid, context, link, next, props2);
    }
  }
}
