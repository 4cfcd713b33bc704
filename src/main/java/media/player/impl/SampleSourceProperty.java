package media.player.impl;

/** The node field of a sample table container holding its source element. */
public class SampleSourceProperty extends BaseNode {

	public SampleSourceProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
