package media.player.impl;

import java.util.Vector;

public abstract class NodeGroup extends ItemTrackList {

	public Vector getNodes() {
		return null;
	}

	public BaseNode nodeAt(int arg0, int arg1) {
		return null;
	}

	public BaseNode insertNode(int arg0, int arg1, Sample arg2) {
		return null;
	}

	public BaseNode createNode(int arg0, int arg1, Sample arg2) {
		return null;
	}

	public abstract AbstractNode createItem(final Sample sample);

	public abstract void removeChild(final BaseNode baseNode);

	public abstract void applyValue(final Sample sample);

	public abstract void copyFrom(final Attribute attribute);

	public abstract Vector getItems();

	public NodeGroup(BaseElement arg0, int arg1, int arg2, int arg3, String arg4) {
	}
}
