package media.player.impl;

import java.util.Hashtable;

/** The scene replacement command: the whole scene is the given group. */
public class GroupCommand extends ContainerAtom {
	private RequestGroup group;

	public GroupCommand(RequestGroup group) {
		super(3, 0);
		this.group = group;
	}

	public RequestGroup getGroup() {
		return group;
	}

	public void write(BitReader bits, BoxContext context, Hashtable registry) {
		bits.writeBits(getCode(), 2);
		group.write(bits, null, 0);
	}

	public void read(BitReader bits, BoxContext context, Hashtable registry) throws SceneParseException {
		if (bits.readBits(2) != getCode())
			throw new SceneParseException();
		MediaRequest node = MediaRequest.parse(bits, context, registry, null, context.size);
		group = new RequestGroup(node.getType(), context, registry);
	}
}
