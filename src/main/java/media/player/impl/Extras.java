package media.player.impl;

public class Extras extends DescriptorNode {

	public int predefined;

	public Object getSerializedSize() {
		return null;
	}
}
