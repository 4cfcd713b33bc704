package media.player.impl;

/** An entry of a sound group's child list. */
public class Link2 extends BaseNode {

	public Link2(ChildList list) {
		super(null, -1, -1, -1, null);
		setOwner(list);
	}
}
