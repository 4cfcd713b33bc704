/*
 * Holds an ordered list of ElementNode items that is rebuilt from an ElementList sample, copied
 * from another ElementSource or edited through insertItem, which notifies observers after each
 * insertion.
 */
package media.player.impl;

import java.util.Vector;

public final class ItemList extends NodeGroup implements ElementSource
{
    private final Vector items;
    
    public ItemList(final BaseElement baseElement, final int n, final int n2, final int n3, final String s) {
        super(baseElement, n, n2, n3, s);
        this.items = new Vector();
    }
    
    @Override
    public AbstractNode createItem(final Sample sample) {
        final MediaRequest mediaRequest = (MediaRequest)sample;
        final ElementNode elementNode = new ElementNode(this, null);
        elementNode.applyValue((Sample)mediaRequest);
        return elementNode;
    }
    
    @Override
    public void applyValue(final Sample sample) {
        // Clearing first means a null sample leaves the list empty; each MediaRequest becomes one
        // node owned by this list.
        final ElementList list = (ElementList)sample;
        this.items.removeAllElements();
        if (list == null) {
            return;
        }
        for (int count = list.size(), i = 0; i < count; ++i) {
            final MediaRequest mediaRequest = (MediaRequest)list.get(i);
            final ElementNode elementNode = new ElementNode(this, null);
            elementNode.applyValue((Sample)mediaRequest);
            this.items.addElement(elementNode);
        }
    }
    
    /**
     * Copies the current items into a new array, so later list changes leave it as it is; the
     * nodes themselves are shared.
     */
    public final ElementNode[] toArray() {
        final ElementNode[] array = new ElementNode[this.items.size()];
        this.items.copyInto(array);
        return array;
    }
    
    @Override
    public final Vector getItems() {
        return this.items;
    }
    
    /**
     * Mode 0 inserts at n2 with no range check, so an n2 above the size makes insertElementAt
     * throw ArrayIndexOutOfBoundsException before notifyChanged. Mode 3 appends, 2 prepends, and
     * other modes return silently.
     */
    public final void insertItem(final int n, final int n2, final ElementNode elementNode) {
        switch (n) {
            default: {
                return;
            }
            case 0: {
                this.items.insertElementAt(elementNode, n2);
                break;
            }
            case 3: {
                this.items.addElement(elementNode);
                break;
            }
            case 2: {
                this.items.insertElementAt(elementNode, 0);
                break;
            }
        }
        this.notifyChanged();
    }
    
    @Override
    public void copyFrom(final Attribute attribute) {
        this.items.removeAllElements();
        final ElementNode[] entries = ((ElementSource)attribute).toArray();
        for (int i = 0; i < entries.length; ++i) {
            this.items.addElement(new ElementNode(this, entries[i].getValue()));
        }
    }
}
