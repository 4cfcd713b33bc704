// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songformat chunk (asfm).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongFormat extends StringChunk {
	public SongFormat(String value) {
		super("asfm", "daap.songformat", value);
	}
}
