package media.player.impl;

/** The node field of a media info container holding its value element. */
public class InfoValueProperty extends BaseNode {

	public InfoValueProperty(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}
}
