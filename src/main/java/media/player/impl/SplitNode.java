/*
 * Node that passes 46 and three default slots to MediaRequest; the int form stores an ElementList
 * of one ItemData in slot 0 and sets both true-default flag slots to false.
 */
package media.player.impl;

public class SplitNode extends MediaRequest {

	private static final Sample slots[];

	public SplitNode() {
		super(46, slots);
	}

	public SplitNode(int l) {
		super(46, slots);
		values[0] = new ElementList(new ItemData(l));
		values[1] = new BoolData(false);
		values[2] = new BoolData(false);
	}

	static {
		slots = new Sample[3];
		slots[1] = new BoolData(true);
		slots[2] = new BoolData(true);
	}
}
