package media.player.impl;

/** A node field of a list element. */
public class ListNode extends BaseNode {

	public ListNode(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
