// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songartist chunk (asar).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongArtist extends StringChunk {
	public SongArtist(String value) {
		super("asar", "daap.songartist", value);
	}
}
