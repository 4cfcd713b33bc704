// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a set of library changes that clients see together, as one new revision, on commit.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
	private final Library library;
	private List<Runnable> changes = new ArrayList<Runnable>();

	Transaction(Library library) {
		this.library = library;
	}

	/** Runs the change now without a transaction, else keeps it for the commit. */
	static void apply(Transaction txn, Runnable change) {
		if (txn == null)
			change.run();
		else
			txn.changes.add(change);
	}

	public boolean isOpen() {
		return changes != null;
	}

	public void commit() {
		List<Runnable> c = changes;
		changes = null;
		library.commit(c);
	}
}
