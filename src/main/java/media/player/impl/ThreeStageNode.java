/*
 * Node that passes 8, ten default slots and 2 to StagedNode; the int form puts an ElementList of
 * one ItemData in value slot 3, and slots 4 to 8 have static defaults.
 */
package media.player.impl;

public class ThreeStageNode extends StagedNode {

	private static final Sample slots[];

	public ThreeStageNode() {
		super(8, slots, 2);
	}

	public ThreeStageNode(int l) {
		super(8, slots, 2);
		values[3] = new ElementList(new ItemData(l));
	}

	static {
		slots = new Sample[10];
		slots[4] = new FloatSample(1.0F);
		slots[5] = new FloatSample(1.0F);
		slots[6] = new DoubleState(0.0D);
		slots[7] = new DoubleState(0.0D);
		slots[8] = new IntSample(1);
	}
}
