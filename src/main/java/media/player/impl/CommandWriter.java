package media.player.impl;

import java.util.Hashtable;

public class CommandWriter {

	public void write(BitReader arg0, BoxContext arg1, Hashtable arg2) {
	}

	public CommandWriter(GroupCommand arg0) {
	}
}
