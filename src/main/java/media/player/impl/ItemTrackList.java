package media.player.impl;

import java.util.Vector;

/** The child list of a priority group: Child entries. */
public class ItemTrackList extends NodeGroup {
	private final Vector items = new Vector();

	public ItemTrackList(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public Vector getItems() {
		return items;
	}

	/** Adds the entry at the index (0), at the front (2) or at the end (3). */
	public void insertItem(int slot, int index, Child child) {
		switch (slot) {
		case 0:
			if (index > items.size())
				return;
			items.insertElementAt(child, index);
			break;
		case 2:
			items.insertElementAt(child, 0);
			break;
		case 3:
			items.addElement(child);
			break;
		default:
			return;
		}
		notifyChanged();
	}

	public void copyFrom(Attribute attribute) {
		items.removeAllElements();
		Vector other = ((ItemTrackList) attribute).items;
		for (int i = 0; i < other.size(); i++)
			items.addElement(other.elementAt(i));
	}

	public void applyValue(Sample sample) {
		ElementList list = (ElementList) sample;
		items.removeAllElements();
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			Child child = new Child(null, -1, -1, -1, null);
			child.setOwner(this);
			child.applyValue((Sample) list.get(i));
			items.addElement(child);
		}
	}

	public AbstractNode createItem(Sample sample) {
		Child child = new Child(null, -1, -1, -1, null);
		child.setOwner(this);
		child.applyValue(sample);
		return child;
	}
}
