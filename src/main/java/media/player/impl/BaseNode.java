package media.player.impl;

/** A field holding one scene element (SFNode): the element is built from the node value applied. */
public class BaseNode extends AbstractNode {
	private NodeGroup owner = null;
	private BaseElement child = null;
	private int count = 0;
	private boolean finished = false;
	private boolean repeating = false;

	public BaseNode(BaseElement owner, int parentId, int siblingId, int tag, String name) {
		super(owner, parentId, siblingId, tag, name);
	}

	public void setOwner(NodeGroup owner) {
		this.owner = owner;
	}

	public NodeGroup getGroup() {
		return owner;
	}

	public void propagate(Renderer renderer, int flags, int level, int depth, Attributes attributes,
			ScaledValue scale, boolean enabled, Output output, long time, BoxNode container, Attributes attributes2) {
		if (child != null)
			child.propagate(renderer, flags, level, depth, attributes, scale, enabled, output, time, container,
					attributes2);
	}

	public BaseElement getChild() {
		return child;
	}

	public void setChild(BaseElement child) {
		this.child = child;
		if (child != null)
			child.setParent(this);
	}

	/** Number of times the element was started. */
	public int getCount() {
		return count;
	}

	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isRepeating() {
		return repeating;
	}

	public void repeatAt(int frame) {
		repeating = true;
		count++;
	}

	public void finishAt(int frame) {
		repeating = false;
		finished = true;
	}

	public void copyFrom(Attribute n) {
		if (n instanceof BaseNode)
			setChild(((BaseNode) n).getChild());
	}

	public void applyValue(Sample v) {
		if (v instanceof MediaRequest)
			setChild(ElementFactory.decode((MediaRequest) v));
		else if (v == null)
			setChild(null);
	}
}
