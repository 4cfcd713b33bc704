// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdatemodified chunk (asdm).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDateModified extends IntChunk {
	public SongDateModified() {
		this(0);
	}

	public SongDateModified(long value) {
		super("asdm", "daap.songdatemodified", value, 4);
	}
}
