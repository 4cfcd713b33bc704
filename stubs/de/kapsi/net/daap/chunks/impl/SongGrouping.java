// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songgrouping chunk (agrp), sent as 0 or an empty string.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongGrouping extends StringChunk {
	public SongGrouping() {
		super("agrp", "daap.songgrouping", "");
	}
}
