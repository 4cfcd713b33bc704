package media.player.impl;

import java.util.Hashtable;

public class Element {

	public static Object read(BitReader arg0, BoxContext arg1, Hashtable arg2, MediaRequest arg3, int arg4, int arg5) {
		return null;
	}

	public Object write(BitReader arg0, MediaRequest arg1, int arg2) {
		return null;
	}
}
