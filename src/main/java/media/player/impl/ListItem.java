package media.player.impl;

public class ListItem {

	public RgbValue getValue() {
		return null;
	}
}
