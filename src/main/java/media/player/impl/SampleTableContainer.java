/*
 * Scene element with three properties at indices 0, 1 and 2. activate handles a change in the
 * secondary element reference by updating state when it points at an element and by requesting a
 * refresh, and it always invalidates the mode. propagate hands a render pass to the parent class
 * and then to primary, secondary and tertiary in that order.
 */
package media.player.impl;

public final class SampleTableContainer extends BaseElement {

    public final SampleSourceProperty primary = new SampleSourceProperty(this, 0, 0, 0, null);

    public final ElementReferenceProperty secondary = new ElementReferenceProperty(this, 1, 1, 1, null);

    public final SampleValueProperty tertiary = new SampleValueProperty(this, 2, 2, 2, null);

    @Override
    public boolean activate(final int tag, final AbstractNode dependency) {
        switch (dependency.getIndex()) {
            case 1:
                // Index 1 is the secondary reference; updateState runs only when it resolves to an
                // element, but the refresh is requested either way.
                final BaseElement sbElem = this.secondary.getElement();
                if (sbElem != null) {
                    this.updateState(true);
                }
                if (super.mode != null) {
                    super.mode.markRefresh();
                }
                break;
            default:
                break;
        }
        // Every dependency change, whatever its index, invalidates the mode when one is attached.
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
        super.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source,
                        installedEvents, rootNode, rootAttributes);
        // Unlike MediaInfoContainer, no renderer event is dispatched here; only the properties
        // follow the parent pass.
        this.primary.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents, rootNode, rootAttributes);
        this.secondary.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents, rootNode, rootAttributes);
        this.tertiary.propagate(renderer, channelMask, level, newNodeMode, sharedAttributes, parentScale, reverse, source, installedEvents, rootNode, rootAttributes);
    }
}
