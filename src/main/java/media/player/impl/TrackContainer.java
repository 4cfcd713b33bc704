/*
 * Group node with seven properties at indices 0 to 6, plus opacity and active, which carry -1 in
 * their first two index slots. activate recomputes state when the child list at index 4 changes
 * and always invalidates the mode. getItems exposes that list, and propagate runs the parent pass
 * and then dispatches renderer events for channel bits 0x20 and 0x100.
 */
package media.player.impl;

import java.util.Vector;

public final class TrackContainer extends GroupElement implements NodeContainer {

    /**
     * The enabled attribute.
     */
    public final BooleanProperty enabled = new BooleanProperty(this, 0, 0, 0, null);

    /**
     * Starts at 1.0.
     */
    public final FloatAttribute scale = new FloatAttribute(this, 1, 1, 1, null, 1.0f);

    public final DoubleValue startValue = new DoubleValue(this, 2, 2, 2, null);

    public final DoubleValue endValue = new DoubleValue(this, 3, 3, 3, null);

    /**
     * Child nodes
     */
    public final ListProperty items = new ListProperty(this, 4, 4, 4, null);

    /**
     * The visible attribute.
     */
    public final BooleanProperty visible = new BooleanProperty(this, 5, -1, -1, null, true);

    /**
     * The hidden attribute.
     */
    public final BooleanProperty hidden = new BooleanProperty(this, 6, -1, -1, null, true);

    public final DoubleValue opacity = new DoubleValue(this, -1, -1, 5, null);

    public final BooleanProperty active = new BooleanProperty(this, -1, -1, 6, null);

    @Override
    public boolean activate(final int tag, final AbstractNode dependency) {
        // index 4 is the child node list
        switch (dependency.getIndex()) {
            case 4:
                // A change to the child list updates state before the refresh is requested.
                this.updateState(true);
                if (super.mode != null) {
                    super.mode.markRefresh();
                }
                break;
            default:
                break;
        }
        // Every dependency change invalidates the mode when one is attached, not only changes to
        // the list.
        if (super.mode != null) {
            super.mode.invalidate();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector getItems() {
        // Delegates to the items property at index 4.
        return items.getItems();
    }

    @Override
    public void propagate(final Renderer renderer,
                          final int channelMask,
                          final int level,
                          final int newNodeMode,
                          final Attributes sharedAttributes,
                          final ScaledValue parentScale,
                          final boolean reverse,
                          final Output source,
                          final long installedEvents,
                          final BoxNode rootNode,
                          final Attributes rootAttributes) {
        super.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents,
                  rootNode, rootAttributes);
        // Each event number equals its bit: channelMask 0x120 dispatches 32 then 256, and 0x20
        // alone dispatches only 32.
        if ((channelMask & 0x20) != 0) {
            renderer.dispatchEvent(this, 32, newNodeMode, sharedAttributes, parentScale, reverse, rootNode, rootAttributes);
        }
        if ((channelMask & 0x100) != 0) {
            renderer.dispatchEvent(this, 256, newNodeMode, sharedAttributes, parentScale, reverse, rootNode, rootAttributes);
        }
    }
}
