// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songsize chunk (assz).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongSize extends IntChunk {
	public SongSize(long value) {
		super("assz", "daap.songsize", value, 4);
	}
}
