package media.player.impl;

import java.util.Hashtable;

/** Writes an access unit of the scene stream: its commands, each behind a continue bit. */
public class CommandWriter {
	private final ContainerAtom command;

	public CommandWriter(GroupCommand command) {
		this.command = command;
	}

	public void write(BitReader bits, BoxContext context, Hashtable registry) throws SceneParseException {
		if (context == null)
			throw new SceneParseException();
		command.write(bits, context, registry);
		bits.writeBool(false);
		bits.flush();
	}
}
