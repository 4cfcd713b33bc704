// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songcomment chunk (ascm).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongComment extends StringChunk {
	public SongComment() {
		this(null);
	}

	public SongComment(String value) {
		super("ascm", "daap.songcomment", value);
	}
}
