package media.player.impl;

/** The node field of a sample table container holding its value element. */
public class SampleValueProperty extends BaseNode {

	public SampleValueProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
