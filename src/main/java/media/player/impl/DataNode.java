package media.player.impl;

public class DataNode extends MediaRequest {

	public DataNode(int arg0) {
	}
}
