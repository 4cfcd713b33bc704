// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdateadded chunk (asda).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDateAdded extends IntChunk {
	public SongDateAdded() {
		this(0);
	}

	public SongDateAdded(long value) {
		super("asda", "daap.songdateadded", value, 4);
	}
}
