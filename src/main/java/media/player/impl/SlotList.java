/*
 * Holds the ordered SlotNode children of a group element; the list is rebuilt from an ElementList
 * sample, grown one node at a time by createItem and edited through insertSlot and removeChild.
 */
package media.player.impl;

import java.util.Vector;

public final class SlotList extends NodeGroup
{
    private final Vector slots;
    
    public SlotList(final BaseElement baseElement, final int n, final int n2, final int n3, final String s) {
        super(baseElement, n, n2, n3, s);
        this.slots = new Vector();
    }
    
    @Override
    public AbstractNode createItem(final Sample sample) {
        final MediaRequest mediaRequest = (MediaRequest)sample;
        final SlotNode slotNode = new SlotNode(this);
        slotNode.applyValue((Sample)mediaRequest);
        return slotNode;
    }
    
    @Override
    public void removeChild(final BaseNode baseNode) {
        this.slots.removeElement(baseNode);
    }
    
    @Override
    public void applyValue(final Sample sample) {
        // Clearing first means a null sample leaves the list empty; each MediaRequest becomes one
        // SlotNode, in list order.
        final ElementList list = (ElementList)sample;
        this.slots.removeAllElements();
        if (list == null) {
            return;
        }
        for (int count = list.size(), i = 0; i < count; ++i) {
            final MediaRequest mediaRequest = (MediaRequest)list.get(i);
            final SlotNode element = new SlotNode(this);
            element.applyValue((Sample)mediaRequest);
            this.slots.addElement(element);
        }
    }
    
    @Override
    public void copyFrom(final Attribute attribute) {
    }
    
    @Override
    public final Vector getItems() {
        return this.slots;
    }
    
    /**
     * Mode 0 inserts at n2 without a range check, so an n2 above the size throws
     * ArrayIndexOutOfBoundsException before notifyChanged. Mode 3 appends, 2 prepends, and other
     * modes return without notifying.
     */
    public final void insertSlot(final int n, final int n2, final SlotNode slotNode) {
        switch (n) {
            default: {
                return;
            }
            case 0: {
                this.slots.insertElementAt(slotNode, n2);
                break;
            }
            case 3: {
                this.slots.addElement(slotNode);
                break;
            }
            case 2: {
                this.slots.insertElementAt(slotNode, 0);
                break;
            }
        }
        this.notifyChanged();
    }
}
