package media.player.impl;

public class SpsInfo {

	public SpsInfo(byte[] arg0, int arg1, int arg2) {
	}
}
