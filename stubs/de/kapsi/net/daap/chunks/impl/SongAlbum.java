// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songalbum chunk (asal).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongAlbum extends StringChunk {
	public SongAlbum(String value) {
		super("asal", "daap.songalbum", value);
	}
}
