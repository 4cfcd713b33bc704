package media.player.impl;

/** A node field of a sample table container naming the element it refers to. */
public class ElementReferenceProperty extends BaseNode {

	public ElementReferenceProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public BaseElement getElement() {
		return getChild();
	}
}
