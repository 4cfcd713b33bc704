package media.player.impl;

import java.util.Vector;

/** A multi-valued field (MFFloat, MFString, MFInt32, ...): a list of entry nodes. */
public abstract class AbstractListProperty extends AbstractNode {

	public AbstractListProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	/** The entry node for one value of the list. */
	public abstract AbstractNode createItem(Sample value);

	public abstract Vector getItems();
}
