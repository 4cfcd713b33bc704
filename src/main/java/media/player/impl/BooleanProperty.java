package media.player.impl;

/**
 * Implementation of boolean property node.
 *
 * @see media.player.impl.Attribute
 * @see media.player.impl.BooleanValue
 */
public final class BooleanProperty extends AbstractNode 
implements BooleanValue {

	/**
	 * Construct property.
	 *
	 * @param parent parent sample or container
	 * @param parentId parent id
	 * @param siblingId id within parent
	 * @param tag type code
	 * @param name type name
	 */
	public BooleanProperty(BaseElement parent, int parentId, int siblingId, int tag,
	    String name) {
		super(parent, parentId, siblingId, tag, name);
	}

	/**
	 * Construct property.
	 *
	 * @param parent parent sample or container
	 * @param p parent id
	 * @param s id within parent
	 * @param t type code
	 * @param n type name
	 * @param v value
	 */
	public BooleanProperty(BaseElement parent, int p, int s, int t, String n, boolean v) {
		super(parent, p, s, t, n);
		value = v;
	}

	/**
	 * Takes the value of a boolean sample.
	 *
	 * @param s the sample
	 */
	@Override
	public void applyValue(Sample s) {
		// A null or non-BoolData sample is ignored and leaves the value unchanged. The value
		// defaults to false.
		if (s != null && s instanceof BoolData) {
			BoolData nv = (BoolData) s;
			value = nv.getValue();
		}
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public boolean getValue() {
		return value;
	}

	/**
	 * Matches.
	 *
	 * @param o the o
	 *
	 * @return true, if successful
	 */
	public boolean matches(Sample o) {
		boolean test = false;
		// Unlike applyValue, this casts directly, so a non-BoolData sample throws
		// ClassCastException.
		if (value == readValue(o)) {
			test = true;
		}
		return test;
	}

	/**
	 * Matches.
	 *
	 * @param n the n
	 *
	 * @return true, if successful
	 */
	public boolean matches(Attribute n) {
		boolean test = false;
		if (value == readValue(n))
			test = true;
		return test;
	}

	/**
	 * Sets the value.
	 *
	 * @param val the value
	 */
	public void setValue(boolean val) {
		value = val;
	}

	/**
	 * Copies the value of another boolean node.
	 *
	 * @param n the node
	 */
	@Override
	public void copyFrom(Attribute n) {
		// n must be a BooleanValue, otherwise a ClassCastException is thrown.
		value = ((BooleanValue) n).getValue();
	}

	/**
	 * Read value.
	 *
	 * @param s the s
	 *
	 * @return true, if successful
	 */
	public static boolean readValue(Sample s) {
		// A null sample throws NullPointerException on getValue.
		BoolData nv = (BoolData) s;
		return nv.getValue();
	}

	/**
	 * Read value.
	 *
	 * @param n the n
	 *
	 * @return true, if successful
	 */
	public static boolean readValue(Attribute n) {
		BooleanValue nv = (BooleanValue) n;
		return nv.getValue();
	}

	/** The value. */
	private boolean value = false;
}
