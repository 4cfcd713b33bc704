// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songbeatsperminute chunk (asbt).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongBeatsPerMinute extends IntChunk {
	public SongBeatsPerMinute(int value) {
		super("asbt", "daap.songbeatsperminute", value, 2);
	}
}
