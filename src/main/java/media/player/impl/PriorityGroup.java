/*
 * Renders children in ascending order of their weights. propagate reads the weights list, pads it
 * when it is shorter than the child list, sorts child indices by weight, and caches that order
 * until activate clears the sorted flag. When there are no weights or flag 0x20 is set, children
 * propagate in list order instead. Before either path, flag 0x40 lets a root container child make
 * this group the container passed down.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains a subtree of nodes rendered in weight order.
 */

public final class PriorityGroup extends BoxNode
  implements Renderable2, SceneElement, GroupingElement {

  /**
   * The list of scriptable connections from this Node to other Nodes/Properties.
   */
  public final ItemTrackList headPin = new ItemTrackList(this, -1, 0, -1, null);

  public final ItemTrackList tailPin = new ItemTrackList(this, -1, 1, -1, null);

  /**
   * The Container list of child Nodes.
   */
  public final ItemTrackList children = new ItemTrackList(this, 0, 2, 0, null);

  public final FloatList weights = new FloatList(this, 1, 3, 1, null);

  private boolean sorted = false;
  private int[] order = null;

  /**
   * Constructs a new PriorityGroup.
   *
   */

  public PriorityGroup() {
  }

  @Override
  public boolean activate(int group, AbstractNode node) {
    // Invalidates the cached order so the next propagate sorts again.
    sorted = false;
    node.getIndex();
    if (super.mode != null)
      super.mode.markDirty(this);
    return true;
  }

  @Override
  public Enumeration elements() {
    return children.getItems().elements();
  }

  @Override
  public void insert(int index, int type, BaseNode node) {
    node.setOwner(children);
    children.insertItem(index, type, (Child)node);
  }

  /**
   * Returns child indices ordered by ascending weight, swapping within copies so the caller's
   * array is left untouched; for weights {3,1,2} the result is {1,2,0}.
   */
  private int[] sortIndices(float[] values) {
    int []a = new int[values.length];
    float []v = new float[values.length];
    for (int i = 0; i < values.length; i++) {
      a[i] = i;
      v[i] = values[i];
    }

    int t = 0;
    float w = 0.0F;
    for (int i = 0; i < v.length; i++) {
      t = a[i];
      w = v[i];

      for (int j = i; j < v.length; j++) {
        if (v[j] < w) {
          v[i] = v[j];
          v[j] = w;
          w = v[i];

          a[i] = a[j];
          a[j] = t;
          t = a[i];
        }
      }
    }
    return a;
  }

  @Override
  public void propagate(final Renderer renderer, final int actions, final int flags, final int mixerKey, final Attributes cursor,
                     final ScaledValue scale, final boolean snapTiming, final Output output,
                     final long time,
                     BoxNode container, Attributes barrier) {



      super.propagate(renderer, actions, flags, mixerKey, cursor, scale, snapTiming, output, time, container, barrier);

    // A root child makes this group the container for the children.
    if ((flags & 0x40) != 0) {
      for (Enumeration e = elements(); e.hasMoreElements(); ) {
        BaseElement child = ((Child)e.nextElement()).getChild();
        if (child instanceof ContainerChild) {
          ContainerChild cc = (ContainerChild)child;

          if (cc.isRoot()) {
            container = this;
            barrier = cursor;
          }
        }
      }
    }

    float[] a = weights.getValues();

    if (a.length != 0 && (flags & 0x20) == 0) {
      Vector items = children.getItems();
      if (!sorted) {
        // When the counts differ, the first weights are copied and any surplus weights beyond the
        // child count are dropped.
        if (a.length != items.size()) {
          float[] weighta = new float[items.size()];
          int ww = 0;
          for (; ww < a.length && ww < weighta.length; ww++) {
            weighta[ww] = a[ww];
          }

          // Missing weights get the largest weight plus 0.0001, so unweighted children sort after
          // all weighted ones; weights {2,5} with four children become {2,5,5.0001,5.0001}.
          if (ww < weighta.length) {
            float v = a[0];
            for (int i = 0; i < a.length; i++) {
              if (a[i] > v)
                v = a[i];
            }
            v += 1.0f * 0.0001;
            while (ww < weighta.length)
              weighta[ww++] = v;
          }
          a = weighta;
       }

      order = sortIndices(a);

      sorted = true;
      }

      // Visits children from lowest to highest weight through the cached indices.
      for (int i = 0; i < items.size(); i++) {
        ((Child)items.elementAt(order[i])).propagate(renderer, actions, flags, mixerKey, cursor, scale, snapTiming, output, time, container, barrier);
      }
    }
    else {
    for (Enumeration e = elements(); e.hasMoreElements(); ) {
      ((Child)e.nextElement()).propagate(renderer, actions, flags, mixerKey, cursor, scale, snapTiming, output, time, container, barrier);
    }
    }
  }

}
