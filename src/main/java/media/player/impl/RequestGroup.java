package media.player.impl;

import java.util.Hashtable;

public class RequestGroup {

	public void add(MediaRequest arg0) {
	}

	public RequestGroup(int arg0, BoxContext arg1, Hashtable arg2) {
	}
}
