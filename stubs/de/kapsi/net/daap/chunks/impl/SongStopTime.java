// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songstoptime chunk (assp), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongStopTime extends IntChunk {
	public SongStopTime() {
		super("assp", "daap.songstoptime", 0, 4);
	}
}
