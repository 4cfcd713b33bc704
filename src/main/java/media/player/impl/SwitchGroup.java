/*
 * Scene group whose child elements sit in the slot list named list, beside two more slot lists and
 * the selector, ticker and timer attributes. Only the selector takes part in resolveType. activate
 * reports child or attribute changes to the output, and propagate passes the render flags to every
 * slot in list, possibly acting as their container.
 */
package media.player.impl;

import java.util.Enumeration;

public final class SwitchGroup extends BoxNode implements Renderable2, SceneElement, GroupingElement
{
    public final SlotList first;
    public final SlotList second;
    public final SlotList list;
    public final Float2Attribute selector;
    public final TickerAttribute ticker;
    public final TimerAttribute timer;
    
    public SwitchGroup() {
        this.first = new SlotList(this, -1, 0, -1, null);
        this.second = new SlotList(this, -1, 1, -1, null);
        this.list = new SlotList(this, 0, 2, 0, null);
        this.selector = new Float2Attribute(this, 1, 3, 1, null);
        this.ticker = new TickerAttribute(this, 2, 4, 2, null);
        this.timer = new TimerAttribute(this, 3, 5, 3, null);
    }
    
    @Override
    public final int resolveType(final AbstractNode abstractNode, final Attribute attribute, final Sample sample) {
        switch (abstractNode.getIndex()) {
            case 3: {
                if ((attribute != null && this.selector.matchesAttr(attribute)) || (sample != null && this.selector.matchesSample(sample))) {
                    return 0;
                }
                return 1;
            }
            default: {
                return 1;
            }
        }
    }
    
    @Override
    public final boolean activate(final int n, final AbstractNode abstractNode) {
        abstractNode.getIndex();
        if (this.mode != null) {
            if (abstractNode.getIndex() < 0 || abstractNode.getIndex() > 2) {
                this.mode.attributeChanged(this);
            }
            else {
                this.mode.childrenChanged(this);
            }
        }
        return true;
    }
    
    @Override
    public final Enumeration elements() {
        return this.list.getItems().elements();
    }
    
    @Override
    public final void insert(final int n, final int n2, final BaseNode baseNode) {
        baseNode.setOwner(this.list);
        this.list.insertSlot(n, n2, (SlotNode)baseNode);
    }
    
    @Override
    public final void propagate(final Renderer renderer, final int n, final int n2, final int n3, final Attributes defaultAttrs, final ScaledValue scaledValue, final boolean b, final Output output, final long n4, final BoxNode boxNode, final Attributes attributes) {
        super.propagate(renderer, n, n2, n3, defaultAttrs, scaledValue, b, output, n4, boxNode, attributes);
        Attributes childAttrs = defaultAttrs;
        // With bit 0x2 of n2 set and attributes present, the children receive attributes resolved
        // against this group.
        if ((n2 & 0x2) != 0x0 && childAttrs != null) {
            childAttrs = childAttrs.resolve(this);
        }
        BoxNode container = boxNode;
        Attributes containerAttrs = attributes;
        // With bit 0x40 of n2 set, any slot holding a ContainerChild that reports isBoundary makes
        // this group, with the resolved attributes, the container for all children. Example: n2 of
        // 0x42 runs both this scan and the resolve step.
        if ((n2 & 0x40) != 0x0) {
            final Enumeration slots = this.elements();
            while (slots.hasMoreElements()) {
                final BaseElement element = ((SlotNode)slots.nextElement()).getElement();
                if (element instanceof ContainerChild && ((ContainerChild)element).isBoundary()) {
                    container = this;
                    containerAttrs = childAttrs;
                }
            }
        }
        // Children propagate in slot order with the same flags; this method dispatches no event of
        // its own.
        final Enumeration children = this.elements();
        while (children.hasMoreElements()) {
            ((BaseNode)children.nextElement()).propagate(renderer, n, n2, n3, childAttrs, scaledValue, b, output, n4, container, containerAttrs);
        }
    }
}
