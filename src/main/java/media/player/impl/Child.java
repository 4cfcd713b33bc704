package media.player.impl;

/** A node field of a priority group. */
public class Child extends BaseNode {

	public Child(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
