// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdisabled chunk (asdb), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDisabled extends IntChunk {
	public SongDisabled() {
		super("asdb", "daap.songdisabled", 0, 1);
	}
}
