/*
 * Keeps an ordered Vector of Element objects and reads or writes them as a bit stream. The stream
 * starts with an empty flag. A non-empty list follows, either terminated by a set flag or prefixed
 * by a count. Writing always uses the flag-terminated form.
 */
package media.player.impl;

import java.util.Hashtable;
import java.util.Vector;

public class ElementList extends Sample {

	private boolean empty;
	private Vector elements;

	public ElementList() {
		empty = false;
		elements = null;
		elements = new Vector();
	}

	public ElementList(Element element) {
		empty = false;
		elements = null;
		elements = new Vector();
		elements.addElement(element);
	}

	public ElementList(BitReader reader, BoxContext context, Hashtable hashtable,
			MediaRequest request, int i, int j) throws SceneParseException {
		empty = false;
		elements = null;
		elements = new Vector();
		// A set empty flag ends reading here and leaves the Vector with no elements.
		empty = reader.readBool();
		if (empty)
			return;
		// either a list terminated by a set flag, or a counted list
		if (reader.readBool()) {
			// Each false bit comes before one Element, and the first true bit ends the list.
			while (!reader.readBool())
				elements.addElement(Element.read(reader, context, hashtable, request, i, j));
		} else {
			// In counted form a 5-bit width k comes first, then a k-bit count; e.g. k=3 then l=5
			// reads five elements.
			int k = reader.readInt(5);
			int l = reader.readInt(k);
			for (int i1 = 0; i1 < l; i1++)
				elements.addElement(Element.read(reader, context, hashtable, request, i, j));

		}
	}

	public void add(Element element) {
		elements.addElement(element);
	}

	public void insert(Element element, int i) {
		elements.insertElementAt(element, i);
	}

	@Override
	public void write(BitReader writer, MediaRequest streamsegment, int i) {
		writer.writeBool(empty);
		if (empty)
			return;
		// The flag is always true, so a list read in counted form is written back in terminated
		// form.
		boolean flag = true;
		writer.writeBool(flag);
		if (flag) {
			for (int j = 0; j < elements.size(); j++) {
				writer.writeBool(false);
				((Element) elements.elementAt(j)).write(writer, streamsegment, i);
			}
			writer.writeBool(true);
			return;
		}
	}

	public int size() {
		return elements.size();
	}

	public Element get(int i) {
		return (Element) elements.elementAt(i);
	}
}
