/*
 * Node that passes 82 and four shared default slots to MediaRequest, and holds one MediaRequest
 * input in value slot 2 that it registers with as parent at index 3.
 */
package media.player.impl;

public class ChainNode extends MediaRequest {

	private static final Sample slots[];

	public ChainNode() {
		super(82, slots);
	}

	public ChainNode(MediaRequest input) {
		super(82, slots);
		values[2] = input;
		if (input != null)
			input.addParent(this, 3);
	}

	static {
		slots = new Sample[4];
		slots[0] = new FloatSample(1.0F);
		slots[1] = new Float2Sample(0.0F, 0.0F);
		slots[3] = new BoolData(true);
	}
}
