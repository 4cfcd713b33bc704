package media.player.impl;

public class IntAttribute {

	public void setValue(int arg0) {
	}

	public void update(int arg0, Object arg1) {
	}

	public int getValue() {
		return 0;
	}

	public IntAttribute(SoundGroup arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public IntAttribute(SampleTableBox2 arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public IntAttribute(Object arg0, int arg1, int arg2, int arg3, Object arg4, Object arg5) {
	}

	public IntAttribute(Object arg0, int arg1, int arg2, int arg3, Object arg4, int arg5) {
	}
}
