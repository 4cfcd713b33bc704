package media.player.impl;

public class CommandWriter {

	public void write(BitReader arg0, BoxContext arg1, Hashtable arg2) {
	}
}
