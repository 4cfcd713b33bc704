/*
 * Node that passes 80 and two null default slots to MediaRequest, storing inputs in value slots 0
 * and 1 and registering as parent of each with indices 2 and 18.
 */
package media.player.impl;

public class PairNode extends MediaRequest {

	private static final Sample slots[];

	public PairNode() {
		super(80, slots); // 0x50
	}

	public PairNode(MediaRequest input0, MediaRequest input1) {
		super(80, slots); // 0x50
		values[0] = input0;
		values[1] = input1;
		if (input0 != null)
			input0.addParent(this, 2);
		if (input1 != null)
			input1.addParent(this, 18); // 0x12
	}

	static {
		slots = new Sample[2];
	}
}
