/*
 * Keeps a list property's values as FloatAttribute items in a Vector. applyValue, setValues and
 * copyFrom each clear the list and rebuild it with new attributes wrapping the incoming floats,
 * while getValues and toFloatArray read it back in the same order.
 */
package media.player.impl;

import java.util.Vector;

/**
 * A scriptable property (list of float values) of an element.
 */

public final class FloatList extends AbstractListProperty implements ValueList {

  private final Vector items;

  public FloatList(BaseElement owner, int keyOrdinal, int state, int ui, String name) {
    super(owner, keyOrdinal, state, ui, name);
    items = new Vector();
  }

  // Override Sample construction.
  @Override
  public AbstractNode createItem(Sample value) {
    FloatSample s = (FloatSample) value;
    return new FloatAttribute(null, -1, -1, -1, null, s.getValue());
  }

  @Override
  public void applyValue(Sample value) {
    ElementList values = (ElementList) value;

    // Clearing first means a null sample leaves the list empty instead of keeping the old values.
    items.removeAllElements();

    if (values != null) {
      int numValues = values.size();

      for (int i = 0; i < numValues; i++) {
        FloatSample s = (FloatSample) values.get(i);
        items.addElement(new FloatAttribute(null, -1, -1, -1, null, s.getValue()));
      }
    }
  }

  public FloatAttribute[] toFloatArray() {
    FloatAttribute []fv = new FloatAttribute[items.size()];
    items.copyInto(fv);
    return fv;
  }

  @Override
  public Vector getItems() {
    return items;
  }

  public float[] getValues() {
    float[] a = new float[items.size()];

    // Fills from the end, but each index still receives the value at the same position, so order
    // is preserved.
    for (int i = items.size()-1; i >= 0; --i) {
      a[i] = ((FloatAttribute)items.elementAt(i)).getValue();
    }

    return a;
  }

  public void setValues(float[] values) {
    items.removeAllElements();

    for (int i = 0; i < values.length; i++) {
      items.addElement(new FloatAttribute(null, -1, -1, -1, null, values[i]));
    }
  }

  //--------------------------------------------------------------------
// Attribute.
//--------------------------------------------------------------------

  @Override
  public void copyFrom(Attribute src) {
    items.removeAllElements();

    // The source is read through ValueList, so src must implement it or the cast throws
    // ClassCastException; new attributes are built from its values instead of sharing the source's
    // items.
    FloatAttribute[] floats = ((ValueList)src).toFloatArray();

    for (int i = 0; i < floats.length; i++) {
      items.addElement(new FloatAttribute(null, -1, -1, -1, null, floats[i].getValue()));
    }
  }
}
