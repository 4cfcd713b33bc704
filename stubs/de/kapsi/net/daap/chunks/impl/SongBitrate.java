// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songbitrate chunk (asbr).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongBitrate extends IntChunk {
	public SongBitrate(int value) {
		super("asbr", "daap.songbitrate", value, 2);
	}
}
