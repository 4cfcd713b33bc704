package media.player.impl;

public class ListItem {

	public RgbValue getValue() {
		return null;
	}

	public ListItem(Object arg0, int arg1, int arg2, int arg3, Object arg4, Color arg5) {
	}
}
