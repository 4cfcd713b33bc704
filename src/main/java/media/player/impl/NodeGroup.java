package media.player.impl;

import java.util.Vector;

/** A field holding a list of scene nodes (MFNode). */
public abstract class NodeGroup extends AbstractNode {

	public NodeGroup(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	/** The entry node for one node value. */
	public abstract AbstractNode createItem(Sample sample);

	public abstract Vector getItems();

	public Vector getNodes() {
		return getItems();
	}

	/** The node at the index (slot 0), at the front (slot 2) or at the end (slot 3). */
	public BaseNode nodeAt(int slot, int index) {
		Vector items = getItems();
		if (items.isEmpty())
			return null;
		switch (slot) {
		case 2:
			return (BaseNode) items.firstElement();
		case 3:
			return (BaseNode) items.lastElement();
		default:
			return index < items.size() ? (BaseNode) items.elementAt(index) : null;
		}
	}

	/** Creates the node of the value without adding it. */
	public BaseNode createNode(int slot, int index, Sample sample) {
		return (BaseNode) createItem(sample);
	}

	/** Creates the node of the value and adds it at the slot. */
	public BaseNode insertNode(int slot, int index, Sample sample) {
		BaseNode node = createNode(slot, index, sample);
		Vector items = getItems();
		if (slot == 2)
			items.insertElementAt(node, 0);
		else if (slot == 0 && index < items.size())
			items.insertElementAt(node, index);
		else
			items.addElement(node);
		notifyChanged();
		return node;
	}

	public void removeChild(BaseNode node) {
		getItems().removeElement(node);
		notifyChanged();
	}

	/** Tells the owner that the list changed. */
	public void notifyChanged() {
		reset();
	}
}
