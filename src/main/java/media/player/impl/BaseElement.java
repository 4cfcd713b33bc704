/*
 * Abstract base for scene elements. Each element owns an ordered vector of child nodes, which it
 * fills from samples, looks up by index or level, links to other elements' children and finally
 * locks and drops in release. It also passes byte data to an optional Controller and list items to
 * an optional Overlay, and keeps a time offset that an optional ScaledValue chain maps. A
 * StreamHandlerOutput is cached from a SyncSource, keyed by getType, which depends on the items a
 * subclass returns from getItems. propagate applies the flag bits kept here: output, offset and
 * event 8192.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseElement implements Controller2, Overlay2
{
    /**
     * Output target, set by propagate when bit 0x4 of its second flag word is on; activate
     * overrides send notifications to it and skip them while it is null.
     */
    public Output mode;
    /**
     * Subtracted by toRelative; propagate replaces it with the long argument divided by 1000, so
     * 2500 becomes 2.5.
     */
    public double offset;
    /**
     * Set once the first transform has been applied to offset, so later transforms are only
     * combined and leave offset alone.
     */
    private boolean ready;
    public ScaledValue transform;
    private SyncSource timeSource;
    private StreamHandlerOutput state;
    /**
     * Children in insertion order; release sets this to null, and isEmpty reports exactly that.
     */
    public Vector<AbstractNode> children;
    private Controller sink;
    private Overlay listener;
    public BaseNode parent;
    public double scale;
    
    public BaseElement() {
        this.mode = null;
        this.offset = 0.0;
        this.ready = false;
        this.transform = null;
        this.timeSource = null;
        this.state = null;
        this.children = null;
        this.sink = null;
        this.listener = null;
        this.parent = null;
        this.scale = 0.0;
        this.ready = false;
        this.children = new Vector<AbstractNode>();
    }
    
    public void addChild(final AbstractNode abstractNode) {
        this.children.addElement(abstractNode);
    }
    
    /**
     * Returns 1 here; overrides return 0 when the attribute or sample matches one of their own
     * attributes.
     */
    public int resolveType(final AbstractNode abstractNode, final Attribute attribute, final Sample sample) {
        return 1;
    }
    
    public final void showItem(final ListItem listItem) {
        if (this.listener != null) {
            this.listener.handleEvent(listItem);
        }
    }
    
    public final void sendData(final byte[] array) {
        if (this.sink != null) {
            this.sink.send(array);
        }
    }
    
    public abstract boolean activate(final int n, final AbstractNode abstractNode);
    
    /**
     * Pairs children and samples by position, so the first child added gets array[0]; the array
     * needs an entry per child or an ArrayIndexOutOfBoundsException stops the loop part way.
     */
    public void setChildStates(final Sample[] array) {
        int n = 0;
        final Enumeration<AbstractNode> elements = this.children.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().applyValue(array[n++]);
        }
    }
    
    public final StreamHandlerOutput getState() {
        return this.state;
    }
    
    /**
     * Returns the first child whose getIndex equals i; a released element and an unmatched index
     * both throw LinkException.
     */
    public AbstractNode findByIndex(final int i) throws LinkException {
        if (this.children == null) {
            throw new LinkException();
        }
        final Enumeration<AbstractNode> elements = this.children.elements();
        while (elements.hasMoreElements()) {
            final AbstractNode abstractNode = elements.nextElement();
            if (abstractNode.getIndex() == i) {
                return abstractNode;
            }
        }
        throw new LinkException();
    }
    
    /**
     * Reads the first item of getItems, which this class does not implement, so only overriding
     * subclasses can answer; a null item or a value without present throws
     * ArrayIndexOutOfBoundsException, and an empty Vector makes firstElement throw
     * NoSuchElementException.
     */
    public final int getType() {
        final ListItem listItem = (ListItem)this.getItems().firstElement();
        if (listItem == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final RgbValue rgb = listItem.getValue();
        if (!rgb.present) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return rgb.value;
    }
    
    public AbstractNode findByLevel(final int n) throws LinkException {
        final Enumeration<AbstractNode> elements = this.children.elements();
        while (elements.hasMoreElements()) {
            final AbstractNode abstractNode = elements.nextElement();
            if (abstractNode.getLevel() == n) {
                return abstractNode;
            }
        }
        throw new LinkException();
    }
    
    /**
     * Example: with no transform and offset 2.0, an input of 5.0 gives 3.0.
     */
    public final double toRelative(final double n) {
        return this.applyTransform(n) - this.offset;
    }
    
    public double getScale() {
        return this.scale;
    }
    
    public final double applyTransform(final double n) {
        if (this.transform != null) {
            return this.transform.evaluate(n);
        }
        return n;
    }
    
    public Vector getItems() {
        throw new NoSuchMethodError();
    }
    
    public void insert(final int n, final int n2, final BaseNode baseNode) {
    }
    
    /**
     * Links this element's child at level n to the other element's child at index n2; either
     * lookup throws LinkException when nothing matches.
     */
    public void link(final int n, final BaseElement baseElement, final int n2, final boolean b, final int n3) throws LinkException {
        final AbstractNode node = this.findByLevel(n);
        if (node != null) {
            node.link(baseElement.findByIndex(n2), b, n3);
        }
    }
    
    /**
     * Only release makes this true; a vector holding no children still gives false.
     */
    public boolean isEmpty() {
        return this.children == null;
    }
    
    /**
     * Locks every child before dropping the vector; a second call returns at once.
     */
    public void release() throws LinkException {
        if (this.children == null) {
            return;
        }
        final Enumeration<AbstractNode> elements = this.children.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().lock();
        }
        this.children = null;
    }
    
    public void unlink(final int n, final BaseElement baseElement, final int n2, final boolean b, final int n3) throws LinkException {
        final AbstractNode node = this.findByLevel(n);
        if (node == null) {
            throw new LinkException();
        }
        node.unlink(baseElement.findByIndex(n2), b, n3);
    }
    
    public final void setController(final Controller sink) {
        this.sink = sink;
    }
    
    public final void setOverlay(final Overlay listener) {
        this.listener = listener;
    }
    
    /**
     * Fetches only when a time source is set and either nothing is cached or b forces it; any
     * exception, including one from getType, keeps the previous state.
     */
    public final void updateState(final boolean b) {
        if (this.timeSource != null && (this.state == null || b)) {
            try {
                this.state = this.timeSource.get(this.getType());
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Forces a fetch so the cached state follows the new source at once.
     */
    public final void setTimeSource(final SyncSource timeSource) {
        this.timeSource = timeSource;
        this.updateState(true);
    }
    
    public void setParent(final BaseNode parent) {
        this.parent = parent;
    }
    
    public void setScale(final double scale) {
        this.scale = scale;
    }
    
    /**
     * The first transform is stored as given and later ones are combined into it; offset is mapped
     * through the transform only on the first call.
     */
    public final void addTransform(final ScaledValue transform) {
        if (this.transform == null) {
            this.transform = transform;
        }
        else {
            this.transform.combine(transform);
        }
        if (!this.ready) {
            this.offset = this.transform.evaluate(this.offset);
            this.ready = true;
        }
    }
    
    /**
     * n2 bit 0x4 stores the output, n2 bit 0x8 replaces offset, and n bit 0x2000 dispatches event
     * code 8192, which is the same value.
     */
    public void propagate(final Renderer renderer, final int n, final int n2, final int n3, final Attributes defaultAttrs, final ScaledValue scaledValue, final boolean b, final Output mode, final long n4, final BoxNode boxNode, final Attributes attributes) {
        if ((n2 & 0x4) != 0x0) {
            this.mode = mode;
        }
        if ((n2 & 0x8) != 0x0) {
            this.offset = n4 / 1000.0;
        }
        if ((n & 0x2000) != 0x0) {
            renderer.dispatchEvent(this, 8192, n3, defaultAttrs, scaledValue, b, boxNode, attributes);
        }
    }
}
