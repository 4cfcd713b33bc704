// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the dmap.itemname chunk (minm).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class ItemName extends StringChunk {
	public ItemName(String value) {
		super("minm", "dmap.itemname", value);
	}
}
