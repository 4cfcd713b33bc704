package media.player.impl;

public class BaseNode {

	public void setOwner(ItemTrackList arg0) {
	}

	public void propagate(StreamPlayer arg0, int arg1, int arg2, int arg3, Object arg4, Object arg5, boolean arg6, Output arg7, long arg8, Object arg9, Object arg10) {
	}

	public BaseElement getChild() {
		return null;
	}

	public void finish() {
	}

	public int getCount() {
		return 0;
	}

	public boolean isFinished() {
		return false;
	}

	public boolean isRepeating() {
		return false;
	}

	public void setChild(BaseElement arg0) {
	}

	public void repeatAt(Object arg0) {
	}

	public void finishAt(Object arg0) {
	}
}
