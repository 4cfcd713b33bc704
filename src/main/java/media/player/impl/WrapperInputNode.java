package media.player.impl;

/** A node that takes the stream of the object descriptor as input. */
public class WrapperInputNode extends MediaRequest {

	public WrapperInputNode(int objectId) {
		super(3, new Sample[] { new IntSample(objectId) });
	}
}
