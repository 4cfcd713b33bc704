package media.player.impl;

public class TickerAttribute {

	public TickerAttribute(SwitchGroup arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
