// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songtracknumber chunk (astn).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class SongTrackNumber extends IntChunk {
	public SongTrackNumber(int value) {
		super("astn", "daap.songtracknumber", value, 2);
	}
}
