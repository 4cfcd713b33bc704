package media.player.impl;

public class Chunk2 {

	public int size() {
		return 0;
	}

	public BoxReader get(int arg0) {
		return null;
	}

	public boolean add(long arg0, BoxReader arg1) {
		return false;
	}

	public byte[] toBytes() {
		return null;
	}

	public double getTime() {
		return 0;
	}

	public Object isSync() {
		return null;
	}

	public Chunk2(long arg0, BoxReader arg1, boolean arg2) {
	}

	public Chunk2(long arg0, BoxReader arg1) {
	}

	public Chunk2(byte[] arg0, int arg1) {
	}
}
