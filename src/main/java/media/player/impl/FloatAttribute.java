package media.player.impl;

/** A float field (SFFloat). */
public class FloatAttribute extends AbstractNode {
	private float value = 0f;

	public FloatAttribute(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public FloatAttribute(BaseElement owner, int parentId, int siblingId, int tag, String name, float value) {
		super(owner, parentId, siblingId, tag, name);
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	/** Whether the attribute holds the same value. */
	public boolean matchesAttr(Attribute a) {
		return a instanceof FloatAttribute && ((FloatAttribute) a).value == value;
	}

	/** Whether the sample holds the same value. */
	public boolean matchesSample(Sample s) {
		return s instanceof FloatSample && ((FloatSample) s).getValue() == value;
	}

	public void copyFrom(Attribute n) {
		value = ((FloatAttribute) n).value;
	}

	public void applyValue(Sample v) {
		if (v != null)
			value = ((FloatSample) v).getValue();
	}
}
