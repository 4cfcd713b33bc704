// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songsamplerate chunk (assr), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongSampleRate extends IntChunk {
	public SongSampleRate() {
		super("assr", "daap.songsamplerate", 0, 4);
	}
}
