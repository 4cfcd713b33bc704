// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songstarttime chunk (asst), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongStartTime extends IntChunk {
	public SongStartTime() {
		super("asst", "daap.songstarttime", 0, 4);
	}
}
