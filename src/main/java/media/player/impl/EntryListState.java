package media.player.impl;

import java.util.Vector;

/** A multi-valued field value: a list of values. */
public class EntryListState extends Sample {
	private final Vector entries = new Vector();

	public void add(Sample s) {
		entries.addElement(s);
	}

	public int getCount() {
		return entries.size();
	}

	public Sample get(int index) {
		return (Sample) entries.elementAt(index);
	}

	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBits(entries.size(), 16);
		for (int k = 0; k < entries.size(); k++)
			get(k).write(writer, streamsegment, i);
	}
}
