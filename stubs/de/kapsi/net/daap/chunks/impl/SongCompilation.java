// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songcompilation chunk (asco).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongCompilation extends IntChunk {
	public SongCompilation(boolean value) {
		super("asco", "daap.songcompilation", value ? 1 : 0, 1);
	}
}
