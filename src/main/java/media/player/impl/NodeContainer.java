package media.player.impl;

import java.util.Vector;

/** A track element holding child nodes. */
public interface NodeContainer {

	boolean activate(int index, AbstractNode node);

	Vector getItems();

	void propagate(Renderer renderer, int flags, int level, int depth, Attributes attributes, ScaledValue scale,
			boolean enabled, Output output, long time, BoxNode container, Attributes containerAttributes);
}
