package media.player.impl;

import java.util.Enumeration;

/** A scene element that groups child nodes. */
public abstract class BoxNode extends BaseElement {

	/** The child nodes of the group. */
	public abstract Enumeration elements();
}
