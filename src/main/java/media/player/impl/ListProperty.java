package media.player.impl;

import java.util.Vector;

/**
 * Implementation of list property node.
 *
 * @see media.player.impl.Attribute
 */
public final class ListProperty extends AbstractListProperty {

	/**
	 * Instantiates a new list property.
	 *
	 * @param parent the parent
	 * @param p the p
	 * @param s the s
	 * @param t the t
	 * @param n the n
	 */
	public ListProperty(BaseElement parent, int p, int s, int t, String n) {
		super(parent, p, s, t, n);
	}

	/**
	 * Find child.
	 *
	 * @param sample the sample
	 *
	 * @return always null
	 */
	@Override
	public AbstractNode createItem(Sample sample) {
		// Always null; this list builds its items in applyValue.
		return null;
	}

	/**
	 * Apply value.
	 *
	 * @param s the s
	 */
	@Override
	public void applyValue(Sample s) {
		// The cast comes before the clear, so a wrong sample type throws with the items untouched.
		// A null sample leaves the list empty.
		ElementList nv = (ElementList) s;
		items.removeAllElements();
		if (nv != null) {
			int n = nv.size();
			for (int i = 0; i < n; i++) {
				ItemData item = (ItemData) nv.get(i);
				// Only red, green and blue are kept from each item.
				Color nc = new Color(item.getRed(), item
				    .getGreen(), item.getBlue());
				items.addElement(new ListItem(null, -1, -1,
				    -1, null, nc));
			}
		}
	}

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	@Override
	public Vector getItems() {
		// This returns the live vector, so applyValue replaces what callers see.
		return items;
	}

	/**
	 * Does nothing.
	 *
	 * @param n the node
	 */
	@Override
	public void copyFrom(Attribute n) {
	}

	/** The items. */
	private final Vector items = new Vector();
}
