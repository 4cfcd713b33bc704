package media.player.impl;

import java.util.Vector;

public final class TrackHandler extends BaseElement implements NodeContainer, NodeVisitor {
    public final TextCell headBox = new TextCell(this, 0, 0, 0, null);
    public final BooleanProperty sampleBox = new BooleanProperty(this, 1, 1, 1, null);
    public final FloatAttribute tableBox = new FloatAttribute(this, 2, 2, 2, null);
    public final DoubleValue chunkBox = new DoubleValue(this, 3, 3, 3, null);
    public final DoubleValue offsetBox = new DoubleValue(this, 4, 4, 4, null);
    public final ListProperty sampleSizeBox = new ListProperty(this, 5, 5, 5, null);
    public final DoubleValue chunkOffsetBox = new DoubleValue(this, -1, -1, 6, null);
    public final BooleanProperty sampleToChunkBox = new BooleanProperty(this, -1, -1, 7, null);

    @Override
    public boolean activate(int index, AbstractNode node) {
        node.getIndex();
        return true;
    }

    @Override
    public Vector getItems() {
        return this.sampleSizeBox.getItems();
    }

    @Override
    public void propagate(Renderer renderer, int flags, int level, int depth, Attributes attributes, ScaledValue scaledValue, boolean enabled, Output output, long time, BoxNode boxNode, Attributes attributes2) {
        super.propagate(renderer, flags, level, depth, attributes, scaledValue, enabled, output, time, boxNode, attributes2);
        if ((flags & 32) != 0) {
            renderer.dispatchEvent(this, 32, depth, attributes, scaledValue, enabled, boxNode, attributes2);
        }
        if ((flags & 256) != 0) {
            renderer.dispatchEvent(this, 256, depth, attributes, scaledValue, enabled, boxNode, attributes2);
        }
    }
}
