/*
 * Leaf element with four properties; the run-state list also serves, through getItems, as the
 * source of the item getType reads when the cached state is fetched. activate maps property
 * changes to output calls, and propagate sends events 16 and 256 on top of its superclass's
 * handling.
 */
package media.player.impl;

import java.util.Vector;

public final class StateElement extends LeafElement implements Renderable2, SceneElement
{
    public final BooleanProperty idleState;
    public final ColorProperty startState;
    public final ListProperty runState;
    public final BooleanProperty stopState;
    
    public StateElement() {
        this.idleState = new BooleanProperty(this, -1, 0, -1, null);
        this.startState = new ColorProperty(this, 0, 1, 0, null);
        this.runState = new ListProperty(this, 1, 2, 1, null);
        this.stopState = new BooleanProperty(this, -1, -1, 2, null);
    }
    
    @Override
    public final boolean activate(final int n, final AbstractNode abstractNode) {
        switch (abstractNode.getIndex()) {
            default: {
                if (this.mode != null) {
                    this.mode.markDirty(this);
                    break;
                }
                break;
            }
            case 2: {
                this.updateState(true);
                if (this.mode != null) {
                    this.mode.bindNode(this);
                    break;
                }
                break;
            }
            case 0: {
                if (this.mode != null) {
                    this.mode.attachNode(this);
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    @Override
    public final Vector getItems() {
        return this.runState.getItems();
    }
    
    @Override
    public final void propagate(final Renderer renderer, final int n, final int n2, final int n3, final Attributes defaultAttrs, final ScaledValue scaledValue, final boolean b, final Output output, final long n4, final BoxNode boxNode, final Attributes attributes) {
        super.propagate(renderer, n, n2, n3, defaultAttrs, scaledValue, b, output, n4, boxNode, attributes);
        if ((n & 0x10) != 0x0) {
            renderer.dispatchEvent(this, 16, n3, defaultAttrs, scaledValue, b, boxNode, attributes);
        }
        if ((n & 0x100) != 0x0) {
            renderer.dispatchEvent(this, 256, n3, defaultAttrs, scaledValue, b, boxNode, attributes);
        }
    }
}
