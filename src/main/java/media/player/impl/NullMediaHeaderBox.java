/*
 * A FullBox of type nmhd with no fields of its own; parsing and sizing are inherited unchanged
 * from FullBox.
 */
package media.player.impl;

/**
 * NullMediaHeaderBox
 * 
 */
public class NullMediaHeaderBox extends FullBox {
	
	public NullMediaHeaderBox() throws BoxException {
		super.init(null, "nmhd", null);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("Mpeg4MedaiHeader ");
		buf.append(super.toString());
		return buf.toString();
	}
}
