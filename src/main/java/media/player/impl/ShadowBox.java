package media.player.impl;

/** A node field whose element is drawn as a shadow of another. */
public class ShadowBox extends BaseNode {

	public ShadowBox(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
