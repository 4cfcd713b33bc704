/*
 * Scene leaf node holding two properties, primary at index 0 and secondary at index 1. activate
 * reacts to a changed dependency by its index. propagate hands a render pass first to the parent
 * class, then to a renderer event when channel bit 4 is set, and then to both properties in order.
 */
package media.player.impl;

public final class MediaInfoContainer extends LeafElement implements Renderable2, SceneElement {

    public final InfoSourceProperty primary = new InfoSourceProperty(this, 0, 0, 0, null);

    public final InfoValueProperty secondary = new InfoValueProperty(this, 1, 1, 1, null);

    @Override
    public boolean activate(final int tag, final AbstractNode dependency) {
        // Index 1 matches the secondary property, and only its changes mark this node dirty, while
        // every change invalidates the mode below.
        switch (dependency.getIndex()) {
            case 1:
                if (super.mode != null) {
                    super.mode.markDirty(this);
                }
                break;
            default:
                break;
        }
        if (super.mode != null) {
            super.mode.invalidate();
        }
        return true;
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
        // Example: channelMask 5 has bit 4 set and dispatches event 4, while a mask of 3 skips it.
        if ((channelMask & 4) != 0) {
            renderer.dispatchEvent(this, 4, newNodeMode, sharedAttributes, parentScale, reverse, rootNode, rootAttributes);
        }
        // The properties propagate after the node's own event, primary before secondary.
        primary.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents, rootNode, rootAttributes);
        secondary.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents, rootNode, rootAttributes);
    }
}
