// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the dmap.itemid chunk (miid).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class ItemId extends IntChunk {
	public ItemId(int value) {
		super("miid", "dmap.itemid", value, 4);
	}
}
