// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songrelativevolume chunk (asrv), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongRelativeVolume extends IntChunk {
	public SongRelativeVolume() {
		super("asrv", "daap.songrelativevolume", 0, 1);
	}
}
