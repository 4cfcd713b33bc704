package media.player.impl;

/** An entry of a switch's slot list. */
public class SlotNode extends BaseNode {

	public SlotNode(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public SlotNode(SlotList list) {
		super(null, -1, -1, -1, null);
		setOwner(list);
	}

	public BaseElement getElement() {
		return getChild();
	}
}
