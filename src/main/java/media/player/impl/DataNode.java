package media.player.impl;

/** A node that refers to the object descriptor of a data stream. */
public class DataNode extends MediaRequest {

	public DataNode(int objectId) {
		super(1, new Sample[] { new IntSample(objectId) });
	}
}
