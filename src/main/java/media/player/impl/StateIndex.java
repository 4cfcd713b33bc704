package media.player.impl;

import java.util.Vector;

/** The state elements of the scene and the one selected to be shown. */
public class StateIndex {
	private static final Vector all = new Vector();
	private final Vector selected = new Vector();
	/** The empty state shown while no element of the scene is selected. */
	private final StateElement initial = new StateElement();

	/** The index of the element among all state elements, registering it when new. */
	public static synchronized int indexOf(StateElement element) {
		int i = all.indexOf(element);
		if (i < 0) {
			all.addElement(element);
			i = all.size() - 1;
		}
		return i;
	}

	/** The element selected last, or the initial empty state. */
	public StateElement getSelected() {
		return selected.isEmpty() ? initial : (StateElement) selected.lastElement();
	}

	public void select(StateElement element) {
		selected.removeElement(element);
		selected.addElement(element);
	}

	/** Deselects the element; true when it was the shown one. */
	public boolean deselect(StateElement element) {
		boolean shown = element == getSelected();
		selected.removeElement(element);
		return shown;
	}

	public void clear() {
		selected.removeAllElements();
	}
}
