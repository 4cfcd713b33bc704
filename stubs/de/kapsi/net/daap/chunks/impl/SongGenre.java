// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songgenre chunk (asgn).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongGenre extends StringChunk {
	public SongGenre(String value) {
		super("asgn", "daap.songgenre", value);
	}
}
