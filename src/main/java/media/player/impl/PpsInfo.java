package media.player.impl;

public class PpsInfo {

	public PpsInfo(byte[] arg0, int arg1, int arg2) {
	}
}
