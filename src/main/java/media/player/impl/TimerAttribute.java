package media.player.impl;

public class TimerAttribute {

	public TimerAttribute(SwitchGroup arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
