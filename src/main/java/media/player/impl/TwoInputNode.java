/*
 * Node that passes 2 and three null default slots to MediaRequest, taking inputs in value slots 0
 * and 1 and registering as parent of each with indices 20 and 25.
 */
package media.player.impl;

public class TwoInputNode extends MediaRequest {

	private static final Sample slots[];

	public TwoInputNode() {
		super(2, slots);
	}

	public TwoInputNode(MediaRequest input) {
		super(2, slots);
		// The single-input form fills only slot 1, using index 25 just as the second input does.
		values[1] = input;
		if (input != null)
			input.addParent(this, 25); // 0x19
	}

	public TwoInputNode(MediaRequest input0, MediaRequest input1) {
		super(2, slots);
		values[0] = input0;
		values[1] = input1;
		if (input0 != null)
			input0.addParent(this, 20); // 0x14
		if (input1 != null)
			input1.addParent(this, 25); // 0x19
	}

	static {
		slots = new Sample[3];
	}
}
