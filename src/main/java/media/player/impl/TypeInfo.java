package media.player.impl;

import java.util.Hashtable;

/** The number of fields of each scene node type, as the nodes of the stream declare them. */
public class TypeInfo {
	private static final Hashtable counts = new Hashtable();

	public static synchronized void register(int type, int fieldCount) {
		Integer old = (Integer) counts.get(new Integer(type));
		if (old == null || old.intValue() < fieldCount)
			counts.put(new Integer(type), new Integer(fieldCount));
	}

	public static synchronized int getFieldCount(int type) {
		Integer n = (Integer) counts.get(new Integer(type));
		return n == null ? 0 : n.intValue();
	}
}
