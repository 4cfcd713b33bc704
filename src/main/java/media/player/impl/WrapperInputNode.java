package media.player.impl;

public class WrapperInputNode extends MediaRequest {

	public WrapperInputNode(int arg0) {
	}
}
