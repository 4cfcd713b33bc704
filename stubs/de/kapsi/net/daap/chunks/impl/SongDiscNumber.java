// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdiscnumber chunk (asdn).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongDiscNumber extends IntChunk {
	public SongDiscNumber(int value) {
		super("asdn", "daap.songdiscnumber", value, 2);
	}
}
