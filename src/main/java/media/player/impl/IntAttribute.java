package media.player.impl;

/** An integer field (SFInt32). */
public class IntAttribute extends AbstractNode {
	private int value = 0;

	public IntAttribute(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public IntAttribute(BaseElement owner, int parentId, int siblingId, int tag, String name, int value) {
		super(owner, parentId, siblingId, tag, name);
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void copyFrom(Attribute n) {
		value = ((IntAttribute) n).value;
	}

	public void applyValue(Sample v) {
		if (v != null)
			value = ((IntSample) v).getValue();
	}
}
