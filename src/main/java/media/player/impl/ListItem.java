package media.player.impl;

/** An entry of a colour list field. */
public class ListItem extends AbstractNode {
	private Color color;

	public ListItem(BaseElement owner, int parentId, int siblingId, int tag, String name, Color color) {
		super(owner, parentId, siblingId, tag, name);
		this.color = color;
	}

	public RgbValue getValue() {
		return color == null ? new RgbValue(false, 0) : new RgbValue(true, color.toRgb());
	}

	public void applyValue(Sample v) {
		ColorData c = (ColorData) v;
		color = c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue());
	}

	public void copyFrom(Attribute n) {
		color = ((ListItem) n).color;
	}
}
