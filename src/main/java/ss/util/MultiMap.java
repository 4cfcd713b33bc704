package ss.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> extends HashMap<K, V>
{
	int initialListSize = 2;

	public class OurList<V> extends HashSet<V>
	{
		OurList()
		{
			super(initialListSize);
		}
	}

	@SuppressWarnings(
	{
		"unchecked"
	})
	private MultiMap<K, V>.OurList<V> list(Object t)
	{
		return (OurList<V>) t;
	}

	/**
	 * return how many entries for this key
	 */
	@SuppressWarnings("unchecked")
	public synchronized int getEntryCount(K key)
	{
		V t = get(key);
		if (t != null)
		{
			if (t instanceof OurList)
			{
				return ((OurList) t).size();
			}
			return 1;
		}
		return 0;
	}

	// make it impossible to bypass our multi-key security and just put()
	// in a list
	@Override
	public synchronized V put(K key, V value)
	{
		assert key != null;
		Object existing = get(key);
		if (existing == null)
		{
			super.put(key, value);
		}
		else if (existing instanceof OurList)
		{
			OurList list = list(existing);
			if (!list.contains(value))
			{
				list.add(value);
			}
			return value;
		}
		else if (value.equals(existing)) //already there
		{

		}
		else
		{
			OurList list = new OurList<V>();
			list.add((V) existing);
			list.add((V) value);
			super.remove(key);
			super.put(key, (V) list);
		}
		return value;
	}

	@Override
	public synchronized boolean remove(Object key, Object value)
	{
		assert key != null;
		Object t = super.get(key);
		if (t == null)
		{
			return false;
		}
		if (t instanceof OurList)
		{
			OurList l = list(t);
			l.remove(value);
			if (l.size() == 0)
			{
				super.remove(key);
			}
		}
		else if (t.equals(value))
		{
			super.remove(key);
		}
		else
		{
			return false;
		}
		return true;
	}

	public synchronized K findKey(V needle)
	{
		assert needle != null;
		for (Entry e : entrySet())
		{
			if (e.getValue() instanceof OurList)
			{
				Iterator iterator = list(e.getValue()).iterator();
				while (iterator.hasNext())
				{
					V v = (V) iterator.next();
					if (v.equals(needle))
					{
						return (K) e.getKey();
					}
				}
			}
			else
			{
				if (e.getValue().equals(needle))
				{
					return (K) e.getKey();
				}
			}
		}
		return null;
	}

	public static MultiMap create(int i, int j)
	{
		return new MultiMap();
	}

	public static MultiMap create()
	{
		return new MultiMap();
	}

	static Set empty = Collections.unmodifiableSet(new HashSet(0));

	@SuppressWarnings("unchecked")
	public synchronized Set<V> getValues(K key)
	{
		V t = super.get(key);
		if (t instanceof OurList)
		{
			OurList r = (OurList) t;
			return r;
		}
		if (t != null)
		{
			HashSet<V> l = new HashSet<V>(1);
			l.add((V) t);
			return l;
		}
		assert empty.size() == 0;
		return empty;
	}

	public synchronized HashSet<K> getMultipleKeys()
	{
		HashSet<K> set = new HashSet<K>();
		for (Map.Entry<K, V> t : entrySet())
		{
			if (t.getValue() instanceof OurList)
			{
				if (list(t.getValue()).size() > 1)
				{
					set.add(t.getKey());
				}
			}
		}
		return set;
	}

}
