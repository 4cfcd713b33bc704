package media.player.impl;

/** The node field of a media info container holding its source element. */
public class InfoSourceProperty extends BaseNode {

	public InfoSourceProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
