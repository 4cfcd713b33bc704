// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songuserrating chunk (asur).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongUserRating extends IntChunk {
	public SongUserRating(int value) {
		super("asur", "daap.songuserrating", value, 1);
	}
}
