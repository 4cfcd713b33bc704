/*
 * Scene group whose child elements sit in the slot list named list, beside two further slot lists
 * and five numeric attributes. resolveType reports whether an incoming attribute or sample matches
 * the attribute at a given index. activate tells the current output whether children or attributes
 * changed. propagate carries the render flags down to every slot in list and may make this group
 * their container.
 */
package media.player.impl;

import java.util.Enumeration;

public final class FilterGroup2 extends BoxNode implements Renderable2, SceneElement
{
    public final SlotList first;
    public final SlotList second;
    public final SlotList list;
    public final Float2Attribute selector;
    public final FloatAttribute mixer;
    public final Float2Attribute scaler;
    public final FloatAttribute gain;
    public final Float2Attribute output;
    
    public FilterGroup2() {
        this.first = new SlotList(this, -1, 0, -1, null);
        this.second = new SlotList(this, -1, 1, -1, null);
        this.list = new SlotList(this, 0, 2, 0, null);
        this.selector = new Float2Attribute(this, 1, 3, 1, null);
        this.mixer = new FloatAttribute(this, 2, 4, 2, null);
        // Only scaler gets an explicit starting value, a Float2 of 1.0 and 1.0.
        this.scaler = new Float2Attribute(this, 3, 5, 3, null, new Float2(1.0f, 1.0f));
        this.gain = new FloatAttribute(this, 4, 6, 4, null);
        this.output = new Float2Attribute(this, 5, 7, 5, null);
    }
    
    @Override
    public final int resolveType(final AbstractNode abstractNode, final Attribute attribute, final Sample sample) {
        switch (abstractNode.getIndex()) {
            case 4: {
                if ((attribute != null && this.mixer.matchesAttr(attribute)) || (sample != null && this.mixer.matchesSample(sample))) {
                    return 0;
                }
                return 1;
            }
            case 3: {
                if ((attribute != null && this.selector.matchesAttr(attribute)) || (sample != null && this.selector.matchesSample(sample))) {
                    return 0;
                }
                return 1;
            }
            case 5: {
                if ((attribute != null && this.scaler.matchesAttr(attribute)) || (sample != null && this.scaler.matchesSample(sample))) {
                    return 0;
                }
                return 1;
            }
            case 6: {
                if ((attribute != null && this.gain.matchesAttr(attribute)) || (sample != null && this.gain.matchesSample(sample))) {
                    return 0;
                }
                return 1;
            }
            case 7: {
                if ((attribute != null && this.output.matchesAttr(attribute)) || (sample != null && this.output.matchesSample(sample))) {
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
        // Bit 0x2 of n2 resolves the inherited attributes against this group; a null set is passed
        // on unchanged.
        if ((n2 & 0x2) != 0x0 && childAttrs != null) {
            childAttrs = childAttrs.resolve(this);
        }
        BoxNode container = boxNode;
        Attributes containerAttrs = attributes;
        // Bit 0x40 of n2 scans every slot, and a single ContainerChild reporting isBoundary is
        // enough to make this group, with the resolved attributes, the container its children see.
        // Example: n2 of 0x42 runs both this scan and the resolve step.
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
        // Event 64 goes out for this group before its children propagate, using the container
        // chosen above.
        if ((n & 0x40) != 0x0) {
            renderer.dispatchEvent(this, 64, n3, childAttrs, scaledValue, b, container, containerAttrs);
        }
        final Enumeration children = this.elements();
        while (children.hasMoreElements()) {
            ((SlotNode)children.nextElement()).propagate(renderer, n, n2, n3, childAttrs, scaledValue, b, output, n4, container, containerAttrs);
        }
    }
}
