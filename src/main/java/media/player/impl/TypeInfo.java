package media.player.impl;

public class TypeInfo {

	public static int getFieldCount(int arg0) {
		return 0;
	}
}
