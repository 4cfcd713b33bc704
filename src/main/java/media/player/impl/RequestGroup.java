package media.player.impl;

import java.util.Hashtable;
import java.util.Vector;

/** A group node of the scene stream with its child nodes. */
public class RequestGroup extends MediaRequest {
	private final Vector children = new Vector();
	private final BoxContext context;
	private final Hashtable registry;

	public RequestGroup(int type, BoxContext context, Hashtable registry) {
		super(type, new Sample[0]);
		this.context = context;
		this.registry = registry;
	}

	public void add(MediaRequest child) {
		children.addElement(child);
	}

	public int getChildCount() {
		return children.size();
	}

	/** Writes the group node and then its children, each behind a continue bit. */
	public void write(BitReader writer, MediaRequest parent, int field) {
		super.write(writer, parent, field);
		for (int i = 0; i < children.size(); i++) {
			writer.writeBool(true);
			((MediaRequest) children.elementAt(i)).write(writer, this, i);
		}
		writer.writeBool(false);
	}
}
