// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the dmap.itemkind chunk (mikd).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class ItemKind extends IntChunk {
	public ItemKind(int value) {
		super("mikd", "dmap.itemkind", value, 1);
	}
}
