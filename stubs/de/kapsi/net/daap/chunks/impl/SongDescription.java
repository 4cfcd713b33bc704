// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songdescription chunk (asdt).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongDescription extends StringChunk {
	public SongDescription() {
		this(null);
	}

	public SongDescription(String value) {
		super("asdt", "daap.songdescription", value);
	}
}
