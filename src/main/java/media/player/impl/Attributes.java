package media.player.impl;

import java.util.Vector;

/** The attributes handed down the scene while it is propagated: the groups passed on the way. */
public class Attributes {
	private final Vector path;

	private Attributes(Vector path) {
		this.path = path;
	}

	public static Attributes create() {
		return new Attributes(new Vector());
	}

	/** The attributes for the children of the group. */
	public Attributes resolve(BaseElement group) {
		Vector p = (Vector) path.clone();
		p.addElement(group);
		return new Attributes(p);
	}

	/** Number of groups passed. */
	public int getDepth() {
		return path.size();
	}
}
