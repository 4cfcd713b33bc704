/*
 * Keeps an ordered list of ChildListEntry items that is rebuilt from an ElementList sample and
 * edited by insertItem, which notifies observers after each insertion it makes.
 */
package media.player.impl;

import java.util.Vector;

public final class ChildList extends NodeGroup
{
    private final Vector items;
    
    @Override
    public final void copyFrom(final Attribute attribute) {
    }
    
    public ChildList(final BaseElement baseElement, final int n, final int n2, final int n3, final String s) {
        super(baseElement, n, n2, n3, s);
        this.items = new Vector();
    }
    
    @Override
    public AbstractNode createItem(final Sample sample) {
        return null;
    }
    
    @Override
    public void applyValue(final Sample sample) {
        // The list is cleared first, so a null sample leaves it empty; otherwise each MediaRequest
        // becomes one entry, in list order.
        final ElementList list = (ElementList)sample;
        this.items.removeAllElements();
        if (list == null) {
            return;
        }
        for (int count = list.size(), i = 0; i < count; ++i) {
            final MediaRequest mediaRequest = (MediaRequest)list.get(i);
            final ChildListEntry link2 = new ChildListEntry(this);
            link2.applyValue((Sample)mediaRequest);
            this.items.addElement(link2);
        }
    }
    
    @Override
    public final Vector getItems() {
        return this.items;
    }
    
    /**
     * Mode 0 inserts at n2, 3 appends and 2 prepends; other modes return without notifying. With
     * three items, n2 of 3 appends at the end, while n2 of 4 is ignored and nothing is notified.
     */
    public final void insertItem(final int n, final int n2, final ChildListEntry link2) {
        switch (n) {
            default: {
                return;
            }
            case 0: {
                if (n2 > this.items.size()) {
                    return;
                }
                this.items.insertElementAt(link2, n2);
                break;
            }
            case 3: {
                this.items.addElement(link2);
                break;
            }
            case 2: {
                this.items.insertElementAt(link2, 0);
                break;
            }
        }
        this.notifyChanged();
    }
}
