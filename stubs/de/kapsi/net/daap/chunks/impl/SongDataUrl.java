// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdataurl chunk (asul), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongDataUrl extends StringChunk {
	public SongDataUrl() {
		super("asul", "daap.songdataurl", "");
	}
}
