// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songtrackcount chunk (astc).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongTrackCount extends IntChunk {
	public SongTrackCount(int value) {
		super("astc", "daap.songtrackcount", value, 2);
	}
}
