/*
 * An ObjectDescriptorBox of type iodh that differs only in its toString label and in appending the
 * parent's data size.
 */
package media.player.impl;

/**
 * InitialObjectDescriptorBox
 * 
 */
public class InitialObjectDescriptorBox extends ObjectDescriptorBox {
	public InitialObjectDescriptorBox() throws BoxException {
		super.init(null, "iodh", null);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Hinted InitialObjectDesciptor ");
		buf.append(super.toString());
		buf.append(" length: ").append(super.getDataSize());
		return buf.toString();
	}
}
