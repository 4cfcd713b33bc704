package ss.queues;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * A first-in first-out queue that holds each object at most once.
 */
public class QueueSet {

	protected final LinkedList<Object> list = new LinkedList<Object>();
	protected final HashSet<Object> set = new HashSet<Object>();

	/**
	 * @return true if o was not queued yet and is now
	 */
	public synchronized boolean queue(Object o) {
		if (!set.add(o))
			return false;
		list.add(o);
		return true;
	}

	/**
	 * @return the first object, removed from the queue, or null when empty
	 */
	public synchronized Object unqueue() {
		if (list.size() == 0)
			return null;
		Object o = list.removeFirst();
		set.remove(o);
		return o;
	}

	/**
	 * Moves the first a.length objects into a.
	 */
	public synchronized void unqueueToArray(Object[] a) {
		for (int x = 0; x < a.length; x++)
			a[x] = unqueue();
	}

	/**
	 * @return all queued objects; the queue is empty afterwards
	 */
	public synchronized Object[] dequeueAll() {
		Object[] a = list.toArray();
		list.clear();
		set.clear();
		return a;
	}

	public synchronized boolean contains(Object o) {
		return set.contains(o);
	}

	public synchronized int size() {
		return list.size();
	}
}
