package media.player.impl;

/** A two-float field (SFVec2f). */
public class Float2Attribute extends AbstractNode {
	private Float2 value = new Float2(0f, 0f);

	public Float2Attribute(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public Float2Attribute(BaseElement owner, int parentId, int siblingId, int tag, String name, Float2 value) {
		super(owner, parentId, siblingId, tag, name);
		this.value = value;
	}

	public Float2 getValue() {
		return value;
	}

	public boolean matchesAttr(Attribute a) {
		return a instanceof Float2Attribute && ((Float2Attribute) a).value.x == value.x
				&& ((Float2Attribute) a).value.y == value.y;
	}

	public boolean matchesSample(Sample s) {
		return s instanceof Float2Sample && ((Float2Sample) s).getX() == value.x && ((Float2Sample) s).getY() == value.y;
	}

	public void copyFrom(Attribute n) {
		value = ((Float2Attribute) n).value;
	}

	public void applyValue(Sample v) {
		if (v != null)
			value = new Float2(((Float2Sample) v).getX(), ((Float2Sample) v).getY());
	}
}
