package media.player.impl;

/** An entry of a node list field: holds one scene element. */
public class ElementNode extends BaseNode {

	public ElementNode(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	/** An entry of the list holding the given element (or none). */
	public ElementNode(ItemList list, Object element) {
		super(null, -1, -1, -1, null);
		setOwner(list);
		setChild((BaseElement) element);
	}

	public BaseElement getValue() {
		return getChild();
	}

	/** The element as the handler of a media field's samples. */
	public NodeVisitor getVisitor() {
		return getChild() instanceof NodeVisitor ? (NodeVisitor) getChild() : null;
	}
}
