/*
 * Keeps an ordered list of TextCell values as a string-array property. applyValue, setStrings and
 * copyFrom each replace the whole list, and toArray and toStringArray read it back. Every stored
 * cell is a new TextCell built from the source text.
 */
package media.player.impl;

import java.util.Vector;

public final class StringArrayAtom extends AbstractListProperty
  implements StringArrayHolder
{
  private final Vector items = new Vector();

  public StringArrayAtom(BaseElement node, int key, int name, int type, String group) {
    super(node, key, name, type, group);
  }
  public StringArrayAtom(BaseElement node, int key, int name, int type, String group, String value) {
    super(node, key, name, type, group);
    // This constructor starts the list with one cell; the other starts it empty.
    this.items.addElement(new TextCell(null, -1, -1, -1, null, value));
  }

  @Override
  public AbstractNode createItem(Sample source) {
    TextValue s = (TextValue)source;
    return new TextCell(null, -1, -1, -1, null, s.getText());
  }
  @Override
  public void applyValue(Sample delta) {
    ElementList changes = (ElementList)delta;
    this.items.removeAllElements();
    // The list is cleared first, so a null delta leaves it empty rather than unchanged.
    if (changes != null) {
      int size = changes.size();
      for (int index = 0; index < size; index++) {
        // Every element must be a TextValue, or the cast throws after the list was already
        // cleared.
        TextValue kid = (TextValue)changes.get(index);
        this.items.addElement(new TextCell(null, -1, -1, -1, null, kid.getText()));
      }
      
      return;
    }
  }
  @Override
  public Vector getItems() { return this.items; }

  public TextSource[] toArray()
  {
    // The array has the list's size exactly, so copyInto fits. The TextCell array is returned as
    // TextSource[].
    TextCell[] array = new TextCell[this.items.size()];
    this.items.copyInto(array);
    return array;
  }
  public String[] toStringArray()
  {
    String[] array = new String[this.items.size()];
    // Indexes follow list order; the loop just runs from the end.
    for (int i = this.items.size() - 1; i >= 0; i--) {
      TextSource textValue = (TextSource)this.items.elementAt(i);
      array[i] = textValue.getText();
    }
    return array;
  }

  public void setStrings(String[] array) {
    this.items.removeAllElements();
    // A null array throws after the list has been cleared.
    for (int i = 0; i < array.length; i++)
      this.items.addElement(new TextCell(null, -1, -1, -1, null, 
        array[i]));
  }

  @Override
  public void copyFrom(Attribute attribute)
  {
    this.items.removeAllElements();
    // attribute must implement StringArrayHolder. Only its texts are taken, wrapped in new cells.
    TextSource[] array = ((StringArrayHolder)attribute).toArray();

    for (int i = 0; i < array.length; i++)
      this.items.addElement(new TextCell(null, -1, -1, -1, null, 
        array[i].getText()));
  }
}
