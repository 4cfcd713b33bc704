package media.player.impl;

import java.util.Vector;

/** A scene element as its scene sees it. */
public interface SceneElement {

	boolean activate(int index, AbstractNode node);

	void propagate(Renderer renderer, int flags, int level, int depth, Attributes attributes, ScaledValue scale,
			boolean enabled, Output output, long time, BoxNode container, Attributes containerAttributes);

	Vector getItems();

	void insert(int index, int type, BaseNode node);

	void setChildStates(Sample[] values);

	int resolveType(AbstractNode node, Attribute attribute, Sample value);
}
