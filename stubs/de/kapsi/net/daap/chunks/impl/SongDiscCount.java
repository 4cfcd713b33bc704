// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdisccount chunk (asdc).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDiscCount extends IntChunk {
	public SongDiscCount(int value) {
		super("asdc", "daap.songdisccount", value, 2);
	}
}
