package media.player.impl;

/** A node without fields that closes a group of nodes. */
public class EndNode extends MediaRequest {

	public EndNode() {
		super(0, new Sample[0]);
	}
}
