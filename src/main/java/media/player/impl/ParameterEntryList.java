/*
 * Keeps an ordered list of IntAttribute entries. The list can be rebuilt from an EntryListState
 * sample, an int array or another EntryListSource, and read back as attributes, as ints or as the
 * live Vector. Each rebuild clears the list first and wraps every value in a new IntAttribute, so
 * no attribute is shared with its source.
 */
package media.player.impl;

import java.util.Vector;

public final class ParameterEntryList extends AbstractListProperty implements
		EntryListSource {
	private final Vector entries = new Vector();

	public ParameterEntryList(BaseElement ns, int tag, int id, int subId,
			String eleType) {
		super(ns, tag, id, subId, eleType);
	}

	@Override
	public AbstractNode createItem(Sample s) {
		IntSample is = (IntSample) s;
		return new IntAttribute(null, -1, -1, -1, null, is.getValue());

	}

	@Override
	public void applyValue(Sample s) {
		EntryListState es = (EntryListState) s;
		this.entries.removeAllElements();
		// A null state leaves the list empty, because it was cleared just before.
		if (es != null) {
			int len = es.getCount();
			for (int i = 0; i < len; i++) {
				IntSample is = (IntSample) es.get(i);
				this.entries.addElement(new IntAttribute(null, -1, -1, -1,
						null, is.getValue()));
			}
		}
	}

	public IntAttribute[] toEntryArray() {
		IntAttribute[] ints = new IntAttribute[entries.size()];
		entries.copyInto(ints);
		return ints;
	}

	@Override
	public Vector getItems() {
		// Returns the backing Vector itself, so changes made through it change this list.
		return entries;
	}

	public int[] toIntArray() {
		int[] ints = new int[entries.size()];
		// Fills the array back to front, but each value lands at its own index, so the order
		// matches the list.
		for (int i = entries.size() - 1; i >= 0; i--) {
			IntAttribute ia = (IntAttribute) entries.elementAt(i);
			ints[i] = ia.getValue();
		}
		return ints;
	}

	public void setEntries(int[] ints) {
		entries.removeAllElements();
		for (int i = 0; i < ints.length; i++)
			entries.addElement(new IntAttribute(null, -1, -1, -1, null, ints[i]));
	}

	@Override
	public void copyFrom(Attribute t) {
		this.entries.removeAllElements();
		EntryListSource els = (EntryListSource) t;
		IntAttribute[] v = els.toEntryArray();
		for (int i = 0; i < v.length; i++) {
			this.entries.addElement(new IntAttribute(null, -1, -1, -1, null,
					v[i].getValue()));
		}
	}
}
