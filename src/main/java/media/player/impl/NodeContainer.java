package media.player.impl;

import java.util.Vector;
import java.util.Enumeration;

public interface NodeContainer {

	int processEvent(AbstractNode nodeItem, Attribute property, Sample object);

	boolean handleSignal(int code, AbstractNode nodeItem);

	Enumeration getChildEnumeration();

	Vector getItems();

	void addChild(int start, int itemNum, BaseNode object);

	void propagate(Renderer visitor, int key, int event, int mask, Attributes properties, ScaledValue values, boolean valid, Output context, long link, BoxNode next, Attributes props2);

	boolean activate(final int tag, final AbstractNode dependency);

	Vector getChildNodes();
}
