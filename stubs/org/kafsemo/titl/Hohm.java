// Stand-in for org.kafsemo.titl's Hohm (a field record of an iTunes .itl file, not served by any registry).
package org.kafsemo.titl;

public class Hohm {
	Comparable<?> value;

	public Comparable<?> value() {
		return value;
	}
}
