// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdatakind chunk (asdk).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDataKind extends IntChunk {
	public SongDataKind(int value) {
		super("asdk", "daap.songdatakind", value, 1);
	}
}
