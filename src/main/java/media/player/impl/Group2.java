package media.player.impl;

import java.util.Enumeration;

public interface Group2 {

	boolean onEvent(int group, AbstractNode node);

	Enumeration getChildEnumeration();

	void addChild(int index, int type, BaseNode node);

	int resolveType(final AbstractNode abstractNode, final Attribute attribute, final Sample sample);

	boolean activate(final int n, final AbstractNode abstractNode);

	Enumeration elements();

	void insert(final int n, final int n2, final BaseNode baseNode);

	void propagate(final Renderer renderer, final int n, final int n2, final int n3, final Attributes defaultAttrs, final ScaledValue scaledValue, final boolean b, final Output output, final long n4, final BoxNode boxNode, final Attributes attributes);
}
