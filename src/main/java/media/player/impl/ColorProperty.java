package media.player.impl;

/**
 * Implementation of color property node.
 *
 * @see media.player.impl.Attribute
 * @see media.player.impl.FloatValues
 */
public final class ColorProperty extends AbstractNode 
implements FloatValues {

	/**
	 * Construct property.
	 *
	 * @param parent parent sample or container
	 * @param p parent id
	 * @param s id within parent
	 * @param t type code
	 * @param n type name
	 */
	public ColorProperty(BaseElement parent, int p, int s, int t, String n) {
		super(parent, p, s, t, n);
	}

	/**
	 * Construct property.
	 *
	 * @param parent parent sample or container
	 * @param p parent id
	 * @param s id within parent
	 * @param t type code
	 * @param n type name
	 * @param r red color value
	 * @param g green color value
	 * @param b blue color value
	 */
	public ColorProperty(BaseElement parent, int p, int s, int t, String n, float r,
	    float g, float b) {
		super(parent, p, s, t, n);
		triad[0] = r;
		triad[1] = g;
		triad[2] = b;
		// Values are clamped to 0..1. For example, (1.5, -0.2, 0.4) is stored as (1, 0, 0.4).
		clamp(triad);
	}

	/**
	 * Construct property.
	 *
	 * @param parent parent sample or container
	 * @param p parent id
	 * @param s id within parent
	 * @param t type code
	 * @param n type name
	 * @param rgb rgb component values
	 */
	public ColorProperty(BaseElement parent, int p, int s, int t, String n,
	    float[] rgb) {
		super(parent, p, s, t, n);
		// Only the first three components are copied, and the array is not kept. A shorter array
		// throws ArrayIndexOutOfBoundsException.
		setValues(rgb);
	}

	/**
	 * Constrain values to be within the range 0-1.
	 *
	 * @param v color values
	 */
	private static final void clamp(float[] v) {
		// NaN fails both comparisons, so it passes through unclamped.
		for (int i = 0; i < 3; i++) {
			if (v[i] > 1f) {
				v[i] = 1f;
			} else if (v[i] < 0f) {
				v[i] = 0f;
			}
		}
	}

	/**
	 * Takes the color of a sample.
	 *
	 * @param s the sample
	 */
	@Override
	public void applyValue(Sample s) {
		// A null sample is ignored. Any other non-ColorData sample throws ClassCastException.
		if (s != null) {
			ColorData nv = (ColorData) s;
			triad[0] = nv.getRed();
			triad[1] = nv.getGreen();
			triad[2] = nv.getBlue();
			clamp(triad);
		}
	}

	/**
	 * Gets the color values.
	 *
	 * @return the values
	 */
	public float[] getValues() {
		// This returns the internal array itself, so writes by the caller skip clamping.
		return triad;
	}

	/**
	 * Matches.
	 *
	 * @param n the n
	 *
	 * @return true, if successful
	 */
	public boolean matches(Sample n) {
		boolean test = false;
		float[] v0 = readValues(n);
		float[] v1 = triad;
		// This uses exact float equality after clamping the incoming values. A sample of 1.2
		// matches a stored 1, but NaN never matches.
		if (v1[0] == v0[0] && v1[1] == v0[1] && v1[2] == v0[2]) {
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
		float[] v0 = readValues(n);
		float[] v1 = triad;
		if (v1[0] == v0[0] && v1[1] == v0[1] && v1[2] == v0[2]) {
			test = true;
		}
		return test;
	}

	/**
	 * Sets the color values.
	 *
	 * @param v0 the values
	 */
	public void setValues(float[] v0) {
		float[] v1 = triad;
		v1[0] = v0[0];
		v1[1] = v0[1];
		v1[2] = v0[2];
		clamp(triad);
	}

	/**
	 * Copies the color of another node.
	 *
	 * @param n the node
	 */
	@Override
	public void copyFrom(Attribute n) {
		setValues(((FloatValues) n).getValues());
	}

	/**
	 * Read values.
	 *
	 * @param s the s
	 *
	 * @return the float[]
	 */
	public static float[] readValues(Sample s) {
		ColorData nv = (ColorData) s;
		float[] v = new float[3];
		v[0] = nv.getRed();
		v[1] = nv.getGreen();
		v[2] = nv.getBlue();
		clamp(v);
		return v;
	}

	/**
	 * Read values.
	 *
	 * @param n the n
	 *
	 * @return the float[]
	 */
	public static float[] readValues(Attribute n) {
		// The values are copied so that clamping never alters the other node's array.
		float[] v0 = ((FloatValues) n).getValues();
		float[] v1 = new float[3];
		v1[0] = v0[0];
		v1[1] = v0[1];
		v1[2] = v0[2];
		clamp(v1);
		return v1;
	}

	/** The triad representing color (red, green, blue). */
	private final float[] triad = new float[3];
}
