// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songyear chunk (asyr), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongYear extends IntChunk {
	public SongYear() {
		super("asyr", "daap.songyear", 0, 2);
	}
}
