// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the dmap.persistentid chunk (mper).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class PersistentId extends IntChunk {
	public PersistentId(long value) {
		super("mper", "dmap.persistentid", value, 8);
	}
}
