// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the dmap.containeritemid chunk (mcti).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class ContainerItemId extends IntChunk {
	public ContainerItemId(int value) {
		super("mcti", "dmap.containeritemid", value, 4);
	}
}
