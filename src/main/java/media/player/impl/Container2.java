package media.player.impl;

import java.util.Vector;
import java.util.Enumeration;

public interface Container2 {

	boolean handleEvent(int index, AbstractNode node);

	void dispatch(Renderer renderer, int flags, int level, int depth, Attributes attributes, ScaledValue scaledValue, boolean enabled, Output output, long time, BoxNode boxNode, Attributes attributes2);

	boolean activate(final int tag, final AbstractNode dependency);

	void setChildStates(final Sample[] array);

	int resolveType(final AbstractNode abstractNode, final Attribute attribute, final Sample sample);

	Enumeration elements();

	void insert(final int n, final int n2, final BaseNode baseNode);

	void propagate(final Renderer renderer, final int n, final int n2, final int n3, final Attributes defaultAttrs, final ScaledValue scaledValue, final boolean b, final Output output, final long n4, final BoxNode boxNode, final Attributes attributes);

	Vector getItems();
}
