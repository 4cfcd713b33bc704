package media.player.impl;

public class StateIndex {

	public Object getSelected() {
		return null;
	}

	public void select(StateElement arg0) {
	}

	public boolean deselect(StateElement arg0) {
		return false;
	}

	public static Object indexOf(StateElement arg0) {
		return null;
	}

	public void clear() {
	}
}
