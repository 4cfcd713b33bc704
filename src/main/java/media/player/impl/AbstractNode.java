package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the base operations and attributes of both frame nodes
 * and property nodes.
 *
 * @see media.player.impl.BaseElement
 */
public abstract class AbstractNode implements Attribute {

	/**
	 * Construct a node with basic data and source information.
	 *
	 * @param parent parent reference
	 * @param p parent type code
	 * @param s node index within parent
	 * @param t attribute tag
	 * @param n node name
	 */
	public AbstractNode(BaseElement parent, int p, int s, int t, String n) {
		// Starting at -1 rather than the field's 0 means the first update with any scope other
		// than -1 is evaluated instead of skipped.
		locked = false;
		lastState = -1;
		name = n;
		owner = parent;
		parentId = p;
		siblingId = s;
		tag = t;
		// A node without an owner is never registered, and evaluate then always yields 1.
		if (owner != null) {
			try {
				owner.addChild(this);
			} catch (Exception e) {
				// registration failures are ignored
			}
		}
	}

	/**
	 * Add a link relationship between this node and a property node.
	 *
	 * @param p the property
	 * @param exclusive allow alternatives
	 * @param code the code
	 *
	 * @throws LinkException the link exception
	 */
	public void link(AbstractNode p, boolean exclusive, int code) throws LinkException {
		// Only nodes of exactly the same class can be linked, so a subclass instance is rejected.
		// A null p throws NullPointerException here.
		if (this.getClass() != p.getClass()) {
			throw new LinkException();
		}
		// children holds each linked node once, however many times it is linked.
		if (!children.contains(p)) {
			children.addElement(p);
		}
		if (linkMap == null) {
			linkMap = new Hashtable();
		}
		// Each call adds one entry for p: the code when exclusive, null otherwise. For example,
		// link(p, true, 5) twice stores [5, 5], and it takes two unlink calls to drop p.
		Vector v = (Vector) linkMap.get(p);
		if (v == null) {
			v = new Vector();
			linkMap.put(p, v);
		}
		if (exclusive) {
			v.addElement(new Integer(code));
		} else {
			v.addElement(null);
		}
	}

	/**
	 * 
	 * Evaluate rule for playback state. Without an owner the result
	 * is 1.
	 *
	 * @param rule the rule
	 * @param value the value
	 *
	 * @return the evaluation result
	 */
	public final int evaluate(Attribute rule, Sample value) {
		int test = 1;
		if (owner != null) {
			test = owner.resolveType(this, rule, value);
		}
		return test;
	}

	/**
	 * Called on a state change.
	 *
	 * @param newState the new state
	 * @param oldState the old state
	 */
	public void onChange(int newState, int oldState) {
		/* To be defined by subclass */
	}


	/**
	 * Updates this node with a new scope and no rule.
	 */
	public final void reset() {
		// The rule is null, so a positive evaluation activates the owner without copying any
		// value.
		update(StreamPlayer.nextId(), null);
	}

	/**
	 * Evaluate this node as part of a refresh chain.
	 *
	 * @param scope
	 * refresh scope
	 * @param rule
	 * value rule context
	 *
	 * @return the evaluation result
	 */
	public final boolean update(int scope, Attribute rule) {
		// A repeat visit with the same scope returns true without evaluating again. This check
		// comes before the lock, so it applies to locked nodes too.
		if (lastState == scope) {
			return true;
		}
		if (locked) {
			return false;
		}
		Vector discard = null;
		// The scope is recorded before evaluate and activate run, so a re-entrant update with the
		// same scope returns at once.
		lastState = scope;
		int test = evaluate(rule, null);
		// A negative result skips both the copy and the activation. Zero does nothing. Every path
		// returns true.
		if (test < 0) {
			return true;
		} 
		if (test > 0) {
			// The value is copied before the owner is activated, so activation sees the new value.
			if (rule != null) {
				copyFrom(rule);
			}
			if (owner != null) {
				owner.activate(scope, this);
			}
		}
		if (discard != null) {
			Enumeration e = discard.elements();
			while (e.hasMoreElements()) {
				children.removeElement(e.nextElement());
			}
			return true;
		}
		return true;
	}


	/**
	 * Takes the value of a sample.
	 *
	 * @param v the sample
	 */
	public abstract void applyValue(Sample v);

	/**
	 * Gets the parent.
	 *
	 * @return the parent
	 */
	public final BaseElement getOwner() {
		return owner;
	}

	/**
	 * Gets the index within the parent.
	 *
	 * @return the index
	 */
	public final int getIndex() {
		return siblingId;
	}

	/**
	 * Gets the tag.
	 * 
	 */
	public final int getLevel() {
		return tag;
	}

	/**
	 * Lock.
	 */
	public final void lock() {
		// Nothing in this class clears the flag. From now on update returns false unless the scope
		// equals the last one.
		this.locked = true;
	}


	/**
	 * Copies the value of another node.
	 *
	 * @param n the node
	 */
	public abstract void copyFrom(Attribute n);

	/**
	 * Removes the link.
	 *
	 * @param p the p
	 * @param b the b
	 * @param code the code
	 *
	 * @throws LinkException the link exception
	 */
	public void unlink(AbstractNode p, boolean b, int code) throws LinkException {
		// A node that was never linked has no entry, so it throws LinkException.
		if (linkMap == null) {
			linkMap = new Hashtable();
		}
		Vector v = (Vector) linkMap.get(p);
		if (v == null) {
			throw new LinkException();
		}
		boolean removed = false;
		// With b false, the first non-exclusive (null) entry is removed. With b true, the first
		// entry equal to code is removed. Only one entry goes per call.
		for (int i = 0; i < v.size(); i++) {
			Integer entry = (Integer) v.elementAt(i);
			if (entry == null) {
				if (!b) {
					v.removeElementAt(i);
					removed = true;
					break;
				}
			} else if (b && entry.intValue() == code) {
				v.removeElementAt(i);
				removed = true;
				break;
			}
		}
		if (!removed) {
			throw new LinkException();
		}
		// After the last entry is gone, p leaves the map before the children check, so a
		// LinkException here still leaves p unmapped.
		if (v.size() == 0) {
			linkMap.remove(p);
			if (!children.removeElement(p)) {
				throw new LinkException();
			}
		}
	}

	/**
	 * On child changed.
	 *
	 * @param parentId the parent id
	 * @param siblingId the sibling id
	 * @param data the data
	 */
	public void onChildChanged(int parentId, int siblingId, Sample data) {
		/* To be defined by subclass */
	}

	/**
	 * On child removed.
	 *
	 * @param k the k
	 * @param i the position
	 * @param from
	 */
	public void onChildRemoved(int k, int i, Sample from) {
		/* To be defined by subclass */
	}

	/** The name. */
	private final String name;

	/** The parent. */
	private final BaseElement owner;

	/** The parent id. */
	private final int parentId;

	/** The sibling id. */
	private final int siblingId;

	/** The tag. */
	private final int tag;

	/** The last state. */
	private int lastState = 0;

	/** The children. */
	private final Vector children = new Vector();

	/** The link map. */
	private Hashtable linkMap = null;

	/** The locked. */
	private boolean locked = false;

}
