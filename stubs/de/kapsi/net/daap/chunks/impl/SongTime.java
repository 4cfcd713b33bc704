// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songtime chunk (astm).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongTime extends IntChunk {
	public SongTime(int value) {
		super("astm", "daap.songtime", value, 4);
	}
}
