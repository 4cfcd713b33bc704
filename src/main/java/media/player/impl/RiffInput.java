package media.player.impl;

import java.io.InputStream;

public class RiffInput {

	public String readString(int arg0) {
		return null;
	}

	public int readNumber(int arg0) {
		return 0;
	}

	public void readFully(byte[] arg0, int arg1, int arg2) {
	}

	public int readInt() {
		return 0;
	}

	public void skipBits(int arg0) {
	}

	public RiffInput(InputStream arg0) {
	}
}
