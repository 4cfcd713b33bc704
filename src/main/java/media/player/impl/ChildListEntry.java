package media.player.impl;

/** An entry of a sound group's child list. */
public class ChildListEntry extends BaseNode {

	public ChildListEntry(ChildList list) {
		super(null, -1, -1, -1, null);
		setOwner(list);
	}
}
