package ss.itunes;

import ss.util.Util;

/**
 * A 64 bit persistent id in iTunes's form: 16 hex digits, made of two 32 bit halves.
 */
public class PersistentID {

	private final long id;

	public PersistentID(long high, long low) {
		id = (high << 32) | (low & 0xFFFFFFFFL);
	}

	public String toString() {
		return Util.toHexString(id, 16);
	}
}
