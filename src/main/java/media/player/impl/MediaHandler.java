package media.player.impl;

public final class MediaHandler extends MediaBase implements Renderable2, SceneElement {
    public final FloatAttribute headerBox = new FloatAttribute(this, 0, 0, 0, null);
    public final Float2Attribute stsdBox = new Float2Attribute(this, 1, 1, 1, null);
    public final ElementNode sttsBox = new ElementNode(this, 2, 2, 2, null);
    public final BooleanProperty stszBox = new BooleanProperty(this, 3, -1, -1, null);

    @Override
    public boolean activate(int index, AbstractNode node) {
        node.getIndex();
        return true;
    }

    @Override
    public void propagate(Renderer renderer, int flags, int level, int depth, Attributes attributes, ScaledValue scaledValue, boolean enabled, Output output, long time, BoxNode boxNode, Attributes attributes2) {
        super.propagate(renderer, flags, level, depth, attributes, scaledValue, enabled, output, time, boxNode, attributes2);
        if ((flags & 8) != 0) {
            renderer.dispatchEvent(this, 8, depth, attributes, scaledValue, enabled, boxNode, attributes2);
        }
        this.sttsBox.propagate(renderer, flags, level, depth, attributes, scaledValue, enabled, output, time, boxNode, attributes2);
    }
}
